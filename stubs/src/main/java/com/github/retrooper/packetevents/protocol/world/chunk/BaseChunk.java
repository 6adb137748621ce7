// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

/** One 16x16x16 section of a chunk column; coordinates are section-local (0..15). */
public interface BaseChunk {

    WrappedBlockState get(int x, int y, int z);
}
