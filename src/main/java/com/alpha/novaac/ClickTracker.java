/*
 * Stores one player's over-limit click times in arrival order, a damage reduction from 0 to 1 that
 * rises by 0.1 and falls by 0.05 per call, and the last times a player message and a staff alert
 * were sent. Timestamps must be added in non-decreasing order, because pruning stops at the first
 * entry inside the window.
 */
package com.alpha.novaac;

import java.util.LinkedList;
import java.util.Queue;

class ClickTracker {
    private final Queue<Long> clicks = new LinkedList<>();
    private double reduction = 0.0;
    private long lastMessageTime = 0L;
    private long lastStaffAlertTime = 0L;

    public void recordClick(long timestamp) {
        this.clicks.add(timestamp);
    }

    public void pruneClicks(long windowStartTime) {
        while (!this.clicks.isEmpty() && this.clicks.peek() < windowStartTime) {
            this.clicks.poll();
        }
    }

    public long getClickSpan(long now, long windowMs) {
        this.pruneClicks(now - windowMs);
        if (this.clicks.isEmpty()) {
            return 0L;
        }
        // The span is the age of the oldest timestamp left in the window, or 0 when none is left,
        // so one click recorded 3 s ago gives a span of 3000 ms on its own.
        return now - this.clicks.peek();
    }

    public double getReduction() {
        return this.reduction;
    }

    public void increaseReduction() {
        this.reduction = Math.min(1.0, this.reduction + 0.1);
    }

    public void decayReduction() {
        this.reduction = Math.max(0.0, this.reduction - 0.05);
    }

    /**
     * The message times start at 0, so with current clock values the first check never falls
     * within the cooldown.
     */
    public boolean wasMessagedRecently(long now, long cooldownMs) {
        return now - this.lastMessageTime < cooldownMs;
    }

    public void setLastMessageTime(long time) {
        this.lastMessageTime = time;
    }

    public boolean wasStaffAlertedRecently(long now, long cooldownMs) {
        return now - this.lastStaffAlertTime < cooldownMs;
    }

    public void setLastStaffAlertTime(long time) {
        this.lastStaffAlertTime = time;
    }
}
