/*
 * Stateless numeric helpers: planar and spatial distances, means, variances and standard
 * deviations, a normalised entropy of rotation deltas, a tolerance-based greatest common divisor
 * for doubles, and yaw, clamp and interpolation helpers. Variances are population variances,
 * divided by n. Each standard deviation is the square root of the matching variance, so it shares
 * that overload's rule for empty or short input.
 */
package com.alpha.novaac.util;

import java.util.Arrays;
import java.util.List;

public class MathUtil {

    public static double horizontalSpeed(double dx, double dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    public static double distance2D(double x1, double z1, double x2, double z2) {
        double dx = x2 - x1;
        double dz = z2 - z1;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public static double distance3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double mean(List<? extends Number> values) {
        // Empty input gives 0.0 rather than an empty average.
        if (values.isEmpty()) return 0.0;
        return values.stream().mapToDouble(Number::doubleValue).average().orElse(0.0);
    }

    public static double mean(double[] values) {
        if (values.length == 0) return 0.0;
        return Arrays.stream(values).average().orElse(0.0);
    }

    public static double variance(List<? extends Number> values) {
        if (values.isEmpty()) return 0.0;
        double mean = mean(values);
        return values.stream()
            .mapToDouble(v -> Math.pow(v.doubleValue() - mean, 2))
            .average()
            .orElse(0.0);
    }

    public static double variance(double[] values) {
        // Arrays with fewer than two values give 1.0, unlike the list and float overloads, which
        // give 0.0 only when empty; a single value here yields a standard deviation of 1.0.
        if (values.length < 2) return 1.0;
        double mean = mean(values);
        return Arrays.stream(values)
            .map(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(1.0);
    }

    /**
     * Same population variance, computed with explicit loops; each float is widened to double
     * before the mean is subtracted.
     */
    public static double variance(float[] values) {
        if (values.length == 0) return 0.0;
        double sum = 0.0;
        for (float v : values) sum += v;
        double mean = sum / values.length;
        
        double varianceSum = 0.0;
        for (float v : values) {
            varianceSum += Math.pow(v - mean, 2);
        }
        return varianceSum / values.length;
    }

    public static double standardDeviation(List<? extends Number> values) {
        return Math.sqrt(variance(values));
    }

    public static double standardDeviation(double[] values) {
        return Math.sqrt(variance(values));
    }

    public static double standardDeviation(float[] values) {
        return Math.sqrt(variance(values));
    }

    // Shannon entropy of the absolute deltas over 16 bins, normalised to [0, 1]
    public static double rotationEntropy(List<Float> deltas) {
        // Fewer than 16 samples return 1.0, the top of the range.
        if (deltas.size() < 16) return 1.0;
        
        int[] histogram = new int[16];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        
        for (float d : deltas) {
            float abs = Math.abs(d);
            if (abs < min) min = abs;
            if (abs > max) max = abs;
        }
        
        // A spread under 0.001 puts every delta in one bin, so entropy is reported as 0.
        if (max - min < 0.001) return 0.0;
        
        for (float d : deltas) {
            float abs = Math.abs(d);
            // Maps each magnitude linearly across 16 bins and caps the maximum, which would land
            // at 16, at 15; with min 0 and max 2, a delta of 1.0 goes to bin 8.
            int bin = (int)Math.min(15, ((abs - min) / (max - min)) * 16);
            histogram[bin]++;
        }
        
        double entropy = 0.0;
        for (int count : histogram) {
            if (count == 0) continue;
            double p = (double)count / deltas.size();
            // Dividing by ln 2 gives bits; 16 equally filled bins give 4 bits, which maxEntropy
            // scales to 1.0.
            entropy -= p * Math.log(p) / Math.log(2);
        }
        
        double maxEntropy = Math.log(16) / Math.log(2);
        return entropy / maxEntropy;
    }

    public static double varianceFloat(List<Float> values) {
        if (values.isEmpty()) return 0.0;
        double mean = values.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        return values.stream()
            .mapToDouble(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(0.0);
    }

    public static double varianceInt(List<Integer> values) {
        if (values.isEmpty()) return 0.0;
        double mean = values.stream().mapToInt(Integer::intValue).average().orElse(0.0);
        return values.stream()
            .mapToDouble(v -> Math.pow(v - mean, 2))
            .average()
            .orElse(0.0);
    }

    /**
     * Euclid's algorithm on magnitudes, stopping once the remainder is 0.001 or less because
     * floating remainders rarely hit zero exactly; gcd(0.3, 0.2) goes 0.3 % 0.2 ≈ 0.1, then 0.2 %
     * 0.1 ≈ 0, returning about 0.1.
     */
    public static double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b > 0.001) {
            double temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    public static double calculateGCD(List<Double> values) {
        // Lists of fewer than two values give 0.0; the fold stops early once the running result
        // drops below 0.001.
        if (values.size() < 2) return 0.0;
        double result = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            result = gcd(result, values.get(i));
            if (result < 0.001) break;
        }
        return result;
    }

    /**
     * Shifts by whole turns into [-180, 180]; 540 becomes 180 and -190 becomes 170.
     */
    public static double normalizeYaw(double yaw) {
        while (yaw > 180) yaw -= 360;
        while (yaw < -180) yaw += 360;
        return yaw;
    }

    /**
     * If min exceeds max the result is min.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * t is not clamped, so values outside [0, 1] extrapolate.
     */
    public static double lerp(double a, double b, double t) {
        return a + t * (b - a);
    }
}
