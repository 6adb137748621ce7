/*
 * Writes a plain-text snapshot of per-check violation counts for tracked players, replacing the
 * file's previous contents. The first line holds the snapshot time in the caller's date format.
 * Each later line holds a player name, UUID and check=count pairs. Players with null data or no
 * counts are left out, and any exception while building or writing drops the whole snapshot
 * silently.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.PlayerData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class ViolationSnapshotService {
    private ViolationSnapshotService() {
    }

    public static void save(File output, Map<UUID, PlayerData> dataMap, SimpleDateFormat format) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("snapshot_time=").append(format.format(new Date())).append('\n');
            for (Map.Entry<UUID, PlayerData> e : dataMap.entrySet()) {
                PlayerData d = e.getValue();
                if (d == null) continue;
                Map<String, Integer> map = d.getCheckViolationCounts();
                if (map == null || map.isEmpty()) continue;
                // Falls back to "unknown" when the server has no name for the UUID or the lookup
                // throws, so one bad entry does not abort the file.
                String name = "unknown";
                try {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(e.getKey());
                    if (op != null && op.getName() != null) {
                        name = op.getName();
                    }
                } catch (Exception ignoredEx) {
                }
                sb.append(name).append(" ").append(e.getKey()).append(" ");
                // Checks ordered by violation count, highest first
                map.entrySet().stream()
                        .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                        .forEach(entry -> sb.append(entry.getKey()).append("=").append(entry.getValue()).append(" "));
                sb.append('\n');
            }
            Files.writeString(output.toPath(), sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
