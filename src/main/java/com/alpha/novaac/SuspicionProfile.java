package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

public final class SuspicionProfile {
    public final String name;
    public String note = "";
    public boolean flagged;
    public int hitCount;
    public int blockCount;
    public int violationCount;
    public int rapidAngleHits;
    public int perfectLineHits;
    public int angleAccelHits;
    public double ltcc;
    public double hour15Multiplier;

    /**
     * Plain lists with no synchronization.
     */
    public final List<MovementSample> intervals = new ArrayList<>();
    public final List<ReplayEventRecord> samples = new ArrayList<>();

    public SuspicionProfile(String name) {
        this.name = name;
    }

    // Flagged profiles or two or more violations are suspicious outright;
    // otherwise the weighted signals must add up to at least 3.
    public boolean isSuspicious() {
        // Each condition adds its weight once, however far past its threshold, e.g. rapidAngleHits
        // 2 (2) plus hour15Multiplier 1.3 (1) makes 3. A single 2-point signal is not enough.
        if (flagged || violationCount >= 2) return true;
        int signal = 0;
        if (rapidAngleHits >= 2)          signal += 2;
        if (perfectLineHits >= 3)         signal += 2;
        if (angleAccelHits >= 8)          signal += 2;
        if (ltcc > 0.85)                  signal += 2;
        if (hour15Multiplier > 1.2)       signal += 1;
        if (samples.size() >= 2)          signal += 1;
        return signal >= 3;
    }
}
