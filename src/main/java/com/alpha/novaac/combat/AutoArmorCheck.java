/*
 * Scores how quickly inventory clicks carrying armor on the cursor follow one another, using the
 * last armor click time kept in PlayerData. A gap under 80 ms adds 2 to the AutoArmor buffer, a
 * slower one takes off 0.1, and each such click becomes the new reference time.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class AutoArmorCheck implements BaseCheck {

    private static final long MIN_ARMOR_DELAY = 80;

    @Override
    public String getCheckName() {
        return "AutoArmor";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent)) return;

        InventoryClickEvent clickEvent = (InventoryClickEvent) event;
        
        // Only check if clicking with an armor item on cursor
        if (clickEvent.getCursor() == null) return;
        if (!isArmor(clickEvent.getCursor().getType())) return;

        long currentTime = System.currentTimeMillis();
        long lastArmor = data.getLastArmorTime();

        // A stored time of 0 or less means no earlier armor click, so only the time is recorded.
        if (lastArmor > 0) {
            long diff = currentTime - lastArmor;
            if (diff < MIN_ARMOR_DELAY) {
                data.incrementBuffer("AutoArmor", 2.0);
                // Past 5 the buffer is reset to 2: from 4, one fast click gives 6, which is set
                // back to 2.
                if (data.getBuffer("AutoArmor") > 5) {
                    data.setBuffer("AutoArmor", 2.0);
                }
            } else {
                data.decrementBuffer("AutoArmor", 0.1);
            }
        }

        data.setLastArmorTime(currentTime);
    }

    private boolean isArmor(Material mat) {
        String name = mat.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || 
               name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }
}
