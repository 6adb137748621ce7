package com.alpha.novaac;

/**
 * Immutable record of one yaw and pitch reading with the timestamp supplied when it was taken.
 */
public class YawSample {
    public final float yaw;
    public final float pitch;
    public final long timestamp;

    public YawSample(float yaw, float pitch, long timestamp) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = timestamp;
    }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
