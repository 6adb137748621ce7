/*
 * Holds an immutable snapshot of a player's summary statistics, each a mean or variance of one
 * kind of measurement, plus the sample count behind them. Snapshots come from three places: a
 * finished ActivitySession, a weighted blend of an older snapshot with a new session, or stored
 * YAML keys with a default for any missing value. The count decides isReliable, which gates
 * whether BehaviorBaselineManager keeps and scores against the snapshot.
 */
package com.alpha.novaac;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Represents a player's behavioral baseline
 * Used to detect unusual activity patterns
 */
public class BehaviorBaseline {
    
    private final double avgCps;
    private final double cpsVariance;
    private final double avgRotation;
    private final double rotationVariance;
    private final double moveVariance;
    private final double avgAccuracy;
    private final double accuracyVariance;
    private final double avgPlaceInterval;
    private final double placeIntervalVariance;
    private final double avgBreakDelta;
    private final double breakDeltaVariance;
    /**
     * Total samples behind these values, taken from ActivitySession.size or the sum of merged
     * counts; it is the weight used in merge.
     */
    private final int samples;
    
    /**
     * Snapshots backed by fewer than 10 samples report themselves unreliable.
     */
    private static final int minSamples = 10;
    
    public BehaviorBaseline(double avgCps, double cpsVariance, double avgRotation, double rotationVariance,
                           double moveVariance, double avgAccuracy, double accuracyVariance,
                           double avgPlaceInterval, double placeIntervalVariance,
                           double avgBreakDelta, double breakDeltaVariance, int samples) {
        this.avgCps = avgCps;
        this.cpsVariance = cpsVariance;
        this.avgRotation = avgRotation;
        this.rotationVariance = rotationVariance;
        this.moveVariance = moveVariance;
        this.avgAccuracy = avgAccuracy;
        this.accuracyVariance = accuracyVariance;
        this.avgPlaceInterval = avgPlaceInterval;
        this.placeIntervalVariance = placeIntervalVariance;
        this.avgBreakDelta = avgBreakDelta;
        this.breakDeltaVariance = breakDeltaVariance;
        this.samples = samples;
    }
    
    public boolean isReliable() {
        return samples >= minSamples;
    }
    
    /**
     * Copies each session summary as is, so an empty list contributes its default, such as 6.0 for
     * clicks.
     */
    public static BehaviorBaseline fromSession(ActivitySession session) {
        return new BehaviorBaseline(
            session.averageCps(),
            session.cpsVariance(),
            session.averageRotation(),
            session.rotationVariance(),
            session.moveVariance(),
            session.averageAccuracy(),
            session.accuracyVariance(),
            session.averagePlaceInterval(),
            session.placeIntervalVariance(),
            session.averageBreakDelta(),
            session.breakDeltaVariance(),
            session.size()
        );
    }
    
    /**
     * Blends each stored value with the session's in proportion to sample counts. Example: 90
     * stored samples and a session of 30 give combined 120 and weights 0.75 and 0.25, so click
     * averages of 6 and 10 merge to 7. Variances are blended the same linear way.
     * BehaviorBaselineManager calls this only after hasEnoughSamples and keeps only baselines with
     * at least 10 samples, so the divisor is positive.
     */
    public static BehaviorBaseline merge(BehaviorBaseline a, ActivitySession b) {
        int combined = a.samples + b.size();
        double wa = (double) a.samples / combined;
        double wb = (double) b.size() / combined;
        
        return new BehaviorBaseline(
            a.avgCps * wa + b.averageCps() * wb,
            a.cpsVariance * wa + b.cpsVariance() * wb,
            a.avgRotation * wa + b.averageRotation() * wb,
            a.rotationVariance * wa + b.rotationVariance() * wb,
            a.moveVariance * wa + b.moveVariance() * wb,
            a.avgAccuracy * wa + b.averageAccuracy() * wb,
            a.accuracyVariance * wa + b.accuracyVariance() * wb,
            a.avgPlaceInterval * wa + b.averagePlaceInterval() * wb,
            a.placeIntervalVariance * wa + b.placeIntervalVariance() * wb,
            a.avgBreakDelta * wa + b.averageBreakDelta() * wb,
            a.breakDeltaVariance * wa + b.breakDeltaVariance() * wb,
            combined
        );
    }
    
    /**
     * Reads each field under key, substituting a default where it is missing; samples defaults to
     * 0, so an entry without a count is unreliable and loadBaselines drops it.
     */
    public static BehaviorBaseline load(FileConfiguration config, String key) {
        return new BehaviorBaseline(
            config.getDouble(key + ".avgCps", 6.0),
            config.getDouble(key + ".cpsVariance", 4.0),
            config.getDouble(key + ".avgRotation", 15.0),
            config.getDouble(key + ".rotationVariance", 25.0),
            config.getDouble(key + ".moveVariance", 0.1),
            config.getDouble(key + ".avgAccuracy", 0.7),
            config.getDouble(key + ".accuracyVariance", 0.05),
            config.getDouble(key + ".avgPlaceInterval", 150.0),
            config.getDouble(key + ".placeIntervalVariance", 400.0),
            config.getDouble(key + ".avgBreakDelta", 250.0),
            config.getDouble(key + ".breakDeltaVariance", 900.0),
            config.getInt(key + ".samples", 0)
        );
    }
    
    public double getAvgCps() { return avgCps; }
    public double getCpsVariance() { return cpsVariance; }
    public double getAvgRotation() { return avgRotation; }
    public double getRotationVariance() { return rotationVariance; }
    public double getMoveVariance() { return moveVariance; }
    public double getAvgAccuracy() { return avgAccuracy; }
    public double getAccuracyVariance() { return accuracyVariance; }
    public double getAvgPlaceInterval() { return avgPlaceInterval; }
    public double getPlaceIntervalVariance() { return placeIntervalVariance; }
    public double getAvgBreakDelta() { return avgBreakDelta; }
    public double getBreakDeltaVariance() { return breakDeltaVariance; }
    public int getSamples() { return samples; }
}
