// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A chunk column. Fields: x z (chunk coordinates), minY (default -64), height (default 384), fill:
 * a comma list of from..to:block layers over absolute y (inclusive; a single y is allowed), e.g.
 * fill=-64..63:stone. Layers fill the whole 16x16 area; later layers overwrite earlier ones; the rest
 * is air. Sections that stay all air are null.
 */
public class WrapperPlayServerChunkData extends PacketWrapper<WrapperPlayServerChunkData> {
    private Column column;

    public WrapperPlayServerChunkData(PacketSendEvent event) {
        super(event);
    }

    public Column getColumn() {
        if (column != null) {
            return column;
        }
        int minY = readInt("minY", -64);
        int height = readInt("height", 384);
        int sectionCount = Math.max(0, height / 16);
        int[][] states = new int[sectionCount][];
        String fill = readString("fill", "").trim();
        if (!fill.isEmpty()) {
            for (String layer : fill.split(",")) {
                int colon = layer.indexOf(':');
                if (colon < 0) throw new IllegalArgumentException("fill layer is not from..to:block: " + layer);
                String range = layer.substring(0, colon).trim();
                int dots = range.indexOf("..");
                int from = Integer.parseInt((dots < 0 ? range : range.substring(0, dots)).trim());
                int to = dots < 0 ? from : Integer.parseInt(range.substring(dots + 2).trim());
                int id = BlockIds.idOf(layer.substring(colon + 1));
                for (int y = Math.max(from, minY); y <= Math.min(to, minY + sectionCount * 16 - 1); y++) {
                    int section = (y - minY) >> 4;
                    int localY = (y - minY) & 15;
                    if (states[section] == null) states[section] = new int[4096];
                    for (int i = 0; i < 256; i++) {
                        states[section][(localY << 8) | i] = id;
                    }
                }
            }
        }
        BaseChunk[] chunks = new BaseChunk[sectionCount];
        for (int s = 0; s < sectionCount; s++) {
            int[] data = states[s];
            if (data == null || isAllAir(data)) continue;
            chunks[s] = (x, y, z) -> WrappedBlockState.getByGlobalId(data[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)]);
        }
        column = new Column(readInt("x", 0), readInt("z", 0), chunks);
        return column;
    }

    private static boolean isAllAir(int[] data) {
        for (int id : data) {
            if (id != 0) return false;
        }
        return true;
    }
}
