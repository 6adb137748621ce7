// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left; the quit message is what the server broadcasts. */
public class PlayerQuitEvent extends PlayerEvent {
    private final String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
