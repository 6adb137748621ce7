// Stand-in for the Bukkit API (org.bukkit.event.Listener): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}
