package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;

/**
 * Outcome of MovementExemptionManager.evaluateExemption: the reason that matched first and how
 * many ticks the exemption holds. ALLOWED means no exemption.
 */
public final class ExemptionResult {
    public static final ExemptionResult ALLOWED = new ExemptionResult(MovementExemptionManager.Reason.NONE, 0);

    private final MovementExemptionManager.Reason reason;
    private final int ticks;

    public ExemptionResult(MovementExemptionManager.Reason reason, int ticks) {
        this.reason = reason;
        this.ticks = ticks;
    }

    public boolean isExempt() {
        return reason != MovementExemptionManager.Reason.NONE;
    }
}
