/*
 * Appends one formatted line per violation to violations.txt in the plugin data folder. The writer
 * is opened once at construction in append mode with auto-flush, so each println reaches the file.
 * record and close are synchronized on the instance, which also keeps the shared SimpleDateFormat
 * from being used by two threads at once. After close, or if opening failed, record does nothing.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class ViolationHistoryStore implements AutoCloseable {

    private final Main plugin;
    private final File logFile;
    private PrintWriter writer;
    private final SimpleDateFormat dateFormat;

    public ViolationHistoryStore(Main plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "violations.txt");
        // The folder is created first because FileWriter fails when its parent directory is
        // missing.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)), true);
        } catch (IOException e) {
            plugin.getLogger().warning("Impossibile creare il file di log violations.txt: " + e.getMessage());
        }
    }

    public final synchronized void record(UUID uuid, String playerName, String checkName, int vl, double confidence, String info) {
        // A null writer covers both a failed open and an already closed store.
        if (writer == null || uuid == null) {
            return;
        }
        String safeInfo = info == null ? "" : info;
        // Info is capped at 2048 characters so a single record cannot produce an unbounded line.
        if (safeInfo.length() > 2048) {
            safeInfo = safeInfo.substring(0, 2048);
        }
        String time = dateFormat.format(new Date());
        String entry = String.format("[%s] Player: %s (%s) | Check: %s | VL: %d | Confidence: %.2f | Info: %s",
                time, playerName, uuid.toString(), checkName, vl, confidence, safeInfo);
        writer.println(entry);
    }

    @Override
    public final synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
