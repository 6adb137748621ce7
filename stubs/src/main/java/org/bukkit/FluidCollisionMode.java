// Stand-in for the Bukkit API (org.bukkit.FluidCollisionMode): only the constants the plug-in uses.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
