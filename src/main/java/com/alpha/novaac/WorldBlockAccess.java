/*
 * Answers block queries for one world from the shared BlockDataCache singleton, keyed by
 * originWorldId and the current worldId. getMaterial remembers the last chunk column it found in a
 * single immutable entry held in a volatile field, so repeated lookups in the same chunk skip the
 * provider. setWorldId resets that entry, and getMaterialAt calls it when the world's id changes.
 * Stored block ids become Materials through BlockMaterialCache, with 0 and unknown ids read as
 * AIR.
 */
package com.alpha.novaac;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Block access for detection math, backed by cached chunk data.
 */
public final class WorldBlockAccess {
    private volatile UUID worldId;
    private final UUID originWorldId;
    private final BlockDataCache chunkProvider;

    /**
     * The sentinel key Long.MAX_VALUE can't match a real key, since a chunk x taken from x >> 4
     * never exceeds 134217727.
     */
    private volatile ChunkCacheEntry lastChunkEntry = new ChunkCacheEntry(Long.MAX_VALUE, null);

    public WorldBlockAccess(UUID worldId) {
        this(null, worldId);
    }

    public WorldBlockAccess(UUID originWorldId, UUID worldId) {
        this.originWorldId = originWorldId;
        this.worldId = worldId;
        this.chunkProvider = BlockDataCache.getInstance();
    }

    public final Material getMaterial(int x, int y, int z) {
        final int chunkX = x >> 4;
        final int chunkZ = z >> 4;
        final long key = packChunkKey(chunkX, chunkZ);

        // Reads the volatile once, so the key and the column come from one entry even if another
        // thread swaps it.
        ChunkCacheEntry entry = this.lastChunkEntry;
        ChunkColumn col = (entry.key == key) ? entry.chunk : chunkProvider.get(originWorldId, worldId, chunkX, chunkZ);
        
        // A missing column is not cached, so the next call asks the provider again.
        if (col == null) return Material.AIR;

        if (col != entry.chunk) {
            this.lastChunkEntry = new ChunkCacheEntry(key, col);
        }

        return materialFromId(col.getBlockId(x, y, z));
    }

    public final Material getMaterialAt(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;
        if (!world.getUID().equals(worldId)) {
            setWorldId(world.getUID());
        }
        return getMaterial(x, y, z);
    }

    public final boolean isSolidAt(int x, int y, int z) {
        return getMaterial(x, y, z).isSolid();
    }

    public final boolean isChunkLoaded(int x, int y, int z) {
        return chunkProvider.contains(originWorldId, worldId, x >> 4, z >> 4);
    }

    public final boolean isWorldLoaded() {
        return chunkProvider.hasEntries(originWorldId, worldId);
    }

    /**
     * A true result covers the four corner chunks of the rectangle; the chunks between them are
     * not queried.
     */
    public final boolean isAreaLoaded(int minX, int minZ, int maxX, int maxZ) {
        int minCX = minX >> 4;
        int minCZ = minZ >> 4;
        int maxCX = maxX >> 4;
        int maxCZ = maxZ >> 4;

        return chunkProvider.contains(originWorldId, worldId, minCX, minCZ) &&
               chunkProvider.contains(originWorldId, worldId, maxCX, minCZ) &&
               chunkProvider.contains(originWorldId, worldId, minCX, maxCZ) &&
               chunkProvider.contains(originWorldId, worldId, maxCX, maxCZ);
    }

    public final boolean isAreaLoadedWithMargin(int x1, int z1, int x2, int z2) {
        // The margin is one block, so it reaches a neighbour chunk only at a chunk edge: x2 = 15
        // becomes 16, which is in chunk 1.
        int margin = 1;
        int minX = Math.min(x1, x2) - margin;
        int maxX = Math.max(x1, x2) + margin;
        int minZ = Math.min(z1, z2) - margin;
        int maxZ = Math.max(z1, z2) + margin;

        return isAreaLoaded(minX, minZ, maxX, maxZ);
    }

    public final boolean isLiquidAt(int x, int y, int z) {
        Material m = getMaterial(x, y, z);
        return m == Material.WATER || m == Material.LAVA;
    }

    public final boolean isAirAt(int x, int y, int z) {
        return getMaterial(x, y, z) == Material.AIR;
    }

    public final int getBlockIdAt(int x, int y, int z) {
        // Goes straight to the provider with block coordinates, skipping both the last-chunk entry
        // and the Material mapping.
        return chunkProvider.getType(originWorldId, worldId, x, y, z);
    }

    private Material materialFromId(int id) {
        if (id == 0) return Material.AIR;
        // Map legacy block ID -> Bukkit Material
        Material m = BlockMaterialCache.idToMaterial(id);
        return (m != null) ? m : Material.AIR;
    }

    public final UUID getWorldId() { return worldId; }

    public final void setWorldId(UUID worldId) {
        this.worldId = worldId;
        this.lastChunkEntry = new ChunkCacheEntry(Long.MAX_VALUE, null);
    }

    public final void setBlockState(int x, int y, int z, int legacyId) {
        chunkProvider.update(originWorldId, worldId, x, y, z, legacyId);
    }

    public final void evictChunk(int chunkX, int chunkZ) {
        chunkProvider.remove(originWorldId, worldId, chunkX, chunkZ);
    }

    private static long packChunkKey(int cx, int cz) {
        // Masking cz stops a negative z from filling the high bits: cx = 1, cz = -1 packs to
        // 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
