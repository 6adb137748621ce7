// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerVelocityEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.util.Vector;

/** A player's velocity is about to be changed (knockback, explosions, plug-ins). */
public class PlayerVelocityEvent extends PlayerEvent implements Cancellable {
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) {
        super(player);
        this.velocity = velocity;
    }

    public Vector getVelocity() {
        return velocity;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
