package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Movement checks run per move event, each gated by its own config toggle and scored through
 * PlayerData violation counters before reporting via plugin.handleFlag.
 */
public class MovementCheckListener implements Listener {
    
    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;
    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.98f;
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long LONG_WINDOW_MS = 5000L;
    private static final long ELYTRA_GRACE_MS = 5000L;
    
    /**
     * Per-player count of consecutive airborne moves in checkFly; removed whenever the player is
     * exempt or touches stable ground.
     */
    private final ConcurrentHashMap<UUID, Integer> driftStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    
    private final ConcurrentHashMap lastInteractTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();
    private static final int MAX_HISTORY = 2048;
    private static final double FRICTION = 0.4;
    private static final int[] ALLOWED_MATERIAL_IDS = {1, 2, 3, 4, 7, 9, 11};
    
    private void checkFly(Player player, PlayerData data, Location currentLoc, PlayerMoveEvent event, long now) {
        if (!this.plugin.isCheckEnabled("movement", "fly")) return;

        // Skip while exempt, in special movement states or shortly after certain events
        boolean lagComp = data.hasRecentTeleport();

        if (data.isExemptFromMovement() || lagComp || data.isTeleporting()
                || data.hasMovementBypass() || data.isMovementSuspended() || player.isInsideVehicle()
                || player.isGliding() || player.isRiptiding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastVelocityTime() < 3000L
                || now - data.getLastDamageTime() < 2500L
                || now - data.getLastSetbackTime() < 1500L
                || now - data.getLastElytraTime() < 5000L
                || now - data.getLastTeleportTime() < 3000L
                || isInWaterFoliage(currentLoc) || isCollidingWithSolid(currentLoc)
                || isClimbable(currentLoc) || isNearClimbable(currentLoc)
                || isInCobweb(currentLoc) || isInCobweb(event.getFrom())) {
            // Clearing the streak here means an exemption breaks the hover run, so counting
            // restarts from 1 afterwards.
            driftStates.remove(player.getUniqueId());
            return;
        }

        boolean stableGround = isCollidingWithBox(data, currentLoc) || isOnSolidSurface(currentLoc, 0.15) || isStandingInBox(currentLoc);
        data.setStableGround(stableGround);
        if (stableGround) {
            driftStates.remove(player.getUniqueId());
            data.setAirTicks(0);
            return;
        }
        data.setAirTicks(data.getAirTicks() + 1);

        // --- Hovering Check (static hover detection) ---
        int stillTicks = driftStates.merge(player.getUniqueId(), 1, Integer::sum);
        // Both the streak and the air tick counter must pass 20, so a reset of either one delays
        // flagging.
        if (stillTicks > 20 && data.getAirTicks() > 20) {
            data.addViolation("Fly", 1.2);
            if (data.getViolation("Fly") > 3.0) {
                this.plugin.handleFlag(player, "Fly", String.format("static-hover (stillTicks=%d air=%d)", stillTicks, data.getAirTicks()), event);
                // Taking back only the added 1.2 leaves the score above 3.0 after a flag (e.g. 3.6
                // to 2.4), so every further qualifying move flags again.
                data.reduceViolation("Fly", 1.2);
            }
        }
    }
    
    private void checkSpeed(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!this.plugin.isCheckEnabled("movement", "speed")) {
            return;
        }
        if (data.hasMovementBypass() || data.isExemptFromMovement() || data.hasRecentTeleport() || data.isTeleporting() || data.isMovementSuspended() || player.isInsideVehicle() || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return;
        }
        Deque<double[]> dq = data.getBhopSamples();
        // Fewer than 8 samples gives too little data; bhopAutoJump needs 9 and bhopLowProfile
        // needs 10, so they stay off until the deque is that long.
        if (dq.size() < 8) {
            return;
        }
        List<double[]> recent = new ArrayList<>(dq);
        int window = Math.min(10, recent.size());
        List<double[]> last = recent.subList(recent.size() - window, recent.size());
        
        double avgSpeed = 0.0;
        for (double[] e : last) {
            avgSpeed += e[0];
        }
        avgSpeed /= (double)last.size();
        double variance = 0.0;
        for (double[] e : last) {
            double d = e[0] - avgSpeed;
            variance += d * d;
        }
        variance /= (double)last.size();
        double stdDev = Math.sqrt(variance);
        
