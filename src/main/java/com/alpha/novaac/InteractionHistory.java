/*
 * Keeps a player's latest 15 click timestamps in arrival order. It reports how many fall at or
 * after a cutoff, and whether five consecutive entries share one 50 ms bucket. It is not
 * synchronized; BlockInteractListener holds one instance per player.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;

class InteractionHistory {
    private final ArrayDeque<TimestampEntry> timestamps = new ArrayDeque<>();
    private static final int MAX_HISTORY = 15;

    void addTimestamp(long time) {
        timestamps.addLast(new TimestampEntry(time));
        if (timestamps.size() > MAX_HISTORY) {
            timestamps.removeFirst();
        }
    }

    double countSince(long cutoff) {
        int count = 0;
        for (TimestampEntry e : timestamps) {
            if (e.timestamp >= cutoff) {
                count++;
            }
        }
        return count;
    }

    void reset() {
        timestamps.clear();
    }

    boolean detectBurst(long now) {
        if (timestamps.size() < 3) return false;
        int sameTickCount = 0;
        long lastTick = 0;
        for (TimestampEntry e : timestamps) {
            long tick = e.timestamp / 50;
            if (tick == lastTick) {
                sameTickCount++;
                // For example, 1000, 1010, 1020, 1030 and 1040 all map to tick 20: the first sets
                // lastTick and the next four raise the count to 4.
                if (sameTickCount >= 4) return true;
            } else {
                lastTick = tick;
                sameTickCount = 0;
            }
        }
        return false;
    }
}
