/*
 * Decides whether a position stands on something that supports it, and whether the block at a
 * position is a thin decoration such as carpet or snow. hasSupportBelow samples five columns
 * around the feet, each at two heights. It returns on the first block that isSupportBlock accepts.
 * isSupportBlock filters by block type, then requires the feet height to sit in a narrow band
 * around the block's top surface. The class holds no state and cannot be instantiated.
 */
package com.alpha.novaac.movement;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class GroundProbe {
    private static final double SAMPLE_HALF_WIDTH = 0.30D;
    /**
     * The centre plus four axis-aligned points at the half width, so a player standing over a
     * block edge still finds the block under one side of the footprint; corners are not sampled.
     */
    private static final double[][] XZ_OFFSETS = {
            {0.0D, 0.0D},
            {-SAMPLE_HALF_WIDTH, 0.0D},
            {SAMPLE_HALF_WIDTH, 0.0D},
            {0.0D, -SAMPLE_HALF_WIDTH},
            {0.0D, SAMPLE_HALF_WIDTH}
    };

    private GroundProbe() {
    }

    public static boolean hasSupportBelow(Location location) {
        double centerX = location.getX();
        double centerY = location.getY();
        double centerZ = location.getZ();
        World world = location.getWorld();
        
        // Without a world no block can be looked up, so the position counts as unsupported.
        if (world == null) {
            return false;
        }

        for (double[] offset : XZ_OFFSETS) {
            double sampleX = centerX + offset[0];
            double sampleZ = centerZ + offset[1];

            // yOff -1 probes the block below the feet and 0 the block the feet are in, which is
            // where a slab, stair, snow or carpet top lies; for y = 64.0 blocks 63 and 64 are
            // checked.
            for (int yOff = -1; yOff <= 0; yOff++) {
                Block block = world.getBlockAt(
                    (int) Math.floor(sampleX),
                    (int) Math.floor(centerY + yOff),
                    (int) Math.floor(sampleZ)
                );
                
                if (isSupportBlock(block, centerY)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isThinSupportDecoration(Location location) {
        Block block = location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        Material type = block.getType();

        // Matched by name so every carpet colour is covered.
        if (type.name().contains("CARPET")) {
            return true;
        }
        
        if (type == Material.SNOW) {
            return true;
        }
        
        if (type == Material.LILY_PAD) {
            return true;
        }
        
        if (type == Material.SCAFFOLDING) {
            return true;
        }
        
        if (type == Material.POWDER_SNOW) {
            return true;
        }

        return false;
    }

    private static boolean isSupportBlock(Block block, double entityY) {
        Material type = block.getType();
        if (type == Material.AIR) {
            return false;
        }

        if (type == Material.WATER || type == Material.LAVA) {
            return false;
        }

        // These types are accepted before any height test, so they count as support wherever they
        // sit in the two probed blocks.
        if (type == Material.SNOW || type.name().contains("CARPET")) {
            return true;
        }

        if (type == Material.LILY_PAD) {
            return true;
        }

        if (type == Material.SCAFFOLDING) {
            return true;
        }

        // Remaining non-solid blocks give no footing.
        if (!type.isSolid()) {
            return false;
        }

        double blockTop = block.getY() + 1.0;

        String blockData = block.getBlockData().getAsString();
        
        // Bottom slabs and bottom-half stairs only reach half a block up
        if (type.name().contains("SLAB")) {
            // A slab whose block data names neither the top half nor a double slab is treated as a
            // bottom slab, whose surface is half a block up.
            if (!blockData.contains("top") && !blockData.contains("double")) {
                blockTop = block.getY() + 0.5;
            }
        }
        
        if (type.name().contains("STAIR")) {
            if (blockData.contains("half=bottom")) {
                blockTop = block.getY() + 0.5;
            }
        }

        // Accepts feet from 0.1 below the surface up to just under 0.6 above it; for a full block
        // at y=63 the top is 64.0, so feet at 64.0 pass, 63.95 pass, and 64.7 fail.
        return (entityY - blockTop) < 0.6 && entityY >= blockTop - 0.1;
    }
}
