/*
 * Flags camera rotation that is too smooth and regular over many moves. Each move's absolute yaw
 * and pitch change is stored in a per-player RotationWindow. A nearly still move empties the
 * window and lowers the "Cinematic" buffer. Otherwise, once 45 samples are collected, the batch is
 * scored for smoothness, linearity and timing and then discarded. Scores feed the buffer held in
 * PlayerData, which leads to a flag at 8. A player's window is dropped when they quit.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CinematicListener implements Listener {
   private final Main plugin;
   /**
    * Holds one window per player UUID. The concurrent map lets clearPlayer and the event handlers
    * share it.
    */
   private final Map<UUID, RotationWindow> rotationWindows = new ConcurrentHashMap<>();

   public CinematicListener(Main plugin) {
      this.plugin = plugin;
   }

   @EventHandler
   public void onPlayerMove(PlayerMoveEvent event) {
      Player player = event.getPlayer();
      // Players with the novaac.bypass permission are skipped before any state is touched.
      if (!player.hasPermission("novaac.bypass")) {
         if (!plugin.isCheckEnabled("misc", "cinematic")) return;
         Location from = event.getFrom();
         Location to = event.getTo();
         if (to == null) return;
         float yawDelta = Math.abs((float)Statistics.normalizeAngle(to.getYaw() - from.getYaw()));
         float pitchDelta = Math.abs(to.getPitch() - from.getPitch());
         double totalDelta = yawDelta + pitchDelta;

         UUID uuid = player.getUniqueId();

         RotationWindow window = this.rotationWindows.computeIfAbsent(uuid, (ignored) -> {
            return new RotationWindow();
         });
         // Near-still rotation breaks the sequence
         if (totalDelta < 0.035D) {
            // A move whose combined yaw and pitch change is below 0.035 degrees resets the batch.
            // Only unbroken runs of turning are therefore scored.
            window.clear();
            PlayerData data = this.plugin.getPlayerData(player);
            if (data != null) {
               data.decreaseBuffer("Cinematic", 0.35D);
            }

         } else {
            window.addSample(yawDelta, pitchDelta, System.currentTimeMillis());
            // The window is cleared as soon as it reaches 45 samples, so its own cap of 60 is
            // never reached here.
            if (window.sampleCount() >= 45) {
               this.checkCinematic(player, window);
               window.clear();
            }
         }
      }
   }

   private void checkCinematic(Player player, RotationWindow window) {
      double smoothness = this.smoothnessScore(window);
      double linearity = this.linearityScore(window);
      double timing = this.timingScore(window);
      // totalYaw holds the summed yaw of the batch. averageDelta is the mean per sample.
      double totalYaw = window.totalYawDelta();
      double averageDelta = totalYaw / Math.max(1, window.sampleCount());
      // All three scores lie between 0 and 1 and the weights sum to 1, so the combined score also
      // lies between 0 and 1.
      double cinematicScore = smoothness * 0.45D + linearity * 0.35D + timing * 0.20D;
      PlayerData data = this.plugin.getPlayerData(player);
      if (data == null) return;
      // Batches that barely turn or turn wildly are not judged and only decay the buffer. For
      // example, 45 samples summing to 30 degrees fall below 35. A mean above 12 degrees per move
      // is also rejected.
      if (totalYaw < 35.0D || averageDelta < 0.25D || averageDelta > 12.0D) {
         data.decreaseBuffer("Cinematic", 1.0D);
         return;
      }

      // All four thresholds must hold. Smoothness above 0.985 alone needs a yaw coefficient of
      // variation below about 0.0064.
      if (cinematicScore > 0.965D && smoothness > 0.985D && linearity > 0.92D && timing > 0.70D) {
         data.increaseBuffer("Cinematic", 1.0D);
         if (data.getBuffer("Cinematic") >= 8.0D) {
            data.incrementViolations("cinematic");
            this.plugin.handleFlag(player, "Cinematic", String.format("Score: %.2f | Smooth: %.2f | Linear: %.2f", cinematicScore, smoothness, linearity), null);
            // After a flag the buffer is clamped to at most 5, so repeated flags need further
            // suspicious batches rather than one.
            data.setBuffer("Cinematic", Math.min(5.0D, data.getBuffer("Cinematic")));
         }
      } else {
         data.decreaseBuffer("Cinematic", 0.75D);
      }
   }

   private double smoothnessScore(RotationWindow window) {
      double[] deltas = window.getYawDeltas();
      if (deltas.length < 20) return 0.0D;
      double avg = this.mean(deltas);
      if (avg < 0.05D) return 0.0D;
      double variance = this.variance(deltas, avg);
      // Computes 1 minus 2.35 times the coefficient of variation of the yaw deltas. A mean of 2
      // with a deviation of 0.1 gives cv 0.05 and a score of about 0.88.
      return Math.max(0.0D, 1.0D - Math.sqrt(variance) / avg * 2.35D);
   }

   private double linearityScore(RotationWindow window) {
      double[] deltas = window.getYawDeltas();
      if (deltas.length < 20) return 0.0D;
      int linear = 0;

      // Counts steps whose change matches the previous step's change
      for(int i = 2; i < deltas.length; ++i) {
         // Compares successive changes in the yaw delta. Deltas 1.0, 1.1, 1.2 give steps 0.1 and
         // 0.1, which counts as linear.
         double previousStep = deltas[i - 1] - deltas[i - 2];
         double currentStep = deltas[i] - deltas[i - 1];
         if (Math.abs(currentStep - previousStep) < 0.035D) {
            ++linear;
         }
      }

      // Divides by the number of second differences, which is 43 for a 45-sample batch.
      return (double)linear / (deltas.length - 2);
   }

   private double timingScore(RotationWindow window) {
      long[] timestamps = window.getTimestamps();
      if (timestamps.length < 20) return 0.0D;
      double[] intervals = new double[timestamps.length - 1];

      for(int i = 1; i < timestamps.length; ++i) {
         // Each gap is floored at 1 ms so that moves stamped in the same millisecond never give a
         // zero gap.
         intervals[i - 1] = Math.max(1L, timestamps[i] - timestamps[i - 1]);
      }

      double avg = this.mean(intervals);
      if (avg <= 0.0D) return 0.0D;
      double variance = this.variance(intervals, avg);
      // Computes 1 minus three times the coefficient of variation, so the timing gate above 0.70
      // needs cv below 0.1.
      return Math.max(0.0D, 1.0D - Math.sqrt(variance) / avg * 3.0D);
   }

   private double mean(double[] values) {
      double sum = 0.0D;

      for (double value : values) {
         sum += value;
      }

      // Both callers return early below 20 values, so the length here is at least 19 and never
      // zero.
      return sum / values.length;
   }

   private double variance(double[] values, double avg) {
      double variance = 0.0D;

      for (double value : values) {
         double diff = value - avg;
         variance += diff * diff;
      }

      return variance / values.length;
   }

   public void clearPlayer(UUID uuid) {
      // A null UUID is ignored.
      if (uuid == null) return;
      this.rotationWindows.remove(uuid);
   }

   @EventHandler
   public void onPlayerQuit(PlayerQuitEvent event) {
      this.clearPlayer(event.getPlayer().getUniqueId());
   }
}
