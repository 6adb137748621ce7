/*
 * Holds one player's count of ground-spoof hits; decay removes one hit per call only after 2000 ms
 * pass since the last hit.
 */
package com.alpha.novaac.checks.movement;

class GroundSpoofTracker {
    private int spoofCount = 0;
    private long lastSpoof = 0;

    void recordSpoof() {
        spoofCount++;
        lastSpoof = System.currentTimeMillis();
    }

    void decay() {
        if (System.currentTimeMillis() - lastSpoof > 2000 && spoofCount > 0) {
            spoofCount--;
        }
    }

    int getSpoofCount() {
        return spoofCount;
    }

    void reset() {
        spoofCount = 0;
    }
}
