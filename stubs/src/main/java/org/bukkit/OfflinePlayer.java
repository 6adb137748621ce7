// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    String getName();

    java.util.UUID getUniqueId();

    boolean isOnline();

    int getStatistic(Statistic statistic);
}
