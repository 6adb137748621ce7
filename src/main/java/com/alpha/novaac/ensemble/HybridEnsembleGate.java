/*
 * Turns one check's raw violation score into a gated confidence by sorting the check into a
 * domain, blending the raw score with a domain-specific assessment, then damping it for network
 * conditions, sensitivity mode, violation history and modifiers. The result passes only if it
 * reaches the domain prior, scaled by the combat modifiers. classify decides the domain from the
 * category first and then from substrings of the check name. evaluate is the only path through the
 * penalty, context and threshold steps. Every score is kept in 0..1 by clamp after each stage.
 */
package com.alpha.novaac.ensemble;

import com.alpha.novaac.PlayerData;
import com.alpha.novaac.CombatModifiers;
import com.alpha.novaac.CombatAssessment;
import com.alpha.novaac.EnsembleResult;
import com.alpha.novaac.ThreatScores;

import org.bukkit.entity.Player;

public final class HybridEnsembleGate {
    /**
     * Per-domain pass thresholds; a stricter domain needs a higher damped score before evaluate
     * returns a result without a reason.
     */
    private static final double MOVEMENT_PRIOR = 0.58;
    private static final double COMBAT_PRIOR = 0.62;
    private static final double NEUTRAL_PRIOR = 0.50;
    private static final double WORLD_PRIOR = 0.55;
    private static final double PACKET_PRIOR = 0.52;
    private static final double BEDROCK_PRIOR = 0.68;

    /**
     * A blatant flag only skips the threshold when the damped ensemble is at least this value;
     * below it the flag goes through normal gating.
     */
    private static final double FLAG_MINIMUM = 0.35;

    private HybridEnsembleGate() {
    }

    /**
     * Order sets priority: an exact category match or an earlier name test wins, so "timer"
     * becomes MOVEMENT even though isPacketName also matches it, and "bedrockfly" becomes BEDROCK
     * before the movement test. Null inputs become empty strings, which match no category, and
     * contains("") is true but no name list checks for it, so the result is GENERIC.
     */
    public static Domain classify(String category, String check) {
        final String c = category == null ? "" : category.toLowerCase();
        final String k = check == null ? "" : check.toLowerCase();

        if (c.equals("bedrock") || k.startsWith("bedrock")) return Domain.BEDROCK;
        if (c.equals("combat") || isCombatName(k)) return Domain.COMBAT;
        if (c.equals("movement") || isMovementName(k)) return Domain.MOVEMENT;
        if (c.equals("world") || isWorldName(k)) return Domain.WORLD;
        if (c.equals("packet") || c.equals("misc") || isPacketName(k)) return Domain.PACKET;
        return Domain.GENERIC;
    }

    /**
     * Returns a reasoned result when the score is held back and a plain result when it passes;
     * both early combat returns skip applyPenalties, adjustForContext and the modifiers entirely.
     */
    public static EnsembleResult evaluate(Player player, PlayerData data, String category, String check,
                                          String flagTag, double score) {
        if (data == null) {
            return EnsembleResult.withReason(0.0, Domain.GENERIC, "no-data");
        }

        final Domain domain = classify(category, check);
        final String flag = flagTag == null ? "" : flagTag.toLowerCase();
        // Flags that describe physically impossible states bypass most of the gating
        final boolean blatantFlag = flag.contains("blatant") || flag.contains("impossible")
                || flag.contains("nan-") || flag.contains("world-border");
        // Exact lowercase match, so only the killaura and aimassist checks use the combat scorer;
        // other combat names such as velocity take the neutral branch.
        final String k = check == null ? "" : check.toLowerCase();
        final boolean combatLikeCheck = k.equals("killaura") || k.equals("aimassist");

        double ensemble;
        double prior;
        switch (domain) {
            case MOVEMENT -> {
                final double movementAssessment = ThreatScores.checkScore(data, check, flagTag, score);
                // Example: an assessment of 0.8 and a raw score of 0.4 at weight 0.65 give 0.52 +
                // 0.14 = 0.66.
                ensemble = blend(movementAssessment, score, 0.65);
                prior = MOVEMENT_PRIOR;
            }
            case COMBAT -> {
                if (combatLikeCheck) {
                    final CombatAssessment combat = CombatEnsembleScorer.assess(player, data);
                    ensemble = blend(combat.getScore(), score, 0.70);
                    prior = COMBAT_PRIOR;
                    // A clean combat verdict suppresses the flag unless the tag marks a blatant
                    // state.
                    if (combat.isClean() && !blatantFlag) {
                        return EnsembleResult.withReason(ensemble, domain, "combat-clean");
                    }
                    // An uncertain verdict is held back only while the blended score is still
                    // below the combat prior.
                    if (combat.getVerdict() == CombatEnsembleScorer.Verdict.UNCERTAIN
                            && ensemble < COMBAT_PRIOR && !blatantFlag) {
                        return EnsembleResult.withReason(ensemble, domain, "combat-uncertain");
                    }
                } else {
                    final boolean reachLike = k.equals("reach") || k.equals("hitbox");
                    // Reach and hitbox keep the raw score; other combat checks take 15% from
                    // distrust, so a score of 0.6 with trust 0.2 becomes 0.51 + 0.12 = 0.63.
                    ensemble = reachLike ? clamp(score)
                            : clamp(score * 0.85 + (1.0 - data.getTrustScore()) * 0.15);
                    prior = NEUTRAL_PRIOR;
                }
            }
            case WORLD -> {
                final double scaffoldAssessment = ThreatScores.scaffoldScore(data, check, flagTag, score);
                ensemble = blend(scaffoldAssessment, score, 0.55);
                prior = WORLD_PRIOR;
            }
            case PACKET -> {
                final double packetAssessment = ThreatScores.packetScore(data, check, flagTag, score);
                ensemble = blend(packetAssessment, score, 0.50);
                prior = PACKET_PRIOR;
            }
            case BEDROCK -> {
                final double bedrockAssessment = ThreatScores.bedrockScore(data, check, flagTag, score);
                ensemble = blend(bedrockAssessment, score, 0.60);
                prior = BEDROCK_PRIOR;
            }
            default -> {
                ensemble = clamp(score * 0.85 + (1.0 - data.getTrustScore()) * 0.15);
                prior = NEUTRAL_PRIOR;
            }
        }

        // Penalties run before the context step, so a lag cut also shrinks what the ×1.08 and
        // ×1.06 boosts can add.
        ensemble = applyPenalties(data, ensemble);
        ensemble = adjustForContext(data, ensemble, domain);
        final CombatModifiers modifiers = CombatModifiers.create(player, data);
        ensemble = modifiers.dampen(ensemble);
        // The two weights sum to 1, so the gate works out to the domain prior passed through the
        // modifiers' scaling.
        final double flagGate = modifiers.scale(prior * 0.92 + prior * 0.08);

        if (blatantFlag && ensemble >= FLAG_MINIMUM) {
            // Raising a blatant result to at least flagGate makes sure it clears the threshold
            // check that would otherwise apply.
            return EnsembleResult.of(Math.max(ensemble, flagGate), domain);
        }

        if (ensemble < flagGate) {
            return EnsembleResult.withReason(ensemble, domain, "below-threshold");
        }
        return EnsembleResult.of(ensemble, domain);
    }

