// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.util.Vector3i): only the members the plug-in calls.
package com.github.retrooper.packetevents.util;

/** An immutable three-component int vector. */
public class Vector3i {
    private final int x;
    private final int y;
    private final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
