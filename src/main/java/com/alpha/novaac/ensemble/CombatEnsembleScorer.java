package com.alpha.novaac.ensemble;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alpha.novaac.CombatAssessment;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;

/**
 * Static aggregator of per-check combat scores. Checks that compute a 0..1 score hand it in with
 * recordScore; score() blends those (faded with age) with the combat buffers and violation levels
 * the other checks keep in PlayerData.
 */
public final class CombatEnsembleScorer {
    // A recorded score halves every 15 s without new input.
    private static final double HALF_LIFE_MS = 15_000.0;
    // Each new score weighs 0.3 against the faded running value.
    private static final double NEW_WEIGHT = 0.3;
    private static final double CLEAN_BELOW = 0.25;
    private static final double SUSPICIOUS_FROM = 0.60;

    private static final Map<UUID, Map<String, double[]>> SCORES = new ConcurrentHashMap<>();

    private CombatEnsembleScorer() {
    }

    public static void recordScore(PlayerData data, String check, double score) {
        if (data == null || check == null || data.getUniqueId() == null) return;
        final long now = System.currentTimeMillis();
        final double value = clamp(score);
        // Stored as {value, time}; merge keeps the update atomic per check.
        SCORES.computeIfAbsent(data.getUniqueId(), k -> new ConcurrentHashMap<>())
                .merge(check, new double[]{value, now}, (old, add) ->
                        new double[]{faded(old, now) * (1.0 - NEW_WEIGHT) + value * NEW_WEIGHT, now});
    }

    public static void submitScore(PlayerData data, String check, double score) {
        recordScore(data, check, score);
    }

    /**
     * Recorded scores are combined as independent evidence (1 - product of their complements).
     * The aura buffers, the click levels and the aim signals weigh 0.5, 0.25 and 0.25; the larger
     * of the two results counts. Lag cuts it by 20%.
     */
    public static CombatAssessment score(Player player, PlayerData data) {
        if (data == null) return new CombatAssessment(0.0, Verdict.CLEAN);
        final long now = System.currentTimeMillis();

        double recorded = 0.0;
        final Map<String, double[]> checks = data.getUniqueId() == null ? null : SCORES.get(data.getUniqueId());
        if (checks != null) {
            double missing = 1.0;
            for (double[] entry : checks.values()) missing *= 1.0 - faded(entry, now);
            recorded = 1.0 - missing;
            // Nothing left worth keeping once every score has faded out.
            if (recorded < 0.01) SCORES.remove(data.getUniqueId(), checks);
        }

        final double aura = Math.max(Math.max(scaled(data.getBuffer("Killaura"), 8.0), scaled(data.getBuffer("AimAssist"), 8.0)),
                Math.max(scaled(data.getBuffer("Killaura-Ray"), 6.0), scaled(data.getBuffer("Killaura-Angle"), 6.0)));
        final double clicks = Math.max(scaled(data.getViolation("ClickPattern"), 8.0), scaled(data.getViolation("AttackCooldown"), 7.0));
        final double aim = clamp(Math.max(data.getAimAnomaly() / 12.0, data.getAimSmoothness() / 0.11));

        double score = Math.max(recorded, aura * 0.5 + clicks * 0.25 + aim * 0.25);
        if (data.isLagging()) score *= 0.8;
        score = clamp(score);

        final Verdict verdict = score < CLEAN_BELOW ? Verdict.CLEAN
                : score >= SUSPICIOUS_FROM ? Verdict.SUSPICIOUS
                : Verdict.UNCERTAIN;
        return new CombatAssessment(score, verdict);
    }

    public static CombatAssessment assess(Player player, PlayerData data) {
        return score(player, data);
    }

    private static double faded(double[] entry, long now) {
        final double age = Math.max(0.0, now - entry[1]);
        return entry[0] * Math.pow(0.5, age / HALF_LIFE_MS);
    }

    private static double scaled(double level, double scale) {
        return clamp(level / scale);
    }

    private static double clamp(double value) {
        return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
    }

    /**
     * CLEAN below 0.25, SUSPICIOUS from 0.60, UNCERTAIN in between (see CombatEnsembleScorer).
     */
    public enum Verdict {
        CLEAN,
        UNCERTAIN,
        SUSPICIOUS
    }
}
