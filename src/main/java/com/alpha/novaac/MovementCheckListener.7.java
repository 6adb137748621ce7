package com.alpha.novaac;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement checks keep named violation counters in PlayerData. Suspicious moves raise a counter,
 * clean or exempt moves decay it, and after handleFlag a counter is lowered rather than cleared.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;

    // ==========================================
    // MINECRAFT PHYSICS CONSTANTS
    // ==========================================
    private final DataStore dataStore;
    private static final double AIR_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;

    private static final int HISTORY_SIZE = 10;

    private static final long SHORT_WINDOW_MS = 2500;
    private static final long MEDIUM_WINDOW_MS = 4000;

    private final ConcurrentHashMap<String, Long> lastFlagTimes = new ConcurrentHashMap<>();

    private static final int MAX_SAMPLES = 8;

    private void checkExplosionFlight(Player player, PlayerData data, double dY, double dH, Location from, Location to, PlayerMoveEvent event, boolean isOnGround) {
        long now = System.currentTimeMillis();
        long lastExplosion = data.getLastExplosionTime();
        long sinceExplosion = now - lastExplosion;

        // Only moves in the air 1600 to 9000 ms after an explosion are judged. A last explosion
        // time of 0 gives an age far above 9000, so the check exits.
        if (isOnGround || sinceExplosion < 1600 || sinceExplosion > 9000) {
            data.decayViolation("ExplosionFly", 0.4);
            return;
        }

        if (data.isTeleporting()
            || data.hasViolations()
            || player.isInsideVehicle()
            || player.isGliding()
            || player.isFlying()
            || player.hasPotionEffect(PotionEffectType.LEVITATION)
            || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
            || player.isSwimming()
            || isInWaterFoliage(from)
            || isInWaterFoliage(to)
            || isCollidingWithSolid(from)
            || isCollidingWithSolid(to)
            || isClimbable(from)
            || isClimbable(to)
            || isNearSpecialBlock(from)
            || isNearSpecialBlock(to)) {
            data.decayViolation("ExplosionFly", 0.4);
            return;
        }

        boolean nearGroundEdge = hasSolidBelow(from)
            || hasSolidBelow(to)
            || isNearSolid(from.clone().add(0, -0.18, 0));

        // Short airtime exits with a smaller decay than the exemptions above.
        if (nearGroundEdge || data.getAirTicks() < 28) {
            data.decayViolation("ExplosionFly", 0.3);
            return;
        }

        int suspiciousHangSamples = 0;
        int softAscentSamples = 0;
        for (Vector vector : data.getRecentVectors()) {
            double horizontalSample = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vector.getY() > -0.095 && vector.getY() < 0.120) {
                suspiciousHangSamples++;
            }
            if (horizontalSample > 0.140 && horizontalSample < 0.700) {
                softAscentSamples++;
            }
            if (suspiciousHangSamples >= 6 && softAscentSamples >= 5) {
                break;
            }
        }

        // Besides the sample counts, the current move must itself hang: it may not fall by 0.06 or
        // more, and dH must lie between 0.160 and 0.750.
        boolean suspiciousHang = data.getAirTicks() > 40
            && dY > -0.06
            && dH > 0.160
            && dH < 0.750
            && suspiciousHangSamples >= 8
            && softAscentSamples >= 6;

        boolean veryLongSuspension = sinceExplosion > 3000
            && data.getAirTicks() > 36
            && dY > 0.040
            && data.getVelocityVector().getY() > -0.020
            && dH > 0.120;

        if (!suspiciousHang && !veryLongSuspension) {
            data.decayViolation("ExplosionFly", 0.25);
            return;
        }

        // gain ranges from 1.25 (age 1600 to 1800 ms, hang only) to 2.05. Ignoring decay, two
        // maximum moves cross 3.8, while minimum moves need four, since three give only 3.75.
        double gain = 1.25;
        if (veryLongSuspension) {
            gain += 0.35;
        }
        if (sinceExplosion > 1800) {
            gain += 0.45;
        }

        data.addViolation("ExplosionFly", gain);
        data.addViolation("Fly", 0.5);
        if (data.getViolation("ExplosionFly") >= 3.8) {
            plugin.handleFlag(player, "Fly",
                String.format("explosion-flight (y=%.4f h=%.3f air=%d age=%d)", dY, dH, data.getAirTicks(), sinceExplosion),
                event);
            // Resetting to 1.6 rather than 0 means one or two more qualifying moves flag again.
            data.setViolation("ExplosionFly", 1.6);
            data.setViolation("Fly", Math.max(data.getViolation("Fly"), 1.4));
        }
    }

    private void checkSpeed(Player player, PlayerData data, Vector motion, double dH,
                            Location from, Location to, boolean onGround, PlayerMoveEvent event) {

        boolean inLiquid = data.isLiquidExempt();
        long now = System.currentTimeMillis();
        // This flag turns off both the pre-gate below and the main check, so damage, teleport,
        // elytra and gliding give up to 5 s of unchecked horizontal movement.
        boolean temporaryMovementAuthority = player.isGliding()
            || now - data.getLastDamageTime() < 2500
            || now - data.getLastTeleportTime() < 4000
            || (data.getLastDamageMillis() > 0 && now - data.getLastDamageMillis() < 5000)
            || now - data.getLastElytraTime() < 5000;

        // BLATANT SPEED PRE-GATE:
        // early cap before the long physics chain.
        if (!inLiquid
            && !player.isInsideVehicle()
            && player.getVehicle() == null
            && !player.isSwimming()
            && !player.isGliding()
            && !player.isRiptiding()
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !data.isTeleporting()
            && now - data.getLastSwingTime() >= 5000
            && !temporaryMovementAuthority) {
            // Head room blocked at 1.8 or 2.0 blocks raises both pulse limits, since jumping
            // against a ceiling produces larger horizontal steps.
            boolean ceiling = isSolid2(to.clone().add(0, 2.0, 0))
                || isSolid2(to.clone().add(0, 1.8, 0));
            double groundPulse = ceiling ? 0.95 : 0.72;
            double airPulse = ceiling ? 0.85 : 0.58;
            boolean suppressed = data.hasRecentTeleport()
                || now - data.getLastLandTime() < 1800
                || now - data.getLastHitTime() < 1800
                || data.getGroundTicks() < 28
                || data.isBouncing()
                || now - data.getLastExplosionTime() < 2500;
            boolean strictEvidence = data.hasViolations()
                || data.getFallDistance() > 80.0
                || data.getPingEstimate() > 200;

            // The ground branch needs airTicks <= 1 and the air branch needs airTicks > 2, so a
            // move at exactly two air ticks only decays the pulse counter. The effective caps are
            // 0.90 on the ground (0.95 under a ceiling) and 0.75 in the air (0.85 under a
            // ceiling).
            if (!suppressed && !strictEvidence && dH > Math.max(groundPulse, 0.90) && data.getAirTicks() <= 1) {
                data.addViolation("BlatantSpeedPulse", 1.0);
                // Starting from zero with no decay, three pulses are needed (3.0 >= 2.5). The
                // reset to 0.5 means two further pulses flag again.
                if (data.getViolation("BlatantSpeedPulse") >= 2.5) {
                    double limit = Math.max(0.15, getMovementSpeed(player) * 1.3);
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT (h=%.3f max=%.3f ceiling=%b)", dH, limit, ceiling),
                        event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                    data.setViolation("SpeedSustained", Math.max(data.getViolation("SpeedSustained"), 12.0));
                    return;
                }
            } else if (!suppressed && !strictEvidence && dH > Math.max(airPulse, 0.75) && data.getAirTicks() > 2) {
                data.addViolation("BlatantSpeedPulse", 1.0);
                if (data.getViolation("BlatantSpeedPulse") >= 2.5) {
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT-AIR (h=%.3f air=%d ceiling=%b)", dH, data.getAirTicks(), ceiling),
                        event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                    data.setViolation("SpeedSustained", Math.max(data.getViolation("SpeedSustained"), 12.0));
                    return;
                }
            } else {
                data.decayViolation("BlatantSpeedPulse", 0.2);
            }
        }

        // Temporary recovery state: do not punish horizontal movement while it is ending.
        boolean recovering = now - data.getLastHitTime() < 1800
            || now - data.getLastLandTime() < 1600
            || data.getGroundTicks() < 28;
        // Recovery blocks the main check inside 1 to 25 air ticks. Outside that range it only lets
        // through moves with dH of 0.85 or more.
        boolean recoveryWindow = recovering
            && data.getAirTicks() > 0
            && data.getAirTicks() <= 25;

        // Only check if moving normally and legitimate movement conditions are met
        if (!data.isExemptFromMovement()
            && !player.isInsideVehicle()
            && player.getVehicle() == null
            && !player.isSwimming()
            && !player.isGliding()
            && !player.isRiptiding()
            && now - data.getLastFlightTime() >= 3000
            && !data.hasRecentTeleport()
            && !recoveryWindow
            && !(recovering && dH < 0.85)
            && now - data.getLastJumpTime() >= 1200
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !isCollidingWithSolid(to)
            && !isCollidingWithSolid(from)
            && now - data.getLastExplosionTime() >= 9000
            && !data.isBouncing()
            && now - data.getLastAttackTime() >= 1200
            && now - data.getLastPlaceTime() >= 900
            && !temporaryMovementAuthority
            && !(data.getAirTicks() > 5 && data.getViolation("Fly") > 0.1)
            && !(data.getAirTicks() > 4 && data.getViolation("AirJump") > 0.5)
            && !(data.getViolation("Fly") > 1.0)
            && now - data.getLastSwingTime() >= 5000) {
            double w = getMovementSpeed(player);
            boolean sprinting = player.isSprinting();
            // Vanilla-style accel/max calculation against real friction.
            float friction = getGroundFriction(from);
            double groundFacFrom = friction * (double) 0.91f;
            // The constant is 0.546 cubed, so on a block of friction 0.6 (groundFacFrom 0.546)
            // accel comes out equal to w. For a sprinting w of 0.13 that gives 0.13, before the
            // 1.30 sprint factor.
            double accel = w * (0.16277136 / (groundFacFrom * groundFacFrom * groundFacFrom));
            if (sprinting) {
                accel *= 1.30; // sprinting legitimately accelerates the ground path.
            }
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
                // Each Slowness level removes 15 percent, so amplifier 0 gives 0.85. Amplifier 6
                // or more would go negative, which the clamp below turns into 0.
                accel *= (1.0 - 0.15 * (amp + 1));
            }
            accel = Math.max(0, accel);

            // maxSpeed is only printed in the in-method BLATANT message and never compared
            // against. With w 0.1 and groundFacFrom 0.546 it is 0.13 / 0.454, about 0.286.
            double maxSpeed = (w * 1.30) / (1.0 - groundFacFrom);
            if (maxSpeed < 0.15) maxSpeed = 0.15; // terminal velocity safety clamp

            Vector v = data.getVelocityVector();
            double horizontalSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

            double baseHorSpeed = sprinting ? 0.2857671997172534 : 0.220;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                // Each Speed level adds 0.060, so Speed II (amplifier 1) adds 0.12.
                baseHorSpeed += (amp + 1) * 0.060;
            }
            // A movement speed above the default raises the base speed
            double defaultMovementSpeed = sprinting ? 0.13 : 0.10;
            if (w > defaultMovementSpeed) {
                // A non-sprinting w of 0.15 adds (0.15 - 0.10) * 3.5 = 0.175.
                baseHorSpeed += (w - defaultMovementSpeed) * 3.5;
            }

            // Cap on the ground and in the first air tick
            double dHThreshold = baseHorSpeed + (sprinting ? 0.22 : 0.12);
            // Cap for later air ticks
            double walkThreshold = baseHorSpeed * 1.22;
            // For a default sprint base of 0.2858 the two caps are 0.5058 (ground or first air
            // tick) and 0.3886 (later air ticks).
            if (sprinting) walkThreshold += 0.04;

            // -------------------------------------------------------
            // PREDICTION-BASED SPEED OVERSHOOT
            // Expected horizontal speed for this move.
            // -------------------------------------------------------
            double predictedNextSpeed;
            if (onGround && data.getAirTicks() <= 0) {
                double carry = Math.min(horizontalSpeed, baseHorSpeed * 1.08);
                double predictedGroundSpeed = carry * groundFacFrom + accel;
                predictedGroundSpeed = Math.min(predictedGroundSpeed, baseHorSpeed * 1.12);
                List<Long> history = data.getVelocityHistory();
                // This compares against the first history entry only. A velocity under 150 ms old
                // is passed on to widen the SpeedCalculator bound.
                boolean hasRecentVelocity = !history.isEmpty() && (System.currentTimeMillis() - history.get(0)) < 150;
                float friction2 = getGroundFriction(to);
                double groundFactor2 = friction2 * (double) 0.91f;
                // The prediction takes whichever is larger: the simple friction model, or the
                // SpeedCalculator bound capped at dHThreshold.
                predictedNextSpeed = Math.max(
                    predictedGroundSpeed,
                    Math.min(SpeedCalculator.maxSpeed(new SpeedParams(
                            carry,
                            groundFacFrom,
                            groundFactor2,
                            w,
                            sprinting,
                            hasRecentVelocity,
                            data.getSprintTicks() <= 1)),
                            dHThreshold)
                );
            } else {
                double currentLimit = data.getAirTicks() <= 1 ? dHThreshold : walkThreshold;
                double carry = Math.min(horizontalSpeed, currentLimit);
                // Example: a sprinting carry of 0.30 predicts 0.30 * 0.91 + 0.026, about 0.299,
                // before the limit is applied.
                predictedNextSpeed = carry * (double) 0.91f + (sprinting ? 0.026 : 0.02);
                // A sprint jump on its first air tick may add 0.20, but the result is still capped
                // by currentLimit.
                if (data.getAirTicks() <= 1 && sprinting && motion.getY() > 0) {
                    predictedNextSpeed += 0.20;
                }
                predictedNextSpeed = Math.min(predictedNextSpeed, currentLimit);
            }

            double speedTolerance = getSpeedLimit(data, inLiquid ? 0.14 : 0.045);
            // Potion-aware tolerance
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                speedTolerance += (amp + 1) * 0.040;
            }
            // Airborne bhop tolerance
            if (data.getAirTicks() > 0 && sprinting) {
                speedTolerance += 0.035;
            }
            // Fresh jump chain tolerance
            if (data.getAirTicks() > 2 && data.getAirTicks() <= 10) {
                speedTolerance += 0.025;
            }
            // Ceiling context
            boolean ceiling = isSolid2(to.clone().add(0, 2.0, 0))
                || isSolid2(to.clone().add(0, 1.8, 0))
                || isSolid2(to.clone().add(0, 2.1, 0));
            if (ceiling) {
                speedTolerance += 0.15;
                predictedNextSpeed += 0.08;
            }
            // The ground and the first air tick use dHThreshold, and later air ticks use
            // walkThreshold.
            double baseCapForFrame = data.getAirTicks() <= 1 ? dHThreshold : (data.getAirTicks() > 0 ? walkThreshold : baseHorSpeed * 1.18);
            if (now - data.getLastHitTime() < 2200
                || now - data.getLastLandTime() < 2000
                || data.getGroundTicks() < 32) {
                // During recovery the cap rises to at least walkThreshold + 0.32 and the tolerance
                // grows by 0.15.
                baseCapForFrame = Math.max(baseCapForFrame, walkThreshold + 0.32);
                speedTolerance += 0.15;
            }

            // Absolute cap check.
            if (dH > baseCapForFrame + speedTolerance && !inLiquid) {
                double absoluteExcess = dH - (baseCapForFrame + speedTolerance);
                
                // Minimum excess before it counts.
                if (absoluteExcess >= 0.035) {
                    // Small excess gets less weight than a large one
                    double gain = absoluteExcess < 0.08 ? 0.35 + (absoluteExcess * 2.0) : 0.7 + (absoluteExcess * 5.0);
                    // Example gains: an excess of 0.05 adds 0.45, and an excess of 0.10 adds 1.2.
                    data.addViolation("Speed", gain);
                    data.addViolation("SpeedSustained", absoluteExcess < 0.08 ? 0.6 : 1.3);
                    double alert = absoluteExcess < 0.08 ? 7.0 : 5.0;
                    if (data.getViolation("Speed") >= alert || 
                        data.getViolation("SpeedSustained") >= 8.0) {
                        plugin.handleFlag(player, "Speed",
                            String.format("absolute (h=%.3f cap=%.3f excess=%.3f air=%d)", dH, baseCapForFrame + speedTolerance, absoluteExcess, data.getAirTicks()),
                            event);
                        data.setViolation("Speed", 1.5);
                        data.setViolation("SpeedSustained", 3.0);
                    }
                }
            }

            // ─── BLATANT SPEED — single-frame raw velocity ───
            //
            // Pure velocity check: high dH on the ground or in the first air tick.
            double groundBlatantCeiling = ceiling ? 0.95 : 0.72;
            // The gain of 1.25 already exceeds 1.0, so one frame over the ceiling flags. The
            // method returns either way, so the prediction checks below never see this frame.
            if (dH > groundBlatantCeiling && !inLiquid && data.getAirTicks() <= 1) {
                data.addViolation("BlatantSpeedPulse", 1.25);
                if (data.getViolation("BlatantSpeedPulse") >= 1.0) {
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT (h=%.3f max=%.3f ceiling=%b)",
                            dH, maxSpeed, ceiling), event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                }
                return;
            }

            // ─── SLOW FLY — high velocity while airborne ───
            double airBlatantCeiling = ceiling ? 0.85 : 0.58;
            // Reported as Fly when air-jump or elytra-like evidence exists.
            boolean hasAirJumpEvidence = isAirJumpSuspect(data, motion);
            boolean hasElytra = data.getAirTicks() > 10 && dH > 0.66 && motion.getY() > -0.08;
            boolean noRecentAirSource = !data.isBouncing()
                && System.currentTimeMillis() - data.getLastExplosionTime() >= 5_000
                && System.currentTimeMillis() - data.getLastLandTime() >= 3_000;

            // Like the ground case, a single airborne frame over the ceiling flags and the method
            // returns. It is reported as Fly only when air-jump or elytra-like evidence is
            // present.
            if (dH > airBlatantCeiling && data.getAirTicks() > 2 && !inLiquid && noRecentAirSource) {
                data.addViolation("BlatantSpeedPulse", 1.25);
                if (data.getViolation("BlatantSpeedPulse") >= 1.0) {
                    String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                    plugin.handleFlag(player, flaggedCheck,
                        String.format("BLATANT-AIR (h=%.3f air=%d ceiling=%b)",
                            dH, data.getAirTicks(), ceiling), event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                }
                return;
            }
            // Slow decay of the pulse counter.
            data.decayViolation("BlatantSpeedPulse", 0.08);

            // ─── PREDICTION-BASED SPEED — overshoot detector ───
            if (dH > predictedNextSpeed + speedTolerance) {
                data.addViolation("SpeedSustained", 1.25);
                // After the first conversion the counter sits at 8.0, so every fourth further
                // overshoot (8 + 4 * 1.25 = 13) adds one more Speed point.
                if (data.getViolation("SpeedSustained") > 12) {
                    data.addViolation("Speed", 1.0);
                    data.setViolation("SpeedSustained", 8.0);
                }
            } else {
                data.decayViolation("SpeedSustained", 0.5);
            }

            // Overshoot gate with extra slack.
            double gate = predictedNextSpeed + (speedTolerance + 0.050);
            // Typical sprint-jump steps fall between 0.20 and 0.42. They get extra slack and a
            // higher alert threshold.
            boolean bhopBand = !inLiquid && dH <= 0.42 && dH >= 0.20;

            if (dH > gate) {
                double dExcess = dH - gate;
                boolean sustainedHit = dExcess < 0.035 && !bhopBand;
                boolean bhopHit = bhopBand && dExcess < 0.06;
                // An overshoot just past the gate returns early. This decays Speed and skips the
                // alert check below.
                if (sustainedHit || bhopHit) {
                    // Overshoot too small to count
                    data.decayViolation("Speed", 0.35);
                    data.decayViolation("SpeedSoft", 0.2);
                    return;
                }
                boolean highSpeedGate = data.getAirTicks() <= 1 && dH > 1.0;
                double blatantSpikeGate = 0.22;
                // Outliers count only for a player with no other violations, and they return
                // before the soft and hard gains are applied.
                boolean outlier = dExcess > blatantSpikeGate && !inLiquid && !data.hasViolations()
                    && (hasAirJumpEvidence || hasElytra || highSpeedGate);

                if (outlier) {
                    data.addViolation("BlatantSpeedPulse", 0.7);
                    if (data.getViolation("BlatantSpeedPulse") > 2.8) {
                        String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                        plugin.handleFlag(player, flaggedCheck,
                            String.format("BLATANT (h=%.3f exp=%.3f)", dH, gate), event);
                        data.setViolation("Speed", 0);
                        data.setViolation("BlatantSpeedPulse", 0.5);
                    }
                    return;
                }

                boolean sustained = data.getViolation("SpeedSustained") > 7.0;
                boolean persistentBurst = data.getSpeedStreak() > 14 && dExcess > 0.05;
                boolean useSoft = !inLiquid && dH < 0.6 && dExcess < 0.12 && !sustained && !persistentBurst;

                boolean safetyShield = !inLiquid && dH < 0.6 && !sustained
                    && (data.getAirTicks() > 0 && data.getAirTicks() <= 14
                        || bhopBand
                        || hasClimbParity(player, from, to, motion)
                        || isNearSpecialBlock(to) || isNearSpecialBlock(from)
                        || data.isStuck()
                        || now - data.getLastHitTime() < 2000
                        || data.getSpeedStreak() >= 2);

                // Reaching this branch with bhopBand set is impossible. A bhop move with an excess
                // of at least 0.06 therefore takes the soft path.
                if (!useSoft && !bhopBand) {
                    data.decayViolation("SpeedSoft", 0.15);
                    double softGain = inLiquid ? 1.0 : 0.45 + dExcess * 3.5;
                    if (persistentBurst && dExcess > 0.04) softGain *= 1.25;
                    if (safetyShield) softGain *= 0.40;
                    if (!inLiquid && data.getAirTicks() > 0 && data.getAirTicks() <= 14 && dH < 0.60) softGain *= 0.55;
                    if (!inLiquid && dExcess > 0.10) softGain += 0.15;
                    // Under the shield each move adds at most 0.4, so reaching the shielded
                    // threshold of 10.0 takes at least 25 moves.
                    if (safetyShield) softGain = Math.min(softGain, 0.4);
                    data.addViolation("Speed", softGain);
                } else {
                    data.addViolation("SpeedSoft", Math.min(0.35, 0.08 + dExcess * 1.2));
                    data.addViolation("Speed", Math.min(0.45, 0.10 + dExcess * 1.5));
                }

                double alertThreshold = safetyShield || bhopBand ? 10.0 : 6.5;
                if (data.getViolation("Speed") >= alertThreshold) {
                    String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                    plugin.handleFlag(player, flaggedCheck,
                        String.format("%.3f > %.3f", dH, gate), event);
                    // Both thresholds times 0.25 (2.5 and 1.625) exceed 1.2, so Speed always
                    // restarts at 1.2 after an alert.
                    data.setViolation("Speed", Math.min(1.2, alertThreshold * 0.25));
                }
            } else {
                // A high sustained counter slows the Speed decay, so repeated overshoots are not
                // forgotten quickly.
                double decay = data.getViolation("SpeedSustained") > 5.0 ? 0.2 : 0.5;
                data.decayViolation("Speed", decay);
                data.decayViolation("SpeedSoft", 0.4);
            }
        } else {
            // Exempt movement: speed counters decay.
            data.decayViolation("Speed", 0.25);
            data.decayViolation("BlatantSpeedPulse", 0.6);
            data.decayViolation("SpeedSustained", 0.6);
        }
    }

    // ==========================================
    // HELPERS
    // ==========================================

    private boolean isAirJumpSuspect(PlayerData data, Vector motion) {
        // This needs a sharp rise after a flat or falling previous tick late in the air, plus an
        // existing AirJump violation above 0.5.
        return data.getAirTicks() > 6
            && motion.getY() > 0.16
            && data.getLastDeltaY() < 0.08
            && motion.getY() > data.getLastDeltaY() + 0.06
            && data.getViolation("AirJump") > 0.5;
    }

}
