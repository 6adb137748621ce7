// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Plug-in registry and event dispatch; the stand-in server implements it. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    Plugin[] getPlugins();

    /** Hands the event to every registered handler whose parameter type accepts it, by priority. */
    void callEvent(Event event);
}
