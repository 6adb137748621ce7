/*
 * Scores a player's combat against a target from the rotation, attack-timing and target-position
 * history kept in PlayerData. analyzeAimAssist is the aim entry point. It passes only when
 * isReliableAimWindow agrees and at least 30 rotations exist, then runs the smoothing, snap,
 * silent-aim, prediction and criticals analyses in that order. analyzeKillaura and
 * analyzeCriticals are also public. Each analysis raises a per-player counter or named buffer,
 * alerts through the plugin past a threshold, then lowers it to a mid value rather than zero, so
 * repeated behaviour alerts again sooner.
 */
package com.alpha.novaac.combat;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.PositionSnapshot;
import com.alpha.novaac.util.MathUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CombatEngineV2 {

    private final Main plugin;

    public CombatEngineV2(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Master method for aim evaluation.
     * Runs the individual aim analyses on the recent rotation history.
     */
    public void analyzeAimAssist(Player player, PlayerData data, Entity target) {
        if (target == null || !(target instanceof LivingEntity))
            return;

        // 1. Reliability Filter
        if (!isReliableAimWindow(player, data))
            return;

        Deque<PlayerData.RotationData> history = data.getRotationHistory();
        // Thirty samples give at least 29 consecutive deltas, so the 24-delta floor in
        // analyzeSmoothing is always met once this passes.
        if (history.size() < 30)
            return;

        // Copied into a list so the analyses can index consecutive pairs (i, i+1).
        List<PlayerData.RotationData> rotations = new ArrayList<>(history);

        // 2. Smoothing Analysis
        analyzeSmoothing(player, data, rotations);

        // 3. Snap Aim Analysis
        analyzeSnaps(player, data, rotations);

        // 4. Silent Aim Heuristic
        analyzeSilentAim(player, data, target);

        // 5. Predictive Locking
        analyzePrediction(player, data, target);

        // 6. Criticals
        analyzeCriticals(player, data, target);
    }

    private void analyzeSmoothing(Player player, PlayerData data, List<PlayerData.RotationData> rotations) {
        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();

        for (int i = 0; i < rotations.size() - 1; i++) {
            // Normalizing makes a turn across the ±180 seam count as small. Example: 179 - (-179)
            // = 358 becomes -2, and its absolute value is 2.
            yawDeltas.add((double) Math.abs(normalizeYaw(rotations.get(i).yaw - rotations.get(i + 1).yaw)));
            pitchDeltas.add((double) Math.abs(rotations.get(i).pitch - rotations.get(i + 1).pitch));
        }

        double yVar = calculateVariance(yawDeltas);
        double pVar = calculateVariance(pitchDeltas);
        double yMean = yawDeltas.stream().mapToDouble(d -> d).average().orElse(0.0);

        // Highly consistent variance with non-zero velocity
        if (yVar < 0.012 && pVar < 0.008 && yMean > 0.35 && yawDeltas.size() >= 24) {
            data.setSmoothAimViolations(data.getSmoothAimViolations() + 1);
            if (data.getSmoothAimViolations() > 10) {
                plugin.sendAlert(player, "AimAssist",
                        String.format("smoothing-type-A (yVar=%.4f yMean=%.2f)", yVar, yMean), null);
                // Resetting to 5 means six more flagged windows trigger the next alert.
                data.setSmoothAimViolations(5);
            }
        } else {
            // Smoothing is clean, decay violations
            if (System.currentTimeMillis() - data.getLastSmoothViolation() > 5000) {
                // Clean windows lower the counter by one, but only after more than 5000 ms since
                // the stored last-violation time.
                data.setSmoothAimViolations(Math.max(0, data.getSmoothAimViolations() - 1));
            }
        }
    }

    private void analyzeSnaps(Player player, PlayerData data, List<PlayerData.RotationData> rotations) {
        int plausibleSnaps = 0;
        for (int i = 0; i < rotations.size() - 1; i++) {
            // dt is earlier index minus later index. Only positive gaps count, so equal timestamps
            // or pairs in the opposite order are skipped.
            long dt = rotations.get(i).timestamp - rotations.get(i + 1).timestamp;
            // Yaw and pitch deltas are combined as a Euclidean distance. Example: 12° yaw and 9°
            // pitch give exactly 15, which is not over 15 and so does not count.
            double angleChange = Math
                    .sqrt(Math.pow(normalizeYaw(rotations.get(i).yaw - rotations.get(i + 1).yaw), 2) +
                            Math.pow(rotations.get(i).pitch - rotations.get(i + 1).pitch, 2));

            // Turning 15+ degrees in < 100ms is suspicious
            if (dt > 0 && dt < 100 && angleChange > 15.0) {
                plausibleSnaps++;
            }
        }

        if (plausibleSnaps >= 10) {
            data.setSnapAimViolations(data.getSnapAimViolations() + 1);
            if (data.getSnapAimViolations() > 8) {
                plugin.sendAlert(player, "AimAssist", "inhuman-corrections (snaps=" + plausibleSnaps + ")", null);
                data.setSnapAimViolations(4);
            }
        } else {
            if (System.currentTimeMillis() - data.getLastSnapViolation() > 6400) {
                data.setSnapAimViolations(Math.max(0, data.getSnapAimViolations() - 1));
            }
        }
    }

    private void analyzeSilentAim(Player player, PlayerData data, Entity target) {
        // Lag, mobile clients and ping over 150 make the look direction at hit time unreliable.
        if (data.isLagSpiking() || data.isMobile() || data.getPing() > 150)
            return;

        Location eyeLoc = player.getEyeLocation();
        Vector lookDir = eyeLoc.getDirection().normalize();
        // Aims at the target's mid-height. The dot product is clamped to [-1, 1] so rounding
        // cannot push acos outside its domain.
        Vector toTarget = target.getLocation().clone().add(0, target.getHeight() * 0.5, 0).toVector()
                .subtract(eyeLoc.toVector()).normalize();
        double dot = lookDir.dot(toTarget);
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));

        // Stored on every hit, including in-view ones, so the count below reflects the recent mix.
        data.addAttackAngle(angle);

        // Repeated hits far outside the look direction
        if (angle > 55.0) {
            // The count covers every stored angle, including this one, and at least six must
            // exceed 55°.
            long offAngleHits = data.getRecentAttackAngles().stream().filter(a -> a > 55.0).count();
            if (offAngleHits >= 6) {
                // Each match adds 2.5, so from zero the fourth match (10) crosses 8. After the
                // reset to 4, two more matches alert again.
                data.incrementBuffer("KillAuraSilent", 2.5);
                if (data.getBuffer("KillAuraSilent") >= 8.0) {
                    plugin.sendAlert(player, "KillAura",
                            String.format("silent-aim (angle=%.1f count=%d)", angle, offAngleHits), null);
                    data.setBuffer("KillAuraSilent", 4.0);
                }
            }
        }
    }

    private void analyzePrediction(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity))
            return;

        List<PositionSnapshot> history = data.getEntityPositionHistory(target.getEntityId());
        if (history.size() < 4)
            return;

        // Index 0 is used as the newest snapshot and index 1 as the one before it.
        PositionSnapshot curr = history.get(0);
        PositionSnapshot prev = history.get(1);
        long dtMs = curr.getTimestamp() - prev.getTimestamp();
        if (dtMs <= 0 || dtMs > 150)
            return;

        double dx = curr.getPosX() - prev.getPosX();
        double dy = curr.getPosY() - prev.getPosY();
        double dz = curr.getPosZ() - prev.getPosZ();
        // Scales the displacement to a 50 ms step. Example: 0.3 blocks moved over 100 ms gives
        // scale 0.5, so 0.15 blocks per step.
        double scale = 50.0 / dtMs;
        Vector velocity = new Vector(dx * scale, dy * scale, dz * scale);

        // Under 0.05 blocks per step the target is effectively still, and the predicted and actual
        // points would coincide.
        if (velocity.length() < 0.05)
            return;

        Location eyeLoc = player.getEyeLocation();
        Vector lookDir = eyeLoc.getDirection().normalize();

        Location predictedLoc = curr.toLocation(player.getWorld()).clone().add(velocity);
        Vector toPred = predictedLoc.toVector().subtract(eyeLoc.toVector()).normalize();
        double predAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, lookDir.dot(toPred)))));

        Vector toActual = curr.toLocation(player.getWorld()).toVector().subtract(eyeLoc.toVector()).normalize();
        double actualAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, lookDir.dot(toActual)))));

        // EWMA
        double predScore = Math.max(0, 1.0 - (predAngle / 10.0));
        data.setPredAccuracyEwma(0.1 * predScore + 0.9 * data.getPredAccuracyEwma());

        // Sustained high prediction accuracy
        if (data.getPredAccuracyEwma() > 0.94 && data.getTotalCombatHits() > 15) {
            data.incrementBuffer("CombatPredictionEWMA", 1.0);
            if (data.getBuffer("CombatPredictionEWMA") > 8.0) {
                plugin.sendAlert(player, "AimAssist",
                        String.format("consistent-prediction (accuracy=%.2f%%)", data.getPredAccuracyEwma() * 100), null);
                data.setBuffer("CombatPredictionEWMA", 4.0);
            }
        }

        // Clamping the distance to at least 1 caps the distance term at atan2(0.4, 1) ≈ 21.8°.
        double playerDist = Math.max(1.0, eyeLoc.distance(curr.toLocation(player.getWorld())));
        // Tolerance: 12 degrees + distance component + ping penalty
        double acceptedDelta = Math.toDegrees(Math.atan2(0.4, playerDist)) + 12.0;
        double pingPenalty = Math.max(0, (data.getPing() - 30) * 0.002);
        acceptedDelta += (pingPenalty * 50.0);

        // Looking within 1.5° of where the target will be while the current position is outside
        // the tolerance means the player leads the target.
        if (predAngle < 1.5 && actualAngle > acceptedDelta) {
            data.setPredictionAimViolations(data.getPredictionAimViolations() + 1);
            if (data.getPredictionAimViolations() > 10) {
                if (plugin.getEventLogger().shouldAlert(player, data, "AimAssist")) {
                    plugin.sendAlert(player, "AimAssist",
                            String.format("predictive-lock (pred=%.1f act=%.1f tol=%.1f)", predAngle, actualAngle,
                                    acceptedDelta),
                            null);
                }
                // The counter is reset even when the event logger withholds the alert.
                data.setPredictionAimViolations(5);
            }
        } else {
            // Unlike the smoothing and snap counters, this one drops on every non-matching sample
            // with no time wait.
            data.setPredictionAimViolations(Math.max(0, data.getPredictionAimViolations() - 1));
        }
    }

    /**
     * All gates must hold: ping at most 120, ping variance at most 40, at least 10 attack
     * intervals, at least 16 hits, and an attack within the last 800 ms.
     */
    private boolean isReliableAimWindow(Player player, PlayerData data) {
        if (data.isLagSpiking() || data.isMobile())
            return false;
        if (data.getPing() > 120 || data.getPingVariance() > 40.0)
            return false;
        if (data.getRecentAttackIntervals().size() < 10)
            return false;
        if (data.getTotalCombatHits() < 16)
            return false;
        if (System.currentTimeMillis() - data.getLastAttackTime() > 800)
            return false;
        return true;
    }

    public void analyzeKillaura(Player player, PlayerData data, Entity target) {
        if (target == null)
            return;
        if (data.isLagSpiking() || data.isMobile())
            return;
        if (data.getTotalCombatHits() < 8)
            return;

        if (player.isSprinting()) {
            // Only horizontal directions are compared. A dot product under -0.75 means the target
            // is more than about 139° from where the sprinting player faces.
            Vector playerDir = player.getLocation().getDirection().setY(0).normalize();
            Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0)
                    .normalize();
            double dot = playerDir.dot(toTarget);

            if (dot < -0.75) {
                long ping = data.getPing();
                if (ping < 150) {
                    data.incrementBuffer("KillAuraBackwards", 2.0);
                    if (data.getBuffer("KillAuraBackwards") >= 7.0) {
                        plugin.sendAlert(player, "KillAura",
                                String.format("backwards-sprint-hit (dot=%.2f)", dot), null);
                        data.setBuffer("KillAuraBackwards", 3.5);
                    }
                }
            }
        }

        List<Long> intervals = data.getRecentAttackIntervals();
        if (intervals.size() >= 8) {
            // Population standard deviation (divided by n). Eight or more intervals averaging
            // under 120 ms with under 4 ms spread match clicking on a fixed timer.
            double mean = intervals.stream().mapToLong(l -> l).average().orElse(0.0);
            double variance = 0;
            for (long interval : intervals) {
                variance += Math.pow(interval - mean, 2);
            }
            variance /= intervals.size();
            double stdDev = Math.sqrt(variance);

            if (stdDev < 4.0 && mean < 120.0) {
                data.incrementBuffer("KillAuraTiming", 2.0);
                if (data.getBuffer("KillAuraTiming") >= 10.0) {
                    if (plugin.getEventLogger().shouldAlert(player, data, "KillAura")) {
                        plugin.sendAlert(player, "KillAura", String.format("consistent-timing (stdDev=%.2f avg=%.1f)",
                                stdDev, mean), null);
                    }
                    data.setBuffer("KillAuraTiming", 5.0);
                }
            } else {
                // Irregular or slower timing lowers the buffer by 0.5 per call.
                data.decrementBuffer("KillAuraTiming", 0.5);
            }
        }
    }

    public void analyzeCriticals(Player player, PlayerData data, Entity target) {
        if (target == null)
            return;
        boolean isCrit = player.getFallDistance() > 0.0f && !player.isOnGround()
                && !player.isInsideVehicle() && !player.hasPotionEffect(PotionEffectType.BLINDNESS)
                && player.getVelocity().getY() < 0;

        // Every hit is recorded, crit or not, before the block-type exit below, so the crit rate
        // also counts hits that exit there.
        data.recordCombatHit(isCrit);

        if (isCrit) {
            double lastYMotion = data.getLastYMotion();
            double fallDist = player.getFallDistance();
            org.bukkit.block.Block inBlock = player.getLocation().getBlock();
            String inBlockName = inBlock.getType().name();
            // Substring matching makes any material whose name contains one of these words end the
            // check.
            if (inBlockName.contains("WATER") || inBlockName.contains("LADDER") ||
                    inBlockName.contains("VINE") || inBlockName.contains("COBWEB")) {
                return;
            }

            double rate = data.getCriticalRateCombat();
            // This alert has no buffer, so it fires on every crit hit while the rate stays above
            // 92% after 15 hits.
            if (data.getTotalCombatHits() >= 15 && rate > 0.92) {
                plugin.sendAlert(player, "Criticals",
                        String.format("abnormal-rate (rate=%.1f%%)", rate * 100.0), null);
            }

            // Mini-jump critical check
            if (lastYMotion > -0.01 && lastYMotion < 0.10 && fallDist < 0.15) {
                if (!player.isOnGround()) {
                    data.incrementBuffer("CriticalsAdv", 1.0);
                    if (data.getBuffer("CriticalsAdv") > 5.0) {
                        plugin.sendAlert(player, "Criticals", String.format("mini-jump (y=%.4f fall=%.4f)", lastYMotion, fallDist), null);
                        data.setBuffer("CriticalsAdv", 2.0);
                    }
                }
            } else {
                data.decrementBuffer("CriticalsAdv", 0.2);
            }
        }
    }

    private double calculateVariance(List<Double> values) {
        // Fewer than two values give 0.0, which would pass the smoothing thresholds, but
        // analyzeSmoothing also requires at least 24 deltas.
        if (values.size() < 2)
            return 0.0;
        return MathUtil.variance(values);
    }

    private float normalizeYaw(float yaw) {
        // Brings any angle into [-180, 180] by whole turns. Example: 540 becomes 180, and -200
        // becomes 160.
        while (yaw > 180)
            yaw -= 360;
        while (yaw < -180)
            yaw += 360;
        return yaw;
    }
}
