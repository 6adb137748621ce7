// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is teleported, for the given cause. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /** Why the teleport happened. */
    public enum TeleportCause {
        ENDER_PEARL,
        COMMAND,
        PLUGIN,
        NETHER_PORTAL,
        END_PORTAL,
        SPECTATE,
        CHORUS_FRUIT,
        EXIT_BED,
        UNKNOWN
    }
}
