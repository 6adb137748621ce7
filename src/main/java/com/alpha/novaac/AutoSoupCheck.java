/*
 * Flags soups eaten in rapid succession, with the same scheme as the food check but limited to
 * soup items and a 150 ms window. Each quick soup adds 2 points, the player is flagged once the
 * level passes 5 and 2 points are removed, and slower soups decay the level by 0.1.
 */
package com.alpha.novaac;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

public class AutoSoupCheck
implements Listener {
    private static final long SOUP_CHAIN_WINDOW_MS = 150L;
    private final Main plugin;

    public AutoSoupCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!this.plugin.isCheckEnabled("combat", "autosoup")) {
            return;
        }
        // Non-soup items return before any timestamp is touched, so other food neither breaks nor
        // extends a soup chain.
        if (!this.isSoup(event.getItem().getType())) {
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
        long lastSoup = data.getLastSoupTime();
        if (lastSoup > 0L) {
            long diff = now - lastSoup;
            // Example: soups at 0, 100, 200 and 300 ms add 2 on each of the last three, reaching 6
            // and flagging, which leaves 4; one more quick soup flags again.
            if (diff < SOUP_CHAIN_WINDOW_MS) {
                data.addVl("AutoSoup", 2.0);
                data.recordAction("auto-soup", 2.0, now);
                if (data.getVl("AutoSoup") > 5.0) {
                    this.plugin.handleFlag(player, "AutoSoup", "rapid soup chain (" + diff + "ms)", event);
                    data.reduceVl("AutoSoup", 2.0);
                }
            } else {
                data.decayVl("AutoSoup", 0.1);
            }
        }
        data.setLastSoupTime(now);
    }

    /**
     * Accepts mushroom, rabbit, beetroot and suspicious stew.
     */
    private boolean isSoup(Material type) {
        return type == Material.MUSHROOM_STEW || type == Material.RABBIT_STEW || type == Material.BEETROOT_SOUP || type == Material.SUSPICIOUS_STEW;
    }
}
