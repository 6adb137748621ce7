/*
 * Lowers an attack event's damage when the attacker's combat probability reaches a configured
 * threshold, records the reduction on the player's data and, if enabled, alerts staff. mitigate
 * and applyMitigation share one path, using either a caller-supplied CombatProbability or
 * MitigationCalculator.assess. Staff alerts are rate-limited per player through a UUID-to-time
 * map, and clearPlayer removes one player's entry from it.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Soft-mitigation layer fed by {@link CombatProbability}.
 *
 * <p>When the combat probability model reports high confidence of cheat use, this
 * class reduces the dealt damage and optionally alerts staff.
 */
public final class SoftMitigation {

    private final Main plugin;
    private final Map<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();

    public SoftMitigation(Main plugin) {
        this.plugin = plugin;
    }

    /** Applies mitigation without a precomputed probability. */
    public final void mitigate(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        applyMitigation(player, data, event, null);
    }

    /**
     * Applies mitigation, reusing the precomputed probability when available.
     */
    public final void applyMitigation(Player player, PlayerData data, EntityDamageByEntityEvent event,
                                      CombatProbability precomputed) {
        if (player == null || data == null || event == null) return;
        if (!plugin.getConfig().getBoolean("combat.probability-mitigation.enabled", true)) return;
        if (data.isMitigationExempt() || data.isCombatExempt()) return;

        CombatProbability probability = precomputed != null
                ? precomputed
                : MitigationCalculator.assess(player, data);
        double cheatProbability = probability.getProbability();
        double threshold = plugin.getConfig().getDouble("combat.probability-mitigation.threshold", 0.88);
        if (cheatProbability < threshold) return;

        double multiplier = plugin.getConfig().getDouble("combat.probability-mitigation.multiplier", 1.15);
        // The reduction grows linearly with how far the probability exceeds the threshold, capped
        // at 55%. With the defaults, probability 0.98 gives (0.98 - 0.88) * 1.15 = 0.115, so 10
        // damage becomes 8.85. Reductions of 2% or less are skipped, which with the defaults means
        // probabilities below about 0.897.
        double reduction = Math.min(0.55, (cheatProbability - threshold) * multiplier);
        if (reduction <= 0.02) return;

        double base = event.getDamage();
        double softened = Math.max(0.0, base * (1.0 - reduction));
        event.setDamage(softened);
        data.recordMitigation("combat-soft-mitigation", reduction, System.currentTimeMillis());

        if (plugin.getConfig().getBoolean("combat.probability-mitigation.staff-alert", true)) {
            sendStaffAlert(player, cheatProbability, reduction, probability);
        }
    }

    private void sendStaffAlert(Player player, double prob, double reduction, CombatProbability tier) {
        long now = System.currentTimeMillis();
        // The cooldown comes from config but is never below 1.5 s. An alert inside the cooldown is
        // dropped, and the time is stored only when an alert goes out.
        long cooldown = Math.max(1500L, plugin.getConfig().getLong(
                "combat.probability-mitigation.staff-alert-cooldown-ms", 5_000L));
        Long last = lastAlertTimes.get(player.getUniqueId());
        if (last != null && now - last < cooldown) return;
        lastAlertTimes.put(player.getUniqueId(), now);

        String msg = ChatColor.translateAlternateColorCodes('&', plugin.getPrefix()
                + " &8» &e" + player.getName()
                + " &7soft-mitigation combat &8(&7prob=" + String.format("%.0f%%", prob * 100.0)
                + " reduce=" + String.format("%.0f%%", reduction * 100.0)
                + " tier=" + tier.getTier() + "&8)");

        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Recipients are online players for whom isAdminExempt is true. If there is no
            // alert-toggle store, each of them gets the message; otherwise only those with alerts
            // enabled do.
            if (!plugin.isAdminExempt(staff)) continue;
            boolean show = plugin.getAlertToggles() == null || plugin.getAlertToggles().hasAlertsEnabled(staff);
            if (show) staff.sendMessage(msg);
        }
        plugin.getLogger().info("[SoftMitigation] " + player.getName()
                + " combatProb=" + String.format("%.3f", prob)
                + " reduction=" + String.format("%.3f", reduction)
                + " tier=" + tier.getTier());
    }

    /**
     * Removing the entry lets the next alert for that player go out without waiting for the
     * cooldown; null ids are ignored.
     */
    public final void clearPlayer(UUID playerId) {
        if (playerId != null) lastAlertTimes.remove(playerId);
    }
}
