/*
 * Per-player vertical-motion memory that MovementCheck.trackFall reads and rewrites on each move.
 */
package com.alpha.novaac;

class FallState {
    double expectedY = 0.0;
    double lastY = 0.0;
    boolean tracking = false;
    double violationScore = 0.0;
    int noFallTicks = 0;
    int spikeCount = 0;
    int hopStreak = 0;
}
