package com.alpha.novaac;

import com.alpha.novaac.ensemble.HybridEnsembleGate;

/**
 * Gated score from HybridEnsembleGate. A result built with a reason carries its score but did not
 * clear the domain gate; one built with of() did.
 */
public final class EnsembleResult {
    private final double score;
    private final HybridEnsembleGate.Domain domain;
    private final String reason;

    private EnsembleResult(double score, HybridEnsembleGate.Domain domain, String reason) {
        this.score = score;
        this.domain = domain;
        this.reason = reason;
    }

    public static EnsembleResult of(double score, HybridEnsembleGate.Domain domain) {
        return new EnsembleResult(score, domain, null);
    }

    public static EnsembleResult withReason(double score, HybridEnsembleGate.Domain domain, String reason) {
        return new EnsembleResult(score, domain, reason);
    }

    public double getScore() { return score; }
    public HybridEnsembleGate.Domain getDomain() { return domain; }
    public String getReason() { return reason; }
    public boolean isPassed() { return reason == null; }
}
