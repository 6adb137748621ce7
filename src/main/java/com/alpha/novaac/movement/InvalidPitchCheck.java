/*
 * On each PlayerMoveEvent, reads the player's current pitch and checks that it lies within -90 to
 * 90 degrees. Pitch outside that range adds 2.0 to the "InvalidPitch" buffer, which is reset to
 * 2.0 above 5.0; pitch inside it subtracts 0.1.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public class InvalidPitchCheck implements BaseCheck {

    private static final float MIN_PITCH = -90.0f;
    private static final float MAX_PITCH = 90.0f;

    @Override
    public String getCheckName() {
        return "InvalidPitch";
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
        
        // The pitch is taken from the player's current location, not from the event's from or to
        // location.
        float pitch = player.getLocation().getPitch();

        // Both bounds are inclusive, so a pitch of exactly 90.0 or -90.0 counts as valid.
        if (pitch < MIN_PITCH || pitch > MAX_PITCH) {
            data.incrementBuffer("InvalidPitch", 2.0);
            if (data.getBuffer("InvalidPitch") > 5.0) {
                data.setBuffer("InvalidPitch", 2.0);
            }
        } else {
            data.decrementBuffer("InvalidPitch", 0.1);
        }
    }
}
