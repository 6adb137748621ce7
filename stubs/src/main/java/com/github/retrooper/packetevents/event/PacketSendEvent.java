// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.PacketSendEvent): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;

/** A packet the server is about to send to the client. */
public class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(Object player, User user, PacketTypeCommon packetType, Map<String, Object> fields) {
        super(player, user, packetType, fields);
    }
}
