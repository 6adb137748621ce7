/*
 * Holds per-player fields for LiquidMovementCheck; in each tracker the fast factor (0.08–0.10)
 * follows recent moves and the slow factor (0.01–0.015) forms the trend.
 */
package com.alpha.novaac;

class LiquidMovementState {

    double predictedDy;
    double prevDx;
    double prevDz;
    int ticksInLiquid;
    int violationStreak;
    int surfaceSpoofCount;
    int stableTicks;
    long lastFlagTime;
    long lastSampleTime;
    boolean wasInLiquid;
    boolean initialized;

    final SmoothedTracker verticalError = new SmoothedTracker(0.08, 0.01);
    final SmoothedTracker horizontalError = new SmoothedTracker(0.08, 0.01);
    final SmoothedTracker coastDecayError = new SmoothedTracker(0.10, 0.015);
}
