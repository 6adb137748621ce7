package com.alpha.novaac;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player state of AnomalyDetector: the sample window, the outlier count and the last alert
 * time, each keyed by stat name (or stat pair for correlations).
 */
class PlayerSampleData {
    final Map<String, List<Double>> samples = new ConcurrentHashMap<>();
    final Map<String, Integer> counts = new ConcurrentHashMap<>();
    final Map<String, Long> lastAlerts = new ConcurrentHashMap<>();
}
