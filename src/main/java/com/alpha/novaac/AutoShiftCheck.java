/*
 * Flags rapid, regular sneaking by timing each sneak press against the previous one kept in
 * PlayerData. Intervals from 20 to 70 ms add to an "AutoShift" weight, and other intervals decay
 * it; a weight above 8 flags the player and removes 3.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class AutoShiftCheck implements Listener {

    private static final long FAST_SNEAK_MS = 20;
    private static final long SLOW_SNEAK_MS = 70;

    private final Main plugin;

    public AutoShiftCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        if (!plugin.isCheckEnabled("movement", "autoshift")) return;

        // Only pressing sneak is timed; releasing it does nothing.
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        // Exempt, teleporting or sneak-blocked players and the first five sneaks only decay the
        // weight, but the time is still saved so the next interval is measured from here.
        if (data.isExempt() || data.isTeleporting() || data.hasRecentTeleport() || data.isSneakBlocked()
                || data.getSneakCount() < 6) {
            data.decayWeight("AutoShift", 0.6);
            data.setLastSneakTime(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();
        long lastSneakTime = data.getLastSneakTime();
        if (lastSneakTime > 0) {
            long interval = now - lastSneakTime;
            // Intervals this short are ignored and do not update the last sneak time
            if (interval < FAST_SNEAK_MS) {
                data.decayWeight("AutoShift", 0.4);
                return;
            }

            if (interval < SLOW_SNEAK_MS) {
                data.addWeight("AutoShift", 0.85);
                data.recordAction("auto-shift", 1.0, now);

                // Each fast interval adds 0.85, so about ten in a row (8.5) pass 8.0.
                if (data.getWeight("AutoShift") > 8.0) {
                    plugin.handleFlag(player, "AutoShift", "rapid sneak cadence (" + interval + "ms)", event);
                    data.subtractWeight("AutoShift", 3.0);
                }
            } else {
                // Gaps over 180 ms decay faster (0.7) than gaps of 70 to 180 ms (0.25).
                data.decayWeight("AutoShift", interval > 180 ? 0.7 : 0.25);
            }
        }

        data.setLastSneakTime(now);
    }
}
