// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerCommandSendEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import java.util.Collection;
import java.util.LinkedHashSet;
import org.bukkit.entity.Player;

/** The server is about to send the list of command names to a player; handlers may remove some. */
public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = new LinkedHashSet<>(commands);
    }

    /** Mutable: what is left after the handlers is what the player gets. */
    public Collection<String> getCommands() {
        return commands;
    }
}
