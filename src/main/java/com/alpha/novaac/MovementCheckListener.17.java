package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.api.NovaACAPI.ExemptionType;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    // Physics Constants (Minecraft Standard)
    private static final double GRAVITY = 0.08;
    /**
     * These are the float values 0.98f and 0.42f widened to double, so they match float-computed
     * motion exactly.
     */
    private static final double AIR_DRAG = 0.9800000190734863;
    private static final double JUMP_VELOCITY = 0.41999998688697815;

    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long MEDIUM_WINDOW_MS = 4000L;
    private static final long ELYTRA_GRACE_MS = 5000L;
    private static final int SUSTAINED_TICKS = 20;

    private final ConcurrentHashMap blinkStates = new ConcurrentHashMap<>();

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();

    private final ConcurrentHashMap solidCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap climbableCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap cobwebCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap dismountTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap groundCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private final ConcurrentHashMap lastInteractTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();

    private static final long CACHE_TTL_MS = 250L;
    private static final int MAX_SAMPLES = 8;
    private static final int BLOCK_KEY_SALT = 5;

    private void checkBlink(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "blink")) return;

        MovementContext context = plugin.getMovementContextProvider() != null
                ? plugin.getMovementContextProvider().getContext(player, data) : null;

        if (data.isTeleporting() || data.hasRecentTeleport()) return;
        // With no context provider, this falls back to the player's own exemption flag.
        if (context != null ? context.exempt : data.isMovementExempt()) return;
        // With an API exemption the buffers decay instead of staying frozen, so an exempt stretch
        // wears off earlier suspicion.
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.decreaseBuffer("Blink", 0.8);
            data.decreaseBuffer("BlinkPulse", 0.6);
            return;
        }

        List<Long> batch = new ArrayList<>(data.getMoveIntervals());
        batch.removeIf(Objects::isNull);
        if (batch.size() < 5) return;

        long lastDelta = batch.get(batch.size() - 1);
        long now = System.currentTimeMillis();

        long slowSteps = 0, rapidSteps = 0, extremeGaps = 0, totalDelay = 0;
        for (long delta : batch) {
            if (delta > 150) slowSteps++;
            if (delta > 0 && delta < 10) rapidSteps++;
            if (delta > 800) extremeGaps++;
            totalDelay += delta;
        }

        double historicalDistance = 0.0;
        // The sample is at most five steps back, or one less than the history size when the
        // history is shorter. A null result leaves the distance at 0, and then no branch that
        // needs distance can match.
        Location historicalLoc = data.getPastLocation(Math.min(5, data.getLocationHistory().size() - 1));
        if (historicalLoc != null) {
            historicalDistance = historicalLoc.distance(to);
        }

        boolean isSuspicious = false;
        double suspicionValue = 0.0;
        String sig = "unknown";

        boolean stable = data.getPingVariance() < 70.0 && data.getPing() < 320;

        // Branches run from highest to lowest base score and the first match wins. Every branch
        // needs a stable connection, and a gap over 800 ms also counts as a slow step.
        if (extremeGaps >= 1 && rapidSteps > 6 && historicalDistance > 3.5 && stable) {
            isSuspicious = true;
            suspicionValue = 4.5;
            sig = "choke-burst";
        } else if (slowSteps >= 2 && rapidSteps >= 5 && historicalDistance > 2.0 && stable) {
            isSuspicious = true;
            suspicionValue = 3.5;
            sig = "step-burst";
        } else if (slowSteps >= 2 && rapidSteps >= 7 && totalDelay > 600 && historicalDistance > 1.5 && stable) {
            isSuspicious = true;
            suspicionValue = 3.0;
            sig = "ping-spoof-burst";
        } else if (lastDelta > 1200 && from.distance(to) > 1.8 && stable) {
            isSuspicious = true;
            suspicionValue = 2.5;
            sig = "delay-spike";
        }

        if (isSuspicious) {
            double distance = from.distance(to);
            double consistency = Math.max(distance, historicalDistance);
            // The larger of this move's distance and the five-sample distance adds 15 percent. For
            // example, choke-burst with 4.0 blocks gives 4.5 + 0.6 = 5.1, and the Blink step is
            // min(3.0, 5.1 * 0.7 = 3.57) = 3.0.
            suspicionValue += consistency * 0.15;

            // Scoring is skipped within 1500 ms of a setback or while lagging, yet a suspicious
            // move never decays the buffers either, so they hold their level. BlinkPulse goes from
            // 0 to 1.0 on the first suspicious move and to 2.0 on the second, so Blink only starts
            // to grow from the second move in a row.
            if (suspicionValue > 2.5 && now - data.getLastSetbackTime() > 1500 && !data.isLagging()) {
                data.increaseBuffer("BlinkPulse", 1.0);
                if (data.getBuffer("BlinkPulse") > 1.5) {
                    data.increaseBuffer("Blink", Math.min(3.0, suspicionValue * 0.7));
                }

                if (data.getBuffer("Blink") > 7.0) {
                    plugin.handleFlag(player, "Blink",
                            String.format("sig=%s gaps=%d bursts=%d dist=%.1f", sig, slowSteps, rapidSteps, distance), event);
                    // After a flag the buffers drop to 4.0 and 1.0, not to zero. The next
                    // suspicious move passes the pulse gate at once (1.0 + 1.0 > 1.5), and a 3.0
                    // step takes Blink to 7.0, so it flags again on the move after that.
                    data.setBuffer("Blink", 4.0);
                    data.setBuffer("BlinkPulse", 1.0);
                }
            }
        } else {
            data.decreaseBuffer("Blink", 0.6);
            data.decreaseBuffer("BlinkPulse", 0.4);
        }
    }

    private void checkAntiDisabler(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "antidisabler")) return;
        if (data.isMovementExempt() || data.isLagging()) return;

        List<Long> packets = new ArrayList<>(data.getPacketTimestamps());
        long cutoff = now - 1000;
        long recent = 0;
        for (Long timestamp : packets) {
            if (timestamp != null && timestamp > cutoff) {
                recent++;
            }
        }

        // More than 45 packets in the last second adds 3.0 per move, so three such moves in a row
        // from 0 pass 8.0. The reset to 4.0 lets two more moves flag again.
        if (recent > 45) {
            data.increaseBuffer("AntiDisabler", 3.0);
            if (data.getBuffer("AntiDisabler") > 8.0) {
                plugin.handleFlag(player, "AntiDisabler", String.format("rate=%d/s", recent), event);
                data.setBuffer("AntiDisabler", 4.0);
            }
        } else {
            data.decreaseBuffer("AntiDisabler", 0.5);
        }
    }

    private double getMovementSpeed(Player player) {
        Attribute speedAttribute = getMovementSpeedAttribute();
        if (speedAttribute != null) {
            AttributeInstance attribute = player.getAttribute(speedAttribute);
            if (attribute != null) {
                return attribute.getValue();
            }
        }
        // When no speed attribute is available, 0.1 is used as the speed.
        return 0.1;
    }

    private Attribute getMovementSpeedAttribute() {
        try {
            // Which of the two names exists depends on the server API version. Any failure, not
            // just a missing constant, falls through to the next name and finally to null.
            return Attribute.valueOf("MOVEMENT_SPEED");
        } catch (Throwable ignored) {
            try {
                return Attribute.valueOf("GENERIC_MOVEMENT_SPEED");
            } catch (Throwable ignoredAlso) {
                return null;
            }
        }
    }

    private double getJumpBoostMultiplier(Player player) {
        PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (effect != null) {
            // Amplifier 0 (level I) gives 0.1, and amplifier 1 gives 0.2.
            return (effect.getAmplifier() + 1) * 0.1;
        }
        return 0.0;
    }

    private boolean isElytraExempt(Player player, PlayerData data) {
        if (player.isGliding()) return true;
        long now = System.currentTimeMillis();
        if (now - data.getLastGlideTime() < ELYTRA_GRACE_MS) return true;
        if (ElytraTracker.getInstance().hasGlideGrace(player, data)) return true;
        // A recent boost or equip only exempts while the chestplate slot still holds an item whose
        // type name contains ELYTRA.
        if (now - data.getLastElytraBoostTime() < 6000 || now - data.getLastElytraEquipTime() < 6000) {
            ItemStack chest = player.getInventory().getChestplate();
            if (chest != null && chest.getType().name().contains("ELYTRA")) {
                return true;
            }
        }
        return false;
    }

    private double calculateUncertainty(Player player, PlayerData data, Location from, Location to, boolean onGround, boolean isInFluid) {
        double uncertainty = 0.0;
        // Ping above 80 ms adds 0.00018 per ms, reaching the 0.045 cap at 330 ms. For example,
        // ping 180 adds (180 - 80) * 0.00018 = 0.018.
        uncertainty += Math.min(0.045, Math.max(0, data.getPing() - 80) * 0.00018);
        // Variance adds 0.00045 per unit, capped at 0.055 once variance is about 122.
        uncertainty += Math.min(0.055, data.getPingVariance() * 0.00045);

        if (data.isLagging()) uncertainty += 0.055;
        if (data.isMovementExempt()) uncertainty += 0.08;
        if (data.hasRecentTeleport()) uncertainty += 0.06;
        if (data.isTeleporting()) uncertainty += 0.08;
        if (player.isInsideVehicle() || player.getVehicle() != null) uncertainty += 0.09;
        if (player.isGliding()) uncertainty += 0.12;
        if (onGround || isInFluid) uncertainty += 0.04;
        if (isNearBouncyBlock(to) || isNearBouncyBlock(from)) uncertainty += 0.035;
        if (isNearClimbable(to) || isNearClimbable(from)) uncertainty += 0.08;
        if (isNearCobweb(to) || isNearCobweb(from)) uncertainty += 0.05;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            uncertainty += 0.04;
        }

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTps() < 18.8) {
            // For example, at 18.5 TPS this adds (20 - 18.5) * 0.02 = 0.03. The 0.08 cap is
            // reached at 16 TPS.
            uncertainty += Math.min(0.08, (20.0 - plugin.getTpsMonitor().getTps()) * 0.02);
        }

        // The buffer keeps the uncapped sum, while callers get a value capped at 0.22.
        data.setBuffer("MovementUncertainty", uncertainty);
        return Math.min(0.22, uncertainty);
    }

    public boolean isSolidBlock(Location loc) {
        if (loc == null) return false;
        return BlockAccess.getInstance().getMaterial(loc).isSolid();
    }

    public boolean isInWaterFoliage(Location loc) {
        if (loc == null) return false;
        Material m = BlockAccess.getInstance().getMaterial(loc);
        return ClimbUtil.isLiquid(m) || 
               m == Material.SEAGRASS || m == Material.TALL_SEAGRASS || 
               m == Material.KELP || m == Material.BUBBLE_COLUMN;
    }

    private boolean isInWaterColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockAccess access = BlockAccess.getInstance();
        
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();

        // Check the block at the location and the one below it
        Material headBlock = access.getMaterialAt(world, bx, by, bz);
        if (ClimbUtil.isLiquid(headBlock) || headBlock == Material.BUBBLE_COLUMN) return true;

        Material feetBlock = access.getMaterialAt(world, bx, by - 1, bz);
        return ClimbUtil.isLiquid(feetBlock) || feetBlock == Material.BUBBLE_COLUMN;
    }

    private double getFluidSurfaceOffset(Location loc) {
        if (loc == null || loc.getWorld() == null) return 0.0;
        double maxLift = 0.0;
        double py = loc.getY();
        
        // Offsets -0.3, 0.0 and 0.3 give a 3x3 sample; the next step of 0.6 ends the loop.
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location check = loc.clone().add(ox, 0, oz);
                Material m = BlockAccess.getInstance().getMaterial(check);
                if (isInWaterFoliage(check) || m == Material.WATER || m == Material.LAVA || m.name().contains("WATER") || m.name().contains("LAVA")) {
                    double headY = Math.floor(check.getY()) + 1.0;
                    // Lift is the distance from the feet up to the top of the fluid block. For
                    // example, feet at 63.4 in block 63 give 0.6.
                    double lift = headY - py;
                    if (lift > 0 && lift > maxLift) maxLift = lift;
                }
            }
        }
        
        if (maxLift <= 0) {
            Location bottomCheck = loc.clone().add(0, -0.05, 0);
            if (isInWaterFoliage(bottomCheck)) {
                double headY = Math.floor(bottomCheck.getY()) + 1.0;
                // The fallback covers feet sitting exactly on a block boundary, where the lift
                // works out to 0. It then reports at least 0.01 so callers still see a nonzero
                // lift.
                maxLift = (headY - py) > 0 ? (headY - py) : 0.01;
            }
        }
        return maxLift;
    }

    private boolean isNearCollidable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (SupportUtil.hasSupportBelow(loc)) return true;
        if (hasSolidBelow(loc)) return true;
        if (SupportUtil.isSoftBlockAt(loc) || SupportUtil.isSoftBlockAt(loc.clone().add(0, -0.05, 0))) return true;

        // Together with the centre checked above, this probes 24 points around the feet. The ±0.55
        // offsets reach past the player's half-width.
        double[] offsets = { -0.55, -0.3, 0.0, 0.3, 0.55 };
        for (double x : offsets) {
            for (double z : offsets) {
                if (x == 0 && z == 0) continue;
                Location check = loc.clone().add(x, 0, z);
                if (SupportUtil.hasSupportBelow(check)) return true;
                if (hasSolidBelow(check)) return true;
            }
        }

        return false;
    }

    private boolean isInLava(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material m = BlockAccess.getInstance().getMaterial(loc);
        if (m == Material.LAVA) return true;
        // Lava 0.2 below the feet also counts, so a player standing on the lava surface is caught.
        Material under = BlockAccess.getInstance().getMaterial(loc.clone().add(0, -0.2, 0));
        return under == Material.LAVA;
    }

    private boolean hasBubbleColumnAbove(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // This scans from one block below to two above in a 3x3 column, 36 probes in all.
        for (int by = -1; by <= 2; by++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Location check = loc.clone().add(x, by, z);
                    if (BlockAccess.getInstance().getMaterial(check) == Material.BUBBLE_COLUMN) return true;
                }
            }
        }
        return false;
    }

    private boolean isNearWaterBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location check = loc.clone().add(ox, 0, oz);
                if (isWaterOrBubble(check)) return true;
                if (isWaterOrBubble(check.clone().add(0, 0.5, 0))) return true;
            }
        }
        return false;
    }

    private boolean isWaterOrBubble(Location loc) {
        Material m = BlockAccess.getInstance().getMaterial(loc);
        if (m == Material.BUBBLE_COLUMN) return true;
        // Source water (level 0) is not counted. Only flowing water and bubble columns count, and
        // a failed block-data read counts as neither.
        if (m != Material.WATER) return false;
        try {
            BlockData bd = loc.getBlock().getBlockData();
            if (bd instanceof Levelled lvl) return lvl.getLevel() > 0;
        } catch (RuntimeException ignored) {}
        return false;
    }

    public boolean isInWaterSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material m = BlockAccess.getInstance().getMaterial(loc);
        if (m != Material.WATER) return false;
        boolean flowingWater = false;
        try {
            BlockData bd = loc.getBlock().getBlockData();
            if (bd instanceof Levelled lvl) flowingWater = lvl.getLevel() > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
        Material below = BlockAccess.getInstance().getMaterial(loc.clone().add(0, -1, 0));
        boolean solidBelow = below.isSolid() && below != Material.WATER && !below.name().contains("WATER");
        // The result is true only for flowing water standing on a solid block that is not water. A
        // failed block-data read gives false.
        return flowingWater && solidBelow;
    }

    public boolean hasSupportBelow(Location loc, double depth) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockAccess access = BlockAccess.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int startY = loc.getBlockY();
        // For example, y = 64.3 with depth 2.5 gives minY = floor(61.8) = 61, so blocks 64 down to
        // 61 are scanned.
        int minY = (int) Math.floor(loc.getY() - depth);
        for (int y = startY; y >= minY; y--) {
            Material type = access.getMaterialAt(world, x, y, z);
            // The first liquid or bubble column reached returns true. A solid block other than a
            // barrier ends the scan with false, and barriers are passed through.
            if (ClimbUtil.isLiquid(type) || type == Material.BUBBLE_COLUMN) return true;
            if (type.isSolid() && type != Material.BARRIER) return false;
        }
        return false;
    }

    public boolean isOnGround(PlayerData data, Location loc, Location from) {
        if (loc == null) return false;
        Location source = from != null ? from : loc;
        if (isInWaterFoliage(loc)) return true;
        if (isInWaterFoliage(source)) return true;
        if (isCollidingWithSolid(loc)) return true;
        if (isCollidingWithSolid(source)) return true;

        World world = loc.getWorld();
        if (world == null) return false;
        BlockAccess access = BlockAccess.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int y = loc.getBlockY();

        Material headType = access.getMaterialAt(world, x, y, z);
        if (ClimbUtil.isLiquid(headType)) return true;
        Material footType = access.getMaterialAt(world, x, y - 1, z);
        if (ClimbUtil.isLiquid(footType)) return true;

        // The block under the starting location is also tested, so a move that leaves a liquid
        // still counts.
        Material underType = access.getMaterialAt(world, source.getBlockX(), source.getBlockY() - 1, source.getBlockZ());
        if (ClimbUtil.isLiquid(underType)) return true;

        return hasSupportBelow(loc, 2.5) || hasSupportBelow(source, 2.5);
    }

    public boolean isCollidingWithSolid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry entry = (CacheEntry) solidCache.get(key);
        if (entry != null && now - entry.timestamp() <= CACHE_TTL_MS) {
            return entry.value();
        }

        World world = loc.getWorld();
        double px = loc.getX();
        // The box is centred 0.5 above the feet with half-height 1.2, so it spans from 0.7 below
        // to 1.7 above the feet. The half-width of 0.45 means x = 10.1 probes block columns 9 and
        // 10.
        double py = loc.getY() + 0.5;
        double pz = loc.getZ();
        double w = 0.45;
        double h = 1.2;

        int minX = (int) Math.floor(px - w);
        int maxX = (int) Math.floor(px + w);
        int minY = (int) Math.floor(py - h);
        int maxY = (int) Math.floor(py + h);
        int minZ = (int) Math.floor(pz - w);
        int maxZ = (int) Math.floor(pz + w);

        BlockAccess access = BlockAccess.getInstance();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material m = access.getMaterialAt(world, x, y, z);
                    // Only liquids and bubble columns count as hits here, and both outcomes are
                    // cached for 250 ms under the location key.
                    if (ClimbUtil.isLiquid(m) || m == Material.BUBBLE_COLUMN) {
                        cacheResult(solidCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(solidCache, key, false, now);
        return false;
    }

    private boolean hasBoatSupport(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            // BoundingBox.of takes half-extents, so this box runs from the feet to 1.8 above, and
            // 0.76 wide.
            BoundingBox playerBox = BoundingBox.of(loc.toVector().add(new Vector(0.0, 0.9, 0.0)), 0.38, 0.9, 0.38);
            BoundingBox searchBox = playerBox.clone().expand(0.18, 0.95, 0.18);
            for (Entity entity : player.getNearbyEntities(1.4, 1.2, 1.4)) {
                if (!isBoat(entity)) continue;
                BoundingBox boatBox = entity.getBoundingBox();
                boolean intersects = searchBox.overlaps(boatBox);
                // The boat's top has to sit around the player's feet
                boolean topNearFeet = boatBox.getMaxY() <= loc.getY() + 0.35 && boatBox.getMaxY() >= loc.getY() - 1.15;
                if (intersects && topNearFeet) return true;
            }
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect boat support: " + e.getMessage());
        }
        return false;
    }

    private boolean hasEntitySupport(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            // The support box spans from 0.3 below the feet to 1.2 above them.
            BoundingBox playerSupport = BoundingBox.of(loc.toVector().add(new Vector(0.0, 0.45, 0.0)), 0.62, 0.75, 0.62);
            for (Entity entity : player.getNearbyEntities(1.8, 1.4, 1.8)) {
                // Only boats are accepted as supporting entities.
                if (!isBoat(entity)) continue;
                BoundingBox entityBox = entity.getBoundingBox().expand(0.24, 0.08, 0.24);
                boolean intersects = playerSupport.overlaps(entityBox);
                boolean verticalSupport = entityBox.getMaxY() >= loc.getY() - 1.25 && entityBox.getMinY() <= loc.getY() + 0.65;
                if (intersects && verticalSupport) return true;
            }
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect entity support: " + e.getMessage());
        }
        return false;
    }

    private boolean isBoat(Entity entity) {
        if (entity == null) return false;
        // This matches by type name, so every entity type whose name contains BOAT counts.
        return entity.getType().name().contains("BOAT");
    }

    private boolean hasGroundContact(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            if (isInWaterFoliage(loc) || isInWaterFoliage(loc.clone().add(0, -0.35, 0)) || isInWaterFoliage(loc.clone().add(0, -0.55, 0))) return false;
            if (hasSolidBelow(loc) || isNearSolid(loc.clone().add(0, -0.18, 0)) || isNearSolid(loc.clone().add(0, -0.45, 0))) return false;
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect ground support: " + e.getMessage());
        }
        return true;
    }

    private boolean isOnIce(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            for (int i = 0; i <= 1; i++) {
                // This samples the feet and half a block below.
                Location sub = loc.clone().subtract(0, i * 0.5, 0);
                Material type = sub.getBlock().getType();
                String typeName = type.name();
                if (typeName.contains("BLUE_ICE") || typeName.contains("PACKED_ICE") || typeName.contains("ICE")) return true;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    private boolean isOnBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            for (int i = 0; i <= 2; i++) {
                // This samples the feet, 0.5 below and 1.0 below.
                Location sub = loc.clone().subtract(0, i * 0.5, 0);
                Material type = sub.getBlock().getType();
                String typeName = type.name();
                if (typeName.contains("SLIME")
                        || typeName.contains("HONEY")
                        || typeName.contains("COBWEB")
                        || typeName.contains("POWDER_SNOW")
                        || typeName.contains("SCAFFOLD")) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

}
