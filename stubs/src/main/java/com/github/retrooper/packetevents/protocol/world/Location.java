// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.protocol.world.Location): only the members the plug-in calls.
package com.github.retrooper.packetevents.protocol.world;

/** Position and rotation read from a movement packet (distinct from org.bukkit.Location). */
public class Location {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
