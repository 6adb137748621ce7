// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityDataType): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** The serializer type of one metadata entry; the constants in {@link EntityDataTypes} are singletons. */
public class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
