/*
 * Keeps a player's trap-material placements from the last two seconds in arrival order and derives
 * burst metrics from them. Each addBlock appends and then drops entries more than 2000 ms older
 * than the new placement, so the list only shrinks when something is added. getRecentCount
 * measures against the current clock, while the speed, pattern and accuracy metrics use every
 * stored entry.
 */
package com.alpha.novaac.checks;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

class TrapData {
    private final List<PlacedBlock> recentBlocks;
    
    public TrapData() {
        this.recentBlocks = new ArrayList<>();
    }
    
    public void addBlock(Location loc, long time, Material type) {
        recentBlocks.add(new PlacedBlock(loc, time, type));
        cleanup(time);
    }
    
    public int getRecentCount(int windowMs) {
        // The comparison is strict, so a placement exactly windowMs old is not counted.
        long cutoff = System.currentTimeMillis() - windowMs;
        int count = 0;
        for (PlacedBlock block : recentBlocks) {
            if (block.getTime() > cutoff) count++;
        }
        return count;
    }
    
    public double getPlacementSpeed() {
        if (recentBlocks.size() < 3) return 1000;
        
        long firstTime = recentBlocks.get(0).getTime();
        long lastTime = recentBlocks.get(recentBlocks.size() - 1).getTime();
        // Example: times 0, 120, 240 and 360 ms give 360 / 3 = 120 ms per gap.
        return (lastTime - firstTime) / (double)(recentBlocks.size() - 1);
    }
    
    public double getPatternScore() {
        if (recentBlocks.size() < 4) return 0;
        
        // Count consecutive placements stacked in a column or aligned on one level
        int columnCount = 0;
        int lineCount = 0;
        
        // Each consecutive pair counts once at most: same X and Z first, otherwise same Y. Four
        // blocks stacked in one column give 3 / 3 = 1.0; pairs differing in Y and also in X or Z
        // add nothing.
        for (int i = 1; i < recentBlocks.size(); i++) {
            Location prev = recentBlocks.get(i-1).getLocation();
            Location curr = recentBlocks.get(i).getLocation();
            
            if (prev.getBlockX() == curr.getBlockX() && 
                prev.getBlockZ() == curr.getBlockZ()) {
                columnCount++;
            } else if (prev.getBlockY() == curr.getBlockY()) {
                lineCount++;
            }
        }
        
        return (columnCount + lineCount) / (double)(recentBlocks.size() - 1);
    }
    
    public double getTargetAccuracy() {
        if (recentBlocks.size() < 3) return 0;
        
        Location center = calculateCenter();
        double totalDistance = 0;
        
        for (PlacedBlock block : recentBlocks) {
            totalDistance += block.getLocation().distance(center);
        }
        
        // The average distance to the centroid is scaled by 5 blocks: an average of 1 block gives
        // 0.8, and 5 or more gives 0.
        return Math.max(0, 1 - (totalDistance / recentBlocks.size() / 5));
    }
    
    private Location calculateCenter() {
        double x = 0, y = 0, z = 0;
        for (PlacedBlock block : recentBlocks) {
            Location loc = block.getLocation();
            x += loc.getX();
            y += loc.getY();
            z += loc.getZ();
        }
        // The centroid takes the first placement's world.
        return new Location(recentBlocks.get(0).getLocation().getWorld(),
                          x / recentBlocks.size(),
                          y / recentBlocks.size(),
                          z / recentBlocks.size());
    }
    
    private void cleanup(long currentTime) {
        // Only entries strictly more than 2000 ms older than the new placement are removed.
        recentBlocks.removeIf(block -> (currentTime - block.getTime()) > 2000); // 2s cleanup
    }
}
