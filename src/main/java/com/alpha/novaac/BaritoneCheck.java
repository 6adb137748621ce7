/*
 * Watches player movement for steady, mechanical travel. onPlayerMove collects 20 locations per
 * player into a LocationHistory. analyze then scores that window on path straightness, timing
 * regularity, yaw-step patterns and rotation stability, and the history is cleared for the next
 * window. rotationScore also keeps the last five rotation summaries per player across windows.
 * Both per-player maps are dropped when the player quits.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BaritoneCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, LocationHistory> histories = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<PatternSample>> samples = new ConcurrentHashMap<>();

    public BaritoneCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "baritonepattern")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (player.getVehicle() != null) return;
        // Teleports and exemptions discard the current window, so a position jump never enters a window.
        if (data.isExempt() || data.isTeleporting() || data.hasRecentTeleport()) {
            histories.remove(player.getUniqueId());
            return;
        }

        UUID uuid = player.getUniqueId();
        LocationHistory history = histories.computeIfAbsent(uuid, k -> new LocationHistory());

        Location to = event.getTo();
        if (to == null) return;
        history.addLocation(to);

        // Because the history is cleared after each analysis, windows never overlap and each holds
        // exactly 20 locations when analyzed.
        if (history.size() >= 20) {
            analyze(player, data, history);
            history.clear();
        }
    }

    private void analyze(Player player, PlayerData data, LocationHistory history) {
        double straightness = straightnessScore(history);
        double timing = timingScore(history);
        double yawJittering = yawJitterScore(history);
        double pitchJittering = pitchJitterScore(history);
        double patternStability = rotationScore(player, history);

        // Each part score is capped at 1 and the weights sum to 1.0, so each part contributes at
        // most its weight.
        double finalScore = (straightness * 0.35)
                + (timing * 0.25)
                + (yawJittering * 0.15)
                + (pitchJittering * 0.15)
                + (patternStability * 0.10);

        boolean deterministicMovement = straightness > 0.96 && timing > 0.94;
        boolean staticRotation = patternStability > 0.86 && pitchJittering > 0.35;
        // A window counts as baritone-like only when all of these hold: the weighted total, a
        // near-straight path with even timing, and either a static rotation or frequent sharp yaw
        // turns. A static rotation alone still adds a smaller amount below.
        boolean baritoneLike = finalScore > 0.84 && deterministicMovement && (staticRotation || yawJittering > 0.55);

        if (!baritoneLike && !staticRotation) {
            data.decayViolation("BaritonePattern", 0.35);
            return;
        }

        int flags = data.getFlagCount("baritone");
        // Baritone-like windows add 0.7, so from 0 the twelfth (8.4) passes 8. A flag also needs a
        // "baritone" flag count of at least 7 in data.
        data.addViolation("BaritonePattern", baritoneLike ? 0.7 : 0.45);

        if (flags >= 7 && data.getViolation("BaritonePattern") > 8) {
            plugin.handleFlag(player, "Baritone", String.format("Score: %.2f | Straight: %.2f | Timing: %.2f | Rot: %.2f", finalScore, straightness, timing, patternStability), null);
            data.setViolation("BaritonePattern", 3.0);
        }
    }

    private double straightnessScore(LocationHistory history) {
        if (history.size() < 10) return 0;

        Location start = history.firstLocation();
        Location end = history.lastLocation();
        double straightDist = start.distance(end);
        double actualDist = history.totalDistance();

        if (actualDist == 0) return 0;

        // Compares the walked path length with the start-to-end chord, which cannot exceed it. A
        // 10-block path with a 9-block chord scores 1 - 1/10 = 0.9.
        return Math.max(0, 1.0 - Math.abs(actualDist - straightDist) / actualDist);
    }

    private double timingScore(LocationHistory history) {
        long[] deltas = history.timeDeltas();
        if (deltas.length < 5) return 0;

        double mean = 0;
        for (long d : deltas) mean += d;
        mean /= deltas.length;

        double variance = 0;
        for (long d : deltas) {
            double diff = d - mean;
            variance += diff * diff;
        }
        variance /= deltas.length;

        double stdDev = Math.sqrt(variance);
        // Using the coefficient of variation keeps the score independent of the gap length. Deltas
        // averaging 50 ms with a 5 ms deviation give cv 0.1 and a score of 0.8; any cv of 0.5 or
        // more scores 0.
        double cv = stdDev / mean;

        return Math.max(0, 1.0 - (cv * 2.0));
    }

    private double yawJitterScore(LocationHistory history) {
        float[] yaws = history.yaws();
        if (yaws.length < 10) return 0;

        int sharpTurns = 0;
        for (int i = 1; i < yaws.length; i++) {
            // Yaw differences are taken raw, without normalizing. The count is doubled as a share,
            // so 5 steps in the 45 to 90 range out of 20 yaws score 0.5.
            float delta = Math.abs(yaws[i] - yaws[i - 1]);
            if (delta > 45 && delta < 90) {
                sharpTurns++;
            }
        }

        return Math.min(1.0, (double) sharpTurns / yaws.length * 2.0);
    }

    private double pitchJitterScore(LocationHistory history) {
        // Reads the yaw array and counts steps strictly between 40 and 50 degrees. Five such steps
        // reach the 1.0 cap.
        float[] yaws = history.yaws();
        int stable = 0;
        for (int i = 1; i < yaws.length; i++) {
            float delta = Math.abs(yaws[i] - yaws[i - 1]);
            if (delta > 40 && delta < 50) stable++;
        }
        return Math.min(1.0, (double) stable / 5.0);
    }

    private double rotationScore(Player player, LocationHistory history) {
        float[] yaws = history.yaws();
        float[] pitches = history.pitches();
        // Needs 18 entries, which the 20-location windows from onPlayerMove supply.
        if (yaws.length < 18 || pitches.length < 18) return 0;

        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();
        for (int i = 1; i < yaws.length; i++) {
            yawDeltas.add((double) Math.abs((float) Statistics.normalizeAngle(yaws[i] - yaws[i - 1])));
            pitchDeltas.add((double) Math.abs(pitches[i] - pitches[i - 1]));
        }

        double pitchMin = minimum(pitchDeltas);
        double pitchMax = maximum(pitchDeltas);
        double totalYaw = sum(yawDeltas);
        // Scale 100 groups pitch steps by hundredths of a degree, so 0.123 and 0.1249 both round
        // to 12 and count as one distinct step.
        int discreteSteps = countDistinctSteps(pitchDeltas, 100.0);
        double pitchRange = pitchMax - pitchMin;
        double yawRange = maximum(yawDeltas) - minimum(yawDeltas);

        PatternSample sample = new PatternSample(yawRange, pitchRange, totalYaw, discreteSteps);
        Deque<PatternSample> recent = samples.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        // Samples survive history clears and teleports, so the cross-window test below always uses
        // the five most recent windows.
        recent.addLast(sample);
        while (recent.size() > 5) recent.removeFirst();

        double score = 0;
        // This first term assigns rather than adds; the later two add, and the total is capped at
        // 1.0.
        if ((pitchRange < 0.009 || discreteSteps < 8) && totalYaw > 18) score = 0.42;
        if (yawRange < 3.0 && pitchRange < 2.5 && totalYaw > 24) score += 0.28;
        if (recent.size() >= 5) {
            List<Double> steps = new ArrayList<>();
            List<Double> yawRanges = new ArrayList<>();
            List<Double> pitchRanges = new ArrayList<>();
            List<Double> yawTotals = new ArrayList<>();
            for (PatternSample s : recent) {
                steps.add((double) s.discreteSteps);
                yawRanges.add(s.yawRange);
                pitchRanges.add(s.pitchRange);
                yawTotals.add(s.totalYaw);
            }

            double stepVariance = variance(steps);
            double meanSteps = mean(steps);
            double meanYawRange = mean(yawRanges);
            double meanPitchRange = mean(pitchRanges);
            double meanYawTotal = mean(yawTotals);

            // Across the five stored windows, steady step counts with small ranges and more than
            // 70 degrees of total yaw per window add 0.45.
            if (stepVariance < 4.0 && meanSteps < 36.0 && meanYawRange < 3.5 && meanPitchRange < 3.0 && meanYawTotal > 70.0) {
                score += 0.45;
            }
        }

        return Math.min(1.0, score);
    }

    private int countDistinctSteps(List<Double> values, double scale) {
        Set<Integer> steps = new HashSet<>();
        for (Double value : values) {
            steps.add((int) Math.round(Math.abs(value) * scale));
        }
        return steps.size();
    }

    private double minimum(List<Double> values) {
        double min = Double.MAX_VALUE;
        for (Double value : values) {
            min = Math.min(min, value);
        }
        // An empty list leaves the sentinel untouched, so 0 is returned instead.
        return min == Double.MAX_VALUE ? 0 : min;
    }

    private double maximum(List<Double> values) {
        double max = -Double.MAX_VALUE;
        for (Double value : values) {
            max = Math.max(max, value);
        }
        return max == -Double.MAX_VALUE ? 0 : max;
    }

    private double sum(List<Double> values) {
        double total = 0;
        for (Double value : values) total += value;
        return total;
    }

    private double mean(List<Double> values) {
        if (values.isEmpty()) return 0;
        return sum(values) / values.size();
    }

    private double variance(List<Double> values) {
        if (values.size() < 2) return 0;
        double average = mean(values);
        double total = 0;
        for (Double value : values) {
            double diff = value - average;
            total += diff * diff;
        }
        // Population variance: divides by the count, not by the count minus one.
        return total / values.size();
    }

    /**
     * Drops both per-player maps; a null id is ignored.
     */
    public void removePlayer(UUID uuid) {
        if (uuid == null) return;
        histories.remove(uuid);
        samples.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removePlayer(event.getPlayer().getUniqueId());
    }
}
