package com.alpha.novaac;

import org.bukkit.util.Vector;

/**
 * Velocity expected from VelocityEstimator.predictMovement, with its horizontal length, its
 * vertical part and whether the source record was flagged.
 */
public final class PredictedMove {
    public final Vector velocity;
    public final double horizontal;
    public final double vertical;
    public final boolean flagged;

    public PredictedMove(Vector velocity, double horizontal, double vertical, boolean flagged) {
        this.velocity = velocity;
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.flagged = flagged;
    }

    public double getHorizontal() {
        return horizontal;
    }

    public double getVertical() {
        return vertical;
    }
}
