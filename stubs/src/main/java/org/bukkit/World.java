// Stand-in for the Bukkit API (org.bukkit.World): only the members the plug-in calls, plus getChunkAt for Location.getChunk.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares only the world queries the plug-in uses: blocks, chunks, entities, players, border,
 * sound, ray traces and spawning.
 */
public interface World {

    String getName();

    UUID getUID();

    int getMinHeight();

    Block getBlockAt(int x, int y, int z);

    /** Chunk coordinates (block coordinate >> 4). */
    Chunk getChunkAt(int x, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();

    WorldBorder getWorldBorder();

    void playSound(Location location, Sound sound, float volume, float pitch);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    Entity spawnEntity(Location location, EntityType type);

    LightningStrike strikeLightningEffect(Location location);
}
