package com.alpha.novaac;

import com.alpha.novaac.predict.MovementPredictor;

/**
 * What MovementPredictor expects for one move: the mode, the total uncertainty (with the reasons
 * as comma-separated labels), the predicted vertical motion and the per-direction extents.
 */
public final class PredictionResult {
    public final MovementPredictor.PredictionMode mode;
    public final double uncertainty;
    public final String reason;
    public final double predictedY;
    public final DirectionalExtents bounds;

    public PredictionResult(MovementPredictor.PredictionMode mode, double uncertainty, String reason,
            double predictedY, DirectionalExtents bounds) {
        this.mode = mode;
        this.uncertainty = uncertainty;
        this.reason = reason;
        this.predictedY = predictedY;
        this.bounds = bounds;
    }
}
