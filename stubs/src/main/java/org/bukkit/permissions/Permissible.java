// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
