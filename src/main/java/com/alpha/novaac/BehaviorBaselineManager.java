/*
 * Learns each player's usual behaviour across visits and flags readings that stray far from it. A
 * join opens a fresh ActivitySession, the record methods feed it, and a quit or removeSession
 * folds it into the stored BehaviorBaseline, which is written straight to behavioral_baseline.yml.
 * Four record methods also score the new value against the stored baseline as a z-score and raise
 * or decay a per-type weight on the PlayerData, flagging through the plugin once that weight grows
 * large. Both maps are concurrent, and loading and saving share one config object under the
 * manager's lock.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tracks player behavior baselines and detects deviations from normal patterns
 */
public class BehaviorBaselineManager {
    
    private final Main plugin;
    /**
     * Loading keeps only baselines with at least 10 samples; merged ones are stored regardless.
     */
    private final Map<UUID, BehaviorBaseline> baselines;
    /**
     * One session per online player, replaced on each join; record methods ignore players without
     * one.
     */
    private final Map<UUID, ActivitySession> sessions;
    private final File baselineFile;
    /**
     * Loaded once in the constructor, then updated in memory by each save, so every write carries
     * all players' entries.
     */
    private FileConfiguration config;
    
    // Shift detection thresholds
    private static final double zThreshold = 6.00;
    private static final int minSamples = 10;
    
    public BehaviorBaselineManager(Main plugin) {
        this.plugin = plugin;
        this.baselines = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        this.baselineFile = new File(plugin.getDataFolder(), "behavioral_baseline.yml");
        // Stored baselines are read before any join can look them up.
        loadBaselines();
    }
    
    public void onJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // Any earlier session for this UUID is discarded without merging.
        sessions.put(uuid, new ActivitySession());
        
