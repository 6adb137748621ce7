/*
 * Classifies Bukkit materials into movement-relevant groups, mostly by matching substrings of the
 * enum constant name together with Material.isSolid(). Any material whose name contains a token
 * such as SLAB, STAIR or FENCE is grouped with it. The location and *At overloads look the
 * material up through the shared BlockMaterialCache singleton and pass it to the matching
 * Material-based predicate, returning 0 or false when the world or location is null. The solid,
 * blocking and gate-like predicates overlap but treat slabs, stairs, walls and signs differently,
 * so callers must pick the one whose rules fit.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class BlockClassifier {

    /**
     * Bit flags combined by getFlags, so one material can carry several; a name containing both
     * SLAB and ICE yields 2 | 8 = 10.
     */
    public static final int FLAG_SOLID = 1;
    public static final int FLAG_SLAB = 1 << 1;
    public static final int FLAG_STAIR = 1 << 2;
    public static final int FLAG_ICE = 1 << 3;
    public static final int FLAG_LIQUID = 1 << 4;

    /**
     * Half the hitbox width and the full height that intersectsCobweb uses to build a box standing
     * on the feet position.
     */
    private static final double HALF_WIDTH = 0.3;
    private static final double PLAYER_HEIGHT = 1.8;

    private BlockClassifier() {}

    public static int getBlockFlags(Location location) {
        if (location == null) return 0;
        Material material = BlockMaterialCache.getInstance().getMaterial(location);
        return getFlags(material);
    }

    public static int getBlockFlagsAt(World world, int x, int y, int z) {
        if (world == null) return 0;
        return getBlockFlags(new Location(world, x, y, z));
    }

    /**
     * FLAG_SOLID comes from Material.isSolid(), while the other bits come only from name
     * substrings, so STEP also counts as a slab and any name containing ICE gets the ice bit; null
     * yields 0.
     */
    public static int getFlags(Material material) {
        if (material == null) return 0;
        int flags = 0;
        String name = material.name();
        if (material.isSolid()) flags |= FLAG_SOLID;
        if (name.contains("SLAB") || name.contains("STEP")) flags |= FLAG_SLAB;
        if (name.contains("STAIR")) flags |= FLAG_STAIR;
        if (name.contains("ICE")) flags |= FLAG_ICE;
        if (name.contains("WATER") || name.contains("LAVA")) flags |= FLAG_LIQUID;
        return flags;
    }

    public static boolean isSlab(final Material mat) {
        return mat != null && (mat.name().contains("SLAB") || mat.name().contains("STEP"));
    }

    public static boolean isStair(final Material mat) {
        return mat != null && mat.name().contains("STAIR");
    }

    public static boolean isLiquid(final Material mat) {
        if (mat == null) return false;
        // Water, lava and bubble column match directly, and any other constant still counts when
        // its name contains WATER or LAVA.
        switch (mat) {
            case WATER, LAVA, BUBBLE_COLUMN:
                return true;
            default:
                final String n = mat.name();
                return n.contains("WATER") || n.contains("LAVA");
        }
    }

    /**
     * Unlike isBlockingSolid, slabs and stairs are not solid here; liquids are rejected before
     * fence, wall, door, gate and barrier names force true, and everything else falls back to
     * isSolid().
     */
    public static boolean isSolidBlock(Material mat) {
        if (mat == null) return false;
        final String n = mat.name();
        if (isLiquid(mat)) return false;
        if (isSlab(mat) || isStair(mat)) return false;
        // Walls match only by the _WALL suffix here, whereas isGateLike and isBlockingSolid accept
        // WALL anywhere in the name.
        if (n.contains("FENCE") || n.endsWith("_WALL") || n.contains("DOOR") || n.contains("GATE") || n.contains("BARRIER")) {
            return true;
        }
        return mat.isSolid();
    }

    public static boolean isSolidBlockAt(World world, int x, int y, int z) {
        if (world == null) return false;
        return isSolidBlock(BlockMaterialCache.getInstance().getMaterialAt(world, x, y, z));
    }

    public static boolean isGateLike(Material mat) {
        if (mat == null) return false;
        final String n = mat.name();
        return n.contains("FENCE") || n.contains("WALL") || n.contains("DOOR") || n.contains("GATE") || n.contains("BARRIER");
    }

    public static boolean isGateLikeAt(World world, int x, int y, int z) {
        if (world == null) return false;
        return isGateLike(BlockMaterialCache.getInstance().getMaterialAt(world, x, y, z));
    }

    /**
     * Scans every block touched by a 0.6-wide, 1.8-tall box on the feet and returns at the first
     * cobweb; x = 10.2 gives columns floor(9.9) = 9 to floor(10.5) = 10, and y = 64.0 gives rows
     * 64 to 65.
     */
    public static boolean intersectsCobweb(Location location) {
        if (location == null || location.getWorld() == null) return false;
        World world = location.getWorld();
        BlockMaterialCache cache = BlockMaterialCache.getInstance();
        int minX = (int) Math.floor(location.getX() - HALF_WIDTH);
        int maxX = (int) Math.floor(location.getX() + HALF_WIDTH);
        int minZ = (int) Math.floor(location.getZ() - HALF_WIDTH);
        int maxZ = (int) Math.floor(location.getZ() + HALF_WIDTH);
        int minY = (int) Math.floor(location.getY());
        // The top row is floor(y + 1.8), so a block the head merely reaches into is included.
        int maxY = (int) Math.floor(location.getY() + PLAYER_HEIGHT);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (cache.getMaterialAt(world, x, y, z) == Material.COBWEB) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for cobweb, scaffolding, ladder and vine, and for names containing SLIME, HONEY,
     * PISTON, BUBBLE_COLUMN or POWDER_SNOW.
     */
    public static boolean isSpecialMovement(Material mat) {
        if (mat == null) return false;
        final String n = mat.name();
        if (mat == Material.COBWEB) return true;
        if (mat == Material.SCAFFOLDING || mat == Material.LADDER || mat == Material.VINE) return true;
        if (n.contains("SLIME") || n.contains("HONEY") || n.contains("PISTON")
                || n.contains("BUBBLE_COLUMN") || n.contains("POWDER_SNOW")) return true;
        return false;
    }

    public static boolean isSpecialMovementAt(World world, int x, int y, int z) {
        if (world == null) return false;
        return isSpecialMovement(BlockMaterialCache.getInstance().getMaterialAt(world, x, y, z));
    }

    /**
     * Broader than isSolidBlock: slabs, stairs and names with FENCE, WALL, SIGN, DOOR or GATE
     * count as blocking, liquids never do, and the rest use isSolid().
     */
    public static boolean isBlockingSolid(Material mat) {
        if (mat == null) return false;
        if (isLiquid(mat)) return false;
        if (isSlab(mat) || isStair(mat)) return true;
        final String n = mat.name();
        if (n.contains("FENCE") || n.contains("WALL") || n.contains("SIGN") || n.contains("DOOR") || n.contains("GATE")) {
            return true;
        }
        return mat.isSolid();
    }

    public static boolean isBlockingSolidAt(World world, int x, int y, int z) {
        if (world == null) return false;
        return isBlockingSolid(BlockMaterialCache.getInstance().getMaterialAt(world, x, y, z));
    }

    /**
     * Uses the cache's location-based lookup instead of integer block coordinates.
     */
    public static boolean isBlockingAtLocation(final Location loc) {
        if (loc == null) return false;
        return isBlockingSolid(BlockMaterialCache.getInstance().getMaterial(loc));
    }

}
