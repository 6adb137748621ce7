/*
 * Scores a player's recent yaw and pitch deltas for robotic aiming through a single "AimAssist"
 * buffer in the player data. handleCheck first drains the buffer by different amounts and returns
 * when the last attack is over 2000 ms old, the player is lag spiking, the player is marked
 * mobile, ping is high or unstable, or combat history is short. Only after those gates does it
 * read at least 40 deltas per axis. It finds a yaw step size by Euclid's method, converts it to an
 * estimated sensitivity, and combines that with yaw variance and the share of tiny steps to choose
 * one of three patterns, each with its own gain and alert text.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AimAssistVarianceCheck implements BaseCheck {

    private static final int WINDOW_SIZE = 40;
    private static final double MIN_COMBAT_WINDOW = 2000.0;
    private static final double MOBILE_BUFFER_THRESHOLD = 25.0;
    private static final double PC_BUFFER_THRESHOLD = 20.0;

    @Override public String getCheckName() { return "AimAssist"; }
    @Override public String getCategory() { return "combat"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object context) {
        if (System.currentTimeMillis() - data.getLastAttackTime() > MIN_COMBAT_WINDOW) {
            data.decrementBuffer("AimAssist", 0.1);
            return;
        }

        if (data.isLagSpiking()) {
            data.decrementBuffer("AimAssist", 0.8);
            return;
        }

        if (data.isMobile()) {
            data.decrementBuffer("AimAssist", 0.9);
            return;
        }

        if (data.getPing() > 180 || data.getPingVariance() > 60.0) {
            data.decrementBuffer("AimAssist", 0.6);
            return;
        }

        // At least 12 recorded attack intervals and 24 combat hits are required before any
        // rotation data is read.
        if (data.getRecentAttackIntervals().size() < 12 || data.getTotalCombatHits() < 24) {
            data.decrementBuffer("AimAssist", 0.3);
            return;
        }

        List<Float> yawDeltas = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        if (yawDeltas.size() < WINDOW_SIZE || pitchDeltas.size() < WINDOW_SIZE) return;

        double gcd = calculateGCD(yawDeltas);
        calculateGCD(pitchDeltas);

        double sensitivity = reconstructSensitivity(gcd);
        boolean validSensitivity = isValidMinecraftSensitivity(sensitivity);

        double varianceYaw = calculateVariance(yawDeltas);
        calculateVariance(pitchDeltas);

        double microStepRatio = 0.0;
        for (float y : yawDeltas) {
            // Counts nonzero yaw steps smaller than 0.05 and then divides by all deltas, so 2 tiny
            // steps out of 40 give 0.05.
            if (Math.abs(y) > 0.0F && Math.abs(y) < 0.05) microStepRatio++;
        }
        microStepRatio /= yawDeltas.size();

        // A perfect-smooth window has under 2% tiny steps, near-constant yaw and some step found.
        // An unshaped step is one that was found but is below 0.00001.
        boolean isPerfectSmooth = microStepRatio < 0.02 && varianceYaw < 0.00005 && gcd > 0.0;
        boolean unshapedGcd = gcd > 0.0 && gcd < 0.00001;

        boolean isRobotic = unshapedGcd || (!validSensitivity && gcd > 0.04 && gcd < 0.6 && varianceYaw < 0.00008) || isPerfectSmooth;

        // A window that is not robotic, or whose yaw variance is at or below 0.0000001, drains
        // 1.2. Because the comparison is negated, a NaN variance also takes this path.
        if (!isRobotic || !(varianceYaw > 0.0000001)) {
            data.decrementBuffer("AimAssist", 1.2);
            return;
        }

        // A window flagged only by sensitivity or smoothness is dropped when yaw variance exceeds
        // 0.5; an unshaped step still counts.
        if (varianceYaw > 0.5 && !unshapedGcd) { data.decrementBuffer("AimAssist", 0.5); return; }

        // From zero, 34 hits of 0.6 (20.4) are needed to pass the PC limit of 20.0. An unshaped
        // step needs 15 hits of 1.5 (22.5) to pass its limit of 22.0.
        data.incrementBuffer("AimAssist", unshapedGcd ? 1.5 : (isPerfectSmooth ? 0.8 : 0.6));

        double threshold = unshapedGcd ? 22.0 : PC_BUFFER_THRESHOLD;
        double mobileThreshold = unshapedGcd ? 27.0 : MOBILE_BUFFER_THRESHOLD;
        double finalThreshold = data.isMobile() ? mobileThreshold : threshold;

        if (data.getBuffer("AimAssist") > finalThreshold) {
            Main plugin = JavaPlugin.getPlugin(Main.class);
            if (plugin.getEventLogger().shouldAlert(player, data, "AimAssist")) {
                String detail = unshapedGcd ? String.format("robotic-gcd (gcd=%.7f)", gcd) :
                                isPerfectSmooth ? String.format("robotic-smooth (noise=%.2f var=%.7f)", microStepRatio, varianceYaw) :
                                String.format("invalid-sensitivity (gcd=%.4f sens=%.3f var=%.6f)", gcd, sensitivity, varianceYaw);
                plugin.sendAlert(player, "AimAssist", detail, null);
            }
            // The buffer resets to 10.0 whether or not shouldAlert allowed the message. From
            // there, 17 hits of 0.6 (20.2) pass the limit again.
            data.setBuffer("AimAssist", 10.0);
        }
    }

    private double reconstructSensitivity(double gcd) {
        // Inverts step = (s*0.6 + 0.2)^3 * 8 * 0.15 and clamps the result to 0..1. For example, a
        // step of 0.6144 gives 0.512, whose cube root is 0.8, so the sensitivity is 1.0. A step of
        // zero or less returns -1.0, which the validity test rejects.
        double gcd_expanded = gcd / 0.15 / 8.0;
        if (gcd_expanded <= 0) return -1.0;
        return Math.max(0.0, Math.min(1.0, (Math.cbrt(gcd_expanded) - 0.2) / 0.6));
    }

    private boolean isValidMinecraftSensitivity(double sens) {
        if (sens < 0.0 || sens > 1.0) return false;
        double p = sens * 200.0;
        // Passes any value within 0.001 of a multiple of 0.005. Otherwise the value must lie
        // within 0.01 of a listed one: 0.503 gives p = 100.6, which is off by 0.4, but it lies
        // near 0.5 in the list.
        if (Math.abs(p - Math.round(p)) < 0.2) return true;
        double[] commonSensitivities = {0.5, 1.0, 0.0, 0.25, 0.75, 0.3, 0.4, 0.6, 0.7, 0.8, 0.2, 0.9, 0.15, 0.35, 0.45, 0.55, 0.65, 0.85};
        for (double ds : commonSensitivities) {
            if (Math.abs(sens - ds) < 0.01) return true;
        }
        return false;
    }

    private double calculateGCD(List<Float> numbers) {
        if (numbers.size() < 2) return 0;
        // Absolute deltas above 0.005 are sorted ascending, and only the smallest 12 are folded
        // through Euclid's method, so larger deltas never change the result.
        List<Double> validDeltas = numbers.stream().map(f -> (double) Math.abs(f)).filter(d -> d > 0.005).sorted().collect(Collectors.toList());
        if (validDeltas.size() < 2) return 0;
        double res = validDeltas.get(0);
        for (int i = 1; i < Math.min(validDeltas.size(), 12); i++) res = gcdEuclidean(res, validDeltas.get(i));
        return res;
    }

    private double gcdEuclidean(double a, double b) {
        // A remainder of 0.001 or less counts as zero. For example, 0.3 and 0.45 reduce to about
        // 0.15.
        while (b > 0.001) { double temp = b; b = a % b; a = temp; }
        return a;
    }

    private double calculateVariance(List<Float> numbers) {
        double avg = numbers.stream().mapToDouble(Float::doubleValue).average().orElse(0.0);
        // Population variance of the signed deltas; an empty list gives 0.0.
        return numbers.stream().mapToDouble(n -> Math.pow(n - avg, 2)).average().orElse(0.0);
    }
}
