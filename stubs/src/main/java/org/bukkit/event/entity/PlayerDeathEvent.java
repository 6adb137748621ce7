// Stand-in for the Bukkit API (org.bukkit.event.entity.PlayerDeathEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A player dies; the death message is what the server broadcasts. */
public class PlayerDeathEvent extends EntityDeathEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
