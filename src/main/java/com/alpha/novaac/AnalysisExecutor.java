/*
 * Runs analysis tasks on one shared, bounded thread pool. submit hands work to the pool while it
 * is open, shutdown stops it and drops any queued work, and the two getters report its current
 * load.
 */
package com.alpha.novaac;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisExecutor {

    private final ThreadPoolExecutor executor;

    // Fixed-size pool of 4..12 threads with a bounded 2048-slot queue;
    // when the queue is full the submitting thread runs the task itself.
    public AnalysisExecutor(Main plugin) {
        // The core count is clamped, so 2 cores give 4 threads and 32 cores give 12.
        final int threadCount = Math.max(4, Math.min(Runtime.getRuntime().availableProcessors(), 12));
        final AtomicInteger threadNumber = new AtomicInteger();

        executor = new ThreadPoolExecutor(
                threadCount, threadCount,
                60L, TimeUnit.SECONDS, // Idle timeout
                new ArrayBlockingQueue<>(2048),
                r -> {
                    // Thread numbers are shared across the pool and start at 1.
                    Thread t = new Thread(r, "NovaAC-Analysis-" + threadNumber.incrementAndGet());
                    // Daemon threads do not keep the JVM alive at exit.
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // Core threads also exit after 60 idle seconds, so an idle pool holds no threads and new
        // ones start on the next submit.
        executor.allowCoreThreadTimeOut(true);

    }

    public void submit(Runnable task) {
        // Tasks submitted after shutdown are dropped silently.
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public void shutdown() {
        if (!executor.isShutdown()) {
            // shutdownNow interrupts running tasks and drains the queue; the clear then removes
            // anything still left.
            executor.shutdownNow();
            executor.getQueue().clear();
        }
    }

    public int getActiveCount() {
        return executor.getActiveCount();
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
