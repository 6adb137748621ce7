package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs heavy checks on a fixed pool of worker threads instead of the calling thread.
 */
public class AsyncCheckProcessor {

    private final ExecutorService threadPool;
    private final Main plugin;

    public AsyncCheckProcessor(Main plugin) {
        this.plugin = plugin;
        // Half the available processors, at least two threads
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.threadPool = Executors.newFixedThreadPool(threads);
    }

    /**
     * Schedules a task to run on a worker thread.
     */
    public void submitHeavyCheck(Runnable task) {
        // After shutdown, new tasks are dropped silently rather than rejected.
        if (!threadPool.isShutdown()) {
            threadPool.execute(task);
        }
    }

    /**
     * Shuts down the worker thread pool.
     */
    public void shutdown() {
        if (!threadPool.isShutdown()) {
            // Queued tasks still finish, but no new ones are accepted, and this call does not wait
            // for them.
            threadPool.shutdown();
        }
    }
}
