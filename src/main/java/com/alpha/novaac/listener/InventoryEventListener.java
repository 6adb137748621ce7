/*
 * Keeps a per-player inventory-open flag and an open timestamp in PlayerData for movement
 * exemption. Opening records the time at once and sets the flag a few ticks later, and closing
 * clears the flag.
 */
package com.alpha.novaac.listener;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/**
 * Inventory Event Listener
 * 
 * Tracks when players open inventories/chests for movement exemption.
 */
public class InventoryEventListener implements Listener {

    private final Main main;

    public InventoryEventListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player))
            return;
        Player p = (Player) e.getPlayer();
        PlayerData data = main.getData(p);
        if (data == null)
            return;
        
        data.setLastInventoryOpenTime(System.currentTimeMillis());
        
        // Use a slight delay to ensure the inventory is fully open before enabling exemption
        main.getServer().getScheduler().runTaskLater(main, () -> {
            if (main.getData(p) != null && p.getOpenInventory() != null
                    && e.getInventory().equals(p.getOpenInventory().getTopInventory())) {
                data.setInventoryOpen(true);
            }
        }, 3L); // 3 tick delay (0.15 seconds)
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player))
            return;
        Player p = (Player) e.getPlayer();
        PlayerData data = main.getData(p);
        if (data != null)
            data.setInventoryOpen(false);
    }
}
