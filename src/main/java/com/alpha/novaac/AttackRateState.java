/*
 * Holds per-player timing, smoothed-rate and reduction fields, which AttackRateLimiter reads and
 * writes while locked on the instance.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;

final class AttackRateState {
    final Deque<Long> hitTimes = new ArrayDeque<>();
    long lastHitTime;
    long sustainStart;
    long lastOverLimitTime;
    long lastStepTime;
    long lastNotifyTime;
    double averageTps;
    double reductionFactor;

    AttackRateState() {
    }
}
