/*
 * Answers block-type lookups for anticheat checks, first from the shared BlockDataCache store and
 * then from a short-lived local map. A lookup reads the store by world UID and coordinates,
 * decodes a nonzero id through idToMaterial, and otherwise tries the local TrackedBlock entry.
 * Only on the server's main thread does it read the live block and cache the result. Block events
 * at MONITOR priority write new types into the store and clear nearby local entries. Chunk unloads
 * drop that chunk's store data, while evictExpired prunes the local map by age.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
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
import org.bukkit.event.world.ChunkUnloadEvent;

public class BlockMaterialCache implements Listener {

    private static BlockMaterialCache instance;
    /**
     * Local fallback map, keyed by the packed long from keyOf; concurrent because getMaterial can
     * run off the main thread.
     */
    private final Map<Long, TrackedBlock> cache = new ConcurrentHashMap<>();
    /**
     * Age limit used by evictExpired, measured against each entry's createdAt.
     */
    private final long ttlMillis = 15_000;
    private final BlockDataCache store = BlockDataCache.getInstance();
    private static final long expiryMillis = 35_000L;

    public static BlockMaterialCache getInstance() {
        if (instance == null) instance = new BlockMaterialCache();
        return instance;
    }

    public Material getMaterial(Location location) {
        if (location == null || location.getWorld() == null) return Material.AIR;
        World world = location.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();

        // A stored id of 0 means the store holds nothing usable for this block, so the lookup
        // falls through to the local map.
        int stored = store.getType(world.getUID(), x, y, z);
        if (stored != 0) {
            Material m = idToMaterial(stored);
            if (m != null) return m;
        }

        long key = keyOf(location);
        TrackedBlock tb = cache.get(key);
        if (tb != null && !tb.isExpired()) {
            return tb.material;
        }
        // Bukkit world reads belong on the primary thread, so other threads get the stale entry if
        // one exists, or AIR.
        if (!Bukkit.isPrimaryThread()) {
            return tb != null ? tb.material : Material.AIR;
        }
        Material real = location.getBlock().getType();
        cache.put(key, new TrackedBlock(real));
        return real;
    }

    /**
     * Same lookup order as getMaterial, but it takes raw coordinates and keys through the UUID
     * overload of keyOf.
     */
    public Material getMaterialAt(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;

        int stored = store.getType(world.getUID(), x, y, z);
        if (stored != 0) {
            Material m = idToMaterial(stored);
            if (m != null) return m;
        }

        long key = keyOf(world.getUID(), x, y, z);
        TrackedBlock tb = cache.get(key);
        if (tb != null && !tb.isExpired()) {
            return tb.material;
        }
        if (!Bukkit.isPrimaryThread()) {
            return tb != null ? tb.material : Material.AIR;
        }
        Material real = world.getBlockAt(x, y, z).getType();
        cache.put(key, new TrackedBlock(real));
        return real;
    }

    public Material getMaterialOrDefault(Location location, Material fallback) {
        if (location == null || location.getWorld() == null) return fallback;
        Material cached = getMaterial(location);
        return (cached != null) ? cached : fallback;
    }

    public Material getMaterialAtOrDefault(World world, int x, int y, int z, Material fallback) {
        if (world == null) return fallback;
        // Builds a Location so the lookup goes through getMaterial; the ints become exact block
        // coordinates.
        return getMaterialOrDefault(new Location(world, x, y, z), fallback);
    }

    public boolean isSolid(Location location) {
        Material m = getMaterial(location);
        return m != null && m.isSolid();
    }

    public void setMaterial(Location location, Material material) {
        if (location == null || location.getWorld() == null || material == null) return;
        store.update(location.getWorld().getUID(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                toId(material));
    }

    /**
     * Ids are the enum ordinal plus one, so 0 stays free to mean "none". For example, the first
     * Material constant gets id 1. Ids follow enum declaration order.
     */
    public static int toId(Material m) {
        return m == null ? 0 : (m.ordinal() + 1);
    }

    /**
     * Turns a packetevents global block-state id into this class's Material id. Global state 0
     * maps to AIR's id. An unresolvable state, a name with no matching Material, or any thrown
     * error yields 0.
     */
    public static int stateToId(int globalStateId) {
        if (globalStateId == 0) return toId(Material.AIR);
        try {
            WrappedBlockState state = WrappedBlockState.getByGlobalId(globalStateId);
            if (state == null || state.getType() == null) return 0;
            Material m = parseMaterial(state.getType().getName());
            return toId(m);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static Material idToMaterial(int id) {
        // Reverses toId. An id of 0 gives index -1 and returns null, as does an id past the last
        // constant.
        int idx = id - 1;
        Material[] vals = Material.values();
        return (idx < 0 || idx >= vals.length) ? null : vals[idx];
    }

    /**
     * Prefers a reflective getKey() result over toString when the object has one. It strips any
     * namespace before the colon and upper-cases with Locale.ROOT, so "minecraft:stone" becomes
     * "STONE" for Material.getMaterial.
     */
    private static Material parseMaterial(Object resource) {
        if (resource == null) return null;
        String raw = resource.toString();
        try {
            Object key = resource.getClass().getMethod("getKey").invoke(resource);
            if (key != null) raw = key.toString();
        } catch (ReflectiveOperationException ignored) {}
        int colon = raw.indexOf(':');
        if (colon >= 0) raw = raw.substring(colon + 1);
        return Material.getMaterial(raw.toUpperCase(Locale.ROOT));
    }

    /**
     * Clears only the local map; the BlockDataCache entry for the block is untouched.
     */
    public void invalidate(Location location) {
        if (location == null || location.getWorld() == null) return;
        long key = keyOf(location);
        cache.remove(key);
    }

    /**
     * Clears a cube of (2r+1)^3 local entries around the block, so radius 1 clears 27 entries. A
     * negative radius clears nothing.
     */
    public void invalidateAround(Location location, int radius) {
        if (location == null || location.getWorld() == null) return;
        World world = location.getWorld();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Location loc = new Location(world,
                            location.getBlockX() + dx,
                            location.getBlockY() + dy,
                            location.getBlockZ() + dz);
                    invalidate(loc);
                }
            }
        }
    }

    // Packs the world id, x, z and y of a block into a single long key.
    private long keyOf(Location loc) {
        // Bits are laid out with x masked to 26 bits at bits 38–63 and z masked to 26 bits at bits
        // 12–37. Y is offset by 2048 into the low 12 bits, so y = -64 becomes 1984. The world's
        // UUID bits, after the multiply, are XORed over the whole value.
        long worldHash = loc.getWorld() != null ? loc.getWorld().getUID().getLeastSignificantBits() : 0L;
        return worldHash * 73428767L
                ^ ((long) (loc.getBlockX() & 0x3FFFFFF) << 38)
                ^ ((long) (loc.getBlockZ() & 0x3FFFFFF) << 12)
                ^ ((loc.getBlockY() + 2048) & 0xFFF);
    }

    /**
     * Must stay bit-for-bit identical to the Location overload so both lookup paths share entries.
     */
    private long keyOf(UUID worldId, int x, int y, int z) {
        long worldHash = worldId != null ? worldId.getLeastSignificantBits() : 0L;
        return worldHash * 73428767L
                ^ ((long) (x & 0x3FFFFFF) << 38)
                ^ ((long) (z & 0x3FFFFFF) << 12)
                ^ ((y + 2048) & 0xFFF);
    }

    /**
     * Removes local entries older than ttlMillis. Without periodic calls the local map only
     * shrinks through invalidations.
     */
    public void evictExpired() {
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(e -> now - e.getValue().createdAt > ttlMillis);
    }

    /**
     * MONITOR with ignoreCancelled means every handler here sees only changes that actually
     * happened and runs after other plugins.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Writes the placed type into the store, then clears the 3x3x3 local neighbourhood so
        // neighbours are re-read.
        setMaterial(event.getBlockPlaced().getLocation(), event.getBlockPlaced().getType());
        invalidateAround(event.getBlockPlaced().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        setMaterial(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        setMaterial(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        // Uses the new state's type, since a fade can turn a block into something other than air.
        setMaterial(event.getBlock().getLocation(), event.getNewState().getType());
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Liquid flow copies the source block's type into the destination.
        setMaterial(event.getToBlock().getLocation(), event.getBlock().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Physics updates only drop the local entry; the store keeps whatever it had.
        invalidate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Clears each moved block plus the piston itself from the local map.
        for (Block block : event.getBlocks()) {
            invalidate(block.getLocation());
        }
        invalidate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            invalidate(block.getLocation());
        }
        invalidate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Each destroyed block is written as AIR in the store; local entries are left to expire.
        for (Block block : event.blockList()) {
            setMaterial(block.getLocation(), Material.AIR);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Drops every store entry for the unloaded chunk, keyed by chunk x and z.
        store.removeAll(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }
}
