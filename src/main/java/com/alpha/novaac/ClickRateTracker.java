/*
 * Counts clicks that fell within the last second, keeping at most 20 timestamps in a concurrent
 * queue. record() updates the count, rate and last time together, and millisSinceLast() measures
 * the time since the latest record().
 */
package com.alpha.novaac;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClickRateTracker
{
    long lastTime;
    int count;
    double rate;
    final Queue<Long> timestamps;
    
    public ClickRateTracker() {
        this.lastTime = 0L;
        this.count = 0;
        this.rate = 0.0;
        this.timestamps = new ConcurrentLinkedQueue<Long>();
    }
    
    void record() {
        final long now = System.currentTimeMillis();
        this.timestamps.offer(now);
        while (this.timestamps.size() > 20) {
            this.timestamps.poll();
        }
        // Entries more than one second old are dropped, so the rate is the number of clicks in the
        // last 1000 ms, capped at 20 by the loop above.
        this.timestamps.removeIf(t-> now - t > 1000L);
        this.count = this.timestamps.size();
        this.rate = this.count;
        this.lastTime = now;
    }
    
    long millisSinceLast() {
        return System.currentTimeMillis() - this.lastTime;
    }
    
    public double getRate() {
        return this.rate;
    }
}
