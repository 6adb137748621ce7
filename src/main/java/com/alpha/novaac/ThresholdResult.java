package com.alpha.novaac;

/**
 * One tuning candidate from a replay suite: a metric, the threshold tried on it and how well that
 * threshold separated the labelled replays.
 */
public final class ThresholdResult {
    public final String metric;
    public final int threshold;
    public final double precision;
    public final double recall;
    public final double f1;
    public final int falsePositives;
    public final int falseNegatives;

    public ThresholdResult(String metric, int threshold, double precision, double recall, double f1, int falsePositives, int falseNegatives) {
        this.metric = metric;
        this.threshold = threshold;
        this.precision = precision;
        this.recall = recall;
        this.f1 = f1;
        this.falsePositives = falsePositives;
        this.falseNegatives = falseNegatives;
    }
}
