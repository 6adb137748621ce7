/*
 * Records staff moderation and configuration actions as timestamped lines appended to
 * staff_activity.log in the plugin data folder. Each public log method builds its own details
 * string and hands it to log, which only enqueues an entry, so callers never wait on disk I/O. One
 * background thread, started in the constructor, drains the queue. It writes a batch when ten
 * entries have gathered or when the queue stays idle for 100 ms, reopening the file in append mode
 * each time. shutdown stops that thread and waits a bounded time for it to write what remains.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

public class StaffActivityLogger {

    private final Main plugin;
    private final File logFile;
    /**
     * Unbounded queue shared between the calling threads, which add entries, and the writer
     * thread, which removes them.
     */
    private final BlockingQueue<LogEntry> logQueue;
    private final Thread writerThread;
    /**
     * SimpleDateFormat is not thread-safe; it is only used by the writer thread, through
     * formatEntry.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * volatile so the writer thread sees the false that shutdown writes from another thread.
     */
    private volatile boolean running;

    public StaffActivityLogger(Main plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "staff_activity.log");
        this.logQueue = new LinkedBlockingQueue<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.running = true;
        
        this.writerThread = new Thread(this::processQueue);
        this.writerThread.start();
    }

    /**
     * Each log method reads staff.getName(), so staff must not be null. Target, reason and the
     * other values are concatenated as given, and a null becomes the text "null".
     */
    public void logBan(Player staff, String target, String reason, int hours) {
        log("BAN", staff.getName(), "Target: " + target + " | Reason: " + reason + " | Duration: " + hours + "h");
    }

    public void logUnban(Player staff, String target, String reason) {
        log("UNBAN", staff.getName(), "Target: " + target + " | Reason: " + reason);
    }

    public void logMute(Player staff, String target, String reason, int minutes) {
        log("MUTE", staff.getName(), "Target: " + target + " | Reason: " + reason + " | Duration: " + minutes + "m");
    }

    public void logKick(Player staff, String target, String reason) {
        log("KICK", staff.getName(), "Target: " + target + " | Reason: " + reason);
    }

    public void logWarn(Player staff, String target, String reason) {
        log("WARN", staff.getName(), "Target: " + target + " | Reason: " + reason);
    }

    public void logAlertMute(Player staff, String target) {
        log("ALERT_MUTE", staff.getName(), "Target: " + target);
    }

    public void logConfigChange(Player staff, String path, String oldValue, String newValue) {
        log("CONFIG_CHANGE", staff.getName(), "Path: " + path + " | Old: " + oldValue + " | New: " + newValue);
    }

    public void logCheckOverride(Player staff, String target, String check, boolean allowed) {
        log("CHECK_OVERRIDE", staff.getName(), "Target: " + target + " | Check: " + check + " | Allowed: " + allowed);
    }

    public void logFalsePositiveMark(Player staff, String target, String check, String reason) {
        log("FALSE_POSITIVE", staff.getName(), "Target: " + target + " | Check: " + check + " | Details: " + reason);
    }

    public void logStaffAction(Player staff, String action, String details) {
        log("STAFF_ACTION", staff.getName(), "Action: " + action + " | Details: " + details);
    }

    public void logSpectate(Player staff, String target) {
        log("SPECTATE", staff.getName(), "Target: " + target);
    }

    public void logInspect(Player staff, String target, String checkType) {
        log("INSPECT", staff.getName(), "Target: " + target + " | Type: " + checkType);
    }

    public void logRollback(Player staff, String target, String violations) {
        log("ROLLBACK", staff.getName(), "Target: " + target + " | Reason: " + violations);
    }

    public void logLearningFeedback(Player staff, String check, boolean correct) {
        log("LEARNING_FEEDBACK", staff.getName(), "Check: " + check + " | Confirmed: " + correct);
    }

    /**
     * offer on an unbounded LinkedBlockingQueue does not fail for lack of capacity, so the call
     * returns at once. The timestamp marks when the action was logged, not when it was written.
     */
    private void log(String type, String staffName, String details) {
        LogEntry entry = new LogEntry(System.currentTimeMillis(), type, staffName, details);
        logQueue.offer(entry);
    }

    private void processQueue() {
        List<LogEntry> batch = new ArrayList<>();
        
        // After running turns false, the loop continues until the queue is empty, so entries
        // offered before shutdown still reach the file.
        while (running || !logQueue.isEmpty()) {
            try {
                // The 100 ms wait lets the loop recheck running and flush a partial batch when
                // traffic pauses. For example, three entries followed by a quiet 100 ms are
                // written as one batch of three.
                LogEntry entry = logQueue.poll(100, TimeUnit.MILLISECONDS);
                if (entry != null) {
                    batch.add(entry);
                    // A full batch of ten is written at once instead of waiting for a quiet
                    // period.
                    if (batch.size() >= 10) {
                        flushBatch(batch);
                    }
                } else {
                    if (!batch.isEmpty()) {
                        flushBatch(batch);
                    }
                }
            } catch (InterruptedException e) {
                // Restoring the flag keeps the interrupt visible. If the interrupt from shutdown
                // arrives while a batch is being written, the flag stays set and the next poll
                // throws at once, so this path is still taken.
                Thread.currentThread().interrupt();
                // Keep entries still queued at shutdown
                logQueue.drainTo(batch);
                break;
            }
        }
        
        // Writes whatever the drain, or the last pass of the loop, left in the batch.
        if (!batch.isEmpty()) {
            flushBatch(batch);
        }
    }

    /**
     * Append mode adds lines after any existing content and creates the file if it is missing, as
     * long as the data folder exists. The file is closed after each batch. The batch is cleared
     * even after an IOException, so a failed batch is not retried.
     */
    private void flushBatch(List<LogEntry> batch) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            for (LogEntry entry : batch) {
                writer.write(formatEntry(entry));
                writer.newLine();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write staff activity log: " + e.getMessage());
        }
        batch.clear();
    }

    private String formatEntry(LogEntry entry) {
        String time = dateFormat.format(new Date(entry.getTimestamp()));
        // Produces lines shaped like [yyyy-MM-dd HH:mm:ss] [KICK] staffName: Target: name |
        // Reason: text, using the local time zone of the formatter.
        return String.format("[%s] [%s] %s: %s", time, entry.getType(), entry.getStaff(), entry.getDetails());
    }

    /**
     * Clears running before interrupting, so the loop ends once the queue is drained. The join
     * waits at most 5 s; if writing takes longer, shutdown returns while the thread is still
     * running.
     */
    public void shutdown() {
        running = false;
        writerThread.interrupt();
        try {
            writerThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Immutable record of one action, created on the caller's thread and read on the writer
     * thread.
     */
    public static class LogEntry {
        private final long timestamp;
        private final String type;
        private final String staff;
        private final String details;

        public LogEntry(long timestamp, String type, String staff, String details) {
            this.timestamp = timestamp;
            this.type = type;
            this.staff = staff;
            this.details = details;
        }

        public long getTimestamp() { return timestamp; }
        public String getType() { return type; }
        public String getStaff() { return staff; }
        public String getDetails() { return details; }
    }
}
