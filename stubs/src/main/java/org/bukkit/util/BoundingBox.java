// Stand-in for the Bukkit API (org.bukkit.util.BoundingBox): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

/** An axis-aligned box; the changing methods modify this box and return it. */
public class BoundingBox implements Cloneable {

    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    private BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    /** A box centred on the vector, reaching x/y/z out on each side. */
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public static BoundingBox of(Location center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    /** The full cube of the block's position. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(),
                block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getWidthX() {
        return maxX - minX;
    }

    public double getWidthZ() {
        return maxZ - minZ;
    }

    public double getHeight() {
        return maxY - minY;
    }

    public BoundingBox expand(double amount) {
        return expand(amount, amount, amount);
    }

    /** Grows (or, with negative values, shrinks) each side by the amount on its axis. */
    public BoundingBox expand(double x, double y, double z) {
        double nMinX = minX - x;
        double nMaxX = maxX + x;
        double nMinY = minY - y;
        double nMaxY = maxY + y;
        double nMinZ = minZ - z;
        double nMaxZ = maxZ + z;
        // A shrink past the centre collapses the axis onto the centre.
        if (nMinX > nMaxX) {
            nMinX = nMaxX = (minX + maxX) / 2;
        }
        if (nMinY > nMaxY) {
            nMinY = nMaxY = (minY + maxY) / 2;
        }
        if (nMinZ > nMaxZ) {
            nMinZ = nMaxZ = (minZ + maxZ) / 2;
        }
        return resize(nMinX, nMinY, nMinZ, nMaxX, nMaxY, nMaxZ);
    }

    public BoundingBox shift(double x, double y, double z) {
        return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    /** True when the boxes share volume (touching faces do not count). */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Min faces inclusive, max faces exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /**
     * Casts a ray from start along direction; the hit is the first point of the box on the ray
     * (the start itself when it lies inside), or null when none lies within maxDistance.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0 || direction.lengthSquared() == 0) {
            return null;
        }
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double tEnter = Double.NEGATIVE_INFINITY;
        double tExit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) {
                    return null;
                }
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i];
            double t2 = (hi[i] - s[i]) / d[i];
            tEnter = Math.max(tEnter, Math.min(t1, t2));
            tExit = Math.min(tExit, Math.max(t1, t2));
        }
        if (tExit < 0 || tEnter > tExit) {
            return null;
        }
        double t = Math.max(tEnter, 0);
        if (t > maxDistance) {
            return null;
        }
        return new RayTraceResult(dir.multiply(t).add(start));
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX
                + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
