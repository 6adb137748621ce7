/*
 * Measures the gap between successive sneak presses from PlayerToggleSneakEvent, keeping the
 * previous press time in PlayerData. Gaps under 100 ms add 2.0 to the "AutoShift" buffer, which is
 * reset to 2.0 when it passes 5.0; longer gaps subtract 0.1.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class AutoShiftCheck implements BaseCheck {

    private static final long MIN_SHIFT_DELAY = 100;

    @Override
    public String getCheckName() {
        return "AutoShift";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerToggleSneakEvent)) {
            return;
        }

        PlayerToggleSneakEvent toggleEvent = (PlayerToggleSneakEvent) event;
        
        // Releases are ignored, so the gap runs from press to press; for example, presses at 1000
        // and 1080 ms give 80 ms and are flagged.
        if (!toggleEvent.isSneaking()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        long lastShiftTime = data.getLastShiftTime();
        
        // A stored time of 0 or less skips the comparison, so that press only sets the timestamp.
        if (lastShiftTime > 0) {
            long timeSinceLastShift = currentTime - lastShiftTime;
            if (timeSinceLastShift < MIN_SHIFT_DELAY) {
                data.incrementBuffer("AutoShift", 2.0);
                if (data.getBuffer("AutoShift") > 5.0) {
                    data.setBuffer("AutoShift", 2.0);
                }
            } else {
                data.decrementBuffer("AutoShift", 0.1);
            }
        }
 
        // Stored after every press, so each press is compared with the one just before it.
        data.setLastShiftTime(currentTime);
    }
}
