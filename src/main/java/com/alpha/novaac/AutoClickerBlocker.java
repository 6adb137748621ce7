/*
 * Cuts the damage dealt by players whose CPS, as stored in PlayerData, stays above the limit, and
 * warns them and staff. Each damage event records an over-limit timestamp in the player's
 * ClickTracker, or prunes old timestamps when the CPS is within the limit. Once the oldest kept
 * timestamp is at least sustainMs old, the tracker's reduction rises by 0.1 and the damage is
 * scaled by it. A repeating task prunes every tracker and lowers the reduction of those whose run
 * has ended. Trackers stay in a concurrent map keyed by UUID until forget or clearAll removes
 * them.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Reduces damage from players whose reported CPS stays above maxCps for sustainMs. The config is
 * read on every hit, so the staff panel and /nova reload take effect at once.
 */
public class AutoClickerBlocker
implements Listener {
    private final Main plugin;
    private final Map<UUID, ClickTracker> clickTrackers;
    private boolean enabled;
    private int minTps;
    private int maxCps;
    private int sustainMs;
    private boolean reduceDamage;
    private boolean warnPlayer;
    private boolean warnStaff;

    public AutoClickerBlocker(Main plugin) {
        this.plugin = plugin;
        this.clickTrackers = new ConcurrentHashMap<>();
        loadSettings();
        // The decay timer starts in the constructor, runs first after 20 ticks and then every 20
        // ticks, and uses whatever sustainMs was loaded last.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> this.decayClickCounts(), 20L, 20L);
    }

    private void loadSettings() {
        this.enabled = plugin.getConfig().getBoolean("autoclicker-blocker.enabled", true);
        this.minTps = plugin.getConfig().getInt("autoclicker-blocker.min-tps", 16);
        this.maxCps = plugin.getConfig().getInt("autoclicker-blocker.max-cps", 20);
        // The config value is in seconds and is stored in milliseconds, so the default 3 becomes
        // 3000.
        this.sustainMs = plugin.getConfig().getInt("autoclicker-blocker.sustain-time-seconds", 3) * 1000;
        this.reduceDamage = plugin.getConfig().getBoolean("autoclicker-blocker.damage-reduction", true);
        this.warnPlayer = plugin.getConfig().getBoolean("autoclicker-blocker.warn-player", true);
        this.warnStaff = plugin.getConfig().getBoolean("autoclicker-blocker.warn-staff", true);
    }

    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onDamage(EntityDamageByEntityEvent event) {
        loadSettings();
        if (!this.enabled) {
            return;
        }
        Entity entity = event.getDamager();
        if (!(entity instanceof Player)) {
            return;
        }
        Player player = (Player)entity;
        // Without a TPS monitor the server is taken to run at 20 TPS. Below minTps no damage is
        // changed, so lag does not push players into a reduction.
        double currentTps = this.plugin.getTpsMonitor() != null ? this.plugin.getTpsMonitor().getCurrentTPS() : 20.0;
        if (currentTps < (double)this.minTps) {
            return;
        }
        PlayerData data = this.plugin.getPlayerData(player);
        if (data == null) {
            return;
        }
        int cps = data.getCps();
        UUID playerId = player.getUniqueId();
        ClickTracker tracker = this.clickTrackers.computeIfAbsent(playerId, k -> new ClickTracker());
        long now = System.currentTimeMillis();
        // A CPS over the limit adds a timestamp; otherwise timestamps older than sustainMs are
        // dropped, so hits within the limit shorten the tracked run.
        if (cps > this.maxCps) {
            tracker.recordClick(now);
        } else {
            tracker.pruneClicks(now - (long)this.sustainMs);
        }
        // Read over twice the sustain time: a window of sustainMs itself keeps no hit older than
        // sustainMs, so the span could never reach it.
        long clickSpan = tracker.getClickSpan(now, 2L * this.sustainMs);
        // Example: with sustainMs 3000, a run of over-limit hits that began 3.2 s ago gives a span
        // of 3200, and each qualifying hit then adds 0.1, so ten of them reach full reduction.
        if (clickSpan >= (long)this.sustainMs && this.reduceDamage) {
            tracker.increaseReduction();
            double reduction = Math.min(1.0, tracker.getReduction());
            double originalDamage = event.getDamage();
            double newDamage = originalDamage * (1.0 - reduction);
            event.setDamage(newDamage);
            // The player gets the full-reduction message at most once per 5 s. Staff alerts go out
            // at most once per 10 s, and only to holders of novaac.alerts.
            if (reduction >= 1.0 && this.warnPlayer && !tracker.wasMessagedRecently(now, 5000L)) {
                player.sendMessage(this.plugin.getPrefix() + " \u00a7cYour CPS is too high! Damage reduced to 0. Please lower your click rate.");
                tracker.setLastMessageTime(now);
            }
            if (this.warnStaff && !tracker.wasStaffAlertedRecently(now, 10000L)) {
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    if (!staff.hasPermission("novaac.alerts")) continue;
                    staff.sendMessage(this.plugin.getPrefix() + " \u00a7c" + player.getName() + " \u00a77has high CPS (" + cps + ") - Damage reduced to " + String.format("%.0f", newDamage));
                }
                tracker.setLastStaffAlertTime(now);
            }
        }
    }

    public void forget(UUID playerId) {
        this.clickTrackers.remove(playerId);
    }

    public void clearAll() {
        this.clickTrackers.clear();
    }

    private void decayClickCounts() {
        long now = System.currentTimeMillis();
        for (ClickTracker tracker : this.clickTrackers.values()) {
            tracker.pruneClicks(now - 2L * this.sustainMs);
            // A tracker that still spans sustainMs keeps its reduction. Others lose 0.05 per run,
            // so a full reduction fades after 20 runs.
            if (tracker.getClickSpan(now, 2L * this.sustainMs) >= (long)this.sustainMs) continue;
            tracker.decayReduction();
        }
    }
}
