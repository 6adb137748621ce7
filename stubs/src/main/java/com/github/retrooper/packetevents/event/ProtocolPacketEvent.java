// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.ProtocolPacketEvent): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;

/**
 * A packet passing through, for one player. The packet's content is a map of named fields (it
 * stands in for the byte buffer); wrappers built from the event read and write that same map, so a
 * setter called on a wrapper changes what is finally delivered.
 */
public abstract class ProtocolPacketEvent extends PacketEvent {
    private final Object player;
    private final User user;
    private final PacketTypeCommon packetType;
    private final Map<String, Object> fields;
    private boolean cancelled;

    protected ProtocolPacketEvent(Object player, User user, PacketTypeCommon packetType, Map<String, Object> fields) {
        this.player = player;
        this.user = user;
        this.packetType = packetType;
        this.fields = fields;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public User getUser() {
        return user;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Host hook: the packet's fields (shared with every wrapper built from this event). */
    public Map<String, Object> standInFields() {
        return fields;
    }
}
