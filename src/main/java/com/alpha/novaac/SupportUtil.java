/*
 * Decides whether a position has something to stand on by testing five columns around it: the
 * centre and four points 0.3 blocks out. In each column it checks the feet's block level and the
 * level below. hasSupportBelow reads the live world through isSupportingBlock. hasSupportAt and
 * hasSupportAtHeight read a WorldBlockAccess snapshot through isSupportingMaterialAt, with a
 * chosen gap. Both rules treat snow, carpet, lily pads and scaffolding as support at any height,
 * and solid blocks only within a gap above their top.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Block-based support tests, either against the live world or against a WorldBlockAccess snapshot.
 */
public final class SupportUtil {

    private SupportUtil() {
    }
    
    private static final double SUPPORT_RADIUS = 0.3;
    private static final double[][] SUPPORT_OFFSETS = {
        {0.0, 0.0}, {-SUPPORT_RADIUS, 0.0}, {SUPPORT_RADIUS, 0.0},
        {0.0, -SUPPORT_RADIUS}, {0.0, SUPPORT_RADIUS}
    };
    
    /**
     * Returns false without a world. For feet at y 65.0 the blocks at 64 and 65 in each column are
     * tested, so standing exactly on a full block at 64 succeeds.
     */
    public static boolean hasSupportBelow(Location loc) {
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        World world = loc.getWorld();
        
        if (world == null) return false;
        
        for (double[] offset : SUPPORT_OFFSETS) {
            double checkX = x + offset[0];
            double checkZ = z + offset[1];
            int blockX = (int) Math.floor(checkX);
            int blockY;
            int blockZ = (int) Math.floor(checkZ);

            for (int dy = -1; dy <= 0; dy++) {
                blockY = (int) Math.floor(y + dy);
                Block block = world.getBlockAt(blockX, blockY, blockZ);
                if (isSupportingBlock(block, y)) return true;
            }
        }
        
        return false;
    }
    
    public static boolean hasSupportAt(WorldBlockAccess snapshot, double x, double y, double z) {
        // Uses the same 0.6 gap as the live-world test.
        return hasSupportAtHeight(snapshot, x, y, z, 0.6);
    }
    
    /**
     * maxGap bounds how far the feet may sit above a block's top; a null snapshot means no
     * support.
     */
    public static boolean hasSupportAtHeight(WorldBlockAccess snapshot, double x, double y, double z, double maxGap) {
        if (snapshot == null) return false;
        
        for (double[] offset : SUPPORT_OFFSETS) {
            double checkX = x + offset[0];
            double checkZ = z + offset[1];
            int blockX = (int) Math.floor(checkX);
            int blockY;
            int blockZ = (int) Math.floor(checkZ);
            
            for (int dy = -1; dy <= 0; dy++) {
                blockY = (int) Math.floor(y + dy);
                Material material = snapshot.getMaterial(blockX, blockY, blockZ);
                if (isSupportingMaterialAt(material, blockY, y, maxGap)) return true;
            }
        }
        
        return false;
    }
    
    /**
     * Soft blocks here are carpet, snow, lily pads, scaffolding and powder snow; a null snapshot
     * yields false.
     */
    public static boolean isSoftBlock(WorldBlockAccess snapshot, int x, int y, int z) {
        if (snapshot == null) return false;
        Material m = snapshot.getMaterial(x, y, z);
        if (m.name().contains("CARPET")) return true;
        if (m == Material.SNOW) return true;
        if (m == Material.LILY_PAD) return true;
        if (m == Material.SCAFFOLDING) return true;
        if (m == Material.POWDER_SNOW) return true;
        return false;
    }

    /**
     * Same soft-block list, read from the live world at the location's block.
     */
    public static boolean isSoftBlockAt(Location loc) {
        Block b = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material m = b.getType();
        if (m.name().contains("CARPET")) return true;
        if (m == Material.SNOW) return true;
        if (m == Material.LILY_PAD) return true;
        if (m == Material.SCAFFOLDING) return true;
        if (m == Material.POWDER_SNOW) return true;
        return false;
    }
    
    /**
     * Feet are supported if they are less than 0.6 above the block's top and no more than 0.1
     * below it. A full block at 64 supports feet from 64.9 up to just under 65.6, and a slab there
     * from 64.4 to just under 65.1.
     */
    private static boolean isSupportingBlock(Block block, double locY) {
        Material type = block.getType();
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        if (type == Material.COBWEB) return false;
        if (type == Material.SNOW || type.name().contains("CARPET")) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;
        
        if (type.isSolid()) {
            double blockTop = block.getY() + 1;
            String name = type.name();
            // Half-height blocks have their top at the middle of the block
            if (name.contains("SLAB") || name.contains("STEP") || name.contains("STAIR")) {
                blockTop = block.getY() + 0.5;
            }
            
            double distance = locY - blockTop;
            return distance < 0.6 && locY >= blockTop - 0.1;
        }
        
        return false;
    }

    private static boolean isSupportingMaterial(Material type, int blockY, double locY) {
        return isSupportingMaterialAt(type, blockY, locY, 0.6);
    }

    /**
     * Mirrors isSupportingBlock but takes the material and block Y from a snapshot, rejects
     * non-solid materials explicitly, and uses maxGap in place of 0.6.
     */
    private static boolean isSupportingMaterialAt(Material type, int blockY, double locY, double maxGap) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        if (type == Material.COBWEB) return false;
        if (type == Material.SNOW || type.name().contains("CARPET")) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;
        if (!type.isSolid()) return false;

        double blockTop = blockY + 1;
        String name = type.name();
        if (name.contains("SLAB") || name.contains("STEP") || name.contains("STAIR")) {
            blockTop = blockY + 0.5;
        }

        double distance = locY - blockTop;
        return distance < maxGap && locY >= blockTop - 0.1;
    }
}
