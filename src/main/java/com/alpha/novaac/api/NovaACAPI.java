package com.alpha.novaac.api;

import com.alpha.novaac.ExemptionRecord;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * Public API for other plug-ins: grant a player a timed exemption from check categories. Checks
 * ask hasExemption before they run.
 */
public final class NovaACAPI {

    public enum ExemptionType {
        MOVEMENT,
        BLOCK,
        ALL
    }

    // Every plug-in's grant is kept, so two grants for different types both hold.
    private static final Map<UUID, List<ExemptionRecord>> EXEMPTIONS = new ConcurrentHashMap<>();

    private NovaACAPI() {
    }

    /**
     * Exempts the player from the given types for durationMs. No types means ALL.
     */
    public static void exempt(Player player, long durationMs, String reason, ExemptionType... types) {
        if (player == null || durationMs <= 0L) return;
        ExemptionType[] granted = types == null || types.length == 0 ? new ExemptionType[]{ExemptionType.ALL} : types.clone();
        ExemptionRecord record = new ExemptionRecord(System.currentTimeMillis() + durationMs, reason, granted);
        EXEMPTIONS.compute(player.getUniqueId(), (k, list) -> {
            List<ExemptionRecord> records = list != null ? list : new CopyOnWriteArrayList<>();
            records.add(record);
            return records;
        });
    }

    /**
     * True while an unexpired grant holds the type or ALL. Expired grants are dropped here.
     */
    public static boolean hasExemption(Player player, ExemptionType type) {
        if (player == null || type == null) return false;
        List<ExemptionRecord> records = EXEMPTIONS.get(player.getUniqueId());
        if (records == null) return false;
        records.removeIf(ExemptionRecord::isExpired);
        if (records.isEmpty()) {
            EXEMPTIONS.computeIfPresent(player.getUniqueId(), (k, list) -> list.isEmpty() ? null : list);
            return false;
        }
        for (ExemptionRecord record : records) {
            for (ExemptionType granted : record.exemptions) {
                if (granted == type || granted == ExemptionType.ALL) return true;
            }
        }
        return false;
    }
}
