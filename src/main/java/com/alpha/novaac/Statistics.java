/*
 * Static numeric helpers covering distances, population moments, order statistics with an IQR
 * outlier test, a normalized entropy of yaw deltas, a tolerant floating-point GCD, and small
 * angle, clamp and interpolation helpers. The raw List overloads cast every element, so each
 * method's expected element type is a precondition, and other types throw ClassCastException.
 * Empty or too-short input yields 0.0 rather than an exception, except in yawEntropy, which yields
 * 1.0. standardDeviation wraps variance, while interquartileRange and isOutlier take median over
 * halves of a sorted copy.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Statistics {

    public static double hypot(double x, double z) {
        return Math.sqrt(x * x + z * z);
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

    /**
     * Elements may be any Number; each is read through doubleValue().
     */
    public static double mean(List data) {
        if (data.isEmpty()) return 0.0;
        double sum = 0.0;
        for (Object d : data) {
            sum += ((Number) d).doubleValue();
        }
        return sum / data.size();
    }

    public static double mean(double[] data) {
        if (data.length == 0) return 0.0;
        return Arrays.stream(data).average().orElse(0.0);
    }

    /**
     * Divides by n, not n - 1, so this is the population variance: [1, 2, 3] gives (1 + 0 + 1) / 3
     * ≈ 0.667.
     */
    public static double variance(List data) {
        if (data.isEmpty()) return 0.0;
        double sum = 0.0;
        for (Object d : data) {
            sum += ((Number) d).doubleValue();
        }
        double mean = sum / data.size();
        double varSum = 0.0;
        for (Object d : data) {
            double v = ((Number) d).doubleValue() - mean;
            varSum += v * v;
        }
        return varSum / data.size();
    }

    public static double variance(double[] data) {
        // Also returns 0.0 for a single value, which matches the population variance of one
        // sample.
        if (data.length < 2) return 0.0;
        double sum = 0.0;
        for (double d : data) {
            sum += d;
        }
        double mean = sum / data.length;
        double varSum = 0.0;
        for (double d : data) {
            double v = d - mean;
            varSum += v * v;
        }
        return varSum / data.length;
    }

    public static double variance(float[] data) {
        if (data.length == 0) return 0.0;
        double sum = 0.0;
        for (float v : data) {
            sum += v;
        }
        double mean = sum / data.length;
        double varSum = 0.0;
        for (float val : data) {
            double v = val - mean;
            varSum += v * v;
        }
        return varSum / data.length;
    }

    public static double standardDeviation(List data) {
        return Math.sqrt(variance(data));
    }

    public static double standardDeviation(double[] data) {
        return Math.sqrt(variance(data));
    }

    public static double standardDeviation(float[] data) {
        return Math.sqrt(variance(data));
    }

    /**
     * Needs at least 24 deltas, one per bin; with fewer, or with all deltas below 0.001 in
     * magnitude, the score is 1.0. Elements must be Float.
     */
    public static double yawEntropy(List yawDeltas) {
        if (yawDeltas.size() < 24) return 1.0;

        int bins = 24;
        int[] histogram = new int[bins];
        float maxDelta = 0;
        for (Object o : yawDeltas) {
            float d = (Float) o;
            maxDelta = Math.max(maxDelta, Math.abs(d));
        }
        if (maxDelta < 0.001f) return 1.0;

        Iterator iterator = yawDeltas.iterator();
        while (iterator.hasNext()) {
            float delta = (Float) iterator.next();
            // Deltas are clamped to ±180, not wrapped, then spread over 24 bins of 15 degrees
            // each: a delta of 10 maps to (190 / 360) × 24 ≈ 12.7, which is bin 12, and exactly
            // 180 is pinned into bin 23 by the min.
            double normalized = Math.max(-180.0, Math.min(180.0, delta));
            int bin = (int) Math.min(bins - 1, (normalized + 180.0) / 360.0 * bins);
            histogram[bin]++;
        }

        double entropy = 0.0;
        for (int count : histogram) {
            if (count == 0)
                continue;
            double p = (double) count / yawDeltas.size();
            entropy -= p * Math.log(p) / Math.log(2);
        }

        // Dividing by log2(24) scales the score to 0..1: all deltas in one bin give 0, and an even
        // spread across every bin gives 1.
        double maxEntropy = Math.log(bins) / Math.log(2);
        return entropy / maxEntropy;
    }

    /**
     * Same population variance as above, but each element must be a Float; other boxed types throw
     * ClassCastException.
     */
    public static double variance2(List data) {
        if (data.isEmpty()) return 0.0;
        double sum = 0.0;
        for (Object d : data) {
            sum += (float) d;
        }
        double mean = sum / data.size();
        double varSum = 0.0;
        for (Object d : data) {
            double v = (float) d - mean;
            varSum += v * v;
        }
        return varSum / data.size();
    }

    /**
     * Population variance for Integer elements; the cast throws for any other boxed type.
     */
    public static double variance3(List data) {
        if (data.isEmpty()) return 0.0;
        double sum = 0.0;
        for (Object d : data) {
            sum += (int) d;
        }
        double mean = sum / data.size();
        double varSum = 0.0;
        for (Object d : data) {
            double v = (int) d - mean;
            varSum += v * v;
        }
        return varSum / data.size();
    }

    /**
     * Calculates the greatest common divisor (GCD) of two values.
     */
    public static double gcd(double a, double b) {
        // Runs Euclid's loop with % on doubles and stops once the remainder is 1e-9 or less, so
        // gcd(1.5, 0.5) gives 0.5. Rounding makes the result approximate: gcd(0.3, 0.1) returns
        // about 0.09999999999999998 rather than exactly 0.1. A zero b returns |a|.
        a = Math.abs(a);
        b = Math.abs(b);
        while (b > 1e-9) {
            double temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    /**
     * Calculates the GCD of a list of values.
     */
    public static double gcdOfList(List values) {
        // Elements must be Double. With fewer than two values the result is 0.0. Once the running
        // GCD drops below 1e-9, no later value can raise it, so the loop stops early.
        if (values.size() < 2) return 0.0;
        double result = (double) values.get(0);
        for (int i = 1; i < values.size(); i++) {
            result = gcd(result, (double) values.get(i));
            if (result < 1e-9) break;
        }
        return result;
    }

    /**
     * Normalizes an angle to the range [-180, 180].
     */
    public static double normalizeAngle(double angle) {
        // NaN and infinities map to 0.0. Finite values shift by 360 until they are within range,
        // so 370 gives 10 and -190 gives 170, while ±180 are left as they are.
        if (!Double.isFinite(angle)) return 0.0;
        while (angle > 180.0) angle -= 360.0;
        while (angle < -180.0) angle += 360.0;
        return angle;
    }

    /**
     * Clamps a value between min and max.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Linear interpolation between two values.
     */
    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Calculates the skewness of a dataset.
     * Skewness > 0: right-tailed
     * Skewness < 0: left-tailed
     * Skewness = 0: symmetrical
     */
    public static double skewness(List data) {
        // Uses population moments that divide by n: [1, 1, 4] has mean 2, m2 = 2 and m3 = 2,
        // giving 2 / 2^1.5 ≈ 0.707. Constant data returns 0.0.
        if (data.size() < 3) return 0.0;
        
        double mean = 0.0;
        for (Object d : data) {
            mean += ((Number) d).doubleValue();
        }
        mean /= data.size();
        
        double m2 = 0.0; // Second moment (variance)
        double m3 = 0.0; // Third moment
        
        for (Object d : data) {
            double diff = ((Number) d).doubleValue() - mean;
            m2 += diff * diff;
            m3 += diff * diff * diff;
        }
        
        m2 /= data.size();
        m3 /= data.size();
        
        double stdDev = Math.sqrt(m2);
        if (stdDev == 0) return 0.0;
        
        return m3 / (stdDev * stdDev * stdDev);
    }

    /**
     * Calculates the kurtosis (excess kurtosis) of a dataset. Measures the
     * "tailedness" of the probability distribution. Kurtosis > 3 (leptokurtic):
     * heavy-tailed Kurtosis < 3 (platykurtic): light-tailed Kurtosis = 3:
     * mesokurtic (normal distribution) Excess Kurtosis = Kurtosis - 3
     */
    public static double kurtosis(List data) {
        // Also uses population moments: [0, 0, 2, 2] has m2 = 1 and m4 = 1, so the result is 1 - 3
        // = -2; a normal distribution scores near 0.
        if (data.size() < 4) return 0.0;
        
        double mean = 0.0;
        for (Object d : data) {
            mean += ((Number) d).doubleValue();
        }
        mean /= data.size();
        
        double m2 = 0.0; // Second moment (variance)
        double m4 = 0.0; // Fourth moment
        
        for (Object d : data) {
            double diff = ((Number) d).doubleValue() - mean;
            m2 += diff * diff;
            m4 += diff * diff * diff * diff;
        }
        
        m2 /= data.size();
        m4 /= data.size();
        
        if (m2 == 0) return 0.0;
        
        // Return excess kurtosis (subtract 3)
        return (m4 / (m2 * m2)) - 3.0;
    }

    /**
     * Calculates the median of a dataset. The median is the middle value when
     * data is sorted. More robust to outliers than the mean.
     */
    public static double median(List data) {
        // Sorts a copy of the values, so the caller's list keeps its order. Even sizes average the
        // two middle values, so [1, 3, 4, 8] gives 3.5.
        if (data.isEmpty()) return 0.0;
        
        List<Double> sorted = new ArrayList<>();
        for (Object d : data) {
            sorted.add(((Number) d).doubleValue());
        }
        Collections.sort(sorted);
        
        int n = sorted.size();
        if (n % 2 == 0) {
            return (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
        } else {
            return sorted.get(n / 2);
        }
    }

    /**
     * Calculates the interquartile range (IQR). IQR = Q3 - Q1, where Q1 and Q3
     * are the medians of the lower and upper halves of the sorted data.
     * Useful for identifying outliers.
     */
    public static double interquartileRange(List data) {
        if (data.size() < 4) return 0.0;
        
        List<Double> sorted = new ArrayList<>();
        for (Object d : data) {
            sorted.add(((Number) d).doubleValue());
        }
        Collections.sort(sorted);
        
        int n = sorted.size();
        // For odd n the middle element goes to neither half: [1, 2, 3, 4, 5] splits into [1, 2]
        // and [4, 5], so Q1 = 1.5, Q3 = 4.5 and the IQR is 3.
        int q1Index = n / 2;
        int q3Index = (n % 2 == 0) ? n / 2 : n / 2 + 1;
        
        double q1 = median(sorted.subList(0, q1Index));
        double q3 = median(sorted.subList(q3Index, n));
        
        return q3 - q1;
    }

    /**
     * Determines if a value is an outlier based on the IQR method. A value is
     * an outlier if it's below Q1 - multiplier*IQR or above Q3 + multiplier*IQR.
     */
    public static boolean isOutlier(double value, List data, double multiplier) {
        double iqr = interquartileRange(data);
        // Zero spread, which includes data with fewer than four values, never flags anything,
        // however far the value lies.
        if (iqr == 0) return false;
        
        List<Double> sorted = new ArrayList<>();
        for (Object d : data) {
            sorted.add(((Number) d).doubleValue());
        }
        Collections.sort(sorted);
        
        int n = sorted.size();
        int q1Index = n / 2;
        int q3Index = (n % 2 == 0) ? n / 2 : n / 2 + 1;
        
        double q1 = median(sorted.subList(0, q1Index));
        double q3 = median(sorted.subList(q3Index, n));
        
        // Recomputes the same quartiles as interquartileRange. With [1..5] and a multiplier of 1.5
        // the fences are -3 and 9, so 10 is an outlier and 9 is not.
        return value < q1 - multiplier * iqr || value > q3 + multiplier * iqr;
    }
}
