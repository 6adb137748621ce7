package com.alpha.novaac;

import com.alpha.novaac.bedrock.BedrockInputMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-input-mode references for Bedrock click timing: the expected distribution of click
 * intervals (as percent of the mean interval), the Kolmogorov-Smirnov critical constant and the
 * upper CV bound of the "too regular" band. A null mode reads as UNKNOWN.
 */
public final class InputModeTables {

    // CDF points every 20 percent of the mean interval, from 0 to 300 (log-normal, mean 1).
    private static final double STEP = 20.0;
    private static final Map<BedrockInputMode, double[]> CDF = new EnumMap<>(BedrockInputMode.class);
    // KS constant c(alpha): the critical distance for n samples is c / sqrt(n)
    private static final Map<BedrockInputMode, Double> KS_CONSTANT = new EnumMap<>(BedrockInputMode.class);
    // Upper CV bound of the abnormal band; human clicking spreads wider than this
    private static final Map<BedrockInputMode, Double> MAX_CV = new EnumMap<>(BedrockInputMode.class);

    static {
        // Expected CV 0.35
        CDF.put(BedrockInputMode.KEYBOARD_MOUSE, new double[] {
                0.000, 0.000, 0.006, 0.091, 0.313, 0.567, 0.760, 0.877,
                0.940, 0.971, 0.986, 0.994, 0.997, 0.999, 0.999, 1.000});
        // Expected CV 0.45: taps spread widest
        CDF.put(BedrockInputMode.TOUCH, new double[] {
                0.000, 0.000, 0.027, 0.165, 0.380, 0.585, 0.739, 0.841,
                0.905, 0.943, 0.966, 0.980, 0.988, 0.993, 0.996, 0.997});
        // Expected CV 0.30: triggers are the most even
        CDF.put(BedrockInputMode.CONTROLLER, new double[] {
                0.000, 0.000, 0.001, 0.056, 0.270, 0.558, 0.779, 0.902,
                0.960, 0.984, 0.994, 0.998, 0.999, 1.000, 1.000, 1.000});
        // Expected CV 0.38
        CDF.put(BedrockInputMode.UNKNOWN, new double[] {
                0.000, 0.000, 0.010, 0.114, 0.336, 0.573, 0.752, 0.864,
                0.928, 0.963, 0.981, 0.990, 0.995, 0.997, 0.999, 0.999});

        // alpha 0.05 for keyboard, 0.025 for controller, 0.01 for touch and unknown
        KS_CONSTANT.put(BedrockInputMode.KEYBOARD_MOUSE, 1.36);
        KS_CONSTANT.put(BedrockInputMode.CONTROLLER, 1.48);
        KS_CONSTANT.put(BedrockInputMode.TOUCH, 1.63);
        KS_CONSTANT.put(BedrockInputMode.UNKNOWN, 1.63);

        MAX_CV.put(BedrockInputMode.KEYBOARD_MOUSE, 0.22);
        MAX_CV.put(BedrockInputMode.CONTROLLER, 0.16);
        MAX_CV.put(BedrockInputMode.TOUCH, 0.30);
        MAX_CV.put(BedrockInputMode.UNKNOWN, 0.24);
    }

    private InputModeTables() {
    }

    private static BedrockInputMode resolve(BedrockInputMode mode) {
        return mode == null ? BedrockInputMode.UNKNOWN : mode;
    }

    /**
     * KS critical distance for n samples. For example, keyboard with 64 samples gives 1.36 / 8 =
     * 0.17. Fewer than one sample gives 1.0, which no distance exceeds.
     */
    public static double getSampleThreshold(BedrockInputMode mode, int n) {
        if (n < 1) return 1.0;
        return KS_CONSTANT.get(resolve(mode)) / Math.sqrt(n);
    }

    public static double getBaseWeight(BedrockInputMode mode) {
        return MAX_CV.get(resolve(mode));
    }

    /**
     * Expected share of intervals at or below percentOfMean (100 = the mean interval), linearly
     * interpolated between the table points; 0 below the table, 1 past its end.
     */
    public static double getProbabilityFor(BedrockInputMode mode, double percentOfMean) {
        double[] table = CDF.get(resolve(mode));
        if (Double.isNaN(percentOfMean) || percentOfMean <= 0.0) return 0.0;
        double pos = percentOfMean / STEP;
        int index = (int) pos;
        if (index >= table.length - 1) return 1.0;
        double frac = pos - index;
        return table[index] + (table[index + 1] - table[index]) * frac;
    }
}
