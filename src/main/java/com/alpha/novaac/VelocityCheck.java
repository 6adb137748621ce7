/*
 * Flags players who barely move horizontally after receiving knockback velocity. It runs only
 * while PlayerData reports a pending velocity that passes shouldIgnoreVelocity(), and only with
 * enough recent movement packets. It then compares horizontal speed with the horizontal size of
 * the velocity; in every other case it decays the VelocityIgnore score.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

import com.alpha.novaac.PacketFingerprint.PacketType;

class VelocityCheck extends PacketCheck {
    @Override
    void check(Main plugin, Player player, PlayerData data, PacketHistory h) {
        if (!data.isVelocityPending() || shouldIgnoreVelocity(player, data)) {
            decayViolation(data, "VelocityIgnore", 0.3);
            return;
        }

        List<TimedPacket2> moveEvents = h.getRecentOfType(PacketType.POSITION, 10);
        List<TimedPacket2> moveLookEvents = h.getRecentOfType(PacketType.POSITION_LOOK, 10);
        // Up to ten packets of each movement type are counted, so the total ranges from 0 to 20.
        int movementPackets = moveEvents.size() + moveLookEvents.size();
        if (movementPackets < 3) {
            decayViolation(data, "VelocityIgnore", 0.3);
            return;
        }

        Vector vel = data.getLastVelocity();
        double expected = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        double actual = data.getHorizontalSpeed();
        double confidence = 0.0;

        int ageTicks = data.getVelocityAgeTicks();
        // Counted as a lag window unless ping is under 180 and recent pitch magnitude is under 45
        // degrees; inside that window no confidence is built.
        boolean lagBufferWindow = !(data.getPingEstimate() < 180 && data.getRecentPitchAbs() < 45.0);
        boolean earlyMoveGrace = player.isOnGround() && ageTicks <= 3;
        // Requires moving less than 8% of the expected speed; for example, expected 0.5 and actual
        // 0.01 give 0.68 + 0.18 * 0.98 ≈ 0.856.
        if (actual < expected * 0.08 && movementPackets > 6 && !lagBufferWindow && !earlyMoveGrace) {
            confidence = 0.68 + (0.18 * (1.0 - (actual / Math.max(expected, 0.001))));
        }
        confidence = Math.min(confidence, 0.88);

        // Each qualifying packet adds 1.15 times the confidence against a threshold of 10, so at
        // 0.856 (about 0.98 each) it takes eleven packets to flag.
        if (confidence > 0.72) {
            flag(plugin, player, data, "VelocityIgnore", confidence * 1.15, 10.0, "Velocity",
                "suspected: velocity ignore (confidence=" + String.format("%.2f", confidence) + ")");
        } else {
            decayViolation(data, "VelocityIgnore", 0.55);
        }
    }

    private boolean shouldIgnoreVelocity(Player player, PlayerData data) {
        Vector vel = data.getLastVelocity();
        if (vel == null) return true;

        long age = System.currentTimeMillis() - data.getVelocityStamp();
        // Velocity older than 900 ms, or outside ticks 2 to 7, is not checked.
        if (age > 900L) return true;

        if (data.isExempt() || data.isSwimming() || data.isTeleporting()) return true;
        if (player.isInsideVehicle() || player.isGliding() || player.isFlying() || player.getAllowFlight()) return true;

        int ageTicks = data.getVelocityAgeTicks();
        if (ageTicks < 2 || ageTicks > 7) return true;

        double horizontal = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        double vertical = Math.abs(vel.getY());
        // Weak knockback, under 0.22 horizontally and 0.18 vertically, is not checked.
        if (horizontal < 0.22 && vertical < 0.18) return true;

        return false;
    }

}
