/*
 * On each PlayerMoveEvent, tracks whether the player is moving upward and acts only on the move
 * where upward motion starts after a move that was not rising. It compares that start with the
 * previous start time held in PlayerData. Starts less than 100 ms apart add 2.0 to the "AutoJump"
 * buffer, which is reset to 2.0 once it passes 5.0; slower starts subtract 0.1. The rising flag is
 * kept per player in a WeakHashMap, while the last start time lives in PlayerData.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Flags rises that start under MIN_JUMP_DELAY ms after the previous rise started.
 */
public class AutoJumpCheck implements BaseCheck {
    private static final long MIN_JUMP_DELAY = 100;
    /**
     * Last observed rising state per player; weak keys let an entry go once its Player object is
     * no longer referenced elsewhere.
     */
    private final Map<Player, Boolean> rising = new WeakHashMap<>();

    @Override
    public String getCheckName() {
        return "AutoJump";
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
        
        // A missing entry counts as not rising, so a player's first observed upward move counts as
        // a rise start.
        boolean wasRising = Boolean.TRUE.equals(rising.get(player));
        boolean isRising = moveEvent.getTo().getY() > moveEvent.getFrom().getY();
        rising.put(player, isRising);
        // Only the change from not rising to rising goes on; for example, three upward moves in a
        // row count as one start.
        if (!isRising || wasRising) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        long lastJumpTime = data.getLastJumpTime();
        
        // A stored time of 0 or less skips the comparison, so that start only records its
        // timestamp.
        if (lastJumpTime > 0) {
            long timeSinceLastJump = currentTime - lastJumpTime;
            if (timeSinceLastJump < MIN_JUMP_DELAY) {
                data.incrementBuffer("AutoJump", 2.0);
                if (data.getBuffer("AutoJump") > 5.0) {
                    data.setBuffer("AutoJump", 2.0);
                }
            } else {
                data.decrementBuffer("AutoJump", 0.1);
            }
        }

        // Recorded for every rise start, flagged or not, so the next gap is measured from this
        // one.
        data.setLastJumpTime(currentTime);
    }
}
