package com.alpha.novaac;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * ReducedDebugCheck — heuristic check for players with reduced debug info enabled.
 *
 * A probe is scheduled 40 ticks after join. It treats a very low ping jitter combined
 * with a low ping estimate as suspicious, and only builds up a buffer and flags once
 * more than three suspicious probe results in a row have been counted.
 */
public class ReducedDebugCheck implements Listener {

    final Main plugin;
    /**
     * Holds players with at least one suspicious probe result this session; it is set before the
     * streak threshold is reached.
     */
    final Set<UUID> confirmedUuids = ConcurrentHashMap.newKeySet();
    // uuid -> number of consecutive suspicious probe results.
    final Map<UUID, Integer> probeCounts = new ConcurrentHashMap<>();

    public ReducedDebugCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.isCheckEnabled("misc", "antireduceddebuginfo")) return;
        Player player = event.getPlayer();
        // Players with the debug bypass permission are never probed.
        if (player.hasPermission("novaac.bypass.debug")) return;

        // Schedule a probe 40 ticks after join.
        scheduleProbe(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!plugin.isCheckEnabled("misc", "antireduceddebuginfo")) return;
        UUID uuid = event.getPlayer().getUniqueId();
        // Per-session state is cleared on quit, so a later join starts with a zero streak.
        confirmedUuids.remove(uuid);
        probeCounts.remove(uuid);
    }

    // -------------------------------------------------------------------------
    // Probe logic
    // -------------------------------------------------------------------------

    private void scheduleProbe(Player player) {
        try {
            // Operators are skipped here as well as players with the permission.
            boolean isOperator = player.isOp() || player.hasPermission("novaac.bypass.debug");
            if (isOperator) return; // Operators and bypassing players are skipped

            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;

            // Run the probe once, 40 ticks from now.
            new ReducedDebugProbe(this, player, data).runTaskLater(plugin, 40L);
        } catch (RuntimeException e) {
            // A scheduling failure is only logged at fine level and never interrupts the join.
            plugin.getLogger().fine("Unable to schedule reduced debug probe for " + player.getUniqueId() + ": " + e.getMessage());
        }
    }

    /**
     * Heuristic: a very low ping jitter combined with a ping estimate below 100
     * is treated as suspicious. Any failure counts as not suspicious.
     */
    boolean looksLikeReducedDebug(Player player) {
        try {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return false;
            // Jitter is truncated before the compare, so 4.9 passes and 5.0 does not.
            int pingJ = (int) data.getPingJitter();
            if (pingJ < 5 && data.getPingEstimate() < 100) return true;
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true if a probe has found this player suspicious.
     */
    public boolean hasConfirmedProbe(UUID uuid) {
        return confirmedUuids.contains(uuid);
    }
}
