/*
 * Flags elytra gliding that exceeds a computed speed ceiling, or that holds or gains altitude
 * without a boost, and alerts once a per-player violation count reaches three. check is the entry
 * point for each from/to move. It skips the tick on latency, low TPS, effects, recent knockback,
 * damage or teleport, takeoff, launch blocks or ground, then measures the step and updates the
 * yaw, pitch and momentum kept in PlayerData. It then runs the speed test, records the move and
 * hands the history to the powered-flight and hover tests, which share one violation counter. All
 * state lives in PlayerData and is cleared whenever check sees the player not gliding.
 */
package com.alpha.novaac.engine;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class ElytraSimulationCheck {
    /**
     * Base ceiling, in blocks per move, for the 3D step distance; check raises it for ping, dive
     * momentum, boosts, dives and turns.
     */
    private static final double MAX_ELYTRA_SPEED = 2.65;
    private static final long BOOST_GRACE_MS = 7000;
    private static final long LANDING_GRACE_MS = 2500;
    /**
     * After an alert a counter is set to one below this value, so each further violation alerts
     * again until decay lowers it.
     */
    private static final int VIOLATIONS_BEFORE_ALERT = 3;

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "elytrafly")) return;
        if (!player.isGliding()) {
            // The landing time is stamped only if the glide that just ended got past the gating,
            // which starts the 2.5 s landing grace for the next glide.
            if (data.wasElytraEquipped()) data.setElytraLandingTime(System.currentTimeMillis());
            resetElytraData(data);
            return;
        }
        if (data.isLagSpiking() || data.isMobile()) return;
        if (player.getGameMode() == GameMode.SPECTATOR || player.getGameMode() == GameMode.CREATIVE) return;

        ItemStack chest = player.getInventory().getChestplate();
        if (chest == null || !chest.getType().name().contains("ELYTRA")) return;

        int ping = data.getPing();
        double variance = data.getPingVariance();
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        // A missing TPS monitor is treated as 20, so only ping and variance can skip the tick
        // then.
        if (ping > 400 || variance > 200.0 || tps < 16.0) return;

        long now = System.currentTimeMillis();
        data.setWasElytraEquipped(true);

        if (player.isRiptiding()) return;
        PotionEffectType levitation = PotionEffectType.getByName("LEVITATION");
        if (levitation != null && player.hasPotionEffect(levitation)) return;
        PotionEffectType slowFalling = PotionEffectType.getByName("SLOW_FALLING");
        if (slowFalling != null && player.hasPotionEffect(slowFalling)) return;
        // Knockback within 2.5 s skips the tick but still lets both violation counters decay.
        if (now - data.getLastVelocityTime() < 2500) {
            data.decayElytraSpeed();
            data.decayElytraHover();
            return;
        }
        if (now - data.getLastDamageTime() < 1500) return;
        if (now - data.getLastTeleportTime() < 3000) return;
        // A firework within 7 s does not skip the tick; it widens the speed ceiling and turns off
        // the powered-flight test.
        boolean recentlyBoosted = (now - data.getLastFireworkBoost() < BOOST_GRACE_MS);
        if (now - data.getElytraLandingTime() < LANDING_GRACE_MS) return;

        // The first qualifying tick only records the start time, and the next 1.8 s of gliding are
        // treated as takeoff.
        if (data.getElytraStartTime() == 0) {
            data.setElytraStartTime(now);
            return;
        }
        if (now - data.getElytraStartTime() < 1800) return;
        // Being near slime, honey or powder snow restarts the takeoff window rather than skipping
        // a single tick.
        if (isNearLaunchBlock(player)) {
            data.setElytraStartTime(now);
            return;
        }
        // Solid blocks just under the feet skip the tick while dive momentum bleeds off.
        if (isNearGround(player)) {
            data.decayElytraMomentum();
            return;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // totalDist drives the speed test; horizontalSpeed feeds distance, the history and both
        // history tests.
        double totalDist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(horizontalSpeed);

        float yaw = to.getYaw();
        float pitch = to.getPitch();
        float prevYaw = data.getLastElytraYaw();
        float prevPitch = data.getLastElytraPitch();
        // Stored before use so the next tick measures its turn against this tick's view.
        data.setLastElytraYaw(yaw);
        data.setLastElytraPitch(pitch);
        // Wrapped into -180..180 so crossing the 0/360 seam counts as a small turn, e.g. 350 to 10
        // gives -340, wrapped to 20.
        float yawDelta = yaw - prevYaw;
        while (yawDelta > 180f) yawDelta -= 360f;
        while (yawDelta < -180f) yawDelta += 360f;
        float absYawDelta = Math.abs(yawDelta);
        float pitchDelta = Math.abs(pitch - prevPitch);
        boolean sharpTurn = absYawDelta > 15f || pitchDelta > 10f;
        boolean extremeTurn = absYawDelta > 35f || pitchDelta > 25f;
        boolean steepDive = pitch > 30f;
        // Positive pitch looks down; a drop faster than 0.3 adds 60% of it, e.g. dy -0.8 adds
        // 0.48.
        if (steepDive && dy < -0.3) data.addElytraMomentum(Math.abs(dy) * 0.6);
        // Read before decaying, so this tick's ceiling uses the undecayed value.
        double momentum = data.getElytraMomentum();
        if (momentum > 0) data.decayElytraMomentum();

        // Example: ping 120, momentum 0.5, no boost or dive, sharp turn: 2.65 + 0.8 + 0.6 + 1.4 =
        // 5.45.
        double dynamicMax = MAX_ELYTRA_SPEED;
        if (ping > 200) dynamicMax += 1.8;
        else if (ping > 150) dynamicMax += 1.2;
        else if (ping > 100) dynamicMax += 0.8;
        else if (ping > 50) dynamicMax += 0.4;
        dynamicMax += momentum * 1.2;
        if (recentlyBoosted) dynamicMax += 2.5;
        if (steepDive) dynamicMax += 2.0;
        if (sharpTurn) dynamicMax += 1.4;
        // An extreme turn also skips recording and both history tests for this tick.
        if (extremeTurn) {
            data.decayElytraSpeed();
            return;
        }
        if (totalDist > dynamicMax) {
            data.incrementElytraSpeedViolations();
            int vl = data.getElytraSpeedViolations();
            if (vl >= VIOLATIONS_BEFORE_ALERT) {
                plugin.sendAlert(player, "Elytra",
                        String.format("over-speed (speed=%.2f, max=%.2f, vl=%d)", totalDist, dynamicMax, vl), null);
                data.setElytraSpeedViolations(VIOLATIONS_BEFORE_ALERT - 1);
            }
        } else {
            data.decayElytraSpeed();
        }

        // Only ticks that reached the speed test are recorded, and both history tests see this
        // tick.
        recordMovement(data, horizontalSpeed, dy, pitch, now);
        checkPoweredFlight(player, data, horizontalSpeed, dy, pitch, recentlyBoosted, plugin);
        checkHover(player, data, horizontalSpeed, plugin);
    }

    private static void recordMovement(PlayerData data, double hSpeed, double dy, float pitch, long at) {
        data.addElytraMovement(hSpeed, dy, pitch, at);
    }

    private static void checkHover(Player player, PlayerData data, double hSpeed, Main plugin) {
        List<PlayerData.ElytraMovement> hist = data.getRecentElytraMovements(20);
        // At least 15 records are needed before the hover pattern is judged.
        if (hist.size() < 15) return;
        long stable = hist.stream().filter(m -> Math.abs(m.yDelta) < 0.018).count();
        // A flat arc needs 11 or more ticks moving under 0.018 vertically at current horizontal
        // speed above 0.55, with every sampled pitch within 18 degrees of level.
        boolean flatArc = stable >= 11 && hSpeed > 0.55;
        boolean pitchUnusual = hist.stream().allMatch(m -> Math.abs(m.pitch) < 18f);
        if (flatArc && pitchUnusual) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATIONS_BEFORE_ALERT) {
                double avgY = hist.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
                plugin.sendAlert(player, "Elytra",
                        String.format("hover (stable=%d, avgY=%.4f, hSpeed=%.2f)", stable, avgY, hSpeed), null);
                data.setElytraHoverViolations(VIOLATIONS_BEFORE_ALERT - 1);
            }
        } else {
            data.decayElytraHover();
        }
    }

    private static void checkPoweredFlight(Player player, PlayerData data, double hSpeed, double dy, float pitch, boolean boosted, Main plugin) {
        // Also skipped for the first 20 measured ticks of a flight.
        if (boosted) return;
        if (data.getElytraTicksWithoutBoost() < 20) return;

        List<PlayerData.ElytraMovement> hist = data.getRecentElytraMovements(12);
        if (hist.size() < 8) return;

        double avgY = hist.stream().mapToDouble(m -> m.yDelta).average().orElse(0);
        double avgH = hist.stream().mapToDouble(m -> m.hSpeed).average().orElse(0);
        long risingTicks = hist.stream().filter(m -> m.yDelta > 0.035).count();
        long levitating = hist.stream().filter(m -> m.yDelta > -0.025).count();
        long flatPitch = hist.stream().filter(m -> Math.abs(m.pitch) < 20f).count();

        // One of three patterns: five ticks rising over 0.035 at average speed above 0.35; seven
        // ticks losing under 0.025 at above 0.65 with six near-level pitches; or this tick alone
        // falling under 0.02 at above 0.55 within 25 degrees of level.
        boolean continuousRise = risingTicks >= 5 && avgH > 0.35;
        boolean floatingCruise = levitating >= 7 && avgH > 0.65 && flatPitch >= 6;
        boolean gravitationHack = dy > -0.02 && hSpeed > 0.55 && Math.abs(pitch) < 25f;

        if (continuousRise || floatingCruise || gravitationHack) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= VIOLATIONS_BEFORE_ALERT) {
                // When several patterns match, the label follows that order.
                String mode = continuousRise ? "climb" : floatingCruise ? "powered-cruise" : "no-gravity";
                plugin.sendAlert(player, "Elytra",
                        String.format("%s (avgY=%.4f avgH=%.2f noBoostTicks=%d)", mode, avgY, avgH, data.getElytraTicksWithoutBoost()), null);
                data.setElytraHoverViolations(VIOLATIONS_BEFORE_ALERT - 1);
            }
        } else {
            data.decayElytraHover();
        }
    }

    /**
     * Scans a 5x5x5 cube of 125 blocks around the player's block, matching type names by
     * substring.
     */
    private static boolean isNearLaunchBlock(Player player) {
        Location loc = player.getLocation();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Material type = loc.getWorld().getBlockAt(
                            loc.getBlockX() + x,
                            loc.getBlockY() + y,
                            loc.getBlockZ() + z
                    ).getType();
                    if (type.name().contains("SLIME") || type.name().contains("HONEY") || type.name().contains("POWDER_SNOW")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the nine blocks of the layer below the feet are checked.
     */
    private static boolean isNearGround(Player player) {
        Location loc = player.getLocation();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (loc.getWorld().getBlockAt(loc.getBlockX()+x, loc.getBlockY()-1, loc.getBlockZ()+z).getType().isSolid()) return true;
        return false;
    }

    /**
     * The landing time is left untouched, so a grace stamped just before this call survives the
     * reset.
     */
    private static void resetElytraData(PlayerData data) {
        data.setElytraStartTime(0);
        data.setElytraTicksWithoutBoost(0);
        data.setElytraDistanceThisFlight(0);
        data.setElytraBoostCount(0);
        data.setLastElytraSpeed(0);
        data.setElytraInvalidPitchTicks(0);
        data.resetElytraConsecutiveBoosts();
        data.setWasElytraEquipped(false);
        data.setElytraMomentum(0);
        data.setElytraSpeedViolations(0);
        data.setElytraHoverViolations(0);
        data.clearElytraMovements();
    }

}
