package com.alpha.novaac;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HitCounter {

    /**
     * Running total of increment() calls, kept separately from the per-key counts that record()
     * fills.
     */
    private final AtomicLong count = new AtomicLong(0);

    // Per-key hit counts; merge keeps increments safe across threads.
    private final ConcurrentHashMap<String, Integer> countsByKey = new ConcurrentHashMap<>();

    public void increment() {
        count.incrementAndGet();
    }

    public long get() {
        return count.get();
    }

    // Counts one hit under the given key.
    public void record(String key) {
        // A new key starts at 1 and an existing one gains 1; ConcurrentHashMap rejects a null key
        // with an exception.
        countsByKey.merge(key, 1, Integer::sum);
    }
}
