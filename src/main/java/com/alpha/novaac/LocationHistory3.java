/*
 * Keeps up to 80 recent positions, newest first, as cloned HistoryEntry snapshots; ageEntries
 * increments every entry's age, and getRecentLocations returns clones of the young entries.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;

public final class LocationHistory3 {

    private static final int MAX_HISTORY = 80;

    private final Deque<HistoryEntry> history = new ArrayDeque<>();

    public final void recordEntry(int tickCount, Location position, boolean isLiquid, int bubbleCount) {
        if (position == null) return;

        HistoryEntry entry = new HistoryEntry(
                tickCount, position.clone(), isLiquid, bubbleCount);
        history.addFirst(entry);

        // Drops the oldest entries once more than 80 are held.
        while (history.size() > MAX_HISTORY) {
            history.removeLast();
        }
    }

    /**
     * Keeps entries whose age is at most tickCount / 50 + 4, newest first, and stops at 8;
     * tickCount 120 gives 2, so ages up to 6 qualify.
     */
    public final List<Location> getRecentLocations(int tickCount) {
        int currentTick = Math.max(0, tickCount / 50);
        List<Location> result = new ArrayList<>();

        for (HistoryEntry entry : history) {

            if (entry.age <= currentTick + 4) {
                result.add(entry.location.clone());
            }

            if (result.size() >= 8) break;
        }

        return result;
    }

    public final void ageEntries() {
        for (HistoryEntry entry : history) {
            entry.age++;
        }
    }

    public final void clear() {
        history.clear();
    }
}
