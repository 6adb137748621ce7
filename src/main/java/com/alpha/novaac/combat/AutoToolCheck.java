/*
 * Scores how fast the held hotbar slot changes, using the last switch time stored in PlayerData.
 * Every slot change counts, whatever the item; a gap under 50 ms adds 2 to the AutoTool buffer, a
 * slower one subtracts 0.1, and the buffer drops back to 2 once above 5.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemHeldEvent;

public class AutoToolCheck implements BaseCheck {

    private static final long MIN_TOOL_SWITCH_DELAY = 50;

    @Override
    public String getCheckName() {
        return "AutoTool";
    }

    @Override
    public String getCategory() {
        return "combat";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerItemHeldEvent)) return;

        PlayerItemHeldEvent holdEvent = (PlayerItemHeldEvent) event;
        long currentTime = System.currentTimeMillis();
        long lastToolSwitch = data.getLastToolTime();

        if (lastToolSwitch > 0) {
            long diff = currentTime - lastToolSwitch;
            if (diff < MIN_TOOL_SWITCH_DELAY) {
                data.incrementBuffer("AutoTool", 2.0);
                if (data.getBuffer("AutoTool") > 5) {
                    data.setBuffer("AutoTool", 2.0);
                }
            } else {
                data.decrementBuffer("AutoTool", 0.1);
            }
        }

        // Stored on every switch, fast or not, so each gap is measured from the switch just
        // before.
        data.setLastToolTime(currentTime);
    }
}
