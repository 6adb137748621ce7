// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Command completion request. Fields: text (default empty). */
public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {

    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        super(event);
    }

    public String getText() {
        return readString("text", "");
    }
}
