/*
 * Per-player movement state: up to 10 move times for a moves-per-second rate, the last teleport
 * time, violation and suspect counters, and a test that judges one step from one location to the
 * next as impossible by its distance and height change.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;

import org.bukkit.Location;

class MoveHistory {
    private final ArrayDeque<MoveRecord> moveTimes = new ArrayDeque<>();
    private long teleportTime = 0;
    private int suspectCount = 0;
    private int violations = 0;

    void recordMove(long now) {
        moveTimes.addLast(new MoveRecord(now));
        if (moveTimes.size() > 10) moveTimes.removeFirst();
    }

    void setTeleportTime(long time) { this.teleportTime = time; }
    long getTeleportTime() { return teleportTime; }
    
    boolean recentlyTeleported() {
        // A time of 0 means no teleport has been recorded. Otherwise the result is true for 1000
        // ms after the recorded time.
        return teleportTime > 0 && (System.currentTimeMillis() - teleportTime < 1000);
    }

    void incSuspect() { suspectCount++; }
    int getSuspect() { return suspectCount; }
    void resetSuspect() { suspectCount = 0; }

    boolean isImpossibleMove(Location from, Location to, double tolerance) {
        if (from == null || to == null) return false;
        // Null locations and moves between different worlds are never judged impossible.
        if (from.getWorld() != to.getWorld()) return false;
        
        // For example, with a tolerance of 17, an 18-block move rising 9 blocks returns true,
        // while a flat 18-block move returns false unless it is over 20.
        double distance = from.distance(to);
        double heightDiff = to.getY() - from.getY();
        
        // Large move combined with a vertical change over 8 blocks
        if (distance > tolerance && Math.abs(heightDiff) > 8.0) return true;
        
        // Absolute distance limit per move
        if (distance > 20.0) return true;
        
        return false;
    }

    void incViolations() { violations++; }
    int getViolations() { return violations; }
    void resetViolations() { violations = 0; }

    /**
     * This is the same formula as the click rate: 10 moves over 450 ms give about 22.2 per second,
     * and fewer than two moves or a zero span give 0.
     */
    double movesPerSecond() {
        if (moveTimes.size() < 2) return 0;
        long first = moveTimes.peekFirst().timestamp;
        long last = moveTimes.peekLast().timestamp;
        long duration = last - first;
        if (duration <= 0) return 0;
        return (moveTimes.size() * 1000.0) / duration;
    }
}
