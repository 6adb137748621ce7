// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.scheduler;

/** A scheduled task; the stand-in server implements it. */
public interface BukkitTask {
    void cancel();
}
