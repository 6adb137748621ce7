package com.alpha.novaac.checks;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class TimerCheck {

    private static final int MIN_SAMPLES = 24;

    public static void processTimer(Player player, PlayerData data, long timePassed,
            int ping, double horizontalSpeed, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "timer"))
            return;

        // Don't run scoring in excluded states — just return early.
        if (data.isInventoryOpen() || data.isTeleportExempt() || data.getTicksSinceVelocity() < 20)
            return;
        if (player.getGameMode() == GameMode.SPECTATOR || player.getVehicle() != null)
            return;
        // Skip when lag spiking (high ping)
        if (data.isLagSpiking() && ping > 250)
            return;

        // Together with the bounds below, only gaps of 12 to 250 ms are sampled, which is about 83
        // down to 4 moves/s.
        if (timePassed <= 0)
            return;

        // Ignore gaps longer than 250ms
        if (timePassed > 250)
            return;
        // Ignore moves less than 12ms apart
        if (timePassed < 12)
            return;

        // Fast horizontal movement decays the buffer and subtle count instead of adding a sample.
        if (horizontalSpeed > 90.0) {
            data.decrementBuffer("Timer", 0.2);
            data.decayTimerSubtleCount();
            return;
        }

        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) {
            data.decrementBuffer("Timer", 0.25);
            return;
        }

        // A 50 ms gap gives 20 moves/s; a 40 ms gap gives 25.
        double instantRate = 1000.0 / timePassed;
        data.recordTimerMovement(instantRate, timePassed);
        List<Double> samples = data.getTimerSamples();

        // Need at least 24 samples (~1.2s) before any scoring.
        if (samples.size() < MIN_SAMPLES)
            return;

        // The 20.0 fallback cannot apply here, since at least MIN_SAMPLES samples exist.
        double avgRate = samples.stream().mapToDouble(Double::doubleValue).average().orElse(20.0);
        double score = data.getTimerScore();

        // TPS awareness: when the server runs below 20 TPS, scale the rate ceiling up
        // proportionally (TPS clamped at 10).
        double tpsMultiplier = 1.0;
        if (plugin.getTpsMonitor() != null) {
            double currentTps = plugin.getTpsMonitor().getTPS();
            // For example, 15 TPS gives 1.33, lifting the 22.2 cap to about 29.6. At or below 10
            // TPS the multiplier is 2.0.
            tpsMultiplier = Math.max(1.0, 20.0 / Math.max(currentTps, 10.0)); // clamp floor at 10 TPS
        }

        double pingAdj = ping > 200 ? 3.5 : (ping > 120 ? 2.0 : 0.5);
        // Ping-scaled threshold: raise the minimum score required before any punishment at high ping.
        double minScore = ping > 200 ? 35.0 : (ping > 120 ? 20.0 : 8.0);
        // Extra rate allowance for fast horizontal movement, capped at 2 moves/s
        double speedAdj = Math.min(2.0, horizontalSpeed / 80.0);

        // Normal: 21.7 moves/s | Burst: 22.2 moves/s

        // High-Confidence Hard Cap (22.2 moves/s)
        if (avgRate > (22.2 * tpsMultiplier) + pingAdj + speedAdj && score > minScore + 56.0) {
            // With ping 50, 20 TPS and speed 40, the cap is 22.2 + 0.5 + 0.5 = 23.2 moves/s, with
            // a score above 64. Mobile clients, or ping of 170 or more, land here but change
            // nothing. The buffer reaches 12 after 24 hits from zero.
            if (!data.isMobile() && ping < 170) {
                data.incrementBuffer("Timer", 0.5);
                if (data.getBuffer("Timer") >= 12) {
                    plugin.sendAlert(player, "Timer",
                            String.format("Fast timer: %.1f moves/s, Balance: +%.0f, ping=%d", avgRate, score, ping), null);
                    data.setBuffer("Timer", 5);
                    data.compensateTimer();
                    return;
                }
            }
        } else if (avgRate > (21.7 * tpsMultiplier) + pingAdj + speedAdj && score > minScore + 38.0
                && samples.size() >= 28) {
            // This branch also needs 28 samples and 6 counted hits before the buffer moves. About
            // 35 buffer hits reach 14 from zero.
            data.incrementTimerSubtleCount();
            if (data.getTimerSubtleCount() >= 6 && !data.isMobile() && ping < 170) {
                data.incrementBuffer("Timer", 0.4);
                if (data.getBuffer("Timer") >= 14) {
                    plugin.sendAlert(player, "Timer",
                            String.format("Subtle timer: %.1f moves/s, Balance: +%.0f", avgRate, score), null);
                    data.setBuffer("Timer", 6);
                    data.resetTimerSubtleCount();
                    data.compensateTimer();
                    return;
                }
            }
        } else {
            // Below both rates, the buffer and subtle count decay, and a score above 20 drops by
            // 2.
            data.decrementBuffer("Timer", 0.25);
            data.decayTimerSubtleCount();
            if (score > 20.0) {
                data.addTimerScore(-2.0);
            }
        }
    }
}
