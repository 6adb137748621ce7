package com.alpha.novaac;

/**
 * Per-player movement state kept by MovementStateTracker and updated on every tracked move.
 */
public class MovementState {
    public boolean stationary;
    public double verticalDelta;
    public int stationaryTicks;
    public double stationaryDistance;
    public boolean stalled;
    public boolean solidAbove;
    public boolean climbable;
    public boolean inFluid;
    public long lastUpdate;
    public boolean directionChanged;
    public boolean speedChanged;
}
