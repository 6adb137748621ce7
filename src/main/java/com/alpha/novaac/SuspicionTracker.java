/*
 * Keeps each player's latest combat probability score with the time it was recorded, and lists the
 * highest recent scores among online players. record stores both values, forget removes both, and
 * getTopSuspects filters by age and score before sorting.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class SuspicionTracker {
    private final Map<UUID, Double> scores = new ConcurrentHashMap<>();
    private final Map<UUID, Long> timestamps = new ConcurrentHashMap<>();

    public void record(Player player, PlayerData data) {
        record(player, data, null);
    }

    public void record(Player player, PlayerData data, CombatProbability prob) {
        if (player == null || data == null) return;
        // With no probability supplied, MitigationCalculator.assess computes one.
        CombatProbability probability = prob != null ? prob : MitigationCalculator.assess(player, data);
        scores.put(player.getUniqueId(), probability.getScore());
        timestamps.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public void forget(UUID uuid) { scores.remove(uuid); timestamps.remove(uuid); }

    public List<SuspectEntry> getTopSuspects(int limit) {
        long now = System.currentTimeMillis();
        List<SuspectEntry> list = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Double score = scores.get(player.getUniqueId());
            Long time = timestamps.get(player.getUniqueId());
            if (score == null || time == null) continue;
            // Entries older than 120000 ms or scoring below 0.35 are skipped, so a 0.5 score
            // recorded three minutes ago is not listed.
            if (now - time > 120000) continue; // 2 mins freshness
            if (score < 0.35) continue;
            list.add(new SuspectEntry(player.getName(), player.getUniqueId(), score));
        }
        list.sort(Comparator.comparingDouble(SuspectEntry::getScore).reversed());
        // Returns a subList view over the sorted list, holding the first limit entries.
        if (list.size() > limit) return list.subList(0, limit);
        return list;
    }
}
