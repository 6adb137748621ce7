// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.type.EntityType): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.entity.type;

/** A network entity type. */
public interface EntityType {
}
