/*
 * Scores how quickly soups and stews are consumed in a row, using the last soup time in
 * PlayerData. A gap under 150 ms adds 2 to the AutoSoup buffer, anything slower subtracts 0.1, and
 * the buffer is put back to 2 once it passes 5.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

public class AutoSoupCheck implements BaseCheck {

    private static final long MIN_SOUP_DELAY = 150; 
    private static final int MAX_SOUPS_PER_SECOND = 4;

    @Override
    public String getCheckName() {
        return "AutoSoup";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemConsumeEvent)) return;

        PlayerItemConsumeEvent consumeEvent = (PlayerItemConsumeEvent) event;
        ItemStack item = consumeEvent.getItem();
        
        // Other foods return here without touching the stored soup time, so eating bread between
        // two soups doesn't change the measured gap.
        if (item == null || !isSoup(item.getType())) return;

        long currentTime = System.currentTimeMillis();
        long lastSoup = data.getLastSoupTime();

        if (lastSoup > 0) {
            long diff = currentTime - lastSoup;
            if (diff < MIN_SOUP_DELAY) {
                data.incrementBuffer("AutoSoup", 2.0);
                if (data.getBuffer("AutoSoup") > 5) {
                    data.setBuffer("AutoSoup", 2.0);
                }
            } else {
                data.decrementBuffer("AutoSoup", 0.1);
            }
        }
        
        data.setLastSoupTime(currentTime);
    }

    /**
     * Matches three materials: mushroom stew, rabbit stew and beetroot soup.
     */
    private boolean isSoup(Material mat) {
        return mat == Material.MUSHROOM_STEW || 
               mat == Material.RABBIT_STEW || 
               mat == Material.BEETROOT_SOUP;
    }
}
