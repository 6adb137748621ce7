// Stand-in for the Bukkit API (org.bukkit.WorldBorder): only the members the plug-in calls.
package org.bukkit;

public interface WorldBorder {

    Location getCenter();

    double getSize();
}
