package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Handles movement-based checks such as Speed, Fly, Elytra, AirJump and BlatantMove.
 */
public class MovementCheckListener implements Listener {
    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;
    /**
     * The float literals here and on the next line are widened to double, so these hold the float
     * approximations (about 0.98000002 and 0.41999998), not the exact decimals.
     */
    private static final double AIR_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;

    private static final int HISTORY_SIZE = 10;

    // Time windows (ms)
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long MEDIUM_WINDOW_MS = 4000L;

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private static final long CACHE_TTL_MS = 250L;
    private static final int SAMPLE_LIMIT = 8;

    // =====================================================================
    //  BLATANT MOVEMENT - STRICT (for cheating clients)
    // =====================================================================

    private void checkBlatantMove(Player player, PlayerData data,
                                   Vector velocity, PlayerMoveEvent event) {
        if (player.isInsideVehicle() || player.getVehicle() != null) return;

        long now = System.currentTimeMillis();
        // While teleporting and for 2.5 s after, no speed comparison runs. Speed and Fly end this
        // branch at no more than 1.0, but BlatantMove is not capped.
        if (data.isTeleporting() || now - data.getLastTeleportTime() < 2500) {
            data.addBuffer("Speed", 1.0);
            data.addBuffer("Fly", 1.0);
            data.addBuffer("BlatantMove", 1.0);
            // Freeze buffers to prevent false flags during teleport transitions
            data.setBuffer("Speed", Math.min(data.getBuffer("Speed"), 1.0));
            data.setBuffer("Fly", Math.min(data.getBuffer("Fly"), 1.0));
            return;
        }

        // Hard exemption: 5 seconds after swinging
        if (now - data.getLastSwingTime() < 5000) {
            data.addBuffer("Speed", 0.8);
            data.addBuffer("Fly", 0.8);
            data.addBuffer("BlatantMove", 0.8);
            return;
        }

        // Elytra gliding is checked separately, skip here
        if (player.isGliding()) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            data.addBuffer("BlatantMove", 0.6);
            return;
        }

