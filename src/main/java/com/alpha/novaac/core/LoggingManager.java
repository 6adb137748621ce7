/*
 * Appends timestamped one-line records to three text files under a logs folder in the plugin's
 * data folder: violations and alerts share one file, while bans and commands each get their own.
 * Every line starts with a yyyy-MM-dd HH:mm:ss timestamp followed by " | ", which cleanupOldLogs
 * parses to drop lines older than a cutoff. Each write opens the file in append mode and closes it
 * again, and I/O failures become logged warnings instead of thrown exceptions.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.Main;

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

public class LoggingManager {
    
    private final Main plugin;
    private File violationsLogFile;
    private File banLogFile;
    private File commandLogFile;
    /**
     * One formatter both writes the timestamps and parses them back during cleanup, so the two
     * must keep the same pattern.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public LoggingManager(Main plugin) {
        this.plugin = plugin;
        setupLogFiles();
    }
    
    private void setupLogFiles() {
        File logDir = new File(plugin.getDataFolder(), "logs");
        if (!logDir.exists()) {
            // mkdirs also creates missing parent folders; its result is not checked, and a failure
            // shows up as the warning below.
            logDir.mkdirs();
        }
        
        violationsLogFile = new File(logDir, "violations.log");
        banLogFile = new File(logDir, "bans.log");
        commandLogFile = new File(logDir, "commands.log");
        
        try {
            if (!violationsLogFile.exists()) violationsLogFile.createNewFile();
            if (!banLogFile.exists()) banLogFile.createNewFile();
            if (!commandLogFile.exists()) commandLogFile.createNewFile();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create log files: " + e.getMessage());
        }
    }
    
    public void logViolation(String playerName, String checkName, Map<String, Integer> data) {
        StringBuilder line = new StringBuilder();
        line.append(LOG_DATE_FORMAT.format(new Date())).append(" | ");
        line.append(playerName).append(" (");
        line.append(checkName).append(") | ");
        
        // Entries are written as key=value separated by spaces in the map's own iteration order,
        // so a map holding vl=3 and ping=80 ends the line with those two pairs; the trailing space
        // is trimmed.
        data.forEach((key, value) -> line.append(key).append("=").append(value).append(" "));
        
        appendToLogFile(violationsLogFile, line.toString().trim());
    }
    
    public void logBan(String playerName, String reason, String duration, String checkName) {
        String line = LOG_DATE_FORMAT.format(new Date()) + " | " +
                     checkName + " | " +
                     playerName + " | " +
                     "Reason=" + reason + " | " +
                     "Duration=" + duration;
        
        appendToLogFile(banLogFile, line);
    }
    
    public void logCommand(String admin, String command) {
        String line = LOG_DATE_FORMAT.format(new Date()) + " | " +
                     admin + " executed: " + command;
        
        appendToLogFile(commandLogFile, line);
    }
    
    public void logAlert(String checkName, String playerName, String data) {
        String line = LOG_DATE_FORMAT.format(new Date()) + " | ALERT | " +
                     checkName + " | " +
                     playerName + " | " +
                     data;
        
        appendToLogFile(violationsLogFile, line);
    }
    
    private void appendToLogFile(File file, String data) {
        // Opening with true appends instead of truncating, and try-with-resources flushes and
        // closes after every line.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.write(data);
            writer.newLine();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write to log file " + file.getName() + ": " + e.getMessage());
        }
    }
    
    public void cleanupOldLogs(int daysToKeep) {
        // The long literals make the multiplication happen in long arithmetic, so 7 days gives
        // 604800000 ms without int overflow.
        long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60L * 60L * 1000L);
        
        cleanupLogFile(violationsLogFile, cutoffTime);
        cleanupLogFile(banLogFile, cutoffTime);
        cleanupLogFile(commandLogFile, cutoffTime);
    }
    
    private void cleanupLogFile(File file, long cutoffTime) {
        try {
            if (!file.exists()) return;
            
            // The whole file is read into memory before anything is written, so a read failure
            // leaves the file unchanged.
            List<String> lines = Files.readAllLines(file.toPath());
            List<String> keepLines = new ArrayList<>();
            
            for (String line : lines) {
                // Blank lines are dropped rather than kept.
                if (line.trim().isEmpty()) continue;
                
                try {
                    // Only the text before the first " | " is parsed; a line is kept when its time
                    // is at or after the cutoff.
                    String datePart = line.split(" \\| ")[0];
                    Date lineDate = LOG_DATE_FORMAT.parse(datePart);
                    
                    if (lineDate.getTime() >= cutoffTime) {
                        keepLines.add(line);
                    }
                } catch (Exception e) {
                    // Lines without a parsable date are kept
                    keepLines.add(line);
                }
            }
            
            // Opening with false truncates the file, which is then rewritten with only the kept
            // lines.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                for (String line : keepLines) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to cleanup log file " + file.getName() + ": " + e.getMessage());
        }
    }
}
