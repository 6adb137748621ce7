// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSettings): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Client settings. Fields: viewDistance (default 10, the vanilla client's default). */
public class WrapperPlayClientSettings extends PacketWrapper<WrapperPlayClientSettings> {

    public WrapperPlayClientSettings(PacketReceiveEvent event) {
        super(event);
    }

    public int getViewDistance() {
        return readInt("viewDistance", 10);
    }
}
