/*
 * Looks for attack swings that are followed almost at once by an interact packet, in a regular
 * pattern. It scans the last 20 packets and counts swings, interacts, and swing-then-interact
 * pairs no more than 3 ms apart. Confidence builds only when the interact and swing counts nearly
 * match, most pairs are within 1 ms, and the window spans at least 120 ms.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;

import com.alpha.novaac.PacketFingerprint.PacketType;

class WurstKillAuraCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        List<TimedPacket2> recent = h.getRecent(20);
        int swings = 0, interacts = 0;
        int pairCount = 0;
        int tightPairs = 0;
        long delaySum = 0;
        long minTimestamp = recent.isEmpty() ? 0 : recent.get(0).timestamp;
        long maxTimestamp = recent.isEmpty() ? 0 : recent.get(recent.size() - 1).timestamp;

        // The loop stops one short of the end, so the newest packet is never counted as a swing or
        // an interact.
        for (int i = 0; i < recent.size() - 1; i++) {
            TimedPacket2 current = recent.get(i);
            TimedPacket2 next = recent.get(i + 1);
            if (current.type == PacketType.ANIMATION) {
                swings++;
                if (next.type == PacketType.INTERACT) {
                    long delay = next.timestamp - current.timestamp;
                    // Only pairs 0 to 3 ms apart count, and those 0 or 1 ms apart also count as
                    // tight.
                    if (delay >= 0L && delay <= 3L) {
                        pairCount++;
                        delaySum += delay;
                        if (delay <= 1L) tightPairs++;
                    }
                }
            }
            if (current.type == PacketType.INTERACT) {
                interacts++;
            }
        }

        if (swings < 4 || interacts < 4 || pairCount < 4) {
            decayViolation(data, "WurstKillAura", 0.25);
            return;
        }

        double interactRatio = (double) interacts / (double) swings;
        double avgDelay = (double) delaySum / (double) pairCount;
        double tightRatio = (double) tightPairs / (double) pairCount;
        long span = Math.max(1L, maxTimestamp - minTimestamp);

        boolean interactAlignment = interactRatio > 0.92 && interactRatio < 1.08;
        boolean swingToInteractTight = tightRatio >= 0.85 && avgDelay <= 1.2;
        boolean spreadSpan = span >= 120L;

        double confidence = 0.0;
        if (interactAlignment && swingToInteractTight && spreadSpan) {
            // For example, a tight ratio of 1.0 with 6 pairs gives 0.78 + 0.12 + min(0.05, 0.06) =
            // 0.95.
            confidence = 0.78
                + Math.min(0.17, (tightRatio - 0.85) * 0.8)
                + Math.min(0.05, pairCount * 0.01);
        }

        // The most confidence can reach is 1.0, so subtracting 0.35 always drops a blocking player
        // below the 0.75 flag level.
        if (confidence > 0.75 && player.isBlocking()) {
            confidence -= 0.35;
        }

        if (confidence > 0.75) {
            // Adds 1.2 times the confidence against a threshold of 14; at 0.95 each packet adds
            // 1.14, so thirteen qualifying packets are needed.
            flag(plugin, player, data, "WurstKillAura", confidence * 1.2, 14.0, "Killaura (D)",
                "suspected: Wurst (confidence=" + String.format("%.2f", confidence) + ")");
        } else {
            decayViolation(data, "WurstKillAura", 0.25);
        }
    }
}
