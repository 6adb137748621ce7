package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.api.NovaACAPI.ExemptionType;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Bukkit listener that runs the flight checks. Each check keeps a named per-player buffer in
 * PlayerData that grows on suspicious moves and flags once it passes a threshold. After a flag the
 * buffer is set back to a nonzero value, so a repeat flag needs fewer moves than the first one.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    // =========================================================================
    // MOVEMENT PHYSICS CONSTANTS
    // =========================================================================
    private static final double AIR_DRAG = 0.98f;
    /**
     * Also a float literal, so 0.42f widens to slightly less than 0.42.
     */
    private static final double JUMP_VELOCITY = 0.42f;

    private static final int HISTORY_SIZE = 10;
    private static final long LONG_WINDOW_MS = 5000;
    private static final long MEDIUM_WINDOW_MS = 4000;

    private final ConcurrentHashMap jumpTrackers = new ConcurrentHashMap<>();

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();

    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();

    private static final int MAX_SAMPLES = 8;

    /**
     * Runs once per move. expectedTotalVel is the simulation deviation and is the value reported
     * as "dev" in flag messages. The early returns are ordered so that each exemption (join grace,
     * API exemption, riptide, boost, recent air, recent use, swing, climbable) skips every check
     * below it. Moving one of them changes which checks run for that case.
     */
    private void checkFlight(Player player, PlayerData data, Vector vel, Location from, Location to, PlayerMoveEvent event, double expectedTotalVel, boolean isCreative) {

        // Join grace period: no movement checks for the first 60 ticks
        if (data.getTickCount() - data.getJoinTick() < 60) {
            return;
        }
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetFlightTracking();
            return;
        }
        double y = vel.getY();
        double horizontal = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        long now = System.currentTimeMillis();

        boolean hasLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.getPotionEffectCache().containsKey(PotionEffectType.LEVITATION);
        if (hasLevitation) {
            data.setLevitationTime(now);
        }

        boolean wasLanded = !hasLevitation && now - data.getLastUseTime() < 2000;
        boolean wasSwinging = now - data.getLastSwingTime() < 5000;
        boolean isNearClimbablePlayer = isNearClimbable(from) || isNearClimbable(to)
                || isTouchingWall(from) || isTouchingWall(to)
                || hasAdjacentSolid(from) || hasAdjacentSolid(to);
        boolean riptideTrident = player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;

        if (riptideTrident) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.resetFlightTracking();
            return;
        }
        // The boost window clears the buffers but, unlike the riptide case, keeps flight tracking
        // intact.
        if (System.currentTimeMillis() - data.getLastBoostTime() < 1200) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            return;
        }
        boolean recentlyLanded = data.getLastAirTime() > 0
                && System.currentTimeMillis() - data.getLastAirTime() < 1500
                && data.getTicksSinceGround() > 0 && data.getTicksSinceGround() < 40;
        // A move of more than 1.45 horizontal after at least 12 air ticks cancels the sustainedAir
        // skip below, so fast airborne movement still reaches the checks.
        boolean stuckAirborne = data.getAirTicks() >= 12 && (horizontal > 1.45);
        // While fewer than 35 air ticks have passed, or a teleport or landing is recent, only the
        // liquid check runs before returning. Because of that return, checkLiquidFly runs at most
        // once per call.
        boolean sustainedAir = !stuckAirborne && (data.hasRecentTeleport() || data.getAirTicks() < 35
                || recentlyLanded);
        if (sustainedAir) {
            checkLiquidFly(player, data, vel.getY(), horizontal, from, to, event, isCreative);
            data.raiseBuffer("Fly", 0.9);
            data.raiseBuffer("FlyBlatantSim", 0.7);
            data.raiseBuffer("VanillaFly", 0.5);
            data.resetFlightTracking();
            return;
        }
        if (wasLanded) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.setBuffer("AntiLevitation", 0.0);
            data.setBuffer("AirJump", 0.0);
            data.resetFlightTracking();
            return;
        }
        if (wasSwinging) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.resetFlightTracking();
            return;
        }

        checkLiquidFly(player, data, y, horizontal, from, to, event, isCreative);

        // Near climbable or wall-adjacent blocks: relax the flight buffers and
        // skip the remaining checks for this move.
        if (isNearClimbablePlayer && y > -0.24 && y < 0.42 && horizontal < 0.42) {
            data.setBuffer("HoverExempt", 0);
            data.raiseBuffer("Fly", 0.45);
            data.raiseBuffer("FlyBlatantSim", 0.45);
            data.raiseBuffer("VanillaFly", 0.35);
            data.raiseBuffer("Simulation", 0.35);
            data.resetHoverCounters();
            data.resetMovementBuffers();
            return;
        }

        checkVanillaFly(player, data, y, horizontal, from, to, event, isCreative);
        checkAirWalk(player, data, y, horizontal, from, to, event, isCreative);
        checkTeleportCycleFly(player, data, y, horizontal, from, to, event, isCreative);
        checkVelocityFly(player, data, y, horizontal, from, to, event, isCreative);
        if (plugin.isCheckEnabled("movement", "antilevitation"))
            checkAntiLevitation(player, data, y, horizontal, from, to, event, isCreative);
        checkExplosionFlight(player, data, y, horizontal, from, to, event, isCreative);

        if (data.getSuppressionTicks() > 0) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("HoverExempt", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetFlightTracking();
            return;
        }

        boolean supportedByBoatNow = hasBoatSupport(player, from) || hasBoatSupport(player, to);
        if (supportedByBoatNow)
            data.setLastHoverTick(data.getTickCount());
        // Hover checks during knockback or teleport velocity. They run only after more than 5
        // ticks off ground, outside creative and away from climbables.
        if (data.hasRecentTeleport() && data.getTicksSinceGround() > 5 && !isCreative && !isNearClimbablePlayer) {
            double yDiff = Math.abs(y - data.getPreviousLocation().getY());
            boolean nearSolidGround = hasSolidBelow(from) || hasSolidBelow(to)
                    || isNearSolid(from.clone().add(0, -0.12, 0));
            boolean settlingAfterFall = data.getAirTicks() < 24 && !data.hasPendingLanding();
            boolean longVanillaGravity = settlingAfterFall || data.getTicksSinceGround() < 24 || y < 0.12;
            // Rising between 0.12 and 0.42 after more than 24 ticks off ground, away from solid
            // ground, with almost no change from the previous Y or a small rise above it, counts
            // as one jetpack pulse.
            boolean jetpackHoverCycle = !nearSolidGround && !longVanillaGravity
                    && data.getTicksSinceGround() > 24
                    && y > 0.12 && y < 0.42 && horizontal > 0.05
                    && (yDiff < 0.010 || y > data.getPreviousLocation().getY() + 0.018);

            if (jetpackHoverCycle) {
                double buf = data.getBuffer("HoverExempt") + 0.9;
                data.setBuffer("HoverExempt", buf);
                data.addBuffer("Fly", 0.45);
                // HoverExempt grows 0.9 per pulse, so from 0 the fourth pulse reaches 3.6 and
                // passes 3.4. After a flag it restarts at 1.2, so three more pulses (3.9) are
                // enough. Fly must also be at least 2.8.
                if (buf >= 3.4 && data.getBuffer("Fly") >= 2.8) {
                    plugin.handleFlag(player, "Fly",
                            String.format("jetpack-pulse during velocity (y=%.4f h=%.3f air=%d)",
                                    y, horizontal, data.getTicksSinceGround()),
                            event);
                    data.setBuffer("HoverExempt", 1.2);
                    data.setBuffer("Fly", 1.2);
                }
            } else if (yDiff < 0.005 && y > -0.08) {
                // The buffer is read before the increment, so the flag depends on the value from
                // the previous move being above 3.2.
                double buf = data.getBuffer("HoverExempt");
                data.setBuffer("HoverExempt", buf + (longVanillaGravity ? 0.15 : 0.65));
                if (!longVanillaGravity && buf > 3.2) {
                    plugin.handleFlag(player, "Fly", "glide/hover during velocity (exempt abuse)", event);
                }
            } else {
                data.setBuffer("HoverExempt", Math.max(0, data.getBuffer("HoverExempt") - 0.2));
            }
        }

        // =========================================================
        // SIMULATION CHECK PIPELINE
        // =========================================================

        if (!data.isExemptFromMovement() && !player.isInsideVehicle() && !player.isGliding()
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.hasPotionEffect(PotionEffectType.SLOWNESS)
                && !player.isSwimming() && !isInWaterFoliage(player.getLocation())
                && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)
                && data.getTickCount() - data.getLastHitTick() >= 20
                && data.getTickCount() - data.getLastDamageTick() >= 60
                && System.currentTimeMillis() - data.getLastHurtTime() >= 5000
                && !supportedByBoatNow
                && data.getTickCount() - data.getLastBlockTick() >= 20
                && System.currentTimeMillis() - data.getLastSprintTime() >= 400) {

            boolean sneakingAir = player.isSprinting() && data.getTicksSinceGround() <= 14 && horizontal <= 0.78
                    && y > -0.34
                    && (data.getGroundTicks() < 4 || hasSolidBelow(to)
                            || hasSolidBelow(from.clone().add(0, -0.55, 0)));
            boolean lowHealthSlow = data.getTicksSinceGround() <= 6 && y > -0.18 && horizontal <= 0.72
                    && (hasSolidBelow(to) || hasSolidBelow(from.clone().add(0, -0.65, 0)));
            boolean intentionalSlow = (sneakingAir || lowHealthSlow) && !data.isInWater()
                    && !data.hasRecentTeleport() && !data.isTeleporting();
            boolean grounded = player.isSprinting() && data.getTicksSinceGround() <= 24 && horizontal <= 0.90
                    && y > -0.62
                    && !data.isInWater() && !data.hasRecentTeleport() && !data.isTeleporting()
                    && (data.getGroundTicks() < 5 || hasSolidBelow(to)
                            || hasSolidBelow(from.clone().add(0, -0.85, 0))
                            || isSprintStuck(player, to, from, vel));
            // Sprint-jump and near-ground shapes accept deviations up to 2.1 or 2.6 before
            // counting them.
            if ((intentionalSlow && expectedTotalVel < 2.1) || (grounded && expectedTotalVel < 2.6)) {
                data.setBuffer("FlyBlatantSim", 0);
                data.raiseBuffer("Fly", grounded ? 0.55 : 0.35);
                data.raiseBuffer("Simulation", 0.25);
                dataStore.markLegitimate(player, "Fly");
            } else if (expectedTotalVel > 0.10) {
                // Reports "Speed" when the horizontal deviation buffer exceeds 1.5 times the
                // vertical one, otherwise "Fly".
                String type = data.getBuffer("SimHDev") > data.getBuffer("SimVDev") * 1.5 ? "Speed" : "Fly";

                boolean oddHeavyButClean = false;
                if (type.equals("Fly") && data.getTicksSinceGround() <= 18
                        && horizontal <= 0.82 && y > -0.42
                        && (player.isSprinting() || data.getGroundTicks() < 4)) {
                    if (expectedTotalVel < 2.2) {
                        oddHeavyButClean = true;
                        data.setBuffer("FlyBlatantSim", 0);
                        data.raiseBuffer("Fly", 0.25);
                        dataStore.markLegitimate(player, "Fly");
                    }
                }

                if (!oddHeavyButClean) {

                    if (expectedTotalVel > 0.25) {
                        // The int cast truncates fractional values left by other calls, for
                        // example 0.7 becomes 0. The value is read before the increment, so with
                        // readings 0, 1 and 2 the third consecutive move above 0.25 flags.
                        int bs = (int) data.getBuffer("FlyBlatantSim");
                        data.setBuffer("FlyBlatantSim", bs + 1);
                        if (bs >= 2) {
                            plugin.handleFlag(player, type,
                                    String.format("BLATANT SIM (dev=%.4f)", expectedTotalVel), event);
                            data.setBuffer("FlyBlatantSim", 0);
                            data.setBuffer("Fly", 0.5);
                        }
                    } else {
                        data.setBuffer("FlyBlatantSim", 0);
                    }
                }

                double flagThreshold = 3.4;
                // A deviation above 1.6 adds 1.2. From 0 that gives 1.2, 2.4, then 3.6, so the
                // third such move passes 3.4.
                data.addBuffer("Fly", expectedTotalVel > 1.6 ? 1.2 : 0.6);

                if (data.getBuffer("Fly") > flagThreshold) {
                    FilterResult fr = dataStore.evaluate(player, type, expectedTotalVel,
                            String.format("sim (dev=%.4f)", expectedTotalVel));
                    if (!fr.filtered) {
                        plugin.handleFlag(player, type,
                                String.format("sim (dev=%.4f, fpf=%.2f)", expectedTotalVel, fr.confidence),
                                event);
                    }
                    // The buffer is reset to 1.0 whether or not the filter suppressed the flag.
                    data.setBuffer("Fly", 1.0);
                }
            } else {
                data.setBuffer("FlyBlatantSim", 0);
                data.raiseBuffer("Fly", 0.05);
                dataStore.markLegitimate(player, "Fly");
            }

            boolean recentSprint = now - data.getLastSprintTime() < 1000;
            boolean vanillaTrapdoorLaunch = now - data.getLastSprintTime() < 1000
                    && player.getLocation().getPitch() > 60.0f;
            boolean bouncedOffSlime = now - data.getLastSprintTime() < 1000
                    && y > 0 && horizontal < 0.30;

            double expectedJumpVelocity = JUMP_VELOCITY;
            org.bukkit.potion.PotionEffect jumpBoostEffect = player
                    .getPotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST);
            if (jumpBoostEffect != null) {
                // Each Jump Boost level adds 0.1. For example, amplifier 1 gives 0.42 + 2 * 0.1 =
                // 0.62.
                expectedJumpVelocity += (jumpBoostEffect.getAmplifier() + 1) * 0.1;
            }
            boolean isInitialJumpVelocity = Math.abs(y - expectedJumpVelocity) < 0.1
                    && data.getTicksSinceGround() <= 3;
            boolean isAirJump = now - data.getLastSprintTime() >= 1000 && isInitialJumpVelocity;
            boolean isSprintJump = now - data.getLastSprintTime() < 1000 && isInitialJumpVelocity;

            boolean exceedsMaxUpwardVel = y > 0.3 && y < 0.6
                    && now - data.getLastSprintTime() >= 1000
                    && data.getTicksSinceGround() <= 5;
            boolean notFalling = data.getGroundTicks() < 3
                    && y > 0.2
                    && data.getTicksSinceGround() <= 5;

            // This return comes before the isSimulationPaused check, so sprint jumps raise Fly
            // even while simulation is paused.
            if (isSprintJump) {
                data.raiseBuffer("Fly", 0.3);
                return;
            }

            if (data.isSimulationPaused()) return;

            if (bouncedOffSlime) {
                data.raiseBuffer("Fly", 0.25);
                return;
            }

            if (vanillaTrapdoorLaunch) {
                data.raiseBuffer("Fly", 0.2);
                return;
            }

            if (isAirJump || exceedsMaxUpwardVel || notFalling) {
                data.raiseBuffer("Fly", 0.2);
            }

            checkJetpackFly(player, data, y, horizontal, from, to, event, isCreative);

            boolean wasGrounded = data.wasGrounded();
            boolean isCollidedVertically = isCollidingWithBox(data, from) || isCollidingWithBox(data, to);
            boolean currentlyGrounded = isCollidedVertically || hasSolidBelow(from) || hasSolidBelow(to)
                    || isNearSolid(from.clone().add(0, -0.1, 0));
            // The ground-spoof check runs only on the move where the player changes from grounded
            // to not grounded, and only while hasBuffers is false and the player is not in
            // creative.
            if (wasGrounded && !currentlyGrounded && !data.hasBuffers() && !isCreative) {

                int lowVelocityCount = countLowVelocitySamples(data, 0.035, 7);
                boolean suspiciousVelocityPattern = lowVelocityCount >= 5;
                boolean nearSprintFallWindow = System.currentTimeMillis() - data.getLastSprintTime() < 1200;

                // One tick of gravity then drag. For example, a last vertical velocity of 0.42
                // gives (0.42 - 0.08) * 0.98 ≈ 0.333.
                double predictedGravity = (data.getLastVerticalVelocity() - 0.08) * AIR_DRAG;
                boolean opposesPredictedGravity = y > 0 && data.getLastVerticalVelocity() > y
                        && Math.abs(y - predictedGravity) < 0.035;
                boolean stagnantAfterTrace = Math.abs(y) < 0.04 && horizontal > 0.09
                        && data.getTicksSinceGround() > 6 && data.getStableTicks() > 6
                        && suspiciousVelocityPattern && !nearSprintFallWindow;

                if ((!opposesPredictedGravity && vel.getY() >= 0) || stagnantAfterTrace) {
                    double increment = stagnantAfterTrace ? 1.2 : 0.8;
                    // These reductions soften low, early stagnant moves. 1.2 * 0.4 gives 0.48 and
                    // 1.2 * 0.55 gives 0.66.
                    if (stagnantAfterTrace && horizontal < 0.25 && data.getTicksSinceGround() < 15) {
                        increment *= 0.4;
                    } else if (stagnantAfterTrace && horizontal < 0.30 && data.getTicksSinceGround() < 20) {
                        increment *= 0.55;
                    }

                    boolean nearMovementRisk = isInWaterFoliage(from) || isInWaterFoliage(to)
                            || isCollidingWithSolid(from) || isCollidingWithSolid(to);
                    if (nearMovementRisk) {
                        data.raiseBuffer("Fly", 0.5);
                    } else {
                        data.addBuffer("Fly", increment);
                        // Stagnant air-walking needs a buffer above 3.5 to flag, while plain
                        // ground-spoof needs above 3.0.
                        if (data.getBuffer("Fly") > (stagnantAfterTrace ? 3.5 : 3.0)) {
                            plugin.handleFlag(player, "Fly",
                                    stagnantAfterTrace
                                    ? String.format("air-walk-spoof (h=%.3f y=%.4f)", horizontal, y)
                                    : "ground-spoof", event);
                            data.setBuffer("Fly", 1.5);
                        }
                    }
                }
            }

            boolean jumpOnSlime = hasAdjacentSolid(from) && y > 0;
            if (jumpOnSlime) {
                data.raiseBuffer("Fly", 0.05);
            }

            boolean isGrounded = data.getTicksSinceGround() > 0;
            // This return and the others down to the glide check also skip the anti-kb and air-h
            // checks further below.
            if (!isGrounded) {
                data.raiseBuffer("Fly", 0.05);
                return;
            }
            if (isInWaterFoliage(from) || isInWaterFoliage(to)
                    || isClimbable(from) || isCollidingWithSolid(from) || isCollidingWithSolid(to) || player.isGliding()
                    || now - data.getLastTeleportTime() < 3000 || now - data.getLastHurtTime() < 5000) {
                data.raiseBuffer("Fly", 0.1);
                return;
            }

            double expectedVy = (data.getPreviousLocation().getY() - 0.08) * AIR_DRAG;
            // Expected values within 0.005 of zero are snapped to exactly 0.
            if (Math.abs(expectedVy) < 0.005) expectedVy = 0;

            double jumpVel = JUMP_VELOCITY;
            org.bukkit.potion.PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jumpBoost != null) {
                jumpVel += (jumpBoost.getAmplifier() + 1) * 0.1;
            }

            boolean tickOneJump = data.getTicksSinceGround() <= 2 && Math.abs(y - jumpVel) < 0.05;
            boolean specialBlockNearby = isNearSpecialBlock(from) || isNearSpecialBlock(to) ||
                    hasAdjacentSolid(from) || hasAdjacentSolid(to) ||
                    isTouchingWall(from) || isTouchingWall(to) ||
                    isNearSolid(from.clone().add(0, 1.8, 0)) || // head clearance
                    isNearSolid(from.clone().add(0, -0.1, 0)); // under feet
            boolean isInStuckState = isSprintStuck(player, to, from, vel);

            // Tolerance stacks on the base: +0.04 near special blocks, +0.10 after a recent sprint
            // and +0.12 when stuck. All three together add 0.26.
            double baseSpeedThreshold = getSpeedLimit(data, isCreative ? 0.10 : 0.06);
            if (specialBlockNearby) {
                baseSpeedThreshold += 0.04;
            }
            if (recentSprint) {
                baseSpeedThreshold += 0.10;
            }
            if (isInStuckState) baseSpeedThreshold += 0.12;

            int recentZeroVelCount = 0;
            // Counting stops at 4. That count is enough for inSuspendedAir, and groundClipExempt
            // needs only 2.
            for (Vector vec : (List<Vector>) data.getRecentVectors()) {
                if (Math.abs(vec.getY()) < 0.003) {
                    recentZeroVelCount++;
                }
                if (recentZeroVelCount >= 4) break;
            }
            boolean inSuspendedAir = recentZeroVelCount >= 4;
            boolean velMatch = !(Math.abs(y - expectedVy) < baseSpeedThreshold)
                    && !tickOneJump && !isSprintJump && !isAirJump && !exceedsMaxUpwardVel
                    && !notFalling;
            // The first two ticks off ground are never judged here, since jump velocity is still
            // being applied.
            if (data.getTicksSinceGround() <= 2) {
                data.raiseBuffer("Fly", 0.1);
                return;
            } else if (isInStuckState && y <= 0.08 && y >= -0.36) {
                data.raiseBuffer("Fly", 0.35);
                data.resetFlightTracking();
                return;
            } else {

                boolean nearGroundIdleHover = specialBlockNearby
                        && data.getTicksSinceGround() <= 22
                        && y < 0 && y > -0.28
                        && horizontal < 0.45;

                if (nearGroundIdleHover) {
                    data.raiseBuffer("Fly", 0.45);
                    data.raiseBuffer("FlyBlatantSim", 0.50);
                    data.raiseBuffer("VanillaFly", 0.25);
                    data.resetFlightTracking();
                    return;
                }

                boolean groundClipExempt = data.getTicksSinceGround() > 4
                        && Math.abs(y) < 0.006 && expectedVy < -0.02
                        && recentZeroVelCount >= 2;
                // This excludes normal jump arcs (y between 0.25 and 0.55 within 10 ticks) and
                // rises near special blocks unless y exceeds 0.50.
                boolean velColliding = data.getTicksSinceGround() > 5
                        && Math.abs(y - expectedVy) > baseSpeedThreshold + 0.08
                        && y > expectedVy + 0.06
                        && (!specialBlockNearby || y > 0.50)
                        && !isInStuckState && !(y > 0.25 && y < 0.55 && data.getTicksSinceGround() <= 10);

                boolean isGlidingCheck = isNearGroundStable(player, data, y, horizontal);
                if (isGlidingCheck) {
                    data.raiseBuffer("Fly", 0.35);
                    data.raiseBuffer("FlyBlatantSim", 0.50);
                    data.raiseBuffer("VanillaFly", 0.25);
                    data.resetFlightTracking();
                    return;
                }

                if (velMatch && !isCreative && y >= -0.5 && expectedVy >= -0.5
                        && (groundClipExempt || velColliding)) {
                    // Adds 1.5 per move, or 0.4 near special blocks, halved to 0.75 or 0.2 before
                    // tick 6. Rising after tick 3 adds another 0.3. The flag fires above 4.5.
                    double buf = specialBlockNearby ? 0.4 : 1.5;

                    if (data.getTicksSinceGround() < 6) {
                        buf *= 0.5;
                    }
                    data.addBuffer("Fly", buf);
                    if (vel.getY() > 0 && !tickOneJump && data.getTicksSinceGround() > 3) {
                        data.addBuffer("Fly", 0.3);
                    }
                    if (data.getBuffer("Fly") > 4.5) {
                        plugin.handleFlag(player, "Fly",
                                String.format("vertical (y=%.4f exp=%.4f air=%d)",
                                        y, expectedVy, data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.5);
                    }
                } else if (Math.abs(vel.getY()) < 0.0008 && data.getTicksSinceGround() > 12 && inSuspendedAir && !specialBlockNearby && !isInStuckState && !isCreative) {
                    {
                        data.addBuffer("Fly", 1.5);
                        if (data.getBuffer("Fly") > 1.8) {
                            plugin.handleFlag(player, "Fly",
                                    String.format("hover (y=%.5f air=%d)", vel.getY(), data.getTicksSinceGround()),
                                    event);
                            data.setBuffer("Fly", 0.8);
                        }
                    }
                } else {
                    data.raiseBuffer("Fly", 0.08);
                }
            }

            // Catches a near-zero vertical value right after a clearly falling previous value.
            // Each hit adds 1.2, so the third consecutive hit (3.6) passes 3.5.
            if (data.getTicksSinceGround() > 6 && y > -0.02 && y < 0.0
                    && data.getPreviousLocation().getY() < -0.04
                    && !isCreative && !data.isInWater()) {
                boolean nearClimbableAntiKb = isInWaterFoliage(from) || isInWaterFoliage(to)
                        || isCollidingWithSolid(from) || isCollidingWithSolid(to);
                boolean nearEnvDecelerator = isNearDeceleratingBlock(from) || isNearDeceleratingBlock(to);
                if (!nearClimbableAntiKb && !nearEnvDecelerator) {
                    data.addBuffer("Fly", 1.2);
                    if (data.getBuffer("Fly") > 3.5) {
                        plugin.handleFlag(player, "Fly",
                                String.format("anti-kb (y=%.4f last=%.4f air=%d)", y, data.getPreviousLocation().getY(), data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.5);
                    }
                } else {
                    data.raiseBuffer("Fly", 0.5);
                }
            }

            // Checks horizontal speed while airborne. Because of sprintJumpWindow, sprinting
            // players are checked only after 16 ticks off ground.
            if (data.getTicksSinceGround() > 8 && !isCreative) {

                double speedAttr = getMovementSpeed(player);
                double maxAirH = player.isSprinting() ? 0.55 : 0.42;

                // A speed attribute of 0.10 adds nothing, and every 0.10 above it adds 0.08. Ping
                // adds 0.0004 per millisecond over 80, capped at 0.08, which is reached at 280.
                maxAirH += ((speedAttr - 0.10) / 0.10) * 0.08;
                maxAirH += Math.min(0.08, Math.max(0, data.getPingEstimate() - 80) * 0.0004);

                // For example, sprinting with speed 0.13 and ping 180 within 30 ticks gives 0.55 +
                // 0.024 + 0.04 + 0.08 + 0.04 = 0.734.
                if (data.getTicksSinceGround() <= 30) {
                    maxAirH += 0.08;
                }

                if (player.isSprinting()) {
                    maxAirH += 0.04;
                }

                boolean sprintJumpWindow = player.isSprinting() && data.getTicksSinceGround() <= 16;

                if (horizontal - maxAirH > 0.06 && y > -0.10 && !sprintJumpWindow) {
                    // The increment grows with the excess. For example, h = 0.85 against 0.734
                    // adds 0.8 + 0.116 * 4 = 1.264.
                    data.addBuffer("Fly", 0.8 + (horizontal - maxAirH) * 4.0);
                    if (data.getBuffer("Fly") > 3.2) {
                        plugin.handleFlag(player, "Fly",
                                String.format("air-h (h=%.3f max=%.3f air=%d)", horizontal, maxAirH, data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.2);
                    }
                }
            }
        } else {
            // Near climbables the method returns here, before the elytra and teleport handling
            // below.
            if (isNearClimbablePlayer && y > -0.12 && y < 0.42) {
                data.setBuffer("HoverExempt", 0);
                data.raiseBuffer("Fly", 0.35);
                data.raiseBuffer("FlyBlatantSim", 0.35);
                data.raiseBuffer("VanillaFly", 0.25);
                return;
            } else if (supportedByBoatNow) {
                data.setBuffer("Fly", 0);
                data.setBuffer("FlyBlatantSim", 0);
                data.setBuffer("VanillaFly", 0);
                data.setBuffer("LiquidFly", 0);
                data.resetFlightTracking();
            }
            boolean isGlidingExempt = isElytraExempt(player, data);
            if (isGlidingExempt) {
                data.setBuffer("HoverExempt", 0);
                data.raiseBuffer("Fly", 0.2);
            } else {
                data.setBuffer("HoverExempt", 0);
            }
            data.raiseBuffer("Fly", 0.1);

            // Flight tracking is cleared while teleporting or in water so stale samples don't
            // carry into the next checked move.
            if (data.isTeleporting() || data.hasRecentTeleport() || data.isInWater()) {
                data.resetFlightTracking();
            }
        }
    }
}
