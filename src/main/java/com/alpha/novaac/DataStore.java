/*
 * Decides whether a check's alert is reported or suppressed as a likely false positive. evaluate
 * combines several factors into one confidence: a Bayesian posterior, the raw score, player trust,
 * a combat-check weight, alert timing regularity and a z-score against past accepted scores.
 * shouldFilter then applies threshold rules to that confidence. Per-player PlayerHistory and
 * per-check SampleStats live in concurrent maps. Allowed alerts update both; filtered alerts
 * change neither. markLegitimate records clean checks, which raise trust.
 */
package com.alpha.novaac;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public class DataStore {
   private final Map<UUID, PlayerHistory> playerStates;
   private final Map<String, SampleStats> checkStats;
   /**
    * Static and volatile, so one flag governs debug logging for every instance and is seen across
    * threads.
    */
   private static volatile boolean debugEnabled = false;
   private static final int sampleWindow = 100;
   private static final double baseline = 0.35;
   private static final double zScoreLimit = 2.2;
   private static final double iqrMultiplier = 1.5;
   private static final double madScaleFactor = 1.4826;
   private static final double ewmaAlpha = 0.28;
   private static final double lowConfidenceLimit = 0.45;
   private static final double highConfidenceLimit = 0.82;
   private static final int minTrustChecks = 15;
   private static final String JAVA_EDITION_TAG = "java";
   private static final String BEDROCK_SUFFIX = "_bedrock";

   public static void setDebug(boolean enabled) {
      debugEnabled = enabled;
   }

   public static boolean isDebug() {
      return debugEnabled;
   }

   /**
    * Pre-creates stats for the six listed checks and for each name joined to the suffix shown;
    * other keys get entries lazily on first use.
    */
   public DataStore() {
      this.playerStates = new ConcurrentHashMap();
      this.checkStats = new ConcurrentHashMap();
      String[] checkNames;
      int count = (checkNames = new String[]{"Fly", "Speed", "Killaura", "Reach", "Velocity", "Jesus"}).length;

      for(int index = 0; index < count; ++index) {
         String checkName = checkNames[index];
         this.checkStats.put(checkName, new SampleStats());
         this.checkStats.put(checkName + "__bedrock", new SampleStats());
      }

   }

   public FilterResult evaluate(Player player, String checkName, double score, String reason) {
      UUID uuid = player.getUniqueId();
      PlayerHistory history = this.playerStates.computeIfAbsent(uuid, (key) -> {
         return new PlayerHistory();
      });
      SampleStats stats;
      if ((stats = this.checkStats.get(checkName)) == null) {
         stats = this.checkStats.computeIfAbsent(checkName, (key) -> {
            return new SampleStats();
         });
      }

      // Every factor is computed before any state changes, so the current alert never influences
      // its own confidence.
      double trustWeight = this.computeTrustWeight(history, checkName, score);
      double zScore = stats.zScore(score);
      double trustFactor = this.computeTrustFactor(history);
      double checkWeight = this.computeCheckWeight(history, checkName);
      double rhythmFactor = this.computeRhythmFactor(history, checkName);
      double confidence = this.combineConfidence(trustWeight, score, trustFactor, checkWeight, rhythmFactor, zScore);
      boolean filtered = this.shouldFilter(history, checkName, confidence, zScore, trustFactor);
      if (filtered) {
         if (debugEnabled) {
            Logger.getLogger("NovaAC").info("[NovaAC][FPF] Filtered alert: player=" + player.getName() + " check=" + checkName + " confidence=" + String.format("%.3f", confidence) + " trustMultiplier=" + String.format("%.3f", trustFactor) + " recentLegit=" + history.recentLegitCount() + " reason=" + reason);
         }

         return FilterResult.filteredResult();
      } else {
         // Only allowed alerts become samples. The flagged check counts toward checkCount without
         // a trust gain, and recordAlert then lowers trust.
         stats.addSample(score, true);
         history.recordCheck(checkName, true);
         history.recordAlert(checkName, score, reason);
         return FilterResult.allowedResult(confidence, trustFactor);
      }
   }

   public FilterResult evaluateWithData(Player player, PlayerData data, String checkName, double score, String reason) {
      if (data == null) {
         return this.evaluate(player, checkName, score, reason);
      } else {
         return this.evaluate(player, data.getCheckKey(checkName), score, reason);
      }
   }

   /**
    * With no PlayerData, a null name becomes an empty string.
    */
   public String resolveCheckName(PlayerData data, String checkName) {
      return data == null ? (checkName == null ? "" : checkName) : data.getCheckKey(checkName);
   }

   public boolean isEnabled() {
      return true;
   }

   // Bayesian posterior of the score using the player's recent alert ratio as prior once trusted.
   private double computeTrustWeight(PlayerHistory history, String checkName, double score) {
      double prior = baseline;
      if (history.isTrusted()) {
         prior = history.recentAlertRatio(checkName);
         prior = Math.max(0.01D, Math.min(0.5D, prior));
      }

      // Example with the default prior 0.35 and score 0.8: evidence = 0.28 + 0.13 = 0.41, so the
      // posterior is 0.28 / 0.41 ≈ 0.683. A trusted player's prior is first kept within 0.01..0.5.
      double clamped = Math.max(0.0D, Math.min(1.0D, score));
      double evidence = clamped * prior + (1.0D - clamped) * (1.0D - prior);
      // When evidence is zero, the prior is returned instead of dividing by zero.
      return evidence == 0.0D ? prior : clamped * prior / evidence;
   }

   /**
    * Half the weight is trust. A quarter is history age, reaching full weight after one hour. A
    * quarter is the share of lifetime checks that were clean in the last 30 minutes, or 0.5 before
    * any check. Example: trust 0.5, 30 minutes, ratio 0.8 gives 0.25 + 0.125 + 0.2 = 0.575. The
    * result is floored at 0.1.
    */
   private double computeTrustFactor(PlayerHistory history) {
      double trust = history.getTrust();
      double ageMillis = history.getAgeMillis();
      double ageFactor = Math.min(1.0D, ageMillis / 3.6E6D);
      long legitCount = history.recentLegitCount();
      double legitRatio = history.checkCount.get() > 0 ? Math.min(1.0D, (double)legitCount / history.checkCount.get()) : 0.5D;
      double combined = trust * 0.5D + ageFactor * 0.25D + legitRatio * 0.25D;
      return Math.max(0.1D, Math.min(2.0D, combined));
   }

   /**
    * Only Killaura and Reach, with or without the bedrock suffix, are weighted down, and only for
    * trusted players: rhythm variance below 20 gives 0.3, below 100 gives 0.6. Fewer than 10
    * samples yield Double.MAX_VALUE and so 1.0.
    */
   private double computeCheckWeight(PlayerHistory history, String checkName) {
      if (!history.isTrusted()) {
         return 1.0D;
      } else if (checkName == null) {
         return 1.0D;
      } else {
         String baseName;
         if (checkName.endsWith("_bedrock")) {
            baseName = checkName.substring(0, checkName.length() - "_bedrock".length());
         } else {
            baseName = checkName;
         }

         if (!baseName.equals("Killaura") && !baseName.equals("Reach")) {
            return 1.0D;
         } else {
            double variance;
            if ((variance = history.rhythmVariance()) < 20.0D) {
               return 0.3D;
            } else if (variance < 100.0D) {
               return 0.6D;
            } else {
               return 1.0D;
            }
         }
      }
   }

   // Lower factor when the last alerts of a check come at very regular intervals.
   private double computeRhythmFactor(PlayerHistory history, String checkName) {
      Deque<AlertRecord> alerts;
      if ((alerts = history.alertsByCheck.get(checkName)) != null && alerts.size() >= 3) {
         int size = alerts.size();
         int skip;
         // Only the newest ten alerts are used, skipping older ones in deque order.
         if (size > 10) {
            skip = size - 10;
         } else {
            skip = 0;
         }

         int count;
         if ((count = size - skip) < 2) {
            return 1.0D;
         } else {
            long[] timestamps = new long[count];
            int filled = 0;
            int position = 0;

            for(AlertRecord record : alerts) {
               if (position >= skip) {
                  timestamps[filled++] = record.timestamp;
               }

               ++position;
            }

            double intervalSum = 0.0D;

            for(int index = 1; index < count; ++index) {
               intervalSum += timestamps[index] - timestamps[index - 1];
            }

            double meanInterval;
            // A non-positive mean, such as alerts sharing one timestamp, returns the neutral
            // factor and avoids dividing by zero.
            if ((meanInterval = intervalSum / (count - 1)) <= 0.0D) {
               return 1.0D;
            }

            double squaredSum = 0.0D;

            for(int index = 1; index < count; ++index) {
               double deviation = timestamps[index] - timestamps[index - 1] - meanInterval;
               squaredSum += deviation * deviation;
            }

            double variation = Math.sqrt(squaredSum / (count - 1));
            // Coefficient of variation of the intervals. For example, 1000, 1000 and 1100 ms have
            // mean ≈1033 and deviation ≈47, so the ratio ≈0.046 gives 0.4.
            if ((variation /= meanInterval) < 0.15D) {
               return 0.4D;
            } else {
               return variation < 0.3D ? 0.7D : 1.0D;
            }
         }
      } else {
         return 1.0D;
      }
   }

   /**
    * The five weights sum to 1.0. Example: posterior 0.683, score 0.8, weight 1, rhythm 1, |z| 1.1
    * give 0.805; trustFactor 0.575 gives a multiplier of 0.8725, so confidence ≈0.702.
    */
   private double combineConfidence(double trustWeight, double score, double trustFactor, double checkWeight, double rhythmFactor, double zScore) {
      double weighted = trustWeight * 0.3D + score * 0.25D + checkWeight * 0.2D + rhythmFactor * 0.15D + Math.min(1.0D, Math.abs(zScore) / zScoreLimit) * 0.1D;
      double multiplier = 0.7D + trustFactor * 0.3D;
      return Math.max(0.0D, Math.min(1.0D, weighted * multiplier));
   }

   /**
    * The first matching rule wins. A confidence of at least 0.94 is never filtered. Trust above
    * 0.82 filters anything under 0.72. Trusted players are also filtered when the confidence is
    * near the all-time mean and the z-score is small.
    */
   private boolean shouldFilter(PlayerHistory history, String checkName, double confidence, double zScore, double trustFactor) {
      SampleStats stats;
      if ((stats = this.checkStats.get(checkName)) == null) {
         return false;
      } else if (confidence >= 0.94D) {
         return false;
      } else if (history.getTrust() > 0.82D && confidence < 0.72D) {
         return true;
      } else {
         if (history.isTrusted()) {
            double welfordScore = stats.welfordZScore(confidence);
            if (Math.abs(welfordScore) < 1.8D && Math.abs(zScore) < 2.0D && confidence < highConfidenceLimit) {
               return true;
            }
         }

         if (trustFactor > 1.3D && confidence < 0.8D) {
            return true;
         }
      }

      // More than 1500 clean checks in 30 minutes plus fewer than 3 alerts in 5 minutes filters
      // below 0.82. Otherwise an alert is filtered only below 0.45.
      long recentAlerts = history.countAlertsWithin(300000L);
      if (history.recentLegitCount() > 1500L && recentAlerts < 3L && confidence < highConfidenceLimit) {
         return true;
      } else {
         return confidence < lowConfidenceLimit;
      }
   }

   /**
    * Trust rises through recordCheck plus a further 0.001. The zero sample is not accepted, so it
    * only increments the stats' total count.
    */
   public void markLegitimate(Player player, String checkName) {
      UUID uuid = player.getUniqueId();
      PlayerHistory history = this.playerStates.computeIfAbsent(uuid, (key) -> {
         return new PlayerHistory();
      });
      history.recordCheck(checkName, false);
      history.adjustTrust(0.001D);
      SampleStats stats;
      if ((stats = this.checkStats.get(checkName)) == null) {
         stats = this.checkStats.computeIfAbsent(checkName, (key) -> {
            return new SampleStats();
         });
      }

      stats.addSample(0.0D, false);
   }

   public void removePlayer(UUID uuid) {
      this.playerStates.remove(uuid);
   }
}
