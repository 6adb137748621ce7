/*
 * Appends timestamped audit lines to three files under the plugin's logs folder: violations and
 * alerts, bans, and commands. Each log method formats one line that starts with the date and
 * passes it to writeLine, which queues the append on one background thread. cleanup runs on the
 * caller's thread but holds the same monitor as the queued writes, so a trim and an append never
 * overlap. Call shutdown at the end so queued lines get a short chance to be written.
 */
package com.alpha.novaac;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AuditLogger {

    private final Main plugin;
    private File violationsFile;
    private File bansFile;
    private File commandsFile;
    /**
     * trimFile parses this same pattern back, so changing it makes older lines unparseable, and
     * trimFile then keeps them.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * One worker runs writes in the order they were queued, so lines land in the order they were
     * logged; as a daemon it doesn't keep the JVM alive.
     */
    private final ExecutorService logExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NovaAC-LogWriter");
        t.setDaemon(true);
        return t;
    });

    public AuditLogger(Main plugin) {
        this.plugin = plugin;
        setupLogFiles();
    }

    /**
     * A failure here is only logged; later appends open FileWriter in append mode, which creates a
     * missing file as long as the folder exists.
     */
    private void setupLogFiles() {
        File logDir = new File(plugin.getDataFolder(), "logs");
        if (!logDir.exists()) logDir.mkdirs();

        violationsFile = new File(logDir, "violations.log");
        bansFile = new File(logDir, "bans.log");
        commandsFile = new File(logDir, "commands.log");

        try {
            if (!violationsFile.exists()) violationsFile.createNewFile();
            if (!bansFile.exists()) bansFile.createNewFile();
            if (!commandsFile.exists()) commandsFile.createNewFile();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create log files: " + e.getMessage());
        }
    }

    public void logViolation(String playerName, String message, Map category) {
        StringBuilder entry = new StringBuilder();
        entry.append(dateFormat.format(new Date())).append(" | ");
        entry.append(playerName).append(" (").append(message).append(") | ");
        // Each entry becomes k=v plus a space, and trim drops the last space: a map {speed=3} ends
        // the line with "| speed=3".
        category.forEach((k, v) -> entry.append(k).append("=").append(v).append(" "));
        writeLine(violationsFile, entry.toString().trim());
    }

    public void logBan(String player, String gameMode, String reason, String additionalInfo) {
        String entry = dateFormat.format(new Date()) + " | " + gameMode + " | " + player + " | Reason=" + reason + " | Duration=" + additionalInfo;
        writeLine(bansFile, entry);
    }

    public void logCommand(String sender, String command) {
        String entry = dateFormat.format(new Date()) + " | " + sender + " executed: " + command;
        writeLine(commandsFile, entry);
    }

    public void logAlert(String playerName, String str, String value) {
        String entry = dateFormat.format(new Date()) + " | ALERT | " + playerName + " | " + str + " | " + value;
        writeLine(violationsFile, entry);
    }

    private void writeLine(File file, String line) {
        // The lambda captures file and line, so the text is fixed when queued; each task opens,
        // writes and closes the file, so nothing stays buffered between entries.
        logExecutor.execute(() -> {
            // Same monitor as the synchronized trimFile, so an append can't land between a trim's
            // read and its rewrite and be lost.
            synchronized (AuditLogger.this) {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                    writer.write(line);
                    writer.newLine();
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to write to log file " + file.getName() + ": " + e.getMessage());
                }
            }
        });
    }

    public void shutdown() {
        logExecutor.shutdown();
        try {
            // Waits up to 2 s; after that shutdownNow interrupts the writer, and queued lines that
            // haven't started are not written.
            if (!logExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                logExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public void cleanup(int daysToKeep) {
        // The 24L makes the product long so large day counts don't overflow int; 7 days gives
        // 604,800,000 ms.
        long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60L * 60L * 1000L);
        trimFile(violationsFile, cutoffTime);
        trimFile(bansFile, cutoffTime);
        trimFile(commandsFile, cutoffTime);
    }

    private synchronized void trimFile(File file, long cutoffTime) {
        try {
            if (!file.exists()) return;
            List<String> lines = Files.readAllLines(file.toPath());
            List<String> keptLines = new ArrayList<>();

            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                try {
                    // Every entry format above puts the date before the first " | ".
                    String datePart = line.split(" \\| ")[0];
                    Date date = dateFormat.parse(datePart);
                    if (date.getTime() >= cutoffTime) {
                        keptLines.add(line);
                    }
                } catch (Exception e) {
                    // Lines without a parseable date are kept.
                    keptLines.add(line);
                }
            }

            // Append off truncates the file before the kept lines are written back, blank lines
            // left out.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                for (String line : keptLines) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to cleanup log file " + file.getName() + ": " + e.getMessage());
        }
    }
}
