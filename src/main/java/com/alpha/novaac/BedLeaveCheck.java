/*
 * Flags players who leave a bed again within 50 ms, timing each leave against the last one stored
 * in PlayerData. Each fast repeat adds 2 to the "BedLeave" weight, so three in a row reach 6,
 * which passes 5, flags the player and removes 2; slower leaves decay it by 0.1. The time is saved
 * on every leave so the next interval is measured from it.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public class BedLeaveCheck implements Listener {

    private static final long MIN_BED_LEAVE_MS = 50;

    private final Main plugin;

    public BedLeaveCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerBedLeave(PlayerBedLeaveEvent event) {
        if (!plugin.isCheckEnabled("movement", "bedleave")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        long now = System.currentTimeMillis();
        long lastBedLeave = data.getLastBedLeave();
        if (lastBedLeave > 0) {
            long interval = now - lastBedLeave;
            if (interval < MIN_BED_LEAVE_MS) {
                data.addWeight("BedLeave", 2.0);
                data.recordAction("bed-leave", 2.0, now);

                if (data.getWeight("BedLeave") > 5.0) {
                    plugin.handleFlag(player, "BedLeave", "rapid bed leave (" + interval + "ms)", event);
                    data.subtractWeight("BedLeave", 2.0);
                }
            } else {
                data.decayWeight("BedLeave", 0.1);
            }
        }

        data.setLastBedLeaveTime(now);
    }
}
