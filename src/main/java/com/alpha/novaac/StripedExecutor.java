/*
 * Spreads tasks over a fixed number of single-threaded executors chosen by UUID hash. Tasks for
 * one UUID stay ordered while tasks for different UUIDs can run in parallel, and shutdown stops
 * every stripe.
 */
package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StripedExecutor {
    private final ExecutorService[] executors;

    /**
     * stripes must be positive: 0 makes execute divide by zero, and a negative value fails when
     * the array is created.
     */
    public StripedExecutor(int stripes) {
        this.executors = new ExecutorService[stripes];

        for(int i = 0; i < stripes; ++i) {
            this.executors[i] = Executors.newSingleThreadExecutor();
        }

    }

    // Tasks for the same UUID always run on the same single-threaded executor, in order.
    public void execute(UUID uuid, Runnable runnable) {
        // The remainder lies strictly between -length and length, so its absolute value is a valid
        // index; with a hash of -7 and 4 stripes, -7 % 4 = -3, which gives index 3.
        int index = Math.abs(uuid.hashCode() % this.executors.length);
        this.executors[index].execute(runnable);
    }

    public void shutdown() {
        ExecutorService[] executors = this.executors;
        int length = executors.length;

        for(int i = 0; i < length; ++i) {
            ExecutorService executor = executors[i];
            // shutdown lets tasks already queued finish but refuses new ones, and nothing here
            // waits for them to complete.
            executor.shutdown();
        }

    }
}
