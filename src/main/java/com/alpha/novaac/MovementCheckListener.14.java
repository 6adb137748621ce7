package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;
    /**
     * Float literals widen to their float value, so this is about 0.9800000190734863, not 0.98;
     * line 71 uses the same widened form of 0.91f.
     */
    private static final double AIR_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;
    private static final int HISTORY_SIZE = 10;
    private static final long SHORT_WINDOW_MS = 2500L;

    private final ConcurrentHashMap trackedPositions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedVelocities = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedTicks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedFlags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedCounters = new ConcurrentHashMap<>();

    private void checkScaffold(Player player, PlayerData data, Vector motion, float pitch, 
                              double hSpeed, int airborneTicks, boolean onGroundMove, boolean onGround,
                              List<Float> yawHistory, PlayerMoveEvent e) {
        // Tower pattern: a strong upward motion that barely changes from the previous move for
        // more than 3 airborne ticks.
        if (motion.getY() > 0.35 && Math.abs(motion.getY() - data.getPreviousVector().getY()) < 0.015 && airborneTicks > 3) {
            data.addViolation("Scaffold", 2.5);
            if (data.getViolation("Scaffold") >= 5) {
                plugin.handleFlag(player, "Scaffold", String.format("tower (y=%.3f)", motion.getY()), e);
                data.reduceViolation("Scaffold", 4.0);
            }
        }

        // Population standard deviation over at least 10 samples; a low spread with a mean above
        // 0.8 counts as automated yaw.
        if (yawHistory.size() >= 10 && airborneTicks > 4) {
            double avgYaw = 0;
            for (float y : yawHistory) avgYaw += y;
            avgYaw /= yawHistory.size();
            double variance = 0;
            for (float y : yawHistory) {
                double diff = y - avgYaw;
                variance += diff * diff;
            }
            variance /= yawHistory.size();
            double stdDev = Math.sqrt(variance);
            if (stdDev < 0.25 && avgYaw > 0.8) {  
                data.addViolation("Scaffold", 1.5);
                if (data.getViolation("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("yaw-automation (var=%.3f mean=%.3f)", stdDev, avgYaw), e);
                    data.reduceViolation("Scaffold", 6.0);
                }
            }
        }

        if (hSpeed > 0.1) {
            double baseSpeed = getMovementSpeed(player);
            float friction = getGroundFriction(e.getFrom());
            // With a friction of 0.6, slippery is about 0.546 and its cube about 0.1628, so the
            // factor below is about 1.0 and the jump speed passes almost unscaled.
            double slippery = friction * 0.9100000262260437;
            
            // Expected horizontal speed from the player's movement speed, sneaking and sprinting
            double trueJumpSpeed = baseSpeed * (player.isSneaking() ? 0.3 : 1.0);
            if (player.isSprinting()) trueJumpSpeed *= 1.3;
            
            // Limit: if current speed is above the predicted maximum
            double maxExpectedSpeed = data.getFrictionFactor() * slippery + trueJumpSpeed * (0.16277136 / (slippery * slippery * slippery)) + 0.04;

            if (hSpeed > maxExpectedSpeed && airborneTicks > 3) {
                data.addViolation("Scaffold", 1.0);
                if (data.getViolation("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("motion-prediction (h=%.3f max=%.3f)", hSpeed, maxExpectedSpeed), e);
                    data.reduceViolation("Scaffold", 5.0);
                }
            }
        }

        // Both the stored airborne count and the passed one must be high, so a single long air
        // phase alone is not enough.
        if (data.getAirborneTicks() > 20 && airborneTicks > 4 && hSpeed > 0.12 && pitch > 68 && !onGround) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolation("Scaffold") >= 5) {
                plugin.handleFlag(player, "Scaffold", String.format("air-place (air=%d pitch=%.1f)", data.getAirborneTicks(), pitch), e);
                data.reduceViolation("Scaffold", 4.0);
            }
        }

        if (!onGround && airborneTicks > 6 && hSpeed > 0.15) {
            // Only a change from the stored sneak state counts as a toggle; the count is reset
            // only after a flag.
            if (data.getLastSneakState() != player.isSneaking()) {
                data.updateSneakToggles();
                if (data.getSneakToggleCount() > 6) {
                    data.addViolation("Scaffold", 2.5);
                    if (data.getViolation("Scaffold") >= 5) {
                        plugin.handleFlag(player, "Scaffold", String.format("sneak-toggle (n=%d spd=%.3f)", data.getSneakToggleCount(), hSpeed), e);
                        data.reduceViolation("Scaffold", 4.0);
                        data.resetSneakToggles();
                    }
                }
            }
        }
    }

    private void checkSpider(Player player, PlayerData data, Location currentTo, Location currentFrom,
                             Vector motion, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "spider")) return;
        if (data.isExemptFromMovement() || data.isTeleporting()) return;
        // These paths add a small violation and reset the streak, so a later flag starts without
        // streak weight.
        if (data.hasRecentTeleport() || data.getGroundTicks() < 32 || data.getMoveTicks() < 32 || System.currentTimeMillis() - data.getLastGroundTime() < 1400L) {
            data.addSmallViolation("Spider", 0.55);
            data.setSpiderStreak(0);
            return;
        }
        if (data.isPhysicsExempt()) return;

        if (data.isBypassed()) return;
        
        if (player.isGliding() || player.isSwimming() || player.isInsideVehicle()) return;
        if (isInWaterFoliage(currentTo) || isCollidingWithSolid(currentTo)) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                && player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() >= 2) return;
        if (System.currentTimeMillis() - data.getLastClimbTime() < 400L) return;

        int tick = data.getCurrentTick();
        // Fewer than 15 ticks since the last block tick ends the check with no violation and no
        // streak change.
        if (tick - data.getLastBlockTick() < 15) {
            return;
        }

        boolean supported = hasSolidBlockBelow(currentTo) || hasSolidBlockBelow(currentFrom);
        boolean wallNearby = isSurroundedByBlocks(currentTo)
                || isSurroundedByBlocks(currentFrom)
                || isTouchingWall(currentTo)
                || isTouchingWall(currentFrom)
                || hasAdjacentSolid(currentTo)
                || hasAdjacentSolid(currentFrom);
        if (supported && !wallNearby) {
            data.addSmallViolation("Spider", 0.35);
            data.setSpiderStreak(0);
            return;
        }

        double deltaY = currentTo.getY() - currentFrom.getY();
        double verticalMotion = motion.getY();
        // Level or falling moves lower the streak by one, never below zero.
        if (deltaY <= 0.008 && verticalMotion <= 0.008) {
            data.addSmallViolation("Spider", 0.15);
            data.setSpiderStreak(Math.max(0, data.getSpiderStreak() - 1));
            return;
        }

        boolean nativeClimb = player.isClimbing()
                || isClimbable(currentTo)
                || isClimbable(currentFrom);
        boolean nearVine = isNearClimbable(currentTo) || isNearClimbable(currentFrom);
        if (nativeClimb) {
            data.addSmallViolation("Spider", 0.6);
            data.setSpiderStreak(0);
            return;
        }
        if (verticalMotion < -0.15 || deltaY < -0.15) {
            data.addSmallViolation("Spider", 0.4);
            data.setSpiderStreak(0);
            return;
        }

        if (!wallNearby && !nearVine) {
            data.addSmallViolation("Spider", 0.2);
            data.setSpiderStreak(0);
            return;
        }

        double horizontalDelta = Math.sqrt(
                (currentTo.getX() - currentFrom.getX()) * (currentTo.getX() - currentFrom.getX())
                + (currentTo.getZ() - currentFrom.getZ()) * (currentTo.getZ() - currentFrom.getZ()));

        // A sample qualifies when it rises between 0.01 and 0.45 with less than 0.42 horizontal
        // offset. Two qualifying rises in a row that differ by under 0.025 add 0.55 to
        // stairSwingSamples; non-qualifying samples do not move prevForStair.
        int climbSamples = 0;
        double stairSwingSamples = 0.0;
        double cumulativeClimb = Math.max(0.0, deltaY);
        double maxDeltaY = deltaY;
        double minDeltaY = deltaY;
        double prevForStair = 0;
        for (Vector off : (List<Vector>) data.getRecentOffsets()) {
            double offY = off.getY();
            double horizontalOffset = Math.sqrt(off.getX() * off.getX() + off.getZ() * off.getZ());
            if (offY > 0.01 && offY < 0.45 && horizontalOffset < 0.42) {
                if (Math.abs(offY - prevForStair) < 0.025 && prevForStair > 0.01) {
                    stairSwingSamples += 0.55;
                }
                climbSamples++;
                cumulativeClimb += offY;
                prevForStair = offY;
            }
            maxDeltaY = Math.max(maxDeltaY, offY);
            minDeltaY = Math.min(minDeltaY, offY);
        }
        // The current move is counted here as well as in cumulativeClimb above.
        if (deltaY > 0.01 && deltaY < 0.45) climbSamples++;

        int airborneTicks = data.getAirborneTicks();

        // Needs at least 40 ticks since the last block tick. Since line 133 returns only below 15,
        // moves 15 to 39 ticks after it always reach the else branch.
        boolean farFromGround = !isInWaterFoliage(currentTo)
                && !isInWaterFoliage(currentFrom)
                && !isCollidingWithSolid(currentTo)
                && !isCollidingWithSolid(currentFrom)
                && data.getCurrentTick() - data.getLastBlockTick() >= 40;

        boolean repeatedClimbUp = farFromGround
                && airborneTicks >= 3
                && climbSamples >= 2
                && cumulativeClimb > 0.1
                && maxDeltaY < 0.42
                && minDeltaY > -0.08
                && deltaY > 0.015;

        boolean steadyClimb = farFromGround
                && airborneTicks >= 2
                && deltaY > 0.03
                && deltaY < 0.42
                && horizontalDelta < 0.45
                && cumulativeClimb > 0.08
                && climbSamples >= 2
                && stairSwingSamples > 0;

        boolean repeatedWallClimb = farFromGround
                && airborneTicks >= 3
                && climbSamples >= 2
                && cumulativeClimb > 0.12
                && horizontalDelta < 0.38
                && deltaY > 0.012;

        boolean stepClimb = farFromGround
                && deltaY > 0.02
                && deltaY < 0.42
                && airborneTicks >= 2
                && wallNearby
                && climbSamples >= 2
                && stairSwingSamples > 0;

        boolean climbFallCycle = farFromGround
                && wallNearby
                && airborneTicks >= 3
                && deltaY > 0.015
                && deltaY < 0.4
                && horizontalDelta < 0.48
                && climbSamples >= 2
                && stairSwingSamples > 0;

        // 2.0 needs four matching pairs (4 × 0.55 = 2.2); three give only 1.65.
        boolean verticalStepPattern = farFromGround
                && stairSwingSamples >= 2.0
                && climbSamples >= 2
                && deltaY > 0.015;

        boolean fakeVointDecoy = farFromGround
                && nearVine
                && !nativeClimb
                && airborneTicks >= 3
                && deltaY > 0.025
                && cumulativeClimb > 0.1
                && horizontalDelta < 0.48;

        if (repeatedClimbUp || steadyClimb || repeatedWallClimb || stepClimb || climbFallCycle || verticalStepPattern || fakeVointDecoy) {
            data.markSpiderClimb();
            double weight = 1.0;
            // Weight takes the first match in this order, and the reason text below uses a
            // different order, so the reason may name another pattern. With a streak of 4, a slow
            // crawl weighs 1.5 + 0.7 + 0.5 = 2.7, just under the 2.8 flag level.
            if (fakeVointDecoy)       weight = 1.4;
            else if (repeatedWallClimb) weight = 1.5;
            else if (repeatedClimbUp)   weight = 1.4;
            else if (verticalStepPattern) weight = 1.3;
            else if (climbFallCycle)    weight = 1.25;
            else if (stepClimb)         weight = 1.15;
            if (data.getSpiderStreak() >= 2) weight += 0.7;
            if (data.getSpiderStreak() >= 4) weight += 0.5;
            data.addViolation("Spider", weight);
            if (data.getViolation("Spider") >= 2.8) {
                String reason = verticalStepPattern ? "unnatural-climb"
                        : fakeVointDecoy ? "vine-decoy-climb"
                        : climbFallCycle ? "sustained-ascent"
                        : repeatedWallClimb ? "slow-crawl"
                        : repeatedClimbUp ? "repeated-climb"
                        : "wall-climb";
                plugin.handleFlag(player, "Spider", String.format(
                        "blatant %s y=%.3f air=%d h=%.3f samples=%d gain=%.3f streak=%d",
                        reason, deltaY, airborneTicks, horizontalDelta, climbSamples, cumulativeClimb, data.getSpiderStreak()), e);
                data.reduceViolation("Spider", 1.2);
            }
        } else {
            data.addSmallViolation("Spider", 0.2);
            data.setSpiderStreak(Math.max(0, data.getSpiderStreak() - 1));
        }
    }

    /**
     * Probes the block 0.05 below the feet and the one under it. Non-solid blocks, barriers,
     * structure void, liquids and climbables are skipped, so they never count as support.
     */
    private boolean hasSolidBlockBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        double footY = loc.getY();
        int blockX = loc.getBlockX();
        int blockZ = loc.getBlockZ();

        for (int offset = 0; offset <= 1; offset++) {
            int candidateY = (int) Math.floor(footY - 0.05) - offset;
            Material mat = BlockAccess.getInstance().getMaterialAt(world, blockX, candidateY, blockZ);
            if (mat == null || !mat.isSolid() || mat == Material.BARRIER
                    || mat.name().equals("STRUCTURE_VOID")) continue;
            if (ClimbUtil.isLiquid(mat)) continue;
            if (mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING
                    || mat.name().contains("CLIMBABLE")) continue;

            Location blockLoc = new Location(world, blockX, candidateY, blockZ);
            try {
                BoundingBox bb = blockLoc.getBlock().getBoundingBox();
                double top = bb.getMaxY();
                // Feet must sit from 0.05 below the top of the box to under 0.12 above it. For a
                // full block at y=63, feet from 63.95 up to 64.12 count.
                if (footY >= top - 0.05 && footY - top < 0.12) return true;
            } catch (Exception ex) {
                // If the bounding box cannot be read, anything from 0.05 below the block's base to
                // under 1.12 above it is accepted.
                if (footY - candidateY < 1.12 && footY >= candidateY - 0.05) return true;
            }
        }
        return false;
    }

    private boolean isTouchingWall(Location loc) {
        if (loc == null) return false;
        // Probes 0.36 out on each axis, just beyond the 0.3 half-width of a player hitbox, at
        // foot, waist and head height.
        double[] fractions = {0.05, 0.75, 1.35};
        for (double h : fractions) {
            if (isSolid2(loc.clone().add(0.36, h, 0)) ||
                isSolid2(loc.clone().add(-0.36, h, 0)) ||
                isSolid2(loc.clone().add(0, h, 0.36)) ||
                isSolid2(loc.clone().add(0, h, -0.36))) {
                return true;
            }
        }
        return false;
    }

    private boolean isSurroundedByBlocks(Location to) {
        if (to == null || to.getWorld() == null) return false;

        // These values are used as horizontal probe distances, not heights. Diagonals scaled by
        // 0.7 reach about 0.99 of the distance. The worst case is 3 × 8 × 5 = 120 probes.
        double[] yOffsets = {0.35, 0.45, 0.55};
        double[] heightProbes = {0.05, 0.5, 0.9, 1.35, 1.75};
        double[][] directions = {
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1},
            {0.7, 0.7},
            {0.7, -0.7},
            {-0.7, 0.7},
            {-0.7, -0.7}
        };

        for (double wallDist : yOffsets) {
            for (double[] dir : directions) {
                double px = dir[0] * wallDist;
                double pz = dir[1] * wallDist;
                for (double h : heightProbes) {
                    Location check = to.clone().add(px, h, pz);
                    if (isSolid2(check)) return true;
                }
            }
        }
        return false;
    }

    private void checkLongJump(Player player, PlayerData data, Vector motion, PlayerMoveEvent e) {
        if (data.isTeleporting() || data.hasRecentTeleport() || data.getGroundTicks() < 20 || player.isGliding()) return;
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 3000L) return;
        if (System.currentTimeMillis() - data.getLastHitTime() < 5000L) return;
        if (System.currentTimeMillis() - data.getLastLandTime() < 9000L) return;
        if (data.isHovering()) return;
        if (System.currentTimeMillis() - data.getLastRiptideTime() < 1200L) return;
        if (System.currentTimeMillis() - data.getLastFireworkTime() < 900L) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // Only the first two jumps of an airborne phase are checked.
        if (data.getJumpCount() > 2 || data.getAirborneTicks() <= 0) return;

        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        double baseSpeed = getMovementSpeed(player);
        // With a base speed of 0.1 the cap is 0.42 + 0.2 = 0.62, and a flag needs hSpeed above
        // 0.70. Each unit of the jump boost multiplier raises the cap by 0.3.
        double baseJumpCap = 0.42 + (baseSpeed / 0.1 * 0.2);
        double cap = baseJumpCap + getJumpBoostMultiplier(player) * 0.3;
        if (hSpeed > cap + 0.08 && motion.getY() > 0) {
            // The increment grows with the excess over the cap itself, not over cap + 0.08. For
            // example, hSpeed 0.8 against 0.62 adds 1.1 + 0.36 = 1.46.
            data.addViolation("LongJump", 1.1 + Math.max(0, hSpeed - cap) * 2.0);
            if (data.getViolation("LongJump") >= 8.0) {
                plugin.handleFlag(player, "LongJump", String.format("%.3f > %.3f", hSpeed, cap), e);
                data.reduceViolation("LongJump", 3.0);
            }
        } else {
            data.addSmallViolation("LongJump", 0.2);
        }
    }

    private void checkBounce(Player player, PlayerData data, Vector motion, Location from, PlayerMoveEvent e) {
        if (data.isTeleporting() || data.hasRecentTeleport() || player.isGliding() || player.isInsideVehicle()) return;
        if (data.isPhysicsExempt()) return;
        double yMotion = motion.getY();
        if (yMotion > 0.0 && isOnBouncyBlock2(from)) {
            // The bounce tick is recorded before the previous speed is checked, so a first bounce
            // with no stored speed still updates it.
            data.setLastBounceTick(data.getCurrentTick());
            double previousBounce = data.getLastBounceSpeed();
            if (previousBounce == 0.0) {
                data.addSmallViolation("Bounce", 0.1);
                return;
            }
            // Each bounce may reach 80% of the previous one plus 0.2; a previous 0.5 allows 0.6.
            // Motions of 0.42 or less are never flagged.
            double expectedBounce = Math.abs(previousBounce) * 0.8 + 0.2;
            if (yMotion > expectedBounce && yMotion > 0.42) {
                data.addViolation("Bounce", 1.0);
                if (data.getViolation("Bounce") >= 2.0) {
                    plugin.handleFlag(player, "Bounce", String.format("motion %.2f > expected %.2f", yMotion, expectedBounce), e);
                    data.reduceViolation("Bounce", 1.0);
                }
            } else {
                data.addSmallViolation("Bounce", 0.1);
            }
        }
    }

    // True when the player has been airborne for at least as many ticks as have passed since the last ground tick (up to 400)
    private boolean hasAirTimeBudget(PlayerData data) {
        // A negative gap or one above 400 ticks never passes.
        int airSinceGround = data.getCurrentTick() - data.getLastGroundTick();
        if (airSinceGround < 0 || airSinceGround > 400) return false;
        return data.getAirborneTicks() >= airSinceGround;
    }
}
