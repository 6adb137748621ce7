/*
 * Flags items consumed in rapid succession, using the previous consume time stored in PlayerData.
 * Two consumes under 100 ms apart add 2 points; once AutoEat passes 5 the player is flagged and 2
 * points are removed. Slower consumes decay the level by 0.1, and the first recorded consume only
 * stores its time.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

public class AutoEatCheck
implements Listener {
    private static final long EAT_CHAIN_WINDOW_MS = 100L;
    private final Main plugin;

    public AutoEatCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!this.plugin.isCheckEnabled("combat", "autoeat")) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) {
            return;
        }
        PlayerData data = this.plugin.getPlayerData(player);
        if (data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastEat = data.getLastEatTime();
        if (lastEat > 0L) {
            long diff = now - lastEat;
            // Example: starting from 0, chained consumes give 2, then 4, then 6, so the fourth
            // consume of a chain flags and leaves 4.
            if (diff < 100L) {
                data.addVl("AutoEat", 2.0);
                data.recordAction("auto-eat", 2.0, now);
                if (data.getVl("AutoEat") > 5.0) {
                    this.plugin.handleFlag(player, "AutoEat", "rapid consume chain (" + diff + "ms)", event);
                    data.reduceVl("AutoEat", 2.0);
                }
            } else {
                data.decayVl("AutoEat", 0.1);
            }
        }
        data.setLastEatTime(now);
    }
}
