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
 * Heuristic movement checks. These are probabilistic patterns, not proofs.
 *
 * Each check accumulates a per-player buffer and only flags once the buffer
 * crosses a threshold.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;

    /**
     * Float literals widened to double are not exact: 0.98f becomes about 0.9800000190734863 and
     * 0.42f about 0.41999998688697815.
     */
    private static final double AIR_DRAG = 0.98f;
    private static final double JUMP_VELOCITY = 0.42f;
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long MEDIUM_WINDOW_MS = 4000L;

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private final ConcurrentHashMap iceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();

    private static final int MAX_SAMPLES = 8;

    /**
     * Scores several hover and glide profiles into the LiquidFly buffer and reports them under
     * "Fly". Every exemption returns early after only decaying the buffer, so nothing is added
     * while one applies.
     */
    private void checkLiquidFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        if (transitionAllowed) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        // Exemptions run before any block lookups; each one decays LiquidFly by 0.35 and ends the
        // check.
        if (data.isExemptFromMovement() || data.isTeleporting() || data.violationLevels()) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastLiquidExemptTime() < 5000L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastTeleportTime() < 3000L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastBriefExemptTime() < 900L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }

        // All three positions are tested, so water at the current location alone also counts as in
        // water.
        boolean inWater = isInWaterFoliage(to) || isInWaterFoliage(from) || isInWaterFoliage(player.getLocation());
        // Airborne also needs at least 8 ticks since the last contact tick, not just clear blocks
        // at both ends.
        boolean airborne = !inWater && !isCollidingWithSolid(to) && !isCollidingWithSolid(from) && data.getTickCount() - data.getLastContactTick() >= 8;
        boolean floatingAboveLiquid = !inWater && (isInWaterFoliage(to.clone().add(0, -0.1, 0)) || isInWaterFoliage(from.clone().add(0, -0.1, 0)));
        boolean solidContact = isCollidingWithBox(data, to) || isCollidingWithBox(data, from) || hasSolidBelow(to) || hasSolidBelow(from) || isNearSolid(to.clone().add(0, -0.12, 0));
        boolean nearSolidSurface = isOnSolidSurface(to, 0.08) || isOnSolidSurface(from, 0.08) || isNearSolid(to.clone().add(0, -0.02, 0));
        boolean nearSupportingSolid = !nearSolidSurface && (hasSupportBelow(to) || hasSupportBelow(from));

        // In water or supported, LiquidFly decays by a full 1.0 and Fly by 0.35.
        if (inWater || (!airborne && !floatingAboveLiquid) || (!airborne && (player.isSwimming() || solidContact))) {
            data.decreaseBuffer("LiquidFly", 1.0);
            data.decreaseBuffer("Fly", 0.35);
            return;
        }

        if (ClimbUtil.intersectsCobweb(to) || ClimbUtil.intersectsCobweb(from)) {
            data.decreaseBuffer("LiquidFly", 0.6);
            data.decreaseBuffer("Fly", 0.25);
            return;
        }

        boolean boosted = data.hasMovementBoost() && !solidContact;

        // This early exit also decays both Sentinel pulse buffers, because they are otherwise only
        // touched further down.
        if (solidContact && !boosted && !nearSupportingSolid && data.getAirTicks() < 2) {
            data.decreaseBuffer("LiquidFly", 0.25);
            data.decreaseBuffer("SentinelPulse", 0.5);
            data.decreaseBuffer("Sentinel10Pulse", 0.5);
            return;
        }

        // This branch does not return, so the move is still scored after the small decay.
        if (data.getAirTicks() < 2 && !boosted && !nearSupportingSolid && !solidContact) {
            data.decreaseBuffer("LiquidFly", 0.15);
        }

        Vector motion = to.toVector().subtract(from.toVector());
        boolean sprintStuck = isSprintStuck(player, from, to, motion);
        if (sprintStuck) {
            data.decreaseBuffer("LiquidFly", 0.3);
            data.decreaseBuffer("Fly", 0.2);
            return;
        }

        boolean stableY = Math.abs(yDiff) < 0.028;
        boolean gentleDrift = yDiff > -0.06 && yDiff < 0.09;
        boolean airHover = airborne && data.getAirTicks() > 9 && gentleDrift && data.getFromLocation().getY() <= yDiff + 0.006;
        boolean fakeFloat = airborne && data.getAirTicks() > 4 && stableY && horizontalDist > (boosted ? 0.08 : 0.14) && !player.isSwimming();
        boolean levitationSim = floatingAboveLiquid && !player.isSwimming() && !solidContact && horizontalDist > 0.12 && Math.abs(yDiff) < 0.035;

        int stableSamples = 0;
        java.util.List<Vector> vSamples = data.getVelocityHistory();
        for (int i = 0; i < Math.min(6, vSamples.size()); i++) {
            Vector v = vSamples.get(i);
            if (Math.abs(v.getY()) < 0.025) stableSamples++;
        }

        // Simulated glide: sustained near-flat Y while moving at moderate planar speed.
        int slowSamples = 0;
        for (int i = 0; i < Math.min(8, vSamples.size()); i++) {
            Vector v = vSamples.get(i);
            double speed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
            if (speed > 0.24 && speed < 0.48 && v.getY() > -0.08 && v.getY() < 0.11) slowSamples++;
        }

        // Controlled glide: steady descent with forward progress.
        int steadyAirDescent = 0;
        int descentSlotHits = 0;
        double lastDescentY = Double.NaN;
        // Only qualifying samples are compared, each with the previous qualifying one, even if
        // other samples lie between them. For example, -0.10 followed by -0.15 differs by 0.05 and
        // counts as a slot hit.
        for (int i = 0; i < Math.min(10, vSamples.size()); i++) {
            double y = vSamples.get(i).getY();
            double planar = Math.sqrt(vSamples.get(i).getX() * vSamples.get(i).getX() + vSamples.get(i).getZ() * vSamples.get(i).getZ());
            if (y >= -0.18 && y <= -0.08 && planar > 0.08) {
                steadyAirDescent++;
                if (!Double.isNaN(lastDescentY) && Math.abs(y - lastDescentY) >= 0.035 && Math.abs(y - lastDescentY) <= 0.08) {
                    descentSlotHits++;
                }
                lastDescentY = y;
            }
        }
        boolean controlledAirglide = airborne && !solidContact && data.getAirTicks() > 8 && horizontalDist > 0.24
                && horizontalDist < 0.50 && gentleDrift && slowSamples >= 4
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        // Low-altitude glide: stable small Y near ground with surface proximity.
        double airborneY = data.getFromLocation().getY();
        boolean lowAltitudeGlide = airborne && nearSupportingSolid && data.getAirTicks() <= 18 && horizontalDist > 0.24
                && horizontalDist < 0.75 && Math.abs(yDiff) < 0.055 && Math.abs(yDiff - airborneY) < 0.045
                && stableSamples >= 4
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        boolean vulcanV277GlideBase = airborne && nearSupportingSolid && yDiff >= -0.18 && yDiff <= -0.08
                && horizontalDist > 0.08 && horizontalDist < 0.75 && steadyAirDescent >= 4 && descentSlotHits >= 2
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        // Simulated horizontal glide with a flat Y envelope.
        boolean vulcan286Profile = airborne && !solidContact && data.getAirTicks() > 6
                && horizontalDist > 0.28 && horizontalDist < 0.55 && gentleDrift
                && stableSamples >= 4 && slowSamples >= 5 && data.getSustainedAirScore() > 15.0
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);

        // Discrete Y velocity slots (0.42/0.2/-0.4) repeated without gravity decay.
        int sentinelDiscreteHits = 0;
        int sentinelPlateauSamples = 0;
        int sentinel10ConstantHits = 0;
        int prevYSlot = -1;
        double prevYValue = Double.NaN;
        // The three slots are 0.42, 0.2 and -0.4, each within 0.05, so they cannot overlap. A
        // sample outside every slot sets prevYSlot to -1, which breaks a run. For example, 0.42
        // then 0.43 is one hit, but 0.42, 0.30, 0.42 gives none.
        for (int i = 0; i < Math.min(20, vSamples.size()); i++) {
            double y = vSamples.get(i).getY();
            double planar = Math.sqrt(vSamples.get(i).getX() * vSamples.get(i).getX() + vSamples.get(i).getZ() * vSamples.get(i).getZ());
            int slot = -1;
            if (Math.abs(y - 0.42) < 0.05) slot = 0;
            else if (Math.abs(y - 0.2) < 0.05) slot = 1;
            else if (Math.abs(y + 0.4) < 0.05) slot = 2;
            boolean constantFlat = slot >= 0 && slot == prevYSlot && !Double.isNaN(prevYValue) && Math.abs(y - prevYValue) < 0.02;
            if (constantFlat && planar > 0.18 && planar < 0.50) sentinelDiscreteHits++;
            // Plateau samples count planar speed only, whatever the Y slot.
            if (planar > 0.22 && planar < 0.45) sentinelPlateauSamples++;
            if (slot == 0 && constantFlat && planar > 0.22 && planar < 0.48) sentinel10ConstantHits++;
            prevYSlot = slot;
            prevYValue = y;
        }
        int currentSlot = -1;
        if (Math.abs(yDiff - 0.42) < 0.05) currentSlot = 0;
        else if (Math.abs(yDiff - 0.2) < 0.05) currentSlot = 1;
        else if (Math.abs(yDiff + 0.4) < 0.05) currentSlot = 2;
        int fromSlot = -1;
        if (Math.abs(airborneY - 0.42) < 0.05) fromSlot = 0;
        else if (Math.abs(airborneY - 0.2) < 0.05) fromSlot = 1;
        else if (Math.abs(airborneY + 0.4) < 0.05) fromSlot = 2;
        // The current move only counts as constant if it falls in the same slot as the stored from
        // Y and stays within 0.02 of it.
        boolean sentinelConstantVelocity = currentSlot >= 0 && currentSlot == fromSlot && Math.abs(yDiff - airborneY) < 0.02;
        if (sentinelConstantVelocity && horizontalDist > 0.18 && horizontalDist < 0.50) {
            sentinelDiscreteHits++;
            data.increaseBuffer("SentinelPulse", 1.0);
        } else {
            data.decreaseBuffer("SentinelPulse", 0.15);
        }
        if (currentSlot == 0 && sentinelConstantVelocity && horizontalDist > 0.22 && horizontalDist < 0.48) {
            sentinel10ConstantHits++;
            data.increaseBuffer("Sentinel10Pulse", 1.0);
        } else if (!boosted || !(horizontalDist > 0.22) || !(horizontalDist < 0.48)) {
            data.decreaseBuffer("Sentinel10Pulse", 0.12);
        }
        if (boosted && horizontalDist > 0.22 && horizontalDist < 0.48 && airborne) {
            data.increaseBuffer("Sentinel10Pulse", 0.45);
        }

        // Near a surface, the Sentinel profiles are trusted only when boosted or after more than 2
        // air ticks.
        boolean sentinelReliable = !nearSolidSurface || boosted || data.getAirTicks() > 2;
        boolean sentinelMarBoostfly = airborne && sentinelReliable && (data.getAirTicks() > 4 || boosted)
                && (sentinelDiscreteHits > 0 || data.getBuffer("SentinelPulse") >= 2.5)
                && (sentinelPlateauSamples >= 2 || horizontalDist > 0.22) && horizontalDist > 0.18 && horizontalDist < 0.50
                && (sentinelConstantVelocity || data.getBuffer("SentinelPulse") >= 3.0);

        boolean sentinel10Marboost = airborne && sentinelReliable && (data.getAirTicks() > 3 || boosted)
                && (sentinel10ConstantHits > 0 || data.getBuffer("Sentinel10Pulse") >= 2.0)
                && horizontalDist > 0.20 && horizontalDist < 0.50 && (boosted || Math.abs(yDiff - 0.42) < 0.06 || data.getBuffer("Sentinel10Pulse") >= 2.5);

        // Flat-Y + high horizontal speed profiles.
        boolean vulcanFlatSpeedBoost = airborne && !solidContact && data.getAirTicks() > 6 && data.getActiveTicks() >= 12 && data.getActiveTicks() < 80
                && horizontalDist > 1.45 && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);
        boolean vulcanHoldSpeedBoost = airborne && !solidContact && data.getAirTicks() > 10 && data.getActiveTicks() >= 8
                && Math.abs(yDiff) < 0.05 && horizontalDist > 0.85 && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);

        if ((fakeFloat && stableSamples >= 3) || (levitationSim && stableSamples >= 2)
                || airHover || controlledAirglide || lowAltitudeGlide || vulcanV277GlideBase || vulcan286Profile
                || sentinelMarBoostfly || sentinel10Marboost || vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
            // The base is picked by precedence, then each matching profile adds its own amount.
            // For example, lowAltitudeGlide alone gives 1.25 + 0.45 = 1.70.
            double bump = vulcanV277GlideBase ? 1.45 : lowAltitudeGlide ? 1.25 : !airborne ? 1.35 : 1.1;
            if (airHover) bump += 0.5;
            if (controlledAirglide) bump += 0.65;
            if (lowAltitudeGlide) bump += 0.45;
            if (vulcanV277GlideBase) bump += 0.55;
            if (vulcan286Profile) bump += 0.85;
            if (sentinelMarBoostfly) bump += 1.35;
            if (sentinel10Marboost) bump += 1.45;
            if (vulcanFlatSpeedBoost) bump += 2.2;
            if (vulcanHoldSpeedBoost) bump += 1.6;
            data.increaseBuffer("LiquidFly", bump);
            if (!levitationSim) {
                data.increaseBuffer("Fly", !airborne ? 0.65 : 0.45);
            }
            if (vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
                data.increaseBuffer("Fly", 1.2);
                data.increaseBuffer("VanillaFly", 1.5);
            }
            if (sentinel10Marboost || sentinelMarBoostfly) {
                data.increaseBuffer("Fly", 0.85);
            }
            // The normal threshold is 3.4, or 2.6 for a boosted fakeFloat. The Sentinel and speed
            // profiles use 1.6. sentinel10Marboost alone adds 1.1 + 1.45 = 2.55, which crosses 1.6
            // on its first move from an empty buffer.
            double flagThreshold = fakeFloat && boosted ? 2.6 : 3.4;
            if (sentinelMarBoostfly || sentinel10Marboost || vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
                flagThreshold = 1.6;
            }
            // While levitationSim holds, LiquidFly still grows but never flags, and the else
            // branch takes off 0.5.
            if (data.getBuffer("LiquidFly") > flagThreshold && !levitationSim) {
                // Precedence puts the speed and Sentinel profiles first, so the stronger profile
                // names the flag when several match.
                String preset = vulcanFlatSpeedBoost ? "sentinel-boost-speed"
                        : vulcanHoldSpeedBoost ? "sentinel-boost-hover"
                        : sentinel10Marboost ? "sentinel-10mar"
                        : sentinelMarBoostfly ? "sentinel-discrete-y"
                        : vulcan286Profile ? "vulcan286-113"
                        : levitationSim ? "liquid-surface"
                        : airHover ? "anti-gravity"
                        : vulcanV277GlideBase ? "vulcan277-glide"
                        : lowAltitudeGlide ? "low-altitude-glide"
                        : controlledAirglide ? "controlled-air" : "air-walk";
                // The reported "stable" value is the largest of the four counters, not
                // stableSamples alone.
                plugin.handleFlag(player, "Fly", String.format(
                        "preset-%s (y=%.4f h=%.3f air=%d stable=%d)",
                        preset, yDiff, horizontalDist, data.getAirTicks(), Math.max(stableSamples, Math.max(slowSamples,
                                Math.max(sentinelDiscreteHits, sentinel10ConstantHits)))), event);
                // The buffer is reset to 1.5, not zero, so repeated patterns flag again sooner.
                // Fly is kept at 1.2 or more.
                data.setBuffer("LiquidFly", 1.5);
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.2));
            } else {
                // A qualifying move that does not flag gains bump - 0.5. With airHover alone, that
                // is 1.6 per move: 1.6 leaves 1.1, 2.7 leaves 2.2, and the third move reaches 3.8
                // and flags.
                data.setBuffer("LiquidFly", Math.max(0.0, data.getBuffer("LiquidFly") - 0.5));
            }
            return;
        }

        // Decays less when not airborne: 0.18 against 0.3.
        data.decreaseBuffer("LiquidFly", !airborne ? 0.18 : 0.3);
    }
    /**
     * Scores repeated upward lift while far from any support into the JetpackFly buffer and
     * reports it under "Fly".
     */
    private void checkJetpackFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        if (transitionAllowed) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (data.isExemptFromMovement() || data.isTeleporting() || data.violationLevels()) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.isSwimming()) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (now - data.getLastFlightExemptTime() < 5000L) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (now - data.getLastTeleportTime() < 3000L) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (isCollidingWithSolid(to) || isCollidingWithSolid(from) || isClimbable(to) || isClimbable(from)
                || isNearClimbable(to) || isNearClimbable(from)) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }

        boolean support = hasSolidBelow(to) || hasSolidBelow(from) || isNearSolid(to.clone().add(0, -0.16, 0));
        // Needs at least 7 air ticks with no solid below, including a probe 0.16 under the target.
        if (support || data.getAirTicks() < 7) {
            data.decreaseBuffer("JetpackFly", 0.25);
            return;
        }

        if (isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()))) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }

        // Probes 0.9 below both positions. Only when that is clear after 24 air ticks is the
        // sprint allowance below turned off.
        boolean fullyAirborneFar = data.getAirTicks() > 24 && !hasSolidBelow(from.clone().add(0, -0.9, 0))
                && !hasSolidBelow(to.clone().add(0, -0.9, 0))
                && !isNearSolid(from.clone().add(0, -0.9, 0))
                && !isNearSolid(to.clone().add(0, -0.9, 0));
        boolean fastAirSprint = !fullyAirborneFar && horizontalDist < 0.48 && yDiff > -0.34 && yDiff <= data.getFromLocation().getY() + 0.045
                && (player.isSprinting() || data.getTicksSinceSprint() < 4 || isSprintStuck(player, from, to, to.toVector().subtract(from.toVector())));
        boolean hoverHold = yDiff < 0.02 && yDiff <= data.getFromLocation().getY() + 0.02 && yDiff > -0.42 && horizontalDist < 0.56;

        // A player active for fewer than 35 ticks is always exempt here.
        if (fastAirSprint || hoverHold || data.hasRecentTeleport() || data.getActiveTicks() < 35) {
            data.decreaseBuffer("JetpackFly", 0.55);
            return;
        }

        double lastY = Double.NaN;
        int liftSamples = 0;
        int pulses = 0;
        // Walks the history from index 0 and stops once there are at least 5 lift samples and 2
        // pulses. A pulse is a rise of more than 0.012 over the previous sample that ends above
        // -0.04.
        for (Vector v : (List<Vector>) data.getVelocityHistory()) {
            double y = v.getY();
            double planar = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
            if (y > -0.11 && y < 0.42 && planar > 0.03) liftSamples++;
            if (!Double.isNaN(lastY)) {
                if (y > lastY + 0.012 && y > -0.04) pulses++;
            }
            lastY = y;
            if (liftSamples >= 5 && pulses >= 2) break;
        }

        // Require repeated lift pulses rather than a single positive-lift move.
        boolean pulseWindow = yDiff > -0.02 && yDiff < 0.42 && horizontalDist > 0.03 && data.getFromLocation().getY() > -0.08
                && (yDiff > 0.035 || yDiff > data.getFromLocation().getY() + 0.018 || liftSamples >= 5);
        boolean highAirSpeed = data.getAirTicks() > 24 && yDiff > -0.04;
        boolean sustainedLift = pulseWindow && highAirSpeed && (liftSamples >= 4 || pulses > 0);
        boolean hoverBurst = yDiff > 0.02 && yDiff < 0.42 && horizontalDist < 0.05 && data.getAirTicks() > 15 && data.getFromLocation().getY() > 0.01;

        if (!sustainedLift && !hoverBurst) {
            data.decreaseBuffer("JetpackFly", 0.25);
            return;
        }

        // Fly is only fed when neither position is in water or foliage.
        boolean liquidNear = isInWaterFoliage(to) || isInWaterFoliage(from) || isCollidingWithSolid(to) || isCollidingWithSolid(from);
        // A hoverBurst replaces the bump with 1.8 and drops the pulse bonus. Two hover bursts
        // reach 3.6 and flag at the 2.6 threshold. After the reset to 1.0, the next one reaches
        // 2.8 and flags again.
        double bump = yDiff > 0.025 ? 1.45 : 1.05;
        if (pulses >= 2) bump += 0.45;
        if (hoverBurst) bump = 1.8;
        data.increaseBuffer("JetpackFly", bump);
        if (!liquidNear) {
            data.increaseBuffer("Fly", 0.55);
        }

        if (data.getBuffer("JetpackFly") >= 2.6) {
            plugin.handleFlag(player, "Fly", String.format(
                    "jetpack-pulse (y=%.4f h=%.3f air=%d samples=%d pulses=%d)",
                    yDiff, horizontalDist, data.getAirTicks(), liftSamples, pulses), event);
            data.setBuffer("JetpackFly", 1.0);
            if (!liquidNear) {
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.4));
            }
        }
    }

    /**
     * Detects Y velocity that repeatedly snaps back upward without gravity decay, and large single
     * upward jumps. Any recent damage, knockback, combat or early session suppresses it.
     */
    private void checkTeleportCycleFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        // Hurt context decays the buffer faster, 1.2 instead of 0.5, so combat knockback clears
        // stale points quickly.
        boolean hurtContextTcf = now - data.getLastDamageTime() < 2000L || now - data.getLastVelocityTime() < 1800L
                || now - Math.max(data.getLastAttackTime(), data.getLastHitTime()) < 1200L || data.getActiveTicks() < 40
                || player.getNoDamageTicks() > 0;
        if (transitionAllowed || data.isExemptFromMovement() || data.isTeleporting() || data.hasRecentTeleport() || hurtContextTcf || data.violationLevels()) {
            data.decreaseBuffer("TeleportCycleFly", hurtContextTcf ? 1.2 : 0.5);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (now - data.getLastFlightExemptTime() < 5000L || data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (isCollidingWithSolid(to) || isCollidingWithSolid(from) || isClimbable(to) || isClimbable(from)
                || isNearClimbable(to) || isNearClimbable(from)) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }

        boolean contact = isCollidingWithBox(data, to) || isCollidingWithBox(data, from)
                || hasSolidBelow(to) || hasSolidBelow(from)
                || isNearSolid(to.clone().add(0, -0.16, 0));
        // Needs at least 7 air ticks and no contact, including a probe 0.16 below the target.
        if (contact || data.getAirTicks() < 7) {
            data.decreaseBuffer("TeleportCycleFly", 0.2);
            return;
        }

        // Teleport cycle: Y drops, then jumps back with no gravity decay.
        double prevY = data.getFromLocation().getY();
        // One gravity step applied to the stored previous Y. For prevY = -0.10 this gives (-0.18)
        // * 0.98 ≈ -0.176, so the yDiff > -0.025 bound is the one that decides.
        double predictedGravity = (prevY - 0.08) * AIR_DRAG;
        boolean gravityReset = yDiff > -0.025 && prevY < -0.055 && yDiff > predictedGravity + 0.11;
        boolean displacement = yDiff > 1.25;

        int cycleResetSamples = 0;
        int stableUpSamples = 0;
        java.util.List<Vector> samples = data.getVelocityHistory();
        // Each sample is paired with its neighbour at i + 1; the bounds check keeps the last index
        // from reading past the window.
        for (int i = 0; i < Math.min(20, samples.size()); i++) {
            double y = samples.get(i).getY();
            if (y > -0.055 && y < 0.46) stableUpSamples++;
            if (i + 1 < Math.min(20, samples.size())) {
                double nextY = samples.get(i + 1).getY();
                if (nextY < -0.055 && y > -0.025 && y - nextY > 0.10) cycleResetSamples++;
            }
        }
        // Needs at least 14 history samples before it can be true, and polarSpikeCycle needs 16.
        boolean repeatedCycle = cycleResetSamples >= 4 && stableUpSamples >= 14;
        boolean polarSpikeCycle = gravityReset && stableUpSamples >= 16 && data.getAirTicks() > 20;

        if (!displacement && !repeatedCycle && !polarSpikeCycle) {
            data.decreaseBuffer("TeleportCycleFly", 0.25);
            return;
        }

        // A displacement wins over the other modes. From an empty buffer, two displacement moves
        // (4.4) flag. After the reset to 1.0, one more displacement (3.2) flags again.
        data.increaseBuffer("TeleportCycleFly", displacement ? 2.2 : repeatedCycle ? 1.6 : 1.1);
        data.increaseBuffer("Fly", displacement ? 0.9 : 0.5);

        if (data.getBuffer("TeleportCycleFly") >= 3.0) {
            String mode = displacement ? "displacement" : repeatedCycle ? "cyclic-reset" : "gravity-reset";
            plugin.handleFlag(player, "Fly", String.format(
                    "teleport-cycle-%s (y=%.3f prev=%.3f h=%.3f air=%d resets=%d)",
                    mode, yDiff, prevY, horizontalDist, data.getAirTicks(), cycleResetSamples), event);
            data.setBuffer("TeleportCycleFly", 1.0);
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.5));
        }
    }

}
