/*
 * Runs heuristic combat checks on a player's attacks and raises flags through the plugin when a
 * per-check suspicion buffer held in PlayerData crosses its limit. runChecks gates the aim checks.
 * It needs a living target, a passing isCheckable, at least 30 action samples, and 12 rotation and
 * 12 hit samples. Only then does it hand a list copy of the action deque to the smoothing, snap,
 * silent-aim and predictive-aim checks. checkSprintHit, which also runs checkSprintReset, and
 * checkCriticals are separate entry points with their own guards. Each check grows its buffer on a
 * suspicious sample and, after flagging, sets it to a lower nonzero value so that repeated
 * behaviour flags again sooner; several checks also decay the buffer on clean samples.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CombatCheck {
    private final Main plugin;

    public CombatCheck(Main plugin) {
        this.plugin = plugin;
    }

    public void runChecks(Player player, PlayerData data, Entity target) {
        if (target == null || !(target instanceof LivingEntity)) {
            return;
        }
        if (!isCheckable(player, data)) {
            return;
        }

        Deque<YawSample> deque = data.getActionDeque();
        if (deque.size() < 30) return;

        if (data.getRotationSamples().size() < 12 || data.getHitSamples().size() < 12) {
            return;
        }

        // Copying into an ArrayList gives the checks indexed access and a view that does not
        // change if the deque is modified while they run.
        List<YawSample> samples = new ArrayList<>(deque);
        
        checkSmoothing(player, data, samples);
        checkSnapCorrections(player, data, samples);
        checkSilentAim(player, data, target);
        checkPredictiveAim(player, data, target);
    }

    /**
     * Looks for rotation that moves by a steady, non-trivial amount each sample: low variance of
     * consecutive yaw and pitch deltas with a mean yaw step above 0.35. Thirty samples give 29
     * deltas, so the 24-delta floor is met whenever runChecks lets this run.
     */
    private void checkSmoothing(Player player, PlayerData data, List<YawSample> samples) {
        List<Double> deltaYaws = new ArrayList<>();
        List<Double> deltaPitches = new ArrayList<>();

        for (int i = 0; i < samples.size() - 1; i++) {
            // Yaw differences pass through Statistics.normalizeAngle before the absolute value is
            // taken, while pitch differences are used raw.
            deltaYaws.add((double) Math.abs((float) Statistics.normalizeAngle(samples.get(i).yaw - samples.get(i + 1).yaw)));
            deltaPitches.add((double) Math.abs(samples.get(i).pitch - samples.get(i + 1).pitch));
        }

        double yawVar = Statistics.variance(deltaYaws);
        double pitchVar = Statistics.variance(deltaPitches);
        double yawMean = deltaYaws.stream().mapToDouble(d -> d).average().orElse(0.0);

        if (yawVar < 0.012 && pitchVar < 0.008 && yawMean > 0.35 && deltaYaws.size() >= 24) {
            // From zero, eleven matching calls are needed before the first flag because the buffer
            // must exceed 10. After a flag it restarts at 5, so six more matches flag again.
            data.setSmoothingBuffer(data.getSmoothingBuffer() + 1);
            if (data.getSmoothingBuffer() > 10) {
                String details = String.format("smoothing-type-A (yVar=%.4f yMean=%.2f)", yawVar, yawMean);
                plugin.handleFlag(player, "AimAssist", details, null);
                data.setSmoothingBuffer(5);
            }
        } else {
            // Decay happens only once the stored last-smoothing-update time is more than 5 seconds
            // old.
            long now = System.currentTimeMillis();
            if (now - data.getLastSmoothingUpdate() > 5000) {
                data.setSmoothingBuffer(Math.max(0, data.getSmoothingBuffer() - 1));
            }
        }
    }

    /**
     * Counts pairs where element i is newer than element i+1 by 1 to 99 ms and the combined
     * yaw/pitch step exceeds 15 degrees. For example, a 12-degree yaw and 10-degree pitch change
     * gives sqrt(144 + 100) ≈ 15.6 and counts.
     */
    private void checkSnapCorrections(Player player, PlayerData data, List<YawSample> samples) {
        int snapCount = 0;
        for (int i = 0; i < samples.size() - 1; i++) {
            long timeDelta = samples.get(i).timestamp - samples.get(i + 1).timestamp;
            double angle = Statistics.normalizeAngle(samples.get(i).yaw - samples.get(i + 1).yaw);
            double pitchDelta = samples.get(i).pitch - samples.get(i + 1).pitch;
            double distance = Math.sqrt(angle * angle + pitchDelta * pitchDelta);

            if (timeDelta > 0 && timeDelta < 100 && distance > 15.0) {
                snapCount++;
            }
        }
        // Ten or more snaps in the window grow the buffer, which flags at 9 and restarts at 4, so
        // five more such windows flag again.
        if (snapCount >= 10) {
            data.setSnapBuffer(data.getSnapBuffer() + 1);
            if (data.getSnapBuffer() > 8) {
                plugin.handleFlag(player, "AimAssist", "inhuman-corrections (snaps=" + snapCount + ")", null);
                data.setSnapBuffer(4);
            }
        } else if (System.currentTimeMillis() - data.getLastSnapUpdate() > 6400) {
            data.setSnapBuffer(Math.max(0, data.getSnapBuffer() - 1));
        }
    }

    /**
     * Measures the angle between the look direction and the line from the eye to the target's
     * mid-height; a dot product of 0.5 gives 60 degrees. The dot product is clamped to [-1, 1] so
     * that rounding just outside that range cannot make acos return NaN.
     */
    private void checkSilentAim(Player player, PlayerData data, Entity target) {
        if (data.isTeleportGraceActive() || data.isCombatExempt()) return;
        if (data.getPingEstimate() > 150) return;

        Location eyeLocation = player.getEyeLocation();
        Vector playerLocVector = eyeLocation.getDirection().normalize();
        Vector targetLocVector = target.getLocation().clone().add(0, target.getHeight() * 0.5, 0).toVector()
                .subtract(eyeLocation.toVector()).normalize();
        double angleDifference = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, playerLocVector.dot(targetLocVector)))));
        // The angle is stored before the threshold test, so it is kept even when nothing is
        // flagged.
        data.setLastAimAngle(angleDifference);
        
        if (angleDifference > 55.0) {
            // The current hit alone is not enough: at least six entries in the aim-angle history
            // must also exceed 55 degrees.
            long sampleCount = data.getAimAngleHistory().stream().filter(d -> d > 55.0).count();
            if (sampleCount >= 6) {
                double correlationMult = FlagCorrelator.computeCorrelationMultiplier(data, System.currentTimeMillis());
                // Each qualifying hit adds 2.5 times the correlation multiplier. With a multiplier
                // of 1.0 and an empty buffer, the buffer reaches 8.0 on the fourth hit (2.5, 5,
                // 7.5, 10).
                data.increaseBuffer("KillAuraSilent", correlationMult * 2.5);
                if (data.getBuffer("KillAuraSilent") >= 8.0) {
                    plugin.handleFlag(player, "KillAura", String.format("silent-aim (angle=%.1f count=%d)", angleDifference, sampleCount), null);
                    data.resetBuffer("KillAuraSilent", 4.0);
                }
            }
        }
    }

    /**
     * Flags when the look direction is within 1.5 degrees of the target's extrapolated position
     * but well away from its last recorded position. It also keeps a running accuracy average that
     * feeds a second buffer.
     */
    private void checkPredictiveAim(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity)) return;
        
        List<PositionSnapshot> history = data.getEntityTracker().getHistory(target.getEntityId());
        // Index 0 is the newest snapshot because EntityTracker adds to the front, and the two
        // newest must be 1 to 150 ms apart.
        if (history.size() < 4) return;
        
        PositionSnapshot latest = history.get(0);
        PositionSnapshot previous = history.get(1);
        long timeDelta = latest.getTimestamp() - previous.getTimestamp();
        if (timeDelta <= 0 || timeDelta > 150) return;

        Vector velocity = data.getEntityTracker().getVelocity(target.getEntityId());
        // Targets moving less than 0.05 blocks per 50 ms, as getVelocity scales it, are skipped,
        // since for them the predicted and actual positions nearly coincide.
        if (velocity.length() < 0.05) return;

        Location eye = player.getEyeLocation();
        Vector playerLook = eye.getDirection().normalize();
        PositionSnapshot predictedSnapshot = data.getEntityTracker().predictSnapshot(target.getEntityId(),
                Math.min(140L, Math.max(50L, data.getPingEstimate() / 2L)));
        Vector predictedTargetLoc = predictedSnapshot != null
                ? predictedSnapshot.toLocation(player.getWorld()).toVector()
                : latest.toLocation(player.getWorld()).toVector().add(velocity);
        
        double predictedAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, 
                playerLook.dot(predictedTargetLoc.subtract(eye.toVector()).normalize())))));
                
        Vector actualTargetLoc = latest.toLocation(player.getWorld()).toVector();
        double actualAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, 
                playerLook.dot(actualTargetLoc.subtract(eye.toVector()).normalize())))));

        // EWMA logic
        double accuracyScore = Math.max(0.0, 1.0 - (predictedAngle / 10.0));
        // The score falls linearly from 1 at 0 degrees to 0 at 10 degrees, and the running value
        // keeps 90% of its old weight. For example, an old value of 0.95 with a 1-degree
        // prediction angle becomes 0.1 * 0.9 + 0.9 * 0.95 = 0.945.
        data.setPredictionAccuracy(0.1 * accuracyScore + 0.9 * data.getPredictionAccuracy());

        // The buffer grows only when this hit is consistent and the running accuracy exceeds 0.94
        // after more than 15 attacks. A consistent hit that misses those gates leaves the buffer
        // unchanged.
        boolean consistent = predictedAngle < 1.5 && actualAngle > 8.0;
        if (consistent && data.getPredictionAccuracy() > 0.94 && data.getAttackCount() > 15) {
            data.increaseBuffer("CombatPredictionEWMA", 1.0);
            if (data.getBuffer("CombatPredictionEWMA") > 8.0) {
                String details = String.format("consistent-prediction (accuracy=%.2f%%)", data.getPredictionAccuracy() * 100.0);
                plugin.handleFlag(player, "AimAssist", details, null);
                data.resetBuffer("CombatPredictionEWMA", 4.0);
            }
        } else if (!consistent) {
            data.decreaseBuffer("CombatPredictionEWMA", 0.25);
        }

        double distance = Math.max(1.0, eye.distance(latest.toLocation(player.getWorld())));
        // The ping penalty reduces to (ping - 30) * 0.1 degrees. With ping 80 at distance 3, the
        // tolerance is atan2(0.4, 3) ≈ 7.6 + 12 + 5.0 ≈ 24.6 degrees. Distance is floored at 1
        // block so the angular margin stays bounded for very close targets.
        double pingPenalty = Math.max(0.0, (data.getPingEstimate() - 30) * 0.002) * 50.0;
        double adaptiveTolerance = Math.toDegrees(Math.atan2(0.4, distance)) + 12.0 + pingPenalty;
        
        if (predictedAngle < 1.5 && actualAngle > adaptiveTolerance) {
            data.setPredictiveLockBuffer(data.getPredictiveLockBuffer() + 1);
            // The limit comes from the event logger with 10.0 as its base. The buffer resets to 5
            // after crossing it whether or not shouldAlert lets the flag through.
            double adaptiveThresh = plugin.getEventLogger().getAdaptiveThreshold(data, 10.0);
            if (data.getPredictiveLockBuffer() > adaptiveThresh) {
                if (plugin.getEventLogger().shouldAlert(player, data, "AimAssist")) {
                    String details = String.format("predictive-lock (pred=%.1f act=%.1f tol=%.1f)",
                            predictedAngle, actualAngle, adaptiveTolerance);
                    plugin.handleFlag(player, "AimAssist", details, null);
                }
                data.setPredictiveLockBuffer(5);
            }
        } else {
            data.setPredictiveLockBuffer(Math.max(0, data.getPredictiveLockBuffer() - 1));
        }
    }

    /**
     * Every condition must hold: no teleport grace or exemption, ping at most 120, lag score at
     * most 35, at least 10 attack intervals and 16 attacks, and the last attack no more than 800
     * ms ago.
     */
    private boolean isCheckable(Player player, PlayerData data) {
        if (data.isTeleportGraceActive() || data.isCombatExempt()) return false;
        if (data.getPingEstimate() > 120) return false;
        if (data.getLagScore() > 35.0) return false;
        if (data.getAttackIntervals().size() < 10) return false;
        if (data.getAttackCount() < 16) return false;
        long sinceLastAttack = System.currentTimeMillis() - data.getLastAttackTime();
        return sinceLastAttack <= 800;
    }

    /**
     * Flags sprinting hits on a target behind the player, where the horizontal look and target
     * directions have a dot product below -0.75, that is, more than about 139 degrees apart. It
     * then runs the sprint-reset check and an attack-interval regularity test.
     */
    public void checkSprintHit(Player player, PlayerData data, Entity target) {
        if (target == null) return;
        if (data.isTeleportGraceActive() || data.isCombatExempt()) return;
        if (data.getAttackCount() < 8) return;

        if (player.isSprinting()) {
            Vector playerDir = player.getLocation().getDirection().setY(0).normalize();
            Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0).normalize();
            double dot = playerDir.dot(toTarget);
            
            if (dot < -0.75 && data.getPingEstimate() < 150) {
                data.increaseBuffer("KillAuraBackwards", 2.0);
                if (data.getBuffer("KillAuraBackwards") >= 7.0) {
                    plugin.handleFlag(player, "KillAura", String.format("backwards-sprint-hit (dot=%.2f)", dot), null);
                    data.resetBuffer("KillAuraBackwards", 3.5);
                }
            }
        }

        checkSprintReset(player, data);

        List<Long> intervals = data.getAttackIntervals();
        if (intervals.size() >= 8) {
            double sum = 0;
            for (long i : intervals) sum += i;
            double avg = sum / intervals.size();
            double variance = 0;
            for (long i : intervals) variance += (i - avg) * (i - avg);
            // This is the population standard deviation. Intervals repeating 100, 104, 96, 100
            // give a mean of 100 and a stdDev of about 2.8, which together with an average under
            // 120 counts as too regular.
            double stdDev = Math.sqrt(variance / intervals.size());

            if (stdDev < 4.0 && avg < 120.0) {
                double mult = FlagCorrelator.computeCorrelationMultiplier(data, System.currentTimeMillis());
                data.increaseBuffer("KillAuraTiming", mult * 2.0);
                double thresh = plugin.getEventLogger().getAdaptiveThreshold(data, 10.0);
                if (data.getBuffer("KillAuraTiming") >= thresh) {
                    if (plugin.getEventLogger().shouldAlert(player, data, "KillAura")) {
                        String details = String.format("consistent-timing (stdDev=%.2f avg=%.1f)", stdDev, avg);
                        plugin.handleFlag(player, "KillAura", details, null);
                    }
                    data.resetBuffer("KillAuraTiming", 5.0);
                }
            } else {
                data.decreaseBuffer("KillAuraTiming", 0.5);
            }
        }
    }

    /**
     * Needs the player sprinting, at least 8 sprint toggles in the last 2.2 seconds, an average
     * attack interval between 80 and 190 ms with variance under 180, and an existing buffer over 4
     * on "Killaura" or "Killaura-Ray" or over 5 on "AimAssist". At 0.45 per match, it takes 32
     * matching hits from zero to pass 14.
     */
    private void checkSprintReset(Player player, PlayerData data) {
        if (data.isLagging() || data.getPingEstimate() > 120 || data.getLagScore() > 35.0 || data.getAttackCount() < 18) return;

        List<Long> resetMoments = data.getSprintToggleTimes();
        List<Long> intervals = data.getAttackIntervals();
        if (resetMoments.size() < 10 || intervals.size() < 12) return;

        long now = System.currentTimeMillis();
        long recentResets = resetMoments.stream().filter(t -> now - t < 2200L).count();
        double avg = intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);
        double variance = 0.0;
        for (long i : intervals) variance += (i - avg) * (i - avg);
        variance /= intervals.size();

        boolean highRiskTarget = data.getBuffer("Killaura") > 4.0 || data.getBuffer("AimAssist") > 5.0 || data.getBuffer("Killaura-Ray") > 4.0;
        // Only counts when other combat buffers already point to cheating
        if (recentResets >= 8 && avg > 80.0 && avg < 190.0 && variance < 180.0 && player.isSprinting() && highRiskTarget) {
            data.increaseBuffer("KillAuraSprintReset", 0.45);
            if (data.getBuffer("KillAuraSprintReset") > 14.0) {
                plugin.handleFlag(player, "KillAura", String.format("sprint-reset-pattern (toggles=%d avg=%.1f)", recentResets, avg), null);
                data.resetBuffer("KillAuraSprintReset", 6.0);
            }
        } else {
            data.decreaseBuffer("KillAuraSprintReset", 0.35);
        }
    }

    /**
     * A hit counts as critical when the player is airborne, has some fall distance and is moving
     * down by more than 0.08. Every hit that reaches the recording step is recorded, so the
     * critical rate covers all eligible hits.
     */
    public void checkCriticals(Player player, PlayerData data, Entity target) {
        if (target == null) return;
        if (player.isInsideVehicle()) return;
        if (player.hasPotionEffect(PotionEffectType.BLINDNESS)) return;
        
        String blockName = player.getLocation().getBlock().getType().name();
        if (blockName.contains("WATER") || blockName.contains("LADDER") || blockName.contains("VINE") || blockName.contains("COBWEB")) return;
        
        boolean inAir = !player.isOnGround();
        double vDelta = data.getDeltaY();
        double fallDist = player.getFallDistance();

        boolean critical = fallDist > 0.0 && inAir && vDelta < -0.08;
        data.recordCombatHit(critical);

        if (critical) {
            double critRate = data.getCriticalRate();
            // Rate flags need more than 90% criticals over at least 25 attacks without lag, and at
            // 0.6 per hit it takes about eleven such hits from zero to pass 6.0.
            if (!data.isLagging() && data.getAttackCount() >= 25 && critRate > 0.9) {
                data.increaseBuffer("CriticalsRate", 0.6);
                if (data.getBuffer("CriticalsRate") > 6.0) {
                    plugin.handleFlag(player, "Criticals", String.format("abnormal-rate (rate=%.1f%%)", critRate * 100), null);
                    data.resetBuffer("CriticalsRate", 2.5);
                }
            } else {
                data.decreaseBuffer("CriticalsRate", 0.2);
            }
            return;
        }

        // A descent right after a real jump is excluded, meaning the previous deltaY was higher
        // and above 0.05 within 12 ticks of the jump. Only small hops with vertical motion between
        // -0.01 and 0.1 and fall distance under 0.15 count as mini-jumps.
        boolean hasJumpMod = data.getLastDeltaY() > vDelta && data.getLastDeltaY() > 0.05 && data.getTicksSinceJump() < 12;
        boolean miniJump = inAir && vDelta > -0.01 && vDelta < 0.1 && fallDist < 0.15 && !hasJumpMod;

        if (miniJump) {
            data.increaseBuffer("CriticalsAdv", 1.0);
            if (data.getBuffer("CriticalsAdv") > 5.0) {
                plugin.handleFlag(player, "Criticals", String.format("mini-jump (y=%.4f fall=%.4f)", vDelta, fallDist), null);
                data.resetBuffer("CriticalsAdv", 2.0);
            }
        } else {
            data.decreaseBuffer("CriticalsAdv", 0.2);
        }
    }
}
