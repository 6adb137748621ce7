// Stand-in for the Bukkit API (org.bukkit.Keyed): only the members the plug-in calls.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
