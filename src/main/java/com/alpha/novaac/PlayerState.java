/*
 * Holds one player's activity tallies, motion fields, and a timed penalty with lag and
 * pending-reset flags. Counters only grow through their add methods and are cleared in groups:
 * resetCounters for hit, pulse and tick, resetTallies for the rest, and resetAll for both plus the
 * penalty and reset count.
 */
package com.alpha.novaac;

/**
 * Per-player counters and penalty state.
 */
class PlayerState {
    private int resetCount = 0;

    private int hitCount = 0;
    private int pulseCount = 0;
    private int tickCount = 0;
    private int clickCount = 0;
    private int swingCount = 0;
    private int breakCount = 0;
    int flagCount = 0;
    private int packetCount = 0;
    int alertCount = 0;

    double velocityX = 0, velocityY = 0, velocityZ = 0, speed = 0;
    boolean flagged = false;
    double threshold = 0;
    boolean exempt = false;

    long lastSeen = 0;
    long lastJoin = 0;

    private double penalty = 0.0;
    private long expiry = 0;
    private boolean lagged = false;
    private boolean pendingReset = false;

    void addHit() { hitCount++; }
    int getHits() { return hitCount; }
    void addPulse() { pulseCount++; }
    int getPulses() { return pulseCount; }
    void addTick() { tickCount++; }
    int getTicks() { return tickCount; }
    void addClick() { clickCount++; }
    int getClicks() { return clickCount; }
    void addSwing() { swingCount++; }
    int getSwings() { return swingCount; }
    void addBreak() { breakCount++; }
    int getBreaks() { return breakCount; }
    void addFlag() { flagCount++; }
    void addPacket() { packetCount++; }
    int getPackets() { return packetCount; }
    void addAlert() { alertCount++; }
    int getAlerts() { return alertCount; }

    /**
     * Storing a new penalty always clears a pending reset.
     */
    void setState(double value, long expiryAt, boolean pingHandled) {
        penalty = value;
        expiry = expiryAt;
        lagged = pingHandled;
        pendingReset = false;
    }

    boolean hasExpiry() { return expiry > 0; }
    long getExpiry() { return expiry; }
    double getPenalty() { return penalty; }
    boolean isLagged() { return lagged; }
    /**
     * Zeroing the expiry makes hasExpiry false while keeping the penalty value itself.
     */
    void markPending() { pendingReset = true; expiry = 0; }
    boolean isPending() { return pendingReset; }
    /**
     * Leaves pendingReset unchanged; only setState and resetAll clear it.
     */
    void clearPenalty() { expiry = 0; penalty = 0.0; lagged = false; }

    /**
     * Lowers hit and pulse by one each, never below zero, and leaves the other counters untouched.
     */
    void decayCounters() {
        if (hitCount > 0) hitCount--;
        if (pulseCount > 0) pulseCount--;
    }

    /**
     * Only resetAll clears resetCount; the narrower reset methods leave it as it is.
     */
    void addReset() { resetCount++; }

    void resetCounters() {
        hitCount = 0;
        pulseCount = 0;
        tickCount = 0;
    }

    void resetTallies() {
        clickCount = 0;
        swingCount = 0;
        breakCount = 0;
        flagCount = 0;
        packetCount = 0;
        alertCount = 0;
    }

    void resetAll() {
        resetCounters();
        resetTallies();
        clearPenalty();
        pendingReset = false;
        resetCount = 0;
    }

    int getResetCount() { return resetCount; }
}
