package com.alpha.novaac;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Intelligent Auto-Configuration system that dynamically adjusts detection
 * parameters based on real-world performance data and server characteristics.
 *
 * <p>Features:</p>
 * <ul>
 *     <li>Automatic threshold adjustment based on false positive rates</li>
 *     <li>Server TPS-aware sensitivity scaling</li>
 *     <li>Player count-based parameter optimization</li>
 *     <li>Historical performance analysis</li>
 * </ul>
 */
public class IntelligentAutoConfig {

    private final Main plugin;
    private final Map<String, CheckPerformance> checkPerformance = new ConcurrentHashMap<>();
    private final Map<String, Double> configAdjustments = new ConcurrentHashMap<>();

    // Performance tracking constants
    private static final double FALSE_POSITIVE_PENALTY = -0.03;
    private static final double TRUE_POSITIVE_REWARD = 0.02;
    /**
     * 6000 ticks is 300 seconds at 20 TPS.
     */
    private static final int ANALYSIS_INTERVAL = 300;

    /**
     * Creates a new intelligent auto-configuration system.
     */
    public IntelligentAutoConfig(Main plugin) {
        this.plugin = plugin;
        initializeCheckPerformance();
        // The timer starts here, so analysis runs as soon as the object exists.
        startOptimizationTask();
    }

    /**
     * Initializes performance tracking for all detection checks.
     */
    private void initializeCheckPerformance() {
        // Keys are lowercased and contain no spaces, so they match what normalize produces.
        for (String check : new String[]{"Killaura", "Reach", "Velocity", "Fly", "Speed", "AimAssist", "NoFall", "Scaffold", "Timer", "Criticals", "Autoclicker"}) {
            checkPerformance.put(check.toLowerCase(), new CheckPerformance());
            configAdjustments.put(check.toLowerCase(), 1.0);
        }
    }

    /**
     * Starts the optimization task that periodically analyzes and adjusts settings.
     */
    private void startOptimizationTask() {
        // Runs off the main thread every 6000 ticks, with the first run one full period after
        // construction.
        new BukkitRunnable() {
            @Override
            public void run() {
                analyzeAndOptimize();
            }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L);
    }

    /**
     * Analyzes performance data and optimizes configuration.
     */
    void analyzeAndOptimize() {
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        int playerCount = plugin.getServer().getOnlinePlayers().size();

        for (Map.Entry<String, CheckPerformance> entry : checkPerformance.entrySet()) {
            String checkName = entry.getKey();
            CheckPerformance perf = entry.getValue();

            // Math.max avoids dividing by zero; a check with no events this period gets rates of
            // 0.
            double violationRate;
            double falsePositiveRate;
            synchronized (perf) {
                violationRate = (double) perf.violations / Math.max(1, perf.totalChecks);
                falsePositiveRate = (double) perf.falsePositives / Math.max(1, perf.totalChecks);
                // Reset counters for next analysis period
                perf.resetCounters();
            }
            double currentAdjustment = configAdjustments.getOrDefault(checkName, 1.0);

            // Adjust based on TPS first, otherwise on detection patterns
            if (tps < 18.0 && playerCount > 50) {
                currentAdjustment *= 0.95; // Reduce sensitivity on performance issues
            } else if (tps > 19.5 && falsePositiveRate < 0.3) {
                currentAdjustment *= 1.05;
            } else if (falsePositiveRate < 0.1 && violationRate > 0.05) {
                currentAdjustment *= 1.02; // Increase sensitivity for reliable detections
            } else if (falsePositiveRate > 0.4) {
                currentAdjustment *= 0.97; // Decrease sensitivity for unreliable detections
            }

            // Clamp adjustment values
            currentAdjustment = Math.max(0.5, Math.min(2.0, currentAdjustment));
            configAdjustments.put(checkName, currentAdjustment);
        }

        plugin.getLogger().info("[NovaAC] AutoConfig: optimized " + checkPerformance.size() + " checks");
    }

    /**
     * Records a violation for performance tracking.
     */
    public void recordViolation(String checkName) {
        // Unknown names get an entry here, and the next analysis run picks it up.
        CheckPerformance perf = checkPerformance.computeIfAbsent(normalize(checkName), k -> new CheckPerformance());
        synchronized (perf) {
            perf.violations++;
            perf.totalChecks++;
        }
    }

    /**
     * Records a false positive for analysis.
     */
    public void recordFalsePositive(String checkName) {
        CheckPerformance perf = checkPerformance.computeIfAbsent(normalize(checkName), k -> new CheckPerformance());
        synchronized (perf) {
            perf.falsePositives++;
            perf.totalChecks++;
        }
    }

    /**
     * Records a confirmed true positive.
     */
    public void recordTruePositive(String checkName) {
        // True positives only raise totalChecks, which lowers both rates.
        CheckPerformance perf = checkPerformance.computeIfAbsent(normalize(checkName), k -> new CheckPerformance());
        synchronized (perf) {
            perf.truePositives++;
            perf.totalChecks++;
        }
    }

    /**
     * Gets the current adjustment multiplier for a check.
     */
    public double getAdjustmentMultiplier(String checkName) {
        return configAdjustments.getOrDefault(normalize(checkName), 1.0);
    }

    /**
     * Determines if a check should be more sensitive based on current configuration.
     */
    public boolean shouldIncreaseSensitivity(String checkName) {
        double adjustment = getAdjustmentMultiplier(checkName);
        // Checks with no stored adjustment read 1.0, so this is false for them.
        return adjustment > 1.2;
    }

    /**
     * Determines if a check should be less sensitive based on current configuration.
     */
    public boolean shouldDecreaseSensitivity(String checkName) {
        double adjustment = getAdjustmentMultiplier(checkName);
        return adjustment < 0.8;
    }

    /**
     * Gets all current configuration adjustments for reporting.
     */
    public Map<String, Double> getAllAdjustments() {
        return new ConcurrentHashMap<>(configAdjustments);
    }

    /**
     * Normalizes a check name for consistent storage.
     */
    private String normalize(String checkName) {
        // All null names share one entry.
        if (checkName == null) return "unknown";
        // "Kill Aura" and "killaura" map to the same key.
        return checkName.toLowerCase().replace(" ", "");
    }

    /**
     * Performance data for a specific check.
     */
    static class CheckPerformance {
        int violations = 0;
        int falsePositives = 0;
        int truePositives = 0;
        int totalChecks = 0;

        void resetCounters() {
            violations = 0;
            falsePositives = 0;
            truePositives = 0;
            totalChecks = 0;
        }
    }
}
