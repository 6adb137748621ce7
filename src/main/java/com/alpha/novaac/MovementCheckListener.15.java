package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.api.NovaACAPI.ExemptionType;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Runs the jump, hover, sneak, block-placement and click-teleport checks and keeps one JumpTracker
 * per player UUID for the jump checks.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;

    /**
     * Vanilla vertical motion per air tick is v' = (v - GRAVITY) * AIR_DRAG, and a plain jump
     * starts at JUMP_VELOCITY.
     */
    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.9800000190734863;
    private static final double JUMP_VELOCITY = 0.41999998688697815;

    private static final long SHORT_WINDOW_MS = 2500;
    private static final long LONG_WINDOW_MS  = 5000;
    private static final long MEDIUM_WINDOW_MS = 4000;
    private static final long ELYTRA_GRACE_MS = 5000;

    /**
     * An entry is removed on quit and whenever checkHighJump skips a move, so the next jump always
     * starts from a fresh tracker.
     */
    private final ConcurrentHashMap<UUID, JumpTracker> jumpTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap driftStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap recentSamples = new ConcurrentHashMap<>();

    private final MovementExemptionManager exemptionManager;

    private void checkHighJump(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        // No jump checks run in the first 60 ticks after joining.
        if (data.getCurrentTick() - data.getJoinTick() < 60) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.decayViolation("HighJump", 0.8);
            jumpTrackers.remove(player.getUniqueId());
            return;
        }

        // Within 3.5 s of the spawn time, or while spawn protected, Fly and HighJump decay and the
        // tracker is dropped.
        long sinceAttack = System.currentTimeMillis() - data.getSpawnTime();
        if (sinceAttack < 3500 || data.isSpawnProtected()) {
            data.decayViolation("HighJump", 0.8);
            data.decayViolation("Fly", 0.5);
            jumpTrackers.remove(player.getUniqueId());
            return;
        }
        long sinceBlock = System.currentTimeMillis() - data.getLastBlockBreakTime();
        boolean protectedAction = sinceBlock < 2800;
        // Riptide within the last 3 s or an air-time budget allows upward speed beyond a jump, so
        // the checks below are skipped.
        boolean fastElytra = player.isRiptiding()
            || System.currentTimeMillis() - data.getLastRiptideTime() < 3000
            || hasAirTimeBudget(data);
        boolean glidingRecently = player.isGliding();
        if (!data.isTeleporting() && !data.hasRecentTeleport()
            && !protectedAction && !glidingRecently && !player.isInsideVehicle() && !data.isInWater()
            && !fastElytra
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !hasMovementBlockNearby(player, from, to)
            && data.getGroundTicks() >= 55
            && System.currentTimeMillis() - Math.max(data.getLastHitTime(), data.getLastBlockTime()) >= 1200) {

            // A boat underneath gives support that hasSolidBelow does not see, so the move is
            // treated as grounded.
            if (hasBoatSupport(player, to) || hasBoatSupport(player, from)) {
                data.recordTick(data.getCurrentTick());
                data.decayViolation("HighJump", 1.0);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }

            if (data.hasRecentTeleport() && Math.abs(data.getCurrentTick() - data.getLastTeleportTick()) < 10) {
                data.decayViolation("HighJump", 0.5);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }
            // Knockback from a hit in the last 30 ticks can exceed jump speed.
            if (data.getLastHitTick() > 0 && Math.abs(data.getCurrentTick() - data.getLastHitTick()) < 30) {
                data.decayViolation("HighJump", 0.5);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }

            double yVel = velocity.getY();
            double baseJump = JUMP_VELOCITY + getJumpBoostMultiplier(player);
            double buffer = plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getTps() < 19.0 ? 0.02 : 0.0;
            // Example with no jump boost, TPS at or above 19 and ping 180: 0.42 + 0.06 + (180 -
            // 80) * 0.0003 = 0.51. The ping part stops growing at 0.05, which is reached at ping
            // 247.
            double limit = baseJump + (0.06 + Math.min(0.05, Math.max(0, data.getPingEstimate() - 80) * 0.0003) + buffer);

            JumpTracker tracker = jumpTrackers.computeIfAbsent(player.getUniqueId(), k -> new JumpTracker());

            // Landing resets the tracker's start and peak to the current height and returns before
            // any velocity test.
            if (hasSolidBelow(to)) {
                tracker.startY = to.getY();
                tracker.peakY = to.getY();
                tracker.airborne = false;
                data.decayViolation("HighJump", 0.08);
                return;
            }

            boolean justLeftGround = data.isInAir() || data.getAirTicks() <= 2 || hasSolidBelow(from);
            // The start height is taken from the last position before lift-off, so the peak -
            // start rise covers the whole jump.
            if (!tracker.airborne && (justLeftGround || yVel > 0.2)) {
                tracker.startY = from.getY();
                tracker.peakY = Math.max(from.getY(), to.getY());
                tracker.airborne = true;
            } else if (tracker.airborne) {
                tracker.peakY = Math.max(tracker.peakY, to.getY());
            }

            // Any excess goes to either Fly or HighJump and zeroes the other, so only one of the
            // two builds up on a given move.
            if (yVel > limit) {
                double excess = yVel - limit;
                boolean elytraLag = data.getAirTicks() > 5
                    || data.getPreviousVerticalSpeed() > limit * 0.85
                    || data.getViolationLevel("Fly") > 0.5;
                // Only strong launches set jumpTick. checkVulcanJump measures ticksAirborne from
                // it, and its 160-tick windows depend on that.
                if (yVel >= 0.55) {
                    tracker.jumpTick = data.getCurrentTick();
                    tracker.jumpVelocity = yVel;
                    tracker.hoverTicks = 0;
                }
                if (elytraLag) {
                    data.setViolation("HighJump", 0.0);
                    data.addViolation("Fly", 1.8 + excess * 8.0);
                    if (data.getViolationLevel("Fly") >= 2.4) {
                        plugin.handleFlag(player, "Fly", String.format("vertical-up (%.3f > %.3f)", yVel, limit), event);
                        data.setViolation("Fly", 1.0);
                    }
                } else {
                    data.addViolation("HighJump", 1.6 + excess * 10.0);
                    data.setViolation("Fly", 0.0);
                    if (data.getViolationLevel("HighJump") >= 3.2) {
                        plugin.handleFlag(player, "HighJump", String.format("%.3f > %.3f", yVel, limit), event);
                        data.setViolation("HighJump", 1.0);
                    }
                }
            } else if (tracker.airborne) {
                double baseHeight = Math.max(0.0, getSupportHeight(from, to) - tracker.startY);
                boolean movingFast = isSprintStuck(player, from, to, velocity);
                // Example on flat ground with no boost and ping 200: 1.45 + min(0.15, 0.08) = 1.53
                // blocks of rise. isSprintStuck adds 0.4 to that.
                double baseHorizontal = baseHeight + 1.45 + getJumpBoostMultiplier(player) * 5.8
                    + Math.min(0.15, data.getPingEstimate() * 0.0004);
                double maxHorizontal = (movingFast ? baseHorizontal + 0.4 : baseHorizontal);
                double actualHorizontal = tracker.peakY - tracker.startY;

                // The height test only applies during the first 24 air ticks.
                if (actualHorizontal > maxHorizontal && data.getAirTicks() <= 24) {
                    double overshoot = actualHorizontal - maxHorizontal;
                    boolean elytraLag = data.getAirTicks() > 5 || data.getPreviousVerticalSpeed() > limit * 0.85 || data.getViolationLevel("Fly") > 0.5;
                    if (elytraLag) {
                        data.setViolation("HighJump", 0.0);
                        data.addViolation("Fly", 1.8 + overshoot * 8.0);
                        if (data.getViolationLevel("Fly") >= 2.4) {
                            plugin.handleFlag(player, "Fly", String.format("vertical-up height (%.3f > %.3f)", actualHorizontal, maxHorizontal), event);
                            data.setViolation("Fly", 1.0);
                        }
                    } else {
                        data.addViolation("HighJump", 2.2 + overshoot * 4.0);
                        data.setViolation("Fly", 0.0);
                        if (data.getViolationLevel("HighJump") >= 3.0) {
                            plugin.handleFlag(player, "HighJump", String.format("height %.3f > %.3f", actualHorizontal, maxHorizontal), event);
                            data.setViolation("HighJump", 1.2);
                        }
                    }
                } else {
                    // Decay is faster while falling or level than while still rising.
                    data.decayViolation("HighJump", yVel <= 0.0 ? 0.18 : 0.04);
                }
            } else {
                // A vanilla jump loses about 0.087 per tick (0.42 to 0.333). Staying above 0.38
                // while dropping 0.015 or less per tick is not a normal arc.
                boolean sustainedRise = data.getAirTicks() <= 4 && yVel > 0.38 && data.getPreviousVerticalSpeed() > 0.3
                    && yVel >= data.getPreviousVerticalSpeed() - 0.015;
                if (sustainedRise) {
                    data.addViolation("HighJump", 1.6);
                    if (data.getViolationLevel("HighJump") >= 2.5) {
                        plugin.handleFlag(player, "HighJump", String.format("sustained-up (y=%.3f prev=%.3f)", yVel, data.getPreviousVerticalSpeed()), event);
                        data.setViolation("HighJump", 1.0);
                    }
                } else {
                    data.decayViolation("HighJump", 0.25);
                }
            }
            return;
        }

        // Reached when any guard above fails. Fly is cleared and the tracker is dropped so stale
        // start or peak heights are not reused.
        data.setViolation("Fly", 0.0);
        data.decayViolation("HighJump", 0.8);
        jumpTrackers.remove(player.getUniqueId());
    }

    private static final long CACHE_TTL_MS = 250;
    private static final int MAX_SAMPLES = 8;

    // Looks for frozen, constant or sustained vertical motion in the ticks after a tracked jump.
    private void checkVulcanJump(Player player, PlayerData data, Vector velocity,
            Location from, Location to, PlayerMoveEvent event) {
        if (data.getCurrentTick() - data.getJoinTick() < 60) return;
        if (from == null || to == null) return;
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) return;
        boolean riptiding = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;
        if (data.isTeleporting() || data.hasRecentTeleport() || data.isInWater() || player.isGliding()
                || player.isInsideVehicle() || riptiding
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming()
                || isInWaterFoliage(from) || isInWaterFoliage(to)
                || isCollidingWithSolid(from) || isCollidingWithSolid(to)
                || isClimbable(from) || isClimbable(to)
                || isInFluid(from) || isInFluid(to)) return;
        if (System.currentTimeMillis() - data.getLastAttackTime() < 2500) return;
        if (System.currentTimeMillis() - data.getLastBlockBreakTime() < 1500) return;
        if (System.currentTimeMillis() - data.getLastSprintTime() < 5000) return;
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 3000) return;
        if (data.getCurrentTick() - data.getLastHitTick() < 30) return;
        if (hasMovementBlockNearby(player, to, from)) return;

        // Runs only while checkHighJump keeps a tracker for this player.
        JumpTracker tracker = jumpTrackers.get(player.getUniqueId());
        if (tracker == null) return;

        int airTicks = data.getAirTicks();
        double yVel = velocity.getY();
        // Holds the value stored at the end of the last call that got this far. Early returns
        // leave it unchanged.
        double lastYVel = tracker.lastYVelocity;
        int ticksAirborne = data.getCurrentTick() - tracker.jumpTick;

        // Consecutive air ticks with (almost) no vertical movement
        boolean yForward = Math.abs(yVel) <= 0.04 && Math.abs(lastYVel) <= 0.04;
        // Two near-zero ticks in a row cannot come from gravity. At an apex of 0.003 the next tick
        // is (0.003 - 0.08) * 0.98 = -0.075.
        if (yForward && airTicks > 4) {
            tracker.zeroTicks++;
        } else {
            tracker.zeroTicks = 0;
        }

        // A slow descent holding a nearly constant speed, which gravity would not produce
        boolean constantDyTick = yVel >= -0.2 && yVel <= -0.03 && airTicks > 6;
        if (constantDyTick) {
            double yDelta = Math.abs(yVel - lastYVel);
            // Real falling speeds change much faster than 0.012 per tick. For example, -0.1
            // becomes (-0.1 - 0.08) * 0.98 = -0.176.
            if (yDelta <= 0.012) {
                tracker.stableRun++;
            } else {
                tracker.stableRun = 0;
            }
        } else {
            tracker.stableRun = 0;
        }
        // glideTicks grows only after 8 stable ticks and then drains by one per tick, never going
        // below zero.
        if (tracker.stableRun >= 8) {
            tracker.glideTicks++;
        } else {
            tracker.glideTicks = Math.max(0, tracker.glideTicks - 1);
        }

        // Rising faster than a jump allows over several air ticks
        if (velocity.getY() > 0.4 && airTicks > 0 && airTicks < 40
                && data.getPreviousVerticalSpeed() >= -0.05) {
            tracker.ascentTicks++;
        } else if (velocity.getY() <= 0.0 || hasSolidBelow(from) || hasSolidBelow(to)
                || isNearSolid(from.clone().add(0, -0.12, 0))) {
            tracker.ascentTicks = 0;
        } else {
            tracker.ascentTicks = Math.max(0, tracker.ascentTicks - 1);
        }

        if (ticksAirborne <= 160
            && airTicks > 6
            && (yForward || constantDyTick)) {
            tracker.hoverTicks++;
        } else if (hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0))) {
            tracker.hoverTicks = 0;
        } else {
            tracker.hoverTicks = Math.max(0, tracker.hoverTicks - 1);
        }

        // Three frozen ticks within 160 ticks of the last strong launch add 1.5 and cancel
        // HighJump, so the same move is not counted twice.
        if (ticksAirborne <= 160
            && tracker.zeroTicks >= 3) {
            data.addViolation("VulcanJump", 1.5);
            data.setViolation("HighJump", 0.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "post-jump frozen-zero (jumped=%.2f, zeroTicks=%d, since=%d)",
                    tracker.jumpVelocity, tracker.zeroTicks, ticksAirborne), event);
                data.setViolation("VulcanJump", 1.2);
            }
        } else {
            // This decay and the one at the end can both apply, taking up to 0.4 off in one call.
            data.decayViolation("VulcanJump", 0.25);
        }

        if (ticksAirborne <= 160
            && tracker.glideTicks >= 8) {
            data.addViolation("VulcanJump", 1.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "synthetic-glide (jumped=%.2f, glideTicks=%d, stableRun=%d, y=%.3f)",
                    tracker.jumpVelocity, tracker.glideTicks, tracker.stableRun, velocity.getY()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        }

        // Hover needs 35 hover ticks, at least one frozen tick and more than 35 air ticks, which
        // keeps long legitimate falls out.
        if (ticksAirborne <= 160
            && tracker.hoverTicks >= 35
            && tracker.zeroTicks > 0
            && data.getAirTicks() > 35) {
            data.addViolation("VulcanJump", 0.8);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "post-jump hover (jumped=%.2f, hoverTicks=%d, airTicks=%d, y=%.3f)",
                    tracker.jumpVelocity, tracker.hoverTicks, data.getAirTicks(), velocity.getY()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        }

        if (tracker.ascentTicks >= 6 && airTicks <= 30
            && !hasAirTimeBudget(data)) {
            data.addViolation("VulcanJump", 1.2);
            data.setViolation("HighJump", 0.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "sustained-ascent (ascentTicks=%d, airTicks=%d, y=%.3f, prevY=%.3f)",
                    tracker.ascentTicks, airTicks, velocity.getY(), data.getPreviousVerticalSpeed()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        } else {
            data.decayViolation("VulcanJump", 0.15);
        }

        // Stored last so the next call compares against this move's velocity.
        tracker.lastYVelocity = velocity.getY();
    }

    private boolean hasMovementBlockNearby(Player player, Location from, Location to) {
        return isInWaterFoliage(to) || isInWaterFoliage(from)
            || isCollidingWithSolid(to) || isCollidingWithSolid(from)
            || isClimbable(to) || isClimbable(from)
            || isInFluid(to) || isInFluid(from)
            || isNearSpecialBlock(to) || isNearSpecialBlock(from)
            || isOnBouncyBlock2(to) || isOnBouncyBlock2(from)
            || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private boolean isOnBouncyBlock2(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Checks the block at the feet and the two below it.
        for (int i = -2; i <= 0; i++) {
            Material type = BlockAccess.getInstance().getMaterial(loc.clone().add(0, i, 0));
            String name = type.name();
            if (type == Material.SLIME_BLOCK || name.contains("BED") || name.contains("POWDER_SNOW")) {
                return true;
            }
        }
        return false;
    }

    private double getSupportHeight(Location from, Location to) {
        // With no usable destination, the starting height is returned, or 0.0 if that is also
        // missing.
        if (to == null || to.getWorld() == null) return from != null ? from.getY() : 0.0;
        double floorY = from != null ? from.getY() : to.getY();
        double bottomY = Math.min(from != null ? from.getY() : to.getY(), to.getY());
        // Samples a grid around the destination from 1 block below to about 2 above and keeps the
        // highest solid top as the floor.
        for (double xOff = -0.7; xOff <= 0.7; xOff += 0.35) {
            for (double zOff = -0.7; zOff <= 0.7; zOff += 0.35) {
                for (double yOff = -1.0; yOff <= 2.2; yOff += 0.5) {
                    Location topCheck = to.clone().add(xOff, yOff, zOff);
                    Material type = BlockAccess.getInstance().getMaterial(topCheck);
                    if (!type.isSolid() || type == Material.BARRIER || type.name().equals("STRUCTURE_VOID")) continue;
                    // Block bounding boxes are read only on the primary thread. Elsewhere, the top
                    // of a full block is assumed.
                    if (Bukkit.isPrimaryThread()) {
                        BoundingBox box = topCheck.getBlock().getBoundingBox();
                        // Boxes thinner than 0.01, or ending more than 0.15 below the lower of the
                        // two heights, are not counted as floor.
                        if (box.getHeight() >= 0.01 && box.getMaxY() >= bottomY - 0.15) {
                            floorY = Math.max(floorY, box.getMaxY());
                        }
                    } else {
                        floorY = Math.max(floorY, Math.floor(topCheck.getY()) + 1.0);
                    }
                }
            }
        }
        return floorY;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        jumpTrackers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.isCheckingActive()) return;
        Player player = e.getPlayer();
        // Creative and spectator placements are not checked.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        Location bLoc = e.getBlockPlaced().getLocation();
        // A placement already recorded as recent is not recorded again.
        if (!data.isRecentPlace(e)) {
            data.recordPlacement(bLoc, e);
        }
        List<Long> placeTimes = data.getPlaceTimes();
        // With no recorded delay, Long.MAX_VALUE makes every delay test below fail.
        long lastDelay = !placeTimes.isEmpty() ? placeTimes.get(0) : Long.MAX_VALUE;

        if (plugin.isCheckEnabled("movement", "scaffold") || plugin.isCheckEnabled("block", "scaffold")) {
            int n = data.getPlaceStreak();

            // Bridge speed check: rapid placement streaks while airborne
            double hSpeed = data.getHorizontalSpeed();
            boolean bridgingHint = isNearClimbableBlock(player, data, bLoc);
            boolean hasInput = player.isOnGround() || data.isRotating() || data.isClimbing() || data.getLowAirTicks() > 0;
            boolean legitLowSpeedArc = hasInput && hSpeed < 0.08;

            // Rapid placement (under 150 ms, streak of 3 or more) without ground, rotation,
            // climbing or low-air input. Shorter delays add more.
            if (lastDelay < 150 && n >= 3 && !hasInput && bridgingHint) {
                float pitch = player.getLocation().getPitch();
                double vl = 1.6;
                if (lastDelay < 80) vl += 1.2;
                if (lastDelay < 50) vl += 1.0;
                if (hSpeed > 0.12 || pitch > 50f || n >= 6) vl += 1.0;
                data.addViolation("Scaffold", vl);
                // A flag also needs horizontal speed above 0.10.
                if (data.getViolationLevel("Scaffold") >= 4.5 && hSpeed > 0.10) {
                    plugin.handleFlag(player, "Scaffold", String.format("blatant rapid-bridge (dt=%dms n=%d h=%.2f)", lastDelay, n, hSpeed), null);
                    data.setViolation("Scaffold", 1.5);
                }
            } else if (legitLowSpeedArc) {
                data.decayViolation("Scaffold", 0.4);
            }

            // Horizontal-speed bridge check
            double playerH = data.getHorizontalSpeed();
            // Example: ping 140 gives 0.10. The cap of 0.20 is reached at ping 280.
            double pingBuf = Math.min(0.20, data.getPingEstimate() / 1400.0);
            double maxH;
            if (bridgingHint) {
                maxH = 0.88D + pingBuf;
            } else {
                Location pl = player.getLocation();
                double dx = bLoc.getBlockX() + 0.5D - pl.getX();
                double dz = bLoc.getBlockZ() + 0.5D - pl.getZ();
                double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
                double eyeY = Math.floor(pl.getY());
                double dyFromEye = bLoc.getY() - eyeY;
                boolean ladderSnapEligible = horizontalDistance <= 2.0D && dyFromEye >= -1.5D && dyFromEye <= 0.6D;
                boolean groundBelowHint = data.isRotating() || data.getAirTicks() <= 14;

                if (ladderSnapEligible && groundBelowHint) {
                    maxH = 0.62D + pingBuf;
                } else if (ladderSnapEligible) {
                    maxH = 0.48D + pingBuf * 0.5D;
                } else {
                    maxH = 0.40D + pingBuf * 0.35D;
                }
            }
            // Counted only while data.hasViolations() is false and no teleport is recent.
            if (playerH > maxH && !data.hasRecentTeleport() && !data.hasViolations()) {
                data.addViolation("Scaffold", bridgingHint ? 0.6 : (playerH - maxH > 0.25 ? 1.6 : 1.0));
                double vlThreshold = bridgingHint ? 7.0 : 5.5;
                if (data.getViolationLevel("Scaffold") >= vlThreshold) {
                    plugin.handleFlag(player, "Scaffold", String.format("fast-bridge (h=%.2f)", playerH), null);
                    // The level is reset to 1.5 below the threshold, so continued fast bridging
                    // flags again after a few placements.
                    data.setViolation("Scaffold", vlThreshold - 1.5);
                }
            } else {
                // Bridging always decays. The other path decays only when the speed is within the
                // limit.
                if (bridgingHint) {
                    data.decayViolation("Scaffold", 1.5);
                    data.decayViolation("ScaffoldBridge", 1.0);
                } else if (playerH <= maxH) {
                    data.decayViolation("Scaffold", 0.45);
                }
            }

            // Block reach check
            double maxReach = 5.2;
            // Distance is measured from the eye to the block centre.
            double dist = player.getEyeLocation().distance(bLoc.clone().add(0.5, 0.5, 0.5));
            if (dist > maxReach && !data.hasViolations()) {
                data.addViolation("BlockReach", 1.5);
                if (data.getViolationLevel("BlockReach") >= 4.0) {
                    plugin.handleFlag(player, "BlockReach", String.format("%.2f > %.1f", dist, maxReach), null);
                    if (plugin.isRollbackEnabled()) {
                        // The placement is cancelled only when rollback is enabled.
                        e.setCancelled(true);
                    }
                    data.setViolation("BlockReach", 0.5);
                }
            } else {
                data.decayViolation("BlockReach", 0.1);
            }

            // Scaffold rotation check - impossible placement angle
            Vector faceVec = bLoc.toVector().add(new Vector(0.5, 0.5, 0.5))
                .subtract(player.getEyeLocation().toVector()).normalize();
            Vector viewVec = player.getLocation().getDirection();
            double dot = viewVec.dot(faceVec);
            // A dot product below 0.15 means the block centre is more than about 81 degrees from
            // the view direction.
            if (dot < 0.15 && !data.hasViolations()) {
                data.addViolation("Scaffold", 1.8);
                if (data.getViolationLevel("Scaffold") >= 6.0) {
                    plugin.handleFlag(player, "Scaffold", "invalid-rotation (" + String.format("%.2f", dot) + ")", null);
                    // Reset to 5.0, so one more 1.8 hit flags again.
                    data.setViolation("Scaffold", 5.0);
                }
            }
        }
    }

    private void checkSneak(Player player, PlayerData data, double dist2D, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        // Airborne, laggy (ping above 180), recently hit or recently sneaking players are only
        // decayed.
        if (!player.isSneaking() || data.hasRecentTeleport() || data.getAirTicks() > 0
            || data.hasViolations() || data.getPingEstimate() > 180
            || data.getRecentDistance() > 70 || now - Math.max(data.getLastHitTime(), data.getLastBlockTime()) < 1200
            || now - data.getLastSneakTime() < 5000) {
            data.decayViolation("Sneak", 0.35);
            return;
        }

        double modifier = getMovementSpeed(player) * 0.3;
        float friction = getGroundFriction(event.getFrom());
        double slipperiness = friction * 0.9100000262260437;
        // For a friction of 0.6, slipperiness is 0.546 and its cube is 0.16277, so the factor is
        // about 1.0. Slipperier ground raises it.
        double scaledSpeed = modifier * (0.16277136 / (slipperiness * slipperiness * slipperiness));
        double base = data.getHorizontalSpeed() * slipperiness + scaledSpeed;
        // The ping allowance is capped at 0.06. Ping 100 gives 0.025.
        double maxAllowed = base + 0.095 + Math.min(0.06, data.getPingEstimate() * 0.00025);

        if (dist2D > maxAllowed) {
            double over = dist2D - maxAllowed;
            // Moves under 0.42 only feed SneakSoft and still decay Sneak.
            if (dist2D < 0.42) {
                data.addViolation("SneakSoft", Math.min(0.40, 0.08 + over * 0.8));
                data.decayViolation("Sneak", 0.2);
            } else {
                data.addViolation("Sneak", 0.9 + over * 2.5);
                // Only levels above 12 flag, and the reset to 4.0 keeps repeat offenders close to
                // the threshold.
                if (data.getViolationLevel("Sneak") > 12.0) {
                    plugin.handleFlag(player, "Sneak", String.format("%.3f > %.3f", dist2D, maxAllowed), event);
                    data.setViolation("Sneak", 4.0);
                }
            }
        } else {
            data.decayViolation("Sneak", 0.35);
            data.decayViolation("SneakSoft", 0.25);
        }
    }

    private void checkClickTeleport(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (data.isTeleporting() || data.hasRecentTeleport() || player.isGliding() || player.isInsideVehicle() || player.isSleeping()) return;

        // Comparing squared distance against 16 avoids a square root.
        double distSq = from.distanceSquared(to);
        // More than four blocks in a single move packet
        if (distSq > 16.0) {
            // Example: a 5-block move gives distSq 25, so vl = 2 + 25 / 20 = 3.25, which flags at
            // once. The added part stops growing at distSq 6000.
            double vl = 2.0 + Math.min(distSq / 20.0, 300.0);
            data.addViolation("ClickTP", vl);
            if (data.getViolationLevel("ClickTP") > 2.5) {
                plugin.handleFlag(player, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), event);
                data.setViolation("ClickTP", 1.5);
            }
        } else {
            data.decayViolation("ClickTP", 0.05);
        }
    }

}
