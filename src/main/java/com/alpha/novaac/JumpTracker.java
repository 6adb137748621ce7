package com.alpha.novaac;

/**
 * Per-player jump state for the high-jump and vulcan-jump checks: where the jump started, its
 * peak and take-off speed, and the tick counters of the airborne patterns.
 */
class JumpTracker {
    boolean airborne;
    double startY;
    double peakY;
    double jumpVelocity;
    double lastYVelocity;
    int jumpTick;
    int ascentTicks;
    int glideTicks;
    int hoverTicks;
    int zeroTicks;
    int stableRun;
}
