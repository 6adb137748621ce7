// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {
    protected Player player;

    protected PlayerEvent(Player who) {
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
