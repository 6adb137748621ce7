/*
 * Keeps a rolling list of up to 50 locations, each stamped with the wall-clock time it was added.
 * From them it derives path length, time gaps, and yaw and pitch arrays in insertion order.
 * Callers add one location per event and read the derived values, as BaritoneCheck does once 20
 * are stored.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Location;

class LocationHistory {

    private final Deque<TimedLocation> locations = new ArrayDeque<>();

    public void addLocation(Location loc) {
        locations.addLast(new TimedLocation(loc, System.currentTimeMillis()));
        // Dropping the oldest entry keeps at most 50, so the first, last and derived values
        // describe only the retained tail.
        if (locations.size() > 50) {
            locations.removeFirst();
        }
    }

    public int size() {
        return locations.size();
    }

    public void clear() {
        locations.clear();
    }

    public Location firstLocation() {
        TimedLocation first = locations.peekFirst();
        return first != null ? first.getLocation() : null;
    }

    public Location lastLocation() {
        TimedLocation last = locations.peekLast();
        return last != null ? last.getLocation() : null;
    }

    public double totalDistance() {
        double distance = 0;
        Location prev = null;
        for (TimedLocation loc : locations) {
            if (prev != null) {
                distance += prev.distance(loc.getLocation());
            }
            prev = loc.getLocation();
        }
        return distance;
    }

    public long[] timeDeltas() {
        // One fewer gap than entries, because the first entry only seeds prev. Locations stamped
        // 1000, 1050 and 1110 yield gaps 50 and 60.
        long[] deltas = new long[Math.max(0, locations.size() - 1)];
        int idx = 0;
        long prev = 0;
        for (TimedLocation loc : locations) {
            if (prev > 0) {
                deltas[idx++] = loc.getTimestamp() - prev;
            }
            prev = loc.getTimestamp();
        }
        return deltas;
    }

    public float[] yaws() {
        float[] values = new float[locations.size()];
        int index = 0;
        for (TimedLocation loc : locations) {
            values[index++] = loc.getLocation().getYaw();
        }
        return values;
    }

    public float[] pitches() {
        float[] values = new float[locations.size()];
        int index = 0;
        for (TimedLocation loc : locations) {
            values[index++] = loc.getLocation().getPitch();
        }
        return values;
    }
}
