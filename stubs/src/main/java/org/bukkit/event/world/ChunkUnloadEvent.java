// Stand-in for the Bukkit API (org.bukkit.event.world.ChunkUnloadEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk is about to be unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
