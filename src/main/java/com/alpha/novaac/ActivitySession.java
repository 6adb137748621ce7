/*
 * Keeps bounded rolling windows of one player's per-event measurements and reduces them to
 * averages and variances. Each add method appends a sample and drops the oldest once its list
 * passes its cap, so a session's memory stays fixed. Averages fall back to fixed defaults on an
 * empty list, and variances hand the raw values to Statistics.variance. BehaviorBaseline reads
 * every summary method when it builds or merges a baseline.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks activity samples for a player during a session
 */
public class ActivitySession {
    
    private final List<Integer> cps = new ArrayList<>();
    private final List<Double> yawSamples = new ArrayList<>();
    private final List<Double> pitchSamples = new ArrayList<>();
    private final List<Double> moveSamples = new ArrayList<>();
    private final List<Double> accuracySamples = new ArrayList<>();
    private final List<Long> placeIntervals = new ArrayList<>();
    private final List<Long> breakDeltas = new ArrayList<>();
    
    public void addCps(int value) {
        cps.add(value);
        // Cap of 100: the 101st value removes index 0, keeping the newest 100.
        if (cps.size() > 100) cps.remove(0);
    }
    
    public void addRotation(float yaw, float pitch) {
        yawSamples.add((double) yaw);
        pitchSamples.add((double) pitch);
        // Only this method touches the yaw and pitch lists, and it grows and trims them together,
        // so checking one size keeps both aligned by index.
        if (yawSamples.size() > 100) {
            yawSamples.remove(0);
            pitchSamples.remove(0);
        }
    }
    
    public void addMove(double distance) {
        moveSamples.add(distance);
        if (moveSamples.size() > 100) moveSamples.remove(0);
    }
    
    public void addAccuracy(double accuracy) {
        accuracySamples.add(accuracy);
        // Accuracy keeps a shorter window of 50 samples.
        if (accuracySamples.size() > 50) accuracySamples.remove(0);
    }
    
    public void addPlaceInterval(long interval) {
        placeIntervals.add(interval);
        if (placeIntervals.size() > 100) placeIntervals.remove(0);
    }
    
    public void addBreakDelta(long delta) {
        breakDeltas.add(delta);
        if (breakDeltas.size() > 100) breakDeltas.remove(0);
    }
    
    public boolean hasEnoughSamples() {
        // True when any one of these four lists reaches 10; move and accuracy samples alone never
        // qualify.
        return cps.size() >= 10 || yawSamples.size() >= 10 || placeIntervals.size() >= 10 || breakDeltas.size() >= 10;
    }
    
    public double averageCps() {
        // An empty list yields 6.0 rather than zero, the same default BehaviorBaseline.load uses.
        return cps.stream().mapToInt(Integer::intValue).average().orElse(6.0);
    }
    
    public double cpsVariance() {
        return Statistics.variance(cps.stream().mapToDouble(Integer::doubleValue).toArray());
    }
    
    public double averageRotation() {
        // Mean of the yaw average and the pitch average, each 0.0 when empty; yaw 20 and pitch 10
        // give 15.
        return (yawSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0)
                + pitchSamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.0)) / 2.0;
    }
    
    public double rotationVariance() {
        return (Statistics.variance(yawSamples.stream().mapToDouble(Double::doubleValue).toArray())
                + Statistics.variance(pitchSamples.stream().mapToDouble(Double::doubleValue).toArray())) / 2.0;
    }
    
    public double moveVariance() {
        return Statistics.variance(moveSamples.stream().mapToDouble(Double::doubleValue).toArray());
    }
    
    public double averageAccuracy() {
        return accuracySamples.stream().mapToDouble(Double::doubleValue).average().orElse(0.7);
    }
    
    public double accuracyVariance() {
        return Statistics.variance(accuracySamples.stream().mapToDouble(Double::doubleValue).toArray());
    }
    
    public double averagePlaceInterval() {
        return placeIntervals.stream().mapToLong(Long::longValue).average().orElse(150.0);
    }
    
    public double placeIntervalVariance() {
        return Statistics.variance(placeIntervals);
    }
    
    public double averageBreakDelta() {
        return breakDeltas.stream().mapToLong(Long::longValue).average().orElse(250.0);
    }
    
    public double breakDeltaVariance() {
        return Statistics.variance(breakDeltas);
    }
    
    public int size() {
        // Sum of sample counts, used as the baseline's weight; pitch is left out, so each rotation
        // counts once. For example, 100 clicks and 40 rotations give 140.
        return cps.size() + yawSamples.size() + moveSamples.size() 
                + accuracySamples.size() + placeIntervals.size() + breakDeltas.size();
    }
}
