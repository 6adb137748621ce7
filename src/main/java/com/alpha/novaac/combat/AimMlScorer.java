/*
 * Turns yaw and pitch deltas into a 0..1 score for how machine-like aiming looks. score takes the
 * first 20 absolute values of each list and computes spread, shape, step-size, acceleration,
 * high-frequency and periodicity statistics. Each statistic is clamped to 0..1 so that less spread
 * or stronger repetition adds more, and the weighted sum, with an intercept of -2.85, goes through
 * a logistic sigmoid. The three-argument overload shifts that result using past scores. Every
 * helper is static, and the class cannot be instantiated.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AimMlScorer {

    private AimMlScorer() {}

    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas) {
        // Returns 0.0 for a null list or any list with fewer than 10 entries.
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) return 0.0;

        List<Double> yaw = toAbsWindow(yawDeltas, 20);
        List<Double> pitch = toAbsWindow(pitchDeltas, 20);
        if (yaw.size() < 10 || pitch.size() < 10) return 0.0;

        // Idle Guard: If movement is extremely minimal (< 0.12 avg), return near zero immediately.
        double avgMovement = MathUtil.mean(yaw);
        // A mean absolute yaw below 0.12 returns 0.05 before any other feature is computed.
        if (avgMovement < 0.12) return 0.05;

        double yawStd = stdDev(yaw);
        double pitchStd = stdDev(pitch);
        double iqrYaw = iqr(yaw);
        double skew = skewness(yaw);
        double kurt = kurtosisExcess(yaw);

        // The step-size term only contributes when a step above zero is found.
        double gcdSens = floatingGcd(yaw, 0.001);
        double accStd = accelerationStd(yaw);
        double highfreq = highFreqEnergy(yaw);
        double periodicity = autocorr(yaw, 1);
        double periodicityStrength = periodicityScore(yaw);

        // Weighted sum of features, mapped through a sigmoid
        double z = -2.85
                + 1.45 * clamp01((0.22 - yawStd) / 0.22)
                + 1.10 * clamp01((0.20 - pitchStd) / 0.20)
                + 1.20 * clamp01((0.18 - iqrYaw) / 0.18)
                + 1.4 * clamp01((0.008 - accStd) / 0.008)
                + (gcdSens > 0 ? (1.1 * clamp01((0.01 - gcdSens) / 0.01)) : 0.0)
                + 0.95 * clamp01((0.12 - Math.abs(skew)) / 0.12)
                + 0.80 * clamp01((0.20 - Math.abs(kurt)) / 0.20)
                + 1.05 * clamp01((0.005 - highfreq) / 0.005)
                + 1.15 * clamp01((periodicity - 0.5) / 0.4)
                + 1.25 * clamp01((periodicityStrength - 0.4) / 0.5);

        // With every term at zero, z is -2.85 and the score is about 0.055. The weights total
        // 11.45, so all terms at their maximum give z = 8.6 and a score near 1.
        return sigmoid(z);
    }

    /**
     * Temporal-aware scoring: boosts the base score when the recent score history is low and stable.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> historicalMlScores) {
        double baseScore = score(yawDeltas, pitchDeltas);
        
        // At least 5 past scores are needed, and only the last 15 are used.
        if (historicalMlScores == null || historicalMlScores.size() < 5) return baseScore;

        // Use at most the last 15 history entries
        List<Double> window = new ArrayList<>(historicalMlScores);
        if (window.size() > 15) window = window.subList(window.size() - 15, window.size());

        double avgHistory = MathUtil.mean(window);
        double stdHistory = stdDev(window);

        if (avgHistory < 5.0 && stdHistory < 2.2) {
            // For example, a history average of 2.5 and a spread of 1.1 give a factor of 0.5 × 0.5
            // = 0.25, which adds 0.375 to the log-odds.
            double accumulationFactor = clamp01((5.0 - avgHistory) / 5.0) * clamp01((2.2 - stdHistory) / 2.2);
            // The denominator floor keeps a base score of 1.0 from dividing by zero. A base score
            // of 0.0 gives negative infinity, so the sigmoid returns 0.0.
            double logistic = Math.log(baseScore / Math.max(0.0001, 1.0 - baseScore));
            double accelerated = logistic + (1.5 * accumulationFactor);
            return sigmoid(accelerated);
        }

        return baseScore;
    }

    private static List<Double> toAbsWindow(List<Float> src, int limit) {
        int n = Math.min(src.size(), limit);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add((double) Math.abs(src.get(i)));
        return out;
    }

    private static double stdDev(List<Double> values) {
        if (values.size() < 2) return 0.0;
        double mean = MathUtil.mean(values);
        double sum = 0.0;
        for (double v : values) {
            double d = v - mean;
            sum += d * d;
        }
        // Sample standard deviation, dividing by n - 1.
        return Math.sqrt(sum / (values.size() - 1));
    }

    private static double iqr(List<Double> values) {
        if (values.size() < 4) return 0.0;
        ArrayList<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        double q1 = percentile(sorted, 0.25);
        double q3 = percentile(sorted, 0.75);
        return q3 - q1;
    }

    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) return 0.0;
        // Uses linear interpolation between ranks. With 20 values and p = 0.25, idx is 4.75, which
        // weights index 4 by 0.25 and index 5 by 0.75.
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) return sorted.get(lo);
        double w = idx - lo;
        return sorted.get(lo) * (1.0 - w) + sorted.get(hi) * w;
    }

    private static double skewness(List<Double> values) {
        if (values.size() < 3) return 0.0;
        double mean = MathUtil.mean(values);
        double sd = stdDev(values);
        if (sd < 0.000000001) return 0.0;
        double acc = 0.0;
        for (double v : values) acc += Math.pow((v - mean) / sd, 3.0);
        // Divides by n even though the standard deviation used n - 1.
        return acc / values.size();
    }

    private static double kurtosisExcess(List<Double> values) {
        if (values.size() < 4) return 0.0;
        double mean = MathUtil.mean(values);
        double sd = stdDev(values);
        if (sd < 0.000000001) return 0.0;
        double acc = 0.0;
        for (double v : values) acc += Math.pow((v - mean) / sd, 4.0);
        // Subtracting 3 makes a normal distribution read near zero.
        return (acc / values.size()) - 3.0;
    }

    private static double floatingGcd(List<Double> values, double minDiff) {
        List<Double> vals = new ArrayList<>();
        for (double v : values) if (v > 0.05) vals.add(v);
        // Only values above 0.05 take part, and at least 3 are required.
        if (vals.size() < 3) return 0.0;
        double g = vals.get(0);
        for (int i = 1; i < vals.size(); i++) {
            g = gcd(g, vals.get(i), minDiff);
            // Folding stops as soon as the running step reaches minDiff or below.
            if (g <= minDiff) break;
        }
        return Math.max(0.0, g);
    }

    private static double gcd(double a, double b, double minDiff) {
        double x = Math.abs(a);
        double y = Math.abs(b);
        // An input under minDiff returns 0.0, and the caller's loop then stops.
        if (x < minDiff || y < minDiff) return 0.0;
        while (y > minDiff) {
            double t = y;
            y = x % y;
            x = t;
        }
        return x;
    }

    private static double accelerationStd(List<Double> values) {
        if (values.size() < 4) return 0.0;
        List<Double> acc = new ArrayList<>();
        for (int i = 2; i < values.size(); i++) {
            // Absolute second difference: for 1, 2, 4 the change grows from 1 to 2, giving 1.
            acc.add(Math.abs(values.get(i) - values.get(i - 1) - (values.get(i - 1) - values.get(i - 2))));
        }
        return stdDev(acc);
    }

    private static double highFreqEnergy(List<Double> values) {
        if (values.size() < 3) return 0.0;
        double energy = 0.0;
        for (int i = 1; i < values.size() - 1; i++) {
            double d = values.get(i + 1) - 2.0 * values.get(i) + values.get(i - 1);
            energy += d * d;
        }
        // The sum of squared second differences is divided by the full length, not by the number
        // of terms.
        return energy / values.size();
    }

    private static double autocorr(List<Double> values, int lag) {
        if (values.size() <= lag) return 0.0;
        double mean = MathUtil.mean(values);
        double num = 0.0;
        double den = 0.0;
        for (int i = lag; i < values.size(); i++) {
            num += (values.get(i) - mean) * (values.get(i - lag) - mean);
        }
        // The numerator sums n - lag pairs while the denominator covers all n values, so longer
        // lags shrink the result.
        for (double v : values) den += (v - mean) * (v - mean);
        if (den < 0.0000000001) return 0.0;
        return num / den;
    }

    private static double periodicityScore(List<Double> values) {
        if (values.size() < 8) return 0.0;
        double best = 0.0;
        // Checks lags from 2 up to a third of the length (2..6 for 20 values) and keeps the
        // strongest absolute correlation.
        for (int lag = 2; lag <= values.size() / 3; lag++) {
            double ac = Math.abs(autocorr(values, lag));
            if (ac > best) best = ac;
        }
        return best;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }
}
