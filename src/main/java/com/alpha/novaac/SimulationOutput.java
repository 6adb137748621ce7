package com.alpha.novaac;

/**
 * Result of one SimulationEngine.simulate call: the deviation left after the tolerance, the
 * tolerance used, the prediction mode name, the uncertainty and whether the world was known.
 */
public final class SimulationOutput {
    private static final SimulationOutput NONE = new SimulationOutput(0, 0, "none", 0, true);

    public final double deviation;
    public final double tolerance;
    public final String mode;
    public final double uncertainty;
    public final boolean confident;

    public SimulationOutput(double deviation, double tolerance, String mode, double uncertainty, boolean confident) {
        this.deviation = deviation;
        this.tolerance = tolerance;
        this.mode = mode;
        this.uncertainty = uncertainty;
        this.confident = confident;
    }

    /**
     * A move that was not simulated: no deviation and no tolerance.
     */
    public static SimulationOutput none() {
        return NONE;
    }

    public double getHorizontal() {
        return deviation;
    }

    public double getVertical() {
        return tolerance;
    }
}
