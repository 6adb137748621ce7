package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Bukkit listener that runs the movement checks. Per-player state is kept in concurrent maps keyed
 * by player UUID.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;
    /**
     * These float literals are widened to double, so the fields hold the float value and not
     * exactly 0.98 or 0.42.
     */
    private static final double AIR_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;
    private static final int HISTORY_SIZE = 10;
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long MEDIUM_WINDOW_MS = 4000L;
    private static final long ELYTRA_GRACE_MS = 5000L;

    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<double[]>> jumpTrackers = new ConcurrentHashMap<UUID, ConcurrentLinkedDeque<double[]>>();
    /**
     * Per player, holds the last view yaw and movement yaw as a two-element array, used by the
     * omni-rotational sprint check.
     */
    private final ConcurrentHashMap<UUID, double[]> blinkStates = new ConcurrentHashMap<UUID, double[]>();
    /**
     * Per player, holds up to 40 turning/locked samples as {turning, locked}, each 1.0 or 0.0. A
     * deque is only touched from the move handling of its own player.
     */
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> lastFlagTimes = new ConcurrentHashMap<UUID, ArrayDeque<double[]>>();
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<Double>> airTrackers = new ConcurrentHashMap<UUID, ConcurrentLinkedDeque<Double>>();
    private final ConcurrentHashMap<UUID, Map<String, double[]>> biasStates = new ConcurrentHashMap<UUID, Map<String, double[]>>();
    private final ConcurrentHashMap<UUID, Long> consumeTimes = new ConcurrentHashMap<UUID, Long>();

    private static final int MAX_HISTORY = 2048;
    private static final int MAX_SAMPLES = 8;
    private static final double SPEED_BASE = 0.31;
    private static final double SPEED_STEP = 0.25;
    private static final double MAX_Y_DELTA = 0.405;
    private static final double JUMP_THRESHOLD = 0.38;
    private static final int BOOST_TICKS = 40;

    // -----------------------------------------------------------------------
    // FLY CHECKS
    // -----------------------------------------------------------------------

    private void checkGroundSpoof(Player player, PlayerData data,
                                         Location from, Location to, Vector delta,
                                         org.bukkit.event.player.PlayerMoveEvent event, boolean ignorePrediction) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || data.hasRecentVelocity()
                || data.hasActiveViolations()
                || player.isGliding()) return;

        boolean inVehicle = hasBoatSupport(player, from)
                || hasBoatSupport(player, to)
                || hasEntitySupport(player, from)
                || hasEntitySupport(player, to);
        // Vehicle support, or fewer than 20 ticks since the last teleport, clears GroundSpoof.
        // Vehicle support also records the tick.
        if (inVehicle || (data.currentTick() - data.lastTeleportTick()) < 20) {
            if (inVehicle) data.setLastVehicleTick(data.currentTick());
            data.reduceViolation("GroundSpoof", 0.0);
            data.decayViolation("AirWalk", 0.8);
            return;
        }

        if (isNearRecentTeleport(player, data, from)) {
            data.decayViolation("GroundSpoof", 1.0);
            data.decayViolation("AirWalk", 0.6);
            return;
        }

        boolean clientOnGround = data.isGrounded();
        boolean nearGround = isCollidingWithBox(data, from)
                || isCollidingWithBox(data, to)
                || hasSolidBelow(from)
                || isNearSolid(from.clone().add(0, -0.1, 0))
                || data.hasPendingBuffer();
        // A client that does not claim ground cannot be spoofing it, so only decay applies.
        if (!clientOnGround) {
            data.decayViolation("GroundSpoof", 0.3);
            return;
        }
        if (nearGround) {
            data.decayViolation("GroundSpoof", 0.5);
            return;
        }
        if (isOnGround(data, from, to)) {
            data.decayViolation("GroundSpoof", 0.8);
            return;
        }

        double currentVY = delta.getY();
        double horizontalSpeed = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        boolean nearSpecial = isNearSpecialBlock(from) || isNearSpecialBlock(to);
        // Amplifier 2 or higher, that is Speed III and above, exempts the rise, air-walk and
        // static cases.
        boolean hasSpeedBoost = player.hasPotionEffect(PotionEffectType.SPEED)
                && player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() >= 2;
        int frozenCount = countLowVelocitySamples(data, 0.035, 8);
        // Five or more samples from countLowVelocitySamples(0.035, 8) count as a frozen vertical
        // position.
        boolean likelyFrozen = frozenCount >= 5;
        boolean recentRecovery = (System.currentTimeMillis() - data.lastRecoverTime()) < 1200L;
        boolean belowSolid = isCollidingWithBox(data, from.clone().add(0, -0.45, 0))
                || isCollidingWithBox(data, to.clone().add(0, -0.45, 0));
        boolean stuck = isSprintStuck(player, to, from, delta);
        boolean collidedVertically = isOnGround(data, from, to);
        // This is the vanilla airborne step applied to the last vertical speed. For example, a
        // last speed of 0.42 gives (0.42 - 0.08) * 0.98 = 0.3332.
        double expectedRisingY = (data.verticalVelocity() - GRAVITY) * AIR_DRAG;
        boolean followsJumpCurve = currentVY > 0.0
                && data.verticalVelocity() > currentVY
                && Math.abs(currentVY - expectedRisingY) < 0.035;
        double maxJumpY = 0.42;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int boostLevel = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            maxJumpY = 0.42 + (0.1 * boostLevel);
        }
        // A rise at jump strength while the previous vertical speed was near zero, which looks
        // like a fresh jump. With Jump Boost amplifier 1, maxJumpY is 0.62, so the window is 0.38
        // < y <= 0.65.
        boolean isJumpPulse = currentVY > 0.38
                && currentVY <= maxJumpY + 0.03
                && Math.abs(data.verticalVelocity()) < 0.05;
        // Counts as grounded with any ground tick or at most two air ticks. A jump pulse in that
        // state is not scored as a rise.
        boolean recentlyGrounded = data.groundTicks() > 0 || data.airTickCount() <= 2;
        // A fresh-jump shape is only suspicious while the client claims ground after four or more
        // air ticks and neither grounded counter shows real contact.
        boolean isPersistentPulse = isJumpPulse && clientOnGround
                && data.airTickCount() >= 4 && !recentlyGrounded;
        boolean isAirWalking = Math.abs(currentVY) < 0.035
                && horizontalSpeed > 0.09
                && data.airTickCount() > 7
                && data.stableGroundTicks() > 7
                && likelyFrozen
                && !nearSpecial
                && !hasSpeedBoost
                && !recentRecovery
                && !belowSolid
                && !collidedVertically;

        // The pulse case must run before the rising case below. A pulse also has positive vertical
        // speed, so it would otherwise be scored as a plain rise.
        if (isPersistentPulse) {
            data.addViolation("GroundSpoof", 2.2);
            long now = System.currentTimeMillis();
            data.recordHit("groundspoof-pulse", 1.0, now);
            int pulseHits = data.countHits("groundspoof-pulse", now, 8000L);

            if (pulseHits >= 3 || data.getCheckLevel("GroundSpoof") >= 4.5) {
                plugin.handleFlag(player, "Fly", String.format("ground-spoof-pulse (y=%.3f hits=%d air=%d)",
                        currentVY, pulseHits, data.airTickCount()), event);
                data.reduceViolation("GroundSpoof", 2.0);
            }
            return;
        }

        // Every path through this branch returns. The air-walk and static checks below therefore
        // only ever see moves with zero or falling vertical speed.
        if (currentVY > 0.0 && !data.hasRecentTeleport()) {
            if (!followsJumpCurve && !nearSpecial && !hasSpeedBoost && !recentRecovery && !stuck
                    && !collidedVertically && (!isJumpPulse || !recentlyGrounded)) {
                data.addViolation("GroundSpoof", 2.0);
                long now = System.currentTimeMillis();
                data.recordHit("groundspoof-rise", 1.0, now);
                int recentHits = data.countHits("groundspoof-rise", now, 12000L);

                if (recentHits >= 3) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof-repeat (y=%.3f hits=%d/12s)",
                            delta.getY(), recentHits), event);
                    data.reduceViolation("GroundSpoof", 2.0);
                } else if (data.getCheckLevel("GroundSpoof") >= 4.0) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof+ (y=%.3f)", delta.getY()), event);
                    data.reduceViolation("GroundSpoof", 2.0);
                }
                return;
            }
            data.decayViolation("GroundSpoof", 0.8);
            return;
        }

        if (isAirWalking) {
            data.addViolation("GroundSpoof", 1.8);
            if (data.getCheckLevel("GroundSpoof") >= 3.2) {
                plugin.handleFlag(player, "Fly", String.format("air-walk-ground-spoof (h=%.3f air=%d)",
                        horizontalSpeed, data.airTickCount()), event);
                data.reduceViolation("GroundSpoof", 1.4);
            }
            return;
        }

        // Exactly zero vertical movement while claiming ground, after more than two air ticks,
        // with nothing below or near to explain it.
        if (Math.abs(currentVY) < 0.001 && data.airTickCount() > 2 && data.stableGroundTicks() > 2) {
            if (!collidedVertically && !nearSpecial && !hasSpeedBoost && !recentRecovery && !belowSolid) {
                data.addViolation("GroundSpoof", 2.0);
                if (data.getCheckLevel("GroundSpoof") > 4.0) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof-static (air=%d)", data.airTickCount()), event);
                    data.reduceViolation("GroundSpoof", 2.5);
                }
            } else {
                data.decayViolation("GroundSpoof", 0.5);
            }
        } else {
            data.decayViolation("GroundSpoof", 0.2);
        }
    }

    // -----------------------------------------------------------------------
    // PHASE CHECKS
    // -----------------------------------------------------------------------

    private void checkPhase(Player player, PlayerData data,
                                    Location from, Location to, Vector delta,
                                    org.bukkit.event.player.PlayerMoveEvent event, boolean ignorePrediction) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || data.hasActiveViolations()
                || data.hasRecentVelocity()) return;

        double dist = Math.sqrt(delta.getX() * delta.getX() + delta.getY() * delta.getY() + delta.getZ() * delta.getZ());
        if (dist > 3.0) return;
        // The phase check only judges ground moves with a small vertical delta, away from special
        // blocks and solid footing. Everything else only decays.
        if (data.airTickCount() > 0
                || Math.abs(delta.getY()) > GRAVITY
                || isNearSpecialBlock(to)
                || isNearSpecialBlock(from)
                || hasSolidBelow(to)
                || hasSolidBelow(from)) {
            data.decayViolation("Phase", 0.35);
            return;
        }

        // Only one point, halfway along the move, is tested against a 0.18 box. Moves shorter than
        // 0.18 skip this test and are left to the creeping test below.
        if (dist >= 0.18) {
            Location mid = from.clone().add(delta.getX() * 0.5, delta.getY() * 0.5, delta.getZ() * 0.5);
            if (hasSolidInBox(mid, 0.18)) {
                if (!isClimbable(mid) && !isInWaterFoliage(mid)) {
                    boolean fromSafe = !isNearSolid(from);
                    boolean toSolid = isNearSolid(to);

                    if (fromSafe && toSolid) {
                        data.addViolation("Phase", 1.2);
                        if (data.getCheckLevel("Phase") >= 4.0) {
                            plugin.handleFlag(player, "Phase", String.format("through-block (dist=%.2f)", dist), event);
                            data.reduceViolation("Phase", 1.5);
                        }
                        return;
                    }
                }
            }
        }

        // Covers tiny steps, under 0.1 blocks, that end inside a solid block after starting clear
        // of one.
        if (dist > 0.001 && dist < 0.1) {
            boolean destIsSolid = isNearSolid(to);
            boolean destIsClimb = isClimbable(to);
            boolean inWaterFoliage = isInWaterFoliage(to);
            boolean originWasSafe = !isNearSolid(from);

            if (destIsSolid && !destIsClimb && !inWaterFoliage && originWasSafe) {
                data.addViolation("Phase", 1.5);
                if (data.getCheckLevel("Phase") > 4.0) {
                    plugin.handleFlag(player, "Phase", String.format("incremental (dist=%.3f)", dist), event);
                    data.reduceViolation("Phase", 2.0);
                }
                return;
            }
        }

        data.decayViolation("Phase", 0.15);
    }

    // -----------------------------------------------------------------------
    // STRAFE CHECKS
    // -----------------------------------------------------------------------

    private void checkStrafe(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasRecentVelocity() ||
                data.hasActiveViolations() ||
                player.isGliding()) return;

        if (dist < 0.05) return;

        if (data.airTickCount() > 3) return;

        // atan2(-x, z) in degrees follows Bukkit yaw, where 0 faces +Z and 90 faces -X. The
        // movement direction and the view yaw can then be subtracted directly.
        double movementYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        double diff = movementYaw - playerYaw;
        while (diff > 180.0) diff -= 360.0;
        while (diff < -180.0) diff += 360.0;
        double absDiff = Math.abs(diff);
        double speedLimit = getSpeedLimit(data, 0.05);
        // Scores only moves pointed more than 100 degrees away from the view. It also needs speed
        // well over the limit and an existing Speed level above 1.0.
        if (absDiff > 100.0 &&
                absDiff < 260.0 &&
                dist > speedLimit + 0.3613 &&
                data.getCheckLevel("Speed") > 1.0) {
            data.addViolation("Strafe", 2.5);

            if (data.getCheckLevel("Strafe") >= 4.0) {
                plugin.handleFlag(player, "Speed",
                        String.format("strafe (diff=%.1fdeg h=%.3f)", absDiff, dist), event);
                data.reduceViolation("Strafe", 2.0);
            }
        } else {
            data.decayViolation("Strafe", 0.08);
        }
    }

    // -----------------------------------------------------------------------
    // INVALID SPRINT CHECKS
    // -----------------------------------------------------------------------

    private void checkInvalidSprint(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "invalidsprint")) return;

        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasActiveViolations() ||
                data.hasRecentVelocity() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.isSwimming() ||
                data.isExemptFromMovement()) {
            data.setInvalidSprintTicks(0);
            return;
        }

        if (!player.isSprinting() || dist < 0.12) {
            // A clean or slow move removes two ticks, while an off-angle move adds one. Steady
            // off-angle sprinting is needed to reach the count of 6.
            data.setInvalidSprintTicks(Math.max(0, data.invalidSprintTicks() - 2));
            data.decayViolation("InvalidSprint", 0.15);
            return;
        }
        double expectedYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        double diff = expectedYaw - playerYaw;
        while (diff > 180.0) diff -= 360.0;
        while (diff < -180.0) diff += 360.0;
        double absDiff = Math.abs(diff);
        double speedLimit = getSpeedLimit(data, 0.0);
        // The allowed angle grows with speed and with recent turning. A limit of 0.3 gives 88
        // degrees, and a recent yaw delta of 50 adds min(45, 30), giving 118.
        double dynamicThreshold = 58.0 + (speedLimit * 100.0);
        List<Float> recentYaw = data.recentYawDeltas(3);
        double recentYawMax = 0.0;
        for (Float yaw : recentYaw) {
            if (yaw != null) recentYawMax = Math.max(recentYawMax, Math.abs(yaw));
        }
        dynamicThreshold += Math.min(45.0, recentYawMax * 0.6);
        if (absDiff > dynamicThreshold) {
            data.setInvalidSprintTicks(data.invalidSprintTicks() + 1);

            if (data.invalidSprintTicks() >= 6) {
                long groundMs = System.currentTimeMillis() - Math.max(data.sprintStartTime(), data.jumpTime());
                // Shortly after sprint start or a jump, off-angle sprint is weighted 0.3 instead
                // of 1.2.
                boolean justLandedKeepingSprint = groundMs < 1200L;
                double amount = justLandedKeepingSprint ? 0.3 : 1.2;
                data.addViolation("InvalidSprint", amount);

                if (data.getCheckLevel("InvalidSprint") > 5.0) {
                    plugin.handleFlag(player, "InvalidSprint",
                            String.format("diff=%.1fdeg h=%.3f ticks=%d", absDiff, dist, data.invalidSprintTicks()), event);
                    data.reduceViolation("InvalidSprint", 2.0);
                    // The tick count restarts after a flag, so the next flag needs six more
                    // off-angle moves.
                    data.setInvalidSprintTicks(0);
                }
            }
        } else {
            data.setInvalidSprintTicks(Math.max(0, data.invalidSprintTicks() - 2));
            data.decayViolation("InvalidSprint", 0.15);
        }
    }

    // Wraps an angle in degrees into the range [-180, 180].
    private static double normalizeAngle(double angle) {
        while (angle > 180.0) angle -= 360.0;
        while (angle < -180.0) angle += 360.0;
        return angle;
    }

    // Distance between the first and third quartile of the first samples; 999 when too few samples exist.
    private static double quartileSpread(List<Float> deltas, int size) {
        if (deltas == null || deltas.size() < 4) return 999.0;
        int count = Math.min(size, deltas.size());
        List<Float> sorted = new ArrayList<Float>(count);
        for (int i = 0; i < count; i++) sorted.add(deltas.get(i));
        Collections.sort(sorted);
        int q1 = Math.max(0, count / 4);
        int q3 = Math.min(count - 1, 3 * count / 4);
        return Math.abs(sorted.get(q3) - sorted.get(q1));
    }

    // Flags sprinting where the movement direction keeps turning in lockstep with the view.
    private void checkSprintOmniRotational(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "invalidsprint")) return;

        UUID uuid = player.getUniqueId();
        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasActiveViolations() ||
                data.hasRecentVelocity() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.isSwimming() ||
                data.isExemptFromMovement() ||
                dist < 0.06) {
            // Both per-player maps are dropped on any exemption. This keeps a yaw baseline from
            // before a teleport or vehicle ride from being compared with the next move.
            blinkStates.remove(uuid);
            lastFlagTimes.remove(uuid);
            return;
        }

        if (data.isClimbing() && !data.isInWater()) {
            blinkStates.remove(uuid);
            lastFlagTimes.remove(uuid);
            data.decayViolation("SprintOmniRotational", 0.35);
            return;
        }

        double movementYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        // put returns the previous pair of view yaw and movement yaw. The first move after a reset
        // only stores this baseline and scores nothing.
        double[] last = blinkStates.put(uuid, new double[]{playerYaw, movementYaw});
        if (last == null) return;

        double viewDelta = normalizeAngle(playerYaw - last[0]);
        double movementDelta = normalizeAngle(movementYaw - last[1]);
        boolean turning = Math.abs(viewDelta) > 2.0;
        ArrayDeque<double[]> history = lastFlagTimes.computeIfAbsent(uuid, id -> new ArrayDeque<double[]>());
        // Locked means the movement direction turned by the same amount as the view, within 3
        // degrees, on a tick where the view turned more than 2 degrees.
        boolean locked = turning && Math.abs(normalizeAngle(viewDelta - movementDelta)) < 3.0;
        history.addLast(new double[]{turning ? 1.0 : 0.0, locked ? 1.0 : 0.0});
        // Keeps at most the last 40 samples. The ratio below is judged over that sliding window.
        if (history.size() > 40) history.removeFirst();

        int turningTicks = 0;
        int lockedTicks = 0;
        for (double[] sample : history) {
            if (sample[0] > 0.5) {
                turningTicks++;
                if (sample[1] > 0.5) lockedTicks++;
            }
        }

        // At least 12 turning samples are needed before judging. For example, 11 locked of 12
        // gives 0.917 and scores, while 10 of 12 gives 0.833 and decays.
        if (turningTicks < 12) return;
        double ratio = (double) lockedTicks / turningTicks;
        if (ratio > 0.90) {
            data.addViolation("SprintOmniRotational", 1.5);
            if (data.getCheckLevel("SprintOmniRotational") > 6.0) {
                plugin.handleFlag(player, "InvalidSprint",
                        String.format("omni-rotational (lockRatio=%.2f turningTicks=%d)", ratio, turningTicks), event);
                data.reduceViolation("SprintOmniRotational", 2.5);
                // After a flag the window restarts, so another flag needs 12 fresh turning
                // samples.
                history.clear();
            }
        } else {
            data.decayViolation("SprintOmniRotational", 0.2);
        }
    }

    // -----------------------------------------------------------------------
    // STEP CHECK
    // -----------------------------------------------------------------------

    private void checkStep(Player player, PlayerData data,
                                         Vector delta, Location to,
                                         org.bukkit.event.player.PlayerMoveEvent event) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isGliding()
                || player.isFlying()
                || player.isInsideVehicle()) {
            return;
        }

        // Any Fly level above 0.1 or Speed level above 1.5 suppresses the step check completely.
        if (data.getCheckLevel("Fly") > 0.1 || data.getCheckLevel("Speed") > 1.5) {
            return;
        }

        double stepHeight = delta.getY();
        double maxStep = 0.6;
        PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEffect != null) {
            // Each Jump Boost level adds 0.2 to the allowed rise. Amplifier 0 gives 0.8.
            maxStep += 0.2 * (jumpEffect.getAmplifier() + 1);
        }

        boolean sleepingNear = data.groundTicks() > 1 || data.airTickCount() <= 1;
        boolean liquid = isInWaterFoliage(to)
                || isInWaterFoliage(event.getFrom())
                || isCollidingWithSolid(to)
                || isCollidingWithSolid(event.getFrom());
        boolean climbing = isNearClimbable(to) || isNearClimbable(event.getFrom());
        boolean hasLiquidBelow = isInWaterFoliage(to.clone().add(0, -0.5, 0))
                || isInWaterFoliage(event.getFrom().clone().add(0, -0.5, 0));
        boolean nudged = hasAdjacentSolid(to) || hasAdjacentSolid(event.getFrom());
        boolean slippery = isOnIce(to)
                || isOnIce(event.getFrom())
                || isOnPackedIce(to)
                || isOnPackedIce(event.getFrom());
        boolean hovering = isOnSlime(to) || isOnSlime(event.getFrom());
        // A rise above 0.31 within the first three air ticks is treated as a jump, not a step.
        boolean tooSoon = delta.getY() > 0.31 && data.airTickCount() < 4;

        if (liquid || climbing || hasLiquidBelow || slippery || hovering || tooSoon) {
            data.decayViolation("Step", 0.3);
            return;
        }

        boolean isPlantary = nudged
                || isNearSpecialBlock(to)
                || isNearSpecialBlock(event.getFrom())
                || data.hasPendingBuffer()
                || isNearLiquid(to)
                || isNearLiquid(event.getFrom())
                || isNearSpecialSurface(to)
                || isNearSpecialSurface(event.getFrom());

        // Only rises between maxStep and 2.5 blocks, shortly after ground contact, are scored.
        if (stepHeight > maxStep && stepHeight < 2.5 && sleepingNear) {
            if (!isPlantary) {
                // The penalty grows with the excess height. A rise of 1.0 against 0.6 gives 1.5 +
                // 0.4 * 2.5 = 2.5.
                double severity = 1.5 + (Math.max(0, stepHeight - maxStep) * 2.5);
                data.addViolation("Step", severity);

                if (data.getCheckLevel("Step") >= 4.5) {
                    plugin.handleFlag(player, "Step",
                            String.format("%.3f > %.2f (ground=%d)", stepHeight, maxStep, data.groundTicks()), event);
                    data.reduceViolation("Step", 2.8);
                }
            } else {
                data.decayViolation("Step", 0.3);
            }
        } else {
            data.decayViolation("Step", 0.15);
        }
    }

    // -----------------------------------------------------------------------
    // NO FALL CHECK
    // -----------------------------------------------------------------------

    private void checkNoFall(Player player, PlayerData data,
                                         Location to,
                                         org.bukkit.event.player.PlayerMoveEvent event) {

        // Despite the name, this also covers the first 20 ticks after a teleport.
        boolean onVehicle = player.isInsideVehicle() || player.getVehicle() != null
                || (data.currentTick() - data.lastTeleportTick()) < 20;
        if (onVehicle) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 1.0);
            return;
        }

        boolean nudged = isNearClimbable(to)
                || isNearClimbable(event.getFrom())
                || (isTouchingWall(to) || isTouchingWall(event.getFrom())
                    || hasAdjacentSolid(to) || hasAdjacentSolid(event.getFrom()))
                && (hasClimbableNearby(to) || hasClimbableNearby(event.getFrom()));

        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming()
                || isCollidingWithSolid(to)
                || isCollidingWithSolid(event.getFrom())
                || isInCobweb(to)
                || isInCobweb(event.getFrom())
                || isOnBouncyBlock(to)
                || isOnBouncyBlock(event.getFrom())
                || nudged) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 0.5);
            return;
        }

        // While Fly is above 3.0, NoFall neither scores nor decays.
        if (data.getCheckLevel("Fly") > 3.0) return;

        Vector delta = to.toVector().subtract(event.getFrom().toVector());
        if (isSprintStuck(player, event.getFrom(), to, delta) && data.fallTicks() <= 12) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 0.8);
            return;
        }

        double currentVY = delta.getY();
        boolean wasOnGround = data.isGrounded();
        boolean wallbreaking = isStandingInBox(to);
        double serverFallDist = data.trackedFallDistance();

        // A fall that ends in a box or with upward movement resets tracking. A long fall ending
        // without client ground and without a recent swing still adds 1.5, but this path never
        // flags.
        if (wallbreaking || currentVY >= 0.0) {

            if (serverFallDist >= 3.5
                    && !wasOnGround
                    && currentVY > -0.12
                    && (System.currentTimeMillis() - data.getLastSwingTime()) >= 5000) {
                data.addViolation("NoFall", 1.5);
            }

            data.resetFallTracking();
            data.decayViolation("NoFall", 0.5);
            return;
        }

        // The client claims ground while still falling fast, with a real tracked fall behind it.
        if (wasOnGround && currentVY < -0.16 && data.fallTicks() >= 2 && serverFallDist > 0.3) {
            data.addViolation("NoFall", 2.0);
            if (data.getCheckLevel("NoFall") >= 3.5) {
                plugin.handleFlag(player, "NoFall",
                        String.format("ground-spoof (fall=%.1f ticks=%d y=%.3f)", serverFallDist, data.fallTicks(), currentVY), event);
                data.reduceViolation("NoFall", 1.5);
            }
            return;
        }

        if (!wasOnGround && serverFallDist > 3.0 && currentVY < -0.3) {
            float clientFallDist = player.getFallDistance();
            // The client fall distance must reach half the tracked distance minus one. With a
            // tracked fall of 8, anything under 3.0 scores.
            if (clientFallDist + 1.0 < serverFallDist * 0.5) {
                data.addViolation("NoFall", 0.75);
                if (data.getCheckLevel("NoFall") >= 6.0) {
                    plugin.handleFlag(player, "NoFall",
                            String.format("fall-mismatch (server=%.1f client=%.1f)", serverFallDist, clientFallDist), event);
                    data.reduceViolation("NoFall", 1.0);
                }
                return;
            }
        }

        data.decayViolation("NoFall", 0.2);
    }

    private boolean isOnBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Checks the block at the feet and the block 0.6 below, so standing on a slab-height
        // surface above the block still counts.
        for (Location l : new Location[] { loc, loc.clone().add(0, -0.6, 0) }) {
            Material m = l.getBlock().getType();
            if (m == Material.SLIME_BLOCK || m == Material.HAY_BLOCK
                    || m == Material.HONEY_BLOCK || m == Material.POWDER_SNOW
                    || m.name().contains("BED")) return true;
        }
        return false;
    }

}
