/*
 * Scores how fast item-consume events follow each other, with the last eat time kept in
 * PlayerData. Any consumed item counts; a gap under 100 ms adds 2 to the AutoEat buffer, a slower
 * one subtracts 0.1, and each event's time is stored afterwards so the next event is measured
 * against it.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;

public class AutoEatCheck implements BaseCheck {

    private static final long MIN_EAT_DELAY = 100; 
    private static final int MAX_EATS_PER_SECOND = 3;

    @Override
    public String getCheckName() {
        return "AutoEat";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemConsumeEvent)) return;

        PlayerItemConsumeEvent consumeEvent = (PlayerItemConsumeEvent) event;
        long currentTime = System.currentTimeMillis();
        long lastEat = data.getLastEatTime();

        // No comparison is made until an earlier time above 0 has been stored.
        if (lastEat > 0) {
            long diff = currentTime - lastEat;
            if (diff < MIN_EAT_DELAY) {
                data.incrementBuffer("AutoEat", 2.0);
                if (data.getBuffer("AutoEat") > 5) {
                    data.setBuffer("AutoEat", 2.0);
                }
            } else {
                data.decrementBuffer("AutoEat", 0.1);
            }
        }
        
        data.setLastEatTime(currentTime);
    }
}
