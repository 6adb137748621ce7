/*
 * Detects clients sending movement faster than the normal 20 per second. checkTimer turns each
 * packet gap into a rate (1000/deltaMs) and feeds it to two per-player SmoothedTracker instances
 * and to PlayerData's sample lists. It then applies, in order, a stable-high-rate test, a cadence
 * test on interval mean, spread and fast share, and fast/subtle rate tests gated on PlayerData's
 * timer balance. Every test builds the shared Timer buffer before flagging, and passes decay it.
 * The static maps are keyed by UUID and cleared only by clearPlayer.
 */
package com.alpha.novaac;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class TimerCheck {
    /**
     * No rate test runs until PlayerData holds at least 24 timer samples.
     */
    private static final int MIN_SAMPLE_COUNT = 24;

    private static final Map<UUID, SmoothedTracker> primaryTrackers = new ConcurrentHashMap<>();
    private static final Map<UUID, SmoothedTracker> secondaryTrackers = new ConcurrentHashMap<>();
    /**
     * Holds the time a neutral sample was last fed for large vertical movement, gliding, swimming
     * or riptiding; the stable-rate test is skipped for one second after it.
     */
    private static final Map<UUID, Long> lastFlagTimes = new ConcurrentHashMap<>();

    private static SmoothedTracker getPrimaryTracker(Player p) {
        return primaryTrackers.computeIfAbsent(p.getUniqueId(), k -> new SmoothedTracker());
    }

    private static SmoothedTracker getSecondaryTracker(Player p) {
        return secondaryTrackers.computeIfAbsent(p.getUniqueId(), k -> new SmoothedTracker());
    }

    public static void checkTimer(Player p, PlayerData data, long deltaMs, int ping, double vDist, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "timer")) return;
        
        if (data.isMovementExempt() || data.isMovementFrozen() || data.getTicksSinceJoin() < 20) return;
        if (p.getGameMode() == GameMode.SPECTATOR || p.getVehicle() != null) return;
        if (data.isLagging() && ping > 250) return;
        if (deltaMs <= 0) return;

        // Gaps outside 12 to 250 ms are dropped, which means rates above about 83/s or below 4/s.
        if (deltaMs > 250 || deltaMs < 12) return;

        SmoothedTracker tracker = getPrimaryTracker(p);
        SmoothedTracker jitterTracker = getSecondaryTracker(p);

        // Large vertical movement feeds a neutral 20/s sample so the smoothed rate drifts back
        // toward normal instead of holding earlier highs.
        if (vDist > 90.0) {
            data.decreaseBuffer("Timer", 0.2);
            data.decaySubtleTimerStreak();
            tracker.addSample(20.0);
            jitterTracker.addSample(20.0);
            lastFlagTimes.put(p.getUniqueId(), System.currentTimeMillis());
            return;
        }

        if (p.isGliding() || p.isSwimming() || p.isRiptiding()) {
            data.decreaseBuffer("Timer", 0.25);
            tracker.addSample(20.0);
            jitterTracker.addSample(20.0);
            lastFlagTimes.put(p.getUniqueId(), System.currentTimeMillis());
            return;
        }

        // For example, a 40 ms gap gives 25 per second, and the normal 50 ms gap gives 20.
        double instantaneousSpeed = 1000.0 / deltaMs;

        data.recordTimerSample(instantaneousSpeed, deltaMs);
        tracker.addSample(instantaneousSpeed);
        jitterTracker.addSample(instantaneousSpeed);

        List<?> timestamps = data.getTimerSamples();
        if (timestamps.size() < MIN_SAMPLE_COUNT) return;

        List<Long> intervals = data.getTimerIntervals();
        double smoothedSpeed = tracker.getSmoothed();
        double longTermTrend = jitterTracker.getTrend();
        double smoothedRatio = tracker.getDeviationRatio();
        double meanInterval = meanInterval(intervals);
        double intervalStdDev = intervalStdDev(intervals, meanInterval);
        double fastFraction = fastIntervalFraction(intervals);
        boolean cadenceCandidate = ping < 170 && vDist < 45.0 && !data.isLagging();
        // A calibration match needs at least 30 intervals averaging under 48.6 ms (above about
        // 20.6/s), a spread under 3.2 ms and more than 70% of gaps under 49 ms, on a low-ping
        // player who is not lagging.
        boolean calibrationCheat = cadenceCandidate && intervals.size() >= 30
                && meanInterval > 0 && meanInterval < 48.6 && intervalStdDev < 3.2 && fastFraction > 0.70;
        boolean cumulativeCheat = cadenceCandidate && data.getTimerDebt() > 145.0
                && data.getTimerDebtGrowth() > 18.0 && fastFraction > 0.55;

        double tspInterval = data.getTimerBalance();
        double tpsFactor = 1.0;
        if (plugin.getTpsMonitor() != null) {
            // For example, TPS 16 gives 1.25, TPS 5 is clamped to 10 and gives 2.0, and TPS 20 or
            // more gives 1.0, so lag only loosens the thresholds.
            tpsFactor = Math.max(1.0, 20.0 / Math.max(plugin.getTpsMonitor().getTPS(), 10.0));
        }

        // For example, ping 150 gives a budget of 2.0 and a debt threshold of 20.0, while ping 80
        // gives 0.5 and 8.0.
        double pingBudget = ping > 200 ? 3.5 : ping > 120 ? 2.0 : 0.5;
        double latencyDebtThreshold = ping > 200 ? 35.0 : ping > 120 ? 20.0 : 8.0;

        double errorBuffer = Math.min(2.0, vDist / 80.0);

        // Worked example at 20 TPS, ping 80, vDist 40 and ratio 0.2: 22.2 + 0.5 + 0.5 + 0.8 =
        // 24.0.
        double stChampThreshold = (22.2 * tpsFactor) + pingBudget
                + errorBuffer + (smoothedRatio > 0.30 ? 1.5 : smoothedRatio > 0.15 ? 0.8 : 0.0);
        double ltChampThreshold = (20.0 * tpsFactor) + pingBudget + errorBuffer;

        long lastBlatantTime = lastFlagTimes.getOrDefault(p.getUniqueId(), 0L);
        boolean recentBlatant = System.currentTimeMillis() - lastBlatantTime < 1000L;

        // The stable-rate test needs a smoothed rate between the long-term threshold and 50, a
        // ratio over 0.25 and a spread under 4 ms. If its buffer stays below 8.0, control falls
        // through to the later tests in the same call.
        if (!recentBlatant && smoothedSpeed > ltChampThreshold && smoothedSpeed < 50.0
                && smoothedRatio > 0.25 && intervalStdDev < 4.0 && !data.isTimerGraceActive()
                && ping < 150 && !data.isLagging()) {
            data.increaseBuffer("Timer", 0.8);
            if (data.getBuffer("Timer") >= 8.0) {
                plugin.handleFlag(p, "Timer", String.format("Vulcan286 timer bypass detected: %.1f/s (stable=%.2f)", smoothedSpeed, smoothedRatio), null);
                data.resetBuffer("Timer", 3.0);
                data.resetTimerState();
                return;
            }
        }

        // This branch always returns, so the fast and subtle tests and the decay branch are
        // skipped whenever a cadence match is found, grace included.
        if (calibrationCheat || cumulativeCheat) {
            if (data.isTimerGraceActive()) return;
            double score = calibrationCheat ? 0.75 : 0.55;
            data.increaseBuffer("Timer", score);
            if (data.getBuffer("Timer") >= 10.0) {
                plugin.handleFlag(p, "Timer", String.format(
                        "cadence mean=%.1fms dev=%.1fms fast=%.0f%% debt=%.0f",
                        meanInterval, intervalStdDev, fastFraction * 100.0, data.getTimerDebt()), null);
                data.resetBuffer("Timer", 4.5);
                data.resetTimerState();
            }
            return;
        }

        // At TPS 20 and ping up to 120, with no other allowance, the rate must exceed 22.7 and the
        // balance must exceed 64.
        if (smoothedSpeed > stChampThreshold && tspInterval > latencyDebtThreshold + 56.0) {
            if (data.isTimerGraceActive() || ping >= 170) return;
            data.increaseBuffer("Timer", 0.5);
            if (data.getBuffer("Timer") >= 12.0) {
                plugin.handleFlag(p, "Timer", String.format("Fast timer: %.1f/s (ST=%.1f LT=%.1f), Balance: +%.0f, ping=%d",
                        smoothedSpeed, smoothedSpeed, longTermTrend, tspInterval, ping), null);
                data.resetBuffer("Timer", 5.0);
                data.resetTimerState();
                return;
            }
        } else if (smoothedSpeed > (21.7 * tpsFactor) + pingBudget + errorBuffer
                && tspInterval > latencyDebtThreshold + 38.0 && timestamps.size() >= 28) {
            // The streak rises on every subtle match, even under grace or high ping, but the
            // buffer grows only once the streak reaches 6.
            data.incrementSubtleTimerStreak();
            if (data.getSubtleTimerStreak() < 6 || data.isTimerGraceActive() || ping >= 170) return;
            data.increaseBuffer("Timer", 0.4);
            if (data.getBuffer("Timer") >= 14.0) {
                plugin.handleFlag(p, "Timer", String.format("Subtle timer: %.1f/s (ST=%.1f LT=%.1f), Balance: +%.0f",
                        smoothedSpeed, smoothedSpeed, longTermTrend, tspInterval), null);
                data.resetBuffer("Timer", 6.0);
                data.resetSubtleTimerStreak();
                data.resetTimerState();
                return;
            }
        } else {
            // When no test matched, the buffer, streak and debt all decay, and the balance decays
            // too when it is above 20.
            data.decreaseBuffer("Timer", 0.25);
            data.decaySubtleTimerStreak();
            if (tspInterval > 20.0) data.adjustTimerBalance(-2.0);
            data.adjustTimerDebt(-6.0);
        }
    }

    private static double meanInterval(List<Long> intervals) {
        if (intervals == null || intervals.isEmpty()) return 0.0;
        double sum = 0.0;
        for (long value : intervals) sum += value;
        return sum / intervals.size();
    }

    private static double intervalStdDev(List<Long> intervals, double mean) {
        if (intervals == null || intervals.size() < 2) return 0.0;
        double variance = 0.0;
        for (long value : intervals) {
            double diff = value - mean;
            variance += diff * diff;
        }
        // This is the sample standard deviation (divided by n-1); fewer than two intervals give 0.
        return Math.sqrt(variance / (intervals.size() - 1));
    }

    private static double fastIntervalFraction(List<Long> intervals) {
        if (intervals == null || intervals.isEmpty()) return 0.0;
        int fast = 0;
        for (long value : intervals) {
            // Gaps of 1 to 48 ms count as fast, that is, quicker than a 20/s cadence. Other gaps
            // still count in the denominator.
            if (value > 0 && value < 49L) fast++;
        }
        return (double) fast / intervals.size();
    }

    /**
     * Drops the player's trackers and timestamp so that a rejoin starts smoothing from empty.
     */
    public static void clearPlayer(Player p) {
        primaryTrackers.remove(p.getUniqueId());
        secondaryTrackers.remove(p.getUniqueId());
        lastFlagTimes.remove(p.getUniqueId());
    }
}
