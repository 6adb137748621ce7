package com.alpha.novaac;

/**
 * One rotation step kept by RotationWindow: yaw and pitch change and when it happened.
 */
class RotationStep {
    private final float yawDelta;
    private final float pitchDelta;
    private final long timestamp;

    RotationStep(float yawDelta, float pitchDelta, long timestamp) {
        this.yawDelta = yawDelta;
        this.pitchDelta = pitchDelta;
        this.timestamp = timestamp;
    }

    public float getYawDelta() {
        return yawDelta;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
