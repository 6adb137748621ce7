/*
 * Block-collision helpers for movement simulation: ground detection against block collision boxes,
 * friction by block material, a sampled obstruction test along a straight path, and player height
 * by pose. Every collision test goes through hasCollision, which falls back to Material.isSolid
 * when collision shapes cannot be read. The methods are static and keep no state.
 */
package com.alpha.novaac.engine;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

public class SimCollision {
    /**
     * Friction factors by surface; honey and soul sand use the same value as ordinary blocks.
     */
    private static final double DEFAULT_SLIPPERINESS = 0.6;
    private static final double ICE_SLIPPERINESS = 0.98;
    private static final double BLUE_ICE_SLIPPERINESS = 0.989;
    private static final double SLIME_SLIPPERINESS = 0.8;
    private static final double HONEY_SLIPPERINESS = 0.6;
    private static final double SOUL_SAND_SLIPPERINESS = 0.6;

    /**
     * Treats the player as a 0.6-wide box. Ground means a colliding block's top lies within 0.05
     * of y and overlaps that box horizontally. Only the block rows from y-1.55 to y+0.1 are
     * scanned, so blocks up to 1.5 tall such as fences and walls are included.
     */
    public static boolean isOnGround(World world, double x, double y, double z) {
        double halfWidth = 0.3;
        double minX = x - halfWidth;
        double maxX = x + halfWidth;
        double minZ = z - halfWidth;
        double maxZ = z + halfWidth;

        // Columns cover every block the 0.6-wide footprint touches, at most two per axis; e.g. x =
        // 10.8 spans 10.5 to 11.1, giving columns 10 and 11.
        int blockMinX = (int) Math.floor(minX);
        int blockMaxX = (int) Math.floor(maxX);
        // Example: y = 64.0 scans rows 62 through 64.
        int blockMinY = (int) Math.floor(y - 1.55);
        int blockMaxY = (int) Math.floor(y + 0.1);
        int blockMinZ = (int) Math.floor(minZ);
        int blockMaxZ = (int) Math.floor(maxZ);

        for (int bx = blockMinX; bx <= blockMaxX; bx++) {
            for (int by = blockMinY; by <= blockMaxY; by++) {
                for (int bz = blockMinZ; bz <= blockMaxZ; bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (hasCollision(block)) {
                        try {
                            // Collision boxes, shifted from block-relative to world coordinates;
                            // the outline box of a fence or wall stops at 1.0.
                            for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
                                BoundingBox box = shape.clone().shift(bx, by, bz);
                                double surfaceY = box.getMaxY();
                                // The feet must lie within 0.05 above or below the box top, and
                                // the box must overlap the footprint on both horizontal axes.
                                if (y >= surfaceY - 0.05 && y <= surfaceY + 0.05
                                        && maxX >= box.getMinX() && minX <= box.getMaxX()
                                        && maxZ >= box.getMinZ() && minZ <= box.getMaxZ()) {
                                    return true;
                                }
                            }
                        } catch (NoSuchMethodError ignored) {
                            // Fallback when block bounding boxes are unavailable: estimate the surface height by type name.
                            String typeName = block.getType().name();
                            // This fallback judges height only and ignores horizontal overlap.
                            double envelopHeight = by + 1.0;
                            if (typeName.contains("SLAB") || typeName.contains("STEP")) {
                                envelopHeight = by + 0.5;
                            } else if (typeName.contains("CARPET")) {
                                envelopHeight = by + 0.0625;
                            } else if (typeName.contains("FENCE") || typeName.contains("WALL")) {
                                envelopHeight = by + 1.5;
                            }
                            if (y >= envelopHeight - 0.05 && y <= envelopHeight + 0.05) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static double getBlockSlipperiness(Material material) {
        if (material == null) return DEFAULT_SLIPPERINESS;

        // Any material whose name contains ICE gets 0.98 unless it is blue ice.
        if (material.name().contains("ICE")) {
            if (material == Material.BLUE_ICE) return BLUE_ICE_SLIPPERINESS;
            return ICE_SLIPPERINESS;
        }
        if (material == Material.SLIME_BLOCK) return SLIME_SLIPPERINESS;
        if (material == Material.HONEY_BLOCK) return HONEY_SLIPPERINESS;
        if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return SOUL_SAND_SLIPPERINESS;

        return DEFAULT_SLIPPERINESS;
    }

    public static boolean isPathClear(World world, double x1, double y1, double z1, double x2, double y2, double z2, double height) {
        double distance = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        // Moves shorter than 0.1 count as clear without sampling any blocks.
        if (distance < 0.1) return true;

        double stepSize = 0.4;
        // Samples are at most 0.4 apart; e.g. distance 1.0 gives 3 steps, sampled at fractions 0,
        // 1/3, 2/3 and 1.
        int steps = (int) (distance / stepSize) + 1;
        // Example: height 1.5 gives 3, so each sample checks 0, 0.5, 1.0 and 1.5 above the path
        // point.
        int heightSteps = (int) (height / 0.6) + 1;

        for (int i = 0; i <= steps; i++) {
            double fraction = steps == 0 ? 0 : (double) i / steps;
            double checkX = x1 + (x2 - x1) * fraction;
            double checkY = y1 + (y2 - y1) * fraction;
            double checkZ = z1 + (z2 - z1) * fraction;

            int blockX = (int) Math.floor(checkX);
            int blockZ = (int) Math.floor(checkZ);

            for (int h = 0; h <= heightSteps; h++) {
                double hFraction = heightSteps == 0 ? 0 : (double) h / heightSteps;
                // Levels run from the feet up to the top of the height inclusive, so a block at
                // exactly head height blocks the path.
                int bY = (int) Math.floor(checkY + height * hFraction);
                Block block = world.getBlockAt(blockX, bY, blockZ);
                // Any colliding block at any sample blocks the path, whatever the actual shape of
                // its box.
                if (hasCollision(block)) return false;
            }
        }
        return true;
    }

    public static double getPlayerHeight(boolean sneaking, boolean swimming) {
        // Swimming takes precedence over sneaking.
        if (swimming) return 0.6;
        if (sneaking) return 1.5;
        return 1.8;
    }

    private static boolean hasCollision(Block block) {
        // Any failure reading the shape, including a missing API method, falls back to isSolid.
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable t) {
            // Conservative fallback where collision shapes are unavailable.
            return block.getType().isSolid();
        }
    }
}
