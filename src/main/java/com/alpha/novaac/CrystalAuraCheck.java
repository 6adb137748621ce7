/*
 * Watches end crystal use for bursts faster than a person can click. Right-clicks while holding an
 * end crystal and hits a player deals to an end crystal both feed one per-player timestamp list
 * through checkCrystalSpeed, so placing and breaking count together. When five recorded actions
 * fall within 150 ms outside a lag spike, a buffer grows and a flag is raised past its threshold.
 * Slower bursts let the buffer decay instead.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class CrystalAuraCheck implements Listener {

    private final Main plugin;

    public CrystalAuraCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        if (event.getItem() == null || event.getItem().getType() != Material.END_CRYSTAL) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.isExempt()) return;

        checkCrystalSpeed(player, data, System.currentTimeMillis(), event);
    }

    @EventHandler
    public void onCrystalDamage(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled("combat", "crystalaura")) return;
        if (!(event.getDamager() instanceof Player)) return;
        if (event.getEntityType() != EntityType.END_CRYSTAL) return;

        Player player = (Player) event.getDamager();
        if (player.hasPermission("novaac.bypass")) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.isExempt()) return;

        checkCrystalSpeed(player, data, System.currentTimeMillis(), event);
    }

    /**
     * Records the action before reading the list, so the current call is part of the window it
     * measures.
     */
    public void checkCrystalSpeed(Player player, PlayerData data, long now, Cancellable event) {
        data.recordCrystalAction(now);
        List<Long> timestamps = data.getCrystalActionTimes();

        // Fewer than five entries give no span to measure, and this early return leaves the buffer
        // untouched.
        if (timestamps.size() < 5) return;

        long newest = timestamps.get(0);
        long oldest = timestamps.get(4);
        // Math.abs keeps the span positive whichever end of the list holds the newer time; entries
        // at 1000 and 1120 ms give 120 ms, which is under the 150 ms limit.
        long timeDiff = Math.abs(newest - oldest);

        if (timeDiff < 150 && !data.isLagSpiking()) {
            data.addBuffer("CrystalAura", 2.0);
            data.recordViolation("crystal-aura", 2.0, now);

            // Starting from zero, the third fast burst in a row brings the buffer to 6.0 and
            // flags. Subtracting 3.0 leaves 3.0, so a steady stream flags again after two more
            // bursts.
            if (data.getBuffer("CrystalAura") > 5.0) {
                plugin.handleFlag(player, "CrystalAura", "inhuman crystal speed (" + timeDiff + "ms)", event);
                data.reduceBuffer("CrystalAura", 3.0);
            }
        } else {
            data.decayBuffer("CrystalAura", 0.5);
        }
    }
}
