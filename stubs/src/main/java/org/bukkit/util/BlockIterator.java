// Stand-in for the Bukkit API (org.bukkit.util.BlockIterator): only the members the plug-in calls.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Walks, in order, every block a line passes through: first the block holding the start
 * (raised by yOffset), then each block entered, until the line is longer than maxDistance.
 * A maxDistance of 0 means no limit; the walk then stops 1000 blocks out.
 */
public class BlockIterator implements Iterator<Block> {

    private static final int UNLIMITED = 1000;

    private final World world;
    private final double maxDistance;
    private final int[] cell = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private boolean done;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        this.world = world;
        this.maxDistance = maxDistance <= 0 ? UNLIMITED : maxDistance;
        double[] s = {start.getX(), start.getY() + yOffset, start.getZ()};
        double len = direction.length();
        double[] d = {direction.getX() / len, direction.getY() / len, direction.getZ() / len};
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(s[i]);
            if (len == 0 || d[i] == 0) {
                step[i] = 0;
                tMax[i] = Double.POSITIVE_INFINITY;
                tDelta[i] = Double.POSITIVE_INFINITY;
            } else {
                step[i] = d[i] > 0 ? 1 : -1;
                double boundary = d[i] > 0 ? cell[i] + 1 - s[i] : s[i] - cell[i];
                tMax[i] = boundary / Math.abs(d[i]);
                tDelta[i] = 1 / Math.abs(d[i]);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Block next() {
        if (done) {
            throw new NoSuchElementException("No more blocks on the line");
        }
        Block current = world.getBlockAt(cell[0], cell[1], cell[2]);
        int axis = tMax[0] <= tMax[1] ? (tMax[0] <= tMax[2] ? 0 : 2) : (tMax[1] <= tMax[2] ? 1 : 2);
        if (tMax[axis] > maxDistance) {
            done = true;
        } else {
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        return current;
    }
}
