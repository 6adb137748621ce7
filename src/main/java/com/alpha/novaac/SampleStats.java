/*
 * Running statistics over accepted scores for one check. addSample feeds a 1000-value window for
 * mean, population standard deviation and quartiles. It also feeds an all-time Welford mean and
 * variance and an EWMA. Rejected values only increase the total count. addSample, zScore,
 * welfordZScore and madScore are synchronized on the instance.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class SampleStats {
   private final Deque<Double> samples;
   private volatile double mean;
   private volatile double stdDev;
   private volatile int totalCount;
   private volatile int legitCount;
   private double welfordMean = 0.0D;
   private double welfordM2 = 0.0D;
   private long welfordCount = 0L;
   private double ewma = 0.0D;
   private boolean ewmaInitialized = false;
   private volatile double q1 = 0.0D;
   private volatile double q3 = 0.0D;
   private volatile double iqr = 0.0D;

   public SampleStats() {
      this.samples = new ConcurrentLinkedDeque();
      this.mean = 0.0D;
      this.stdDev = 0.0D;
      this.totalCount = 0;
      this.legitCount = 0;
   }

   /**
    * Each accepted value costs a full pass and a sort over the window.
    */
   public synchronized void addSample(double value, boolean accepted) {
      ++this.totalCount;
      if (accepted) {
         ++this.legitCount;
         this.samples.addLast(value);
         if (this.samples.size() > 1000) {
            this.samples.pollFirst();
         }

         this.updateWelford(value);
         this.updateEwma(value);
         this.recomputeStats();
         this.recomputeQuartiles();
      }

   }

   // Welford's online mean/variance update.
   private void updateWelford(double value) {
      ++this.welfordCount;
      double delta = value - this.welfordMean;
      this.welfordMean += delta / this.welfordCount;
      double deltaAfter = value - this.welfordMean;
      this.welfordM2 += delta * deltaAfter;
   }

   private void updateEwma(double value) {
      if (!this.ewmaInitialized) {
         this.ewma = value;
         this.ewmaInitialized = true;
      } else {
         // Smoothing factor 0.28: previous 0.5 and new 1.0 give 0.64.
         this.ewma = 0.28D * value + 0.72D * this.ewma;
      }

   }

   private void recomputeStats() {
      if (!this.samples.isEmpty()) {
         double sum = 0.0D;

         for(Double sample : this.samples) {
            sum += sample;
         }

         this.mean = sum / this.samples.size();
         sum = 0.0D;

         for(Double sample : this.samples) {
            double deviation = sample - this.mean;
            sum += deviation * deviation;
         }

         sum /= this.samples.size();
         this.stdDev = Math.sqrt(sum);
      }

   }

   private void recomputeQuartiles() {
      if (this.samples.size() >= 4) {
         List<Double> sorted = new ArrayList(this.samples);
         Collections.sort(sorted);
         int size = sorted.size();
         // Quartiles are taken by index without interpolation; with 8 samples, q1 is the third
         // smallest and q3 the seventh.
         this.q1 = sorted.get(size / 4);
         this.q3 = sorted.get(3 * size / 4);
         this.iqr = this.q3 - this.q1;
      }
   }

   /**
    * Returns 0 when no samples exist or all are equal.
    */
   public synchronized double zScore(double value) {
      return this.stdDev == 0.0D ? 0.0D : (value - this.mean) / this.stdDev;
   }

   public synchronized double welfordZScore(double value) {
      // Uses the sample standard deviation over every accepted value since creation; returns 0
      // below two values or when the deviation is under 0.001.
      if (this.welfordCount < 2L) {
         return 0.0D;
      } else {
         double deviation;
         if ((deviation = Math.sqrt(this.welfordM2 / (this.welfordCount - 1L))) < 0.001D) {
            return 0.0D;
         } else {
            return (value - this.welfordMean) / deviation;
         }
      }
   }

   /**
    * Tukey fences at 1.5 times the IQR, applied only from ten samples on.
    */
   public boolean isOutlier(double value) {
      if (this.samples.size() < 10) {
         return false;
      } else {
         double lowerFence = this.q1 - 1.5D * this.iqr;
         double upperFence = this.q3 + 1.5D * this.iqr;
         return value < lowerFence || value > upperFence;
      }
   }

   // Robust z-score based on the median absolute deviation.
   public synchronized double madScore(double value) {
      if (this.samples.size() < 5) {
         return 0.0D;
      } else {
         List<Double> sorted = new ArrayList(this.samples);
         Collections.sort(sorted);
         // For even sizes the upper median is used. The factor 1.4826 scales the MAD to match a
         // standard deviation for normal data.
         double median = sorted.get(sorted.size() / 2);
         List<Double> deviations = new ArrayList();

         for(Double sample : sorted) {
            deviations.add(Math.abs(sample - median));
         }

         Collections.sort(deviations);
         double mad;
         if ((mad = deviations.get(deviations.size() / 2)) < 0.001D) {
            return 0.0D;
         } else {
            return (value - median) / (mad * 1.4826D);
         }
      }
   }
}
