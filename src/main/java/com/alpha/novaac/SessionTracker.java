/*
 * Keeps a rolling per-player sample window for the current session and folds it into a long-term
 * per-UUID baseline stored in behavioral_baseline.yml. The record methods add to a player's
 * SessionData in currentSessions only between onPlayerJoin and onPlayerQuit or cleanup. CPS and
 * accuracy samples are also scored against the stored baseline, and repeated outliers raise a
 * ProfileShift alert. Baselines are loaded once at construction, and each merge updates the
 * in-memory map and the YAML tree, then writes the file. A timer also merges every session with
 * enough data each minute and gives it a fresh window.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SessionTracker {

    private final Main plugin;
    /**
     * Every baseline held here has at least 10 samples: loaded ones are filtered, and merged ones
     * come from sessions whose cps or rotation list alone holds 10 or more.
     */
    private final Map<UUID, BehavioralBaseline> baselines;
    /**
     * An entry exists only from join until quit or cleanup, and record calls for a player with no
     * entry are dropped.
     */
    private final Map<UUID, SessionData> currentSessions;
    private final File dataFile;
    /**
     * In-memory YAML tree of the whole file. Each save writes the entire tree back, including
     * entries that were never loaded into baselines.
     */
    private FileConfiguration dataConfig;

    /**
     * Distance from the baseline mean, measured in baseline standard deviations, beyond which a
     * sample counts as an outlier.
     */
    private static final double Z_SCORE_THRESHOLD = 3.0;
    private static final int MIN_SAMPLES_FOR_BASELINE = 10;
    private static final long BASELINE_UPDATE_INTERVAL = 60000L;

    public SessionTracker(Main plugin) {
        this.plugin = plugin;
        this.baselines = new ConcurrentHashMap<>();
        this.currentSessions = new ConcurrentHashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "behavioral_baseline.yml");
        loadBaselines();
        startPeriodicSave();
    }

    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A previous session object for the same UUID is replaced here without being merged.
        currentSessions.put(uuid, new SessionData());

        BehavioralBaseline baseline;
        // Only logs. Checks read the baseline from the map on every sample, so nothing else is
        // prepared here.
        if ((baseline = baselines.get(uuid)) != null && baseline.hasEnoughData()) {
            plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
        }
    }

    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        SessionData session;

        // Removing first means a later cleanup for the same UUID finds nothing, so a session is
        // merged at most once.
        if ((session = currentSessions.remove(uuid)) != null && session.hasEnoughData()) {
            updateBaseline(uuid, session);
        }
    }

    public void recordCpsSample(Player player, int cps) {
        SessionData session;
        if ((session = currentSessions.get(player.getUniqueId())) != null) {
            session.addCpsSample(cps);
            // Rotation and movement samples are stored for the baseline but not scored live; only
            // cps and accuracy go through checkProfileShift.
            checkProfileShift(player, "cps", cps);
        }
    }

    public void recordRotationSample(Player player, float avgYaw, float avgPitch) {
        SessionData session;
        if ((session = currentSessions.get(player.getUniqueId())) != null) {
            session.addRotationSample(avgYaw, avgPitch);
        }
    }

    public void recordMoveSample(Player player, double distance) {
        SessionData session;
        if ((session = currentSessions.get(player.getUniqueId())) != null) {
            session.addMoveSample(distance);
        }
    }

    public void recordAccuracySample(Player player, double accuracy) {
        SessionData session;
        if ((session = currentSessions.get(player.getUniqueId())) != null) {
            session.addAccuracySample(accuracy);
            checkProfileShift(player, "accuracy", accuracy);
        }
    }

    /**
     * Scores one sample against the stored baseline and builds up a per-metric buffer in the
     * player's data. Once that buffer exceeds 5, an alert is sent and the buffer is set to 2.0
     * rather than cleared.
     */
    private void checkProfileShift(Player player, String metric, double value) {
        UUID uuid = player.getUniqueId();
        BehavioralBaseline baseline;

        // No scoring happens until a baseline exists. The first one appears after the player's
        // first quit, cleanup or periodic merge with enough data, so it can start mid-session.
        if ((baseline = baselines.get(uuid)) == null || !baseline.hasEnoughData()) {
            return;
        }

        PlayerData data;
        // Samples taken while the player data reports lag spikes or a mobile client are not
        // scored, though they were already added to the session window.
        if ((data = plugin.getData(player)) == null || data.isLagSpiking() || data.isMobile()) {
            return;
        }

        double zScore;
        // Example: a baseline avgCps of 6 with variance 4 gives a deviation of 2, so a sample of
        // 13 scores 3.5 and counts. A sample of 12 scores exactly 3.0 and does not, since the test
        // is strictly greater.
        if ((zScore = calculateZScore(value, baseline, metric)) > Z_SCORE_THRESHOLD) {
            String bufferKey = "ProfileShift_" + metric;
            data.incrementBuffer(bufferKey, 1.0);

            if (data.getBuffer(bufferKey) > 5.0) {
                double baseAvg = getBaselineValue(baseline, metric);
                plugin.sendAlert(player, "ProfileShift",
                    String.format("suspected behavior change: %s (current=%.1f baseline=%.1f z=%.1f)",
                        metric, value, baseAvg, zScore), null);
                data.setBuffer(bufferKey, 2.0);
            }
        }
    }

    /**
     * Mean and deviation come from the same metric switches, so an unrecognised metric gets mean 0
     * and deviation 1 and scores its own absolute value.
     */
    private double calculateZScore(double value, BehavioralBaseline baseline, String metric) {
        double baseAvg = getBaselineValue(baseline, metric);
        double baseStdDev;

        // Floor the deviation to avoid dividing by (near) zero
        if ((baseStdDev = getBaselineStdDev(baseline, metric)) < 0.001) {
            // With zero variance, any difference above 0.003 now scores more than the threshold of
            // 3.
            baseStdDev = 0.001;
        }

        return Math.abs(value - baseAvg) / baseStdDev;
    }

    private double getBaselineValue(BehavioralBaseline baseline, String metric) {
        return switch (metric) {
            case "cps" -> baseline.getAvgCps();
            case "rotation" -> baseline.getAvgRotation();
            case "accuracy" -> baseline.getAvgAccuracy();
            default -> 0.0;
        };
    }

    /**
     * Baselines store variances, so the deviation used for scoring is their square root.
     */
    private double getBaselineStdDev(BehavioralBaseline baseline, String metric) {
        return switch (metric) {
            case "cps" -> Math.sqrt(baseline.getCpsVariance());
            case "rotation" -> Math.sqrt(baseline.getRotationVariance());
            case "accuracy" -> Math.sqrt(baseline.getAccuracyVariance());
            default -> 1.0;
        };
    }

    /**
     * The result replaces the map entry and is written to disk straight away. If the write fails,
     * only a warning is logged and the in-memory baseline stays updated.
     */
    private void updateBaseline(UUID uuid, SessionData session) {
        BehavioralBaseline existing;
        BehavioralBaseline updated;

        if ((existing = baselines.get(uuid)) != null) {
            updated = BehavioralBaseline.merge(existing, session);
        } else {
            updated = BehavioralBaseline.fromSession(session);
        }

        baselines.put(uuid, updated);
        saveBaseline(uuid, updated);
    }

    private void loadBaselines() {
        // A missing file is created empty so the load below has something to read. If creation
        // fails, dataConfig stays unset and no baselines are loaded.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create behavioral baseline file");
                return;
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Top-level keys are read as UUID strings, and any key that UUID.fromString rejects is
        // skipped silently.
        for (String key : dataConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                BehavioralBaseline baseline;
                // Entries with fewer than 10 samples, including those with no samples key (default
                // 0), stay in the file but are not used for scoring.
                if ((baseline = BehavioralBaseline.fromConfig(dataConfig, key)).hasEnoughData()) {
                    baselines.put(uuid, baseline);
                }
            } catch (IllegalArgumentException e) {}
        }
    }

    private void saveBaseline(UUID uuid, BehavioralBaseline baseline) {
        String path = uuid.toString();
        // These key names must match the ones fromConfig reads; lastUpdate is written but
        // fromConfig does not read it.
        dataConfig.set(path + ".avgCps", baseline.getAvgCps());
        dataConfig.set(path + ".cpsVariance", baseline.getCpsVariance());
        dataConfig.set(path + ".avgRotation", baseline.getAvgRotation());
        dataConfig.set(path + ".rotationVariance", baseline.getRotationVariance());
        dataConfig.set(path + ".moveVariance", baseline.getMoveVariance());
        dataConfig.set(path + ".avgAccuracy", baseline.getAvgAccuracy());
        dataConfig.set(path + ".accuracyVariance", baseline.getAccuracyVariance());
        dataConfig.set(path + ".samples", baseline.getSampleCount());
        dataConfig.set(path + ".lastUpdate", System.currentTimeMillis());

        try {
            // Every call saves the whole tree, so each quit, cleanup and periodic merge triggers a
            // full file write.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save behavioral baseline");
        }
    }

    /**
     * Runs on the main thread every 1200 ticks, which is 60 s at 20 ticks per second. The first
     * run comes after the same delay.
     */
    private void startPeriodicSave() {
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Map.Entry<UUID, SessionData> entry : currentSessions.entrySet()) {
                SessionData session;
                // Sessions with fewer than 10 cps and fewer than 10 rotation samples keep
                // accumulating until a later run or until the player leaves.
                if ((session = entry.getValue()).hasEnoughData()) {
                    updateBaseline(entry.getKey(), session);
                    // Putting into a ConcurrentHashMap while iterating it is allowed. The fresh
                    // window keeps samples that were just merged from being merged again at quit.
                    currentSessions.put(entry.getKey(), new SessionData());
                }
            }
        }, 20 * 60, 20 * 60);
    }

    public BehavioralBaseline getBaseline(UUID uuid) {
        return baselines.get(uuid);
    }

    public SessionData getCurrentSession(UUID uuid) {
        return currentSessions.get(uuid);
    }

    /**
     * Does the same merge as onPlayerQuit, and whichever runs first removes the session, so
     * calling both merges only once.
     */
    public void cleanup(UUID uuid) {
        SessionData data;
        if ((data = currentSessions.remove(uuid)) != null && data.hasEnoughData()) {
            updateBaseline(uuid, data);
        }
    }

    /**
     * Snapshot of one player's long-term averages and variances. The fields are final, so every
     * update builds a new instance.
     */
    public static class BehavioralBaseline {
        private final double avgCps;
        private final double cpsVariance;
        private final double avgRotation;
        private final double rotationVariance;
        private final double moveVariance;
        private final double avgAccuracy;
        private final double accuracyVariance;
        private final int sampleCount;

        public BehavioralBaseline(double avgCps, double cpsVariance, double avgRotation, 
                                  double rotationVariance, double moveVariance,
                                  double avgAccuracy, double accuracyVariance, int sampleCount) {
            this.avgCps = avgCps;
            this.cpsVariance = cpsVariance;
            this.avgRotation = avgRotation;
            this.rotationVariance = rotationVariance;
            this.moveVariance = moveVariance;
            this.avgAccuracy = avgAccuracy;
            this.accuracyVariance = accuracyVariance;
            this.sampleCount = sampleCount;
        }

        /**
         * Uses the same threshold of 10 as SessionData.hasEnoughData, but counts the combined
         * total of all metric samples.
         */
        public boolean hasEnoughData() {
            return sampleCount >= 10;
        }

        /**
         * sampleCount is the sum of all four sample lists, so a session with 10 cps samples and
         * nothing else yields a baseline of 10. With no accuracy samples, the variance is set to
         * 0.05, the same as the fromConfig default.
         */
        public static BehavioralBaseline fromSession(SessionData session) {
            return new BehavioralBaseline(
                session.getAvgCps(), session.getCpsVariance(),
                session.getAvgRotation(), session.getRotationVariance(),
                session.getMoveVariance(),
                session.getAvgAccuracy(), session.accuracySamples.isEmpty() ? 0.05 : session.getAccuracyVariance(),
                session.getTotalSamples()
            );
        }

        // Weighted average of the stored baseline and the session, weighted by sample counts
        public static BehavioralBaseline merge(BehavioralBaseline base, SessionData session) {
            int newSamples;
            // Example: a stored baseline of 90 samples with avgCps 6 merged with a 10-sample
            // session averaging 10 gives weights 0.9 and 0.1, and a new avgCps of 6.4 over 100
            // samples. Callers merge only sessions holding at least 10 samples, so totalSamples is
            // never zero.
            int totalSamples = base.sampleCount + (newSamples = session.getTotalSamples());
            double baseWeight = (double) base.sampleCount / totalSamples;
            double sessionWeight = (double) newSamples / totalSamples;

            // The weights count samples of all metrics, so a metric with no session samples still
            // contributes its getter's fallback (6.0 cps, 0.0 rotation, 0.7 accuracy) at the full
            // session weight.
            double mergedCps = base.avgCps * baseWeight + session.getAvgCps() * sessionWeight;
            // Variances are combined with the same weights as the means; the spread between the
            // two means is not added in.
            double mergedCpsVar = base.cpsVariance * baseWeight + session.getCpsVariance() * sessionWeight;
            double mergedRot = base.avgRotation * baseWeight + session.getAvgRotation() * sessionWeight;
            double mergedRotVar = base.rotationVariance * baseWeight + session.getRotationVariance() * sessionWeight;
            double mergedMove = base.moveVariance * baseWeight + session.getMoveVariance() * sessionWeight;
            double mergedAcc = base.avgAccuracy * baseWeight + session.getAvgAccuracy() * sessionWeight;
            double mergedAccVar = base.accuracyVariance * baseWeight + session.getAccuracyVariance() * sessionWeight;

            return new BehavioralBaseline(mergedCps, mergedCpsVar, mergedRot, mergedRotVar, 
                                         mergedMove, mergedAcc, mergedAccVar, totalSamples);
        }

        /**
         * Each field falls back to its own default when its key is absent. path is the UUID string
         * that saveBaseline uses as the top-level key.
         */
        public static BehavioralBaseline fromConfig(org.bukkit.configuration.file.FileConfiguration config, String path) {
            return new BehavioralBaseline(
                config.getDouble(path + ".avgCps", 6.0),
                config.getDouble(path + ".cpsVariance", 4.0),
                config.getDouble(path + ".avgRotation", 15.0),
                config.getDouble(path + ".rotationVariance", 25.0),
                config.getDouble(path + ".moveVariance", 0.1),
                config.getDouble(path + ".avgAccuracy", 0.7),
                config.getDouble(path + ".accuracyVariance", 0.05),
                config.getInt(path + ".samples", 0)
            );
        }

        public double getAvgCps() { return avgCps; }
        public double getCpsVariance() { return cpsVariance; }
        public double getAvgRotation() { return avgRotation; }
        public double getRotationVariance() { return rotationVariance; }
        public double getMoveVariance() { return moveVariance; }
        public double getAvgAccuracy() { return avgAccuracy; }
        public double getAccuracyVariance() { return accuracyVariance; }
        public int getSampleCount() { return sampleCount; }
    }

    /**
     * Rolling sample windows for the current session. Cps, rotation and movement keep the newest
     * 100 values and accuracy the newest 50, dropping the oldest on overflow.
     */
    public static class SessionData {
        private final List<Integer> cpsSamples = new java.util.ArrayList<>();
        private final List<Double> yawDeltas = new java.util.ArrayList<>();
        private final List<Double> pitchDeltas = new java.util.ArrayList<>();
        private final List<Double> moveDistances = new java.util.ArrayList<>();
        private final List<Double> accuracySamples = new java.util.ArrayList<>();

        public void addCpsSample(int cps) {
            cpsSamples.add(cps);
            if (cpsSamples.size() > 100) cpsSamples.remove(0);
        }

        public void addRotationSample(float yaw, float pitch) {
            // Yaw and pitch are added and trimmed together, so index i in both lists comes from
            // the same sample.
            yawDeltas.add((double) yaw);
            pitchDeltas.add((double) pitch);
            if (yawDeltas.size() > 100) {
                yawDeltas.remove(0);
                pitchDeltas.remove(0);
            }
        }

        public void addMoveSample(double distance) {
            moveDistances.add(distance);
            if (moveDistances.size() > 100) moveDistances.remove(0);
        }

        public void addAccuracySample(double accuracy) {
            accuracySamples.add(accuracy);
            if (accuracySamples.size() > 50) accuracySamples.remove(0);
        }

        /**
         * Only the cps or rotation counts decide this, so movement and accuracy samples alone
         * never make a session eligible for merging.
         */
        public boolean hasEnoughData() {
            return cpsSamples.size() >= 10 || yawDeltas.size() >= 10;
        }

        public double getAvgCps() {
            // Falls back to 6.0 cps when empty, the same default fromConfig uses.
            return cpsSamples.stream().mapToInt(Integer::intValue).average().orElse(6.0);
        }

        public double getCpsVariance() {
            double[] cps = cpsSamples.stream().mapToDouble(Integer::doubleValue).toArray();
            return calculateVariance(cps);
        }

        public double getAvgRotation() {
            double avgYaw = yawDeltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
            double avgPitch = pitchDeltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
            // Signed averages are used, so positive and negative values can cancel; a yaw mean of
            // 4 and a pitch mean of -2 give 1.0.
            return (avgYaw + avgPitch) / 2.0;
        }

        public double getRotationVariance() {
            double[] yaw = yawDeltas.stream().mapToDouble(Double::doubleValue).toArray();
            double[] pitch = pitchDeltas.stream().mapToDouble(Double::doubleValue).toArray();
            // Returns the mean of the two separate variances, not the variance of the combined
            // samples.
            return (calculateVariance(yaw) + calculateVariance(pitch)) / 2.0;
        }

        public double getMoveVariance() {
            double[] moves = moveDistances.stream().mapToDouble(Double::doubleValue).toArray();
            return calculateVariance(moves);
        }

        public double getAvgAccuracy() {
            return accuracySamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.7);
        }

        public double getAccuracyVariance() {
            double[] acc = accuracySamples.stream().mapToDouble(Double::doubleValue).toArray();
            return calculateVariance(acc);
        }

        public int getTotalSamples() {
            // pitchDeltas is left out because it always has the same size as yawDeltas; the total
            // is capped at 100 + 100 + 100 + 50 = 350.
            return cpsSamples.size() + yawDeltas.size() + moveDistances.size() + accuracySamples.size();
        }

        private double calculateVariance(double[] values) {
            return com.alpha.novaac.util.MathUtil.variance(values);
        }
    }
}
