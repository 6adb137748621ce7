// Stand-in for the Bukkit API (org.bukkit.GameMode): only the constants the plug-in uses.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