    private static double adjustForContext(PlayerData data, double ensemble, Domain domain) {
        double adjusted = ensemble;
        // Mode 0 cuts the score by 16%, mode 2 raises it by 8% capped at 1, and any other mode
        // leaves it as is.
        final int mode = data.getSensitivityMode();
        if (mode == 0) {
            adjusted *= 0.84;
        } else if (mode == 2) {
            adjusted = Math.min(1.0, adjusted * 1.08);
        }

        final double violationLevel = data.getRecentViolations();
        // A player with no recent violations and trust above 0.75 is cut by 10%; three or more
        // violations raise the score by 6%.
        if (violationLevel <= 0 && data.getTrustScore() > 0.75) {
            adjusted *= 0.90;
        } else if (violationLevel >= 3) {
            adjusted = Math.min(1.0, adjusted * 1.06);
        }

        // Trusted bedrock players get a further 12% cut, applied after the other two factors.
        if (domain == Domain.BEDROCK && data.getTrustScore() > 0.70) {
            adjusted *= 0.88;
        }

        return clamp(adjusted);
    }

    private static double applyPenalties(PlayerData data, double ensemble) {
        double adjusted = ensemble;
        if (data.isLagging()) {
            adjusted *= 0.82;
        }
        if (data.getLatency() > 160) {
            // Each cut grows linearly and is capped: latency 260 gives 100/500 = 0.20, capped to
            // 0.18, so the score is multiplied by 0.82.
            adjusted *= 1.0 - Math.min(0.18, (data.getLatency() - 160) / 500.0);
        }
        if (data.getJitter() > 50) {
            // Jitter 90 gives 40/250 = 0.16, which is exactly the cap, so the score is multiplied
            // by 0.84.
            adjusted *= 1.0 - Math.min(0.16, (data.getJitter() - 50.0) / 250.0);
        }
        if (data.getMetric("SimUncertainty") > 0.55) {
            // SimUncertainty 0.75 gives (0.20) × 0.5 = 0.10, so the score is multiplied by 0.90;
            // the cut stays at 20% from 0.95 upward.
            adjusted *= 1.0 - Math.min(0.20, (data.getMetric("SimUncertainty") - 0.55) * 0.5);
        }
        return clamp(adjusted);
    }

    /**
     * Weighted average of the two inputs, clamped; the secondary input gets the remaining weight.
     */
    private static double blend(double primary, double secondary, double primaryWeight) {
        return clamp(primary * primaryWeight + secondary * (1.0 - primaryWeight));
    }

    private static boolean isCombatName(String check) {
        return check.contains("kill") || check.contains("aura") || check.contains("aim")
                || check.contains("reach") || check.contains("hitbox") || check.contains("click")
                || check.contains("autoclick") || check.contains("wtap") || check.contains("critical")
                || check.contains("velocity") || check.contains("backtrack") || check.contains("totem")
                || check.contains("soup") || check.contains("cooldown") || check.contains("mace");
    }

    private static boolean isMovementName(String check) {
        return check.contains("speed") || check.contains("fly") || check.contains("simulation")
                || check.contains("timer") || check.contains("jesus") || check.contains("nofall")
                || check.contains("ground") || check.contains("step") || check.contains("spider")
                || check.contains("phase") || check.contains("clip") || check.contains("boat")
                || check.contains("elytra") || check.contains("hover") || check.contains("airjump")
                || check.contains("levitation") || check.contains("noslow") || check.contains("bhop")
                || check.contains("hop");
    }

    private static boolean isWorldName(String check) {
        return check.contains("scaffold") || check.contains("nuker") || check.contains("breaker")
                || check.contains("place") || check.contains("interact") || check.contains("inventory")
                || check.contains("baritone");
    }

    private static boolean isPacketName(String check) {
        return check.contains("packet") || check.contains("badpacket") || check.contains("order")
                || check.contains("payload") || check.contains("protocol") || check.contains("timer");
    }

    /**
     * Maps a negative value to 0 and anything above 1 to 1.
     */
    private static double clamp(double value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    public enum Domain {
        MOVEMENT,
        COMBAT,
        WORLD,
        PACKET,
        BEDROCK,
        GENERIC
    }
}
