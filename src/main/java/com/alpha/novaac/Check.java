/*
 * An abstract listener base for checks: each one supplies a name, a description, and a runCheck
 * hook that receives the player, their PlayerData and the event as an Object.
 */
package com.alpha.novaac;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public abstract class Check implements Listener {
    public abstract String getCheckName();

    public abstract String getDescription();

    public abstract void runCheck(Player player, PlayerData data, Object event);
}
