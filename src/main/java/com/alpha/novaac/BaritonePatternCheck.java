/*
 * Detects automated pathing by scoring the newest 48 positions of the player's teleport history on
 * six measures: straightness, even step length, alignment to 45-degree headings, steady yaw
 * changes, flat height and horizontal distance. The six helpers each read the same window list,
 * oldest to newest. Only when all six pass their limits does the "BaritonePattern" weight grow by
 * 0.7; above 10 the player is flagged and 3 is removed. Any failed measure decays the weight
 * instead.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class BaritonePatternCheck implements Listener {

    private static final int WINDOW_SIZE = 48;
    private static final double STRAIGHT_THRESHOLD = 0.965;
    private static final double CONSISTENCY_THRESHOLD = 0.965;

    private final Main plugin;

    public BaritonePatternCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "baritonepattern")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass") || player.getVehicle() != null) {
            return;
        }

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        Deque<PositionSample> history = data.getTeleportHistory();
        if (history == null || history.size() < WINDOW_SIZE) return;

        if (data.isExempt() || data.isTeleporting() || data.hasRecentTeleport()) {
            data.decayWeight("BaritonePattern", 0.6);
            return;
        }

        // Take only the most recent WINDOW_SIZE samples
        List<Location> window = new ArrayList<>(WINDOW_SIZE);
        // The history is newest first, so it is read oldest to newest and the newest 48 are kept;
        // for example, 60 samples skip the oldest 12.
        int skip = Math.max(0, history.size() - WINDOW_SIZE);
        int idx = 0;
        for (PositionSample sample : (Iterable<PositionSample>) history::descendingIterator) {
            if (idx++ < skip) continue;
            window.add(sample.location);
        }

        double straight = straightness(window);
        double consistency = consistency(window);
        double grid = gridAlignment(window);
        double yawVar = yawVariance(window);
        double verticalDelta = verticalMovement(window);
        double dist = horizontalDistance(window);

        // All six tests must hold at once, so a window covering 12 blocks or less never matches,
        // however straight it is.
        boolean patterned = straight > STRAIGHT_THRESHOLD
                && consistency > CONSISTENCY_THRESHOLD
                && grid > 0.72
                && yawVar < 2.4
                && verticalDelta < 0.04
                && dist > 12.0;

        if (patterned) {
            data.addWeight("BaritonePattern", 0.7);
            data.recordAction("baritone-pattern", 0.7, System.currentTimeMillis());

            if (data.getWeight("BaritonePattern") > 10.0) {
                plugin.handleFlag(player, "BaritonePattern",
                        String.format("straight=%.2f consistency=%.2f grid=%.2f yawVar=%.2f dist=%.1f",
                                straight, consistency, grid, yawVar, dist),
                        event);
                data.subtractWeight("BaritonePattern", 3.0);
            }
        } else {
            data.decayWeight("BaritonePattern", 0.45);
        }
    }

    /**
     * Divides the start-to-end distance by the summed step lengths, giving 1.0 for a straight
     * line. For example, a 3-then-4 detour between points 5 apart gives 5/7 ≈ 0.71. The result is
     * 0 when nothing moved.
     */
    private double straightness(List<Location> wp) {
        if (wp.size() < 2) return 0.0;
        double direct = wp.get(0).distance(wp.get(wp.size() - 1));
        double walked = 0.0;
        for (int i = 0; i < wp.size() - 1; i++) {
            walked += wp.get(i).distance(wp.get(i + 1));
        }
        if (walked <= 0.0) return 0.0;
        return direct / walked;
    }

    /**
     * Computes one minus the coefficient of variation of the step lengths. Steps of 0.1 and 0.3
     * have mean 0.2 and standard deviation 0.1, giving 0.5; equal steps give 1.0. Results below
     * zero are clamped to zero.
     */
    private double consistency(List<Location> wp) {
        if (wp.size() < 3) return 0.0;
        List<Double> segments = new ArrayList<>();
        for (int i = 0; i < wp.size() - 1; i++) {
            segments.add(wp.get(i).distance(wp.get(i + 1)));
        }
        double avg = segments.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        if (avg <= 0.0) return 0.0;
        double variance = segments.stream().mapToDouble(v -> {
            double d = v - avg;
            return d * d;
        }).average().orElse(0.0);
        return Math.max(0.0, 1.0 - (Math.sqrt(variance) / avg));
    }

    /**
     * Returns the share of horizontal steps longer than 0.06 blocks whose heading is near a
     * multiple of 45 degrees. Near-still steps are left out of both counts.
     */
    private double gridAlignment(List<Location> wp) {
        if (wp.size() < 8) return 0.0;
        int hits = 0;
        int moves = 0;
        for (int i = 1; i < wp.size(); i++) {
            Location a = wp.get(i - 1);
            Location b = wp.get(i);
            double dx = b.getX() - a.getX();
            double dz = b.getZ() - a.getZ();
            if (Math.hypot(dx, dz) < 0.06) continue;
            moves++;
            // Movement direction within 1.25 degrees of a multiple of 45 degrees
            double angle = Math.toDegrees(Math.atan2(-dx, dz));
            // The double modulo maps negative angles into 0 to 45. For example, -44 gives (-44 +
            // 45) % 45 = 1, which counts as a hit because 1 < 1.25.
            double offset = ((angle % 45.0) + 45.0) % 45.0;
            if (offset < 1.25 || offset > 43.75) {
                hits++;
            }
        }
        if (moves == 0) return 0.0;
        return hits / (double) moves;
    }

    /**
     * Returns the variance of the absolute yaw changes larger than 0.05 degrees. Double.MAX_VALUE
     * is returned when there are too few samples or turning steps, so the yawVar < 2.4 test fails.
     */
    private double yawVariance(List<Location> wp) {
        if (wp.size() < 8) return Double.MAX_VALUE;
        List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < wp.size(); i++) {
            double delta = normalizeYaw(wp.get(i).getYaw() - wp.get(i - 1).getYaw());
            double abs = Math.abs(delta);
            if (abs > 0.05) deltas.add(abs);
        }
        if (deltas.size() < 6) return Double.MAX_VALUE;
        double mean = deltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        return deltas.stream().mapToDouble(v -> {
            double d = v - mean;
            return d * d;
        }).average().orElse(Double.MAX_VALUE);
    }

    /**
     * Returns the mean absolute height change per step. The 1.0 fallback fails the < 0.04 test.
     */
    private double verticalMovement(List<Location> wp) {
        if (wp.size() < 2) return 1.0;
        double total = 0.0;
        for (int i = 1; i < wp.size(); i++) {
            total += Math.abs(wp.get(i).getY() - wp.get(i - 1).getY());
        }
        return total / (wp.size() - 1);
    }

    /**
     * Sums XZ step lengths only, so climbing adds nothing to the distance.
     */
    private double horizontalDistance(List<Location> wp) {
        double total = 0.0;
        for (int i = 1; i < wp.size(); i++) {
            Location a = wp.get(i - 1);
            Location b = wp.get(i);
            total += Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ());
        }
        return total;
    }

    /**
     * Brings a yaw difference into [-180, 180). For example, 350 becomes -10, and -350 becomes 10.
     */
    private double normalizeYaw(double yaw) {
        yaw = yaw % 360.0;
        if (yaw >= 180.0) yaw -= 360.0;
        if (yaw < -180.0) yaw += 360.0;
        return yaw;
    }
}