        BehaviorBaseline baseline = baselines.get(uuid);
        if (baseline != null && baseline.isReliable()) {
            plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
        }
    }
    
    public void onQuit(Player player) {
        UUID uuid = player.getUniqueId();
        ActivitySession session = sessions.remove(uuid);
        
        // Sessions with too few samples are dropped, so brief visits never change the baseline.
        if (session != null && session.hasEnoughSamples()) {
            mergeSession(uuid, session);
        }
    }
    
    public void recordCps(Player player, int cps) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addCps(cps);
            // The value joins the session before scoring, yet the score compares it only with the
            // stored baseline from earlier sessions.
            checkShift(player, "cps", cps);
        }
    }
    
    public void recordRotation(Player player, float yaw, float pitch) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            // Rotation and movement feed the baseline but are never scored.
            session.addRotation(yaw, pitch);
        }
    }
    
    public void recordMove(Player player, double distance) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addMove(distance);
        }
    }
    
    public void recordAccuracy(Player player, double accuracy) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addAccuracy(accuracy);
            checkShift(player, "accuracy", accuracy);
        }
    }
    
    public void recordPlaceInterval(Player player, long interval) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addPlaceInterval(interval);
            checkShift(player, "placeinterval", interval);
        }
    }
    
    public void recordBreakDelta(Player player, long delta) {
        ActivitySession session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addBreakDelta(delta);
            checkShift(player, "breakdelta", delta);
        }
    }
    
    /**
     * Scores one new value and adjusts the ProfileShift_ weight for its type. Scoring needs,
     * checked in this order, a reliable stored baseline, a current session with enough samples,
     * and player data that is present and not exempt.
     */
    private void checkShift(Player player, String type, double value) {
        UUID uuid = player.getUniqueId();
        BehaviorBaseline baseline = baselines.get(uuid);
        if (baseline == null || !baseline.isReliable()) return;
        
        ActivitySession session = sessions.get(uuid);
        if (session == null || !session.hasEnoughSamples()) return;
        
        // Skip CPS checks for slow players
        if ("cps".equals(type) && baseline.getAvgCps() < 2.0) return;
        
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.violationLevels() || data.isExempt()) return;
        
        double zScore = zScore(value, baseline, type);
        
        // Example: a baseline of 6 clicks with variance 4 has deviation 2, so a reading of 20
        // gives z = 7 and counts as anomalous, while 14 gives z = 4 and decays the weight.
        if (zScore > zThreshold) {
            // Anomalous behavior detected
            data.recordSignal("profile-shift-" + type, Math.min(2.0, zScore / zThreshold), System.currentTimeMillis());
            data.addWeight("ProfileShift_" + type, 0.35);
            
            // Once the weight passes 12 the player is flagged and 4 is taken back off, so
            // continued anomalies can flag again later rather than on every sample.
            if (data.getWeight("ProfileShift_" + type) > 12.0) {
                double baselineValue = baselineMean(baseline, type);
                plugin.handleFlag(player, "ProfileShift", 
                    String.format("suspected behavior change: %s (current=%.1f baseline=%.1f z=%.1f)",
                        type, value, baselineValue, zScore), null);
                data.reduceWeight("ProfileShift_" + type, 4.0);
            }
        } else {
            // Normal behavior - decay suspicion
            data.decayWeight("ProfileShift_" + type, 0.25);
        }
    }
    
    private double zScore(double value, BehaviorBaseline baseline, String type) {
        double mean = baselineMean(baseline, type);
        double deviation = baselineDeviation(baseline, type);
        
        // The floor stops a zero variance dividing by zero; with it, a value just 0.01 from the
        // mean already scores 10.
        if (deviation < 0.001) deviation = 0.001;
        
        return Math.abs(value - mean) / deviation;
    }
    
    private double baselineMean(BehaviorBaseline baseline, String type) {
        return switch (type) {
            case "cps" -> baseline.getAvgCps();
            case "rotation" -> baseline.getAvgRotation();
            case "accuracy" -> baseline.getAvgAccuracy();
            case "placeinterval" -> baseline.getAvgPlaceInterval();
            case "breakdelta" -> baseline.getAvgBreakDelta();
            // Unknown types give mean 0 and deviation 1, so their score is the value's absolute
            // size.
            default -> 0.0;
        };
    }
    
    private double baselineDeviation(BehaviorBaseline baseline, String type) {
        return switch (type) {
            case "cps" -> Math.sqrt(baseline.getCpsVariance());
            case "rotation" -> Math.sqrt(baseline.getRotationVariance());
            case "accuracy" -> Math.sqrt(baseline.getAccuracyVariance());
            case "placeinterval" -> Math.sqrt(baseline.getPlaceIntervalVariance());
            case "breakdelta" -> Math.sqrt(baseline.getBreakDeltaVariance());
            default -> 1.0;
        };
    }
    
    /**
     * Starts a new baseline from the session when none exists, otherwise blends the two, then
     * writes the result at once.
     */
    private void mergeSession(UUID uuid, ActivitySession session) {
        BehaviorBaseline existing = baselines.get(uuid);
        BehaviorBaseline merged;
        
        if (existing != null) {
            merged = BehaviorBaseline.merge(existing, session);
        } else {
            merged = BehaviorBaseline.fromSession(session);
        }
        
        baselines.put(uuid, merged);
        saveBaseline(uuid, merged);
    }
    
    private synchronized void loadBaselines() {
        // If the file cannot be created, loading stops early and no baselines are read.
        if (!baselineFile.exists()) {
            try {
                baselineFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to create behavioral baseline file");
                return;
            }
        }
        
        config = YamlConfiguration.loadConfiguration(baselineFile);
        
        for (String key : config.getKeys(false)) {
            try {
                // Top-level keys that are not UUIDs throw here and are skipped.
                UUID uuid = UUID.fromString(key);
                BehaviorBaseline baseline = BehaviorBaseline.load(config, key);
                if (baseline.isReliable()) {
                    baselines.put(uuid, baseline);
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid UUID, skip
            }
        }
    }
    
    private synchronized void saveBaseline(UUID uuid, BehaviorBaseline baseline) {
        String key = uuid.toString();
        config.set(key + ".avgCps", baseline.getAvgCps());
        config.set(key + ".cpsVariance", baseline.getCpsVariance());
        config.set(key + ".avgRotation", baseline.getAvgRotation());
        config.set(key + ".rotationVariance", baseline.getRotationVariance());
        config.set(key + ".moveVariance", baseline.getMoveVariance());
        config.set(key + ".avgAccuracy", baseline.getAvgAccuracy());
        config.set(key + ".accuracyVariance", baseline.getAccuracyVariance());
        config.set(key + ".avgPlaceInterval", baseline.getAvgPlaceInterval());
        config.set(key + ".placeIntervalVariance", baseline.getPlaceIntervalVariance());
        config.set(key + ".avgBreakDelta", baseline.getAvgBreakDelta());
        config.set(key + ".breakDeltaVariance", baseline.getBreakDeltaVariance());
        config.set(key + ".samples", baseline.getSamples());
        config.set(key + ".lastUpdate", System.currentTimeMillis());
        
        try {
            // Rewrites the whole file on each merge; a failed save still leaves the in-memory
            // baseline updated.
            config.save(baselineFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save behavioral baseline");
        }
    }
    
    public BehaviorBaseline getBaseline(UUID uuid) {
        return baselines.get(uuid);
    }
    
    public ActivitySession getSession(UUID uuid) {
        return sessions.get(uuid);
    }
    
    /**
     * Same merge-or-drop step as onQuit, for callers that hold only the UUID.
     */
    public void removeSession(UUID uuid) {
        ActivitySession session = sessions.remove(uuid);
        if (session != null && session.hasEnoughSamples()) {
            mergeSession(uuid, session);
        }
    }
}
