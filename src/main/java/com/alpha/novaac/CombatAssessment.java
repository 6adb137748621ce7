/*
 * Immutable value pairing a score with its verdict, both set once in the constructor and only read
 * through getters afterwards.
 */
package com.alpha.novaac;

import com.alpha.novaac.ensemble.CombatEnsembleScorer;

/**
 * Combat score (0..1) from CombatEnsembleScorer and the verdict its thresholds give.
 */
public final class CombatAssessment {
    private final double score;
    private final CombatEnsembleScorer.Verdict verdict;

    public CombatAssessment(double score, CombatEnsembleScorer.Verdict verdict) {
        this.score = score;
        this.verdict = verdict;
    }

    public double getScore() { return score; }
    public CombatEnsembleScorer.Verdict getVerdict() { return verdict; }
    /**
     * Compares by identity with the enum constant, so any other verdict, or a null one, counts as
     * not clean.
     */
    public boolean isClean() { return verdict == CombatEnsembleScorer.Verdict.CLEAN; }
}
