/*
 * Immutable yaw and pitch reading plus the millisecond time it was recorded.
 */
package com.alpha.novaac.combat;

class RotationSample {
    final long timestamp;
    final float yaw;
    final float pitch;

    RotationSample(long timestamp, float yaw, float pitch) {
        this.timestamp = timestamp;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
