/*
 * Keeps rolling windows of the last 20 sprint flags, vertical deltas and jump flags, and reports
 * whether each window looks consistent. Each record call appends one value and evicts the oldest
 * once a window exceeds 20 entries. The timestamps passed to the record methods are not stored.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

class MovementHistory {
    private final Deque<Boolean> sprintHistory = new ArrayDeque<>();
    private final Deque<Double> speedHistory = new ArrayDeque<>();
    private final Deque<Boolean> jumpHistory = new ArrayDeque<>();
    private long lastUpdate = 0;
    private static final int MAX_SAMPLES = 20;

    public void recordSprint(boolean sprinting, long positionTimestamp) {
        sprintHistory.addLast(sprinting);
        while (sprintHistory.size() > MAX_SAMPLES) sprintHistory.removeFirst();
    }

    public void recordSpeed(double speed, long positionTimestamp) {
        speedHistory.addLast(speed);
        while (speedHistory.size() > MAX_SAMPLES) speedHistory.removeFirst();
    }

    public void recordJump(boolean jumping, long positionTimestamp) {
        jumpHistory.addLast(jumping);
        while (jumpHistory.size() > MAX_SAMPLES) jumpHistory.removeFirst();
    }

    public boolean hasEnoughSamples() {
        // The jump window is not checked here, though the listener records all three windows
        // together.
        return sprintHistory.size() >= 10 && speedHistory.size() >= 10;
    }

    public boolean isSprintingConsistently() {
        if (sprintHistory.size() < 10) return false;
        int sprintCount = 0;
        for (boolean s : sprintHistory) if (s) sprintCount++;
        double ratio = (double) sprintCount / sprintHistory.size();
        // True when the player is mostly sprinting or mostly not. With 20 samples, 15 sprinting
        // gives 0.75 (true) and 10 gives 0.5 (false).
        return ratio > 0.7 || ratio < 0.3;
    }

    public boolean isSteadySpeedOscillation() {
        if (speedHistory.size() < 10) return false;
        double mean = 0;
        for (double s : speedHistory) mean += s;
        mean /= speedHistory.size();
        // Requires the vertical deltas to average close to zero.
        if (Math.abs(mean) > 0.05) return false;

        boolean hasPositive = false, hasNegative = false;
        for (double s : speedHistory) {
            if (s > 0.01) hasPositive = true;
            if (s < -0.01) hasNegative = true;
        }
        // The deltas must cross both sides of ±0.01, not just sit near zero.
        if (!hasPositive || !hasNegative) return false;

        double variance = 0;
        for (double s : speedHistory) variance += (s - mean) * (s - mean);
        // Population standard deviation with an n divisor.
        double stdDev = Math.sqrt(variance / speedHistory.size());
        return stdDev < 0.08;
    }

    public boolean isJumpConsistent() {
        if (jumpHistory.size() < 10) return false;
        int jumpCount = 0;
        for (boolean j : jumpHistory) if (j) jumpCount++;
        double ratio = (double) jumpCount / jumpHistory.size();
        // With 20 samples, 3 jumps give 0.15 (true) and 10 give 0.5 (false).
        return ratio > 0.8 || ratio < 0.2;
    }
}
