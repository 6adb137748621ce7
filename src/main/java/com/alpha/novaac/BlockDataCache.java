package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block ids per chunk column, as each player was sent them (chunk data and block change packets),
 * plus a world-wide store fed by block events. Ids are BlockMaterialCache ids; 0 means unknown.
 */
public final class BlockDataCache {
    private static final BlockDataCache INSTANCE = new BlockDataCache();

    /**
     * Columns keyed by viewer, world and chunk. The world-wide store uses a null viewer.
     */
    private final ConcurrentHashMap<BlockDataKey, ChunkColumn> columns = new ConcurrentHashMap<>();
    /**
     * Column count per viewer and world, so hasEntries needs no scan.
     */
    private final ConcurrentHashMap<BlockDataKey, Integer> counts = new ConcurrentHashMap<>();

    private BlockDataCache() {
    }

    public static BlockDataCache getInstance() {
        return INSTANCE;
    }

    public ChunkColumn get(UUID player, UUID world, int chunkX, int chunkZ) {
        if (world == null) return null;
        return columns.get(new BlockDataKey(player, world, chunkX, chunkZ));
    }

    public void store(UUID player, UUID world, int chunkX, int chunkZ, ChunkColumn column) {
        if (world == null || column == null) return;
        column.setTimestamp(System.currentTimeMillis());
        if (columns.put(new BlockDataKey(player, world, chunkX, chunkZ), column) == null) {
            counts.merge(new BlockDataKey(player, world, 0, 0), 1, Integer::sum);
        }
    }

    public boolean contains(UUID player, UUID world, int chunkX, int chunkZ) {
        return get(player, world, chunkX, chunkZ) != null;
    }

    public boolean hasEntries(UUID player, UUID world) {
        if (world == null) return false;
        Integer count = counts.get(new BlockDataKey(player, world, 0, 0));
        return count != null && count > 0;
    }

    public void remove(UUID player, UUID world, int chunkX, int chunkZ) {
        if (world == null) return;
        if (columns.remove(new BlockDataKey(player, world, chunkX, chunkZ)) != null) {
            counts.computeIfPresent(new BlockDataKey(player, world, 0, 0), (k, c) -> c > 1 ? c - 1 : null);
        }
    }

    /**
     * A change for a column never received is dropped, so the column is still built whole when
     * its chunk data arrives.
     */
    public void update(UUID player, UUID world, int x, int y, int z, int id) {
        ChunkColumn column = get(player, world, x >> 4, z >> 4);
        if (column != null) {
            column.setBlockId(x, y, z, id);
        }
    }

    public int getType(UUID player, UUID world, int x, int y, int z) {
        ChunkColumn column = get(player, world, x >> 4, z >> 4);
        return column == null ? 0 : column.getBlockId(x, y, z);
    }

    public int getType(UUID world, int x, int y, int z) {
        return getType(null, world, x, y, z);
    }

    /**
     * The world-wide store grows block by block, so a missing column is created here.
     */
    public void update(UUID world, int x, int y, int z, int id) {
        if (world == null) return;
        BlockDataKey key = new BlockDataKey(null, world, x >> 4, z >> 4);
        ChunkColumn column = columns.computeIfAbsent(key, k -> {
            counts.merge(new BlockDataKey(null, world, 0, 0), 1, Integer::sum);
            ChunkColumn created = new ChunkColumn();
            created.setTimestamp(System.currentTimeMillis());
            return created;
        });
        column.setBlockId(x, y, z, id);
    }

    /**
     * Drops the chunk from the world-wide store and from every player's view of it.
     */
    public void removeAll(UUID world, int chunkX, int chunkZ) {
        if (world == null) return;
        for (BlockDataKey key : columns.keySet()) {
            if (key.chunkX() == chunkX && key.chunkZ() == chunkZ && world.equals(key.world())) {
                remove(key.player(), world, chunkX, chunkZ);
            }
        }
    }
}
