package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement listener whose liquid checks score suspicious rise, bounce and surface patterns into
 * named counters on PlayerData and flag "Jesus" through the plugin once a counter crosses its
 * threshold.
 */
public class MovementCheckListener implements Listener {
    
    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;
    private static final double AIR_DRAG = 0.9800000190734863;
    private static final double JUMP_VELOCITY = 0.41999998688697815;
    
    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap climbableCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap cobwebCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private static final long SHORT_WINDOW_MS = 2500;
    private static final long LONG_WINDOW_MS = 5000;
    private static final long MEDIUM_WINDOW_MS = 4000;

    /**
     * Returns true when this tick matched a rise pattern and was scored, whether or not a flag was
     * raised; every exemption or non-match returns false.
     */
    private boolean checkLiquidHop(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            return false;
        }
        // Only runs when the server or client reports ground, or the player collides with a solid
        // block at either end of the move.
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            return false;
        }
        // Real support below or a climbable block accounts for the rise, so these moves are not
        // judged as liquid hops.
        if (hasSolidBelow(from) || hasSolidBelow(to) || isClimbable(from) || isClimbable(to)) {
            return false;
        }
        // Fewer than 20 recent air ticks, estimated ping above 220 or a pitch change above 90
        // skips the check.
        if (data.hasRecentTeleport() || data.getRecentAirTicks() < 20 || data.getPingEstimate() > 220 || data.getPitchDelta() > 90) {
            return false;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            return false;
        }

        // Probes sit at 0.65, 1.05 and 0.25 blocks above the position, at both ends of the move; a
        // hit at either end counts.
        boolean inWaterFeet = isInWaterFoliage(from.clone().add(0, 0.65, 0)) || isInWaterFoliage(to.clone().add(0, 0.65, 0));
        boolean inWaterTorso = isInWaterFoliage(from.clone().add(0, 1.05, 0)) || isInWaterFoliage(to.clone().add(0, 1.05, 0));
        boolean inWaterHead = isInWaterFoliage(from.clone().add(0, 0.25, 0)) || isInWaterFoliage(to.clone().add(0, 0.25, 0));
        boolean surfaceContact = inWaterFeet || inWaterTorso || inWaterHead;
        boolean groundedLikeOnLiquid = !inWaterTorso
                && (onGround || clientGround || isInWaterFoliage(from.clone().add(0, -0.08, 0)));
        // Contact with liquid while rising at most 0.18 is scored lightly and ends the check;
        // dropping faster than 0.08 weighs 1.6 instead of 0.9.
        if (surfaceContact && deltaY <= 0.18) {
            double liquidHopBuildup = deltaY < -0.08 ? 1.6 : 0.9;
            data.addViolation("LiquidHop", liquidHopBuildup);
            data.addViolation("Jesus", 0.5);
            return false;
        }

        boolean nearWaterBlock = isNearWaterBlock(from) || isNearWaterBlock(to);
        List<Vector> vectors = data.getRecentVectors();
        double maxRise = Math.max(0.0, deltaY);
        int substantialUpward = 0;
        int sharpUpward = 0;
        int interestingMotion = 0;
        int goodTicks = 0;
        int shapeShifts = 0;
        int lastSign = 0;
        // Next to a water block the per-sample thresholds rise from 0.035 and 0.105 to 0.11 and
        // 0.19, so water-driven motion needs more upward samples.
        double thresholdMostVertical = nearWaterBlock ? 0.11 : 0.035;
        double thresholdHighVertical = nearWaterBlock ? 0.19 : 0.105;
        // At most the 10 most recent vectors are read; with none, every counter stays 0 and
        // maxRise is max(0, deltaY).
        for (int i = 0; i < Math.min(10, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > thresholdMostVertical && horiz > 0.025) {
                substantialUpward++;
            }
            if (vy > thresholdHighVertical && horiz > 0.025) {
                sharpUpward++;
            }
            if (vy > 0.075 && vy < 0.34 && horiz > 0.045) {
                interestingMotion++;
            }
            if (vy > -0.02 && horiz > 0.04) {
                goodTicks++;
            }
            // Samples between -0.02 and 0.05 have no sign and are skipped, so shapeShifts counts
            // only real reversals: +, 0, -, + gives 2.
            int sign = vy > 0.05 ? 1 : vy < -0.02 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign) {
                shapeShifts++;
            }
            if (sign != 0) {
                lastSign = sign;
            }
            maxRise = Math.max(maxRise, vy);
        }

        // Example: feet in water gives 0.17, Jump Boost amplifier 1 adds 0.08, a nearby water
        // block adds 0.22, so baseJump is 0.47 and riseAttempt needs deltaY above 0.485.
        double baseJump = inWaterFeet || inWaterTorso ? 0.17 : surfaceContact ? 0.14 : 0.13;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amplifier = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            baseJump += 0.04 * (amplifier + 1);
        }
        boolean swimming = false;
        // If isSwimming cannot be linked on this server API, swimming stays false and the check
        // goes on.
        try {
            swimming = player.isSwimming();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Swimming state API unavailable: " + e.getMessage());
        }
        if (swimming && surfaceContact) {
            // Pitch is clamped into 0..1 over 30..90 degrees: pitch 60 adds 0.5 * 0.24 = 0.12, and
            // 30 or less adds nothing.
            double extra = Math.max(0.0, Math.min(1.0, (Math.abs(from.getPitch()) - 30.0) / 60.0));
            baseJump += extra * 0.24;
        }
        if (nearWaterBlock) {
            baseJump += 0.22;
        }

        boolean riseAttempt = onGround
                && deltaY > baseJump + 0.015
                && (horizontal > 0.02 || deltaY > 0.22);
        boolean continuousRise = groundedLikeOnLiquid
                && !surfaceContact
                && deltaY > 0.07
                && interestingMotion >= 5
                && goodTicks >= 7
                && shapeShifts >= 3;
        boolean sustainedSurgeRise = onGround
                && deltaY > 0.035
                && substantialUpward >= (nearWaterBlock ? 8 : 6)
                && sharpUpward >= (nearWaterBlock ? 6 : 4)
                && maxRise > baseJump + (nearWaterBlock ? 0.07 : 0.02);
        // When no pattern matched, a client ground claim or a solid collision adds only 0.08,
        // against 0.4 otherwise.
        if (!riseAttempt && !continuousRise && !sustainedSurgeRise) {
            if (clientGround || isCollidingWithSolid(from) || isCollidingWithSolid(to)) {
                data.addViolation("LiquidHop", 0.08);
            } else {
                data.addViolation("LiquidHop", 0.4);
            }
            return false;
        }

        // The weight follows the strongest pattern: a rise attempt 2.0, a sustained surge 1.7, a
        // continuous rise 1.3.
        double severity = riseAttempt ? 2.0 : sustainedSurgeRise ? 1.7 : 1.3;
        data.raiseViolation("LiquidHop", severity);
        data.raiseViolation("Jesus", 0.75);
        data.raiseViolation("HighJump", riseAttempt ? 0.9 : 0.45);
        if (data.getViolation("LiquidHop") >= 6.0) {
            String reason = riseAttempt ? "liquid-rise" : sustainedSurgeRise ? "liquid-climb" : "surface-hop";
            // The "max" field reports baseJump, and samples is the larger of the two pattern
            // counts.
            plugin.handleFlag(player, "Jesus", String.format("%s (y=%.3f max=%.3f h=%.3f samples=%d)", reason, deltaY, baseJump, horizontal, Math.max(interestingMotion, substantialUpward)), event);
            // After a flag the counter drops back to 2.0, so the next flag has to build up to 6.0
            // again; "Jesus" is kept at no less than 2.0.
            data.setViolation("LiquidHop", 2.0);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 2.0));
        }
        return true;
    }

    /**
     * Returns true only when this tick raised a flag; each exemption still adds its own weight to
     * the impulse counters.
     */
    private boolean checkLiquidImpulse(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        long now = System.currentTimeMillis();
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            data.addViolation("LiquidImpulse", 1.2);
            data.addViolation("LiquidImpulseStable", 1.2);
            return false;
        }
        if (data.isTeleporting() || data.hasRecentTeleport() || data.hasViolations()) {
            data.addViolation("LiquidImpulse", 1.2);
            return false;
        }
        if (player.isRiptiding() || (now - data.getLastRiptideTime()) < 3000L) {
            data.addViolation("LiquidImpulse", 2.0);
            data.addViolation("LiquidImpulseStable", 2.0);
            return false;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            data.addViolation("LiquidImpulse", 1.5);
            data.addViolation("LiquidImpulseStable", 1.5);
            return false;
        }
        boolean swimming = false;
        try {
            swimming = player.isSwimming();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Swimming state API unavailable: " + e.getMessage());
        }
        if (isInLava(from) || isInLava(to)) {
            data.addViolation("LiquidImpulse", 1.5);
            return false;
        }
        if (hasBubbleColumnAbove(from) || hasBubbleColumnAbove(to)) {
            data.addViolation("LiquidImpulse", 1.8);
            data.addViolation("LiquidImpulseStable", 1.8);
            return false;
        }
        boolean inWater = false;
        try {
            inWater = player.isInWater();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Water state API unavailable: " + e.getMessage());
        }
        boolean inLiquid = inWater || onGround || isInWaterFoliage(from) || isInWaterFoliage(to)
                || isInWaterFoliage(from.clone().add(0, 0.4, 0)) || isInWaterFoliage(to.clone().add(0, 0.4, 0));
        // Being in liquid sets the wet counter to 10; otherwise it goes through addViolation with
        // 1.0, and wasInLiquid is whether it is still above 0.
        if (inLiquid) {
            data.setViolation("LiquidImpulseWet", 10.0);
        } else {
            data.addViolation("LiquidImpulseWet", 1.0);
        }
        boolean wasInLiquid = data.getViolation("LiquidImpulseWet") > 0;
        boolean hasNearbyGround = SupportUtil.hasSupportBelow(from) || SupportUtil.hasSupportBelow(to)
                || hasSolidBelow(from) || hasSolidBelow(to)
                || isNearCollidable(from) || isNearCollidable(to)
                || data.isGroundClaimed();
        // Out of liquid but with ground nearby, all impulse tracking counters are reset so the
        // next sequence starts fresh.
        boolean liquidFreePenalty = !inLiquid && hasNearbyGround;
        if (liquidFreePenalty) {
            data.addViolation("LiquidImpulse", 1.5);
            data.setViolation("LiquidImpulseStable", 0.0);
            data.setViolation("LiquidImpulseLastY", 0.0);
            data.setViolation("LiquidImpulseHits", 0.0);
            data.setViolation("LiquidImpulseWet", 0.0);
            return false;
        }

        // Support found by hasSupportBelow with an argument of 6.0 at either end also counts as
        // liquid being close enough to judge.
        boolean liquidNearby = inLiquid || wasInLiquid || clientGround
                || hasSupportBelow(from, 6.0) || hasSupportBelow(to, 6.0);
        if (!liquidNearby) {
            data.addViolation("LiquidImpulse", 0.8);
            data.setViolation("LiquidImpulseStable", 0.0);
            data.setViolation("LiquidImpulseLastY", 0.0);
            data.setViolation("LiquidImpulseHits", 0.0);
            return false;
        }
        
        List<Vector> vectors = data.getRecentVectors();
        int upwardCount = 0;
        int sameSignCount = 0;
        int highOscillationCount = 0;
        // Sized to the 12-sample loop bound, so the guard below cannot overflow; only low-range
        // samples are stored.
        double[] upwardVectors = new double[12];
        for (int i = 0; i < Math.min(12, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            if (MovementStats.isInLowRange(vy)) {
                if (upwardCount < upwardVectors.length) {
                    upwardVectors[upwardCount] = vy;
                    upwardCount++;
                }
                if (MovementStats.isInMidRange(vy)) {
                    sameSignCount++;
                }
                if (MovementStats.isInHighRange(vy)) {
                    highOscillationCount++;
                }
            }
        }

        MovementStats.isStable(upwardVectors, upwardCount);
        boolean stableHigh = MovementStats.isStableHigh(upwardVectors, upwardCount);
        double upwardRange = MovementStats.rangeOf(upwardVectors, upwardCount);
        boolean strongUpwardPitch = (from.getPitch() < -18.0f) || (to.getPitch() < -18.0f);
        double lastImpulseY = data.getViolation("LiquidImpulseLastY");
        // Example: a stored impulse of 0.30 makes any deltaY from 0.21 to 0.39 count as repeated;
        // stored values under 0.22 never do.
        boolean repeatedImpulse = lastImpulseY >= 0.22 && Math.abs(deltaY - lastImpulseY) <= 0.09;
        boolean upwardImpulse = MovementStats.isInLowRange(deltaY) && !hasNearbyGround
                && (inLiquid || (wasInLiquid && deltaY >= 0.24));
        // Swimming rises under 0.30 outside the high range, or under 0.42 while looking up more
        // than 18 degrees unless repeated, are treated as normal strokes.
        if (!upwardImpulse || (swimming && deltaY < 0.30 && !MovementStats.isInHighRange(deltaY))
                || (swimming && strongUpwardPitch && deltaY < 0.42 && !repeatedImpulse)) {
            if (inLiquid) {
                data.addViolation("LiquidImpulse", 0.2);
                data.addViolation("LiquidImpulseStable", 0.25);
            } else {
                data.addViolation("LiquidImpulse", 0.05);
                data.addViolation("LiquidImpulseStable", 0.08);
            }
        } else {
            data.setViolation("LiquidImpulseLastY", deltaY);
            // High-range rises weigh 2.8, others at 0.4 or more 2.3, the rest 2.0, plus 0.6 when
            // repeated.
            double severity = MovementStats.isInHighRange(deltaY) ? 2.8 : deltaY >= 0.4 ? 2.3 : 2.0;
            if (repeatedImpulse) {
                severity += 0.6;
                data.raiseViolation("LiquidImpulseStable", 2.0);
            }
            data.raiseViolation("LiquidImpulse", severity);
            data.raiseViolation("LiquidImpulseHits", 1.0);
        }
        
        // Three separate routes to a flag: one high-range rise once the counter reaches 3.2, a
        // counter of 4.0 with repeated hits or high samples, or a stable-pattern counter of 3.0.
        boolean oscillating = MovementStats.isInHighRange(deltaY)
            && data.getViolation("LiquidImpulse") >= 3.2
            && upwardImpulse;
        boolean periodic = data.getViolation("LiquidImpulse") >= 4.0
            && (data.getViolation("LiquidImpulseHits") >= 2.0
                || highOscillationCount >= 2
                || (stableHigh && sameSignCount >= 3));

        boolean stableImpulse = data.getViolation("LiquidImpulseStable") >= 3.0
            && (stableHigh || repeatedImpulse);
        
        if (oscillating || periodic || stableImpulse) {
            String reason = oscillating ? "impossible-ascent"
                : stableImpulse ? "impossible-ascent-lock"
                : "impossible-ascent-repeat";
            // A spread of infinity from rangeOf is shown as 0.0.
            plugin.handleFlag(player, "Jesus",
                String.format("%s (y=%.3f h=%.3f up=%d spread=%.3f)", reason, deltaY, horizontal, upwardCount, Double.isInfinite(upwardRange) ? 0.0 : upwardRange),
                event);
            // Counters fall to reduced values rather than zero, so a player who keeps rising flags
            // sooner; jump grace and recovery are cleared.
            data.setViolation("LiquidImpulse", 2.2);
            data.setViolation("LiquidImpulseStable", 1.0);
            data.setViolation("LiquidImpulseHits", 1.0);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 2.4));
            data.setViolation("LiquidJumpGrace", 0.0);
            data.setViolation("LiquidRecovery", 0.0);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever a bounce pattern was scored, even below the flag threshold.
     */
    private boolean checkLiquidBounce(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            return false;
        }
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            return false;
        }
        // Liquid at 0.35 or 0.85 above the position means the player is in it rather than on it,
        // which this check does not judge.
        boolean nearLiquid = isInWaterFoliage(from.clone().add(0, 0.35, 0)) || isInWaterFoliage(to.clone().add(0, 0.35, 0))
                || isInWaterFoliage(from.clone().add(0, 0.85, 0)) || isInWaterFoliage(to.clone().add(0, 0.85, 0));
        if (nearLiquid) {
            data.addViolation("LiquidBounce", 1.0);
            data.addViolation("Jesus", 0.8);
            return false;
        }
        if (hasSolidBelow(from) || hasSolidBelow(to) || isClimbable(from) || isClimbable(to)) {
            return false;
        }
        // Estimated ping above 180 or a pitch change above 70 skips the check.
        if (data.getPingEstimate() > 180 || data.getPitchDelta() > 70) {
            return false;
        }

        List<Vector> vectors = data.getRecentVectors();
        int risingTicks = 0;
        int fallingTicks = 0;
        int flatTicks = 0;
        int oscillationTicks = 0;
        int lastSign = 0;
        double maxRise = Math.max(0.0, deltaY);
        double minFall = Math.min(0.0, deltaY);
        for (int i = 0; i < Math.min(10, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > 0.035 && vy < 0.28 && horiz > 0.045) {
                risingTicks++;
            }
            if (vy < -0.012 && vy > -0.16 && horiz > 0.045) {
                fallingTicks++;
            }
            if (Math.abs(vy) < 0.018 && horiz > 0.07) {
                flatTicks++;
            }
            int sign = vy > 0.028 ? 1 : vy < -0.010 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign) {
                oscillationTicks++;
            }
            if (sign != 0) {
                lastSign = sign;
            }
            maxRise = Math.max(maxRise, vy);
            minFall = Math.min(minFall, vy);
        }

        boolean softRise = !onGround && horizontal > 0.07 && deltaY > 0.07 && deltaY < 0.20;
        boolean bouncePattern = risingTicks >= 4 && fallingTicks >= 3 && oscillationTicks >= 3 && horizontal > 0.075;
        boolean flatBouncePattern = !onGround && risingTicks >= 4 && flatTicks >= 3 && horizontal > 0.12 && maxRise > 0.065 && minFall > -0.07;
        // Requires that the server does not see ground while the client claims it or liquid lies
        // just below the feet.
        boolean clientOnLiquid = !onGround && (clientGround || isInWaterFoliage(from.clone().add(0, -0.05, 0)) || isInWaterFoliage(to.clone().add(0, -0.05, 0)));
        if (!clientOnLiquid || (!softRise && !bouncePattern && !flatBouncePattern)) {
            data.addViolation("LiquidBounce", 0.35);
            return false;
        }

        boolean severe = bouncePattern || flatBouncePattern;
        data.raiseViolation("LiquidBounce", bouncePattern ? 2.2 : flatBouncePattern ? 1.7 : 0.85);
        data.raiseViolation("Jesus", bouncePattern ? 0.55 : 0.15);
        // Only the bounce and flat-bounce patterns can flag; a soft rise alone only builds the
        // counter.
        if (severe && data.getViolation("LiquidBounce") >= 7.0) {
            plugin.handleFlag(player, "Jesus", String.format("liquid-bounce (y=%.4f h=%.3f up=%d down=%d alt=%d)", deltaY, horizontal, risingTicks, fallingTicks, oscillationTicks), event);
            data.setViolation("LiquidBounce", 3.0);
            data.setViolation("LiquidRecovery", 0.0);
        }
        return true;
    }

    private void checkLiquidSurface(Player player, PlayerData data, Vector totalVector, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        // Any teleport state or existing violations skips the check without touching the pattern
        // counter.
        if (hasSpecialState || data.hasRecentTeleport() || data.isTeleporting() || data.hasViolations()) {
            return;
        }
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }
        boolean hasNearbySurface = SupportUtil.hasSupportBelow(from) || SupportUtil.hasSupportBelow(to)
                || isNearSolid(from.clone().add(0, -0.16, 0));
        if (hasNearbySurface || isClimbable(from) || isClimbable(to)) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }
        // A grounded player moving down more than 0.045 resets the pattern.
        if (onGround && deltaY < -0.045) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }

        List<Vector> vectors = data.getRecentVectors();
        int nearSurface = 0;
        int flatSurface = 0;
        for (int i = 0; i < Math.min(8, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > -0.09 && vy < 0.09 && horiz > 0.05) {
                nearSurface++;
            }
            if (Math.abs(vy) < 0.018 && horiz > 0.08) {
                flatSurface++;
            }
        }
        // Every pattern below needs the client to claim ground the server does not see.
        boolean clientSupportedAir = clientGround && !onGround;
        boolean flatPattern = clientSupportedAir && horizontal > 0.08 && Math.abs(deltaY) < 0.03 && flatSurface >= 3;
        boolean shiftPattern = clientSupportedAir && horizontal > 0.10 && deltaY > -0.04 && deltaY < 0.04 && nearSurface >= 4 && flatSurface >= 2;
        boolean surfacePattern = clientSupportedAir && flatSurface >= 4 && horizontal > 0.09 && Math.abs(deltaY) < 0.04;
        boolean midSurfacePattern = clientSupportedAir && horizontal > 0.08 && deltaY > 0.03 && deltaY <= 0.12;
        boolean surfaceMotion = clientSupportedAir && horizontal > 0.06 && deltaY > 0.12 && deltaY < 0.25 && nearSurface >= 2;

        boolean liquidSurfaceRise = clientSupportedAir && horizontal > 0.04 && deltaY > 0.13 && deltaY < 0.24;
        boolean ncpMicroShift = clientSupportedAir && horizontal > 0.05 && Math.abs(deltaY) > 0.0004 && Math.abs(deltaY) < 0.003 && flatSurface >= 2;

        // The streak resets to 0 on any tick without a ground claim, so streakSpoof needs claims
        // on consecutive ticks.
        boolean spoofedOnGround = data.isGroundClaimed() && clientSupportedAir && deltaY > -0.10;
        if (spoofedOnGround) {
            data.raiseViolation("GroundSpoofStreak2", 1.0);
        } else {
            data.setViolation("GroundSpoofStreak2", 0.0);
        }
        boolean streakSpoof = spoofedOnGround && data.getViolation("GroundSpoofStreak2") >= 1.0;

        if (!flatPattern && !shiftPattern && !surfacePattern && !surfaceMotion && !midSurfacePattern && !liquidSurfaceRise && !streakSpoof && !ncpMicroShift) {
            data.addViolation("LiquidSurfacePattern", 0.35);
            return;
        }

        // The first matching pattern sets the weight; the last branch covers flatPattern and
        // shiftPattern at 0.9.
        double severity;
        if (streakSpoof) {
            severity = 2.2;
        } else if (ncpMicroShift) {
            severity = 2.0;
        } else if (liquidSurfaceRise) {
            severity = 1.8;
        } else if (surfaceMotion) {
            severity = 1.45;
        } else if (midSurfacePattern) {
            severity = 1.0;
        } else if (surfacePattern) {
            severity = 1.2;
        } else {
            severity = 0.9;
        }
        data.raiseViolation("LiquidSurfacePattern", severity);
        data.raiseViolation("Jesus", (streakSpoof || ncpMicroShift || liquidSurfaceRise) ? 1.0 : 0.4);
        // Spoof, micro-shift and surface-rise flag at 3.5; the weaker patterns need 5.5.
        double flagThreshold = (streakSpoof || ncpMicroShift || liquidSurfaceRise) ? 3.5 : 5.5;
        if (data.getViolation("LiquidSurfacePattern") >= flagThreshold) {
            // "stable-surface" can only mean shiftPattern, since every other pattern is named
            // above it.
            String reason = streakSpoof ? "ground-spoof"
                : ncpMicroShift ? "ncp-micro-shift"
                : liquidSurfaceRise ? "surface-rise"
                : surfaceMotion ? "surface-motion"
                : midSurfacePattern ? "mid-surface"
                : surfacePattern ? "flat-surface"
                : flatPattern ? "surface" : "stable-surface";
            plugin.handleFlag(player, "Jesus", String.format("%s (y=%.4f h=%.3f samples=%d flat=%d)", reason, deltaY, horizontal, nearSurface, flatSurface), event);
            data.setViolation("LiquidSurfacePattern", 1.5);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 1.5));
        }
    }

}
