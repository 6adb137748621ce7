/*
 * Keeps up to 50 timestamped positions in arrival order, dropping the oldest when a 51st arrives.
 * The positions are exposed as arrays of locations, yaws and time gaps, all oldest first and taken
 * from the same deque.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Location;

class MovementHistory2 {
    private final Deque<TimedLocation3> positions;

    public MovementHistory2() {
        this.positions = new ArrayDeque<>();
    }

    public void add(Location loc, long timestamp) {
        positions.addLast(new TimedLocation3(loc, timestamp));
        if (positions.size() > 50) {
            positions.removeFirst();
        }
    }

    public void clear() {
        positions.clear();
    }

    public int size() {
        return positions.size();
    }

    public Location[] locations() {
        Location[] result = new Location[positions.size()];
        int i = 0;
        for (TimedLocation3 tl : positions) {
            result[i++] = tl.location;
        }
        return result;
    }

    public float[] yaws() {
        float[] result = new float[positions.size()];
        int i = 0;
        for (TimedLocation3 tl : positions) {
            result[i++] = tl.location.getYaw();
        }
        return result;
    }

    /**
     * The last > 0 test skips the first entry, so n positions give n - 1 gaps. For example, times
     * 100, 150 and 210 give 50 and 60.
     */
    public long[] intervals() {
        long[] result = new long[Math.max(0, positions.size() - 1)];
        int i = 0;
        long last = 0;
        for (TimedLocation3 tl : positions) {
            if (last > 0) {
                result[i++] = tl.timestamp - last;
            }
            last = tl.timestamp;
        }
        return result;
    }
}
