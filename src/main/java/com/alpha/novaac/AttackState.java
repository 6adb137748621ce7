/*
 * Holds one player's last counted attack time, where zero means none yet, and the interval
 * analyzer that collects that player's attack timestamps.
 */
package com.alpha.novaac;

class AttackState {
    private long lastAttackTime;
    private final IntervalAnalyzer clickTracker;

    public AttackState() {
        this.lastAttackTime = 0;
        this.clickTracker = new IntervalAnalyzer();
    }

    public long getLastAttackTime() { return lastAttackTime; }
    public void setLastAttackTime(long time) { this.lastAttackTime = time; }
    public IntervalAnalyzer getClickTracker() { return clickTracker; }
}
