/*
 * Computes a logistic probability that two sampled click series are too regular for a given
 * Bedrock input mode. scoreClicks takes absolute values from the first 20 entries of each list and
 * computes ten statistics. It maps each statistic to a 0..1 feature against the mode's baseline
 * profile, then passes the bias plus the weighted feature sum through a sigmoid.
 * scoreClicksWithHistory can push that probability upward when recent CPS history is low and
 * steady. Weights and biases sit in static maps shared by every caller, and setModeParameters can
 * replace them at runtime.
 */
package com.alpha.novaac;

import com.alpha.novaac.bedrock.BedrockInputMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BedrockClickScorer {

    /**
     * Each weight array is index-aligned with the ten-entry features array built in scoreClicks.
     */
    private static final Map<BedrockInputMode, double[]> WEIGHTS_BY_MODE = new EnumMap<>(BedrockInputMode.class);
    private static final Map<BedrockInputMode, Double> BIAS_BY_MODE = new EnumMap<>(BedrockInputMode.class);

    static {
        WEIGHTS_BY_MODE.put(BedrockInputMode.KEYBOARD_MOUSE, new double[] {
                1.55, 0.80, 1.10, 1.55, 1.40, 0.85, 0.70, 1.05, 1.35, 1.45
        });
        BIAS_BY_MODE.put(BedrockInputMode.KEYBOARD_MOUSE, -3.05);

        WEIGHTS_BY_MODE.put(BedrockInputMode.TOUCH, new double[] {
                0.55, 0.45, 0.50, 0.40, 1.65, 0.30, 0.25, 0.35, 0.45, 1.55
        });
        BIAS_BY_MODE.put(BedrockInputMode.TOUCH, -1.85);

        WEIGHTS_BY_MODE.put(BedrockInputMode.CONTROLLER, new double[] {
                0.95, 0.70, 0.85, 0.75, 0.60, 0.55, 0.50, 0.70, 0.85, 1.20
        });
        BIAS_BY_MODE.put(BedrockInputMode.CONTROLLER, -2.40);

        WEIGHTS_BY_MODE.put(BedrockInputMode.UNKNOWN, new double[] {
                1.20, 0.70, 0.95, 1.05, 1.20, 0.75, 0.60, 0.95, 1.15, 1.30
        });
        BIAS_BY_MODE.put(BedrockInputMode.UNKNOWN, -2.65);
    }

    private BedrockClickScorer() {
    }

    public static double scoreClicks(BedrockInputMode mode, List<Float> leftClicks, List<Float> rightClicks) {
        if (leftClicks == null || rightClicks == null) return 0.0;
        // Null lists or lists with fewer than 10 entries score 0.
        if (leftClicks.size() < 10 || rightClicks.size() < 10) return 0.0;

        // Only the first 20 entries of each list are used.
        List<Double> cps = takeAbsoluteValues(leftClicks, 20);
        List<Double> rightCps = takeAbsoluteValues(rightClicks, 20);
        if (cps.size() < 10 || rightCps.size() < 10) return 0.0;

        double cpsAvg = Statistics.mean(cps);
        // A very low mean short-circuits to a fixed 0.05 without computing any features.
        if (cpsAvg < 0.12) return 0.05;

        // getBaselineProfile has no UNKNOWN branch, so UNKNOWN falls through to the default, which
        // matches the null-mode profile.
        BedrockInputMode resolvedMode = mode == null ? BedrockInputMode.UNKNOWN : mode;
        double[] profile = getBaselineProfile(resolvedMode);

        double stdDev = standardDeviation(cps);
        double rightStdDev = standardDeviation(rightCps);
        double iqr = interquartileRange(cps);
        double jerk = jerkDeviation(cps);
        double gcd = estimateIntervalGcd(cps, 0.001);
        double skewness = skewness(cps);
        double kurtosis = excessKurtosis(cps);
        double msd = meanSquaredSecondDifference(cps);
        double ac1 = autocorrelation(cps, 1);
        double acMax = maxLagAutocorrelation(cps);

        // Each feature grows toward 1 as the sample looks more regular than the mode's baseline
        double fStdDev = clamp01((profile[0] - stdDev) / profile[0]);
        double fRightStd = clamp01((profile[1] - rightStdDev) / profile[1]);
        double fIqr = clamp01((profile[2] - iqr) / profile[2]);
        double fJerk = clamp01((profile[3] - jerk) / profile[3]);
        // A GCD of 0 means no common step was found, so the feature contributes nothing.
        double fGcd = gcd > 0.0 ? clamp01((profile[4] - gcd) / profile[4]) : 0.0;
        // Skewness and kurtosis are compared by magnitude, so a lopsided distribution in either
        // direction is treated alike.
        double fSkew = clamp01((profile[5] - Math.abs(skewness)) / profile[5]);
        double fKurt = clamp01((profile[6] - Math.abs(kurtosis)) / profile[6]);
        double fMsd = clamp01((profile[7] - msd) / profile[7]);
        // Rewards autocorrelation above the baseline. For example, ac1=0.7 against a profile value
        // of 0.5 gives 0.2/0.4 = 0.5.
        double fAc1 = clamp01((ac1 - profile[8]) / 0.4);
        double fAcMax = clamp01((acMax - profile[9]) / 0.5);

        double[] features = {fStdDev, fRightStd, fIqr, fJerk, fGcd, fSkew, fKurt, fMsd, fAc1, fAcMax};
        // If the map has no entry for the mode, the UNKNOWN weights and bias are used.
        double[] weights = WEIGHTS_BY_MODE.getOrDefault(mode == null ? BedrockInputMode.UNKNOWN : mode, WEIGHTS_BY_MODE.get(BedrockInputMode.UNKNOWN));
        double bias = BIAS_BY_MODE.getOrDefault(mode == null ? BedrockInputMode.UNKNOWN : mode, BIAS_BY_MODE.get(BedrockInputMode.UNKNOWN));

        double score = bias;
        // Bounded by both lengths, although setModeParameters only accepts exactly 10 weights.
        for (int i = 0; i < weights.length && i < features.length; i++) {
            score += weights[i] * features[i];
        }
        // For KEYBOARD_MOUSE, all-zero features give sigmoid(-3.05), about 0.045. All-one features
        // give sigmoid(11.80 - 3.05), about 0.9998.
        return sigmoid(score);
    }

    public static double scoreClicksWithHistory(BedrockInputMode mode, List<Float> leftClicks, List<Float> rightClicks, List<Double> recentCpsHistory) {
        double baseScore = scoreClicks(mode, leftClicks, rightClicks);
        if (recentCpsHistory == null || recentCpsHistory.size() < 5) {
            return baseScore;
        }
        List<Double> lastCps = new ArrayList<>(recentCpsHistory);
        if (lastCps.size() > 15) {
            // Keeps only the 15 most recent history entries.
            lastCps = lastCps.subList(lastCps.size() - 15, lastCps.size());
        }
        double avgCps = Statistics.mean(lastCps);
        double stdDevCps = standardDeviation(lastCps);

        // Any mode other than TOUCH or CONTROLLER, including null, uses the 5.0 and 2.2 limits.
        double safeCpsLimit = mode == BedrockInputMode.TOUCH ? 7.5 : (mode == BedrockInputMode.CONTROLLER ? 6.5 : 5.0);
        double safeStdDevLimit = mode == BedrockInputMode.TOUCH ? 3.2 : (mode == BedrockInputMode.CONTROLLER ? 2.8 : 2.2);

        if (avgCps < safeCpsLimit && stdDevCps < safeStdDevLimit) {
            // Shift the base score in logit space by how far below both limits the history lies
            double penaltyFactor = clamp01((safeCpsLimit - avgCps) / safeCpsLimit) * clamp01((safeStdDevLimit - stdDevCps) / safeStdDevLimit);
            // The clamps keep the log finite when the base score is exactly 0 or 1. For example, a
            // TOUCH base of 0.5 with history at half of both limits gives penalty 0.25, logit 0 +
            // 0.45, and a result of about 0.61.
            double logit = Math.log(Math.max(0.0001, baseScore) / Math.max(0.0001, 1.0 - baseScore));
            logit += penaltyFactor * (mode == BedrockInputMode.TOUCH ? 1.8 : 1.4);
            return sigmoid(logit);
        }
        return baseScore;
    }

    /**
     * Returns a fresh array on every call, and the index meanings follow the feature order used in
     * scoreClicks.
     */
    public static double[] getBaselineProfile(BedrockInputMode mode) {
        if (mode == null) return new double[] {0.30, 0.26, 0.22, 0.014, 0.012, 0.16, 0.30, 0.010, 0.50, 0.40};
        if (mode == BedrockInputMode.TOUCH) return new double[] {0.45, 0.40, 0.36, 0.020, 0.020, 0.20, 0.45, 0.020, 0.45, 0.30};
        if (mode == BedrockInputMode.CONTROLLER) return new double[] {0.30, 0.26, 0.22, 0.012, 0.014, 0.16, 0.30, 0.012, 0.50, 0.40};
        if (mode == BedrockInputMode.KEYBOARD_MOUSE) return new double[] {0.22, 0.20, 0.18, 0.008, 0.010, 0.12, 0.20, 0.005, 0.50, 0.40};
        return new double[] {0.30, 0.26, 0.22, 0.014, 0.012, 0.16, 0.30, 0.010, 0.50, 0.40};
    }

    public static double scoreKeyboardClicks(List<Float> leftClicks, List<Float> rightClicks) {
        return scoreClicks(BedrockInputMode.KEYBOARD_MOUSE, leftClicks, rightClicks);
    }

    public static double scoreKeyboardClicksWithHistory(List<Float> leftClicks, List<Float> rightClicks, List<Double> recentCpsHistory) {
        return scoreClicksWithHistory(BedrockInputMode.KEYBOARD_MOUSE, leftClicks, rightClicks, recentCpsHistory);
    }

    public static void setModeParameters(BedrockInputMode mode, double[] weights, double bias) {
        // Input is ignored unless there are exactly 10 weights, and the array is cloned before it
        // is stored.
        if (mode == null || weights == null || weights.length != 10) return;
        WEIGHTS_BY_MODE.put(mode, weights.clone());
        BIAS_BY_MODE.put(mode, bias);
    }

    private static List<Double> takeAbsoluteValues(List<Float> source, int count) {
        int limit = Math.min(source.size(), count);
        List<Double> result = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) result.add((double) Math.abs(source.get(i)));
        return result;
    }

    private static double standardDeviation(List<Double> values) {
        if (values.size() < 2) return 0.0;
        double mean = Statistics.mean(values);
        double sumSq = 0.0;
        for (double v : values) {
            double d = v - mean;
            sumSq += d * d;
        }
        // Sample standard deviation with an n-1 divisor.
        return Math.sqrt(sumSq / (values.size() - 1));
    }

    private static double interquartileRange(List<Double> values) {
        if (values.size() < 4) return 0.0;
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        double p25 = percentile(sorted, 0.25);
        double p75 = percentile(sorted, 0.75);
        return p75 - p25;
    }

    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) return 0.0;
        // Linear interpolation between ranks. With 20 sorted values and p=0.25, idx=4.75, giving
        // 0.25*s[4] + 0.75*s[5].
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) return sorted.get(lo);
        double f = idx - lo;
        return sorted.get(lo) * (1 - f) + sorted.get(hi) * f;
    }

    private static double skewness(List<Double> values) {
        if (values.size() < 3) return 0.0;
        double mean = Statistics.mean(values);
        double std = standardDeviation(values);
        if (std < 1e-9) return 0.0;
        double sum = 0.0;
        for (double v : values) {
            double d = (v - mean) / std;
            sum += d * d * d;
        }
        // Divides the cubed z-scores by n, while the z-scores themselves use the n-1 standard
        // deviation.
        return sum / values.size();
    }

    private static double excessKurtosis(List<Double> values) {
        if (values.size() < 4) return 0.0;
        double mean = Statistics.mean(values);
        double std = standardDeviation(values);
        if (std < 1e-9) return 0.0;
        double sum = 0.0;
        for (double v : values) {
            double d = (v - mean) / std;
            sum += (d * d) * (d * d);
        }
        return (sum / values.size()) - 3.0;
    }

    private static double estimateIntervalGcd(List<Double> intervalsMs, double toleranceMs) {
        List<Double> ints = new ArrayList<>();
        // Values of 0.05 or less are excluded, and fewer than 3 remaining values give 0.
        for (double v : intervalsMs) if (v > 0.05) ints.add(v);
        if (ints.size() < 3) return 0.0;
        double current = ints.get(0);
        for (int i = 1; i < ints.size(); i++) {
            current = gcdWithTolerance(current, ints.get(i), toleranceMs);
            // Stops early once the running GCD collapses to the tolerance or below.
            if (current <= toleranceMs) break;
        }
        return Math.max(0.0, current);
    }

    private static double gcdWithTolerance(double a, double b, double tol) {
        double x = Math.abs(a), y = Math.abs(b);
        if (x < tol || y < tol) return 0.0;
        // Euclid's algorithm with floating remainders, ending when the remainder drops to the
        // tolerance or below. For example, 0.30 and 0.20 end with x at about 0.10.
        while (y > tol) {
            double tmp = y;
            y = x % y;
            x = tmp;
        }
        return x;
    }

    private static double jerkDeviation(List<Double> intervalsMs) {
        if (intervalsMs.size() < 4) return 0.0;
        List<Double> jerks = new ArrayList<>();
        for (int i = 2; i < intervalsMs.size(); i++) {
            // Difference of consecutive differences, i.e. the discrete second difference at i-1.
            double j = intervalsMs.get(i) - intervalsMs.get(i - 1) - (intervalsMs.get(i - 1) - intervalsMs.get(i - 2));
            jerks.add(Math.abs(j));
        }
        return standardDeviation(jerks);
    }

    private static double meanSquaredSecondDifference(List<Double> values) {
        if (values.size() < 3) return 0.0;
        double sum = 0.0;
        for (int i = 1; i < values.size() - 1; i++) {
            double sd = values.get(i + 1) - 2.0 * values.get(i) + values.get(i - 1);
            sum += sd * sd;
        }
        // The sum covers n-2 second differences but is divided by n.
        return sum / values.size();
    }

    private static double autocorrelation(List<Double> values, int lag) {
        if (values.size() <= lag) return 0.0;
        double mean = Statistics.mean(values);
        double numerator = 0.0;
        double denominator = 0.0;
        for (int i = lag; i < values.size(); i++) {
            numerator += (values.get(i) - mean) * (values.get(i - lag) - mean);
        }
        for (double v : values) denominator += (v - mean) * (v - mean);
        if (denominator < 1e-10) return 0.0;
        // Uses the lag-k cross-product sum over the full-series sum of squares. A near-constant
        // series returns 0.
        return numerator / denominator;
    }

    private static double maxLagAutocorrelation(List<Double> values) {
        if (values.size() < 8) return 0.0;
        double maxVal = 0.0;
        // Scans lags 2 through n/3, so 20 values check lags 2 to 6.
        for (int lag = 2; lag <= values.size() / 3; lag++) {
            double ac = Math.abs(autocorrelation(values, lag));
            if (ac > maxVal) maxVal = ac;
        }
        return maxVal;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }
}
