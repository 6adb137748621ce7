/*
 * Flags players who put a totem of undying into the offhand too soon after one pops or at too
 * regular an interval. handleCheck takes two event types: resurrect events stamp the pop time in
 * PlayerData, and inventory clicks go to handleInventoryClick. That method runs three heuristics
 * that all add to the one "AutoTotem" buffer, so points from one heuristic bring the others closer
 * to alerting. An explosion within the last second suppresses all three, and nothing in this class
 * lowers the buffer.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class AutoTotemCheck implements BaseCheck, Listener {

    private final Main plugin;

    public AutoTotemCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "AutoTotem";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player p, PlayerData data, Object event) {
        if (event instanceof EntityResurrectEvent) {
            // The click handler reads 0 as "no pop recorded yet", so the instant-refill test stays
            // off until this stamp is set once.
            data.setLastTotemPopTime(System.currentTimeMillis());
        } else if (event instanceof InventoryClickEvent) {
            handleInventoryClick(p, data, (InventoryClickEvent) event);
        }
    }

    private void handleInventoryClick(Player p, PlayerData data, InventoryClickEvent e) {
        // Raw slot 45 is the offhand slot
        if (e.getRawSlot() != 45)
            return;

        ItemStack cursor = e.getCursor();
        ItemStack current = e.getCurrentItem();
        // A totem on either the cursor or in the slot counts, so both placing a totem and taking
        // one out are scored.
        boolean isTotem = (cursor != null && cursor.getType() == Material.TOTEM_OF_UNDYING) ||
                (current != null && current.getType() == Material.TOTEM_OF_UNDYING);

        if (!isTotem)
            return;

        data.recordTotemUsage();

        // 1. Instant Refill
        long now = System.currentTimeMillis();
        long lastPop = data.getLastTotemPopTime();
        long diff = now - lastPop;
        // An explosion less than 1000 ms ago exempts the click from every heuristic below.
        boolean hasExplosion = (System.currentTimeMillis()
                - data.getLastExplosionTime()) < 1000;

        // Example: a pop at time t and a click at t+120 gives diff 120, under 150. Each match adds
        // 2, so from zero the third match reaches 6 (over 4) and alerts, and the buffer then drops
        // to 2.
        if (lastPop != 0 && diff < 150 && !hasExplosion) {
            data.incrementBuffer("AutoTotem", 2.0);
            if (data.getBuffer("AutoTotem") > 4.0) {
                plugin.sendAlert(p, "AutoTotem", "Instant refill (diff=" + diff + "ms)", e);
                data.setBuffer("AutoTotem", 2.0);
            }
        }

        // 2. Statistical Consistency (Standard Deviation of Intervals)
        double sd = data.getTotemIntervalSD();
        // At least four recorded intervals with a spread under 6.5 ms count as machine-regular
        // timing.
        if (sd < 6.5 && data.getTotemIntervals().size() >= 4 && !hasExplosion) {
            data.incrementBuffer("AutoTotem", 3.0);
            if (data.getBuffer("AutoTotem") > 6.0) {
                plugin.sendAlert(p, "AutoTotem", String.format("Statistical consistency (SD=%.2fms)", sd), e);
                data.setBuffer("AutoTotem", 3.0);
            }
        }

        // 3. Combat Refill (refill without an open inventory, or shortly after an attack)
        boolean openInv = data.isInventoryOpen();
        boolean hitRecently = (System.currentTimeMillis()
                - data.getLastAttackTime()) < 500;

        // Either a closed inventory or an attack within 500 ms is enough to score.
        if (!openInv || hitRecently) {
            if (!hasExplosion) {
                data.incrementBuffer("AutoTotem", 1.5);
                if (data.getBuffer("AutoTotem") > 6.0) {
                    plugin.sendAlert(p, "AutoTotem", "Combat refill", e);
                    data.setBuffer("AutoTotem", 3.0);
                }
            }
        }
    }
}
