// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that schedules itself through Bukkit.getScheduler() and remembers its task. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;
    private boolean scheduling;
    private boolean cancelPending;

    public BukkitRunnable() {
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        begin();
        return setup(() -> Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay));
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        begin();
        return setup(() -> Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        begin();
        return setup(() -> Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, (Runnable) this, delay, period));
    }

    /** Cancels the task this runnable was scheduled as (may be called from inside run()). */
    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
        } else if (scheduling) {
            cancelPending = true;
        } else {
            throw new IllegalStateException("Not scheduled yet");
        }
    }

    private synchronized void begin() {
        if (task != null || scheduling) {
            throw new IllegalStateException("Already scheduled");
        }
        scheduling = true;
    }

    private BukkitTask setup(java.util.function.Supplier<BukkitTask> schedule) {
        BukkitTask t;
        try {
            t = schedule.get();
        } catch (RuntimeException | Error e) {
            synchronized (this) {
                scheduling = false;
                cancelPending = false;
            }
            throw e;
        }
        return finish(t);
    }

    private synchronized BukkitTask finish(BukkitTask t) {
        task = t;
        scheduling = false;
        if (cancelPending && t != null) {
            t.cancel();
        }
        return t;
    }
}
