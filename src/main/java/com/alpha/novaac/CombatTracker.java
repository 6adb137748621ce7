package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The last attack of each player as seen on the main thread: packet time and the player's tick.
 */
public class CombatTracker {
    private final Map<UUID, long[]> lastAttacks = new ConcurrentHashMap<>();

    public void syncAttack(Player player, PlayerData data, long timestamp, long tick) {
        lastAttacks.put(player.getUniqueId(), new long[] {timestamp, tick});
    }
}
