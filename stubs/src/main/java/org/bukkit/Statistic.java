// Stand-in for the Bukkit API (org.bukkit.Statistic): only the constants the plug-in uses.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE
}
