// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInputEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.Input;
import org.bukkit.entity.Player;

/** A player's movement keys changed. */
public class PlayerInputEvent extends PlayerEvent {
    private final Input input;

    public PlayerInputEvent(Player player, Input input) {
        super(player);
        this.input = input;
    }

    public Input getInput() {
        return input;
    }
}
