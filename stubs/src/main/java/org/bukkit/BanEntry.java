// Stand-in for the Bukkit API (org.bukkit.BanEntry): only the members the plug-in calls.
package org.bukkit;

/** A ban recorded in a {@link BanList}; the plug-in only receives it. */
public interface BanEntry<T> {
}
