package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import com.alpha.novaac.PacketFingerprint.PacketType;

class AutoclickerCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        // The up to 20 newest swings, oldest first.
        List<TimedPacket2> swings = h.getRecentOfType(PacketType.ANIMATION, 20);
        if (swings.size() < 10) return;

        // Gaps over 250 ms are pauses between click streaks, not part of the rhythm.
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < swings.size(); i++) {
            long gap = swings.get(i).timestamp - swings.get(i - 1).timestamp;
            if (gap >= 0L && gap <= 250L) intervals.add(gap);
        }
        if (intervals.size() < 8) {
            decayViolation(data, "PacketAutoclicker", 0.25);
            return;
        }

        double sum = 0.0;
        for (Long gap : intervals) sum += gap;
        double mean = sum / intervals.size();
        double deviation = Math.sqrt(longVariance(intervals));
        double cps = mean > 0.0 ? 1000.0 / mean : 0.0;

        double confidence = 0.0;
        // Example: 12 cps (mean 83 ms) with a deviation of 4 ms gives 0.76 + 0.14 * 0.6 = 0.84.
        if (cps >= 9.0 && deviation < 10.0) {
            confidence = 0.76 + 0.14 * (1.0 - deviation / 10.0);
        }
        // Beyond 20 cps the rate alone is enough, whatever the rhythm.
        if (cps > 20.0) {
            confidence = Math.max(confidence, 0.8 + Math.min(0.15, (cps - 20.0) * 0.02));
        }
        confidence = Math.min(confidence, 0.95);

        if (confidence > 0.75) {
            flag(plugin, player, data, "PacketAutoclicker", confidence * 1.5, 12.0, "Autoclicker",
                "suspected: click rhythm (cps=" + String.format("%.1f", cps)
                    + " dev=" + String.format("%.1f", deviation) + "ms)");
        } else {
            decayViolation(data, "PacketAutoclicker", 0.25);
        }
    }
}
