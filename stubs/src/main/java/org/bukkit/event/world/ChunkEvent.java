// Stand-in for the Bukkit API (org.bukkit.event.world.ChunkEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** An event about a chunk. */
public abstract class ChunkEvent extends WorldEvent {
    protected Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
