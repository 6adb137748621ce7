// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketReceiveEvent): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;

/** A packet the client sent to the server. */
public class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(Object player, User user, PacketTypeCommon packetType, Map<String, Object> fields) {
        super(player, user, packetType, fields);
    }
}
