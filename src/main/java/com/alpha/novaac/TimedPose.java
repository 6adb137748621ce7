package com.alpha.novaac;

/**
 * One entry of PlayerData.getMoveHistory(): where the player stood and looked at a time, and
 * whether it was sneaking or swimming (both change eye and box height).
 */
public final class TimedPose {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final long timestamp;
    private final boolean sneaking;
    private final boolean swimming;

    public TimedPose(double x, double y, double z, float yaw, float pitch, long timestamp, boolean sneaking, boolean swimming) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = timestamp;
        this.sneaking = sneaking;
        this.swimming = swimming;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public long getTimestamp() { return timestamp; }
    public boolean isSneaking() { return sneaking; }
    public boolean isSwimming() { return swimming; }
}
