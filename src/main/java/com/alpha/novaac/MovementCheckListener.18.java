package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Listener for movement checks, with cached block lookups and ground-support helpers.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    // ── Physics ────────────────────────────────────────────────
    private static final double GRAVITY = 0.08;
    /**
     * This float literal is widened to double, so 0.98F is 0.9800000190734863, not 0.98.
     */
    private static final double AIR_DRAG = 0.98F;
    /**
     * Widened from float, 0.42F is 0.41999998688697815.
     */
    private static final double JUMP_VELOCITY = 0.42F;
    private static final int HISTORY_SIZE = 10;

    // ── Adaptive windows ───────────────────────────────────────
    private static final long SHORT_WINDOW_MS = 2500;
    private static final long LONG_WINDOW_MS = 5_000;
    private static final long MEDIUM_WINDOW_MS = 4_000;

    // ── Elytra grace ───────────────────────────────────────────
    private static final long ELYTRA_GRACE_MS = 5_000;

    /**
     * Each map caches one boolean per block key from locationKey. An entry counts only for
     * CACHE_TTL_MS after it was stored.
     */
    private final ConcurrentHashMap<Long, CacheEntry> climbableCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CacheEntry> cobwebCache = new ConcurrentHashMap<>();
    /**
     * Holds isNearSpecialBlock results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> dismountTimes = new ConcurrentHashMap<>();
    /**
     * Holds hasAdjacentSolid results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> groundCache = new ConcurrentHashMap<>();
    /**
     * Holds isNearLiquid results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> airTrackers = new ConcurrentHashMap<>();
    /**
     * Holds isNearSpecialSurface results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> lastInteractTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CacheEntry> iceCache = new ConcurrentHashMap<>();
    /**
     * Holds isOnPackedIce results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> biasStates = new ConcurrentHashMap<>();
    /**
     * Holds isOnSlime results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> consumeTimes = new ConcurrentHashMap<>();

    /**
     * The check is inclusive, so an entry 250 ms old (five ticks at 20 ticks per second) is still
     * used.
     */
    private static final long CACHE_TTL_MS = 250;
    private static final int MAX_HISTORY = 2048;
    private static final int PATTERN_MIN_SAMPLES = 8;
    private static final double BASE_SPEED_LIMIT = 0.31;
    private static final double LOW_SPEED_LIMIT = 0.25;
    private static final double JUMP_SPEED_LIMIT = 0.405;
    private static final double AIR_SPEED_LIMIT = 0.38;
    private static final int MAX_SAMPLE_TICKS = 40;
    private static final int MIN_VIOLATION_TICKS = 5;

    // A descending sprint that is blocked while ground is still close below either end of the move.
    private boolean isSprintStuck(Player player, Location from, Location to, Vector vec) {
        if (player == null || from == null || to == null || vec == null) return false;
        if (!player.isSprinting() || player.isSneaking() || player.isInsideVehicle()
                || player.isGliding() || player.isSwimming()) return false;

        double horiz = Math.sqrt(vec.getX() * vec.getX() + vec.getZ() * vec.getZ());
        // Requires a horizontal speed of at least 0.16 and a drop faster than 0.025 per move. The
        // vec (0.2, -0.1, 0.1) gives about 0.224 and passes.
        if (horiz < 0.16 || vec.getY() >= -0.025) return false;
        if (isInWaterFoliage(to) || isCollidingWithSolid(to)) return false;
        if (isClimbable(to)) return false;

        // Ground may be up to 1.25 below either end, or a solid surface may be within 0.6 of a
        // point 0.45 below either end.
        return hasGroundBelow(to, 1.25) || hasGroundBelow(from, 1.25)
                || hasSolidBelow(to.clone().add(0, -0.45, 0))
                || hasSolidBelow(from.clone().add(0, -0.45, 0));
    }

    private boolean isNearGroundStable(Player player, PlayerData data, double dx, double dz) {
        long now = System.currentTimeMillis();
        long recentAttack = Math.max(data.getLastAttackTime(), data.getLastDamageTime());
        long lastGlide = data.getLastGlideTime();
        boolean recentGlide = lastGlide > 0 && (now - lastGlide) < 1600L;
        boolean recentCombat = recentAttack > 0 && (now - recentAttack) < 1200L;

        // Settled for 30+ ground ticks, with no glide within 1600 ms, no combat within 1200 ms and
        // no recent teleport, means no allowance. Because of this return, the settled branch below
        // is reached only with recent combat: its other conditions already lead here.
        if (!recentGlide && !recentCombat && !data.hasRecentTeleport() && data.getGroundTicks() >= 30) {
            return false;
        }

        if (player.isInsideVehicle() || player.isGliding() || player.isFlying() || player.isSwimming()) {
            return false;
        }

        boolean stableSettledGround = !recentGlide && !data.hasRecentTeleport() && data.getGroundTicks() >= 40;
        int maxSamples = stableSettledGround ? 24 : 36;
        // Needs between 2 and maxSamples horizontal samples inclusive, which is 24 when settled
        // and 36 otherwise.
        if (data.getHorizontalSampleCount() < 2 || data.getHorizontalSampleCount() > maxSamples) return false;

        if (stableSettledGround) {
            // Settled ground allows dx only from -0.32 to 0.08 and dz below 0.82. The return below
            // widens this to -0.55..0.85 and 1.15.
            return !(dx > 0.08) && !(dx < -0.32) && dz < 0.82;
        }

        return !(dx > 0.85) && !(dx < -0.55) && dz < 1.15;
    }

    private boolean hasGroundBelow(Location loc, double maxDistance) {
        // For maxDistance 1.25 this probes 0.12, 0.37, 0.62, 0.87 and 1.12 below. Each probe also
        // accepts any blocking solid in a box around it.
        for (double dist = 0.12; dist <= maxDistance; dist += 0.25) {
            Location check = loc.clone().add(0, -dist, 0);
            if (hasSolidBelow(check) || isNearSolid(check)) return true;
        }
        return false;
    }

    private boolean hasSupportBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Eight probes from 0.25 to 1.30 below, each allowing only a 0.08 gap above the surface.
        for (double dist = 0.25; dist <= 1.35; dist += 0.15) {
            if (isOnSolidSurface(loc.clone().subtract(0, dist, 0), 0.08)) return true;
        }
        return false;
    }

    public boolean isClimbable(Location loc) {
        if (loc == null) return false;
        Material mat = BlockAccess.getInstance().getMaterial(loc);
        String name = mat.name();
        // This is a substring match, so every material whose name contains one of these words
        // counts, including any MANGROVE block.
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD")
                || name.contains("WEEPING") || name.contains("TWISTING") || name.contains("MANGROVE");
    }

    private boolean isNearClimbable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = climbableCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        // Scans 3 by 3 columns 0.45 apart, from 0.2 below the feet upward in 0.4 steps. Both a hit
        // and a miss are cached for the location's block.
        for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
            for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.4) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) {
                        cacheResult(climbableCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(climbableCache, key, false, now);
        return false;
    }

    private boolean hasClimbableNearby(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Wider and uncached: five offsets per horizontal axis from -1.1 to 1.1, and heights from
        // -0.2 in 0.5 steps.
        for (double dx = -1.1; dx <= 1.1; dx += 0.55) {
            for (double dz = -1.1; dz <= 1.1; dz += 0.55) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.5) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isOnSolidGround(Player player) {
        // Needs the client-reported on-ground flag and also either support found below or a soft
        // block at the feet.
        if (!player.isOnGround()) return false;
        Location loc = player.getLocation();
        return SupportUtil.hasSupportBelow(loc) || SupportUtil.isSoftBlockAt(loc);
    }

    private boolean isInFluid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        return ClimbUtil.intersectsCobweb(loc);
    }

    private boolean isInCobweb(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = cobwebCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        for (double dx = -0.7; dx <= 1.05; dx += 0.35) {
            for (double dz = -0.7; dz <= 1.05; dz += 0.35) {
                for (double dy = -0.35; dy <= 1.8; dy += 0.35) {
                    // Offsets are floored and then added to the block coordinates, so -0.7 and
                    // -0.35 both read the block at offset -1. Several blocks are read more than
                    // once.
                    int bx = loc.getBlockX() + (int) Math.floor(dx);
                    int by = loc.getBlockY() + (int) Math.floor(dy);
                    int bz = loc.getBlockZ() + (int) Math.floor(dz);
                    Material material = BlockAccess.getInstance().getMaterialAt(
                            loc.getWorld(), bx, by, bz);
                    if (material == Material.COBWEB) {
                        cacheResult(cobwebCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(cobwebCache, key, false, now);
        return false;
    }

    public boolean isNearSolid(Location loc) {
        return hasSolidInBox(loc, 0.3);
    }

    public boolean isStandingInBox(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Being within 0.12 of a surface is checked first. Failing that, any blocking solid in a
        // thin box 0.08 below the feet counts.
        if (isOnSolidSurface(loc, 0.12)) return true;

        Location probe = loc.clone().add(0, -0.08, 0);
        // Because of the half-extents, the box is 0.56 wide and 0.2 tall. A probe at (10.5, 63.92,
        // 10.5) spans X 10.22 to 10.78 and Y 63.82 to 64.02, so it reads the blocks at y 63 and 64
        // in column 10, 10.
        BoundingBox box = BoundingBox.of(probe.toVector(), 0.28, 0.1, 0.28);

        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.floor(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        return containsSolidInBounds(probe, minX, maxX, minY, maxY, minZ, maxZ);
    }

    public boolean hasAdjacentSolid(Location loc) {
        // loc must not be null; only its world is checked.
        World world = loc.getWorld();
        if (world == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = groundCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        BlockAccess access = BlockAccess.getInstance();
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        for (int yy = by - 1; yy <= by + 1; yy++) {
            // The layer below counts only gate-like blocks, while the feet and head layers need a
            // solid block. The centre column is skipped on every layer.
            boolean requireSolid = yy >= by;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Material material = access.getMaterialAt(world, bx + dx, yy, bz + dz);
                    boolean accepted = requireSolid
                            ? ClimbUtil.isSolidBlock(material)
                            : ClimbUtil.isGateLike(material);
                    if (accepted) {
                        cacheResult(groundCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(groundCache, key, false, now);
        return false;
    }

    private boolean isNearSpecialBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = dismountTimes.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        World world = loc.getWorld();
        BlockAccess access = BlockAccess.getInstance();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        boolean result = false;
        // Scans the ring of eight neighbours at the feet layer and the two layers above, skipping
        // the centre column and stopping at the first match.
        for (int dx = -1; dx <= 1 && !result; dx++) {
            for (int dy = 0; dy <= 2 && !result; dy++) {
                for (int dz = -1; dz <= 1 && !result; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Material mat = access.getMaterialAt(world, bx + dx, by + dy, bz + dz);
                    if (ClimbUtil.isSpecialMovement(mat) || BedrockDetector.isSpecialBlock(mat)) {
                        result = true;
                    }
                }
            }
        }
        cacheResult(dismountTimes, key, result, now);
        return result;
    }

    private boolean isOnIce(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = iceCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        boolean result = hasAnyMaterialNearby(loc, Material.ICE, Material.FROSTED_ICE, Material.BLUE_ICE);
        cacheResult(iceCache, key, result, now);
        return result;
    }

    private boolean isOnPackedIce(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = biasStates.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        boolean result = hasAnyMaterialNearby(loc, Material.PACKED_ICE);
        cacheResult(biasStates, key, result, now);
        return result;
    }

    private boolean isOnSlime(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = consumeTimes.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        boolean result = hasAnyMaterialNearby(loc, Material.SLIME_BLOCK);
        cacheResult(consumeTimes, key, result, now);
        return result;
    }

    private boolean isNearLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = airTrackers.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        BlockAccess access = BlockAccess.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (ClimbUtil.isSlab(material)) {
                        cacheResult(airTrackers, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(airTrackers, key, false, now);
        return false;
    }

    private boolean isNearSpecialSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = lastInteractTimes.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        BlockAccess access = BlockAccess.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (ClimbUtil.isStair(material)) {
                        cacheResult(lastInteractTimes, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(lastInteractTimes, key, false, now);
        return false;
    }

    private boolean hasAnyMaterialNearby(Location loc, Material... matsToFind) {
        if (loc == null || loc.getWorld() == null) return false;
        BlockAccess access = BlockAccess.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            // Covers the 3 by 3 area at the feet block and the layer above it, not the layer
            // below. An empty matsToFind gives false.
            for (int dy = 0; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    for (Material materialToFind : matsToFind) {
                        if (material == materialToFind) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private long locationKey(Location loc) {
        World world = loc.getWorld();
        if (world == null) return 0L;
        UUID uid = world.getUID();
        long uidHash = uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
        // Packs the world and block coordinates into one long, and long arithmetic wraps on
        // overflow. Block (1, 2, 3) adds 73856093 + 38699326 + 250478373 = 363033792 to the world
        // term. Every position inside one block shares a key, so cached results apply per block. A
        // location without a world maps to 0.
        return (uidHash * 31L)
                + loc.getBlockX() * 73856093L
                + loc.getBlockY() * 19349663L
                + loc.getBlockZ() * 83492791L;
    }

    private void cacheResult(ConcurrentHashMap<Long, CacheEntry> cache, long key,
                             boolean result, long timestamp) {
        // Once a map holds MAX_HISTORY (2048) keys, nothing more is added and nothing is removed.
        // After that, lookups for uncached or expired blocks are recomputed on every call.
        if (cache.size() >= MAX_HISTORY) return;
        cache.put(key, new CacheEntry(result, timestamp));
    }

    private boolean hasSolidInBox(Location loc, double radius) {
        // BoundingBox.of takes half-extents, so this spans radius each way horizontally and from
        // 0.9 below to 0.9 above loc.
        BoundingBox box = BoundingBox.of(loc.toVector(), radius, 0.9, radius);
        return containsSolidInBounds(loc,
                (int) Math.floor(box.getMinX()), (int) Math.floor(box.getMaxX()),
                (int) Math.floor(box.getMinY()), (int) Math.floor(box.getMaxY()),
                (int) Math.floor(box.getMinZ()), (int) Math.floor(box.getMaxZ()));
    }

    private boolean containsSolidInBounds(Location loc, int minX, int maxX,
                                          int minY, int maxY, int minZ, int maxZ) {
        BlockAccess access = BlockAccess.getInstance();
        World world = loc.getWorld();
        if (world == null) return false;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material material = access.getMaterialAt(world, x, y, z);
                    if (ClimbUtil.isBlockingSolid(material)) return true;
                }
            }
        }
        return false;
    }

    public float getGroundFriction(Location loc) {
        World world = loc.getWorld();
        // Reads only the block directly under loc's block. A missing world or any other block
        // gives the default 0.6.
        if (world == null) return 0.6F;

        Material below = BlockAccess.getInstance().getMaterialAt(
                world, loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());

        if (below == Material.BLUE_ICE) return 0.989F;
        if (below == Material.PACKED_ICE || below == Material.ICE || below == Material.FROSTED_ICE) return 0.98F;
        if (below == Material.SLIME_BLOCK || below == Material.HONEY_BLOCK) return 0.8F;
        return 0.6F;
    }

    public Location findGroundLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        Location checkLoc = loc.clone();
        int minY = loc.getWorld().getMinHeight();

        // Scans at most 64 blocks down, starting one below loc's block, so loc's own block is
        // never taken as the floor.
        for (int i = 0; i < 64; i++) {
            checkLoc = checkLoc.clone().subtract(0, 1, 0);
            if (checkLoc.getBlockY() < minY) return null;

            Material mat = BlockAccess.getInstance().getMaterial(checkLoc);
            Material matAbove = BlockAccess.getInstance().getMaterial(checkLoc.clone().add(0, 1, 0));
            Material matAbove2 = BlockAccess.getInstance().getMaterial(checkLoc.clone().add(0, 2, 0));

            // Needs a solid block with two non-solid blocks over it, which gives room for a player
            // two blocks tall.
            if (mat.isSolid() && !matAbove.isSolid() && !matAbove2.isSolid()) {
                // The result keeps loc's X, Z and fractional Y, plus its yaw and pitch. From Y
                // 70.4 with a floor block at 64 it returns Y 65.4.
                Location safeLoc = checkLoc.clone().add(0, 1, 0);
                safeLoc.setYaw(loc.getYaw());
                safeLoc.setPitch(loc.getPitch());
                return safeLoc;
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════
    //  HITBOX AND MOVEMENT HELPERS
    // ═══════════════════════════════════════════════════════════

    private boolean isCollidingWithBox(PlayerData data, Location to) {
        if (to == null || data == null) return false;
        WorldSnapshot snap = data.getWorldAccess();
        if (snap == null) return false;

        double x = to.getX();
        double y = to.getY();
        double z = to.getZ();

        // Support at the feet or 0.28 lower, each with 0.15 tolerance, counts as touching. No
        // snapshot gives false.
        if (SupportUtil.hasSupportAtHeight(snap, x, y, z, 0.15)) return true;
        return SupportUtil.hasSupportAtHeight(snap, x, y - 0.28, z, 0.15);
    }

    private int countLowVelocitySamples(PlayerData data, double threshold, int windowSize) {
        int count = 0;
        List<Vector> vel = data.getVelocityRecords();
        // Reads only the first min(windowSize, size) records, so a window of zero or less counts
        // nothing.
        for (int i = 0; i < Math.min(windowSize, vel.size()); i++) {
            if (Math.abs(vel.get(i).getY()) <= threshold) count++;
        }
        return count;
    }

    public boolean hasSolidBelow(Location loc) {
        return isOnSolidSurface(loc, 0.6);
    }

    public boolean isOnSolidSurface(Location loc, double maxDistance) {
        if (loc == null) return false;

        // Probes the centre and the points 0.3 out on X and Z, 0.10 below the feet. Barriers and
        // structure voids are skipped even though they report solid.
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location below = loc.clone().add(ox, -0.10, oz);
                Material mat = BlockAccess.getInstance().getMaterial(below);

                if (!mat.isSolid() || mat == Material.BARRIER
                        || mat.name().equals("STRUCTURE_VOID")) continue;

                // Block#getBoundingBox reads live world state, which Bukkit allows only on the
                // main thread. Other threads treat the block as a full cube whose top is floor(y)
                // + 1.
                if (Bukkit.isPrimaryThread()) {
                    Block block = below.getBlock();
                    if (isAboveBlockSurface(block, loc.getY(), maxDistance)) {
                        return true;
                    }
                } else {
                    double surfaceY = Math.floor(below.getY()) + 1.0;
                    // Accepts feet from 0.10 below the top up to just under maxDistance above it.
                    // With a block at y 63 and maxDistance 0.6, Y from 63.9 up to below 64.6
                    // passes.
                    if ((loc.getY() - surfaceY) < maxDistance && loc.getY() >= surfaceY - 0.10) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isAboveBlockSurface(Block block, double entityY, double maxDistance) {
        BoundingBox box = block.getBoundingBox();
        // A box under 0.01 tall is treated as no surface, so blocks reporting an empty box never
        // count.
        if (box.getHeight() < 0.01) return false;
        double surfaceY = box.getMaxY();
        return (entityY - surfaceY) < maxDistance && entityY >= surfaceY - 0.10;
    }

}
