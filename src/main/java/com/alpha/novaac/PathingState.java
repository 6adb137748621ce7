/*
 * Holds one player's rolling windows and last-move values, which onPlayerMove writes and the
 * analysis methods read; lastFlag starts true, so the first false reading counts as a transition.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

class PathingState {
    final Deque<Float> yawDeltas = new ArrayDeque<>();
    final Deque<Double> speedDeltas = new ArrayDeque<>();
    final Deque<Long> jumpIntervals = new ArrayDeque<>();
    long lastMoveTime = 0;
    double robotScore = 0.0;
    boolean lastFlag = true;
    float lastYaw = 0.0f;
    double lastSpeed = 0.0;
    boolean wasSneaking = false;
}
