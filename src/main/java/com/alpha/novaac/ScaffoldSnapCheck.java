/*
 * Flags block placement that comes with large, uniform rotation jumps while the player looks down.
 * It needs six recent place packets and a pitch of at least 50 degrees. Three bridging profiles
 * are excused and decay the ScaffoldSnap score; otherwise the check scores the variance and peak
 * of the last six rotation values from PlayerData.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;

import com.alpha.novaac.PacketFingerprint.PacketType;

class ScaffoldSnapCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        List<TimedPacket2> placeEvents = h.getRecentOfType(PacketType.BLOCK_PLACE, 12);
        if (placeEvents.size() < 6) return;

        if (data.isRotationBlocked()) return;
        if (player.getLocation().getPitch() < 50.0f) return;

        // Matching any of these three bridging profiles decays the score by 0.2 and skips scoring.
        boolean legitNormalBridge = player.getLocation().getPitch() > 55.0f
            && data.getHorizontalSpeed() <= 0.28
            && (data.getRotationDeltaA() > 0.0 || data.getRotationDeltaB() > 0.0);

        boolean legitFastBridge = player.getLocation().getPitch() > 62.0f
            && data.getHorizontalSpeed() > 0.28
            && data.getHorizontalSpeed() <= 0.55
            && !data.hasRotationTracker();

        boolean legitSafe = (player.isSneaking() || data.hasToggledChecks())
            && data.getHorizontalSpeed() > 0.12
            && data.getHorizontalSpeed() <= 0.55
            && data.getSwitchCount() < 4
            && player.getLocation().getPitch() > 45.0f;

        if (legitNormalBridge || legitFastBridge || legitSafe) {
            decayViolation(data, "ScaffoldSnap", 0.2);
            return;
        }

        List<Float> history = data.getRecentRotations(6);
        if (history.size() < 6) return;

        double variance = floatVariance(history);
        double maxAbs = history.stream().mapToDouble(Math::abs).max().orElse(0.0);
        double confidence = 0.0;

        // Low variance with a large peak means repeated big snaps; for example, variance 6 and
        // peak 40 give 0.78 + 0.18 * 0.5 = 0.87.
        if (variance < 12.0 && maxAbs > 35.0) {
            confidence = 0.78 + (0.18 * (1.0 - (variance / 12.0)));
        } else if (variance < 20.0 && maxAbs > 50.0) {
            confidence = 0.68 + (0.14 * (1.0 - (variance / 20.0)));
        }
        confidence = Math.min(confidence, 0.95);

        // Adds twice the confidence against a threshold of 6.5, so even at the 0.95 cap four hits
        // are needed (4 * 1.9 = 7.6).
        if (confidence > 0.75 && data.getBlockPlaceStreak() >= 2) {
            flag(plugin, player, data, "ScaffoldSnap", confidence * 2.0, 6.5, "Scaffold",
                "suspected: rotation snap (confidence=" + String.format("%.2f", confidence) + ")");
        }
    }
}
