// Stand-in for the Bukkit API (org.bukkit.Nameable): only the members the plug-in calls.
package org.bukkit;

public interface Nameable {

    void setCustomName(String name);
}
