// Stand-in server (host side): the scheduler - main-thread tasks run on ticks, async tasks on a small pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread tasks run inside tick once their delay in ticks has passed, and due async tasks go
 * to a daemon pool whose running count awaitAsyncIdle polls.
 */
final class SScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-" + ids.get());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    SScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable runnable;
        final Consumer<? super BukkitTask> consumer;
        final boolean async;
        final long period; // <= 0: once
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean async, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.consumer = consumer;
            this.async = async;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }

        void execute() {
            if (cancelled) {
                return;
            }
            try {
                if (consumer != null) {
                    consumer.accept(this);
                } else {
                    runnable.run();
                }
            } catch (Throwable t) {
                Logger.getLogger("server").log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "?" : owner.getName())
                        + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin p, Runnable r, Consumer<? super BukkitTask> c, boolean async, long delay, long period) {
        // Scheduling is refused only once the server is stopped; Bukkit instead throws
        // IllegalPluginAccessException when the plug-in is disabled.
        if (server.isStopped()) {
            throw new IllegalStateException("The server is stopped; no task may be scheduled");
        }
        Task t = new Task(p, r, c, async, delay, period);
        if (async && delay <= 0 && period <= 0) {
            submitAsync(t);
        } else {
            synchronized (pending) {
                pending.add(t);
            }
        }
        return t;
    }

    private void submitAsync(Task t) {
        asyncRunning.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    t.execute();
                } finally {
                    asyncRunning.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            asyncRunning.decrementAndGet();
        }
    }

    /** One server tick: runs every due main-thread task and hands due async tasks to the pool. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            for (Task t : pending) {
                if (t.nextRun <= currentTick) {
                    due.add(t);
                }
            }
            for (Task t : due) {
                if (t.period > 0) {
                    t.nextRun = currentTick + t.period;
                } else {
                    pending.remove(t);
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.async) {
                submitAsync(t);
            } else {
                t.execute();
            }
        }
    }

    long currentTick() {
        return currentTick;
    }

    /** Waits (up to the given time) until no async task is running. */
    void awaitAsyncIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (asyncRunning.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void cancelAll(Plugin p) {
        synchronized (pending) {
            for (Task t : new ArrayList<>(pending)) {
                if (p == null || t.owner == p) {
                    t.cancelled = true;
                    pending.remove(t);
                }
            }
        }
    }

    void shutdown() {
        cancelAll(null);
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    // ---- BukkitScheduler ----

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, false, 0, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, true, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, false, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 repeats every tick here; Bukkit treats 0 as 1 but a negative period as
        // a single run.
        return schedule(plugin, task, null, false, delay, Math.max(1, period));
    }

    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, true, delay, Math.max(1, period));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, true, delay, Math.max(1, period));
    }
}
