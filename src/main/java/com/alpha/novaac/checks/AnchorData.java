/*
 * Keeps a player's last ten respawn anchor placements, keyed by location in insertion order, and
 * last ten charge times, and derives average gaps and a closeness score from them. Both speeds
 * divide the span from oldest to newest by the number of gaps, returning 1000 when fewer than two
 * samples exist.
 */
package com.alpha.novaac.checks;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;

class AnchorData {
    private final Map<Location, Long> placements;
    private final ArrayDeque<Long> charges;
    private long lastPlacement;
    
    public AnchorData() {
        this.placements = new LinkedHashMap<>();
        this.charges = new ArrayDeque<>();
        this.lastPlacement = 0;
    }
    
    public void recordPlacement(Location loc, long time) {
        // A repeated location overwrites its time and moves to the newest place in the insertion
        // order.
        placements.remove(loc);
        placements.put(loc, time);
        lastPlacement = time;
        
        // Keep only recent placements
        if (placements.size() > 10) {
            // After a put the map holds at most eleven entries, so dropping the first key, the
            // oldest, leaves ten.
            placements.remove(placements.keySet().iterator().next());
        }
    }
    
    public void recordCharge(long time) {
        charges.addLast(time);
        if (charges.size() > 10) {
            charges.removeFirst();
        }
    }
    
    public double getPlacementSpeed() {
        if (placements.size() < 2) return 1000;
        
        long first = placements.values().iterator().next();
        // Example: placements at 0, 100 and 300 ms give (300 - 0) / 2 = 150 ms per gap.
        return (lastPlacement - first) / (double)(placements.size() - 1);
    }
    
    public double getChargeSpeed() {
        if (charges.size() < 2) return 1000;
        
        long first = charges.peekFirst();
        return (charges.peekLast() - first) / (double)(charges.size() - 1);
    }
    
    public double calculatePlacementAccuracy(Location current) {
        if (placements.isEmpty()) return 0;
        
        double avgDistance = 0;
        for (Location loc : placements.keySet()) {
            // Anchors in another world score 0.
            if (loc.getWorld() == null || loc.getWorld() != current.getWorld()) continue;
            avgDistance += Math.max(0, 1 - (loc.distance(current) / 5));
        }
        
        // Example: the current spot scores 1 and an anchor 2.5 blocks away scores 0.5, averaging
        // 0.75; anchors 5 or more blocks away score 0.
        return avgDistance / placements.size();
    }
}