        int groundTickCount = 0;
        int airborneTickCount = 0;
        double avgVDelta = 0.0;
        for (double[] e : last) {
            double vDelta = e[1];
            avgVDelta += vDelta;
            // A zero vertical delta counts as both a ground tick and an airborne tick, so a fully
            // flat window can satisfy every pattern at once.
            if (vDelta == 0.0) {
                ++groundTickCount;
                ++airborneTickCount;
                continue;
            }
            if (!(vDelta <= 1.0)) continue;
            ++airborneTickCount;
        }
        avgVDelta /= (double)last.size();
        
        boolean suspiciousConsistency = stdDev < 0.0025 && groundTickCount >= window && avgSpeed > 0.34 && avgVDelta < 0.05;
        boolean bhopAutoJump = groundTickCount >= window && avgVDelta < 0.05 && avgSpeed > 0.36 && stdDev < 0.008 && window >= 9;
        boolean bhopLowProfile = airborneTickCount >= window && avgVDelta <= 0.15 && stdDev < 0.006 && avgSpeed > 0.36 && window >= 10;
        boolean suspiciousBias = false;
        double avgBias = 0.0;
        double biasStdDev = 0.0;
        int ping = data.getPingEstimate();
        if (this.plugin.isCheckEnabled("movement", "hopbias") && ping <= 200) {
            double biasSum = 0.0;
            double speedSum = 0.0;
            for (double[] e : last) {
                biasSum += e.length > 3 ? e[3] : 0.0;
                speedSum += e[0];
            }
            avgBias = biasSum / (double)last.size();
            double avgSpeedLocal = speedSum / (double)last.size();
            double biasVariance = 0.0;
            for (double[] e : last) {
                double rawBias = e.length > 3 ? e[3] : 0.0;
                double delta = rawBias - avgBias;
                biasVariance += delta * delta;
            }
            biasVariance /= (double)last.size();
            biasStdDev = Math.sqrt(biasVariance);
            // At 100 ms ping this gives 0.23, so the 0.26 floor wins, and the stddev limit becomes
            // max(0.012, 0.0805) = 0.0805.
            double baseBiasThreshold = 0.14 + (double)ping * 0.0009;
            boolean veryStable = biasStdDev < 1.0E-5;
            // Bias that barely varies and stays under 0.28 is treated as normal, which keeps
            // steady low values out of suspiciousBias.
            boolean originLike = veryStable && avgBias < 0.28;
            boolean positiveBiasWindow = avgBias > Math.max(baseBiasThreshold, 0.26) && biasStdDev < Math.max(0.012, baseBiasThreshold * 0.35) && biasStdDev > 1.0E-5 && avgBias < 0.5;
            boolean quantizedBias = veryStable && avgBias > 0.34 && avgBias < 0.55;
            suspiciousBias = !originLike && avgSpeedLocal > 0.36 && (positiveBiasWindow || quantizedBias);
        }
        if (!suspiciousConsistency && !bhopAutoJump && !bhopLowProfile && !suspiciousBias) {
            data.resetBhopStreak();
            return;
        }
        data.incrementBhopStreak();
        // Auto-jump needs 4 streak hits, bias-only windows need 8, and all other patterns need 6;
        // the message choice below uses the same order.
        int requiredFlags = bhopAutoJump ? 4 : (!suspiciousConsistency && !bhopLowProfile ? (suspiciousBias ? 8 : 6) : 6);
        if (data.getBhopStreak() >= requiredFlags) {
            Object banMsg = bhopAutoJump ? String.format("bhop-autojump (perfect=%d/%d meanGT=%.2f spd=%.3f)", groundTickCount, window, avgVDelta, avgSpeed) : (!suspiciousConsistency && !bhopLowProfile ? String.format("bhop-bias (bias=%.5f stddev=%.5f)", avgBias, biasStdDev) : String.format("bhop-consistency (stddev=%.5f perfect=%d/%d)", stdDev, groundTickCount, window));
            this.plugin.handleFlag(player, "Speed", (String)banMsg, event);
            data.resetBhopStreak();
            // Keep only the newest sample after flagging
            double[] newestEntry = dq.peekLast();
            dq.clear();
            if (newestEntry != null) {
                dq.addLast(newestEntry);
            }
        }
    }

    private void checkTickBias(Player player, PlayerData data, PlayerMoveEvent event, Location to, Location from) {
        if (!this.plugin.isCheckEnabled("movement", "speed") || !this.plugin.isCheckEnabled("movement", "hopbias")) {
            return;
        }

        if (data.hasMovementBypass() || data.isExemptFromMovement() || data.hasRecentTeleport() || data.isTeleporting()
                || data.isMovementSuspended() || player.isInsideVehicle() || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || isOnGround(data, from, to) || isNearClimbable(from) || isNearClimbable(to)) {
            return;
        }

        // Only evaluated under low ping and low jitter
        int ping = data.getPingEstimate();
        if (ping > 180) return;

        double jitter = data.getPingJitter();
        if (jitter > 55.0) return;

        // Samples and violations are kept per offset value, so each allowed offset builds its own
        // 12-sample window and its own score.
        int blockId = data.getTickOffset();
        boolean allowedSurface = false;
        for (int allowed : ALLOWED_MATERIAL_IDS) {
            if (allowed == blockId) { allowedSurface = true; break; }
        }
        if (!allowedSurface) return;

        data.addTickBiasSample(blockId, Math.abs(data.getViolation("SimBestHRaw")), Math.abs(data.getViolation("SimBestVRaw")));
        Deque<double[]> dq = data.getTickBiasSamples(blockId);
        if (dq.size() < 12) return;

        double avgH = 0.0;
        double avgV = 0.0;
        for (double[] e : dq) {
            avgH += e[0];
            avgV += e[1];
        }
        int count = dq.size();
        avgH /= (double) count;
        avgV /= (double) count;

        double varianceH = 0.0;
        double varianceV = 0.0;
        for (double[] e : dq) {
            double dh = e[0] - avgH;
            double dv = e[1] - avgV;
            varianceH += dh * dh;
            varianceV += dv * dv;
        }
        varianceH /= (double) count;
        varianceV /= (double) count;
        double stdDevH = Math.sqrt(varianceH);
        double stdDevV = Math.sqrt(varianceV);

        double uncertainty = data.getViolation("SimUncertainty");
        // Example: ping 60, jitter 20, uncertainty 0 gives 1 + 0.5 + 0.25 = 1.75, so
        // biasThresholdH = (0.012 + 0.066) * 1.75 = 0.1365.
        double adaptiveScale = 1.0 + ((double) ping / 120.0) + (jitter / 80.0) + (uncertainty * 0.85);
        double biasThresholdH = (0.012 + ((double) ping * 0.0011)) * adaptiveScale;
        double biasThresholdV = (0.028 + ((double) ping * 0.0014)) * adaptiveScale;

        // The mean must beat the threshold and stay at least four standard deviations above zero,
        // so only steady offsets count.
        boolean horizontalBias = avgH > biasThresholdH
                && stdDevH < (avgH * 0.45)
                && avgH > (stdDevH * 4.0)
                && avgH > 0.018;
        boolean verticalBias = avgV > biasThresholdV
                && stdDevV < (avgV * 0.45)
                && avgV > (stdDevV * 4.0)
                && avgV > 0.035;

        double biasScore = 0.0;
        // The score is clamped to 0..1 and reaches 1.0 once the mean hits 2.2 times its threshold.
        if (horizontalBias) biasScore = Math.max(biasScore, Math.max(0.0, Math.min(1.0, avgH / (biasThresholdH * 2.2))));
        if (verticalBias) biasScore = Math.max(biasScore, Math.max(0.0, Math.min(1.0, avgV / (biasThresholdV * 2.2))));

        double threatScore = ThreatScores.movementScore(data, biasScore, avgH, avgV, stdDevH, stdDevV, ping, uncertainty);
        String ticks = "SpeedHopTickBias_" + blockId;
        if ((!horizontalBias && !verticalBias) || !(threatScore >= 0.62)) {
            data.decayViolation(ticks, 0.35);
            return;
        }

        // Each hit adds 1.098 to 1.25, so reaching 5.5 takes 5 to 6 consecutive hits when no decay
        // happens in between.
        data.addViolation(ticks, 0.85 + (threatScore * 0.4));
        if (data.getViolation(ticks) >= 5.5) {
            String details = horizontalBias && avgH >= avgV
                    ? String.format("tick-bias (offset=%d h-bias=%.5f stddev=%.5f conf=%.2f ping=%d)", blockId, avgH, stdDevH, threatScore, ping)
                    : String.format("tick-bias (offset=%d v-bias=%.5f stddev=%.5f conf=%.2f ping=%d)", blockId, avgV, stdDevV, threatScore, ping);
            this.plugin.handleFlag(player, "Speed", details, event);
            data.reduceViolation(ticks, 1.5);
            // Clearing the window forces 12 fresh samples before this offset can flag again.
            dq.clear();
        }
    }
    
    private void checkTimer(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!this.plugin.isCheckEnabled("movement", "timer")) {
            return;
        }
        if (data.isMovementSuspended() || data.isTeleporting() || player.isInsideVehicle() || player.getGameMode() != GameMode.SURVIVAL) {
            // Reseeding the timestamp keeps the suspended gap from being measured as one long move
            // once checks resume.
            data.setTimerBalance(0L);
            data.setLastTimerNanos(System.nanoTime());
            data.decayViolation("Timer", 1.0);
            data.setTimerSampleCount(Math.max(0, data.getTimerSampleCount() - 4));
            data.decayViolation("TimerDrift", 0.5);
            return;
        }
        long lastTime;
        long now = System.nanoTime();
        // Zero means no previous move has been recorded, so the first call only seeds the
        // timestamp.
        if ((lastTime = data.getLastTimerNanos()) == 0L) {
            data.setLastTimerNanos(now);
            return;
        }
        long diff = now - lastTime;
        // Moving average of the elapsed time between moves
        if (diff >= 5000000L && diff <= 500000000L) {
            int samples = data.getTimerSampleCount();
            double elapsedMs = diff / 1000000.0;
            double avg = samples == 0 ? elapsedMs : data.getAverageElapsedMs() * 0.95 + elapsedMs * 0.05;
            data.setAverageElapsedMs(avg);
            data.setTimerSampleCount(Math.min(samples + 1, 100000));
            if (data.getTimerSampleCount() > 80 && avg < 42.0) {
                // Example: an average of 40 ms adds 0.3 + 2 * 0.4 = 1.1 per move, so 20 is reached
                // after about 19 moves.
                data.addViolation("TimerDrift", 0.3 + (42.0 - avg) * 0.4);
                if (data.getViolation("TimerDrift") >= 20.0) {
                    this.plugin.handleFlag(player, "Timer", String.format("sustained-fast (avgElapsed=%.2fms samples=%d)", avg, data.getTimerSampleCount()), event);
                    data.reduceViolation("TimerDrift", 8.0);
                    // Resetting the average to the nominal 50 ms stops a single flag from
                    // triggering again on the very next move.
                    data.setAverageElapsedMs(50.0);
                }
            } else {
                data.decayViolation("TimerDrift", 0.08);
            }
        }
        // Gaps outside 25 to 120 ms are treated as lag or bursts; the balance is left out of the
        // sum and capped at 120 ms.
        if (diff < 25000000L || diff > 120000000L) {
            data.setLastTimerNanos(now);
            data.setTimerBalance(Math.max(-150000000L, Math.min(data.getTimerBalance(), 120000000L)));
            data.decayViolation("Timer", 0.35);
            return;
        }
        long expectedNs = 50000000L;
        // A move 40 ms after the previous one adds +10 ms of balance; a 60 ms gap subtracts 10 ms.
        long deltaFromExpected = expectedNs - diff;
        data.addTimerBalance(deltaFromExpected);
        data.setLastTimerNanos(now);
        // The lower clamp stops a long slow period from storing credit that later fast moves could
        // use up.
        if (data.getTimerBalance() < -150000000L) {
            data.setTimerBalance(-150000000L);
        }
        long balance = data.getTimerBalance();
        if (balance > 650000000L && data.getPingJitter() < 60.0 && !data.hasRecentTeleport()) {
            data.addViolation("Timer", 0.65);
            // At 0.65 per move, about 37 moves above 650 ms are needed to reach 24 when nothing
            // decays in between.
            if (data.getViolation("Timer") >= 24.0) {
                this.plugin.handleFlag(player, "Timer", String.format("balance-nanos (ahead=%dms)", balance / 1000000L), event);
                data.addTimerBalance(-350000000L);
                data.reduceViolation("Timer", 10.0);
            }
        } else {
            data.decayViolation("Timer", 0.08);
            if (balance > 250000000L) {
                // Balance between 250 and 650 ms slowly drains by 10 ms per move so that brief
                // bursts fade.
                data.addTimerBalance(-10000000L);
            }
        }
    }
}
