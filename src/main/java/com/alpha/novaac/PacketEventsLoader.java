/*
 * Wraps the PacketEvents lifecycle in static load, init and stop calls, with load expected before
 * init. Load and init check the API state first, so repeated calls do nothing. Failures are logged
 * as warnings for load and init and dropped silently for stop.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.PacketEvents;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Defensive loader/initializer for PacketEvents.
 */
public class PacketEventsLoader {

    public static void load(JavaPlugin plugin) {
        try {
            if (!PacketEvents.getAPI().isLoaded()) PacketEvents.getAPI().load();
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to early-load PacketEvents: " + ex.getMessage());
        }
    }

    public static void init() {
        try {
            if (!PacketEvents.getAPI().isInitialized()) PacketEvents.getAPI().init();
        } catch (Exception ex) {
            Bukkit.getLogger().warning("Failed to initialize PacketEvents: " + ex.getMessage());
        }
    }

    public static void stop() {
        try { PacketEvents.getAPI().terminate(); } catch (Exception ignored) {}
    }

}
