/*
 * Scores how machine-like a Bedrock player's click timing is and turns that score into violations,
 * a flag, and a shared ensemble input. runCheck reads the player's stored click intervals and
 * rate-limits itself with a per-player timestamp kept in PlayerData. It keeps intervals inside a
 * plausible band, then combines three signals into a score in [0,1]: a Kolmogorov-Smirnov distance
 * from the input mode's expected distribution, the coefficient of variation, and the longest run
 * of near-equal intervals. A nonzero score must pass the false-positive filter before it adds
 * violations, and a flag fires once the counter exceeds 8.
 */
package com.alpha.novaac;

import com.alpha.novaac.bedrock.BedrockInputMode;
import com.alpha.novaac.ensemble.CombatEnsembleScorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

public class BedrockAutoClickerCheck extends Check {

    /**
     * Applied twice: to the raw interval list and again to the intervals left after band
     * filtering.
     */
    private static final int MIN_SAMPLES = 55;
    private static final long COOLDOWN_MS = 800L;
    /**
     * Both band bounds are inclusive, so 28 ms and 600 ms are kept while 27 ms and 601 ms are
     * dropped.
     */
    private static final long MIN_INTERVAL_MS = 28L;
    private static final long MAX_INTERVAL_MS = 600L;
    private static final double MIN_MEAN_INTERVAL_SEC = 0.05;
    /**
     * Used only as the lower CV bound when the input mode is null.
     */
    private static final double CV_THRESHOLD = 0.18;

    private final DataStore analysisService;

    public BedrockAutoClickerCheck() {
        // Main.getInstance() must already return the plugin when this check is constructed.
        this.analysisService = Main.getInstance().getFalsePositiveFilter();
    }

    @Override
    public String getCheckName() {
        return "BedrockAutoClicker";
    }

    @Override
    public String getDescription() {
        return "bedrock";
    }

    @Override
    public void runCheck(Player player, PlayerData playerData, Object event) {
        if (playerData == null || !playerData.isBedrockPlayer()) return;

        List<Long> rawIntervals = playerData.getClickIntervals();
        if (rawIntervals == null || rawIntervals.size() < MIN_SAMPLES) {
            // Decays instead of returning silently, so counters fade while the player is not
            // clicking enough.
            playerData.decayViolations("BedrockAutoClicker", 0.4);
            return;
        }

        long now = System.currentTimeMillis();
        long lastRun = playerData.getLastBedrockClickCheck();
        // The cooldown is checked after the sample count, and the timestamp is written only when
        // analysis proceeds, so a full analysis runs at most once per 800 ms per player.
        if (now - lastRun < COOLDOWN_MS) return;
        playerData.setLastBedrockClickCheck(now);

        List<Double> intervals = new ArrayList<>();
        double minIntervalMs = MIN_INTERVAL_MS;
        double maxIntervalMs = MAX_INTERVAL_MS;
        for (Long it : rawIntervals) {
            if (it == null) continue;
            if (it >= minIntervalMs && it <= maxIntervalMs) {
                intervals.add(it.doubleValue());
            }
        }
        if (intervals.size() < MIN_SAMPLES) {
            playerData.decayViolations("BedrockAutoClicker", 0.4);
            return;
        }

        BedrockInputMode mode = playerData.getBedrockInputMode();
        double ks = computeKsStatistic(intervals, mode);
        double ksCritical = InputModeTables.getSampleThreshold(mode, intervals.size());
        double cv = coefficientOfVariation(intervals);
        double minCv = thresholdFor(mode);
        double maxCv = InputModeTables.getBaseWeight(mode);
        // The upper CV bound comes from InputModeTables.getBaseWeight, and both bounds are
        // exclusive.
        boolean cvWithinAbnormalRange = cv > minCv && cv < maxCv;
        boolean controllerSuperConsistent = (mode == BedrockInputMode.CONTROLLER) && (cv < 0.08);
        double maxStreak = computeLongestRun(intervals, mode);

        double score = 0.0;
        if (ks > ksCritical) {
            // The divisor has a floor of 0.05 so that a tiny critical value cannot inflate the
            // score. For example, ks=0.30 with crit=0.20 gives (0.10/0.20)*0.6 = 0.30.
            score = Math.min(1.0, (ks - ksCritical) / Math.max(0.05, ksCritical) * 0.6);
        }
        // Each rule below only raises the score through Math.max and never lowers an earlier
        // result.
        if (cvWithinAbnormalRange && ks > ksCritical * 0.9) {
            score = Math.max(score, 0.55);
        }
        if (maxStreak > getBurstLimit(mode)) {
            score = Math.max(score, 0.75);
        }
        if (controllerSuperConsistent && ks > ksCritical) {
            score = Math.max(score, 0.85);
        }

        if (score <= 0.0) {
            playerData.decayViolations("BedrockAutoClicker", 0.45);
            return;
        }

        // The filter is keyed on the "Autoclicker" check key, while violations accumulate under
        // "BedrockAutoClicker".
        FilterResult filterResult = analysisService.evaluate(player, playerData.getCheckKey("Autoclicker"), score, "bedrock-autoclicker");
        if (filterResult.filtered) {
            playerData.decayViolations("BedrockAutoClicker", 0.4);
            return;
        }
        double filteredScore = filterResult.confidence;

        double autoclickerConfidence = playerData.getViolations("Autoclicker");
        double violationBoost = autoclickerConfidence > 2.5 ? 0.3 : 0.0;
        // For example, a filtered confidence of 0.8 and 3 Autoclicker violations add 0.9 + 0.3*0.8
        // + 0.3 = 1.44.
        playerData.addViolations("BedrockAutoClicker", 0.9 + Math.max(0.0, filteredScore - 0.5) * 0.8 + violationBoost);

        double confidence = playerData.getViolations("BedrockAutoClicker");
        if (confidence > 8.0) {
            String details = String.format("mode=%s ks=%.4f crit=%.4f cv=%.4f burst=%.0f n=%d",
                    mode.toLowerName(), ks, ksCritical, cv, maxStreak, intervals.size());
            Main main = Main.getInstance();
            if (main != null) main.handleFlag(player, "BedrockAutoClicker", details, null);
            // Removes 4 after flagging, so the counter has to climb past 8 again before the next
            // flag.
            playerData.reduceViolations("BedrockAutoClicker", 4.0);
        }

        // Submits the unfiltered score, and only when the false-positive filter did not suppress
        // it.
        CombatEnsembleScorer.submitScore(playerData, "Autoclicker", score);
    }

