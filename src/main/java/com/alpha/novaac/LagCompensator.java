package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps the arrival times of each player's last 40 movement packets: the client's tick clock, two
 * seconds at 20 ticks a second.
 */
public class LagCompensator {
    private static final int MAX_TICKS = 40;

    private final Map<UUID, Deque<Long>> tickTimes = new ConcurrentHashMap<>();

    public void recordFlying(Player player, PlayerData data, long now) {
        Deque<Long> times = tickTimes.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        synchronized (times) {
            times.addLast(now);
            while (times.size() > MAX_TICKS) {
                times.pollFirst();
            }
        }
    }
}
