/*
 * Collects per-player click times and yaw/pitch samples, and raises alerts through
 * plugin.sendAlert when their spread is unusually small. addClick keeps a rolling window of the
 * last 50 intervals between clicks, and addRotation a rolling window of the last 40 rotations.
 * Once a window is full, every further sample runs a fresh analysis over the whole window.
 * Whenever a player has no entry yet in a map, entries for players no longer online are pruned.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StatisticalManager {
    private final Main plugin;
    private final Map<UUID, List<Long>> clickIntervals = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClickTimes = new ConcurrentHashMap<>();
    private final Map<UUID, List<float[]>> rotationHistory = new ConcurrentHashMap<>();

    public StatisticalManager(Main plugin) {
        this.plugin = plugin;
    }

    // AutoClicker Analysis
    public void addClick(Player player) {
        long now = System.currentTimeMillis();
        if (!clickIntervals.containsKey(player.getUniqueId())) pruneOffline(player);
        List<Long> intervals = clickIntervals.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        
        // put returns the previous time, so a player's first click records no interval. Clicks at
        // 0, 100 and 190 ms add the intervals 100 and 90.
        Long last = lastClickTimes.put(player.getUniqueId(), now);
        if (last != null) {
            intervals.add(now - last);
        }

        // The list grows to 51 and then drops its oldest entry. Analysis therefore always sees
        // exactly 50 intervals and runs on every click from the 52nd onward.
        if (intervals.size() > 50) {
            intervals.remove(0);
            analyzeClicks(player, intervals);
        }
    }

    private void analyzeClicks(Player player, List<Long> intervals) {
        // Population standard deviation, dividing by the count. Intervals alternating 98 and 102
        // ms give avg 100 and std 2, which alerts. Steady 40 ms intervals do not alert, because
        // avg must exceed 50.
        double avg = intervals.stream().mapToLong(l -> l).average().orElse(0);
        double stddev = Math.sqrt(intervals.stream().mapToDouble(l -> Math.pow(l - avg, 2)).average().orElse(0));

        // If standard deviation is very low, it's likely a bot (AutoClicker)
        if (stddev < 4.0 && avg > 50) { // Average interval above 50 ms but stddev low
            plugin.sendAlert(player, "AutoClicker (Statistical)", "std=" + String.format("%.2f", stddev), null);
        }
    }

    // AimAssist / AutoRotation Analysis
    public void addRotation(Player player, float yaw, float pitch) {
        UUID uuid = player.getUniqueId();
        if (!rotationHistory.containsKey(uuid)) pruneOffline(player);
        List<float[]> history = rotationHistory.computeIfAbsent(uuid, k -> new ArrayList<>());
        history.add(new float[]{yaw, pitch});

        // History is capped at 40 entries the same way, so each analysis has at most 39 yaw
        // deltas.
        if (history.size() > 40) {
            history.remove(0);
            analyzeRotation(player, history);
        }
    }

    private void analyzeRotation(Player player, List<float[]> history) {
        // Calculate jitter/stddev of deltas
        List<Float> deltasYaw = new ArrayList<>();
        for (int i = 1; i < history.size(); i++) {
            float delta = Math.abs(history.get(i)[0] - history.get(i-1)[0]);
            // Zero deltas are dropped so that still ticks do not count as smooth motion. With
            // fewer than 20 nonzero deltas the check is skipped.
            if (delta > 0) deltasYaw.add(delta);
        }

        if (deltasYaw.size() < 20) return;

        double stddev = calculateStandardDeviation(deltasYaw);
        
        // Threshold for AimAssist or AutoRotations (highly consistent smoothing)
        if (stddev < 0.05) {
            plugin.sendAlert(player, "AimAssist (Statistical)", "std=" + String.format("%.4f", stddev), null);
        }
    }

    /**
     * Returns 0.0 for fewer than two values; otherwise the population standard deviation, as in
     * analyzeClicks.
     */
    public double calculateStandardDeviation(List<? extends Number> values) {
        if (values.size() < 2) return 0.0;
        double mean = values.stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
        return Math.sqrt(values.stream().mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2)).average().orElse(0.0));
    }
    
    private void pruneOffline(Player player) {
        // Each removeIf asks the server about every stored UUID. The calling player is online, so
        // that player's own entries stay.
        clickIntervals.keySet().removeIf(id -> player.getServer().getPlayer(id) == null);
        lastClickTimes.keySet().removeIf(id -> player.getServer().getPlayer(id) == null);
        rotationHistory.keySet().removeIf(id -> player.getServer().getPlayer(id) == null);
    }

    public double calculateMean(List<? extends Number> values) {
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
    }
}
