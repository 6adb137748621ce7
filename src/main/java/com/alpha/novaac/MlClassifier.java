package com.alpha.novaac;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Two-stage hybrid classifier:
 *   Stage 1 — logistic-regression probability over the ten-dimensional feature vector
 *             extracted by {@link #extractFeatures(java.util.List, java.util.List)}.
 *   Stage 2 — speed gate that scales the probability by the player's average yaw delta.
 *
 * <p>Model weights are loaded from ml_model.yml. If the file is invalid,
 * {@link LogisticModel#defaultModel()} provides the fallback weights.
 */
public final class MlClassifier {

    // Runtime state — mutable, volatile for hot-reloadability
    private static volatile LogisticModel model = LogisticModel.defaultModel();
    /**
     * Set on every load, even when the file does not exist.
     */
    private static File modelFile;

    private MlClassifier() {}

    // ---- Model lifecycle ----

    public static void setModel(LogisticModel m) {
        // Null or invalid models are ignored and the current one stays.
        if (m != null && m.isValid()) model = m;
    }

    public static void loadModel(File pluginDataFolder) {
        modelFile = new File(pluginDataFolder, "ml_model.yml");
        if (!modelFile.exists()) return;
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(modelFile);
            // A missing model-version is read as version 1.
            int modelVersion = cfg.getInt("model-version", 1);
            // Unsupported model versions fall back to the default weights.
            if (modelVersion != 1) {
                model = LogisticModel.defaultModel();
                return;
            }
            double bias = cfg.getDouble("bias", -3.1);
            double[] weights = new double[10];
            for (int i = 0; i < 10; i++) {
                // Each missing weight falls back to its default on its own, so a partial file
                // mixes loaded and default weights.
                weights[i] = cfg.getDouble("weights." + i, LogisticModel.defaultModel().weights[i]);
            }
            LogisticModel loaded = new LogisticModel(bias, weights);
            // Any non-finite or out-of-range value replaces the whole model with defaults.
            model = loaded.isValid() ? loaded : LogisticModel.defaultModel();
        } catch (Exception ignored) {
            // A failed load reverts to default weights instead of keeping the previous model.
            model = LogisticModel.defaultModel();
        }
    }

    // ---- Primary prediction method ----

    /**
     * Two-stage prediction.
     *
     * @param lookDeltas   yaw deltas (float)
     * @param lookPitches  pitch deltas (float)
     * @return             combined probability in [0.0, 1.0]; higher = more likely cheating
     */
    public static double computeProbability(List<Float> lookDeltas, List<Float> lookPitches) {
        if (lookDeltas == null || lookPitches == null) return 0.0;
        // Only the first 20 samples of each list are used; fewer than 10 in either gives 0.
        if (lookDeltas.size() < 10 || lookPitches.size() < 10) return 0.0;   // guard

        // Build simple summary stats for stage-2 gating (reuse helpers here)
        List<Double> yaws  = absFirstValues(lookDeltas,  20);
        List<Double> p2s   = absFirstValues(lookPitches, 20);
        if (yaws.size() < 10 || p2s.size() < 10) return 0.0;
        double avgYaw = mean(yaws);

        // --- Stage 1: Logistic Regression ---
        double[] features = extractFeatures(lookDeltas, lookPitches);
        // Reads the volatile field once so bias and weights come from the same model if a reload
        // swaps it mid-call.
        LogisticModel current = model;
        double z = current.bias;
        for (int i = 0; i < current.weights.length; i++) z += current.weights[i] * features[i];
        double logitP = sigmoid(z);

        // --- Stage 2: Speed Gate ---
        // The gate ramps linearly with the average yaw delta and scales the
        // logistic probability between 20% and 100%.
        double speedGate = clamp01((avgYaw - 0.12) / 0.35);  // 0 at 0.12, 1.0 at ~0.47
        // Example: avgYaw 0.295 gives gate 0.5, so output is logitP × 0.6; at or below 0.12 the
        // output is 20% of logitP.
        double output = logitP * (0.2 + speedGate * 0.8);

        return output;
    }

    /**
     * Augmented prediction: combines the ML probability with a bonus computed from the
     * recent yaw history.
     *
     * The bonus is applied when:
     *   - the ML probability is above 0.45,
     *   - the speed gate is above 0.25,
     *   - the recent mean is below 5.0 and the recent standard deviation is below 2.2.
     * It grows the further the recent mean and standard deviation lie below those limits.
     *
     * @param lookDeltas    yaw deltas
     * @param lookPitches   pitch deltas
     * @param yawHistory    recent yaw delta samples (tail for current-window evaluation)
     * @return              combined probability in [0.0, 1.0]
     */
    public static double computeProbabilityWithRange(
            List<Float> lookDeltas, List<Float> lookPitches, List<Double> yawHistory) {

        // A null or short yawHistory (under 5) still returns the plain probability.
        double base = computeProbability(lookDeltas, lookPitches);
        if (lookDeltas == null || yawHistory == null || yawHistory.size() < 5) return base;

        // Use a tail of yawHistory for window analysis
        List<Double> recentWindow = new ArrayList<>(yawHistory);
        // Only the last 15 samples are analysed; subList is a view of the copy, not of yawHistory.
        if (recentWindow.size() > 15) recentWindow = recentWindow.subList(recentWindow.size() - 15, recentWindow.size());

        // Speed gate from same logic as base
        List<Double> yaws = absFirstValues(lookDeltas, 20);
        double avgYaw = mean(yaws);
        double speedGate = clamp01((avgYaw - 0.12) / 0.35);

        // Stats on the recent sliding window
        double recentMean = mean(recentWindow);
        double recentStd = stdDev(recentWindow);

        // If ML says it looks suspicious, speed is high, and recent movement is both
        // low in mean and low in variance, boost conviction.
        if (base > 0.45 && speedGate > 0.25 &&
                (recentMean < 5.0 && recentStd < 2.2)) {
            // Scores for how far below the limits the recent window lies
            double varianceScore = clamp01((2.2 - recentStd) / 2.2);
            // Example: recent mean 2.5 and std 1.1 give scores 0.5 and 0.5, so 0.5 × 0.5 × 0.45 =
            // 0.1125 is added to the logit.
            double meanScore = clamp01((5.0 - recentMean) / 5.0); // softly weight
            double scaledBonus = meanScore * varianceScore * 0.45;
            // Use logit domain so the boost is meaningful but still bounded
            double logit = Math.log(base / Math.max(0.0001, 1.0 - base));
            // The 0.0001 floor only matters when base is 1.0, where it caps the logit at ln(10000)
            // ≈ 9.21. The bonus is at most 0.45.
            double combinedLogit = logit + scaledBonus;
            return sigmoid(combinedLogit);
        }
        return base;
    }

    /**
     * Adds a bonus when most yaw/pitch sample pairs have a combined magnitude below 7.
     * Combined into the logit before final sigmoid.
     */
    public static double computeProbabilityWithPhase(List<Float> lookDeltas, List<Float> lookPitches,
                                                     List<Double> lookYaw, List<Double> lookPitch) {
        double base = computeProbability(lookDeltas, lookPitches);
        if (lookDeltas == null || lookYaw == null || lookPitch == null) return base;
        // With 8 or more samples in each list, n is at least 8, so the fraction below never
        // divides by zero.
        if (lookYaw.size() < 8 || lookPitch.size() < 8) return base;

        List<Double> yaws = absFirstValues(lookDeltas, 20);
        double avgYaw = mean(yaws);
        double speedGate = clamp01((avgYaw - 0.12) / 0.35);

        // Pairs are matched by index up to the shorter list.
        int n = Math.min(lookYaw.size(), lookPitch.size());
        int lowPitch = 0;
        for (int i = 0; i < n; i++) {
            if (Math.sqrt(lookYaw.get(i) * lookYaw.get(i)
                        + lookPitch.get(i) * lookPitch.get(i)) < 7.0) {
                lowPitch++;
            }
        }
        double lowPitchFrac = (double) lowPitch / n;

        if (base > 0.45 && speedGate > 0.25 && lowPitchFrac > 0.75) {
            // Example: 90% of pairs below 7 gives (0.15 / 0.25) × 0.65 = 0.39 added to the logit.
            // The full 0.65 needs every pair below 7.
            double bonus = clamp01((lowPitchFrac - 0.75) / 0.25) * 0.65;
            double logit = Math.log(base / Math.max(0.0001, 1.0 - base));
            return sigmoid(logit + bonus);
        }
        return base;
    }

    // ---- Feature extraction ----

    public static double[] extractFeatures(List<Float> lookDeltas, List<Float> lookPitches) {
        // Null or short input gives ten zeros, the length the model expects.
        if (lookDeltas == null || lookPitches == null) return new double[10];
        if (lookDeltas.size() < 10 || lookPitches.size() < 10) return new double[10];

        List<Double> yaws = absFirstValues(lookDeltas, 20);
        List<Double> p2s = absFirstValues(lookPitches, 20);
        List<Double> yawSigned = firstValues(lookDeltas, 20);
        if (yaws.size() < 10 || p2s.size() < 10) return new double[10];

        double yawStd = stdDev(yaws);
        double pitStd = stdDev(p2s);
        double yawIqr = interquartileRange(yaws);
        double yawSkew = skewness(yaws);
        double yawKurt = kurtosis(yaws);
        double yawDom = dominantPeriod(yaws, 0.001);

        // Temporal features use the signed yaw values.
        double yawJerk = jerkStdDev(yawSigned);
        double yawSecondDiff = secondDifferenceMean(yawSigned);
        double yawAuto1 = autocorrelation(yawSigned, 1);
        double yawAutoPeak = maxAutocorrelation(yawSigned);

        // Each score maps a statistic into [0, 1] and reaches 1 as the statistic falls to zero.
        // For example, yawStd 0.11 gives score0 0.5.
        double score0 = clamp01((0.22 - yawStd) / 0.22);
        double score1 = clamp01((0.20 - pitStd) / 0.20);
        double score2 = clamp01((0.18 - yawIqr) / 0.18);
        double score3 = clamp01((0.008 - yawJerk) / 0.008);
        // A period of 0 means no common step was found and scores nothing.
        double score4 = yawDom > 0 ? clamp01((0.010 - yawDom) / 0.010) : 0.0;
        double score5 = clamp01((0.12 - Math.abs(yawSkew)) / 0.12);
        double score6 = clamp01((0.20 - Math.abs(yawKurt)) / 0.20);
        double score7 = clamp01((0.005 - yawSecondDiff) / 0.005);
        // These two rise with correlation instead: lag-1 of 0.7 gives score8 0.5, and a peak of
        // 0.9 or more gives score9 1.
        double score8 = clamp01((yawAuto1 - 0.50) / 0.40);
        double score9 = clamp01((yawAutoPeak - 0.40) / 0.50);

        return new double[] { score0, score1, score2, score3, score4, score5, score6, score7, score8, score9 };
    }

    // ---- Small math helpers ----

    private static double mean(List<Double> v) { return Statistics.mean(v); }
    private static List<Double> absFirstValues(List<Float> vals, int limit) {
        int n = Math.min(vals.size(), limit);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(Math.abs(vals.get(i).doubleValue()));
        return out;
    }
    private static List<Double> firstValues(List<Float> vals, int limit) {
        int n = Math.min(vals.size(), limit);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add((double) vals.get(i));
        return out;
    }
    private static double stdDev(List<Double> v) {
        // Sample standard deviation over n − 1; fewer than 2 values gives 0.
        if (v.size() < 2) return 0;
        double mean = mean(v), sqSum = 0;
        for (double d : v) { double x = d - mean; sqSum += x * x; }
        return Math.sqrt(sqSum / (v.size() - 1));
    }
    private static double interquartileRange(List<Double> v) {
        if (v.size() < 4) return 0;
        List<Double> s = new ArrayList<>(v); Collections.sort(s);
        double q1 = percentile(s, 0.25), q3 = percentile(s, 0.75);
        return q3 - q1;
    }
    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) return 0;
        // Interpolates linearly between neighbours. For example, p 0.25 over 10 sorted values
        // gives idx 2.25, a 75/25 blend of elements 2 and 3.
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx), hi = (int) Math.ceil(idx);
        if (lo == hi) return sorted.get(lo);
        return sorted.get(lo) * (1 - (idx - lo)) + sorted.get(hi) * (idx - lo);
    }
    private static double skewness(List<Double> v) {
        if (v.size() < 3) return 0;
        double m = mean(v), s = stdDev(v), sk = 0;
        // Near-constant input returns 0 instead of dividing by a zero deviation.
        if (s < 1e-9) return 0;
        for (double d : v) { double t = (d - m) / s; sk += t * t * t; }
        return sk / v.size();
    }
    private static double kurtosis(List<Double> v) {
        if (v.size() < 4) return 0;
        double m = mean(v), s = stdDev(v), k = 0;
        // Near-constant input returns 0 instead of dividing by a zero deviation.
        if (s < 1e-9) return 0;
        for (double d : v) { double t = (d - m) / s; double sq = t * t; k += sq * sq; }
        // This is excess kurtosis, so a normal distribution scores about 0.
        return (k / v.size()) - 3.0;
    }
    private static double dominantPeriod(List<Double> v, double tol) {
        List<Double> vals = new ArrayList<>();
        // Values at or below 0.05 are left out; fewer than 3 remaining gives 0.
        for (double d : v) if (d > 0.05) vals.add(d);
        if (vals.size() < 3) return 0;
        double g = vals.get(0);
        // Stops once the running divisor falls to tol, since gcd would only return 0 after that.
        for (int i = 1; i < vals.size() && g > tol; ++i) g = gcd(g, vals.get(i), tol);
        return Math.max(0, g);
    }
    private static double gcd(double a, double b, double tol) {
        a = Math.abs(a); b = Math.abs(b);
        if (a < tol || b < tol) return 0.0;
        // Euclid on doubles, with remainders at or below tol treated as zero. For example, 0.3 and
        // 0.2 give about 0.1 after rounding.
        while (b > tol) { double t = b; b = a % b; a = t; }
        return a;
    }
    private static double jerkStdDev(List<Double> acc) {
        if (acc.size() < 4) return 0;
        List<Double> jerks = new ArrayList<>();
        for (int i = 2; i < acc.size(); ++i)
            jerks.add(Math.abs((acc.get(i) - acc.get(i-1)) - (acc.get(i-1) - acc.get(i-2))));
        return stdDev(jerks);
    }
    private static double secondDifferenceMean(List<Double> series) {
        if (series.size() < 3) return 0;
        double sq = 0;
        for (int i = 1; i < series.size() - 1; ++i) {
            double sd = series.get(i + 1) - 2.0 * series.get(i) + series.get(i - 1);
            sq += sd * sd;
        }
        return sq / series.size();
    }
    private static double autocorrelation(List<Double> series, int lag) {
        if (series.size() <= lag) return 0;
        double mean = mean(series), num = 0, den = 0;
        for (int i = lag; i < series.size(); ++i)
            num += (series.get(i) - mean) * (series.get(i-lag) - mean);
        for (double v : series) den += (v - mean) * (v - mean);
        // A constant series returns 0.
        if (den < 1e-10) return 0;
        return num / den;
    }
    private static double maxAutocorrelation(List<Double> series) {
        if (series.size() < 8) return 0;
        double max = 0;
        // Tests lags 2 to size/3, so 20 samples give lags 2 to 6. Negative correlation counts too,
        // through the absolute value.
        for (int lag = 2; lag <= series.size() / 3; ++lag) {
            double c = Math.abs(autocorrelation(series, lag));
            if (c > max) max = c;
        }
        return max;
    }
    private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    private static double sigmoid(double x) { return 1.0 / (1.0 + Math.exp(-x)); }

}
