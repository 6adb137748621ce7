/*
 * Per-player record of alerts and clean checks that drives trust. Trust starts at 0.5 within 0..1;
 * it rises with clean checks through recordCheck and falls with alerts through recordAlert, and
 * adjustTrust clamps every change. Per-check alert deques keep two minutes (at most 50 entries),
 * and clean-check timestamps keep 30 minutes. DataStore derives ratios, counts and timing from
 * these windows. Collections are concurrent so that different threads can read and write them.
 */
package com.alpha.novaac;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayerHistory {
   /**
    * Package-visible so DataStore can read alert timestamps; the six listed checks have deques
    * from construction, and other checks get one on first use.
    */
   final Map<String, Deque<AlertRecord>> alertsByCheck;
   private final Map<String, Double> checkPenalty;
   private final Map<String, Long> lastAlertTime;
   private final Deque<Long> recentEvents;
   private final Deque<Double> rhythmSamples;
   private final Deque<Double> aimSamples;
   private volatile double trust;
   private final long createdAt;
   /**
    * Counts every check, clean or flagged, over the history's whole life; it is never reset.
    */
   final AtomicInteger checkCount;
   private final AtomicInteger alertCount;
   private final Deque<Long> legitTimestamps;
   private static final long legitRetentionMillis = 1800000L;

   public PlayerHistory() {
      this.alertsByCheck = new ConcurrentHashMap();
      this.checkPenalty = new ConcurrentHashMap();
      this.lastAlertTime = new ConcurrentHashMap();
      this.recentEvents = new ConcurrentLinkedDeque();
      this.rhythmSamples = new ConcurrentLinkedDeque();
      this.aimSamples = new ConcurrentLinkedDeque();
      this.trust = 0.5D;
      this.checkCount = new AtomicInteger();
      this.alertCount = new AtomicInteger();
      this.legitTimestamps = new ConcurrentLinkedDeque();
      this.createdAt = System.currentTimeMillis();
      String[] checkNames;
      int count = (checkNames = new String[]{"Fly", "Speed", "Killaura", "Reach", "Velocity", "Jesus"}).length;

      for(int index = 0; index < count; ++index) {
         String checkName = checkNames[index];
         this.alertsByCheck.put(checkName, new ConcurrentLinkedDeque());
         this.checkPenalty.put(checkName, 0.0D);
         this.lastAlertTime.put(checkName, 0L);
      }

   }

   /**
    * Flagged checks only increment the counter. A clean check gains 0.01 when its check last
    * alerted over a minute ago, 0.006 when trust is below 0.3, and 0.003 otherwise. A check that
    * never alerted has time 0 and so gets the smaller steps.
    */
   public void recordCheck(String checkName, boolean flagged) {
      this.checkCount.incrementAndGet();
      if (!flagged) {
         long now = System.currentTimeMillis();
         this.legitTimestamps.addLast(now);

         while(!this.legitTimestamps.isEmpty() && now - this.legitTimestamps.peekFirst() > legitRetentionMillis) {
            this.legitTimestamps.pollFirst();
         }

         long lastAlert = this.lastAlertTime.getOrDefault(checkName, 0L);
         double increment;
         if (lastAlert > 0L && now - lastAlert > 60000L) {
            increment = 0.01D;
         } else if (this.trust < 0.3D) {
            increment = 0.006D;
         } else {
            increment = 0.003D;
         }

         this.adjustTrust(increment);
      }
   }

   public void recordAlert(String checkName, double severity, String reason) {
      this.alertCount.incrementAndGet();
      long now = System.currentTimeMillis();
      this.lastAlertTime.put(checkName, now);
      Deque<AlertRecord> alerts = this.alertsByCheck.computeIfAbsent(checkName, (key) -> {
         return new ConcurrentLinkedDeque<>();
      });

      // Alerts older than two minutes are pruned before adding; the cap then drops the oldest
      // beyond 50.
      while(!alerts.isEmpty() && now - alerts.peekFirst().timestamp > 120000L) {
         alerts.pollFirst();
      }

      alerts.addLast(new AlertRecord(severity, reason, now));
      if (alerts.size() > 50) {
         alerts.pollFirst();
      }

      long burstCount = alerts.stream().filter((record) -> {
         return now - record.timestamp < 5000L;
      }).count();
      // Severity 0.8 gives −0.032, or −0.08 when at least three stored alerts, the new one
      // included, fall within five seconds.
      double penalty = severity * -0.04D;
      // Bursts of alerts within a few seconds lower the trust faster
      if (burstCount >= 3L) {
         penalty *= 2.5D;
      }

      this.adjustTrust(penalty);
   }

   /**
    * Keeps only the newest 100 values, as does addAimSample.
    */
   public void addRhythmSample(double sample) {
      this.rhythmSamples.addLast(sample);

      while(this.rhythmSamples.size() > 100) {
         this.rhythmSamples.pollFirst();
      }

   }

   public void addAimSample(double sample) {
      this.aimSamples.addLast(sample);

      while(this.aimSamples.size() > 100) {
         this.aimSamples.pollFirst();
      }

   }

   /**
    * Synchronized so concurrent read-modify-write updates of trust are not lost.
    */
   public synchronized void adjustTrust(double delta) {
      this.trust = Math.max(0.0D, Math.min(1.0D, this.trust + delta));
   }

   public synchronized double getTrust() {
      return this.trust;
   }

   /**
    * Divides this check's alerts from the last two minutes by the lifetime check count; for
    * example, 3 over 200 gives 0.015. An unknown check gets an empty deque created.
    */
   public double recentAlertRatio(String checkName) {
      Deque<AlertRecord> alerts = this.alertsByCheck.computeIfAbsent(checkName, (key) -> {
         return new ConcurrentLinkedDeque<>();
      });
      if (!alerts.isEmpty() && this.checkCount.get() != 0) {
         long now = System.currentTimeMillis();
         long recent = alerts.stream().filter((record) -> {
            return now - record.timestamp < 120000L;
         }).count();
         int checks = Math.max(this.checkCount.get(), 1);
         return (double)recent / checks;
      } else {
         return 0.0D;
      }
   }

   public long countAlertsWithin(long windowMillis) {
      long now = System.currentTimeMillis();
      long total = 0L;

      for(Deque<AlertRecord> alerts : this.alertsByCheck.values()) {
         total += alerts.stream().filter((record) -> {
            return now - record.timestamp < windowMillis;
         }).count();
      }

      return total;
   }

   /**
    * Prunes before counting, so the result reflects the 30-minute window even when no clean check
    * has arrived lately.
    */
   public long recentLegitCount() {
      long now = System.currentTimeMillis();

      while(!this.legitTimestamps.isEmpty() && now - this.legitTimestamps.peekFirst() > legitRetentionMillis) {
         this.legitTimestamps.pollFirst();
      }

      return this.legitTimestamps.size();
   }

   /**
    * Needs at least 15 checks and 45 seconds since creation.
    */
   public boolean isTrusted() {
      return this.checkCount.get() >= 15 && System.currentTimeMillis() - this.createdAt > 45000L;
   }

   /**
    * Population variance of the rhythm samples. Returning Double.MAX_VALUE below 10 samples means
    * no variance threshold is met.
    */
   public double rhythmVariance() {
      if (this.rhythmSamples.size() < 10) {
         return Double.MAX_VALUE;
      } else {
         double mean = 0.0D;

         for(Double sample : this.rhythmSamples) {
            mean += sample;
         }

         mean /= this.rhythmSamples.size();
         double squaredSum = 0.0D;

         for(Double sample : this.rhythmSamples) {
            double deviation = sample - mean;
            squaredSum += deviation * deviation;
         }

         return squaredSum / this.rhythmSamples.size();
      }
   }

   public long getAgeMillis() {
      return System.currentTimeMillis() - this.createdAt;
   }
}
