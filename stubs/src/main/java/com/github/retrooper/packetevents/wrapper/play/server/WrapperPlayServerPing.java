// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A ping the client answers with a PONG carrying the same id. Fields: id. */
public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        write("id", id);
    }

    public WrapperPlayServerPing(PacketSendEvent event) {
        super(event);
    }

    public int getId() {
        return readInt("id", 0);
    }
}
