// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.entity.data.EntityData): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** One entity metadata entry: index, type and value. Printed as {@code index:TYPE:value}. */
public class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return index + ":" + type + ":" + value;
    }
}
