/*
 * Buffers per-move rotation steps (yaw change, pitch change, time) for one player in arrival
 * order, keeping the newest 60. CinematicListener reads yaw deltas, timestamps and the yaw total
 * from it. Each accessor builds a new array or sum from the current contents.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

class RotationWindow {
    private final Deque<RotationStep> samples = new ArrayDeque<>();

    public void addSample(float yawDelta, float pitchDelta, long timestamp) {
        this.samples.addLast(new RotationStep(yawDelta, pitchDelta, timestamp));
        // Evicts the oldest step once the window holds more than 60.
        if (this.samples.size() > 60) {
            this.samples.removeFirst();
        }

    }

    public int sampleCount() {
        return this.samples.size();
    }

    public void clear() {
        this.samples.clear();
    }

    public double[] getYawDeltas() {
        double[] values = new double[this.samples.size()];
        int index = 0;

        RotationStep sample;
        // Fills the array in deque order, so index i here and in getTimestamps refers to the same
        // step.
        for(Iterator<RotationStep> iterator = this.samples.iterator(); iterator.hasNext(); values[index++] = sample.getYawDelta()) {
            sample = iterator.next();
        }

        return values;
    }

    public double totalYawDelta() {
        double total = 0.0D;

        RotationStep sample;
        // Sums the yaw values as stored. CinematicListener stores absolute changes, so this is the
        // total turning, not the net turn.
        for(Iterator<RotationStep> iterator = this.samples.iterator(); iterator.hasNext(); total += sample.getYawDelta()) {
            sample = iterator.next();
        }

        return total;
    }

    public long[] getTimestamps() {
        long[] values = new long[this.samples.size()];
        int index = 0;

        RotationStep sample;
        for(Iterator<RotationStep> iterator = this.samples.iterator(); iterator.hasNext(); values[index++] = sample.getTimestamp()) {
            sample = iterator.next();
        }

        return values;
    }
}
