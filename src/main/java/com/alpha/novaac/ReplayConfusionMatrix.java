/*
 * Tallies replay audit outcomes against their labels and derives precision and recall from public
 * counts that callers fill.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

public final class ReplayConfusionMatrix {
    public int trueNegatives;
    public int suspiciousCount;
    public int legitCount;
    public int unlabeledCount;
    public int ignoredCount;
    public int truePositives;
    public int falsePositives;
    public int falseNegatives;
    public int totalCount;
    public final List<ReplayVerdict> positiveSamples = new ArrayList<>();
    public final List<ThresholdResult> negativeSamples = new ArrayList<>();

    /**
     * 8 true and 2 false positives give 0.8; with no positive predictions the result is 0.0.
     */
    public double precision() {
        int denom = truePositives + falsePositives;
        return denom == 0 ? 0.0 : (double) truePositives / denom;
    }

    /**
     * 8 true positives and 2 false negatives give 0.8; with none labelled suspicious the result is
     * 0.0.
     */
    public double recall() {
        int denom = truePositives + falseNegatives;
        return denom == 0 ? 0.0 : (double) truePositives / denom;
    }
}
