package com.alpha.novaac;

/**
 * Summary of one rotation window kept by BaritoneCheck: yaw and pitch delta ranges, total yaw
 * turned and the number of distinct pitch steps.
 */
class PatternSample {
    final double yawRange;
    final double pitchRange;
    final double totalYaw;
    final int discreteSteps;

    PatternSample(double yawRange, double pitchRange, double totalYaw, int discreteSteps) {
        this.yawRange = yawRange;
        this.pitchRange = pitchRange;
        this.totalYaw = totalYaw;
        this.discreteSteps = discreteSteps;
    }
}
