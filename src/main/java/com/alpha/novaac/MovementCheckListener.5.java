package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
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
 * Movement detection: analyzes player movement patterns to detect movement-based cheats.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    // =========================================================================
    // Vanilla Minecraft physics constants
    // =========================================================================

    /** Standard gravity acceleration (blocks/tick²) applied when airborne. */
    private static final double GRAVITY = 0.08;
    /** Standard air drag multiplier applied each tick when airborne. */
    private static final double AIR_DRAG = 0.9800000190734863;
    /** Standard jump initial vertical velocity (blocks/tick). */
    private static final double JUMP_VELOCITY = 0.41999998688697815;

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long MEDIUM_WINDOW_MS = 4000L;

    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();

    private static final int MAX_HISTORY = 2048;

    /**
     * Vanilla Fly preset: flags fixed vertical boosts in the air, sustained glides
     * and unnatural horizontal speed.
     */
    private void checkVanillaFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                 Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {

        long currentTime = System.currentTimeMillis();

        // Grace for recent teleport
        boolean recentlyTeleported = data.hasRecentTeleport();
        // Ticks 12 to 89 after a teleport count as the post-teleport fall. Inside that window a
        // recent teleport no longer exempts horizontal speed above 1.35, so a fast launch out of a
        // teleport is still checked.
        boolean inPostTeleportFall = data.getTeleportTicks() >= 12 && data.getTeleportTicks() < 90;

        // Basic safety exemptions
        if (adjacentToGround || data.isExemptFromMovement() || data.isTeleporting() ||
            (recentlyTeleported && (!inPostTeleportFall || horizontalSpeed <= 1.35)) ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() ||
            player.hasPotionEffect(PotionEffectType.LEVITATION) ||
            player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming() ||
            isOnGround(data, from, to) || isClimbable(from) || isClimbable(to) ||
            (currentTime - data.getLastGroundTime()) < 900 ||
            (data.getTickCount() - data.getJoinTick()) < 60) {
            // Exempt ticks drain the buffer gradually instead of clearing it, so evidence fades
            // over several clean ticks.
            data.decreaseBuffer("VanillaFly", 0.35);
            return;
        }

        boolean solidBelow = hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0));
        // At least 3 air ticks are needed, so the first ticks after leaving support never add
        // evidence.
        if (solidBelow || data.getAirTicks() < 3) {
            data.decreaseBuffer("VanillaFly", 0.25);
            return;
        }

        // The band starts at 0.43, just above JUMP_VELOCITY (about 0.42), so an ordinary jump
        // never counts as a fixed boost.
        boolean fixedVerticalBoost = (deltaY > 0.43 && deltaY < 0.57 && data.getAirTicks() > 3);
        boolean sustainedGlide = (deltaY < -0.16 && deltaY > -0.26 && data.getAirTicks() > 6 && Math.abs(deltaY - data.getFromLocation().getY()) < 0.035);
        boolean unnaturalHorizontal = (horizontalSpeed > 1.15 && data.getAirTicks() > 2);
        // Strong evidence alone is enough to score; it does not need matching history samples.
        boolean strongEvidence = (horizontalSpeed > 2.2 || (inPostTeleportFall && horizontalSpeed > 1.55));

        // Count recent motion samples that match any of the indicators
        int preFlags = 0;
        List<Vector> history = data.getMotionHistory();
        // At most 8 samples are read. A sample matching several bands still counts once.
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            double y = history.get(i).getY();
            double h = Math.sqrt(history.get(i).getX() * history.get(i).getX() + history.get(i).getZ() * history.get(i).getZ());
            if ((y > 0.43 && y < 0.57) || (y < -0.16 && y > -0.26) || h > 1.15) preFlags++;
        }

        // Unnatural horizontal speed scores only if at least 2 history samples also match. The
        // other indicators score on their own.
        if (!strongEvidence && !fixedVerticalBoost && !sustainedGlide && (!unnaturalHorizontal || preFlags < 2)) {
            data.decreaseBuffer("VanillaFly", 0.25);
            return;
        }

        // The weights are sized against the 3.2 threshold. Strong evidence (3.5, or 4.0 with a
        // vertical indicator) crosses it in one step from zero. 2.4, or 1.6 + 0.5 = 2.1, takes two
        // steps.
        double weight = strongEvidence ? 3.5 : unnaturalHorizontal ? 2.4 : 1.6;
        if (fixedVerticalBoost || sustainedGlide) weight += 0.5;

        data.increaseBuffer("VanillaFly", weight);
        // The shared Fly buffer grows alongside the preset buffer even when this preset does not
        // flag.
        data.increaseBuffer("Fly", strongEvidence ? 1.8 : 0.9);

        if (data.getBuffer("VanillaFly") >= 3.2) {
            String desc = strongEvidence ? "extreme-horizontal" :
                          fixedVerticalBoost ? "vertical-boost" :
                          sustainedGlide ? "fixed-glide" : "air-speed";
            plugin.handleFlag(player, "Fly", String.format("vanilla-preset-%s (y=%.3f h=%.2f air=%d samples=%d)", desc, deltaY, horizontalSpeed, data.getAirTicks(), preFlags), event);
            // After a flag the buffer drops to 1.4, not zero. With weight 2.4 the next qualifying
            // tick reaches 3.8 and flags again.
            data.setBuffer("VanillaFly", 1.4);
            // The Fly buffer is only raised here, never lowered.
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 2.0));
        }
    }

    /**
     * Anti Levitation: flags upward motion below the expected levitation trajectory,
     * holding in the air or negating the rise while a levitation effect is active.
     * Without a known levitation effect it falls back to the hover check.
     */
    private void checkAntiLevitation(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                     Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        long currentTime = System.currentTimeMillis();

        // Recent liquid contact exempts
        boolean inLiquid = currentTime - data.getLastLiquidTime() < 5000 || data.isInLiquid();
        // Leaving liquid grants 1.5 s and entering grants 1.2 s, on top of the 5 s since the last
        // liquid contact.
        boolean liquidAction = currentTime - data.getLastLiquidExitTime() < 1500 || currentTime - data.getLastLiquidEnterTime() < 1200;

        // Exemption gates
        if (adjacentToGround || data.isTeleporting() || data.hasRecentTeleport() ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() || player.isFlying() ||
            player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || isOnGround(data, from, to) ||
            isClimbable(from) || isClimbable(to) || isInCobweb(from) || isInCobweb(to) ||
            data.getTeleportTicks() < 55 ||
            System.currentTimeMillis() - Math.max(data.getLastEffectGainTime(), data.getLastEffectLossTime()) < 1200 ||
            inLiquid || liquidAction ||
            (data.getTickCount() - data.getJoinTick()) < 80 ||
            (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000) {
            data.decreaseBuffer("AntiLevitation", 0.35);
            return;
        }

        // Require clear open space above before any hover/negate suspicion
        if (isSolid2(from.clone().add(0, 1.85, 0)) ||
            isSolid2(from.clone().add(0, 2.05, 0))) {
            data.decreaseBuffer("AntiLevitation", 0.5);
            return;
        }

        // Recent teleport exempt
        if (isNearRecentTeleport(player, data, from) || isNearRecentTeleport(player, data, to)) {
            // Moving near a recent teleport point also drains the AirJump and Fly buffers, not
            // only this one.
            data.decreaseBuffer("AntiLevitation", 1.2);
            data.decreaseBuffer("AirJump", 0.8);
            data.decreaseBuffer("Fly", 0.4);
            return;
        }

        PotionEffect levEffect = player.getPotionEffect(PotionEffectType.LEVITATION);
        Integer knownAmp = data.getKnownPotionAmplifiers().get(PotionEffectType.LEVITATION);
        boolean officRising = levEffect != null;
        // A remembered amplifier is enough to run the levitation path even when the live effect is
        // gone. The live effect's amplifier takes precedence.
        boolean knownEffect = knownAmp != null;

        // Ping-aware tolerance (higher latency = looser bounds)
        double pingTolerance = 0.025 + Math.min(0.04, Math.max(0, data.getPingEstimate() - 80) * 0.00025);

        // With neither a live nor a known effect, the hover check receives both flags false, so
        // its mid-air ascend branch can apply.
        if (!officRising && !knownEffect) {
            // No levitation potion — fall back to hover / unnatural rise
            checkHoverFly(player, data, deltaY, horizontalSpeed, from, event, officRising, knownEffect);
            return;
        }

        int level = officRising ? levEffect.getAmplifier() + 1 : knownAmp + 1;
        // The amplifier is 0-based, hence the +1. Level 1 expects 0.085 per tick, level 2 expects
        // 0.13, and from level 6 on (0.04 + 0.27 = 0.31) the 0.28 cap applies.
        double expectedRise = Math.min(0.28, 0.04 + level * 0.045);

        // Not just off a block with solid ground below
        boolean airborne = data.getAirTicks() > 2 || !hasSolidBelow(from);
        // The ping tolerance is 0.025 plus 0.00025 per ms above 80, capped at +0.04. A ping of 200
        // gives 0.055; 240 or more gives 0.065.
        boolean lowRiseSuspicious = airborne && deltaY < expectedRise - pingTolerance;
        boolean heldMid = airborne && Math.abs(deltaY) < 0.014 && data.getFromLocation().getY() < expectedRise - pingTolerance;
        // Negation does not depend on the expected rise, only on two non-rising ticks after 4 air
        // ticks.
        boolean negationSuspicious = airborne && data.getAirTicks() > 4 && deltaY <= 0 && data.getLastDeltaY() <= 0.02;

        if (!lowRiseSuspicious && !heldMid && !negationSuspicious) {
            data.decreaseBuffer("AntiLevitation", 0.4);
            return;
        }

        // Long air time decays instead of building up
        if (data.getAirTicks() > 40 && deltaY < 0.15) {
            data.decreaseBuffer("AntiLevitation", 1.5);
            return;
        }
        // Together with the check above, the buffer can only grow while air ticks are at most 20.
        if (data.getAirTicks() > 20) {
            data.decreaseBuffer("AntiLevitation", 0.8);
            return;
        }

        // Suppression weight grows with the shortfall. With an expected rise of 0.13 and a deltaY
        // of 0.03, it is 1.2 + 0.1 * 4 = 1.6.
        double weight = heldMid ? 1.6 : negationSuspicious ? 1.4 : 1.2 + Math.max(0, expectedRise - deltaY) * 4.0;
        data.increaseBuffer("AntiLevitation", weight);

        if (data.getBuffer("AntiLevitation") >= 3.2) {
            // The label checks negate before hold, while the weight checks hold first. A tick
            // matching both is weighted 1.6 but labelled "negate".
            String mode = negationSuspicious ? "negate" : heldMid ? "hold" : "suppress";
            plugin.handleFlag(player, "AntiLevitation",
                String.format("%s (y=%.4f exp=%.4f amp=%d air=%d)", mode, deltaY, expectedRise, level, data.getAirTicks()),
                event);
            data.setBuffer("AntiLevitation", 1.4);
        }
    }


    /**
     * Hover / Unnatural Rise detector.
     * - Hover: near-static Y in the air without support.
     * - Unnatural rise: sustained small upward Y deltas without support.
     * Rising faster than the previous tick without a levitation effect is flagged as AirJump.
     */
    private void checkHoverFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                               Location from, PlayerMoveEvent event, boolean levitationActive, boolean effectPotionExists) {
        // When the check is disabled, the buffer is left untouched rather than decayed.
        if (!plugin.isCheckEnabled("movement", "hoverfly")) return;

        // Fewer than 6 air ticks only decays the buffer, so jump apexes never reach the sample
        // analysis.
        if (data.getAirTicks() < 6) {
            data.decreaseBuffer("HoverFly", 0.2);
            return;
        }

        int hoverSamples = 0;
        int stableY = 0;
        List<Vector> history = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            double dy = history.get(i).getY();
            // Rise samples sit between 0.025 and 0.34. Stable samples are within 0.013 of zero. At
            // most 8 samples are read.
            if (dy > 0.025 && dy < 0.34) hoverSamples++;
            if (Math.abs(dy) < 0.013) stableY++;
        }
        boolean supported = isCollidingWithBox(data, from) || isOnSolidSurface(from, 0.15) ||
            isNearSolid(from.clone().add(0, -0.12, 0));

        boolean highHorizontal = horizontalSpeed > 0.30;
        boolean sustainedSamples = hoverSamples >= 5 && data.getFromLocation().getY() > 0.025 && data.getLastDeltaY() > 0.015;

        // Above 0.30 horizontal speed, an ascend needs at least 7 of the 8 samples rising, not 5.
        boolean sustainedUnnatural = deltaY > 0.04 && deltaY < 0.30 && sustainedSamples &&
            data.getAirTicks() > 11 && (!highHorizontal || hoverSamples >= 7) && !supported;  // unnatural rise: sustained upward motion
        boolean hover = Math.abs(deltaY) < 0.016 && stableY >= 4 && data.getAirTicks() > 10 &&
            horizontalSpeed < 0.42 && !supported;  // hover: near-static in air

        boolean illegalRise = data.getAirTicks() > 13 && deltaY > 0.075 && deltaY < 0.28
            && data.getFromLocation().getY() > 0.045 && data.getLastDeltaY() > 0.035
            && (!highHorizontal || hoverSamples >= 7);

        // Mid-air ascend: rising faster than the previous tick without a levitation effect
        boolean midAirAscend = !levitationActive && !effectPotionExists &&
            data.getAirTicks() > 6 && deltaY > 0.06 && deltaY > data.getLastDeltaY() + 0.05 &&
            horizontalSpeed > 0.08;

        // Mid-air ascend is only considered when one of the hover patterns already holds.
        if (sustainedUnnatural || hover || illegalRise) {
            // An ascend reclassifies the evidence as AirJump and drains HoverFly, so one tick
            // never builds both.
            if (midAirAscend) {
                data.decreaseBuffer("HoverFly", 0.6);
                data.increaseBuffer("AirJump", 1.1);
                if (data.getBuffer("AirJump") >= 3.2) {
                    plugin.handleFlag(player, "AirJump",
                        String.format("mid-air-ascend (y=%.3f prev=%.3f air=%d h=%.3f)", deltaY, data.getLastDeltaY(), data.getAirTicks(), horizontalSpeed),
                        event);
                    data.setBuffer("AirJump", 1.0);
                    // The streak is at least 1.0 after any flag and grows by 0.5 per flag.
                    data.setBuffer("AirJumpStreak", Math.max(1.0, data.getBuffer("AirJumpStreak") + 0.5));
                }
                return;
            }
            // Unnatural motion evidence builds up
            double weight = hover ? 1.5 : sustainedUnnatural ? 1.3 : 1.1;
            data.increaseBuffer("HoverFly", weight);
            // Hover at 1.5 per tick needs three ticks from zero (4.5), since two give only 3.0.
            if (data.getBuffer("HoverFly") >= 3.4) {
                String type = hover ? "hover" : sustainedUnnatural ? "ascend" : "illegal-rise";
                plugin.handleFlag(player, "HoverFly",
                    String.format("%s (y=%.4f h=%.3f air=%d rise=%d hover=%d)",
                        type, deltaY, horizontalSpeed, data.getAirTicks(), hoverSamples, stableY),
                    event);
                data.setBuffer("HoverFly", 1.4);
            }
        } else {
            data.decreaseBuffer("HoverFly", 0.3);
        }
    }


    /**
     * Air Walk / Ground Spoof preset.
     * Detects horizontal movement at near-zero Y motion while in the air.
     */
    private void checkAirWalk(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                              Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        long currentTime = System.currentTimeMillis();

        // Recent liquid contact exempts
        boolean inLiquid = currentTime - data.getLastLiquidTime() < 5000 || data.isInLiquid();
        boolean liquidAction = currentTime - data.getLastLiquidExitTime() < 1500 || currentTime - data.getLastLiquidEnterTime() < 1200;

        // Exemption gates
        if (adjacentToGround || data.isExemptFromMovement() || data.isTeleporting() || data.hasRecentTeleport() ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() ||
            isOnGround(data, from, to) || isClimbable(from) || isClimbable(to) ||
            inLiquid || liquidAction || (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000) {
            data.decreaseBuffer("AirWalk", 0.2);
            return;
        }

        // Recent teleport grace
        if (isNearRecentTeleport(player, data, from)) {
            // The GroundSpoof buffer is drained here too.
            data.decreaseBuffer("AirWalk", 0.8);
            data.decreaseBuffer("GroundSpoof", 0.8);
            return;
        }

        boolean inPostFall = data.isInPostFall();
        // Also check strict support (solid below)
        boolean solidBelow = hasSolidBelow(from) || isNearSolid(from.clone().add(0, -0.12, 0));
        // Only post-fall movement with nothing solid within 0.12 below is examined.
        if (!inPostFall || solidBelow) {
            data.decreaseBuffer("AirWalk", 0.25);
            return;
        }

        // Require genuine air time
        if (data.getAirTicks() < 4) {
            // Fewer than 4 air ticks is treated as not yet airborne.
            data.decreaseBuffer("AirWalk", 0.15);
            return;
        }

        // Core signature: near-zero Y delta with horizontal movement
        boolean nearZeroY = Math.abs(deltaY) < 0.035;
        boolean normalSpeed = horizontalSpeed > 0.06 && horizontalSpeed < 0.58;
        // Sprinting widens the accepted speed band to 0.1 through 0.75.
        boolean sprintSpeed = player.isSprinting() && horizontalSpeed > 0.1 && horizontalSpeed < 0.75;

        int consistentFlatSamples = 0;
        int sustainedSpeedSamples = 0;
        // Unlike the other checks, this loop reads the whole motion history, not just 8 samples.
        for (Vector sample : data.getMotionHistory()) {
            double sy = sample.getY();
            if (Math.abs(sy) < 0.032) consistentFlatSamples++;
            double shx = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (shx > 0.06 && shx < 0.58) {
                sustainedSpeedSamples++;
            }
        }

        boolean suspicious = nearZeroY && (normalSpeed || sprintSpeed)
            && consistentFlatSamples >= 3
            && sustainedSpeedSamples >= 3;

        if (!suspicious) {
            data.decreaseBuffer("AirWalk", 0.35);
            return;
        }

        // Without ground spoof evidence, slow movement decays until air time is long enough
        if (data.getGroundSpoofStreak() <= 0 && horizontalSpeed < 0.3 && data.getAirTicks() < 45) {
            // With no ground-spoof streak, slow movement keeps decaying until 45 air ticks.
            data.decreaseBuffer("AirWalk", 0.35);
            return;
        }

        double airWalkWeight = sprintSpeed ? 1.4 : 1.1;
        if (data.getGroundSpoofStreak() > 4) airWalkWeight += 0.35;

        // Reduced growth for short air time at low speed
        if (data.getAirTicks() < 12 && horizontalSpeed < 0.3) {
            // Sprint weight 1.4 halves to 0.7 here. Walking 1.1 becomes 0.55.
            airWalkWeight *= 0.5;
        } else if (data.getAirTicks() < 18 && horizontalSpeed < 0.32) {
            airWalkWeight *= 0.65;
        }
        // Higher threshold when there is no ground spoof evidence and speed is low
        double airWalkThreshold = (data.getGroundSpoofStreak() <= 0 && horizontalSpeed < 0.32) ? 6.0 : 4.2;

        // Against the 6.0 threshold, 0.55 per tick needs 11 suspicious ticks from zero.
        data.increaseBuffer("AirWalk", airWalkWeight);

        if (data.getBuffer("AirWalk") >= airWalkThreshold) {
            // The flag is reported as Fly, while the evidence lives in the AirWalk buffer.
            plugin.handleFlag(player, "Fly", String.format("air-walk (y=%.4f h=%.3f air=%d spoof=%d)",
                deltaY, horizontalSpeed, data.getAirTicks(), data.getGroundSpoofStreak()), event);
            data.setBuffer("AirWalk", 1.5);
        }
    }

    /**
     * Velocity Fly: detects sustained air movement after a recent teleport that is not
     * explained by a freshly tagged velocity.
     */
    private void checkVelocityFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                  Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        // An API movement exemption drains faster than the regular gates.
        if (NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT)) {
            data.decreaseBuffer("VelocityFly", 1.0);
            return;
        }

        // This check runs only during a recent teleport, the opposite of the other presets. Any
        // velocity within 3 s exempts it.
        if (!data.hasRecentTeleport() || adjacentToGround || data.isFlyExempt() ||
            data.isTeleporting() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() ||
            player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
            isOnGround(data, from, to) || isInsideObstacle(from) || isInsideObstacle(to) ||
            (data.getTickCount() - data.getJoinTick()) < 60 || (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000 ||
            (System.currentTimeMillis() - data.getLastVelocityTime()) < 3000) {
            data.decreaseBuffer("VelocityFly", 0.5);
            return;
        }

        boolean collidingOrSolid = isCollidingWithBox(data, from) || isCollidingWithBox(data, to) ||
            hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0));
        // A tagged velocity explains motion for 700 ms and only until it is marked handled.
        boolean hasTaggedVelocity = data.getTaggedVelocity() != null && (System.currentTimeMillis() - data.getTaggedVelocityTime() < 700) && !data.isTaggedVelocityHandled();

        if (!collidingOrSolid && data.getAirTicks() >= 9 && !hasTaggedVelocity) {
            int sustainedHorizontal = 0;
            int sustainedVertical = 0;
            int riseSamples = 0;
            for (Vector sample : data.getMotionHistory()) {
                double hx = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                if (hx > 0.18 && hx < 0.85 && sample.getY() > -0.055) sustainedHorizontal++;
                if (hx > 0.16 && sample.getY() > -0.035) sustainedVertical++;
                if (hx > 0.46 && sample.getY() > -0.5) riseSamples++;
                // Counting stops once every threshold is met, so the counts are only meaningful up
                // to those thresholds.
                if (sustainedHorizontal >= 5 && sustainedVertical >= 4 && riseSamples >= 3) break;
            }
            boolean horizontalFly = horizontalSpeed > 0.2 && horizontalSpeed < 0.85 && deltaY > -0.055
                && sustainedHorizontal >= 5 && sustainedVertical >= 4;
            boolean glideFly = horizontalSpeed > 0.46 + (player.hasPotionEffect(PotionEffectType.SPEED) ? (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.07 : 0)
                && deltaY > -0.5 && riseSamples >= 3;
            // The glide threshold is 0.46 plus 0.07 per Speed level. Speed II makes it 0.60.
            if (!horizontalFly && !glideFly) {
                data.decreaseBuffer("VelocityFly", 0.25);
                return;
            }
            // From zero, glide at 1.5 needs three steps to reach 3.5 (4.5); horizontal at 1.0
            // needs four.
            double weight = glideFly ? 1.5 : 1.0;
            data.increaseBuffer("VelocityFly", weight);
            if (data.getBuffer("VelocityFly") >= 3.5) {
                String type = glideFly ? "velocity-exempt-air-speed" : "velocity-exempt-air-control";
                plugin.handleFlag(player, "Fly", String.format("%s (h=%.3f y=%.4f air=%d)",
                    type, horizontalSpeed, deltaY, data.getAirTicks()), event);
                data.setBuffer("VelocityFly", 1.2);
                // The Fly buffer is raised to at least 1.2 and never lowered here.
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.2));
            }
        } else {
            data.decreaseBuffer("VelocityFly", 0.35); // collision gate / tagged velocity
        }
    }

}
