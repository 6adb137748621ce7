// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Entity metadata. Fields: entityId, metadata. From the host, metadata is a comma list of
 * index:TYPE:value entries with TYPE BYTE or FLOAT, e.g. metadata=9:FLOAT:20.0,0:BYTE:0.
 */
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {

    public WrapperPlayServerEntityMetadata(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityMetadata(int entityId, List<? extends EntityData> metadata) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        write("entityId", entityId);
        write("metadata", new ArrayList<EntityData>(metadata));
    }

    public int getEntityId() {
        return readInt("entityId", 0);
    }

    @SuppressWarnings("unchecked")
    public List<EntityData> getEntityMetadata() {
        // Unlike PacketEvents, which decodes the entries from the packet bytes, this stub reads
        // whatever the host stored. A stored list is returned as it is, and text is parsed once
        // and written back, so later calls share the same list.
        Object v = readRaw("metadata");
        if (v instanceof List) {
            return (List<EntityData>) v;
        }
        List<EntityData> parsed = new ArrayList<>();
        if (v != null && !v.toString().isBlank()) {
            for (String entry : v.toString().split(",")) {
                parsed.add(parseEntry(entry.trim()));
            }
        }
        write("metadata", parsed);
        return parsed;
    }

    public void setEntityMetadata(List<? extends EntityData> metadata) {
        write("metadata", new ArrayList<EntityData>(metadata));
    }

    private static EntityData<?> parseEntry(String entry) {
        String[] parts = entry.split(":", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("metadata entry is not index:TYPE:value: " + entry);
        }
        int index = Integer.parseInt(parts[0].trim());
        String type = parts[1].trim().toUpperCase(Locale.ROOT);
        String value = parts[2].trim();
        // Only BYTE and FLOAT entries are understood here and any other type throws, whereas
        // PacketEvents handles every metadata type.
        switch (type) {
            case "BYTE":
                return new EntityData<>(index, EntityDataTypes.BYTE, (byte) Integer.decode(value).intValue());
            case "FLOAT":
                return new EntityData<>(index, EntityDataTypes.FLOAT, Float.parseFloat(value));
            default:
                throw new IllegalArgumentException("unknown metadata type: " + parts[1]);
        }
    }
}
