// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.chunk.Column): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

/** A chunk column: its chunk coordinates and its sections, lowest first (null = empty section). */
public class Column {
    private final int x;
    private final int z;
    private final BaseChunk[] chunks;

    public Column(int x, int z, BaseChunk[] chunks) {
        this.x = x;
        this.z = z;
        this.chunks = chunks;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public BaseChunk[] getChunks() {
        return chunks;
    }
}
