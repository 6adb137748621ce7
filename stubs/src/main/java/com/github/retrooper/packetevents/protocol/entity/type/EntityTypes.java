// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.type.EntityTypes): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.entity.type;

/** Entity type constants. */
public final class EntityTypes {
    public static final EntityType PLAYER = named("player");

    private EntityTypes() {
    }

    private static EntityType named(String name) {
        return new EntityType() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
