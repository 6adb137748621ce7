package com.alpha.novaac;

/**
 * Outcome of AimTracer.traceAim: whether the look ray hit a rewound target box, the closest
 * distance, the allowed maximum and the excess over it, how many candidate poses were tried,
 * a risk boost and whether a block stood in the way.
 */
public final class TraceResult {
    public final boolean preciseMatch;
    public final boolean hit;
    public final double minDistance;
    public final double dynamicMax;
    public final double over;
    public final int candidates;
    public final double riskBoost;
    public final boolean blocked;

    public TraceResult(boolean preciseMatch, boolean hit, double minDistance, double dynamicMax, double over,
                       int candidates, double riskBoost, boolean blocked) {
        this.preciseMatch = preciseMatch;
        this.hit = hit;
        this.minDistance = minDistance;
        this.dynamicMax = dynamicMax;
        this.over = over;
        this.candidates = candidates;
        this.riskBoost = riskBoost;
        this.blocked = blocked;
    }

    // Nothing to compare: no hit, no excess, no candidates.
    public static TraceResult empty() {
        return new TraceResult(false, false, 0.0, 0.0, 0.0, 0, 0.0, false);
    }
}
