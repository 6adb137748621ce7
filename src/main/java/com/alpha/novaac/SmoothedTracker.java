/*
 * Tracks two exponential moving averages of one sample stream: a fast smoothed value and a slow
 * trend, whose gap shows recent change. Every method is synchronized.
 */
package com.alpha.novaac;

public final class SmoothedTracker {

    private final double smoothingFactor;
    private final double trendFactor;

    private double smoothed;
    private double trend;
    private boolean initialized = false;

    public SmoothedTracker() {
        this(0.14, 0.006);
    }

    public SmoothedTracker(double smoothingFactor, double trendFactor) {
        this.smoothingFactor = smoothingFactor;
        this.trendFactor = trendFactor;
    }

    public synchronized void addSample(double sample) {
        // The first sample seeds both averages, so they start equal instead of climbing from zero.
        if (!initialized) {

            smoothed = sample;
            trend = sample;
            initialized = true;
            return;
        }

        // With factors 0.08 and 0.01 and both averages at 0, a sample of 1 gives a smoothed value
        // of 0.08 and a trend of 0.01.
        smoothed = smoothingFactor * sample + (1.0 - smoothingFactor) * smoothed;

        trend = trendFactor * sample + (1.0 - trendFactor) * trend;
    }

    public synchronized double getSmoothed() {
        return smoothed;
    }

    public synchronized double getTrend() {
        return trend;
    }

    /**
     * Gives the relative gap between the smoothed value and the trend; it is 0 before any sample
     * and infinite when the smoothed value is near zero, which makes isStable false.
     */
    public synchronized double getDeviationRatio() {
        if (!initialized) return 0.0;

        double magnitude = Math.abs(smoothed);

        if (magnitude < 1.0E-9) return Double.POSITIVE_INFINITY;

        return Math.abs(smoothed - trend) / magnitude;
    }

    public synchronized boolean isStable() {

        return getDeviationRatio() < 0.10;
    }

    public synchronized void reset() {
        smoothed = 0.0;
        trend = 0.0;
        initialized = false;
    }
}
