/*
 * Stores up to 50 recent click times for one player, plus the item pair from the last click, for
 * the rate and swap tests. The swap test needs calls in click order, since each call compares
 * against the pair saved by the one before.
 */
package com.alpha.novaac.checks.misc;

import java.util.ArrayDeque;

import org.bukkit.inventory.ItemStack;

class InventoryTracker {
    private final ArrayDeque<ClickRecord> clicks = new ArrayDeque<>();
    private int duplicationSuspicions = 0;
    private ItemStack lastCurrentItem = null;
    private ItemStack lastCursorItem = null;

    void recordClick(long timestamp) {
        clicks.addLast(new ClickRecord(timestamp));
        // Capping at 50 bounds memory and also limits how far back the average speed looks.
        if (clicks.size() > 50) clicks.removeFirst();
    }

    int countRecentClicks(long since) {
        int count = 0;
        for (ClickRecord c : clicks) {
            if (c.timestamp >= since) count++;
        }
        return count;
    }

    void clearRecent(long since) {
        clicks.removeIf(c -> c.timestamp >= since);
    }

    /**
     * Gives clicks per second over the span from the oldest to the newest stored click. It returns
     * 0 for fewer than two clicks or when they share a millisecond. Counting all clicks over the
     * gaps between them reads a little high: 3 clicks 200 ms apart give 7.5.
     */
    double getAverageClickSpeed() {
        if (clicks.size() < 2) return 0;
        long first = clicks.peekFirst().timestamp;
        long last = clicks.peekLast().timestamp;
        long duration = last - first;
        if (duration <= 0) return 0;
        return (clicks.size() * 1000.0) / duration;
    }

    // Flags a click that swaps back the exact items of the previous click
    boolean checkDuplicationPattern(ItemStack current, ItemStack cursor) {
        if (lastCurrentItem != null && lastCursorItem != null) {
            // Uses isSimilar, which ignores stack size, so swapping partial stacks of the same
            // item still matches. On a match the saved pair is kept, not replaced.
            if (current.isSimilar(lastCursorItem) && cursor.isSimilar(lastCurrentItem)) {
                return true;
            }
        }
        // Clones are stored so that later changes to the event's stacks do not alter the saved
        // pair.
        lastCurrentItem = current.clone();
        lastCursorItem = cursor.clone();
        return false;
    }

    void recordDuplicationSuspicion() {
        duplicationSuspicions++;
    }

    int getDuplicationSuspicions() {
        return duplicationSuspicions;
    }
}
