/*
 * Keeps one player's movement state: the last 10 move times, the last teleport time, and counters
 * for impossible moves and sequence violations. ProtocolCheck records moves and teleports and
 * reads the impossible-move counter. The move log feeds a moves-per-second figure.
 */
package com.alpha.novaac.checks.misc;

import java.util.ArrayDeque;

import org.bukkit.Location;

class ProtocolTracker {
    private final ArrayDeque<MoveRecord> moves = new ArrayDeque<>();
    /**
     * Zero means no teleport has been recorded, which hasRecentTeleport treats as none.
     */
    private long lastTeleportTime = 0;
    private int sequenceViolations = 0;
    private int impossibleMoves = 0;

    void recordMove(long timestamp) {
        moves.addLast(new MoveRecord(timestamp));
        if (moves.size() > 10) moves.removeFirst();
    }

    void recordTeleport(long timestamp) {
        lastTeleportTime = timestamp;
    }

    long getLastTeleportTime() {
        return lastTeleportTime;
    }

    boolean hasRecentTeleport() {
        // A teleport counts as recent for 1000 ms after it was recorded, using the same
        // millisecond clock as the callers.
        return lastTeleportTime > 0 && (System.currentTimeMillis() - lastTeleportTime) < 1000;
    }

    void recordSequenceViolation() {
        sequenceViolations++;
    }

    int getSequenceViolations() {
        return sequenceViolations;
    }

    void resetSequenceViolations() {
        sequenceViolations = 0;
    }

    boolean isImpossibleMove(Location from, Location to, double maxDist) {
        if (from == null || to == null) return false;
        // World references are compared directly, so moves across worlds are never judged.
        if (from.getWorld() != to.getWorld()) return false;

        double distance = from.distance(to);
        double yDiff = to.getY() - from.getY();

        // A move longer than the ping-scaled limit counts only when it also changes height by more
        // than 8 blocks. At 17 blocks, an 18-block move with a 9-block drop counts, while a flat
        // 18-block move does not.
        if (distance > maxDist && Math.abs(yDiff) > 8.0) return true;
        // Any move over 20 blocks counts whatever the ping. ProtocolCheck stops jumps over 30
        // blocks before this test, so this covers 20 to 30.
        if (distance > 20.0) return true;

        return false;
    }

    void recordImpossibleMove() {
        impossibleMoves++;
    }

    int getImpossibleMoves() {
        return impossibleMoves;
    }

    void resetImpossibleMoves() {
        impossibleMoves = 0;
    }

    /**
     * Gives moves per second across the stored 10 or fewer moves, for example 10 moves over 450 ms
     * give about 22.2. It returns 0 for fewer than two moves or a zero span.
     */
    double getRecentSpeed() {
        if (moves.size() < 2) return 0;
        long first = moves.peekFirst().timestamp;
        long last = moves.peekLast().timestamp;
        long duration = last - first;
        if (duration <= 0) return 0;
        return (moves.size() * 1000.0) / duration;
    }
}
