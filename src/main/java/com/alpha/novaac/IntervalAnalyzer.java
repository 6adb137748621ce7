/*
 * Turns a series of millisecond timestamps into statistics on the gaps between them. Each call
 * stores the gap since the previous timestamp in a window of the last 24. Once 20 gaps are held,
 * each stored gap yields a ClickPattern with coefficient of variation, excess kurtosis, share near
 * the mean, bin entropy, peak autocorrelation and burst ratio. A pause longer than two seconds
 * starts the series over, and the class uses no locking.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class IntervalAnalyzer {
    
    private static final int MAX_WINDOW = 24;
    private static final int MIN_INTERVALS = 20;
    private static final long MAX_GAP_MS = 2000;
    private static final double BURST_MS = 40.0;
    
    private final Deque<Long> intervals = new ArrayDeque<>();
    /**
     * 0 marks that no previous timestamp exists.
     */
    private long lastTime = 0;
    
    public ClickPattern addTimestamp(long timestamp) {
        ClickPattern result = ClickPattern.empty();
        
        // After a reset, lastTime is 0, so this timestamp only begins a new series and adds no
        // gap.
        if (lastTime > 0 && timestamp - lastTime > MAX_GAP_MS) {
            reset();
        }
        
        if (lastTime > 0) {
            long interval = timestamp - lastTime;
            // Zero or negative gaps are dropped, but lastTime still advances.
            if (interval > 0 && interval < MAX_GAP_MS) {
                intervals.addLast(interval);
                while (intervals.size() > MAX_WINDOW) {
                    intervals.removeFirst();
                }
                
                // With 20 to 24 gaps held, every new gap returns a fresh profile over the whole
                // window.
                if (intervals.size() >= MIN_INTERVALS) {
                    result = buildProfile();
                }
            }
        }
        
        lastTime = timestamp;
        return result;
    }
    
    private ClickPattern buildProfile() {
        double[] vals = new double[intervals.size()];
        int index = 0;
        for (long l : intervals) vals[index++] = (double) l;
        
        int count = vals.length;
        double m = 0;
        double[] copy = vals;
        for (int i = 0; i < count; i++) {
            double num = copy[i];
            m += num;
        }
        
        // This is the population variance, divided by count rather than count minus one.
        double avg = m / count;
        double v = 0;
        double[] copy2 = vals;
        for (int i = 0; i < count; i++) {
            double num = copy2[i];
            v += (num - avg) * (num - avg);
        }
        
        v /= count;
        double stdDev = Math.sqrt(v);
        // e.g. mean 100 ms and deviation 10 ms gives 0.1; lower values mean steadier timing.
        double cv = avg > 0 ? stdDev / avg : 0;
        
        double kur = 0;
        double[] copy3 = vals;
        for (int i = 0; i < count; i++) {
            double d = copy3[i];
            double diff = d - avg;
            kur += diff * diff * diff * diff;
        }
        
        // The fourth moment over variance squared, minus 3, is 0 for a normal spread; equal gaps
        // give 0.
        double kurtosis = v > 0 ? (kur / count) / (v * v) - 3.0 : 0;
        
        int inRange = 0;
        double[] copy4 = vals;
        for (int i = 0; i < count; i++) {
            double num = copy4[i];
            // Only gaps within 4 ms of the mean count, e.g. 18 of 20 gives 0.9.
            if (Math.abs(num - avg) < 4.0) {
                inRange++;
            }
        }
        
        double symmetry = (double) inRange / count;
        
        double entropy = entropy(vals, count);
        
        double autocorr = autocorrelation(vals, avg, count);
        
        double burst = burstRatio(vals, count);
        
        return new ClickPattern(cv, kurtosis, symmetry, entropy, autocorr, burst, count);
    }
    
    /**
     * Counts runs of two or more consecutive gaps under 40 ms, per gap; [30,35,50,20,10,15] has
     * two runs, so 2/6 ≈ 0.33. A lone short gap adds nothing.
     */
    private double burstRatio(double[] vals, int count) {
        int bursts = 0;
        int i = 0;
        while (i < count) {
            if (vals[i] < BURST_MS) {
                int len = 1;
                int j = i + 1;
                while (j < count && vals[j] < BURST_MS) { len++; j++; }
                if (len >= 2) bursts++;
                // Jumping to j skips the whole run so it is counted once.
                i = j;
            } else {
                i++;
            }
        }
        return count > 0 ? (double) bursts / count : 0;
    }
    
    // highest absolute autocorrelation over lags 2..count/3
    private double autocorrelation(double[] vals, double mean, int count) {
        double maxCorr = 0;
        double var = 0;
        double[] copy = vals;
        int length = vals.length;
        for (int i = 0; i < length; i++) {
            double num = copy[i];
            double diff = num - mean;
            var += diff * diff;
        }
        
        // Near-equal gaps return 0 rather than dividing by almost nothing.
        if (var < 1e-6) return 0;
        
        for (int lag = 2; lag <= count / 3; lag++) {
            double cov = 0;
            for (int i = lag; i < count; i++) {
                cov += (vals[i] - mean) * (vals[i - lag] - mean);
            }
            double corr = Math.abs(cov / var);
            if (corr > maxCorr) maxCorr = corr;
        }
        
        return maxCorr;
    }
    
    // bins intervals into 8ms buckets and measures spread
    private double entropy(double[] vals, int count) {
        Map<Integer, Integer> bins = new HashMap<>();
        double[] copy = vals;
        for (int i = 0; i < count; i++) {
            double num = copy[i];
            int bin = (int)(num / 8.0);
            bins.merge(bin, 1, Integer::sum);
        }
        
        double ent = 0;
        for (int binCount : bins.values()) {
            double p = (double) binCount / count;
            ent -= p * (Math.log(p) / Math.log(2));
        }
        
        return ent;
    }
    
    public void reset() {
        // Clearing lastTime makes the next timestamp start a series without a gap.
        intervals.clear();
        lastTime = 0;
    }
}
