/*
 * Keeps a single rolling history of yaw and pitch samples and, once it holds at least 12, runs two
 * tests on each call. The first searches for a step size that most absolute yaw values sit just
 * above a multiple of. The second measures how evenly consecutive samples are spaced. Each test
 * raises or lowers its own named buffer in the player's data, alerts when that buffer passes its
 * limit, and then lowers the buffer partway rather than to zero. The history lives in one field
 * shared by every call, and cleanup empties it.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.entity.Player;

/**
 * AimAssist detector that analyzes:
 * - GCD patterns in recorded yaw values
 * - Rotation smoothness and smooth-aim detection
 */
public class AimAssistDetector {

    private final Main plugin;

    // Rotation history
    private final Deque<RotationSample> samples = new ArrayDeque<>();

    // Configuration
    private static final int MAX_SAMPLES = 50;
    /**
     * The divisibility test runs only when the found step lies strictly between 0.03 and 0.8. A
     * search result of 0.0, meaning no step was found, is therefore never scored.
     */
    private static final double GCD_MIN_THRESHOLD = 0.03;
    private static final double GCD_MAX_THRESHOLD = 0.8;
    /**
     * This is a share of all held samples, including those skipped as too small, whose remainder
     * must be under 10% of the step.
     */
    private static final double GCD_DIVISIBILITY_RATIO = 0.92;
    private static final int GCD_MIN_SAMPLES = 12;
    private static final double SMOOTH_AIM_VARIANCE = 0.0005;

    public AimAssistDetector(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Analyze a rotation movement and detect cheat patterns.
     */
    public void recordRotation(Player player, float yaw, float pitch) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        RotationSample sample = new RotationSample(System.currentTimeMillis(), yaw, pitch);
        // Newest samples go to the front, so removing from the back drops the oldest once the
        // count exceeds 50.
        samples.addFirst(sample);

        if (samples.size() > MAX_SAMPLES) {
            samples.removeLast();
        }

        if (samples.size() >= GCD_MIN_SAMPLES) {
            // ===== GCD PATTERN DETECTION =====
            double gcd = calculateGCD();
            // When the step is outside this range, the GCD buffer is left unchanged: it is neither
            // raised nor decayed.
            if (gcd > GCD_MIN_THRESHOLD && gcd < GCD_MAX_THRESHOLD) {
                double gcdRatio = calculateDivisibility(gcd);
                if (gcdRatio > GCD_DIVISIBILITY_RATIO) {
                    // Suspicious GCD pattern
                    data.incrementBuffer("AimAssist-GCD", 1.5);
                    if (data.getBuffer("AimAssist-GCD") > 8.0) {
                        plugin.sendAlert(player, "AimAssist", "suspected: GCD pattern (gcd=" + String.format("%.3f", gcd) + ")", null);
                        data.setBuffer("AimAssist-GCD", 4.0);
                    }
                } else {
                    data.decrementBuffer("AimAssist-GCD", 0.3);
                }
            }

            // ===== SMOOTH AIM DETECTION =====
            double variance = calculateRotationVariance();
            if (variance < SMOOTH_AIM_VARIANCE) {
                // Suspiciously smooth rotations
                data.incrementBuffer("AimAssist-Smooth", 1.2);
                if (data.getBuffer("AimAssist-Smooth") > 10.0) {
                    plugin.sendAlert(player, "AimAssist", "suspected: smooth aim (variance=" + String.format("%.6f", variance) + ")", null);
                    data.setBuffer("AimAssist-Smooth", 5.0);
                }
            } else {
                data.decrementBuffer("AimAssist-Smooth", 0.25);
            }
        }
    }

    /**
     * Search for a common divisor of the recorded yaw values.
     */
    private double calculateGCD() {
        double[] values = new double[samples.size()];
        int i = 0;
        for (RotationSample s : samples) {
            values[i++] = Math.abs(s.yaw);
        }

        // Try different potential divisor values
        for (double gcd = 0.01; gcd <= 1.0; gcd += 0.01) {
            int count = 0;
            for (double v : values) {
                if (v > 0.1) {
                    double rem = v % gcd;
                    double divRatio = Math.abs(rem / gcd);
                    if (divRatio < 0.1) { // Remainder under 10% of the candidate
                        count++;
                    }
                }
            }

            if ((double) count / values.length > 0.5) {
                return gcd; // Found a strong GCD candidate
            }
        }

        return 0.0;
    }

    /**
     * Calculate the share of rotations that are "divisible" by this as a GCD.
     */
    private double calculateDivisibility(double gcd) {
        int divisible = 0;
        for (RotationSample s : samples) {
            if (Math.abs(s.yaw) > 0.1) {
                // Yaw is not made absolute here. A negative yaw gives a negative remainder, and
                // the absolute ratio treats it like the matching positive value: -0.45 behaves
                // like 0.45.
                double rem = s.yaw % gcd;
                double divRatio = Math.abs(rem / gcd);
                if (divRatio < 0.1) {
                    divisible++;
                }
            }
        }
        // The denominator counts every held sample, so samples at or below 0.1 lower the ratio.
        return (double) divisible / samples.size();
    }

    /**
     * Calculate variance in rotation deltas.
     */
    private double calculateRotationVariance() {
        // With fewer than two samples there are no deltas, and 1.0 keeps the smooth test, which
        // needs a value under 0.0005, from firing.
        if (samples.size() < 2) return 1.0;

        double[] deltas = new double[samples.size() - 1];
        int i = 0;
        RotationSample prev = null;

        for (RotationSample s : samples) {
            if (prev != null) {
                // The yaw difference is wrapped so that going from 179 to -179 counts as 2, not
                // 358. Pitch is not wrapped.
                double deltaYaw = Math.abs(normalizeAngle(s.yaw - prev.yaw));
                double deltaPitch = Math.abs(s.pitch - prev.pitch);
                // Each delta is the straight-line distance in the yaw/pitch plane; for example,
                // steps of 3 and 4 give 5.
                deltas[i++] = Math.sqrt(deltaYaw * deltaYaw + deltaPitch * deltaPitch);
            }
            prev = s;
        }

        double mean = 0;
        for (double d : deltas) mean += d;
        mean /= deltas.length;

        double variance = 0;
        for (double d : deltas) {
            variance += (d - mean) * (d - mean);
        }

        // This is population variance, dividing by the number of deltas rather than one less.
        return variance / deltas.length;
    }

    /**
     * Loops bring any finite angle into -180..180. Exactly 180 and -180 are returned as they are.
     */
    private double normalizeAngle(double angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }

    /**
     * Only the shared history is cleared; the buffers stored in PlayerData keep their values.
     */
    public void cleanup() {
        samples.clear();
    }
}
