/*
 * Renders per-player flag counts as plain text under a timestamp line and writes it to a file in
 * UTF-8.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class SnapshotWriter {
    private SnapshotWriter() { }

    public static String buildSnapshot(Map<UUID, PlayerData> dataMap, SimpleDateFormat fmt) {
        StringBuilder builder = new StringBuilder();
        builder.append("snapshot_time=").append(fmt.format(new Date())).append('\n');
        for (Map.Entry<UUID, PlayerData> entry : dataMap.entrySet()) {
            PlayerData data = entry.getValue();
            if (data == null) continue;
            Map<String, Integer> flags = data.getFlagCounts();
            // Players with no flags are left out, so the output may be only the header line.
            if (flags == null || flags.isEmpty()) continue;
            Player p = data.getPlayer();
            String name = p == null ? "unknown" : p.getName();
            // Each line holds name, UUID, then check=count pairs sorted by count, highest first,
            // each followed by a space, e.g. "name <uuid> Speed=5 Fly=2 ".
            builder.append(name).append(" ").append(entry.getKey()).append(" ");
            flags.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .forEach(e -> builder.append(e.getKey()).append("=").append(e.getValue()).append(" "));
            builder.append('\n');
        }
        return builder.toString();
    }

    public static void writeSnapshot(File file, String content) throws IOException {
        // With no open options, Files.writeString creates the file or truncates an existing one,
        // replacing the previous snapshot.
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }
}
