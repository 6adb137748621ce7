/*
 * Recovers the rotation step shared by a yaw and a pitch change and converts a step into a
 * sensitivity percentage from 0 to 200, or -1 when it falls outside. Deltas are scaled by 2^24
 * into longs so the divisor comes from exact integer Euclid, then scaled back.
 */
package com.alpha.novaac.util;

public final class SensitivityUtil {
    private static final double EXPANDER = 16777216.0D;

    private SensitivityUtil() {
    }

    // Greatest common step of two rotation deltas, computed on fixed-point values
    public static double gcdFromDeltas(float yawDelta, float pitchDelta) {
        if (!Float.isFinite(yawDelta) || !Float.isFinite(pitchDelta)) {
            return 0.0D;
        }
        
        if (yawDelta <= 0.0001F || pitchDelta <= 0.0001F) {
            return 0.0D;
        }

        // The cast truncates, so the result is always a multiple of 1/16777216.
        long yawLong = (long) (Math.abs(yawDelta) * EXPANDER);
        long pitchLong = (long) (Math.abs(pitchDelta) * EXPANDER);
        
        if (yawLong <= 0 || pitchLong <= 0) {
            return 0.0D;
        }

        double result = gcd(yawLong, pitchLong) / EXPANDER;
        return Double.isFinite(result) ? result : 0.0D;
    }

    public static int getSensitivityPercentFromStep(double gcd) {
        if (!Double.isFinite(gcd) || gcd <= 0.0D) {
            return -1;
        }

        // Inverts step = 1.2·f³ with f = 0.2 + 0.6·percent/200; step 0.15 gives f = 0.5 and 100,
        // while step 1.2 gives f = 1.0 and about 267, which is out of range and returns -1.
        double f = Math.cbrt(gcd / 1.2D);
        int percent = (int) Math.round(((f - 0.2D) / 0.6D) * 200.0D);
        return percent >= 0 && percent <= 200 ? percent : -1;
    }

    public static boolean isValidSensitivityPercent(int percent) {
        return percent >= 0 && percent <= 200;
    }

    private static long gcd(long a, long b) {
        while (b != 0L) {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return Math.abs(a);
    }
}
