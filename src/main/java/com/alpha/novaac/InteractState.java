/*
 * Per-player state for the block-interaction checks: three violation counters that never go below
 * zero, plus the world, coordinates, face and time of the last clicked block, used to spot repeat
 * clicks.
 */
package com.alpha.novaac;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

class InteractState {
    private int throughSolidCount = 0;
    private int reachViolations = 0;
    private int missCount = 0;
    
    private String worldName = "";
    private int blockX = 0;
    private int blockY = 0;
    private int blockZ = 0;
    private BlockFace lastFace = null;
    /**
     * At 0 before the first recordBlock, any current clock time is far past the 250 ms window, so
     * isSameBlock starts false.
     */
    private long lastTime = 0;

    boolean isSameBlock(Block block, BlockFace face, long now) {
        String currentWorld = block.getWorld().getName();
        // A repeat needs all of these: less than 250 ms since the last record, the same
        // coordinates and face, and a world with the same name.
        return now - lastTime < 250 && 
               blockX == block.getX() && 
               blockY == block.getY() && 
               blockZ == block.getZ() && 
               lastFace == face && 
               worldName.equals(currentWorld);
    }

    void recordBlock(Block block, BlockFace face, long time) {
        // This overwrites the previous target unconditionally, so callers read isSameBlock before
        // calling it.
        this.worldName = block.getWorld().getName();
        this.blockX = block.getX();
        this.blockY = block.getY();
        this.blockZ = block.getZ();
        this.lastFace = face;
        this.lastTime = time;
    }

    void incThroughSolid() { throughSolidCount++; }
    int getThroughSolid() { return throughSolidCount; }
    void decThroughSolid() { if (throughSolidCount > 0) throughSolidCount--; }
    
    void incReachViolation() { reachViolations++; }
    int getReachViolations() { return reachViolations; }
    void decReachViolation() { if (reachViolations > 0) reachViolations--; }

    void incMiss() { missCount++; }
    int getMisses() { return missCount; }
    void decMiss() { if (missCount > 0) missCount--; }
}
