/*
 * Writes the plugin's text logs into the data folder: violation and ban lines are appended to
 * their own files, command lines go both to a bounded in-memory list and to commands.txt, and
 * false reports each get a timestamped file. setupFiles has to run before appendViolationLog,
 * because it sets the file that method writes to. Write failures are ignored, except a failed
 * false report, which logs a warning. cleanupOldLogs deletes top-level .txt and .log files older
 * than a week, and that includes these log files.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class LogManager {
    private final Main plugin;
    /**
     * Stays null until setupFiles runs.
     */
    private File violationsLogFile;
    private final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final List<String> commandLogs = new ArrayList<>(); // max 500
    private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");

    public LogManager(Main plugin) {
        this.plugin = plugin;
        // Both shared formats use one fixed zone, so log times do not follow the server default;
        // saveFalseReport builds its own formatter, which uses the default zone.
        TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
        this.logTimeFormat.setTimeZone(tz);
        this.logDateFormat.setTimeZone(tz);
    }

    public void setupFiles() {
        violationsLogFile = new File(plugin.getDataFolder(), "violations_log.txt");
        // An existing file is kept, and a failed create is ignored; FileWriter in append mode
        // creates the file on the first write anyway.
        if (!violationsLogFile.exists()) {
            try {
                if (violationsLogFile.createNewFile()) {
                    plugin.getLogger().info("Created violations_log.txt file.");
                }
            } catch (IOException e) {
                // suppress exception
            }
        }
    }

    public void appendViolationLog(String message) {
        // While the plugin is enabled, the write runs on an async scheduler task off the main
        // thread; once it is disabled the scheduler no longer accepts its tasks, so the write
        // happens inline instead.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(violationsLogFile, true))) {
                    writer.write(message);
                    writer.newLine();
                } catch (IOException e) {
                    // suppress exception
                }
            });
        } else {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(violationsLogFile, true))) {
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                // suppress exception
            }
        }
    }

    public void appendBanLog(String message) {
        // Runs synchronously on the calling thread, and FileWriter creates the file on the first
        // append.
        File banLogFile = new File(plugin.getDataFolder(), "bans_log.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(banLogFile, true))) {
            writer.write(message);
            writer.newLine();
        } catch (IOException e) {
            // suppress exception
        }
    }

    public void addCommandLog(String message) {
        // The list keeps the newest entries: adding the 501st entry drops the oldest one at index
        // 0.
        commandLogs.add(message);
        if (commandLogs.size() > 500) {
            commandLogs.remove(0);
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                File file = new File(plugin.getDataFolder(), "commands.txt");
                if (!file.exists()) file.createNewFile();
                // The file copy has colour codes stripped and uses the platform's default charset
                // through getBytes, while the in-memory copy keeps the codes.
                Files.write(file.toPath(), (ChatColor.stripColor(message) + "\n").getBytes(), StandardOpenOption.APPEND);
            } catch (Exception e) {
                // suppress exception
            }
        });
    }

    public void cleanupOldLogs() {
        try {
            File folder = plugin.getDataFolder();
            if (!folder.exists()) return;
            long now = System.currentTimeMillis();
            // Age is measured from the last modification, so a file written to within the past
            // week survives; a log last touched eight days ago is deleted.
            long weekInMs = 7L * 24L * 60L * 60L * 1000L; // 7 days
            
            File[] files = folder.listFiles();
            if (files == null) return;
            
            for (File f : files) {
                // Only files directly in the data folder are checked, so subfolders such as
                // false_reports are not entered.
                if (f.isFile() && (f.getName().endsWith(".txt") || f.getName().endsWith(".log"))) {
                    if (now - f.lastModified() > weekInMs) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // suppress exception
        }
    }

    public void saveFalseReport(String targetName, String details) {
        File reportDir = new File(plugin.getDataFolder(), "false_reports");
        if (!reportDir.exists()) reportDir.mkdirs();

        // The second-level timestamp is part of the file name, so two reports for the same name
        // within one second share a file, and the later one replaces the earlier because this
        // FileWriter does not append.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File reportFile = new File(reportDir, date + "_" + targetName + ".txt");

        try (PrintWriter writer = new PrintWriter(new FileWriter(reportFile))) {
            writer.println("Player: " + targetName);
            writer.println("Date: " + date);
            writer.println("Report: " + details);
            // A location is known only while the player is online; otherwise "unknown" is written.
            Player target = Bukkit.getPlayer(targetName);
            writer.println("Location: " + (target != null ? target.getLocation().toString() : "unknown"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save false report to file.");
        }
    }

    public SimpleDateFormat getLogDateFormat() { return logDateFormat; }
    public SimpleDateFormat getLogTimeFormat() { return logTimeFormat; }
    /**
     * Returns the live list rather than a copy, so callers see the buffer and can change it.
     */
    public List<String> getCommandLogs() { return commandLogs; }

    public String formatLogDate(Date date) {
        return logDateFormat.format(date);
    }
}
