/*
 * Counts movement packets per player: onFlying adds one to an atomic counter kept per player UUID.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

/**
 * Counts each player's movement packets, one per client tick.
 */
public class MovementTracker {
    private final Map<UUID, AtomicLong> clientTicks = new ConcurrentHashMap<>();

    public void onFlying(Player player) {
        // The first packet creates the counter at zero and raises it to 1.
        clientTicks.computeIfAbsent(player.getUniqueId(), k -> new AtomicLong()).incrementAndGet();
    }
}
