// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerChangedWorldEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player who) {
        super(who);
    }
}
