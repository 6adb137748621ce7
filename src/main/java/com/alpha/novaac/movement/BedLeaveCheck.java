/*
 * Measures the time between consecutive PlayerBedLeaveEvents, using the previous leave time held
 * in PlayerData. Leaves within 50 ms of the last one add 2.0 to the "BedLeave" buffer, which is
 * reset to 2.0 once it passes 5.0; slower leaves subtract 0.1.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public class BedLeaveCheck implements BaseCheck {

    private static final long MIN_BED_LEAVE_DELAY = 50;

    @Override
    public String getCheckName() {
        return "BedLeave";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerBedLeaveEvent)) {
            return;
        }

        PlayerBedLeaveEvent bedLeaveEvent = (PlayerBedLeaveEvent) event;
        
        long currentTime = System.currentTimeMillis();
        long lastBedLeaveTime = data.getLastBedLeaveTime();
        
        // A stored time of 0 or less skips the comparison, so that leave only records its
        // timestamp.
        if (lastBedLeaveTime > 0) {
            long timeSinceLastBedLeave = currentTime - lastBedLeaveTime;
            if (timeSinceLastBedLeave < MIN_BED_LEAVE_DELAY) {
                data.incrementBuffer("BedLeave", 2.0);
                if (data.getBuffer("BedLeave") > 5.0) {
                    data.setBuffer("BedLeave", 2.0);
                }
            } else {
                data.decrementBuffer("BedLeave", 0.1);
            }
        }

        // Updated on every leave, flagged or not, so gaps are always measured from the latest one.
        data.setLastBedLeaveTime(currentTime);
    }
}
