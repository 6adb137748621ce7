package com.alpha.novaac;

import org.bukkit.util.Vector;

/**
 * Outcome of VelocityPredictor.predictVelocity: the expected velocity and how far the move was
 * from it, in total, horizontally and vertically. zeroTolerance is set when the player hangs in
 * the air with repeated vertical mismatches.
 */
public final class VelocityResult {
    public final Vector expectedVelocity;
    public final double deviation;
    public final double microHorizontal;
    public final double microVertical;
    public final boolean zeroTolerance;

    public VelocityResult(Vector expectedVelocity, double deviation, double horizontalDev, double verticalDev,
            boolean suspicious) {
        this.expectedVelocity = expectedVelocity;
        this.deviation = deviation;
        this.microHorizontal = horizontalDev;
        this.microVertical = verticalDev;
        this.zeroTolerance = suspicious;
    }
}
