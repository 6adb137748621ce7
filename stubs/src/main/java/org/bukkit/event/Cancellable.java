// Stand-in for the Bukkit API (org.bukkit.event.Cancellable): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event;

/** An event whose outcome a handler can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
