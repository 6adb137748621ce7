/*
 * Watches numeric per-player stats for single-value outliers and for pairs of stats that move
 * together, and raises alerts through the plugin. recordSample keeps a rolling window of up to 100
 * values per stat name. It scores each new value with a median-based z-score and counts outliers
 * per stat; an alert needs repeated outliers across at least two stats. When a stat's window size
 * is a multiple of ten and three or more stats are tracked, it copies every window and hands the
 * copy to checkCorrelations. All state for a player sits in one PlayerSampleData, guarded by
 * synchronizing on that object, and removePlayer discards it.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AnomalyDetector
{
    /**
     * Per-player state keyed by UUID; entries are created lazily on a player's first sample and
     * removed only by removePlayer.
     */
    private final ConcurrentHashMap<UUID, PlayerSampleData> samples;
    private final Main plugin;
    /**
     * Floor for the deviation used as the divisor, so a stat that barely varies cannot turn a tiny
     * difference into a huge score; the config key heuristics.statistics.min-mad overrides it.
     */
    private static final double DEFAULT_MIN_MAD = 1.0;
    /**
     * Upper cap on the modified z-score, so a divide by a very small deviation yields 30 rather
     * than infinity.
     */
    private static final double MAX_Z_SCORE = 30.0;

    /**
     * Stat pairs skipped by checkCorrelations; Set.of equality ignores order, so the yaw/pitch
     * pair is skipped whichever stat comes first.
     */
    private static final Set<Set<String>> EXEMPT_PAIRS = Set.of(
            Set.of("yaw_offset", "pitch_offset")
    );

    public AnomalyDetector(Main plugin)
    {
        this.plugin = plugin;
        this.samples = new ConcurrentHashMap<>();
    }

    public void recordSample(Player player, String statName, double value)
    {
        // Nothing is stored while checking is inactive, so the windows and counts stay frozen
        // until it resumes.
        if (!plugin.isCheckingActive()) return;

        UUID uuid = player.getUniqueId();
        PlayerSampleData data = samples.computeIfAbsent(uuid, k -> new PlayerSampleData());

        // Locking the player's data keeps the window update, the count updates and the snapshot
        // copy consistent with checkCorrelations, which takes the same lock.
        synchronized (data)
        {
            List<Double> statSamples = data.samples.computeIfAbsent(statName, k -> new ArrayList<>());
            statSamples.add(value);
            // Drops the oldest value, so the window holds the latest 100 samples.
            if (statSamples.size() > 100) statSamples.remove(0);

            // The config can raise the required history but never lower it below 40 samples.
            int minSamples = Math.max(40, plugin.getConfig().getInt("heuristics.statistics.min-samples", 40));
            if (statSamples.size() >= minSamples)
            {
                double med = median(statSamples);
                double mad = medianAbsoluteDeviation(statSamples, med);
                double configuredMinMad = plugin.getConfig().getDouble("heuristics.statistics.min-mad", DEFAULT_MIN_MAD);
                // Example: a window with median 10 and raw deviation 0.4 is scored as if the
                // deviation were 1.0 under the default floor.
                mad = Math.max(mad, configuredMinMad);

                // Modified z-score based on the median absolute deviation
                double modifiedZ = 0.6745 * Math.abs(value - med) / mad;
                // If mad is 0 (config min-mad set to 0), a nonzero difference gives infinity,
                // which this caps to 30; a zero difference gives NaN, which Math.min keeps and the
                // isFinite test below rejects.
                modifiedZ = Math.min(modifiedZ, MAX_Z_SCORE);

                // Example: median 10, mad 2, value 25 gives 0.6745 * 15 / 2 ≈ 5.06, which is above
                // 4.5 and counts as an outlier.
                if (Double.isFinite(modifiedZ) && modifiedZ > 4.5)
                {
                    data.counts.compute(statName, (k, v) -> v == null ? 1 : v + 1);
                    // Counts the stats with at least 3 outliers since their last reset, the
                    // current stat included.
                    long hotStats = data.counts.entrySet().stream()
                            .filter(e -> e.getValue() != null && e.getValue() >= 3)
                            .count();
                    // Alerting needs more than 25 outliers on this stat and at least one other
                    // stat with 3 or more, so a single noisy stat alone never alerts.
                    if (data.counts.get(statName) > 25 && hotStats >= 2)
                    {
                        long now = System.currentTimeMillis();
                        long lastAlert = data.lastAlerts.getOrDefault(statName, 0L);
                        // At most one alert per stat per 30 seconds; within that span the count
                        // below is still reset, so the stat must build up over 25 outliers again.
                        if (now - lastAlert > 30_000)
                        {
                            PlayerData pd = plugin.getPlayerData(player);
                            if (pd != null)
                            {
                                String category = null;
                                // Rotation offsets and click-rate stats are tagged as combat; any
                                // other stat is reported with a null category.
                                if (statName.startsWith("yaw_offset") || statName.startsWith("pitch_offset") || statName.startsWith("cps"))
                                {
                                    category = "combat";
                                }
                                plugin.processAlert(player, "StatisticalAnomaly", String.format("Anomaly in %s (score=%.2f)", statName, modifiedZ), null, category);
                            }
                            // The cooldown is stamped even when the player has no PlayerData and
                            // no alert was sent.
                            data.lastAlerts.put(statName, now);
                        }
                        data.counts.put(statName, 0);
                    }
                }
            }

            // Once a window is full its size stays at 100, a multiple of ten, so from then on
            // every sample of that stat schedules a correlation check.
            if (data.samples.size() >= 3 && statSamples.size() % 10 == 0)
            {
                // Checks work on copies, so they can read the lists outside the lock while
                // recordSample keeps changing the originals.
                Map<String, List<Double>> snapshot = copySamples(data.samples);
                if (plugin.getTpsUpdater() != null)
                {
                    plugin.getTpsUpdater().execute(() -> checkCorrelations(uuid, snapshot));
                }
                else
                {
                    checkCorrelations(uuid, snapshot);
                }
            }
        }
    }

    private Map<String, List<Double>> copySamples(Map<String, List<Double>> original)
    {
        Map<String, List<Double>> copy = new HashMap<>();
        for (Map.Entry<String, List<Double>> entry : original.entrySet())
        {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    private void checkCorrelations(UUID uuid, Map<String, List<Double>> snapshot)
    {
        // Returns early if the player was removed after the snapshot was taken.
        PlayerSampleData data = samples.get(uuid);
        if (data == null || snapshot.size() < 3) return;

        String[] stats = snapshot.keySet().toArray(new String[0]);
        // The i < j loop visits each unordered pair of stats exactly once.
        for (int i = 0; i < stats.length; i++)
        {
            for (int j = i + 1; j < stats.length; j++)
            {
                Set<String> pair = Set.of(stats[i], stats[j]);
                if (EXEMPT_PAIRS.contains(pair)) continue;

                List<Double> statA = snapshot.get(stats[i]);
                List<Double> statB = snapshot.get(stats[j]);
                if (statA == null || statB == null || statA.size() < 40 || statB.size() < 40)
                    continue;

                // correlation returns 0 for windows of different lengths, so a pair is only
                // compared when both stats hold the same number of samples, for example both full
                // at 100.
                double corr = correlation(statA, statB);
                if (!Double.isFinite(corr) || Math.abs(corr) <= 0.95) continue;

                String key = "corr_" + stats[i] + "_" + stats[j];
                long now = System.currentTimeMillis();
                boolean shouldAlert;
                // Counts and cooldowns are shared with recordSample, so they are updated under the
                // same per-player lock.
                synchronized (data)
                {
                    int count = data.counts.merge(key, 1, Integer::sum);
                    long lastAlert = data.lastAlerts.getOrDefault(key, 0L);
                    // Example: the third strong correlation for a pair alerts if the last alert
                    // for that pair was more than 60 seconds ago; alerting resets its count to 0.
                    shouldAlert = (count >= 3 && now - lastAlert > 60_000);
                    if (shouldAlert)
                    {
                        data.lastAlerts.put(key, now);
                        data.counts.put(key, 0);
                    }
                }

                if (shouldAlert)
                {
                    String reason = String.format("Suspicious correlation between %s and %s (%.2f)", stats[i], stats[j], corr);
                    String name1 = stats[i];
                    String name2 = stats[j];
                    // The player lookup and the flag are run through the Bukkit scheduler on the
                    // main server thread, and are skipped if the player has gone offline or has no
                    // PlayerData by then.
                    Bukkit.getScheduler().runTask(plugin, () ->
                    {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline() && plugin.getPlayerData(p) != null)
                        {
                            String category = (name1.contains("yaw") || name1.contains("pitch") || name2.contains("yaw") || name2.contains("pitch"))
                                    ? "StatisticalAnomaly-Combat" : "StatisticalAnomaly";
                            plugin.handleFlag(p, category, reason, null);
                        }
                    });
                }
            }
        }
    }

    // Pearson correlation coefficient
    private double correlation(List<Double> list1, List<Double> list2)
    {
        if (list1.size() != list2.size() || list1.size() < 40) return 0.0;
        double mean1 = list1.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double mean2 = list2.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double num = 0.0, den1 = 0.0, den2 = 0.0;
        for (int i = 0; i < list1.size(); i++)
        {
            double dx = list1.get(i) - mean1;
            double dy = list2.get(i) - mean2;
            num += dx * dy;
            den1 += dx * dx;
            den2 += dy * dy;
        }
        // A variance sum under 1e-8 means one series is flat; returning 0 avoids dividing by
        // almost zero.
        if (den1 < 1e-8 || den2 < 1e-8) return 0.0;
        return num / Math.sqrt(den1 * den2);
    }

    /**
     * Sorts a copy so the caller's window keeps its arrival order; example: [7, 1, 5, 3] sorts to
     * [1, 3, 5, 7], and n = 4 gives (3 + 5) / 2 = 4. An empty list would throw on get(-1), but
     * callers pass at least 40 values.
     */
    private double median(List<Double> values)
    {
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compareTo);
        int n = sorted.size();
        int mid = n / 2;
        if ((n & 1) == 0)
        {
            return (sorted.get(mid - 1) + sorted.get(mid)) * 0.5;
        }
        else
        {
            return sorted.get(mid);
        }
    }

    /**
     * Median of the absolute distances from the median; example: [1, 2, 3, 4, 100] with median 3
     * gives deviations [2, 1, 0, 1, 97], whose median is 1, so the outlier 100 barely moves it.
     */
    private double medianAbsoluteDeviation(List<Double> values, double med)
    {
        List<Double> deviations = new ArrayList<>(values.size());
        for (Double v : values) deviations.add(Math.abs(v - med));
        return median(deviations);
    }

    /**
     * Drops every window, count and cooldown for the player; a correlation check already queued
     * returns early when its lookup finds nothing.
     */
    public void removePlayer(UUID uuid)
    {
        samples.remove(uuid);
    }
}
