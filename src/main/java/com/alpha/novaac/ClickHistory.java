/*
 * Tracks a player's inventory clicks: up to 50 click times for window counts and an overall rate,
 * the last clicked and cursor items for spotting swaps, and a counter of repeated swaps that never
 * drops below zero.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;

import org.bukkit.inventory.ItemStack;

class ClickHistory {
    private final ArrayDeque<ClickRecord> clickTimes = new ArrayDeque<>();
    private int duplicateCount = 0;
    private ItemStack lastItem = null;
    private ItemStack lastCursor = null;

    void recordClick(long now) {
        clickTimes.addLast(new ClickRecord(now));
        // Only the newest 50 clicks are kept, so clickRate spans at most those.
        if (clickTimes.size() > 50) clickTimes.removeFirst();
    }

    int countClicksSince(long since) {
        int count = 0;
        for (ClickRecord entry : clickTimes) {
            if (entry.timestamp >= since) count++;
        }
        return count;
    }

    // Drops the clicks at or after the threshold
    void removeClicksBefore(long threshold) {
        clickTimes.removeIf(entry -> entry.timestamp >= threshold);
    }

    /**
     * The rate is the number of stored clicks per second across the stored span. For example, 10
     * clicks over 450 ms give about 22.2 per second. The rate is 0 with fewer than two clicks or a
     * zero span.
     */
    double clickRate() {
        if (clickTimes.size() < 2) return 0;
        long first = clickTimes.peekFirst().timestamp;
        long last = clickTimes.peekLast().timestamp;
        long duration = last - first;
        if (duration <= 0) return 0;
        return (clickTimes.size() * 1000.0) / duration;
    }

    boolean isRepeatedPair(ItemStack clicked, ItemStack cursor) {
        // A match means the two stacks swapped places since the stored pair was taken. On a match
        // the stored pair is kept as it is.
        if (lastItem != null && lastCursor != null &&
            clicked.isSimilar(lastCursor) && cursor.isSimilar(lastItem)) 
            return true;
        
        // Clones are stored so that later changes to the event's stacks do not alter the
        // comparison.
        lastItem = clicked.clone();
        lastCursor = cursor.clone();
        return false;
    }

    void incDuplicates() { duplicateCount++; }
    void decDuplicates() { if (duplicateCount > 0) duplicateCount--; }
    void resetDuplicates() { duplicateCount = 0; }
    int getDuplicates() { return duplicateCount; }
}
