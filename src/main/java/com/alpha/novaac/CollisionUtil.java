/*
 * Simulates a player's axis-aligned box moving through blocks read from a WorldBlockAccess
 * snapshot, and answers ground-contact, world-border and line-of-sight questions about positions.
 * resolveMovement applies a move on Y first, then X, then Z, each through a bisection clip, and
 * may lift the box with findStepUpY when a horizontal move is blocked while the box stands on
 * something. Snapshot queries take block shapes from material-name heuristics in
 * getCollisionBounds, while the live-World methods prefer Bukkit collision shapes and fall back to
 * those heuristics. The three volatile tolerance fields are shared static state written by
 * loadConfig and read by the reach and ground checks.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;

public class CollisionUtil {
    /**
     * Half of the 0.6-block player width; every box built here is centred on the feet position in
     * X and Z.
     */
    private static final double PLAYER_HALF_WIDTH = 0.3;
    private static final double STEP_UP_MARGIN_DEFAULT = 0.6;
    private static final double HORIZONTAL_EPSILON_DEFAULT = 0.03;
    private static final double VERTICAL_EPSILON_DEFAULT = 0.03;
    /**
     * Fixed tolerance used to ignore negligible moves, to treat faces within 1e-7 as not
     * overlapping, and to back a clipped position off the face it hit.
     */
    private static final double EPSILON = 1e-7;

    /**
     * Volatile so values written by loadConfig on one thread are seen by checks running on
     * another.
     */
    public static volatile double stepUpMargin = STEP_UP_MARGIN_DEFAULT;
    public static volatile double horizontalEpsilon = HORIZONTAL_EPSILON_DEFAULT;
    public static volatile double verticalEpsilon = VERTICAL_EPSILON_DEFAULT;

    /**
     * Reads each tolerance from config with its own default for a missing key; a null plugin
     * leaves the current values unchanged.
     */
    public static void loadConfig(Main plugin) {
        if (plugin == null) {
            return;
        }

        stepUpMargin = plugin.getConfig().getDouble("physics.collision.step-up-margin", STEP_UP_MARGIN_DEFAULT);
        horizontalEpsilon = plugin.getConfig().getDouble("physics.collision.horizontal-epsilon", HORIZONTAL_EPSILON_DEFAULT);
        verticalEpsilon = plugin.getConfig().getDouble("physics.collision.vertical-epsilon", VERTICAL_EPSILON_DEFAULT);
    }

    /**
     * With the defaults the limit is 0.6 + 0.03 = 0.63, so 0.62 passes and 0.64 fails.
     */
    public static boolean isWithinVerticalReach(double verticalDistance) {
        return verticalDistance <= stepUpMargin + verticalEpsilon;
    }

    /**
     * Treats the border as a square of side getSize centred on getCenter; a null world or border
     * counts as inside. Example: centre x 0, size 100 gives a half-size of 50, so x = 50 is inside
     * (strict comparisons) and x = 50.01 is outside.
     */
    public static boolean isOutsideWorldBorder(World world, double x, double z) {
        if (world == null) return false;
        org.bukkit.WorldBorder border = world.getWorldBorder();
        if (border == null) return false;

        org.bukkit.Location center = border.getCenter();
        double size = border.getSize() / 2.0D;

        return x < center.getX() - size
                || x > center.getX() + size
                || z < center.getZ() - size
                || z > center.getZ() + size;
    }

    /**
     * Moves the player box along Y, then X, then Z, clipping against solid blocks
     * and trying a step-up when a horizontal move is blocked.
     */
    public static CollisionResult resolveMovement(WorldBlockAccess snapshot,
                                                  double fromX,
                                                  double fromY,
                                                  double fromZ,
                                                  double deltaX,
                                                  double deltaY,
                                                  double deltaZ,
                                                  double playerHeight,
                                                  boolean canStepUp) {
        // Without a snapshot the full move is applied unclipped and every flag and blocked amount
        // is zero.
        if (snapshot == null) {
            return new CollisionResult(fromX + deltaX, fromY + deltaY, fromZ + deltaZ,
                    false, false, false, false, false, 0.0D, 0.0D, 0.0D);
        }

        double remainingDeltaX = deltaX;
        double remainingDeltaY = deltaY;
        double remainingDeltaZ = deltaZ;
        double currentX = fromX;
        double currentY = fromY;
        double currentZ = fromZ;
        boolean blockedHorizontal = false;
        boolean blockedY = false;
        boolean steppedUp = false;
        boolean hitCeiling = false;

        // Y goes first so the horizontal clips run at the height reached after falling or rising;
        // moves within EPSILON are skipped entirely.
        if (Math.abs(deltaY) > EPSILON) {
            double clippedY = clipAlongY(snapshot, currentX, currentY, currentZ, deltaY, playerHeight);
            // A clipped result more than EPSILON short of the target means a block stopped the
            // move; if it was upward, the head hit a ceiling.
            if (Math.abs(clippedY - (currentY + deltaY)) > EPSILON) {
                blockedY = true;
                if (deltaY > 0.0D) {
                    hitCeiling = true;
                }
            }
            // From here on remainingDeltaY holds the Y movement actually applied, not the part
            // left over.
            remainingDeltaY = clippedY - currentY;
            currentY = clippedY;
        }

        if (Math.abs(deltaX) > EPSILON) {
            double clippedX = clipAlongX(snapshot, currentX, currentY, currentZ, deltaX, playerHeight);
            if (Math.abs(clippedX - (currentX + deltaX)) > EPSILON) {
                blockedHorizontal = true;
                // Stepping up needs permission from the caller, a surface under the feet at the
                // current height, and no upward Y movement applied this tick.
                if (canStepUp && isStandingOn(snapshot, currentX, currentY, currentZ) && remainingDeltaY <= EPSILON) {
                    double stepY = findStepUpY(snapshot, currentX, currentY, currentZ, deltaX, 0.0D, playerHeight);
                    if (!Double.isNaN(stepY)) {
                        currentY = stepY;
                        // A successful step raises the box to stepY and grants the whole X move.
                        clippedX = currentX + deltaX;
                        steppedUp = true;
                        blockedHorizontal = false;
                    }
                }
            }
            remainingDeltaX = clippedX - currentX;
            currentX = clippedX;
        }

        if (Math.abs(deltaZ) > EPSILON) {
            double clippedZ = clipAlongZ(snapshot, currentX, currentY, currentZ, deltaZ, playerHeight);
            if (Math.abs(clippedZ - (currentZ + deltaZ)) > EPSILON) {
                blockedHorizontal = true;
                // Only one step-up per call: if X already stepped, a blocked Z move stays clipped.
                if (canStepUp && isStandingOn(snapshot, currentX, currentY, currentZ) && !steppedUp) {
                    double stepY = findStepUpY(snapshot, currentX, currentY, currentZ, 0.0D, deltaZ, playerHeight);
                    if (!Double.isNaN(stepY)) {
                        currentY = stepY;
                        clippedZ = currentZ + deltaZ;
                        steppedUp = true;
                        // After a Z step-up the move counts as horizontally blocked only if X was
                        // cut short, since deltaX minus the applied X is X's shortfall.
                        blockedHorizontal = Math.abs(deltaX - remainingDeltaX) > EPSILON;
                    }
                }
            }
            remainingDeltaZ = clippedZ - currentZ;
            currentZ = clippedZ;
        }

        // Grounded if the box rests within tolerance on a block top, or a downward move was
        // stopped.
        boolean onGround = isStandingOn(snapshot, currentX, currentY, currentZ)
                || (blockedY && deltaY < 0.0D);
        // The last three values are requested minus applied per axis, the amount removed by
        // collision. Example: deltaY -0.5 stopped after -0.2 gives -0.3.
        return new CollisionResult(currentX, currentY, currentZ, blockedHorizontal, blockedY, onGround, steppedUp, hitCeiling,
                deltaX - remainingDeltaX, deltaY - remainingDeltaY, deltaZ - remainingDeltaZ);
    }

    /**
     * Tries lifts in 1/16-block increments up to stepUpMargin; with the default 0.6 that is 0.0625
     * through 0.5625, nine tries, since 0.625 exceeds 0.600001. Returns the lowest lift at which
     * the raised box is clear, the horizontal move is not clipped, and the destination is clear,
     * or NaN if none works.
     */
    private static double findStepUpY(WorldBlockAccess snapshot, double fromX, double fromY, double fromZ, double deltaX, double deltaZ, double playerHeight) {
        double maxStep = stepUpMargin;
        double step = 0.0625D;

        for (double offset = step; offset <= maxStep + 1e-6; offset += step) {
            double candidateY = fromY + offset;
            // The raised box must fit at the starting spot before the horizontal move is tried.
            if (!intersectsSolid(snapshot, fromX, candidateY, fromZ, playerHeight)) {
                double candidateX = fromX + deltaX;
                double candidateZ = fromZ + deltaZ;

                if (Math.abs(deltaX) > EPSILON) {
                    candidateX = clipAlongX(snapshot, fromX, candidateY, fromZ, deltaX, playerHeight);
                    if (Math.abs(candidateX - (fromX + deltaX)) > EPSILON) {
                        // Any clip at this height means the obstacle still reaches the box; a
                        // higher lift is tried.
                        continue;
                    }
                }

                if (Math.abs(deltaZ) > EPSILON) {
                    // Z is clipped from the X position reached, matching the X-then-Z order of
                    // resolveMovement.
                    candidateZ = clipAlongZ(snapshot, candidateX, candidateY, fromZ, deltaZ, playerHeight);
                    if (Math.abs(candidateZ - (fromZ + deltaZ)) > EPSILON) {
                        continue;
                    }
                }

                if (!intersectsSolid(snapshot, candidateX, candidateY, candidateZ, playerHeight)) {
                    return candidateY;
                }
            }
        }

        return Double.NaN;
    }

    /**
     * If the target is clear it is returned unchanged; otherwise 8 bisection rounds shrink the gap
     * between the clear and blocked sides to |deltaX|/256. Example: from 0 moving +1 toward a
     * solid cube at x 1..2, the box collides past 0.7; the rounds end with low = 0.69921875 and
     * the result is that minus 1e-7.
     */
    private static double clipAlongX(WorldBlockAccess snapshot, double fromX, double fromY, double fromZ, double deltaX, double playerHeight) {
        double targetX = fromX + deltaX;
        if (!intersectsSolid(snapshot, targetX, fromY, fromZ, playerHeight)) {
            return targetX;
        }

        double low = deltaX > 0.0D ? fromX : targetX;
        double high = deltaX > 0.0D ? targetX : fromX;
        for (int i = 0; i < 8; i++) {
            double mid = (low + high) * 0.5D;
            if (intersectsSolid(snapshot, mid, fromY, fromZ, playerHeight)) {
                if (deltaX > 0.0D) {
                    high = mid;
                } else {
                    low = mid;
                }
            } else if (deltaX > 0.0D) {
                low = mid;
            } else {
                high = mid;
            }
        }

        // For positive motion low is the furthest clear point found, for negative motion high is.
        double resolvedX = deltaX > 0.0D ? low : high;
        return deltaX > 0.0D ? resolvedX - EPSILON : resolvedX + EPSILON;
    }

    /**
     * Same bisection as clipAlongX, on the Z axis.
     */
    private static double clipAlongZ(WorldBlockAccess snapshot, double fromX, double fromY, double fromZ, double deltaZ, double playerHeight) {
        double targetZ = fromZ + deltaZ;
        if (!intersectsSolid(snapshot, fromX, fromY, targetZ, playerHeight)) {
            return targetZ;
        }

        double low = deltaZ > 0.0D ? fromZ : targetZ;
        double high = deltaZ > 0.0D ? targetZ : fromZ;
        for (int i = 0; i < 8; i++) {
            double mid = (low + high) * 0.5D;
            if (intersectsSolid(snapshot, fromX, fromY, mid, playerHeight)) {
                if (deltaZ > 0.0D) {
                    high = mid;
                } else {
                    low = mid;
                }
            } else if (deltaZ > 0.0D) {
                low = mid;
            } else {
                high = mid;
            }
        }

        double resolvedZ = deltaZ > 0.0D ? low : high;
        return deltaZ > 0.0D ? resolvedZ - EPSILON : resolvedZ + EPSILON;
    }

    /**
     * Same bisection on Y, with 10 rounds, so the clip is within |deltaY|/1024 of the contact
     * height.
     */
    private static double clipAlongY(WorldBlockAccess snapshot, double fromX, double fromY, double fromZ, double deltaY, double playerHeight) {
        double targetY = fromY + deltaY;
        if (!intersectsSolid(snapshot, fromX, targetY, fromZ, playerHeight)) {
            return targetY;
        }

        double low = deltaY > 0.0D ? fromY : targetY;
        double high = deltaY > 0.0D ? targetY : fromY;
        for (int i = 0; i < 10; i++) {
            double mid = (low + high) * 0.5D;
            if (intersectsSolid(snapshot, fromX, mid, fromZ, playerHeight)) {
                if (deltaY > 0.0D) {
                    high = mid;
                } else {
                    low = mid;
                }
            } else if (deltaY > 0.0D) {
                low = mid;
            } else {
                high = mid;
            }
        }

        double resolvedY = deltaY > 0.0D ? low : high;
        return deltaY > 0.0D ? resolvedY - EPSILON : resolvedY + EPSILON;
    }

    /**
     * Builds a 0.6-wide box from the feet up by playerHeight, checks every block cell its bounds
     * touch, and returns true at the first solid cell whose approximate shape overlaps. Example: x
     * 0.5 spans 0.2..0.8 and reads only column 0; x 0.8 spans 0.5..1.1 and reads columns 0 and 1.
     */
    public static boolean intersectsSolid(WorldBlockAccess snapshot, double x, double y, double z, double playerHeight) {
        double minX = x - PLAYER_HALF_WIDTH;
        double maxX = x + PLAYER_HALF_WIDTH;
        double minY = y;
        double maxY = y + playerHeight;
        double minZ = z - PLAYER_HALF_WIDTH;
        double maxZ = z + PLAYER_HALF_WIDTH;

        // Math.floor rather than a plain cast so negative coordinates map to the right cell: -0.2
        // gives -1, where a cast gives 0.
        int minBlockX = (int) Math.floor(minX);
        int maxBlockX = (int) Math.floor(maxX);
        int minBlockY = (int) Math.floor(minY);
        int maxBlockY = (int) Math.floor(maxY);
        int minBlockZ = (int) Math.floor(minZ);
        int maxBlockZ = (int) Math.floor(maxZ);

        for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
            for (int blockY = minBlockY; blockY <= maxBlockY; blockY++) {
                for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
                    Material material = snapshot.getMaterial(blockX, blockY, blockZ);
                    if (!isSolidMaterial(material)) {
                        continue;
                    }

                    if (boxIntersects(material, blockX, blockY, blockZ, minX, minY, minZ, maxX, maxY, maxZ)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each face is pulled in by EPSILON, so boxes that only touch, such as feet resting exactly on
     * a block top, do not count as overlapping.
     */
    private static boolean boxIntersects(Material material, int bx, int by, int bz,
                                           double minX, double minY, double minZ,
                                           double maxX, double maxY, double maxZ) {
        double[] shape = getCollisionBounds(material, bx, by, bz);
        return maxX > shape[0] + EPSILON && minX < shape[3] - EPSILON
                && maxY > shape[1] + EPSILON && minY < shape[4] - EPSILON
                && maxZ > shape[2] + EPSILON && minZ < shape[5] - EPSILON;
    }

    // Approximate block bounds from the material name: {minX, minY, minZ, maxX, maxY, maxZ}.
    private static double[] getCollisionBounds(Material material, int bx, int by, int bz) {
        // Substring tests run in order and the first match wins; unmatched materials keep the full
        // unit cube.
        String materialName = material.name();
        double minX = bx;
        double minY = by;
        double minZ = bz;
        double maxX = bx + 1.0D;
        double maxY = by + 1.0D;
        double maxZ = bz + 1.0D;

        // Matching slabs here keeps a name that also contains, say, WALL from reaching the later
        // branches.
        if (materialName.contains("SLAB") || materialName.contains("STEP")) {
            // Slabs keep full-block bounds here.
        } else if (materialName.contains("CARPET")) {
            maxY = by + 0.0625D;
        } else if (materialName.contains("SNOW") && !materialName.contains("BLOCK")) {
            maxY = by + 0.125D;
        } else if (materialName.contains("PATH") || materialName.contains("FARMLAND")) {
            maxY = by + 0.9375D;
        } else if (materialName.contains("FENCE") || materialName.contains("WALL")) {
            minX = bx + 0.375D;
            minZ = bz + 0.375D;
            maxX = bx + 0.625D;
            maxZ = bz + 0.625D;
            maxY = by + 1.5D;
        } else if (materialName.contains("GATE")) {
            maxY = by + 1.5D;
        } else if (materialName.contains("BED") && !materialName.contains("BEDROCK")) {
            maxY = by + 0.5625D;
        } else if (!materialName.contains("STAIR") && (materialName.contains("CHAIN") || materialName.contains("LANTERN"))) {
            minX = bx + 0.35D;
            minZ = bz + 0.35D;
            maxX = bx + 0.65D;
            maxZ = bz + 0.65D;
        }

        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /**
     * Live-world check: true if the feet are outside the border, or lie within verticalEpsilon of
     * the top of any collision box whose footprint overlaps the widened player footprint. Example:
     * feet at y 64.0 with defaults scan rows floor(63.87) = 63 to floor(64.08) = 64.
     */
    public static boolean collidesWithWorldBlocks(World world, double feetX, double feetY, double feetZ) {
        if (isOutsideWorldBorder(world, feetX, feetZ)) {
            return true;
        }

        // Widening by horizontalEpsilon makes the default footprint 0.66 wide, so standing on the
        // very edge of a block still counts.
        double minX = feetX - PLAYER_HALF_WIDTH - horizontalEpsilon;
        double maxX = feetX + PLAYER_HALF_WIDTH + horizontalEpsilon;
        double minZ = feetZ - PLAYER_HALF_WIDTH - horizontalEpsilon;
        double maxZ = feetZ + PLAYER_HALF_WIDTH + horizontalEpsilon;

        int minBlockX = (int) Math.floor(minX);
        int maxBlockX = (int) Math.floor(maxX);
        int minBlockY = (int) Math.floor(feetY - 0.1D - verticalEpsilon);
        int maxBlockY = (int) Math.floor(feetY + 0.05D + verticalEpsilon);
        int minBlockZ = (int) Math.floor(minZ);
        int maxBlockZ = (int) Math.floor(maxZ);

        for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
            for (int blockY = minBlockY; blockY <= maxBlockY; blockY++) {
                for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
                    Block block = world.getBlockAt(blockX, blockY, blockZ);
                    if (!hasCollisionShape(block)) {
                        continue;
                    }

                    for (BoundingBox box : getCollisionBoxes(block)) {
                        double top = box.getMaxY();
                        boolean closeTop = feetY >= top - verticalEpsilon && feetY <= top + verticalEpsilon;
                        if (!closeTop) {
                            continue;
                        }
                        // Inclusive comparisons, unlike boxIntersects, so a footprint exactly
                        // touching a box edge counts.
                        boolean overlaps = maxX >= box.getMinX() && minX <= box.getMaxX()
                                && maxZ >= box.getMinZ() && minZ <= box.getMaxZ();
                        if (overlaps) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Bukkit's collision boxes are block-relative, so each is cloned and shifted to world
     * coordinates. An empty shape or any exception falls back to a single estimated box.
     */
    private static java.util.List<BoundingBox> getCollisionBoxes(Block block) {
        try {
            java.util.List<BoundingBox> boxes = new ArrayList<>();
            for (BoundingBox box : block.getCollisionShape().getBoundingBoxes()) {
                boxes.add(box.clone().shift(block.getX(), block.getY(), block.getZ()));
            }
            if (!boxes.isEmpty()) {
                return boxes;
            }
        } catch (Throwable ignored) {
        }
        return Collections.singletonList(getFallbackBox(block));
    }

    /**
     * Slabs use half-height boxes by type, stairs a full cube, everything else the name heuristic;
     * an exception while reading block data also goes to the heuristic.
     */
    private static BoundingBox getFallbackBox(Block block) {
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        try {
            BlockData data = block.getBlockData();
            if (data instanceof Slab) {
                Slab slab = (Slab) data;
                if (slab.getType() == Slab.Type.TOP) {
                    return new BoundingBox(x, y + 0.5D, z, x + 1.0D, y + 1.0D, z + 1.0D);
                }
                if (slab.getType() == Slab.Type.DOUBLE) {
                    return new BoundingBox(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
                }
                return new BoundingBox(x, y, z, x + 1.0D, y + 0.5D, z + 1.0D);
            }
            if (data instanceof Stairs) {
                return new BoundingBox(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
            }
        } catch (Throwable ignored) {
        }
        double[] shape = getCollisionBounds(block.getType(), x, y, z);
        return new BoundingBox(shape[0], shape[1], shape[2], shape[3], shape[4], shape[5]);
    }

    /**
     * The world is looked up only for the border check, which counts as grounded; block shapes
     * come from the snapshot and the name heuristic.
     */
    public static boolean isStandingOn(WorldBlockAccess snapshot, double x, double y, double z) {
        World world = snapshot != null ? Bukkit.getWorld(snapshot.getWorldId()) : null;
        if (isOutsideWorldBorder(world, x, z)) {
            return true;
        }

        double minX = x - PLAYER_HALF_WIDTH - horizontalEpsilon;
        double maxX = x + PLAYER_HALF_WIDTH + horizontalEpsilon;
        double minZ = z - PLAYER_HALF_WIDTH - horizontalEpsilon;
        double maxZ = z + PLAYER_HALF_WIDTH + horizontalEpsilon;

        int minBlockX = (int) Math.floor(minX);
        int maxBlockX = (int) Math.floor(maxX);
        int minBlockY = (int) Math.floor(y - 0.1D - verticalEpsilon);
        int maxBlockY = (int) Math.floor(y + 0.05D + verticalEpsilon);
        int minBlockZ = (int) Math.floor(minZ);
        int maxBlockZ = (int) Math.floor(maxZ);

        for (int blockX = minBlockX; blockX <= maxBlockX; blockX++) {
            for (int blockY = minBlockY; blockY <= maxBlockY; blockY++) {
                for (int blockZ = minBlockZ; blockZ <= maxBlockZ; blockZ++) {
                    Material material = snapshot.getMaterial(blockX, blockY, blockZ);
                    if (!isSolidMaterial(material)) {
                        continue;
                    }

                    double[] shape = getCollisionBounds(material, blockX, blockY, blockZ);
                    double top = shape[4];
                    // With defaults the feet must be within 0.03 above or below the heuristic top.
                    boolean nearTop = y >= top - verticalEpsilon && y <= top + verticalEpsilon;
                    boolean overlaps = maxX >= shape[0] && minX <= shape[3] && maxZ >= shape[2] && minZ <= shape[5];
                    if (nearTop && overlaps) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Top of the heuristic shape for a block at the origin: a full block gives 1, carpet 0.0625, a
     * fence 1.5, and non-solid materials 0.
     */
    public static double getMaterialHeight(Material material) {
        if (!isSolidMaterial(material)) {
            return 0.0D;
        }

        return getCollisionBounds(material, 0, 0, 0)[4];
    }

    /**
     * Samples the straight line about every 0.25 blocks and, at each point, heightSegments + 1
     * heights from feet to head, returning false at the first sampled cell with a collision shape;
     * only the cells under the sample points are read, not the box's full width. Example: distance
     * 1.0 gives steps = 5 and six points; a sneaking height of 1.5 gives 4 segments, sampled at 0,
     * 0.375, 0.75, 1.125 and 1.5.
     */
    public static boolean hasClearPathInWorld(World world, double startX, double startY, double startZ, double endX, double endY, double endZ, double playerHeight) {
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Moves under 0.1 blocks are accepted without sampling.
        if (distance < 0.1D) {
            return true;
        }

        int steps = (int) (distance / 0.25D) + 1;
        int heightSegments = (int) (playerHeight / 0.45D) + 1;
        for (int i = 0; i <= steps; i++) {
            double fraction = steps == 0 ? 0.0D : (double) i / (double) steps;
            double x = startX + dx * fraction;
            double y = startY + dy * fraction;
            double z = startZ + dz * fraction;
            for (int j = 0; j <= heightSegments; j++) {
                double heightFraction = heightSegments == 0 ? 0.0D : (double) j / heightSegments;
                double sampleY = y + playerHeight * heightFraction;
                Block block = world.getBlockAt((int) Math.floor(x), (int) Math.floor(sampleY), (int) Math.floor(z));
                if (hasCollisionShape(block)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same sampling as hasClearPathInWorld, but reads snapshot materials and tests them with
     * isSolidMaterial.
     */
    public static boolean hasClearPathInView(WorldBlockAccess snapshot, double startX, double startY, double startZ, double endX, double endY, double endZ, double playerHeight) {
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 0.1D) {
            return true;
        }

        int steps = (int) (distance / 0.25D) + 1;
        int heightSegments = (int) (playerHeight / 0.45D) + 1;
        for (int i = 0; i <= steps; i++) {
            double fraction = steps == 0 ? 0.0D : (double) i / (double) steps;
            double x = startX + dx * fraction;
            double y = startY + dy * fraction;
            double z = startZ + dz * fraction;
            for (int j = 0; j <= heightSegments; j++) {
                double heightFraction = heightSegments == 0 ? 0.0D : (double) j / heightSegments;
                double sampleY = y + playerHeight * heightFraction;
                Material material = snapshot.getMaterial((int) Math.floor(x), (int) Math.floor(sampleY), (int) Math.floor(z));
                if (isSolidMaterial(material)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Swimming takes precedence, so a player both sneaking and swimming gets 0.6.
     */
    public static double getPlayerHeight(boolean isSneaking, boolean isSwimming) {
        if (isSwimming) {
            return 0.6D;
        }
        if (isSneaking) {
            return 1.5D;
        }
        return 1.8D;
    }

    /**
     * A non-empty Bukkit collision shape means collidable; if that call throws, the material
     * heuristic decides.
     */
    private static boolean hasCollisionShape(Block block) {
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable ignored) {
            return isSolidMaterial(block.getType());
        }
    }

    /**
     * Null, air, water and lava never collide; name matches force thin or partial blocks such as
     * carpet, snow layers, slabs and paths to count; everything else follows Material.isSolid.
     */
    private static boolean isSolidMaterial(Material material) {
        if (material == null || material == Material.AIR || material == Material.WATER || material == Material.LAVA) {
            return false;
        }
        String name = material.name();
        if (name.contains("CARPET")) return true;
        if (name.contains("SNOW") && !name.contains("BLOCK")) return true;
        if (name.contains("SLAB") || name.contains("STEP")) return true;
        if (name.contains("STAIR")) return true;
        if (name.contains("FENCE") || name.contains("WALL") || name.contains("GATE")) return true;
        if (name.contains("PATH") || name.contains("FARMLAND")) return true;
        return material.isSolid();
    }
}
