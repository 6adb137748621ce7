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
    public int rapidHits;
    public int lineHits;
    public int angleHits;
    public double ratioA;
    public double ratioB;

    /**
     * Plain lists with no synchronization.
     */
    public final List<String> intervals = new ArrayList<>();
    public final List<String> samples = new ArrayList<>();

    public SuspicionProfile(String name) {
        this.name = name;
    }

    // Flagged profiles or two or more violations are suspicious outright;
    // otherwise the weighted signals must add up to at least 3.
    public boolean isSuspicious() {
        // Each condition adds its weight once, however far past its threshold, e.g. rapidHits
        // 2 (2) plus ratioB 1.3 (1) makes 3. A single 2-point signal is not enough.
        if (flagged || violationCount >= 2) return true;
        int signal = 0;
        if (rapidHits >= 2)               signal += 2;
        if (lineHits >= 3)                signal += 2;
        if (angleHits >= 8)               signal += 2;
        if (ratioA > 0.85)                signal += 2;
        if (ratioB > 1.2)                 signal += 1;
        if (samples.size() >= 2)          signal += 1;
        return signal >= 3;
    }
}
