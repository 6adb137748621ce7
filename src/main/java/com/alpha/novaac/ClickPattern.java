package com.alpha.novaac;

/**
 * Statistics of one window of attack intervals, built by IntervalAnalyzer. The empty pattern has
 * a count of 0, so none of the predicates fire until a full window has been seen.
 */
public final class ClickPattern {
    // IntervalAnalyzer only builds a profile from 20 intervals on.
    private static final int MIN_COUNT = 20;

    private final double cv;
    private final double kurtosis;
    private final double symmetry;
    private final double entropy;
    private final double autocorr;
    private final double burst;
    private final int count;

    public ClickPattern(double cv, double kurtosis, double symmetry, double entropy, double autocorr, double burst, int count) {
        this.cv = cv;
        this.kurtosis = kurtosis;
        this.symmetry = symmetry;
        this.entropy = entropy;
        this.autocorr = autocorr;
        this.burst = burst;
        this.count = count;
    }

    public static ClickPattern empty() {
        return new ClickPattern(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
    }

    /**
     * Too regular for a hand: a coefficient of variation under 0.06, or entropy under 1.5 bits
     * with over half the intervals within 4 ms of the mean, or a peaked spread (excess kurtosis
     * above 6) with a cv under 0.15. Human clicking usually sits near cv 0.2 and 2.5 bits or more.
     */
    public boolean isStatisticalAnomaly() {
        if (count < MIN_COUNT) return false;
        if (cv < 0.06) return true;
        if (entropy < 1.5 && symmetry > 0.5) return true;
        return kurtosis > 6.0 && cv < 0.15;
    }

    // A repeating interval sequence, as a macro plays it back, correlates strongly at some lag.
    public boolean isCyclic() {
        return count >= MIN_COUNT && autocorr > 0.6;
    }

    // One run of sub-40 ms intervals per five intervals or more.
    public boolean isBurst() {
        return count >= MIN_COUNT && burst >= 0.2;
    }

    public String describe() {
        return String.format("(cv=%.3f kurt=%.2f sym=%.2f ent=%.2f ac=%.2f burst=%.2f n=%d)",
                cv, kurtosis, symmetry, entropy, autocorr, burst, count);
    }
}
