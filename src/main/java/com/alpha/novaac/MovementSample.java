/*
 * One recorded movement point: position, look angles, speed, tick and world name.
 */
package com.alpha.novaac;

public final class MovementSample {
    public long timestamp;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public double speed;
    public int tick;
    public String world;
}
