// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A player dies. */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
