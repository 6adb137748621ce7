/*
 * Looks through the packets returned by h.getRecent(20) for attack (INTERACT) packets that have no
 * swing (ANIMATION) packet close before them, and raises the GenericAura violation when most
 * attacks lack one. For each interact it scans backwards until a swing turns up or the gap passes
 * 100 ms.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;

import com.alpha.novaac.PacketFingerprint.PacketType;

class GenericAuraCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        List<TimedPacket2> recent = h.getRecent(20);
        int interacts = 0;
        int unswung = 0;
        for (int i = 0; i < recent.size(); i++) {
            TimedPacket2 current = recent.get(i);
            if (current.type != PacketType.INTERACT) continue;
            interacts++;
            // A vanilla attack is preceded by its swing within the same tick; digging clears the
            // buffered swings, so only a swing seen after it counts.
            boolean swung = false;
            for (int j = i - 1; j >= 0; j--) {
                TimedPacket2 prev = recent.get(j);
                // The scan stops at the first packet more than 100 ms older than the interact, so
                // a swing beyond that gap does not count.
                if (current.timestamp - prev.timestamp > 100L) break;
                if (prev.type == PacketType.ANIMATION) {
                    swung = true;
                    break;
                }
            }
            if (!swung) unswung++;
        }
        // Fewer than five interacts is too small a sample to judge, so the score decays instead.
        if (interacts < 5) {
            decayViolation(data, "GenericAura", 0.25);
            return;
        }

        double ratio = (double) unswung / (double) interacts;
        double confidence = 0.0;
        // Example: 6 of 8 interacts without a swing give 0.7 + 0.2 * 0.75 = 0.85.
        if (ratio >= 0.6) {
            confidence = 0.7 + 0.2 * ratio;
        }

        // Confidence is either 0 or between 0.82 and 0.9, so this passes exactly when the ratio is
        // at least 0.6.
        if (confidence > 0.75) {
            flag(plugin, player, data, "GenericAura", confidence * 1.3, 10.0, "Killaura (C)",
                "suspected: attacks without swing (" + unswung + "/" + interacts + ")");
        } else {
            decayViolation(data, "GenericAura", 0.25);
        }
    }
}
