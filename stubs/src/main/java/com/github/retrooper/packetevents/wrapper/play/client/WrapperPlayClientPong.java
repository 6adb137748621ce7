// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Answer to a server ping. Fields: id. */
public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        super(event);
    }

    public int getId() {
        return readInt("id", 0);
    }
}
