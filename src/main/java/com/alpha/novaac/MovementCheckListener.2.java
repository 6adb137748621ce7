package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.movement.MovementExemptionManager;
import com.alpha.novaac.simulation.SimPhysVehicle;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementCheckListener implements Listener {

    private final Main         plugin;
    private final DataStore    dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY       = 0.08;
    /**
     * This float literal widens to 0.9800000190734863 as a double, not 0.98 exactly.
     */
    private static final double AIR_DRAG      = 0.98f;
    /**
     * This float literal widens to 0.41999998688697815 as a double.
     */
    private static final double JUMP_VELOCITY = 0.42f;
    private static final int    HISTORY_LIMIT = 10;

    private static final long SHORT_WINDOW_MS    = 2500L;
    private static final long LONG_WINDOW_MS     = 5000L;
    private static final long MEDIUM_WINDOW_MS   = 4000L;
    private static final long EXTENDED_WINDOW_MS = 5000L;

    private final ConcurrentHashMap<UUID, Long> lastMoveTimes = new ConcurrentHashMap<>();

    private static final int SUSTAINED_TICKS = 20;

    private final ConcurrentHashMap<UUID, Long>   lastWebTimes       = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Double> jesusMotionHistory = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long>   lastInteractTimes  = new ConcurrentHashMap<>();

    private static final int SAMPLE_LIMIT = 8;

    /**
     * At HIGHEST priority, cancellations by listeners at lower priorities are already visible. The
     * handler does not ignore cancelled events by annotation, so the check below does it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) return;

        Player player = event.getPlayer();

        if (event.isCancelled()) return;

        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || (player.isFlying() && player.getAllowFlight())) return;

        PlayerData data;
        // Without player data, no check or state update runs.
        if ((data = plugin.getPlayerData(player)) == null) return;

        // Skip movement checks for recent joins
        if (data.isRecentlyJoined(2000)) return;

        data.setSwimming(player.isSwimming());

        boolean nowInVehicle = player.isInsideVehicle() || player.getVehicle() != null;

        // Reset movement state when leaving a vehicle
        if ((data.isVehicleTracked() || data.getVehicleTicks() > 0) && !nowInVehicle) {
            resetMovementState(data);
        }

        data.setInVehicle(nowInVehicle);

        if (!plugin.isRunning()) {
            MovementSpeedMath.recordPacket(data);
        }

        // Check if player is bypassing checks
        if (plugin.getBypassChecker() != null && plugin.getBypassChecker().isBypassing(player)) {
            data.addViolation("Speed",      0.3);
            data.addViolation("Fly",        0.3);
            data.addViolation("Velocity",   0.5);
            data.addViolation("NoSlow",     0.3);
            data.addViolation("Scaffold",   0.5);
            return;
        }

        long now = System.currentTimeMillis();
        data.tickFlags();
        resetStaleFlags(player, data, now);

        // Track when player is gliding
        if (player.isGliding()) {
            data.markGliding(now);
        }

        // Get from and to locations
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        // Use the stored location pair if one exists
        LocationPair pair = data.pairFor(to);
        if (pair != null) {
            from = pair.getFrom().clone();
            to = pair.getTo().clone();
        }

        if (player.isGliding()) {
            data.resetGlideWindow();
            double dy = to.getY() - from.getY();
            boolean gentleDescent = dy < 0.05 && dy > -1.2;

            // A jump counts as recent with more than 3 air ticks and the last air time within 2
            // seconds.
            boolean recentJump = data.getAirStreak() > 3 && (now - data.getLastAirTime()) < 2000L;

            // The glide start is set only after at least 10 phase moves, and only during a gentle
            // descent that does not follow a jump.
            if (data.getPhaseCount() >= 10) {
                if (gentleDescent && !recentJump) {
                    data.setGlideStart(now);
                }
            }
        } else {
            // Any non-gliding move resets the phase count. The air time is updated only if the
            // count was above zero.
            if (data.getPhaseCount() > 0) {
                data.updateAirTime(now);
            }
            data.setPhaseCount(0);
        }

        // Exactly equal coordinates mean a rotation-only move. Only rotation, scaffold rotation,
        // history and the fly check run for it, and none of the position checks below do.
        boolean positionChanged = !(from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ());
        if (!positionChanged) {
            data.setRotation(to.getYaw(), to.getPitch());
            checkScaffoldRotation(player, data, to.getYaw(), event);
            data.recordLocation(to.clone());
            data.tickFlags();
            checkFly(player, data, to, event, now);
            return;
        }

        boolean serverTpsLagging = isServerLagging();

        // The simulation registries run only when a stored location pair exists and the server is
        // not lagging.
        if (pair != null && !serverTpsLagging && plugin.isCheckEnabled("movement", "simulation")) {
            CheckStateRegistry.check(player, data, from, to);
            MovementStateRegistry.check(player, data, from, to);
            CombatStateRegistry.checkLiquid(player, data, from, to);
            SimPhysVehicle.checkMovement(player, data, from, to);
        }

        if (plugin.getRollbackManager() != null && !serverTpsLagging
                && data.addMetricSample("movement-statistics", now, 100L, 50L, 250L)) {
            double d0 = to.getX() - from.getX();
            double d1 = to.getY() - from.getY();
            double d2 = to.getZ() - from.getZ();
            plugin.getRollbackManager().recordMetric(player, "horizontal_speed",
                    Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2));
        }

        // Any one of these probes on either endpoint is enough to count as on ground.
        boolean onGround = isOnGround(data, to) || isOnGround(data, from)
                || isNearGround(to, 0.15)
                || isOnSolidGround(to) || isOnSolidGround(from);
        if (!onGround) {
            data.updateGroundState();
        }
        data.setOnGround(onGround);

        data.setLastPosition(to);

        if (data.hasPendingVelocity() && !data.isAirborneBoost()) {
            Vector pv = data.getPendingVelocity();
            if (pv == null || Math.abs(pv.getY()) <= 0.01) {
                data.setVelocityActive(false);
            } else {
                data.consumeVelocity();
                double dy = to.getY() - from.getY();
                // A rise that matches the pending vertical velocity within 0.005 counts as the
                // knockback being taken, so tracking ends here.
                if (dy > 0.0 && Math.abs(dy - pv.getY()) <= 0.005) {
                    data.addViolation("Velocity", 1.0);
                    data.setVelocityActive(false);
                } else {
                    int ticks3 = data.getVelocityTicks();
                    // The velocity window grows with ping in whole 40 ms steps and never drops
                    // below 28 ticks: a ping of 80 gives 80/40+26 = 28, and a ping of 200 gives
                    // 31.
                    int maxVelTicks = Math.max(28, data.getPingEstimate() / 40 + 26);
                    if (ticks3 > maxVelTicks) {
                        int checkNear = isNearSolid(to.clone().add(0,2,0)) || isNearSolid(from.clone().add(0,2,0)) ? 1 : 0;
                        int lowVel = Math.abs(pv.getY()) < 0.32 ? 1 : 0;
                        int budget = data.getPingEstimate() > 120 ? 1 : 0;
                        int offTrack = data.getFallDistance() > 35.0 ? 1 : 0;
                        int hasData = data.hasAlerts() ? 1 : 0;
                        // If any mitigating condition holds, the miss is recorded without a flag.
                        // These conditions are a ceiling within two blocks above either endpoint,
                        // knockback weaker than 0.32, ping over 120, fall distance over 35, or
                        // existing alerts.
                        if (budget != 0 || offTrack != 0 || hasData != 0 || checkNear != 0 || lowVel != 0) {
                            data.addViolation("Velocity", 0.8);
                        } else {
                            data.raiseViolation("Velocity", 0.8);
                            if (data.getViolation("Velocity") > 5.0) {
                                plugin.handleFlag(player, "Velocity",
                                        String.format("transaction-confirm (missed expected=%.3f, ticks=%d)",
                                                pv.getY(), ticks3),
                                        event);
                            }
                        }
                        // Velocity tracking ends after the window expires, whether or not a flag
                        // was raised.
                        data.setVelocityActive(false);
                    }
                }
            }
        }

        boolean wasOnGround = data.updateGroundState();

        Vector delta = to.toVector().subtract(from.toVector());
        double distance = Math.sqrt(delta.getX() * delta.getX()
                + delta.getY() * delta.getY()
                + delta.getZ() * delta.getZ());

        // A move longer than 10 blocks is handled like a teleport: fly checks cool down and the
        // last move time is dropped. With a recent flag or teleport, the cooldown is the velocity
        // budget but at least 40, and FlyBlatantSim is kept.
        if (distance > 10.0) {
            long now2 = System.currentTimeMillis();
            boolean recentFlag = (data.isTeleporting() || now2 - data.getLastFlagTime() < 3000L);
            if (!recentFlag) {
                data.setFlyCooldown(50);
                data.setViolation("Fly", 0.0);
                data.setViolation("FlyBlatantSim", 0.0);
                lastMoveTimes.remove(player.getUniqueId());
            } else {
                data.setFlyCooldown(Math.max(data.getVelocityBudget(), 40));
                data.setViolation("Fly", 0.0);
                lastMoveTimes.remove(player.getUniqueId());
            }
        } else if (distance > 8.0) {
            double vertDist = Math.abs(delta.getY());
            boolean isVertical = vertDist > distance * 0.75 && vertDist > 1.2;
            int vt = data.getStillTicks();
            boolean isCalm = vt >= 20 && !data.isTeleporting() && !data.hasRecentTeleport()
                    && !data.isSpectating()
                    && System.currentTimeMillis() - data.getLastFlagTime() >= 3000L
                    && !player.isGliding();
            if (!isVertical || !isCalm) {
                data.setFlyCooldown(Math.max(data.getVelocityBudget(), 25));
                lastMoveTimes.remove(player.getUniqueId());
            }
        }

        // Leaving the ground without support: look for water walking or spoofed ground
        if (wasOnGround && !onGround && !data.hasRecentTeleport() && !data.isTeleporting()) {
            boolean onGroundBox = isOnGround(data, to) || isOnGround(data, from);
            if (!onGroundBox && !hasEntitySupport(player, to) && !hasEntitySupport(player, from)) {
                if (!isNearSpecialBlock(to) && !isNearSpecialBlock(from)) {

                    boolean recentSteer = System.currentTimeMillis() - data.getLastSteerTime() < 1200L;
                    boolean isWater = isInWaterColumn(to);
                    boolean nearGround = isNearSpecialBlock(to) || isNearSpecialBlock(from);
                    // This reads the player's current pitch, not the event's destination rotation.
                    boolean isElytra = player.getLocation().getPitch() > 48f;
                    boolean hasEdgeJump = isElytra && data.getAirTicksCount() < 18 && data.getFallDistance() < 90.0;
                    boolean scaffoldSpeed = data.getAirTicksCount() > 0;
                    boolean isSwim = data.getAirTicksCount() <= 8 && delta.getY() > 0.0;

                    if (isWater) {
                        data.markWaterContact();
                        boolean nearSolidGnd = hasSolidBlockNearGround(from) || hasSolidBlockNearGround(to);
                        double vertSpd = Math.abs(delta.getY());
                        double horizSpd = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
                        boolean notInWater = vertSpd < 0.08 && !player.isSwimming() && !player.isInWater();
                        // Water walking means all of the following: a water column below, no solid
                        // block nearby, vertical speed under 0.08, neither swimming nor in water
                        // by the server's view, and horizontal speed over 0.02.
                        if (isWater && !nearSolidGnd && notInWater && horizSpd > 0.02) {
                            data.raiseViolation("Jesus", 1.5);
                            if (data.getScaffoldTicks() >= 3) {
                                data.raiseViolation("Jesus", 1.5);
                            }
                            // After a flag the score is set back to 2.0 rather than zero, so a
                            // continuing pattern flags again sooner.
                            if (data.getViolation("Jesus") >= 5.0) {
                                plugin.handleFlag(player, "Jesus", "water-walk (spoof)", event);
                                data.setViolation("Jesus", 2.0);
                            }
                        } else if (!nearGround && !recentSteer && !hasEdgeJump && (!isElytra || scaffoldSpeed)) {
                            if (data.getScaffoldTicks() > 12) {
                                data.addViolation("Scaffold", 1.0);
                                data.resetScaffold();
                            }
                        } else if (data.getScaffoldTicks() > 12) {
                            data.addViolation("Scaffold", 2.0);
                            data.resetScaffold();
                        }
                    } else if (!nearGround && !recentSteer && !hasEdgeJump && (!isElytra || scaffoldSpeed)) {
                        if (isElytra) {
                            data.markWaterContact();
                            if (data.getScaffoldTicks() > 10) {
                                data.addViolation("Scaffold", 1.0);
                                if (data.getScaffoldTicks() > 16) data.resetScaffold();
                            }
                        } else if (!scaffoldSpeed && !isSwim) {
                            data.markWaterContact();
                            if (data.getScaffoldTicks() > 4) {
                                boolean nearGnd2 = hasSolidBlockNearGround(from);
                                if (isInWaterColumn(to) && !nearGnd2) {
                                    data.raiseViolation("Jesus", 2.0);
                                    if (data.getViolation("Jesus") >= 5.0) {
                                        plugin.handleFlag(player, "Jesus", "water-walk (spoof)", event);
                                        data.setViolation("Jesus", 2.0);
                                    }
                                } else {
                                    data.raiseViolation("Scaffold", 2.0);
                                    if (data.getViolation("Scaffold") > 5.0) {
                                        plugin.handleFlag(player, "Scaffold", "invalid-ground (spoofing)", event);
                                        data.setViolation("Scaffold", 3.0);
                                    }
                                }
                            }
                        } else {
                            if (data.getScaffoldTicks() > 0) data.addViolation("Scaffold", 1.5);
                            data.resetScaffold();
                        }
                    } else {
                        data.markWaterContact();
                        if (data.getScaffoldTicks() > 12) {
                            data.addViolation("Scaffold", 2.0);
                            data.resetScaffold();
                        }
                    }
                } else {
                    data.resetScaffold();
                    data.addViolation("Scaffold", 0.2);
                    data.addViolation("Jesus", 0.2);
                }
            } else {
                // Support from the ground box or an entity restores the ground distance to the
                // last safe height.
                data.setGroundDistance(data.getLastSafeHeight());
                data.resetScaffold();
                data.addViolation("Scaffold", 1.0);
                data.addViolation("Jesus", 0.5);
            }
        } else {
            data.resetScaffold();
            data.addViolation("Scaffold", 0.1);
        }

        data.setLastMoveTime(now);
        data.setRotation(to.getYaw(), to.getPitch());
        checkScaffoldRotation(player, data, to.getYaw(), event);

        // Only descents faster than 0.03 per move update the fall speed.
        if (delta.getY() < -0.03) data.setFallSpeed(delta.getY());

        double speed = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        data.setVelocity(delta);
        data.setHorizontalSpeed(speed);
        data.setVerticalSpeed(delta.getY());

        // Location equality compares world, coordinates, yaw and pitch, so only fully identical
        // destinations count as repeats. More than 5 in a row raise Packet, and a flag is raised
        // at 6.0.
        if (data.getLastTo() != null && data.getLastTo().equals(to)) {
            data.setRepeatCount(data.getRepeatCount() + 1);
            if (data.getRepeatCount() > 5) {
                data.raiseViolation("Packet", 2.0);
                if (data.getViolation("Packet") >= 6.0) {
                    plugin.handleFlag(player, "Packet", "Duplicate", event);
                }
            }
        } else {
            data.setRepeatCount(0);
            data.addViolation("Packet", 0.3);
        }

        data.recordLocation(to.clone());

        // If any of these eight scores is over 1.0, the ground bookkeeping below is skipped even
        // when the player is on ground.
        boolean isFlagged = data.getViolation("Fly") > 1.0
                || data.getViolation("Speed") > 1.0
                || data.getViolation("Step") > 1.0
                || data.getViolation("AirJump") > 1.0
                || data.getViolation("LongJump") > 1.0
                || data.getViolation("HighJump") > 1.0
                || data.getViolation("Jesus") > 1.0
                || data.getViolation("Spider") > 1.0;
        boolean teleported = data.isTeleporting();

        if (!teleported) {
            if (onGround && !isFlagged) {
                if (hasSolidBlockNearGround(from)) {
                    data.recordWaterContact(from);
                }
                data.incrementPhaseCountSafe();
                data.resetAirCounters();
            } else {
                data.resetAirJumps();
                data.clearGroundStreak();
            }
        }

        boolean hasCollision = isCollidingWithSolid(to);
        boolean hasLiquid = isCollidingWithSolid(from) || isInWaterFoliage(from) || isInWaterFoliage(to);
        boolean hasClimbable = isNearClimbable(to) || isNearClimbable(from);

        // Touching a solid block or liquid restores the air budget to the last safe height.
        if (hasCollision || hasLiquid) data.setAirBudget(data.getLastSafeHeight());

        if (hasBoatSupport(player, to) || hasBoatSupport(player, from))
            data.setGroundDistance(data.getLastSafeHeight());

        if (hasLiquid && !hasCollision) data.setStepHeight(6);

        double maxSpeed = computeTolerance(player, data, from, to, hasLiquid, hasCollision);
        MovementContext2 ctx = MovementContext2.build(
                player, data, now,
                hasClimbable,
                isNearSpecialBlock(from) || isNearSpecialBlock(to),
                serverTpsLagging);

        // This default is replaced by the simulator's result whenever the simulation runs.
        double hBuffer = data.isAirborneBoost() ? 0.06 : 0.0001;
        double vBuffer = 0.0;

        // The coyote window clears the other windows and the Simulation score before the exemption
        // test below, which it also triggers.
        if (ctx.isCoyoteWindow()) {
            data.setGlideActive(false);
            data.resetJumpWindow();
            data.resetVehicleWindow();
            data.resetTeleportWindow();
            data.setViolation("Simulation", 0.0);
        }

        // Any lag, a disabled simulation, an exemption or an open window skips the simulator, so
        // hBuffer keeps its default and vBuffer stays 0.
        if (serverTpsLagging || !plugin.isCheckEnabled("movement", "simulation")
                || data.isExemptFromMovement()
                || ctx.isJumpWindow()
                || ctx.isVehicleWindow()
                || ctx.isTeleportWindow()
                || ctx.isCoyoteWindow()) {
            data.setGlideActive(false);
            data.resetJumpWindow();
            data.resetVehicleWindow();

            if (ctx.isSomeWindow() || ctx.isJumpWindow()
                    || ctx.isVehicleWindow() || ctx.isTeleportWindow()
                    || ctx.isCoyoteWindow()) {
                data.addViolation("Simulation", 0.3);
            }
            if (ctx.isLowVelocity()) {
                data.addViolation("Simulation", 0.15);
            }
        } else {
            updateSimulationState(player, data, event);

            SimulationResult r = plugin.getSimulator().simulate(
                    player, from, to, data, ctx);

            hBuffer = r.getHorizontal();
            vBuffer = r.getVertical();

            data.setPredictedH(hBuffer);

            // The deviation score is evaluated only after more than 15 consecutive simulated
            // moves.
            if (data.getConsecutive() > 15) {
                double ewma = data.getEwma();
                int consecutive = data.getConsecutiveCount();

                // Threshold example: with maxSpeed 0.3 and no airborne boost, the high threshold
                // is 0.31 and the low one is 0.3*0.65+0.005 = 0.2. With the boost they are 0.42
                // and 0.265.
                double threshHigh = maxSpeed + (data.isAirborneBoost() ? 0.12 : 0.01);
                double threshLow = maxSpeed * 0.65 + (data.isAirborneBoost() ? 0.07 : 0.005);

                // The simulation flags only when both its world and uncertainty scores are low
                // enough to trust the prediction.
                boolean worldKnown = data.getViolation("SimWorldUnknown") < 0.50
                        && data.getViolation("SimUncertainty") < 0.65;
                double score = ThreatScores.speedScore(data, hBuffer, Math.max(0.01, vBuffer), data.getViolation("SimUncertainty"));
                if (worldKnown && consecutive >= 7 && score >= 0.58
                        && (ewma > threshHigh || (consecutive >= 12 && ewma > threshLow))) {
                    data.raiseViolation("Simulation", 1.2 + score * 0.9);
                    data.addSimulationDecay(0.025);
                    // After a flag the score drops to 1.8 rather than zero, so a continuing
                    // deviation can flag again after fewer moves.
                    if (data.getViolation("Simulation") >= 3.2) {
                        plugin.handleFlag(player, "Simulation",
                                String.format("phys-dev (ewma=%.4f consec=%d conf=%.2f)", ewma, consecutive, score), event);
                        data.setViolation("Simulation", 1.8);
                    }
                } else {
                    data.addViolation("Simulation", 0.22);
                    data.applySimDecay(0.015);
                }
            }
        }

        if (!data.isExemptFromMovement() && !ctx.isSomeWindow()
                && !ctx.isJumpWindow() && !ctx.isVehicleWindow()
                && !ctx.isTeleportWindow() && !ctx.isCoyoteWindow()
                && !ctx.isFrozen()) {
            // The horizontal error is clamped at zero when the vertical buffer exceeds the
            // horizontal one.
            double errH = Math.max(0.0, hBuffer - vBuffer);
            data.setSample(new MovementSample2(hBuffer, errH, data.getEwma()));
        } else {
            data.setSample(MovementSample2.empty());
        }

        boolean hasJumped = data.isAirborneBoost();
        boolean recentHit = AttackWindowListener.wasHit(player);
        // A recent hit or an API movement exemption skips every check below. Instead, the else
        // branch clears the movement scores and still records the locations.
        boolean skipCheck = recentHit || NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT);

        if (!skipCheck) {
            if (plugin.isCheckEnabled("movement", "jesus")) checkJesus(player, data, to, from, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "bounce") && !serverTpsLagging)
                checkBounce(player, data, delta, from, event);
            if (plugin.isCheckEnabled("movement", "highjump") && !serverTpsLagging)
                checkHighJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "vulcanjump") && !serverTpsLagging)
                checkVulcanJump(player, data, delta, to, from, event);
            if (plugin.isCheckEnabled("movement", "fly")) checkFlight(player, data, delta, to, from, event, hBuffer, hasJumped);
            if (plugin.isCheckEnabled("movement", "airjump") && !serverTpsLagging)
                checkAirJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "speed")) checkSpeed(player, data, delta, speed, from, to, onGround, event);
            if (plugin.isCheckEnabled("movement", "groundspoof"))
                checkGroundSpoof(player, data, to, from, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "phase") || plugin.isCheckEnabled("movement", "noclip"))
                checkPhase(player, data, from, to, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "clicktp")) checkClickTeleport(player, data, from, to, event);
            if (plugin.isCheckEnabled("movement", "step")) checkStep(player, data, delta, to, event);
            if (plugin.isCheckEnabled("movement", "nofall") || plugin.isCheckEnabled("damage", "nofall"))
                checkNoFall(player, data, to, event);
            if (plugin.isCheckEnabled("movement", "fastclimb")) checkFastClimb(player, data, to, delta, event);
            if (plugin.isCheckEnabled("movement", "blatantmove") && !serverTpsLagging)
                checkBlatantMove(player, data, delta, event);
            if (!serverTpsLagging) {
                GlideUtil.checkElytraFly(player, data, from, to, plugin);
                BoatFlyCheck.check(player, data, from, to, plugin);
            }
            if (plugin.isCheckEnabled("movement", "elytra")
                    || plugin.isCheckEnabled("movement", "elytrafly")
                    || plugin.isCheckEnabled("movement", "extraelytra"))
                checkElytraFlight(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "noslow") || plugin.isCheckEnabled("movement", "noweb"))
                checkNoSlowAndNoWeb(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "antivoid") && !serverTpsLagging)
                checkVoidFall(player, data, to, delta, event);
            if (plugin.isCheckEnabled("movement", "guimove") && !serverTpsLagging)
                checkGuiMove(player, data, delta, event);
            if (!serverTpsLagging && (plugin.isCheckEnabled("movement", "scaffold")
                    || plugin.isCheckEnabled("block", "scaffold")))
                checkScaffold(player, data, delta, to, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "spider")) checkSpider(player, data, to, from, delta, event);
            if (plugin.isCheckEnabled("movement", "longjump") && !serverTpsLagging)
                checkLongJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "sneak") && !serverTpsLagging)
                checkSneak(player, data, speed, event);
            if (plugin.isCheckEnabled("movement", "boatfly") && !serverTpsLagging)
                checkBoatFly(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "vehiclecontrol") && !serverTpsLagging)
                checkVehicleControl(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "entityspeed") && !serverTpsLagging)
                checkEntitySpeed(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "parkour") && !serverTpsLagging)
                checkParkour(player, data, to, from, event);
            if (plugin.isCheckEnabled("movement", "slippy") && !serverTpsLagging)
                checkSlippy(player, data, speed, from, event);
            if (plugin.isCheckEnabled("movement", "anchor") && !serverTpsLagging)
                checkAnchor(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "safewalk") && !serverTpsLagging)
                checkSafeWalk(player, data, delta, to, event);
            if (plugin.isCheckEnabled("movement", "strafe")) checkStrafe(player, data, delta, speed, event);
            if (plugin.isCheckEnabled("movement", "invalidsprint") && !serverTpsLagging) {
                checkInvalidSprint(player, data, delta, speed, event);
                checkOmniRotational(player, data, delta, speed, event);
            }
            if (plugin.isCheckEnabled("movement", "badpackets")) checkBadPackets(player, data, to, from, event);
            if (plugin.isCheckEnabled("movement", "blink")) checkBlink(player, data, from, to, event);
            if (plugin.isCheckEnabled("movement", "antidisabler")) checkAntiDisabler(player, data, now, event);
            if (plugin.isCheckEnabled("combat", "velocity") || plugin.isCheckEnabled("movement", "velocity"))
                checkVelocity(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "speed"))
                checkSpeedGround(player, data, speed, onGround, event);
            // This is captured before the grounded and airborne branches below change the counter,
            // because the low-hop record needs the value from before takeoff.
            int prevAirJumps = data.getAirJumps();
            // Stored locations and the grounded flag are updated only after every check above has
            // run, so those checks still see the previous move's stored state.
            data.setLocations(from, to);
            data.setGroundedFlag(onGround);
            data.setSneaking(player.isSneaking());
            if (onGround) {
                int airTicksCount = data.getAirTicksCount();
                if (airTicksCount > 0) {
                    // A landing counts as coyote only after at least 2 air ticks with a minimum
                    // descent of 0.10 or more.
                    if (airTicksCount >= 2 && data.getMinDescent() >= 0.10) {
                        data.setCoyote(true);
                    } else {
                        data.setCoyote(false);
                    }
                    data.setFallDistanceValue(0.0);
                }
                data.setAirJumps(data.getAirJumps() + 1);
                data.setAirTicksCount(0);
                data.resetAirJumpStreak();
                // An air time of 1 to 8 ticks raises FlightCoyote to at least the air ticks plus
                // 2, so 5 ticks gives 7.0. Longer air times or repeated grounded moves lower it by
                // 1.0 per move, never below zero.
                if (airTicksCount > 0 && airTicksCount <= 8) {
                    data.setViolation("FlightCoyote",
                            Math.max(data.getViolation("FlightCoyote"), airTicksCount + 2.0));
                } else if (data.getViolation("FlightCoyote") > 0) {
                    data.setViolation("FlightCoyote",
                            Math.max(0.0, data.getViolation("FlightCoyote") - 1.0));
                }
                // FlightCoyote and AirJumpStreak are cleared only after more than 5 grounded moves
                // in a row with FlightCoyote already below 2.5.
                if (data.getAirJumps() > 5 && data.getViolation("FlightCoyote") < 2.5) {
                    data.setViolation("FlightCoyote", 0.0);
                    data.setViolation("AirJumpStreak", 0.0);
                }
                data.setViolation("AirWalk", 0.0);
            } else {
                double fallDist = to.getY() - from.getY();
                if (fallDist > data.getMinDescent()) data.setFallDistanceValue(fallDist);
                data.setAirTicksCount(data.getAirTicksCount() + 1);
                data.setAirJumps(0);
                data.incrementAirJumpStreak();
                data.setViolation("FlightCoyote", 0.0);
                checkAirWalk(player, data, event, from, to);
            }

            // This block runs on the first airborne move with upward motion, which is the takeoff
            // tick.
            if (!onGround && data.getAirTicksCount() == 1 && delta.getY() > 0.0) {
                boolean exempt = data.isExemptFromMovement() || data.hasRecentTeleport()
                        || data.isTeleporting() || data.isAirborneBoost() || data.hasAlerts()
                        || player.isInsideVehicle() || player.isGliding()
                        || player.hasPotionEffect(PotionEffectType.LEVITATION)
                        || isCollidingWithBox(data, to, from)
                        || isNearClimbable(to) || isNearClimbable(from);
                if (!exempt) {
                    // The air-jump counter rises once per grounded move and is zeroed in the air,
                    // so this is the number of grounded moves before the lift, minus one. For
                    // example, a previous value of 3 gives 2.
                    int airJumpsBeforeLift = Math.max(0, prevAirJumps - 1);
                    double simBestHRaw = data.getViolation("SimBestHRaw");
                    Deque<double[]> history = data.getLowHopHistory();
                    history.addLast(new double[]{ speed, airJumpsBeforeLift,
                            System.currentTimeMillis(), simBestHRaw});
                    while (history.size() > 10) history.pollFirst();
                    findBestVelocityRecord(player, data, event);
                    boolean noJumpBoost = !player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
                    double liftY = delta.getY();
                    // A takeoff between 0.28 and 0.38 is below JUMP_VELOCITY. Combined with
                    // horizontal speed over 0.22 and at most one grounded move before it, this
                    // counts as an anomalous lift unless jump boost is active.
                    boolean anomalousLift = noJumpBoost
                            && liftY > 0.28 && liftY < 0.38
                            && speed > 0.22
                            && airJumpsBeforeLift <= 1;
                    if (anomalousLift) {
                        data.raiseViolation("LowHop", 1.2);
                        if (data.getViolation("LowHop") >= 6.0) {
                            plugin.handleFlag(player, "Speed",
                                    String.format("low-hop (y=%.3f h=%.3f)", liftY, speed), event);
                            data.setViolation("LowHop", 2.0);
                        }
                    } else {
                        data.addViolation("LowHop", 0.4);
                    }
                }
            }
            data.clearTickState();
        } else {
            // These scores are cleared so that the exempt period cannot leave them high when
            // checks resume.
            data.setViolation("Fly", 0.0);
            data.setViolation("Speed", 0.0);
            data.setViolation("RollingSpeed", 0.0);
            data.setViolation("FlyBlatantSim", 0.0);
            data.setViolation("VanillaFly", 0.0);
            data.setViolation("LiquidFly", 0.0);
            data.setViolation("NoSlow", 0.0);
            data.setViolation("NoWeb", 0.0);
            lastMoveTimes.remove(player.getUniqueId());
            data.resetTeleportWindow();
            data.setLocations(from, to);
        }
    }

}
