/*
 * Per-player mutable state for the pathing check: bounded histories of yaw change, acceleration
 * and jump gaps, plus the previous move's values that the next move is compared against.
 */
package com.alpha.novaac.monitor;

import java.util.ArrayDeque;
import java.util.Deque;

class PathingData {
    final Deque<Float> yawChanges = new ArrayDeque<>();
    final Deque<Double> accelHistory = new ArrayDeque<>();
    final Deque<Long> jumpIntervals = new ArrayDeque<>();
    long lastJumpTime = 0;
    double buffer = 0.0;
    boolean wasOnGround = true;
    float lastYaw = 0f;
    double lastDistH = 0.0;
}