        // Freeze shortly after being hit
        if (now - data.getLastHitTime() < 2500) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            data.addBuffer("BlatantMove", 0.6);
            return;
        }

        // Unlike the exits above, this one leaves the BlatantMove buffer untouched.
        if (AttackWindowListener.wasHit(player)) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            return;
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        double baseSpeed = getMovementSpeed(player);
        // The floor of 0.75 applies whenever baseSpeed is below 0.1. For example, 0.13 gives
        // 0.975.
        double speedCap = Math.max(baseSpeed * 7.5, 0.75);
        double effectiveLimit = speedCap;

        if (data.isJumping()) {
            effectiveLimit += 0.2;
        }
        if (player.isSprinting()) {
            effectiveLimit += 0.08;
        }
        if (data.getGroundTicks() > 0 && data.getGroundTicks() <= 10) {
            effectiveLimit += 0.12;
        }

        // Any one of these counts as airborne. Examples are landing or placing a block within 0.9
        // s, or fewer than 24 air ticks.
        boolean inAir = now - data.getLastGlideTime() < 1800
                || now - data.getLastFlightTime() < 1800
                || now - Math.max(data.getLastLandTime(), data.getLastBlockTime()) < 900
                || data.getAirTicks() < 24;
        if (inAir) {
            effectiveLimit += data.getGroundTicks() > 0 ? 0.55 : 0.35;
            data.addBuffer("Fly", 0.35);
            data.addBuffer("Speed", 0.25);
            // In-air moves under 1.35 blocks return here and never reach the limit comparison,
            // whatever the limit is.
            if (horizontal < 1.35) {
                data.addBuffer("BlatantMove", 0.7);
                return;
            }
        }

        if (isSprintStuck(player, event.getFrom(), event.getTo(), velocity)
                || isNearSpecialBlock(event.getTo())
                || isNearSpecialBlock(event.getFrom())
                || data.isOnSlime()) {
            effectiveLimit += 0.10;
        }

        // This replaces every bonus added above, including the in-air one. A speedCap of 0.75
        // gives 1.65 once the player has more than 10 ground ticks.
        if (data.getGroundTicks() > 10) {
            effectiveLimit = speedCap * 2.2;
        }

        if (horizontal > effectiveLimit
                && !data.hasRecentTeleport()
                && !data.isTeleporting()
                && !player.isGliding()) {
            // The same move is charged to Speed only on the first ground tick near the ground.
            // Otherwise it is charged to Fly.
            String check = (data.getGroundTicks() <= 1 && data.isNearGround()) ? "Speed" : "Fly";
            // For example, a horizontal of 1.5 against a limit of 1.0 gives a ratio of 1.5. That
            // selects an increment of 2.5 on ground or 1.2 in air.
            double ratio = horizontal / Math.max(0.01, effectiveLimit);
            double increment = inAir ? 0.55 : 1.5;
            if (ratio >= 1.8) increment = inAir ? 2.5 : 4.0;
            else if (ratio >= 1.4) increment = inAir ? 1.2 : 2.5;

            data.raiseBuffer(check, increment);

            // Larger ratios lower the threshold. A ground move at twice the limit needs a buffer
            // of only 1.5, while a mild in-air excess needs 8.0.
            double threshold = inAir ? 8.0 : 4.5;
            if (ratio >= 2.0) threshold = inAir ? 3.0 : 1.5;
            else if (ratio >= 1.6) threshold = inAir ? 5.0 : 2.5;

            if (data.getBuffer(check) >= threshold) {
                plugin.handleFlag(player, check, String.format("blatant-move (%.3f)", horizontal), event);
                // After a flag the buffer is set to 3.0 in air or 2.0 on ground, not 0. A
                // continued violation therefore reaches the threshold with fewer moves.
                data.setBuffer(check, inAir ? 3.0 : 2.0);
            }
        } else {
            data.addBuffer("Speed", 0.2);
            data.addBuffer("Fly", 0.1);
        }
    }

    // =====================================================================
    //  ELYTRA-FLIGHT
    // =====================================================================

    /**
     * Tracks glide state and checks gliding without a recent boost.
     *
     * Modes:
     *   climb / level-flight / no-gravity — sustained no-boost glide that ignores gravity
     *   speed (no-boost) — horizontal speed above the glide cap
     *   altitude-gain — upward movement while pitched up
     */
    private void checkElytraFlight(Player player, PlayerData data,
                                   Vector velocity, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();

        // ---- Glide state tracking ----
        if (!player.isGliding()) {
            // Not gliding
            if (data.getGlideStart() > 0) {
                data.setGlideStart(now);
                data.setGlideEnd(0);
            }
            data.addBuffer("Elytra", 0.10);
            return;
        }

        // Gliding — check boost dependency
        long timeSinceBoost = now - data.getLastGlideEnd();
        long timeSinceFlight = now - data.getLastFlightTime();
        // With no recorded glide start, the duration is treated as unbounded, so the glide-start
        // exemption never applies.
        long glideDuration = data.getGlideStart() > 0 ? now - data.getGlideStart() : Long.MAX_VALUE;

        // Exempt shortly after a boost, flight or glide start
        if (timeSinceFlight < 2000 || timeSinceBoost < 5000 || glideDuration < 2500) {
            data.addBuffer("Elytra", 0.15);
            // Every exempt tick clears strict evidence, so it cannot carry across a boost or a
            // fresh glide.
            data.setBuffer("ElytraFlyStrict", 0.0);
            return;
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double vy = velocity.getY();
        data.resetGlideState();
        data.recordHorizontalSpeed(horizontal);

        List<MovementSample> samples = data.getRecentSamples(40);
        long layoutChangeCount = samples.stream()
                .filter(s -> s.pitch > 25.0f || s.deltaY < -0.15)
                .count();
        // Eight or more of up to 40 samples pitched down past 25° or dropping faster than 0.15
        // suppress the climb and altitude-gain modes.
        boolean recentSettingChange = layoutChangeCount >= 8;

        double maxSpeed = data.getPeakSpeed();
        // For example, a peak speed of 0.6 gives 0.3, so climb evidence needs a vertical speed
        // above 0.335.
        double cruisingLimit = maxSpeed * 0.5;

        // Vertical displacement — large drop over the glide
        double peakYDiff = data.getPeakY() - player.getLocation().getY();
        // The elapsed time is floored at 1 s. A 6-block drop over 10 s is 0.6 per second, which
        // counts as a gap once fall height exceeds 15.
        boolean massiveGap = peakYDiff / Math.max(1.0, (now - data.getGlideStart()) / 1000.0) > 0.15
                && data.getFallHeight() > 15;

        // The ping allowance caps at 1.4, reached from 560 ms. At 200 ms ping the cap is 4.7, then
        // 5.2 after the +0.5 below. A steep dive adds 2.0 more.
        double speedMax = 4.2 + Math.min(1.4, data.getPingEstimate() / 400.0);
        if (player.getLocation().getPitch() > 28 && vy < -0.08) {
            speedMax += 2.0;
        }
        if (data.getPingEstimate() > 150) {
            speedMax += 0.5;
        }

        // Strict modes only run for stable players on a healthy server
        boolean stableConditions = data.getPingEstimate() < 180
                && data.getFallDistance() < 70.0
                && (plugin.getTpsMonitor() == null || plugin.getTpsMonitor().getTps() >= 18.5);
        boolean clearLowWindow = timeSinceBoost > 5200L
                && data.getNoBoostTicks() > 24
                && glideDuration > 2200L
                && stableConditions;

        boolean climbEvidence = clearLowWindow
                && vy > cruisingLimit + 0.035
                && horizontal > 0.32
                && !recentSettingChange;
        boolean levelEvidence = clearLowWindow
                && Math.abs(vy) < 0.016
                && horizontal > 0.68
                && Math.abs(player.getLocation().getPitch()) < 18.0f
                && !massiveGap;
        boolean noGravityEvidence = clearLowWindow
                && vy > -0.012
                && vy < 0.055
                && horizontal > 0.38
                && data.getPreviousVelocity().getY() <= vy + 0.004
                && !massiveGap;

        // The speed and altitude-gain modes are tried only when none of the strict evidence holds.
        if (!climbEvidence && !levelEvidence && !noGravityEvidence) {
            if (horizontal > speedMax && timeSinceBoost > 8000L) {
                data.raiseBuffer("Elytra", 1.3);
                if (data.getBuffer("Elytra") >= 4.5) {
                    plugin.handleFlag(player, "Elytra", String.format("speed=%.3f (no-boost)", horizontal), event);
                    data.setBuffer("Elytra", 3.5);
                }
            } else if (vy >= cruisingLimit + 0.12
                    && horizontal > 0.8
                    && timeSinceBoost > 10000L
                    && player.getLocation().getPitch() < -10.0f
                    && !recentSettingChange) {
                data.raiseBuffer("Elytra", 0.9);
                if (data.getBuffer("Elytra") >= 6.5) {
                    plugin.handleFlag(player, "Elytra",
                            String.format("altitude-gain (y=%.3f spd=%.2f)", vy, horizontal), event);
                    data.setBuffer("Elytra", 4.0);
                }
            } else {
                data.addBuffer("Elytra", 0.08);
                data.addBuffer("ElytraFlyStrict", 0.2);
            }
            return;
        }

        // The increment is 1.6 for climb, 1.7 for level flight alone, 2.1 for both, and 1.2 for
        // no-gravity only.
        double increment = climbEvidence ? 1.6 : 1.2;
        if (levelEvidence) {
            increment += 0.5;
        }
        data.raiseBuffer("ElytraFlyStrict", increment);
        data.raiseBuffer("Elytra", 0.8);
        if (data.getBuffer("ElytraFlyStrict") >= 3.0) {
            String mode = climbEvidence ? "climb" : levelEvidence ? "level-flight" : "no-gravity";
            plugin.handleFlag(player, "Elytra",
                    String.format("%s (y=%.4f spd=%.2f noBoostTicks=%d)", mode, vy, horizontal,
                            data.getNoBoostTicks()),
                    event);
            data.setBuffer("ElytraFlyStrict", 1.5);
            // A strict flag leaves the Elytra buffer at 3.0 or more.
            data.setBuffer("Elytra", Math.max(data.getBuffer("Elytra"), 3.0));
        }
    }

    // =====================================================================
    //  AIR-JUMP DETECTION
    // =====================================================================

    /**
     * Detects jumping again while airborne (double-jump, jumping on ghost blocks).
     *
     * Exemptions are checked first, then evidence from the vertical velocity,
     * air time, blocks below and recent velocity spikes raises the buffers
     * until the AirJump buffer reaches its threshold.
     */
    private void checkAirJump(Player player, PlayerData data,
                               Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleporting()) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.isInsideVehicle()) return;
        if (player.isGliding()) return;
        // The teleport grace lasts only while air ticks stay below 30.
        if (data.hasRecentTeleport() && data.getAirTicks() < 30) return;

        long now = System.currentTimeMillis();
        if (now - data.getLastGlideEnd() < 3000) return;

        double v = velocity.getY();
        double prevV = data.getPrevY();

        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || from == null) return;

        boolean jumpFlag = AttackWindowListener.wasHit(player);
        if (jumpFlag) {
            data.addBuffer("AirJump", 0.8);
            data.addBuffer("AirJumpStreak", 0.5);
            return;
        }

        // A rising speed above 0.10 that is not growing is treated as the same jump arc and
        // exempted.
        if (v > 0.10 && v <= prevV + 0.025 && prevV > 0.10) {
            data.addBuffer("AirJump", 0.5);
            data.addBuffer("AirJumpStreak", 0.35);
            return;
        }

        // Any upward speed above 0.06 within the first 45 air ticks is exempt.
        if (data.getAirTicks() < 45 && v > 0.06) {
            data.addBuffer("AirJump", 0.8);
            data.addBuffer("AirJumpStreak", 0.5);
            return;
        }

        // The larger of ground ticks and the FlightCoyote buffer. Below 1 there is nothing to
        // check.
        double maxAirTicks = Math.max(data.getGroundTicks(), data.getBuffer("FlightCoyote"));
        if (maxAirTicks < 1.0) return;

        // ---- Standing on solid? ----
        boolean standingOnSolid = false;
        // This probes a 3×3 grid at offsets of -0.3, 0 and 0.3, at depths of -0.9, -0.65, -0.4 and
        // -0.15. That is up to 36 lookups, stopping at the first solid block.
        for (double dx = -0.3; dx <= 0.3 && !standingOnSolid; dx += 0.3) {
            for (double dz = -0.3; dz <= 0.3 && !standingOnSolid; dz += 0.3) {
                for (double dy = -0.9; dy <= -0.05 && !standingOnSolid; dy += 0.25) {
                    Material m = BlockAccess.getInstance().getMaterial(to.clone().add(dx, dy, dz));
                    // Barriers and structure voids never count as support. The structure void is
                    // matched by name, so no Material constant is needed for it.
                    if (m.isSolid() && m != Material.BARRIER && !m.name().equals("STRUCTURE_VOID")) {
                        standingOnSolid = true;
                    }
                }
            }
        }

        // Check nearSolid
        boolean nearSolid = isGrounded(to) || isSolidAt(to.clone().add(0, -0.12, 0));

        // ---- EVIDENCE ----
        boolean isJump = Math.abs(v - (JUMP_VELOCITY + getJumpBoost(player))) <= 0.09;
        boolean evidenceAnomalous = isJump
                || (v > 0.28 && v < 0.56)
                || (v > 0.18 && v < 0.48 && data.getPrevY() < 0.10);

        boolean evidenceRising = v > 0.12
                && v > prevV + 0.06
                && (prevV < 0.18 || evidenceAnomalous);

        boolean evidenceReach = maxAirTicks >= 2.0;

        boolean evidenceStrongReach = evidenceReach
                && evidenceAnomalous
                && evidenceRising
                && maxAirTicks >= 2.5;

        boolean hadSolidBelow = evidenceReach && evidenceRising && v > 0.14;

        boolean iceEdgeEvidence = data.isOnIceEdge() && !nearSolid;

        boolean evidenceFollow = evidenceAnomalous
                && evidenceRising
                && (iceEdgeEvidence || (nearSolid && maxAirTicks >= 4.0 && data.getStepCount() <= 0));

        // Rising while standing on solid
        boolean evidenceStandingSolid = evidenceRising
                && standingOnSolid
                && !nearSolid
                && evidenceReach
                && maxAirTicks >= 4.0;

        boolean evidenceHeight = maxAirTicks > 6.0
                && v > 0.16
                && data.getPrevY() < 0.12;

        // Count upward velocity spikes among the recent velocities
        int boostCount = 0;
        int boostScannedVel = 0;
        for (Vector histVelocities : data.getRecentVelocities()) {
            // Only the first 8 entries of the recent velocities are counted.
            if (boostScannedVel >= 8) break;
            if (histVelocities.getY() > 0.30) boostCount++;
            boostScannedVel++;
        }
        boolean evidenceSlimeBounce = boostCount >= 3
                && evidenceReach
                && v > 0.02;

        // ---- FALSE POSITIVE FILTERS ----
        boolean fpHeightDrop = evidenceStandingSolid
                && (isInFluid(to) || isInFluid(from)
                || isInCobweb(to) || isInCobweb(from)
                || isOnClimbable(to) || isOnClimbable(from));
        boolean fpAlertDelay = System.currentTimeMillis() - data.getLastAlertTime() < 800;
        boolean fpStackedFast = (isNearBouncyBlock(to) || isNearBouncyBlock(from))
                && prevV < -0.18
                && v < 0.30
                && v > 0.08;
        // Any falling tick below -0.05 ends in the filter branch, so descent never raises the
        // AirJump buffer past its freeze value.
        boolean fpSameHeight = v < -0.05;
        // This uses the full velocity length, so fast horizontal motion with a small rise also
        // filters.
        boolean fpVerticalFast = velocity.length() > 0.55 && v > 0.08;

        if (fpHeightDrop || fpStackedFast
                || (fpAlertDelay && !evidenceFollow)
                || data.isFlagged()
                || data.getFallDistance() > 150.0
                || fpSameHeight
                || fpVerticalFast) {
            // The freeze value is 0.3 when falling, 0.4 for fluid, cobweb or climbable cases, and
            // 0.2 otherwise.
            double freezeValue = fpSameHeight ? 0.3 : fpHeightDrop ? 0.4 : 0.2;
            data.addBuffer("AirJump", freezeValue);
            return;
        }

        if (!evidenceFollow && !evidenceStandingSolid && !evidenceStrongReach
                && !hadSolidBelow && !evidenceHeight && !evidenceSlimeBounce) {
            data.addBuffer("AirJump", 0.2);
            data.addBuffer("AirJumpStreak", 0.15);
            return;
        }

        // ---- Escalate streak ----
        if (evidenceRising || evidenceAnomalous) {
            data.raiseBuffer("AirJumpStreak", 0.7);
        }

        // ---- ACT ----
        double increment = evidenceFollow ? 0.9
                : evidenceStandingSolid ? 0.7
                : evidenceSlimeBounce ? 0.8 : 0.6;
        // The height override is applied after the streak override, so it wins when both apply.
        if (data.getBuffer("AirJumpStreak") >= 3.0) increment = 0.90;
        if (evidenceHeight && !evidenceFollow && !evidenceStandingSolid) increment = 0.80;
        data.raiseBuffer("AirJump", increment);

        // The threshold is 3.6 with a streak of 3 or more, 4.0 with follow, standing-solid or
        // bounce evidence, and 4.5 otherwise.
        double threshold = data.getBuffer("AirJumpStreak") >= 3.0 ? 3.6
                : (!evidenceFollow && !evidenceStandingSolid && !evidenceSlimeBounce ? 4.5 : 4.0);
        if (data.getBuffer("AirJump") >= threshold) {
            String type = evidenceFollow ? "ghost-block"
                    : evidenceStandingSolid ? "ghost-block"
                    : data.getBuffer("AirJumpStreak") >= 3.0 ? "jump-freely" : "double-jump";
            plugin.handleFlag(player, "AirJump",
                    String.format("%s (y=%.3f prev=%.3f air=%.0f coyote=%.0f streak=%.0f spikes=%d)",
                            type, v, data.getPrevY(), maxAirTicks,
                            data.getBuffer("FlightCoyote"), data.getBuffer("AirJumpStreak"),
                            boostCount),
                    event);

            data.setBuffer("AirJump", 1.0);
            // For example, a streak of 5 becomes 2.5 and a coyote of 10 becomes 6. The floors are
            // 1.0 and 2.0.
            data.setBuffer("AirJumpStreak", Math.max(1.0, data.getBuffer("AirJumpStreak") * 0.5));
            data.setBuffer("FlightCoyote", Math.max(2.0, data.getBuffer("FlightCoyote") * 0.6));
        }
    }

}
