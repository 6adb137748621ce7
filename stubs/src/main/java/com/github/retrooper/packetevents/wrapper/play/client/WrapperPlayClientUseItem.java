// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Use of the held item in the air. Fields: sequence (and hand, not read). */
public class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {

    public WrapperPlayClientUseItem(PacketReceiveEvent event) {
        super(event);
    }

    public int getSequence() {
        return readInt("sequence", 0);
    }
}
