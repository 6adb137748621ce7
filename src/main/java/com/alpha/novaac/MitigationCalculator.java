/*
 * Combines combat, speed, packet and scaffold threat scores into a single 0–1 probability with a
 * tier label. Each score is dampened by per-player modifiers, weighted, clamped, then raised by
 * low trust before the tier thresholds are applied.
 */
package com.alpha.novaac;

import com.alpha.novaac.ensemble.CombatEnsembleScorer;

import org.bukkit.entity.Player;

public final class MitigationCalculator {
    private MitigationCalculator() {}

    /**
     * Speed takes the higher of the check score and the simulation-offset score; null data yields
     * all zeros and CLEAN.
     */
    public static CombatProbability assess(Player player, PlayerData data) {
        if (data == null) {
            return new CombatProbability(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, "CLEAN");
        }

        CombatAssessment assessment = CombatEnsembleScorer.score(player, data);
        double combat = assessment.getScore();
        double speed = Math.max(
                ThreatScores.checkScore(data, "speed", "", 0.35D),
                ThreatScores.speedScore(data, data.getSimulationOffset(), 0.02D, data.getStat("SimUncertainty"))
        );
        double packets = ThreatScores.packetScore(data, "badpackets", "", 0.30D);
        double scaffold = ThreatScores.scaffoldScore(data, "scaffold", "", 0.30D);

        if (data.isBedrockPlayer()) {
            // Bedrock players get speed reduced to 85%, unless their bedrock-specific score is
            // higher.
            speed = Math.max(speed * 0.85D, ThreatScores.bedrockScore(data, "speed", "", 0.30D));
        }

        CombatModifiers modifiers = CombatModifiers.create(player, data);
        double combatScore = modifiers.dampen(combat);
        double speedScore = modifiers.dampen(speed);
        double packetScore = modifiers.dampen(packets);
        double scaffoldScore = modifiers.dampen(scaffold);
        // The weights sum to 1.0, so dampened inputs in 0..1 keep core in range before clamping.
        double core = clamp(combatScore * 0.34D + speedScore * 0.36D + packetScore * 0.15D + scaffoldScore * 0.15D);
        // Lower trust raises the overall score slightly.
        double overall = clamp(core + ((1.0D - data.getTrustFactor()) * 0.08D));
        // Thresholds are inclusive: 0.55 gives FAST and 0.5499 gives WATCH.
        String tier = overall >= 0.78D ? "PRO"
                : overall >= 0.55D ? "FAST"
                : overall >= 0.35D ? "WATCH"
                : "CLEAN";
        return new CombatProbability(overall, combatScore, speedScore, packetScore, scaffoldScore, tier);
    }

    private static double clamp(double value) {
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }
}
