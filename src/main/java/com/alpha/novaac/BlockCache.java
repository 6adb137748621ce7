package com.alpha.novaac;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Thread-safe block cache
 *
 * Entries are cleaned up after 15 seconds, break/place events update cache directly
 */
public class BlockCache implements Listener {

    private static BlockCache instance;

    private final Map<Long, CachedBlock> cache = new ConcurrentHashMap<>();

    /**
     * This age is used only by cleanup(). Reads use the 35 s stale age instead.
     */
    private final long cacheDuration = 15000L;

    // Age after which a cached entry is considered stale
    private static final long STALE_TOLERANCE = 35000L; // 35 seconds

    public static BlockCache getInstance() {
        if (instance == null) {
            instance = new BlockCache();
        }
        return instance;
    }

    /**
     * Get block material at location
     * Returns cached value, queries the world and caches it when missing or stale
     *
     * @param location World location to query
     * @return Material at location, or AIR if location/world is null
     */
    public Material getBlock(Location location) {
        // A null input returns AIR without caching anything.
        if (location == null || location.getWorld() == null) {
            return Material.AIR;
        }

        long key = getLocationKey(location);
        CachedBlock cached = cache.get(key);

        // Entries are served for up to 35 s, which is longer than the 15 s after which cleanup
        // removes them. An entry older than 15 s is only still here if cleanup has not run since
        // then.
        if (cached != null && !cached.isStale()) {
            return cached.material;
        }

        // Cache miss - query directly (main thread only)
        Material mat = location.getBlock().getType();
        cache.put(key, new CachedBlock(mat));
        return mat;
    }

    /**
     * Get block material without touching the world
     * Returns cached value even if stale
     *
     * @param location World location to query
     * @param fallback Material to return if cache missing
     * @return Cached material, or fallback if missing
     */
    public Material getBlockSafe(Location location, Material fallback) {
        if (location == null || location.getWorld() == null) {
            return fallback;
        }

        long key = getLocationKey(location);
        CachedBlock cached = cache.get(key);

        // Freshness does not change the result here. Any present entry is returned, and the world
        // is never read.
        if (cached != null && !cached.isStale()) {
            return cached.material;
        }

        // Return stale value if present, fallback if cache missing
        return cached != null ? cached.material : fallback;
    }

    /**
     * Check if block is solid
     *
     * @param location Block location to check
     * @return true if block material is solid
     */
    public boolean isSolid(Location location) {
        return getBlock(location).isSolid();
    }

    /**
     * Update block cache (call from block events)
     * Called automatically by break/place/physics events
     *
     * @param location Location of changed block
     * @param material New block material
     */
    public void updateBlock(Location location, Material material) {
        // A null material is ignored, so the map never stores a null material.
        if (location == null || location.getWorld() == null || material == null) {
            return;
        }

        long key = getLocationKey(location);
        cache.put(key, new CachedBlock(material));
    }

    /**
     * Invalidate single block cache entry
     * Forces next query to fetch fresh data
     *
     * @param location Location to invalidate
     */
    public void invalidate(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        cache.remove(getLocationKey(location));
    }

    /**
     * Invalidate area around location
     * Invalidates NxNxN cube centered on location
     *
     * @param center Center of invalidation area
     * @param radius Radius of invalidation (1 = 3x3x3 cube)
     */
    public void invalidateAround(Location center, int radius) {
        if (center == null || center.getWorld() == null) {
            return;
        }

        World world = center.getWorld();
        // This removes (2r+1)^3 keys. A radius of 0 removes only the centre, and a negative radius
        // removes nothing.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    invalidate(new Location(world,
                            center.getBlockX() + x,
                            center.getBlockY() + y,
                            center.getBlockZ() + z));
                }
            }
        }
    }

    /**
     * Generate cache key from location using bit packing
     * x(26) | z(26) | y(12) packed into 64 bits, mixed with the world UID
     *
     * @param location Location to hash
     * @return 64-bit hash of location
     */
    private long getLocationKey(Location location) {
        // All public callers reject a null world first, so the 0 branch is not reached from them.
        long worldHash = location.getWorld() != null ?
                location.getWorld().getUID().getLeastSignificantBits() : 0;
        // Two's complement masking keeps the low 26 bits, so -1 becomes 0x3FFFFFF and x values
        // 2^26 apart share a key.
        long x = (long) location.getBlockX() & 0x3FFFFFF;  // 26 bits
        // The +2048 offset maps Y from -2048..2047 onto 0..4095. Heights outside that range wrap
        // into it.
        long y = (long) (location.getBlockY() + 2048) & 0xFFF;  // 12 bits (offset for negative Y)
        long z = (long) location.getBlockZ() & 0x3FFFFFF;  // 26 bits

        // Combine with bit shifting
        return (worldHash * 73428767L) ^ (x << 38) ^ (z << 12) ^ y;
    }

    /**
     * Cleanup expired entries
     * Should be called periodically to free memory
     * Removes entries older than 15 seconds
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // The test is strict, so an entry exactly 15000 ms old is kept.
        cache.entrySet().removeIf(e -> now - e.getValue().timestamp > cacheDuration);
    }

    // Block event handlers - update cache automatically

    /**
     * Update cache when blocks are placed
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        updateBlock(event.getBlockPlaced().getLocation(), event.getBlockPlaced().getType());
        // This drops all 27 entries of the 3x3x3 cube so that neighbours are read again from the
        // world on their next getBlock.
        invalidateAround(event.getBlockPlaced().getLocation(), 1);
    }

    /**
     * Update cache when blocks are broken
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    /**
     * Update cache when blocks burn away
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    /**
     * Update cache when blocks fade (ice melting, snow, etc.)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        updateBlock(event.getBlock().getLocation(), event.getNewState().getType());
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    /**
     * Update cache when liquids flow
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        // The destination takes the source block's type as the liquid spreads.
        updateBlock(event.getToBlock().getLocation(), event.getBlock().getType());
        invalidateAround(event.getToBlock().getLocation(), 1);
    }

    /**
     * Update cache when physics updates (gravity blocks falling, etc.)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Only this block is rewritten. Its neighbours keep their cached entries.
        updateBlock(event.getBlock().getLocation(), event.getBlock().getType());
    }

    /**
     * Update cache when pistons extend
     * Updates old and new block positions
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        for (Block block : event.getBlocks()) {
            // The destination is written before the source is set to AIR.
            updateBlock(block.getRelative(event.getDirection()).getLocation(), block.getType());
            updateBlock(block.getLocation(), Material.AIR);
            invalidateAround(block.getLocation(), 1);
        }
    }

    /**
     * Update cache when pistons retract
     * Updates old and new block positions
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            updateBlock(block.getRelative(event.getDirection()).getLocation(), block.getType());
            updateBlock(block.getLocation(), Material.AIR);
            invalidateAround(block.getLocation(), 1);
        }
    }

    /**
     * Update cache when explosions occur
     * Invalidates all affected blocks
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            updateBlock(block.getLocation(), Material.AIR);
            invalidateAround(block.getLocation(), 1);
        }
    }
}
