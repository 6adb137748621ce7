/*
 * Per-player movement memory that CheckStateRegistry keeps between check calls.
 */
package com.alpha.novaac;

/**
 * Состояние движения игрока для CheckStateRegistry
 */
class MovementState2 {
    double lastDeltaY = 0.0;
    double horizontalMomentum = 0.1;
    int idleTicks = 0;
    int movingTicks = 0;
    int flagStreak = 0;
    long lastFlagTime = 0L;
}
