/*
 * Appends one formatted line per violation to violations.txt in the plugin folder. Callers on any
 * thread only enqueue work; a single daemon thread writes the lines in submission order. The
 * writer is guarded by the instance lock that close also takes. close stops new work, waits up to
 * two seconds for queued lines, then closes the file.
 */
package com.alpha.novaac;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ViolationLogger implements AutoCloseable {
   private final Main plugin;
   private final File logFile;
   /**
    * Null when opening the file failed or after close. Both logViolation and its queued task check
    * for this.
    */
   private PrintWriter writer;
   private final SimpleDateFormat dateFormat;
   /**
    * A single worker keeps lines in submission order. Being a daemon thread, it does not keep the
    * JVM alive.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "NovaAC-ViolationHistoryWriter");
      t.setDaemon(true);
      return t;
   });

   public ViolationLogger(Main plugin) {
      this.plugin = plugin;
      logFile = new File(plugin.getDataFolder(), "violations.txt");
      
      if (!plugin.getDataFolder().exists()) {
         plugin.getDataFolder().mkdirs();
      }
      
      dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      
      try {
         // Append mode keeps earlier entries, and autoflush pushes each println to the file.
         writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)), true);
      } catch (IOException e) {
         plugin.getLogger().warning("Failed to create violations.txt log file: " + e.getMessage());
      }
   }

   public final void logViolation(UUID senderUUID, String playerName, String checkName, int vl, double confidence, String info) {
      // Violations are dropped silently when there is no open file or no UUID.
      if (writer == null || senderUUID == null) {
         return;
      }
      String safeInfo = info != null ? info : "";
      // Info longer than 2048 characters is cut to its first 2048.
      if (safeInfo.length() > 2048) {
         safeInfo = safeInfo.substring(0, 2048);
      }
      final String finalInfo = safeInfo;
      
      try {
      executor.execute(() -> {
         synchronized (ViolationLogger.this) {
            // Checked again under the lock, because close may have nulled the writer after this
            // task was queued.
            if (writer == null) return;
            
            String timestamp = dateFormat.format(new Date());
            // Confidence is printed with two decimals, and the decimal separator follows the
            // default locale.
            String line = String.format("[%s] Player: %s (%s) | Check: %s | VL: %d | Confidence: %.2f | Info: %s",
                    timestamp, playerName, senderUUID.toString(), checkName, vl, confidence, finalInfo);
            writer.println(line);
         }
      });
      } catch (RejectedExecutionException e) {
         // Logger is closing; the violation is dropped.
      }
   }


   @Override
   public final void close() {
      executor.shutdown();
      try {
         // If queued writes have not finished within two seconds, shutdownNow interrupts the
         // worker and drops the rest.
         if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
            executor.shutdownNow();
         }
      } catch (InterruptedException e) {
         executor.shutdownNow();
         Thread.currentThread().interrupt();
      }
      // Takes the same lock as the write tasks, so the file is never closed in the middle of a
      // line.
      synchronized (ViolationLogger.this) {
         if (writer != null) {
            writer.close();
            writer = null;
         }
      }
   }
}
