/*
 * Detects automated totem refills into the offhand. runCheck stores the time on resurrect events
 * and sends inventory clicks to checkTotemRefill. Three separate tests share the AutoTotem level:
 * a refill within 150 ms of the last totem time, refill intervals whose standard deviation is
 * under 6.5 ms over at least four intervals, and a refill during recent combat with no recent
 * damage. A swap within the last second stops all three.
 */
package com.alpha.novaac;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class AutoTotemCheck
extends Check
implements Listener {
    private final Main plugin;

    public AutoTotemCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "AutoTotem";
    }

    @Override
    public String getDescription() {
        return "combat";
    }

    @Override
    public void runCheck(Player player, PlayerData data, Object event) {
        if (event instanceof EntityResurrectEvent) {
            data.setLastResurrectTime(System.currentTimeMillis());
            return;
        }
        if (event instanceof InventoryClickEvent) {
            this.checkTotemRefill(player, data, (InventoryClickEvent)event);
        }
    }

    private void checkTotemRefill(Player player, PlayerData data, InventoryClickEvent event) {
        // raw slot 45 is the offhand slot of the player inventory view
        if (event.getRawSlot() != 45) {
            return;
        }
        ItemStack cursorItem = event.getCursor();
        ItemStack clickedItem = event.getCurrentItem();
        boolean hasTotem = cursorItem != null && cursorItem.getType() == Material.TOTEM_OF_UNDYING;
        if (!hasTotem) {
            hasTotem = clickedItem != null && clickedItem.getType() == Material.TOTEM_OF_UNDYING;
        }
        if (!hasTotem) {
            return;
        }
        data.markTotemRefill();
        long now = System.currentTimeMillis();
        long lastTime = data.getLastTotemTime();
        long diff = now - lastTime;
        boolean recentlySwapped = System.currentTimeMillis() - data.getLastSwapTime() < 1000L;
        // A stored time of 0 means there is no earlier totem, so the first refill cannot trip the
        // timing test.
        if (lastTime != 0L && diff < 150L && !recentlySwapped) {
            data.addVl("AutoTotem", 2.0);
            if (data.getVl("AutoTotem") > 4.0) {
                this.plugin.handleFlag(player, "AutoTotem", "Instant refill (diff=" + diff + "ms)", event);
                data.reduceVl("AutoTotem", 2.0);
            }
        }
        double stdDev = data.getRefillStdDev();
        // Example: intervals of 200, 205, 198 and 202 ms vary by only a few milliseconds, which is
        // well under the 6.5 ms limit.
        if (stdDev < 6.5 && data.getRefillIntervals().size() >= 4 && !recentlySwapped) {
            data.addVl("AutoTotem", 3.0);
            if (data.getVl("AutoTotem") > 6.0) {
                this.plugin.handleFlag(player, "AutoTotem", String.format("Statistical consistency (SD=%.2fms)", stdDev), event);
                data.reduceVl("AutoTotem", 3.0);
            }
        }
        // This test needs combat recorded under 500 ms ago but no damage taken in the last 2 s.
        // Because the tests stack, one click can add up to 6.5 points.
        boolean isRecentlyDamaged = System.currentTimeMillis() - data.getLastHurtTime() < 2000L;
        if (!isRecentlyDamaged && System.currentTimeMillis() - data.getLastCombatTime() < 500L && !recentlySwapped) {
            data.addVl("AutoTotem", 1.5);
            if (data.getVl("AutoTotem") > 6.0) {
                this.plugin.handleFlag(player, "AutoTotem", "Combat refill", event);
                data.reduceVl("AutoTotem", 3.0);
            }
        }
    }
}
