/*
 * Shows a viewer another player's clicks per second in the action bar. toggleMonitor pairs a
 * viewer with a target in a map, and a repeating task started by startMonitorTask sends each
 * viewer a line with the target's current CPS, peak CPS and ping estimate. Each viewer watches at
 * most one target, while several viewers may watch the same one. Pairs whose viewer or target has
 * gone offline are dropped during the update pass.
 */
package com.alpha.novaac;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class CpsMonitor {
    private final Main plugin;
    /**
     * Viewer id to target id; keying by viewer is what limits each viewer to one target.
     */
    private final Map<UUID, UUID> targets = new ConcurrentHashMap<>();
    private BukkitTask updateTask;

    public CpsMonitor(Main plugin) {
        this.plugin = plugin;
    }

    public final void startMonitorTask() {
        // Cancelling first means repeated calls never leave two timers running. The timer first
        // fires after 5 ticks and then every 5 ticks.
        if (updateTask != null) {
            updateTask.cancel();
        }
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::sendUpdates, 5L, 5L);
    }

    public final void stopMonitorTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        // Pairs are cleared without messaging viewers or clearing their action bars.
        targets.clear();
    }

    public final boolean toggleMonitor(Player viewer, Player target) {
        UUID viewerId = viewer.getUniqueId();
        UUID targetId = target.getUniqueId();

        UUID existing = targets.get(viewerId);
        // Choosing the current target turns monitoring off and returns false. Any other target
        // replaces the old one and returns true.
        if (existing != null && existing.equals(targetId)) {
            targets.remove(viewerId);
            viewer.sendMessage(plugin.getPrefix() + " §8» §7CPS monitor disabled.");
            clearActionBar(viewer);
            return false;
        } else {
            targets.put(viewerId, targetId);
            PlayerData data = plugin.getPlayerData(target);
            if (data != null) {
                // Resets the target's click data so counts start fresh; any other viewer of the
                // same target sees the reset too.
                data.resetClicks();
            }
            viewer.sendMessage(plugin.getPrefix() + " §8» §aCPS monitor enabled for §f" + target.getName());
            return true;
        }
    }

    public final void stopMonitoring(Player viewer) {
        UUID removed = targets.remove(viewer.getUniqueId());
        if (removed != null) {
            viewer.sendMessage(plugin.getPrefix() + " §8» §7CPS monitor disabled.");
            clearActionBar(viewer);
        }
    }

    public final boolean isMonitoring(UUID viewerId) {
        return targets.containsKey(viewerId);
    }

    private void sendUpdates() {
        if (targets.isEmpty()) {
            return;
        }

        // Removal through the iterator is supported on the ConcurrentHashMap entry set while
        // looping.
        Iterator<Map.Entry<UUID, UUID>> iterator = targets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            Player viewer = Bukkit.getPlayer(entry.getKey());
            Player target = Bukkit.getPlayer(entry.getValue());

            if (viewer == null || !viewer.isOnline()) {
                iterator.remove();
                continue;
            }
            if (target == null || !target.isOnline()) {
                viewer.sendMessage(plugin.getPrefix() + " §8» §cTarget offline. CPS monitor stopped.");
                clearActionBar(viewer);
                iterator.remove();
                continue;
            }

            PlayerData data = plugin.getPlayerData(target);
            // A pair with no player data is kept and simply skipped on this pass.
            if (data == null) {
                continue;
            }

            int cps = data.getCps();
            int peak = data.getPeakCps();
            
            // Color based on CPS level
            String color;
            // For example, 15 CPS fails the 18 test and passes 14, so it shows in gold.
            if (cps >= 18) {
                color = "§c§l"; // Red bold - dangerous
            } else if (cps >= 14) {
                color = "§6"; // Gold - high
            } else if (cps >= 10) {
                color = "§e"; // Yellow - moderate
            } else {
                color = "§a"; // Green - safe
            }
            
            String message = "§8[§bNova§8] §f" + target.getName() + " §8» §7CPS: " + color + cps 
                + " §8| §7Peak: §f" + peak + " §8| §7Ping: §f" + data.getPingEstimate() + "ms";

            // Any Throwable from the action bar API falls back to a normal chat message.
            try {
                viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(message));
            } catch (Throwable ignored) {
                viewer.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        }
    }

    private void clearActionBar(Player viewer) {
        try {
            // An empty action bar message replaces the last update; failures are ignored and
            // nothing is sent to chat.
            viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
        } catch (Throwable ignored) {
        }
    }
}
