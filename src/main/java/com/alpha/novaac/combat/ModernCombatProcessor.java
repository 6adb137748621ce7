/*
 * Records each crystal interaction timestamp in PlayerData and sends an alert through Main when
 * entry 0 minus entry 4 of the recent list stays under 150 ms often enough.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.List;

import org.bukkit.entity.Player;

public class ModernCombatProcessor {

    private final Main main;

    public ModernCombatProcessor(Main main) {
        this.main = main;
    }

    /**
     * Detects CrystalAura based on the speed of placement/breaking.
     */
    public void checkCrystalAura(Player player, PlayerData data, long timestamp) {
        // Returning here also skips recording the timestamp.
        if (!main.isCheckEnabled("combat", "crystalaura"))
            return;

        data.addCrystalInteractTimestamp(timestamp);
        List<Long> timestamps = data.getRecentCrystalTimestamps();

        // With fewer than five entries only the timestamp is recorded. A lag spike sends a fast
        // burst to the else branch, lowering the buffer by 0.5.
        if (timestamps.size() >= 5) {
            long diff = timestamps.get(0) - timestamps.get(4);
            // Span between the first and fifth recorded interaction
            if (diff < 150 && !data.isLagSpiking()) {
                data.incrementBuffer("CrystalAura", 2.0);
                if (data.getBuffer("CrystalAura") > 5) {
                    main.sendAlert(player, "CrystalAura", "Inhuman placement/break speed (diff=" + diff + "ms)", null);
                    // Reset to 3 after an alert, so two more fast bursts (5, then 7) alert again.
                    data.setBuffer("CrystalAura", 3.0);
                }
            } else {
                data.decrementBuffer("CrystalAura", 0.5);
            }
        }
    }

}
