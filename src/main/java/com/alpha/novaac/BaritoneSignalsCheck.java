/*
 * Scores a per-player buffer of recent move positions for machine-like signs: even timing,
 * repeated step lengths, staying inside one block, and right-angle or reversing yaw turns. Moves
 * are only buffered while the player is outside a vehicle, not teleporting, under 180 ms ping, and
 * clear of recent combat, damage or swings. Once 25 moves are buffered, the four signals are
 * combined into one weighted score. That score raises or decays the "BaritoneSignals" weight, and
 * the buffer is then emptied, so each batch of 25 moves is judged on its own. Buffers are dropped
 * when the player quits.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BaritoneSignalsCheck implements Listener {

    private final Main plugin;
    /**
     * Keyed by player UUID. Entries are removed when the player quits.
     */
    private final Map<UUID, MovementHistory2> positionHistories;

    public BaritoneSignalsCheck(Main plugin) {
        this.plugin = plugin;
        this.positionHistories = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        positionHistories.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "baritonees")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (player.getVehicle() != null) return;
        if (data.isExempt() || data.isTeleporting() || data.hasRecentTeleport()) return;
        if (data.getPingEstimate() > 180 || data.getRecentDistance() > 70.0) return;
        if (System.currentTimeMillis() - data.getLastCombatTime() < 2500L) return;
        if (System.currentTimeMillis() - Math.max(data.getLastDamage(), data.getLastSwing()) < 2000L) return;

        UUID uuid = player.getUniqueId();
        // A buffer is created on the first qualifying move and kept until the player quits.
        MovementHistory2 history = positionHistories.computeIfAbsent(uuid, k -> new MovementHistory2());

        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || from == null) return;

        history.add(to, System.currentTimeMillis());

        if (history.size() < 25) return;

        checkSignals(player, data, history);
    }

    private void checkSignals(Player player, PlayerData data, MovementHistory2 history) {
        double timingRegularity = timingRegularity(history);
        double routeRepetition = routeRepetition(history);
        double stationaryRatio = stationaryRatio(history);
        double rightAngleScore = rightAngleTurns(history);

        // The weights sum to 1.0 and each signal lies in [0, 1], so the score does too. For
        // example, signals 0.8, 0.9, 0 and 0.7 give 0.16 + 0.27 + 0 + 0.245 = 0.675, which is
        // below 0.88.
        double score = timingRegularity * 0.2
                + routeRepetition * 0.3
                + stationaryRatio * 0.15
                + rightAngleScore * 0.35;

        // A high score alone is not enough: route repetition and turns must each also be high, and
        // timing must pass 0.55.
        boolean signal = score > 0.88 && (routeRepetition > 0.82 && rightAngleScore > 0.55) && timingRegularity > 0.55;

        if (signal) {
            data.addWeight("BaritoneSignals", 0.65);

            if (data.getWeight("BaritoneSignals") > 18.0) {
                plugin.handleFlag(player, "BaritoneSignals",
                        String.format("automated-route sig=%.2f repeat=%.2f same=%.2f turn=%.2f",
                                score, routeRepetition, stationaryRatio, rightAngleScore),
                        null);
                data.subtractWeight("BaritoneSignals", 6.0);
            }
        } else {
            data.decayWeight("BaritoneSignals", 0.7);
        }

        // Clearing after every judgement means the next verdict needs 25 fresh moves.
        history.clear();
    }

    /**
     * Computes one minus three times the coefficient of variation of the move intervals. For
     * example, a 50 ms mean with a 5 ms spread gives 1 - 0.3 = 0.7; a spread of a third of the
     * mean or more gives 0.
     */
    private double timingRegularity(MovementHistory2 history) {
        long[] intervals = history.intervals();
        if (intervals.length < 10) return 0.0;

        double mean = 0.0;
        for (long v : intervals) mean += v;
        mean /= intervals.length;
        if (mean <= 0.0) return 0.0;

        double variance = 0.0;
        for (long v : intervals) {
            double d = v - mean;
            variance += d * d;
        }
        variance /= intervals.length;
        double stddev = Math.sqrt(variance);

        return Math.max(0.0, 1.0 - (stddev / mean) * 3.0);
    }

    /**
     * Compares each pair of step lengths; 25 positions give 24 steps and 276 pairs. 50 matching
     * pairs already reach the maximum of 1.0.
     */
    private double routeRepetition(MovementHistory2 history) {
        Location[] locs = history.locations();
        if (locs.length < 15) return 0.0;

        // Count pairs of steps with nearly identical length
        int matches = 0;
        for (int i = 1; i < locs.length; i++) {
            for (int j = i + 1; j < locs.length; j++) {
                double d1 = locs[i].distance(locs[i - 1]);
                double d2 = locs[j].distance(locs[j - 1]);
                if (Math.abs(d1 - d2) < 0.01) {
                    matches++;
                }
            }
        }

        return Math.min(1.0, matches / 50.0);
    }

    /**
     * Counts steps that stay in the same block and divides by the number of positions. For
     * example, 24 unchanged steps among 25 positions give 0.96; any ratio below 0.78 counts as 0.
     */
    private double stationaryRatio(MovementHistory2 history) {
        Location[] locs = history.locations();
        if (locs.length < 10) return 0.0;

        int stationary = 0;
        for (int i = 1; i < locs.length; i++) {
            if (locs[i].getBlockX() == locs[i - 1].getBlockX()
                    && locs[i].getBlockY() == locs[i - 1].getBlockY()
                    && locs[i].getBlockZ() == locs[i - 1].getBlockZ()) {
                stationary++;
            }
        }

        double ratio = (double) stationary / locs.length;
        if (ratio < 0.78) return 0.0;
        return Math.min(1.0, ratio);
    }

    private double rightAngleTurns(MovementHistory2 history) {
        float[] yaws = history.yaws();
        if (yaws.length < 10) return 0.0;

        int qualifying = 0;
        for (int i = 1; i < yaws.length; i++) {
            // Folds the absolute yaw change into 0 to 180, so 350 becomes 10. Near-90 turns and
            // near-180 reversals both qualify, and 14 of them give 1.0.
            float diff = Math.abs(yaws[i] - yaws[i - 1]) % 360.0f;
            if (diff > 180.0f) diff = 360.0f - diff;
            if (diff > 85.0f && diff < 95.0f) {
                qualifying++;
            } else if (diff > 175.0f) {
                qualifying++;
            }
        }

        return Math.min(1.0, qualifying / 14.0);
    }
}
