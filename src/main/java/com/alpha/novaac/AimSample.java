package com.alpha.novaac;

/**
 * A pose picked or interpolated by AimTracer; timeDelta is how far (ms) it lies from the time
 * asked for.
 */
final class AimSample {
    final double x;
    final double y;
    final double z;
    final float yaw;
    final float pitch;
    final long timeDelta;
    final boolean sneaking;
    final boolean swimming;

    AimSample(double x, double y, double z, float yaw, float pitch, long timeDelta, boolean sneaking, boolean swimming) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timeDelta = timeDelta;
        this.sneaking = sneaking;
        this.swimming = swimming;
    }
}
