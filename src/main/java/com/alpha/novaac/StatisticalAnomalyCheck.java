/*
 * Keeps a rolling history of the last 100 values for each player and named metric, flags values
 * far from that history, and periodically tests every pair of metrics for near-perfect linear
 * correlation. recordMetric adds a value and scores it against the history that now includes it.
 * After more than 25 outliers it sends a StatisticalAnomaly alert, at most one per metric every 30
 * s. On every tenth stored value of a metric, once the player has three or more metrics,
 * checkCorrelations runs on the async processor or inline. recordMetric and its async task lock
 * the player's StatData before touching its maps.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StatisticalAnomalyCheck {
    /**
     * Holds one StatData per UUID, created on the first metric and removed only by cleanup.
     */
    private final ConcurrentHashMap<UUID, StatData> statData;
    private final Main plugin;

    public StatisticalAnomalyCheck(Main plugin) {
        this.plugin = plugin;
        this.statData = new ConcurrentHashMap<>();
    }

    public void recordMetric(Player player, String metric, double value) {
        if (!plugin.isAnticheatEnabled()) return;

        UUID uuid = player.getUniqueId();
        // computeIfAbsent on the concurrent map gives every caller the same StatData for a UUID,
        // which the lock below relies on.
        StatData data = statData.computeIfAbsent(uuid, u -> new StatData());

        synchronized (data) {
            List<Double> history = data.metrics.computeIfAbsent(metric, k -> new ArrayList<>());
            // The value is added before the statistics are computed, so it is part of its own mean
            // and variance.
            history.add(value);
            if (history.size() > 100) history.remove(0);

            // Z-score detection only once enough history exists
            if (history.size() >= 30) {
                double mean = history.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                double variance = history.stream().mapToDouble(v -> Math.pow(v - mean, 2)).average().orElse(0);
                double stddev = Math.sqrt(variance);

                // The 0.001 keeps the division finite when all stored values are equal.
                double zScore = Math.abs((value - mean) / (stddev + 0.001));
                double threshold = 10.0;

                if (zScore > threshold) {
                    // Per-metric outlier counter, reset to 0 once it passes 25, whether or not the
                    // cooldown allowed an alert.
                    data.anomalies.compute(metric, (k, v) -> v == null ? 1 : v + 1);

                    if (data.anomalies.get(metric) > 25) {
                        long now = System.currentTimeMillis();
                        long lastAlert = data.lastAlertTime.getOrDefault(metric, 0L);

                        if (now - lastAlert > 30000) {
                            PlayerData playerData = plugin.getData(player);
                            if (playerData != null) {
                                plugin.sendAlert(player, "StatisticalAnomaly", 
                                    String.format("Anomaly in %s (z=%.2f)", metric, zScore), null);
                            }
                            // The cooldown timestamp is updated even when no player data exists
                            // and no alert was sent.
                            data.lastAlertTime.put(metric, now);
                        }

                        data.anomalies.put(metric, 0);
                    }
                }
            }

            // Once a history is full at 100 values, its size stays 100, so from then on this
            // condition holds on every new value of that metric.
            if (data.metrics.size() >= 3 && history.size() % 10 == 0) {
                if (plugin.getAsyncCheckProcessor() != null) {
                    // The async task takes the same lock, so changes to the lists from
                    // recordMetric cannot interleave with the correlation pass.
                    plugin.getAsyncCheckProcessor().submitHeavyCheck(() -> {
                        synchronized (data) {
                            checkCorrelations(player);
                        }
                    });
                } else {
                    // Runs inside the lock this method already holds.
                    checkCorrelations(player);
                }
            }
        }
    }

    /**
     * Compares every unordered pair of metric names once, so 4 metrics give 6 pairs. Pairs follow
     * HashMap key order, which also fixes the name order in alertKey.
     */
    public void checkCorrelations(Player player) {
        if (!player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        StatData data = statData.get(uuid);
        if (data == null || data.metrics.size() < 3) return;

        String[] keys = data.metrics.keySet().toArray(new String[0]);

        for (int i = 0; i < keys.length; i++) {
            for (int j = i + 1; j < keys.length; j++) {
                List<Double> hist1 = data.metrics.get(keys[i]);
                List<Double> hist2 = data.metrics.get(keys[j]);

                // Yields 0 unless both histories have the same length of at least 10, so metrics
                // recorded at different rates are mostly compared only once both windows are full.
                double corr = calculateCorrelation(hist1, hist2);

                if (Math.abs(corr) > 0.95) {
                    String alertKey = "corr_" + keys[i] + "_" + keys[j];
                    long now = System.currentTimeMillis();
                    long lastAlert = data.lastAlertTime.getOrDefault(alertKey, 0L);

                    // Per-pair cooldown of 60 s, stored under its own key next to the per-metric
                    // cooldowns in the same map.
                    if (now - lastAlert > 60000) {
                        PlayerData playerData = plugin.getData(player);
                        if (playerData != null) {
                            plugin.sendAlert(player, "StatisticalAnomaly", 
                                String.format("Suspicious correlation between %s and %s (%.2f)", keys[i], keys[j], corr), null);
                        }
                        data.lastAlertTime.put(alertKey, now);
                    }
                }
            }
        }
    }

    // Pearson correlation coefficient of two equally sized sample lists
    private double calculateCorrelation(List<Double> x, List<Double> y) {
        if (x.size() != y.size() || x.size() < 10) return 0;

        double meanX = x.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double meanY = y.stream().mapToDouble(Double::doubleValue).average().orElse(0);

        double numerator = 0;
        double denomX = 0;
        double denomY = 0;

        for (int i = 0; i < x.size(); i++) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            numerator += dx * dy;
            denomX += dx * dx;
            denomY += dy * dy;
        }

        // The 0.001 avoids division by zero for a constant series. For identical lists with a sum
        // of squared deviations d, the result is d / sqrt(d² + 0.001), just under 1.
        return numerator / Math.sqrt(denomX * denomY + 0.001);
    }

    /**
     * Drops all histories, counters and cooldowns for the player, so a later recordMetric starts
     * from an empty history.
     */
    public void cleanup(UUID uuid) {
        statData.remove(uuid);
    }

    /**
     * Plain HashMaps, which recordMetric and its async task access only while holding the lock on
     * this instance.
     */
    static class StatData {
        Map<String, List<Double>> metrics = new HashMap<>();
        Map<String, Integer> anomalies = new HashMap<>();
        Map<String, Long> lastAlertTime = new HashMap<>();
    }
}
