package com.alpha.novaac.ensemble;

/**
 * CLEAN below 0.25, SUSPICIOUS from 0.60, UNCERTAIN in between (see CombatEnsembleScorer).
 */
public enum CombatEnsembleScorer$Verdict {
    CLEAN,
    UNCERTAIN,
    SUSPICIOUS
}
