/*
 * Keeps a bounded, newest-first log of a player's packet events and derives timing statistics from
 * it. record pushes each entry to the front and drops entries from the back once there are more
 * than 256. summarize and hasRecent only consider entries whose age, measured against a
 * caller-supplied now, lies between 0 and windowMillis. Every public method synchronizes on the
 * instance, so recording and reading can happen on different threads.
 */
package com.alpha.novaac.packet;

import com.alpha.novaac.ClickWindow;
import com.alpha.novaac.PacketEntry;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PacketCorrelationTimeline {

    private static final int MAX_ENTRIES = 256;

    private final Deque<PacketEntry> entries = new ArrayDeque<>();
    private long counter;

    public synchronized void record(Kind kind, long eventTimeMillis, long messageTime, int ping) {
        if (kind == null) {
            return;
        }
        // A non-positive event time falls back to the message time, and the age tests use
        // whichever value was chosen.
        long effectiveTime = eventTimeMillis > 0L ? eventTimeMillis : messageTime;
        entries.addFirst(new PacketEntry(++counter, kind, effectiveTime, messageTime, ping));
        // Eviction removes the oldest entries first. Every Kind counts toward the cap, not just
        // the three kinds that summarize counts.
        while (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
    }

    public synchronized ClickWindow summarize(long now, long windowMillis) {
        int moves = 0;
        int animations = 0;
        int attacks = 0;
        int attacksWithoutAnimation = 0;
        int rapidMoves = 0;
        int delayedMoves = 0;
        long lastMoveTime = 0L;
        long firstAnimation = 0L;
        long firstAttack = 0L;
        double intervalSum = 0.0;
        double intervalSquareSum = 0.0;
        int intervalCount = 0;

        for (PacketEntry entry : entries) {
            // An entry with a future timestamp (negative age) or one older than the window is
            // skipped, but the scan carries on rather than stopping.
            long age = now - entry.getTimestamp();
            if (age < 0L || age > windowMillis) {
                continue;
            }
            if (entry.getKind() == Kind.MOVE) {
                moves++;
                if (lastMoveTime > 0L) {
                    // The scan runs newest to oldest, so lastMoveTime holds the next-newer move
                    // and delta is the gap between two consecutive moves. A gap under 5 ms counts
                    // as rapid and one over 150 ms as delayed.
                    long delta = lastMoveTime - entry.getTimestamp();
                    if (delta < 5L) {
                        rapidMoves++;
                    }
                    if (delta > 150L) {
                        delayedMoves++;
                    }
                    intervalSum += delta;
                    intervalSquareSum += (double) delta * (double) delta;
                    intervalCount++;
                }
                lastMoveTime = entry.getTimestamp();
            } else if (entry.getKind() == Kind.ANIMATION) {
                animations++;
                // As with attacks below, the first match is the newest animation inside the window.
                if (firstAnimation == 0L) {
                    firstAnimation = entry.getTimestamp();
                }
            } else if (entry.getKind() == Kind.ATTACK) {
                attacks++;
                // The animation lookup searches the whole log, not only the summary window, for an
                // animation up to 500 ms before the attack.
                if (!hasAnimationWithin(entry.getTimestamp(), 500L)) {
                    attacksWithoutAnimation++;
                }
                if (firstAttack == 0L) {
                    firstAttack = entry.getTimestamp();
                }
            }
        }

        double variance = 0.0;
        if (intervalCount > 1) {
            double mean = intervalSum / intervalCount;
            // Population variance, computed as the mean of the squares minus the square of the
            // mean and clamped at zero against rounding. For example, gaps of 50 and 60 give 3050
            // - 55² = 25. It needs at least three moves in the window, which give two gaps.
            variance = Math.max(0.0, (intervalSquareSum / intervalCount) - (mean * mean));
        }
        return new ClickWindow(
            moves,
            animations,
            attacks,
            attacksWithoutAnimation,
            rapidMoves,
            delayedMoves,
            variance,
            firstAnimation,
            firstAttack
        );
    }

    public synchronized boolean hasRecent(Kind kind, long now, long windowMillis) {
        for (PacketEntry entry : entries) {
            if (entry.getKind() != kind) {
                continue;
            }
            long age = now - entry.getTimestamp();
            if (age >= 0L && age <= windowMillis) {
                return true;
            }
        }
        return false;
    }

    public synchronized void reset() {
        entries.clear();
        counter = 0L;
    }

    /**
     * An animation with the same timestamp as the attack counts, since its delta is 0. Animations
     * after the attack give a negative delta and are passed over.
     */
    private boolean hasAnimationWithin(long attackTime, long windowMillis) {
        for (PacketEntry entry : entries) {
            if (entry.getKind() != Kind.ANIMATION) {
                continue;
            }
            long delta = attackTime - entry.getTimestamp();
            if (delta >= 0L && delta <= windowMillis) {
                return true;
            }
            // Entries are stored newest first, so older ones cannot match either
            if (entry.getTimestamp() < attackTime - windowMillis) {
                return false;
            }
        }
        return false;
    }

    public enum Kind {
        MOVE,
        ANIMATION,
        ATTACK,
        DIG,
        PLACE,
        USE_ITEM,
        WINDOW_CLICK,
        ENTITY_ACTION
    }
}
