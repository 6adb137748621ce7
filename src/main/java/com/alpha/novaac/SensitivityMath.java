package com.alpha.novaac;

/**
 * Pure-math utility for Minecraft sensitivity calculations.
 */
public final class SensitivityMath {

    private static final double FIXED_POINT_SCALE = 16777216.0; // 2^24

    private SensitivityMath() {
        // utility class
    }

    /**
     * Calculates the greatest common divisor of the X and Y sensitivity values,
     * computed in 2^24 fixed point.
     *
     * @param sensX Sensitivity for the X axis (Yaw)
     * @param sensY Sensitivity for the Y axis (Pitch)
     * @return The common divisor, or 0.0 if the inputs are invalid
     */
    public static double getSensitivityRatio(float sensX, float sensY) {
        // NaN, infinities, and values at or below 0.0001 return 0.0, so gcd never gets a zero
        // operand.
        if (!Float.isFinite(sensX) || !Float.isFinite(sensY)) return 0.0;
        if (sensX <= 0.0001f || sensY <= 0.0001f) return 0.0;

        // The cast truncates toward zero. For example, 0.5 becomes 8388608.
        long f1x = (long) (Math.abs(sensX) * FIXED_POINT_SCALE);
        long f1y = (long) (Math.abs(sensY) * FIXED_POINT_SCALE);

        if (f1x <= 0L || f1y <= 0L) return 0.0;
        long gcd = SensitivityMath.gcd(f1x, f1y);
        // For example, 0.5 and 0.25 become 8388608 and 4194304. Their gcd is 4194304, giving 0.25.
        double ratio = (double) gcd / FIXED_POINT_SCALE;

        return Double.isFinite(ratio) ? ratio : 0.0;
    }

    /**
     * Converts a multiplier value back to the Minecraft sensitivity step (0-200).
     * Formula: value = 0.009375 * (0.2 + 0.6 * (step / 200))^3
     *
     * @param value The linear multiplier value
     * @return The step (0-200), or -1 if invalid
     */
    public static int toSensitivityStep(double value) {
        if (!Double.isFinite(value) || value <= 0.0) return -1;

        // Inverts the formula above. For example, 0.001171875 / 0.009375 = 0.125, its cube root is
        // 0.5, the ratio is 0.5, and the step is 100. Results outside 0-200 after rounding return
        // -1.
        double cbrt = Math.cbrt(value / 0.009375);
        double ratio = (cbrt - 0.2) / 0.6;

        int step = (int) Math.round(ratio * 200.0);
        return (step >= 0 && step <= 200) ? step : -1;
    }

    /**
     * Validates if a sensitivity step is within the normal range (0-200).
     *
     * @param step The sensitivity step to validate
     * @return true if the step is valid (0-200 inclusive), false otherwise
     */
    public static boolean isValidSensitivity(int step) {
        return step >= 0 && step <= 200;
    }

    /**
     * Calculates the Greatest Common Divisor (GCD) using the Euclidean algorithm.
     *
     * @param a First operand
     * @param b Second operand
     * @return The GCD of a and b
     */
    private static long gcd(long a, long b) {
        // Java's % takes the sign of a, so negative inputs can leave a negative a. The abs below
        // corrects that.
        while (b != 0L) {
            final long tmp = b;
            b = a % b;
            a = tmp;
        }
        return Math.abs(a);
    }
}