    // Kolmogorov-Smirnov distance between the mean-normalized intervals and the mode's expected distribution
    private double computeKsStatistic(List<Double> intervalsMs, BedrockInputMode mode) {
        List<Double> sorted = new ArrayList<>(intervalsMs);
        Collections.sort(sorted);
        int n = sorted.size();

        double meanMs = 0.0;
        for (double v : sorted) meanMs += v;
        meanMs /= n;
        // The floor keeps the division below finite even if the mean were zero.
        if (meanMs < 0.01) meanMs = 0.01;

        double maxDeviation = 0.0;
        for (int i = 0; i < n; i++) {
            double cumFraction = (double) (i + 1) / n;
            double intervalFraction = sorted.get(i) / meanMs;
            // Compares the empirical CDF at step i with the mode's expected probability for the
            // interval expressed as a percent of the mean. For example, 90 ms with a mean of 100
            // ms is looked up as 90.0.
            double expectedCumFraction = InputModeTables.getProbabilityFor(mode, intervalFraction * 100.0);
            double deviation = Math.abs(cumFraction - expectedCumFraction);
            if (deviation > maxDeviation) maxDeviation = deviation;
        }
        return maxDeviation;
    }

    private double coefficientOfVariation(List<Double> values) {
        double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        // A non-positive mean yields MAX_VALUE, which can never fall inside the abnormal CV band.
        if (mean <= 0) return Double.MAX_VALUE;
        double variance = 0.0;
        for (double v : values) variance += (v - mean) * (v - mean);
        variance /= values.size();
        return Math.sqrt(variance) / mean;
    }

    private double thresholdFor(BedrockInputMode mode) {
        if (mode == null) return CV_THRESHOLD;
        switch (mode) {
            case TOUCH: return 0.18;
            case CONTROLLER: return 0.05;
            case KEYBOARD_MOUSE: return 0.10;
            default: return 0.10;
        }
    }

    private double getBurstLimit(BedrockInputMode mode) {
        if (mode == BedrockInputMode.TOUCH) return 14;
        if (mode == BedrockInputMode.CONTROLLER) return 18;
        return 10;
    }

    // Longest streak of intervals staying within a relative tolerance of the streak's first interval
    private double computeLongestRun(List<Double> intervalsMs, BedrockInputMode mode) {
        // Fewer than 10 intervals count as no streak at all.
        if (intervalsMs.size() < 10) return 0;
        int longest = 0, current = 0;
        double lastInterval = intervalsMs.get(0);
        
        double tolerance = 0.10;
        if (mode == BedrockInputMode.CONTROLLER) tolerance = 0.07;

        // Walks the intervals in their original order. The anchor matches itself, so a streak
        // starts at 1. With tolerance 0.10 and anchor 100, the values 95 and 108 extend the
        // streak, while 115 breaks it and becomes the new anchor.
        for (double it : intervalsMs) {
            if (Math.abs(it - lastInterval) <= lastInterval * tolerance) {
                current++;
            } else {
                if (current > longest) longest = current;
                current = 1;
                lastInterval = it;
            }
            if (current > longest) longest = current;
        }
        return longest;
    }
}
