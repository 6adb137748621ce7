/*
 * Holds one player's recent respawn anchor placements and glowstone press times, and derives the
 * timing and proximity figures the anchor check tests. Placements keep insertion order, so the
 * first entry is the oldest one still stored.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;

class AnchorTracker {

    /**
     * Insertion-ordered and capped at ten entries. Locations of the same block are equal keys, so
     * placing again on one spot replaces that spot's entry.
     */
    private final Map<Location, Long> placements;  // location → time placed
    private final ArrayDeque<Long> pressTimes;
    private long lastPlaceTime;
    private static final int MAX_PLACEMENTS = 10;
    private static final int MAX_PRESSES = 10;

    public AnchorTracker() {
        this.placements = new LinkedHashMap<>();
        this.pressTimes = new ArrayDeque<>();
        this.lastPlaceTime = 0;
    }

    public void addPlacement(Location loc, long time) {
        // Placing again at a stored location updates its time and moves it to the newest position
        // in insertion order.
        placements.remove(loc);
        placements.put(loc, time);
        lastPlaceTime = time;
        // Evicts the oldest stored placement once an eleventh is added.
        if (placements.size() > MAX_PLACEMENTS) {
            Iterator<Location> it = placements.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    public void removePlacement(Location loc) {
        placements.remove(loc);
    }

    public void addPress(long time) {
        pressTimes.addLast(time);
        if (pressTimes.size() > MAX_PRESSES) pressTimes.removeFirst();
    }

    public double averagePlacementInterval() {
        if (placements.size() < 2) return 1000;
        long oldest = placements.values().iterator().next();
        // Spans from the oldest stored placement to the latest placement, divided by the number of
        // gaps: ten placements from 0 to 900 ms give 100.
        return (lastPlaceTime - oldest) / (double)(placements.size() - 1);
    }

    public double averagePressInterval() {
        if (pressTimes.size() < 2) return 1000;
        long first = pressTimes.peekFirst();
        long last = pressTimes.peekLast();
        // Only the last ten presses are kept, however old they are.
        return (last - first) / (double)(pressTimes.size() - 1);
    }

    public double nearbyFraction(Location newLoc) {
        if (placements.isEmpty()) return 0;
        double totalScore = 0;
        for (Location loc : placements.keySet()) {
            // Anchors in another world score 0.
            if (loc.getWorld() == null || loc.getWorld() != newLoc.getWorld()) continue;
            double dist = loc.distance(newLoc);
            // A stored anchor scores 1 at distance 0, falling to 0 at 5 blocks. Example: with four
            // stored anchors, the new one scores 1 and three others 1 block away score 0.8 each,
            // giving 3.4 / 4 = 0.85.
            totalScore += Math.max(0, 1 - dist / 5.0);
        }
        return totalScore / placements.size();
    }
}
