/*
 * Keeps the latest timestamped locations in a deque capped at 30, dropping the oldest first, and
 * turns them into a location array or into per-step horizontal speeds.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Location;

class LocationHistory2 {
    private final Deque<TimedLocation2> locations = new ArrayDeque<>();

    public void addLocation(Location loc, long timestamp) {
        this.locations.addLast(new TimedLocation2(loc, timestamp));
        while (this.locations.size() > 30) {
            this.locations.removeFirst();
        }
    }

    public void clear() {
        this.locations.clear();
    }

    public int size() {
        return this.locations.size();
    }

    public Location[] toLocationArray() {
        Location[] out = new Location[this.locations.size()];
        int i = 0;
        for (TimedLocation2 entry : this.locations) {
            out[i++] = entry.location;
        }
        return out;
    }

    public double[] horizontalSpeeds() {
        double[] speeds = new double[Math.max(0, this.locations.size() - 1)];
        TimedLocation2[] arr = (TimedLocation2[]) this.locations.toArray(new TimedLocation2[0]);
        for (int i = 1; i < arr.length; i++) {
            double dx = arr[i].location.getX() - arr[i - 1].location.getX();
            double dz = arr[i].location.getZ() - arr[i - 1].location.getZ();
            // The time gap is clamped to 25–100 ms and the speed is scaled to distance per 50 ms:
            // a 0.5-block step takes 50 ms and gives 0.5, takes 10 ms (clamped to 25) and gives
            // 1.0, or takes 200 ms (clamped to 100) and gives 0.25.
            long dt = Math.max(25L, Math.min(100L, arr[i].timestamp - arr[i - 1].timestamp));
            speeds[i - 1] = Math.sqrt(dx * dx + dz * dz) / dt * 50.0;
        }
        return speeds;
    }
}
