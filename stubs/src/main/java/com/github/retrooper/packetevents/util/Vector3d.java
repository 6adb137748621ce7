// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.util.Vector3d): only the members the plug-in calls.
package com.github.retrooper.packetevents.util;

/** An immutable three-component double vector. */
public class Vector3d {
    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
