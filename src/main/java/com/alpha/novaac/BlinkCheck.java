package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

import com.alpha.novaac.PacketFingerprint.PacketType;

class BlinkCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        // Both movement kinds, merged oldest first.
        List<TimedPacket2> moves = new ArrayList<>(h.getRecentOfType(PacketType.POSITION, 20));
        moves.addAll(h.getRecentOfType(PacketType.POSITION_LOOK, 20));
        if (moves.size() < 8) return;
        moves.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));

        if (data.isTeleporting() || player.isInsideVehicle()) {
            decayViolation(data, "Blink", 0.3);
            return;
        }

        // A held-back stream shows as one long silence followed by a burst of packets arriving
        // almost together.
        long longestGap = 0L;
        int gapIndex = -1;
        for (int i = 1; i < moves.size(); i++) {
            long gap = moves.get(i).timestamp - moves.get(i - 1).timestamp;
            if (gap > longestGap) {
                longestGap = gap;
                gapIndex = i;
            }
        }
        int burst = 0;
        if (gapIndex > 0) {
            for (int i = gapIndex + 1; i < moves.size(); i++) {
                if (moves.get(i).timestamp - moves.get(i - 1).timestamp > 5L) break;
                burst++;
            }
        }

        double confidence = 0.0;
        // Example: a 600 ms silence followed by 6 packets gives 0.74 + 0.1 + 0.06 = 0.9.
        if (longestGap >= 400L && burst >= 4) {
            confidence = 0.74 + Math.min(0.12, (longestGap - 400L) / 2000.0)
                + Math.min(0.08, burst * 0.01);
        }
        // Lag spikes look the same at high ping, so the estimate trims the confidence.
        if (data.getPingEstimate() > 250) {
            confidence -= 0.2;
        }

        if (confidence > 0.75) {
            flag(plugin, player, data, "Blink", confidence * 1.4, 8.0, "Blink",
                "suspected: held movement (gap=" + longestGap + "ms burst=" + burst + ")");
        } else {
            decayViolation(data, "Blink", 0.3);
        }
    }
}
