/*
 * Counts strikes. Decay removes one only after two seconds without an increment, and reset zeroes
 * the count without touching that time.
 */
package com.alpha.novaac;

/** Simple per-player violation counter with time-based reduction. */
class ViolationCounter {
    private int count = 0;
    private long lastTime = 0;

    void increment() { count++; lastTime = System.currentTimeMillis(); }
    void decay() {
        if (System.currentTimeMillis() - lastTime > 2000 && count > 0) count--;
    }
    int getCount() { return count; }
    void reset() { count = 0; }
}
