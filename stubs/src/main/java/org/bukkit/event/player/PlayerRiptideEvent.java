// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerRiptideEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player launches with a riptide trident. */
public class PlayerRiptideEvent extends PlayerEvent {
    public PlayerRiptideEvent(Player who) {
        super(who);
    }
}
