/*
 * Flags players who click in chest, shulker box or barrel inventories faster than a fixed minimum
 * gap, using a per-player buffer that rises on fast clicks and falls on normal ones. handleCheck
 * ignores any event that is not an inventory click on one of those container types, reads the
 * player's previous click time and then overwrites it with now before comparing. An alert fires
 * once the buffer passes 4.5, and the buffer is then set back to 2.0.
 */
package com.alpha.novaac.block;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public class ChestStealerCheck implements BaseCheck, Listener {
    /**
     * Gaps strictly below this many milliseconds count as fast, so a gap of exactly 65 ms is
     * treated as normal.
     */
    private static final long MIN_CLICK_DELAY = 65; // ms
    
    @Override
    public String getCheckName() {
        return "ChestStealer";
    }

    @Override
    public String getCategory() {
        return "block";
    }
    
    private final Main plugin;
    public ChestStealerCheck(Main plugin) {
        this.plugin = plugin;
    }
    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent)) return;
        
        InventoryClickEvent clickEvent = (InventoryClickEvent) event;
        // Clicks outside any inventory have no clicked inventory and are skipped here, before
        // getType is called on it.
        if (clickEvent.getClickedInventory() == null) return;
        
        // Only check chests, shulker boxes, and barrels
        InventoryType type = clickEvent.getClickedInventory().getType();
        if (type != InventoryType.CHEST && 
            type != InventoryType.SHULKER_BOX && 
            type != InventoryType.BARREL) {
            return;
        }
        
        long now = System.currentTimeMillis();
        // The previous time must be read before setLastInventoryClickTime replaces it; the other
        // way round, every gap would be zero.
        long lastClick = data.getLastInventoryClickTime();
        
        // Update last click time
        data.setLastInventoryClickTime(now);
        
        // Skip if this is the first click
        if (lastClick == 0) return;
        
        // Calculate time since last click
        long timeSinceLastClick = now - lastClick;
        
        // Check for suspiciously fast clicking
        if (timeSinceLastClick < MIN_CLICK_DELAY) {
            // If each call adds its amount, fast clicks from zero take the buffer to 1.5, 3.0,
            // 4.5, 6.0, and only the fourth passes the strict 4.5 test.
            data.incrementBuffer("ChestStealer", 1.5);
            
            // If we've got a high buffer, flag the player
            if (data.getBuffer("ChestStealer") > 4.5) {
                plugin.sendAlert(player, 
                                "ChestStealer", 
                                String.format("fast-clicks (delay=%dms)", timeSinceLastClick), 
                                clickEvent);
                // Resetting to 2.0 instead of zero keeps some suspicion, so after an alert two
                // more fast clicks (3.5, then 5.0) are enough to alert again.
                data.setBuffer("ChestStealer", 2.0);
            }
        } else {
            // Click timing is normal, decrement buffer
            data.decrementBuffer("ChestStealer", 0.2);
        }
    }
}
