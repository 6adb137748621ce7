/*
 * Reads the position history from PlayerData and, once it holds at least 20 entries, scores the
 * whole path on how straight it runs and how evenly spaced its steps are. When both scores exceed
 * their thresholds, the buffer named after the check rises by 1.5 and is reset to 2.0 above 6.0;
 * otherwise it falls by 0.2. The event argument is never inspected, so every call with a full
 * enough history runs the evaluation.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.PlayerData;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BaritonePatternCheck implements BaseCheck {

    private static final int PATTERN_SAMPLE_SIZE = 20;
    private static final double STRAIGHTNESS_THRESHOLD = 0.85;
    private static final double CONSISTENCY_THRESHOLD = 0.90;

    @Override
    public String getCheckName() {
        return "BaritonePattern";
    }
    
    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        Deque<PlayerData.PastPosition> history = data.getPositionHistory();
        // A null history is skipped the same way as one holding fewer than PATTERN_SAMPLE_SIZE
        // entries.
        if (history == null || history.size() < PATTERN_SAMPLE_SIZE) {
            return;
        }

        // Copied in the deque's iteration order, which decides which points count as the start and
        // the end of the path.
        List<Location> positions = new LinkedList<>();
        for (PlayerData.PastPosition past : history) {
            positions.add(past.location);
        }

        double straightness = calculatePathStraightness(positions);
        double consistency = calculateMovementConsistency(positions);

        // Both must hold: a straight path with uneven steps, or even steps along a winding route,
        // only drains the buffer.
        if (straightness > STRAIGHTNESS_THRESHOLD && consistency > CONSISTENCY_THRESHOLD) {
            data.incrementBuffer(getCheckName(), 1.5);
            if (data.getBuffer(getCheckName()) > 6.0) {
                data.setBuffer(getCheckName(), 2.0);
            }
        } else {
            data.decrementBuffer(getCheckName(), 0.2);
        }
    }

    // Ratio of start-to-end distance to travelled distance; 1.0 means a perfectly straight path.
    private double calculatePathStraightness(List<Location> path) {
        if (path.size() < 2) {
            return 0.0;
        }

        // Example: points (0,0,0), (3,4,0) and (6,8,0) give a direct distance of 10 and a path of
        // 5+5=10, so the ratio is 1.0; any detour lengthens the path and lowers the ratio.
        double totalDirectDistance = path.get(0).distance(path.get(path.size() - 1));
        double totalPathDistance = 0.0;
        for (int i = 0; i < path.size() - 1; i++) {
            totalPathDistance += path.get(i).distance(path.get(i + 1));
        }

        // A player who has not moved has zero path length; returning 0.0 avoids dividing by zero
        // and counts as not straight.
        return (totalPathDistance == 0) ? 0.0 : totalDirectDistance / totalPathDistance;
    }

    // One minus the coefficient of variation of segment lengths; closer to 1.0 means more uniform steps.
    private double calculateMovementConsistency(List<Location> path) {
        if (path.size() < 3) {
            return 0.0;
        }

        List<Double> segmentLengths = new LinkedList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            segmentLengths.add(path.get(i).distance(path.get(i + 1)));
        }

        if (segmentLengths.isEmpty()) {
            return 0.0;
        }

        double average = segmentLengths.stream().mapToDouble(d -> d).average().orElse(0.0);
        // Population variance, averaging the squared deviations over all segments. Example:
        // lengths 1.0 and 3.0 average 2.0, with variance 1.0 and deviation 1.0, giving 1 - 0.5 =
        // 0.5.
        double variance = segmentLengths.stream().mapToDouble(d -> Math.pow(d - average, 2)).average().orElse(0.0);
        double standardDeviation = Math.sqrt(variance);

        // A zero average means no movement, which returns 0.0; the result goes negative when the
        // deviation is larger than the mean.
        return average == 0 ? 0.0 : 1 - (standardDeviation / average);
    }
}
