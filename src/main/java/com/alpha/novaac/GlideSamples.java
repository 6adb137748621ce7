/*
 * Keeps a player's newest twenty vertical and horizontal movement deltas side by side, plus a
 * glide budget and a strike counter that MovementCheck.onPlayerMove updates on each move.
 * Averages, maximum and minimum are taken over the current queues and are 0.0 when a queue is
 * empty. addGlideBudget adds 1.5, while consumeGlideBudget subtracts but stops at zero.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;

class GlideSamples {

    /**
     * Package-visible so MovementCheck can read its size and each sample directly.
     */
    final ArrayDeque<Double> verticalDeltas   = new ArrayDeque<>();

    private final ArrayDeque<Double> horizontalDeltas = new ArrayDeque<>();

    private double glideBudget = 0.0;

    int strikes = 0;

    private static final int MAX_SAMPLES = 20;

    void clearSamples() {
        verticalDeltas.clear();
        horizontalDeltas.clear();
    }

    void addSample(double deltaY, double deltaXZ) {
        verticalDeltas.addLast(deltaY);
        horizontalDeltas.addLast(deltaXZ);
        while (verticalDeltas.size() > MAX_SAMPLES)   verticalDeltas.removeFirst();
        while (horizontalDeltas.size() > MAX_SAMPLES) horizontalDeltas.removeFirst();
    }

    double averageVertical() {
        return verticalDeltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    }

    double averageHorizontal() {
        return horizontalDeltas.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    }

    double maxVertical() {
        return verticalDeltas.stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
    }

    double minVertical() {
        return verticalDeltas.stream().mapToDouble(Double::doubleValue).min().orElse(0.0);
    }

    void addGlideBudget()           { glideBudget += 1.5; }
    void consumeGlideBudget(double amount) { glideBudget = Math.max(0.0, glideBudget - amount); }
    double getGlideBudget()         { return glideBudget; }
    void setGlideBudget(double v)   { glideBudget = v; }
}
