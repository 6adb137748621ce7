/*
 * Judges each movement made while gliding with an elytra and flags motion that plain gliding
 * without boosts should not produce. checkElytraFly first screens the move on config, game mode,
 * chestplate, ping, average speed, TPS, potion effects and recent boosts, fireworks, stalls and
 * damage. It then records a sample in PlayerData and compares the move's total distance with a
 * limit built from latency and allowances. Last, it runs window checks over recent samples: pitch
 * hold, boostless cruise, no gravity, sustained speed and hover. These share the speed and hover
 * counters in PlayerData, so one check's reset can undo another's progress, and a move without
 * gliding usually clears the glide state through resetElytraState.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class GlideUtil {
    /**
     * Limit on total distance per move when latency is 50 ms or less; the latency tiers and the
     * allowances in checkElytraFly raise it.
     */
    private static final double BASE_SPEED = 2.65;
    /**
     * Window after the last slow-fall time that adds 2.5 to the speed limit and turns off the
     * pitch, boostless, no-gravity and sustained-speed checks.
     */
    private static final long RECENT_BOOST_MS = 7000L;
    /**
     * After a stall, moves inside this window clear the speed and hover counters and are skipped.
     */
    private static final long SETTLE_MS = 2500L;
    private static final int VIOLATION_THRESHOLD = 3;
    /**
     * The bounds below are used only by isFastDescent.
     */
    private static final double MIN_DESCENT_RATE = 0.15;
    private static final double FALL_DISTANCE_LIMIT = 15.0;
    private static final double FALL_DISTANCE_MIN = 15.0;
    private static final double FALL_DISTANCE_HIGH = 20.0;

    /**
     * Tells whether the player is really falling fast, which excuses three of the window checks.
     * Example: lastY 100, Y 80 and 10 s since the glide timer started give averageDrop 2.0; with
     * fallDistance 25, the ratio 25 / 20 = 1.25 stays under 15, so it returns true.
     */
    private static boolean isFastDescent(PlayerData data, Player player) {
        double drop = data.getLastY() - player.getLocation().getY();
        // The elapsed time is floored at one second, so a large drop straight after the timer
        // starts is not divided by a tiny value.
        double timeAlive = Math.max(1.0, (System.currentTimeMillis() - data.getJoinTime()) / 1000.0);
        double averageDrop = drop / timeAlive;
        double fallDistance = data.getFallDistance();

        // A slow average descent, at most 0.15 blocks per second, or a fall distance of at most 15
        // means no fast descent.
        if (averageDrop <= MIN_DESCENT_RATE || fallDistance <= FALL_DISTANCE_MIN) {
            return false;
        }

        // A fall distance far larger than the actual drop is not treated as a real descent
        if (fallDistance > FALL_DISTANCE_HIGH && fallDistance / Math.max(0.5, drop) > FALL_DISTANCE_LIMIT) {
            return false;
        }

        return true;
    }

    public static void checkElytraFly(Player player, PlayerData data, Location from, Location to, Main main) {
        // The move is checked if either config key is enabled.
        if (!main.isCheckEnabled("movement", "elytrafly") &&
                !main.isCheckEnabled("movement", "extraelytra")){
            return;
        }
        // The not-gliding branch clears the counters and usually the whole glide state, then
        // returns. On the first such move after a glide it also stores the current time as the
        // velocity expiry.
        if (!player.isGliding()) {
            if (data.wasGliding()) {
                data.setVelocityExpiry(System.currentTimeMillis());
            }
            if (data.isGlideResetPending()) {
                data.resetGlideCount();
            } else {
                data.setGlideCounter(0);
            }
            boolean glideResetWindow = data.getGlideStreak() >= 3;
            boolean teleportResetWindow = System.currentTimeMillis() - data.getLastTeleportTime() > 1500L;
            // A full reset is skipped only when the glide streak is under 3 and the last teleport
            // was at most 1.5 s ago.
            if (glideResetWindow || teleportResetWindow) {
                resetElytraState(data);
            }
            return;
        }

        data.setGlideCounter(0);
        if (data.isExempt() || data.isBlocked()) return;

        GameMode gm = player.getGameMode();
        if (gm == GameMode.SPECTATOR || gm == GameMode.CREATIVE) return;

        ItemStack chest = player.getInventory().getChestplate();
        // The chestplate is matched by material name.
        if (chest == null || !chest.getType().name().contains("ELYTRA")) return;
        
        int latency = data.getPingEstimate();
        double averageSpeed = data.getAverageSpeed();
        // When the TPS updater is absent, TPS counts as 20.
        double tps = main.getTpsUpdater() != null ? main.getTpsUpdater().getTps() : 20.0;

        // Under lag, high ping or a high average speed the move is not judged at all.
        if (latency > 400 || averageSpeed > 200.0 || tps < 16.0) {
            return;
        }
        
        // The pitch and boostless checks run only under good conditions: ping under 200, average
        // speed under 70 and TPS at least 18.5.
        final boolean strictGlide = latency < 200 && averageSpeed < 70.0 && tps >= 18.5;

        long now = System.currentTimeMillis();
        // The gliding flag is set before the later early returns, so skipped moves still count as
        // gliding.
        data.setGliding(true);

        if (player.isRiptiding()) return;

        // The effect is looked up by name; if the lookup returns null, the effect is not checked.
        PotionEffectType levitationType = PotionEffectType.getByName("LEVITATION");
        if (levitationType != null && player.hasPotionEffect(levitationType)) return;

        PotionEffectType slowFallingType = PotionEffectType.getByName("SLOW_FALLING");
        if (slowFallingType != null && player.hasPotionEffect(slowFallingType)) return;

        long sinceStall = now - data.getLastStallTime();
        if (sinceStall < SETTLE_MS) {
            data.resetSpeedCount();
            data.resetHoverCount();
            return;
        }
        // A boost within 1.5 s, a firework within 3 s or damage within 2.5 s skips the move; a
        // recent slow-fall only loosens the later limits.
        if (now - data.getLastBoostTime() < 1500L) return;
        if (now - data.getLastFireworkTime() < 3000L) return;
        boolean recentSlowFallMovement = now - data.getLastSlowFallTime() < RECENT_BOOST_MS;
        if (now - data.getLastDamageMillis() < 2500L) return;

        // A join time of 0 marks a fresh glide, as after resetElytraState. The timer starts, Y is
        // stored for isFastDescent and the move is skipped.
        if (data.getJoinTime() == 0) {
            data.setJoinTime(now);
            data.setLastY(to.getY());
            return;
        }

        long aliveTime = now - data.getJoinTime();
        // Slime, honey or powder snow near the player restarts the timer and the stored Y.
        if (isInBouncyBlock(player)) {
            data.setJoinTime(now);
            data.setLastY(to.getY());
            return;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // Example: dx 1.2, dy -0.5 and dz 1.6 give a horizontal speed of 2.0 and a total speed of
        // sqrt(4.25), about 2.06.
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double totalSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float pitch = to.getPitch();
        data.updateHistory();
        data.setHorizontalDistance(horizontalSpeed);
        // The sample is recorded before any check, even during warm-up, so each window includes
        // the current move.
        recordSample(data, horizontalSpeed, dy, pitch, now);

        boolean groundedHint = isStandingOnSolid(player);
        // Pitch control runs before the three-second warm-up gate; the other checks run after it.
        checkPitchControl(player, data, horizontalSpeed, dy, pitch, recentSlowFallMovement, strictGlide, groundedHint, main);

        // Positive pitch means looking down. A dive steeper than 30° that drops more than 0.3 adds
        // 0.6 per block dropped, so dy -1.0 adds 0.6.
        boolean diving = pitch > 30.0F;
        if (diving && dy < -0.3) {
            data.addDescentPenalty(Math.abs(dy) * 0.6);
        }

        // The rising rate is read before it decays, so the allowances below use the value from
        // before the decay.
        double rising = data.getRisingRate();
        if (rising > 0) {
            data.decayRisingRate();
        }

        // For the first three seconds after the timer starts, the speed and window checks are
        // skipped.
        if (aliveTime < 3000) {
            return;
        }

        float yaw = to.getYaw();
        float lastYaw = data.getLastYaw();
        float lastPitch = data.getLastPitch();
        // Last yaw and pitch are updated only after warm-up, so the first later move compares
        // against whatever values were stored earlier.
        data.setLastYaw(yaw);
        data.setLastPitch(pitch);

        // Wrap the yaw change into [-180, 180]
        float yawChange = yaw - lastYaw;
        // Example: yaw 350 after lastYaw 10 gives 340, which wraps to -20, a 20° turn.
        while (yawChange > 180.0F) {
            yawChange -= 360.0F;
        }
        while (yawChange < -180.0F) {
            yawChange += 360.0F;
        }
        float yawTurn = Math.abs(yawChange);
        float pitchTurn = Math.abs(pitch - lastPitch);
        boolean turning = yawTurn > 15.0F || pitchTurn > 10.0F;
        boolean hardTurn = yawTurn > 35.0F || pitchTurn > 25.0F;

        // Example: latency 120 picks 3.45; a rising rate of 0.5 adds 0.6 and diving adds 2.0,
        // giving a limit of 6.05.
        double allowedMaxSpeed = BASE_SPEED;
        if (latency > 200) {
            allowedMaxSpeed = 4.45;
        } else if (latency > 150) {
            allowedMaxSpeed = 3.8499999999999996;
        } else if (latency > 100) {
            allowedMaxSpeed = 3.45;
        } else if (latency > 50) {
            allowedMaxSpeed = 3.05;
        }

        allowedMaxSpeed += rising * 1.2;
        if (recentSlowFallMovement) {
            allowedMaxSpeed += 2.5;
        }
        if (diving) {
            allowedMaxSpeed += 2.0;
        }
        if (turning) {
            allowedMaxSpeed += 1.4;
        }
        if (groundedHint) {
            allowedMaxSpeed += 1.0;
        }

        // A hard turn clears the speed count and skips every later check for this move.
        if (hardTurn) {
            data.resetSpeedCount();
            return;
        }

        // Each over-speed move adds one to the speed count and an in-limit move clears it. The
        // sustained-speed and boostless checks also add to this count, so it can reach 3 through a
        // mix of checks.
        if (totalSpeed > allowedMaxSpeed) {
            data.incrementSpeedCount();
            int violations = data.getSpeedCount();
            if (violations >= VIOLATION_THRESHOLD) {
                String info = String.format("over-speed (speed=%.2f, max=%.2f, vl=%d)",
                        totalSpeed,
                                allowedMaxSpeed,
                        violations);
                main.handleFlag(player, "Elytra", info, null);
                data.setSpeedCooldown(2);
            }
        } else {
            data.resetSpeedCount();
        }
        // Order matters: checkNoGravity clears the hover count and checkSustainedSpeed clears the
        // speed count when their own patterns do not match, undoing increments made earlier on the
        // same move.
        checkBoostlessControl(player, data, horizontalSpeed, dy, pitch, recentSlowFallMovement, strictGlide, main);
        checkNoGravity(player, data, horizontalSpeed, dy, pitch, recentSlowFallMovement, groundedHint, main);
        checkSustainedSpeed(player, data, horizontalSpeed, dy, pitch, recentSlowFallMovement, main);
        checkHover(player, data, horizontalSpeed, main);
    }

    /**
     * Thin pass-through to PlayerData, which owns the sample history.
     */
    private static void recordSample(PlayerData data, double horizontalSpeed, double verticalSpeed, float pitch, long time) {
        data.recordSample(horizontalSpeed, verticalSpeed, pitch, time);
    }

    /**
     * Looks for a pitch held between 36° and 44° while height stays nearly level. The float
     * counter grows by 1.0 per matching move, or 1.4 near solid blocks, and flags at 3.8: the
     * fourth match in the air, or the third grounded (1.4, 2.8, 4.2). Taking 1.8 off after a flag
     * means a steady hold flags again every second match (4.0, 2.2, 3.2, 4.2).
     */
    private static void checkPitchControl(Player player, PlayerData data, double horizontalSpeed, double verticalSpeed, float pitch, boolean recentSlowFallMovement, boolean strictGlide, boolean grounded, Main main) {
        if (!strictGlide || recentSlowFallMovement || data.getNoBoostTicks() < 12) {
            data.decayCounter("ElytraPitch40", 0.25);
            return;
        }

        // At least 10 of the last 14 samples are needed.
        List<PlayerData.ElytraSample> recent = data.getRecentSamples(14);
        if (recent.size() < 10) return;

        long shallowPitchCount = recent.stream().filter(sample -> sample.pitch >= 36.0F && sample.pitch <= 44.0F).count();
        long currentShallowControl = recent.stream()
                .filter(sample -> sample.pitch >= 36.0F && sample.pitch <= 44.0F && sample.vertical > -0.095)
                .count();
        double avgVertical = recent.stream().mapToDouble(sample -> sample.vertical).average().orElse(0.0);
        double avgHorizontal = recent.stream().mapToDouble(sample -> sample.horizontal).average().orElse(0.0);
        double minPitch = recent.stream().mapToDouble(sample -> sample.pitch).min().orElse(0.0);
        double maxPitch = recent.stream().mapToDouble(sample -> sample.pitch).max().orElse(90.0);
        // At least 9 samples must sit in the band, with the lowest and highest pitch at most 3.5°
        // apart.
        boolean holdingPitch = shallowPitchCount >= 9 && maxPitch - minPitch <= 3.5;
        boolean verticalControl = currentShallowControl >= 7 && avgVertical > -0.085;
        boolean currentShallowLevel = pitch >= 36.0F && pitch <= 44.0F && verticalSpeed > -0.095 && horizontalSpeed > 0.24;

        if (holdingPitch && verticalControl && currentShallowLevel && avgHorizontal > 0.28) {
            data.addCounter("ElytraPitch40", grounded ? 1.4 : 1.0);
            if (data.getCounter("ElytraPitch40") >= 3.8) {
                String info = String.format("pitch-40-control (pitch=%.2f avgY=%.4f avgH=%.2f ground=%b)",
                        pitch, avgVertical, avgHorizontal, grounded);
                main.handleFlag(player, "Elytra", info, null);
                data.reduceCounter("ElytraPitch40", 1.8);
            }
        } else {
            data.decayCounter("ElytraPitch40", 0.35);
        }
    }

    /**
     * Flags level flight: at least 11 of the last 20 samples move less than 0.018 vertically,
     * every sample's pitch is under 18°, and the current horizontal speed is above 0.55. Because
     * it runs last, its reset decides the hover count left after the move.
     */
    private static void checkHover(Player player, PlayerData data, double horizontalSpeed, Main main) {
        List<PlayerData.ElytraSample> recent = data.getRecentSamples(20);
        // At least 15 samples are needed.
        if (recent.size() < 15) return;

        long hoverCount = recent.stream().filter(s -> Math.abs(s.vertical) < 0.018).count();
        boolean levelOnly = hoverCount >= 11 && horizontalSpeed > 0.55;
        boolean consistentPitch = recent.stream().allMatch(s -> Math.abs(s.pitch) < 18.0F);

        if (levelOnly && consistentPitch) {
            data.incrementHoverCount();

            int hoverViolations = data.getHoverCount();
            if (hoverViolations >= 3) {
                double avgVertical = recent.stream().mapToDouble(s -> s.vertical).average().orElse(0.0);
                String info = String.format("hover (stable=%d, avgY=%.4f, hSpeed=%.2f)", hoverCount, avgVertical, horizontalSpeed);
                main.handleFlag(player, "Elytra", info, null);
                data.setHoverCooldown(2);
            }
        } else {
            data.resetHoverCount();
        }
    }

    /**
     * Flags climbing, level cruising or single-move lift after at least 80 ticks without a boost.
     * Any of the three patterns adds one to the hover count, and it flags at 3; a move matching
     * none of them clears the count.
     */
    private static void checkNoGravity(Player player, PlayerData data, double horizontalSpeed, double verticalSpeed, float pitch, boolean recentSlowFallMovement, boolean grounded, Main main) {
        if (recentSlowFallMovement || data.getNoBoostTicks() < 80) return;

        List<PlayerData.ElytraSample> recent = data.getRecentSamples(12);
        if (recent.size() < 8) return;

        double avgVertical = recent.stream().mapToDouble(s -> s.vertical).average().orElse(0.0);
        double avgHorizontal = recent.stream().mapToDouble(s -> s.horizontal).average().orElse(0.0);
        long climbCount = recent.stream().filter(s -> s.vertical > 0.035).count();
        long levelCount = recent.stream().filter(s -> s.vertical > -0.025).count();
        long shallowPitchCount = recent.stream().filter(s -> Math.abs(s.pitch) < 20.0F).count();
        double rising = data.getRisingRate();
        // The rising rate lets the average fall a little; a rate of 0.2 gives -0.08.
        double allowedFallRate = -rising * 0.40;
        boolean fastFall = isFastDescent(data, player);
        // Climbing needs 5 climbing samples, or 7 near solid blocks; a fast descent excuses only
        // the level-cruise pattern.
        boolean climbing = climbCount >= (grounded ? 7 : 5) && avgHorizontal > 0.35 && avgVertical > allowedFallRate;
        boolean noGravityDrop = !fastFall && levelCount >= 7 && avgHorizontal > 0.52
                && shallowPitchCount >= 6 && avgVertical > (-0.05 - rising * 0.40);
        boolean singleSampleHover = verticalSpeed > rising * 0.40 && horizontalSpeed > 0.45 && Math.abs(pitch) < 15.0F;

        if (!climbing && !noGravityDrop && !singleSampleHover) {
            data.resetHoverCount();
            return;
        }

        data.incrementHoverCount();
        int hoverViolations = data.getHoverCount();
        if (hoverViolations >= 3) {
            // The label names the first pattern that matched, checked in the order climb, then
            // powered cruise; otherwise the single-move case.
            String mode = climbing ? "climb" : noGravityDrop ? "powered-cruise" : "no-gravity";
            String info = String.format("%s (avgY=%.4f avgH=%.2f noBoostTicks=%d)",
                    mode, avgVertical, avgHorizontal, data.getNoBoostTicks());
            main.handleFlag(player, "Elytra", info, null);
            data.setHoverCooldown(2);
        }
    }

    /**
     * Flags speed held without boosts over a window of at least 18 of the last 24 samples. Any
     * sample falling faster than 0.18, or a fast descent, clears the speed count. A match adds to
     * both shared counters and flags when the speed count reaches 4.
     */
    private static void checkSustainedSpeed(Player player, PlayerData data, double horizontalSpeed, double verticalSpeed, float pitch, boolean recentSlowFallMovement, Main main) {
        if (recentSlowFallMovement || data.getNoBoostTicks() < 80) return;

        List<PlayerData.ElytraSample> recent = data.getRecentSamples(24);
        if (recent.size() < 18) return;

        double avgHorizontal = recent.stream().mapToDouble(s -> s.horizontal).average().orElse(0.0);
        double avgVertical = recent.stream().mapToDouble(s -> s.vertical).average().orElse(0.0);
        double maxHorizontal = recent.stream().mapToDouble(s -> s.horizontal).max().orElse(0.0);
        double minVertical = recent.stream().mapToDouble(s -> s.vertical).min().orElse(0.0);
        long fastTicks = recent.stream().filter(s -> s.horizontal > 1.15).count();
        long shallowTicks = recent.stream().filter(s -> Math.abs(s.pitch) < 16.0F).count();
        long flatTicks = recent.stream().filter(s -> s.vertical > -0.045).count();
        long steadyTicks = recent.stream().filter(s -> Math.abs(s.vertical - avgVertical) < 0.035).count();

        boolean boosted = avgHorizontal > 1.05 && fastTicks >= 10 && flatTicks >= 14 && shallowTicks >= 12;
        boolean steadySpeed = avgHorizontal > 0.62 && avgVertical > -0.018 && steadyTicks >= 14 && Math.abs(pitch) < 20.0F;
        boolean instantPush = horizontalSpeed > 0.90 && verticalSpeed > -0.045 && Math.abs(pitch) < 22.0F;
        boolean noInstantDive = minVertical > -0.18;
        boolean fastFall = isFastDescent(data, player);

        if ((!boosted && !steadySpeed && !instantPush) || !noInstantDive || fastFall) {
            data.resetSpeedCount();
            return;
        }

        data.incrementSpeedCount();
        data.incrementHoverCount();
        if (data.getSpeedCount() >= 4) {
            String mode = boosted ? "sustained-speed" : steadySpeed ? "flat-speed" : "boostless-push";
            String info = String.format("%s (avgH=%.2f maxH=%.2f avgY=%.4f ticks=%d)",
                    mode, avgHorizontal, maxHorizontal, avgVertical, data.getNoBoostTicks());
            main.handleFlag(player, "Elytra", info, null);
            data.setSpeedCooldown(2);
        }
    }

    /**
     * Flags cruising that is flat, steady and fast after at least 20 ticks without a boost, under
     * strict conditions only. A non-match returns without clearing anything, so counts added
     * earlier on this move stay.
     */
    private static void checkBoostlessControl(Player player, PlayerData data, double horizontalSpeed, double verticalSpeed, float pitch, boolean recentSlowFallMovement, boolean strictGlide, Main main) {
        if (!strictGlide || recentSlowFallMovement || data.getNoBoostTicks() < 20) return;

        List<PlayerData.ElytraSample> recent = data.getRecentSamples(18);
        if (recent.size() < 14) return;

        double avgHorizontal = recent.stream().mapToDouble(s -> s.horizontal).average().orElse(0.0);
        double avgVertical = recent.stream().mapToDouble(s -> s.vertical).average().orElse(0.0);
        double maxHorizontal = recent.stream().mapToDouble(s -> s.horizontal).max().orElse(0.0);
        double minVertical = recent.stream().mapToDouble(s -> s.vertical).min().orElse(0.0);
        // Population variance of vertical motion around the mean; samples all at -0.01 give 0.
        double verticalVariance = recent.stream()
                .mapToDouble(s -> {
                    double delta = s.vertical - avgVertical;
                    return delta * delta;
                })
                .average().orElse(1.0);

        long flatTicks = recent.stream().filter(s -> s.vertical > -0.018).count();
        long steadyTicks = recent.stream().filter(s -> Math.abs(s.vertical - avgVertical) < 0.025).count();
        long shallowTicks = recent.stream().filter(s -> Math.abs(s.pitch) < 18.0F).count();
        long levelTicks = recent.stream().filter(s -> s.pitch < 28.0F).count();
        boolean boostlessCruise = avgHorizontal > 0.42
                && maxHorizontal > 0.55
                && avgVertical > -0.012
                && minVertical > -0.075
                && verticalVariance < 0.0012
                && flatTicks >= 11
                && steadyTicks >= 10
                && shallowTicks >= 10
                && levelTicks >= 12;
        boolean immediateMove = horizontalSpeed > 0.38 && verticalSpeed > -0.014 && Math.abs(pitch) < 22.0F;
        boolean fastFall = isFastDescent(data, player);

        if (!boostlessCruise || !immediateMove || fastFall) return;

        data.incrementHoverCount();
        data.incrementSpeedCount();
        // The flag fires on either the hover threshold or the speed threshold.
        if (data.getHoverCount() >= 3 || data.getSpeedCount() >= 4) {
            String info = String.format("boostless-control (avgH=%.2f avgY=%.4f varY=%.5f ticks=%d)",
                    avgHorizontal, avgVertical, verticalVariance, data.getNoBoostTicks());
            main.handleFlag(player, "Elytra", info, null);
            data.setHoverCooldown(2);
            data.setSpeedCooldown(2);
        }
    }

    /**
     * Scans the 125 blocks of the 5 by 5 by 5 cube around the player's block and matches material
     * names.
     */
    private static boolean isInBouncyBlock(Player player) {
        Location loc = player.getLocation();
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++)
                for (int z = -2; z <= 2; z++) {
                    Material block = loc.getWorld().getBlockAt(
                            loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z).getType();
                    if (block.name().contains("SLIME") || block.name().contains("HONEY") || block.name().contains("POWDER_SNOW"))
                        return true;
                }
        return false;
    }

    /**
     * Scans a 3 by 3 column from foot level down through three blocks below, 36 blocks in all, so
     * it returns true even above a small gap; callers treat it only as a hint that loosens
     * thresholds.
     */
    public static boolean isStandingOnSolid(Player player) {
        Location feet = player.getLocation();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                for (int y = 0; y <= 3; y++) {
                    Block block = feet.getWorld().getBlockAt(
                            feet.getBlockX() + x,
                            feet.getBlockY() - y,
                            feet.getBlockZ() + z);
                    if (block.getType().isSolid()) {
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * Clears the per-glide state. Join time 0 makes the next glide restart warm-up at the
     * fresh-glide branch of checkElytraFly.
     */
    private static void resetElytraState(PlayerData data) {
        data.setJoinTime(0L);
        data.setGroundCounter(0);
        data.setPendingDistance(0.0);
        data.setSwitchCounter(0);
        data.setFallAccumulator(0.0);
        data.setFlightCounter(0);
        data.resetGlideStats();
        data.setGliding(false);
        data.setDescentRate(0.0);
        data.setSpeedCooldown(0);
        data.setHoverCooldown(0);
        // Subtracting the counter's own value brings the pitch counter to zero.
        data.reduceCounter("ElytraPitch40", data.getCounter("ElytraPitch40"));
        data.setGlideCounter(0);
        data.clearSamples();
    }
}
