/*
 * Keeps shared, capped pools of Bukkit Vector and Location objects for reuse. An acquired object
 * is reset to zeros or overwritten with the given values, and release puts it back unless the pool
 * already holds 1000. Callers must stop using an object once they release it, because a later
 * acquire may hand it out again.
 */
package com.alpha.novaac;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class ObjectPool {
    private static final ConcurrentLinkedQueue<Vector> vectorPool = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Location> locationPool = new ConcurrentLinkedQueue<>();

    public static Vector acquireVector() {
        Vector vector = vectorPool.poll();
        // Reused vectors are zeroed, so callers always start from (0, 0, 0).
        return vector == null ? new Vector() : vector.setX(0).setY(0).setZ(0);
    }

    public static void releaseVector(Vector vector) {
        // Once the pool holds 1000 vectors, released ones are not kept; null is ignored.
        if (vector != null && vectorPool.size() < 1000) {
            vectorPool.add(vector);
        }

    }

    public static Location acquireLocation(World world, double x, double y, double z, float yaw, float pitch) {
        Location location = locationPool.poll();
        // All six fields are set on a reused Location, so nothing from its earlier use carries
        // over.
        if (location == null) {
            location = new Location(world, x, y, z, yaw, pitch);
        } else {
            location.setWorld(world);
            location.setX(x);
            location.setY(y);
            location.setZ(z);
            location.setYaw(yaw);
            location.setPitch(pitch);
        }

        return location;
    }

    public static void releaseLocation(Location location) {
        // Same cap of 1000 as the vector pool.
        if (location != null && locationPool.size() < 1000) {
            locationPool.add(location);
        }

    }
}
