/*
 * On each PlayerMoveEvent, reads the player's yaw, wraps it into the range -180 to 180, and
 * compares it with those bounds. A yaw outside them adds 2.0 to the "InvalidYaw" buffer, which is
 * reset to 2.0 above 5.0; a yaw inside them subtracts 0.1.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public class InvalidYawCheck implements BaseCheck {

    private static final float MIN_YAW = -180.0f;
    private static final float MAX_YAW = 180.0f;

    @Override
    public String getCheckName() {
        return "InvalidYaw";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof PlayerMoveEvent)) {
            return;
        }

        PlayerMoveEvent moveEvent = (PlayerMoveEvent) event;

        float yaw = player.getLocation().getYaw();

        // Normalize into [-180, 180)
        yaw = yaw % 360;
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up; for
        // example, -450 % 360 is -90, which becomes 270.
        if (yaw < 0) {
            yaw += 360;
        }
        // Continuing the example, 270 becomes -90, and 180 itself maps to -180.
        if (yaw >= 180) {
            yaw -= 360;
        }
        
        if (yaw < MIN_YAW || yaw > MAX_YAW) {
            data.incrementBuffer("InvalidYaw", 2.0);
            if (data.getBuffer("InvalidYaw") > 5.0) {
                data.setBuffer("InvalidYaw", 2.0);
            }
        } else {
            data.decrementBuffer("InvalidYaw", 0.1);
        }
    }
}
