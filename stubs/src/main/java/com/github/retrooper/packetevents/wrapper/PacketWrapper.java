// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.PacketWrapper): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of all packet wrappers. A packet is a map of named fields (see StandInBridge for the names):
 * a wrapper built from an event reads and writes the event's own map, a wrapper built from values
 * fills a new one. Field values are either typed objects (set by code) or strings (given by the
 * host), parsed when read; a value that does not parse makes the getter throw, like a malformed
 * packet would. Missing fields read as 0, false, null or the default the subclass names.
 */
public class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;
    private final Map<String, Object> fields;

    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.fields = event.standInFields();
    }

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.fields = new LinkedHashMap<>();
    }

    /** Host hook: the type of this packet. */
    public PacketTypeCommon standInType() {
        return packetType;
    }

    /** Host hook: the fields of this packet, in the order they were set. */
    public Map<String, Object> standInFields() {
        return fields;
    }

    protected final Object readRaw(String key) {
        return fields.get(key);
    }

    protected final void write(String key, Object value) {
        fields.put(key, value);
    }

    protected final int readInt(String key, int def) {
        Object v = fields.get(key);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).intValue();
        return Integer.parseInt(v.toString().trim());
    }

    protected final double readDouble(String key, double def) {
        Object v = fields.get(key);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).doubleValue();
        return Double.parseDouble(v.toString().trim());
    }

    protected final float readFloat(String key, float def) {
        Object v = fields.get(key);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).floatValue();
        return Float.parseFloat(v.toString().trim());
    }

    protected final boolean readBoolean(String key, boolean def) {
        Object v = fields.get(key);
        if (v == null) return def;
        if (v instanceof Boolean) return (Boolean) v;
        String s = v.toString().trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "true": case "1": case "yes": return true;
            case "false": case "0": case "no": return false;
            default: throw new IllegalArgumentException("not a boolean: " + key + "=" + v);
        }
    }

    protected final String readString(String key, String def) {
        Object v = fields.get(key);
        return v == null ? def : v.toString();
    }

    protected final <E extends Enum<E>> E readEnum(Class<E> type, String key, E def) {
        Object v = fields.get(key);
        if (v == null) return def;
        if (type.isInstance(v)) return type.cast(v);
        return Enum.valueOf(type, v.toString().trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Reads a byte payload. A host string is UTF-8 text in which the two characters {@code \0}
     * stand for a NUL byte, or {@code hex:} followed by hex digits for raw bytes. With
     * {@code varIntString} the text is encoded as a protocol string (VarInt byte length, then
     * UTF-8), as a client brand is. The bytes replace the string in the packet.
     */
    protected final byte[] readBytes(String key, boolean varIntString) {
        Object v = fields.get(key);
        if (v == null) return null;
        if (v instanceof byte[]) return (byte[]) v;
        String s = v.toString();
        byte[] bytes;
        if (s.startsWith("hex:")) {
            String hex = s.substring(4);
            if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + key + "=" + s);
            bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            byte[] text = s.replace("\\0", "\0").getBytes(StandardCharsets.UTF_8);
            if (varIntString) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n = text.length;
                while ((n & ~0x7F) != 0) {
                    out.write((n & 0x7F) | 0x80);
                    n >>>= 7;
                }
                out.write(n);
                out.write(text, 0, text.length);
                bytes = out.toByteArray();
            } else {
                bytes = text;
            }
        }
        fields.put(key, bytes);
        return bytes;
    }
}
