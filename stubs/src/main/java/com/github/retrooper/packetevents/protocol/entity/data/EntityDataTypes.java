// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** Metadata serializer types (compared by identity by the plug-in). */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("BYTE");
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("FLOAT");

    private EntityDataTypes() {
    }
}
