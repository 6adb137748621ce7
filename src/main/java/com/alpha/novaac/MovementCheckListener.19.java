package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement data tracking listener.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    // ===== Physics constants =====
    private static final double GRAVITY = 0.08;
    private static final double JUMP_VELOCITY = 0.42f;

    // Time windows
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long ELYTRA_GRACE_MS = 5000L;

    // Per-player state maps
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> lastMoveTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap jumpTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap bounceTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap driftStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap blinkStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private void checkVelocity(Player player, PlayerData data, Vector recentKb, PlayerMoveEvent event) {
        // Prefer the client-reported velocity while it is fresh and sane
        long kbAge = data.getLastVelocityTime();
        // The velocity timestamp must be set (above zero) and no older than 150 ms. Otherwise the
        // knockback vector passed in is kept.
        if (kbAge > 0 && System.currentTimeMillis() - kbAge <= 150L) {
            Vector cv = data.getClientVelocity();
            // Only finite vectors shorter than 10 blocks per tick (squared length under 100) may
            // replace the passed-in knockback.
            if (Double.isFinite(cv.getX()) && Double.isFinite(cv.getY()) && Double.isFinite(cv.getZ())
                    && cv.lengthSquared() < 100.0) {
                // Every later hDist, vDist and direction test reads this vector, so this swap
                // decides what "actual movement" means for the whole check.
                recentKb = cv;
            }
        }

        // ===== NO-OP SAFETY GUARDS =====
        MovementContext ctx = plugin.getContextProvider() != null
                ? plugin.getContextProvider().getContext(player, data) : null;
        // Blocking is tested before the exemption manager runs. A blocking player only decays the
        // violation level and is never evaluated further.
        if (player.isBlocking() || data.isBlockPending()) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }

        ExemptionResult exemption = exemptionManager.evaluateExemption(player, data, event.getFrom(), event.getTo());
        if (exemption.isExempt()) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }
        // Players more than 10 ticks off the ground are not judged. The violation level only
        // decays.
        if (data.getTicksSinceGround() > 10) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }

        boolean recentlyHit = data.isInCombat() || System.currentTimeMillis() - data.getLastCombatTime() < 5000L
                || data.getTickCount() - data.getLastTickSample() < 25;
        if (recentlyHit) {
            data.reduceViolation("Velocity", 0.15);
            return;
        }
        int _velTicks = data.getVelocityTicks();
        // Only velocity ticks 1 to 6 are judged. Outside that window the tracking is reset, so the
        // next knockback starts fresh.
        if (_velTicks <= 0 || _velTicks > 6) {
            data.reduceViolation("Velocity", 0.08);
            data.resetVelocityTracking();
            return;
        }

        // The (double) cast of 0.91f carries float rounding, about 0.9100000262. With ground
        // friction 0.6 the result is about 0.546.
        double moveFriction = getGroundFriction(event.getFrom()) * (double) 0.91f;

        // Find best matching movement record for lookahead comparison
        MovementTrack bestRecord = findBestVelocityRecord(data);
        // With no matching record, the pending movement stands in as the expected vector.
        Vector expected = bestRecord != null ? bestRecord.velocity : data.getPendingMovement();
        if (expected == null)
            return;
        // Without a matching record, the first two velocity ticks are not judged.
        if (bestRecord == null && _velTicks <= 2) {
            data.reduceViolation("Velocity", 0.08);
            return;
        }

        // Multi-sample analysis for lag spike immunity
        int validCount = countValidVelocityRecords(data);
        // Two or more valid records widen the tolerance. They also switch off the fast-fail,
        // vertical and directional checks below, which all require !useAveraging.
        boolean useAveraging = validCount >= 2;

        VelocityEstimate estimatedRef = VelocityEstimator.predictMovement(
                bestRecord, expected, _velTicks, moveFriction,
                data.isOnSpecialBlock() || isNearSpecialBlock(event.getTo()),
                isNearSolid(event.getTo().clone().add(0.0, 1.9, 0.0)));
        if (estimatedRef == null)
            return;
        double expectedHorizRef = estimatedRef.getHorizontal();
        double expectedVertRef = estimatedRef.getVertical();

        double hDist = Math.sqrt(recentKb.getX() * recentKb.getX() + recentKb.getZ() * recentKb.getZ());
        double vDist = recentKb.getY();
        int ping = data.getPingEstimate();

        // === EXEMPTION-AWARE THRESHOLDS ===
        double baseTolerance = ctx != null && ctx.fastMode ? 0.12 : 0.30;
        double speedTolerance = baseTolerance + getSpeedTolerance(ping);
        if (isNearSpecialBlock(event.getTo())) {
            speedTolerance *= 0.80;
        }

        // Lag spike immunity: multi-sample tolerance adjustment
        if (useAveraging) {
            // The bonus grows with the record count: 2 records add 0.25, 3 add 0.35, 4 add 0.45,
            // and 5 or more add the 0.50 maximum.
            speedTolerance += 0.25 + Math.min(0.25, (validCount - 2) * 0.10);
        }
        // Expected horizontal speeds of 0.05 or less give a neutral ratio of 1.0, so a tiny
        // denominator cannot inflate the ratio.
        double moveRatio = expectedHorizRef > 0.05 ? hDist / expectedHorizRef : 1.0;
        if (Double.isNaN(moveRatio) || Double.isInfinite(moveRatio)) {
            moveRatio = 1.0;
        }
        long now = System.currentTimeMillis();
        boolean elytraOrSprintRecent = now - data.getLastElytraTime() < 2000L
                || now - Math.max(data.getLastSprintTime(), data.getLastMoveTime()) < 1200L;
        boolean wasHit = now - data.getLastHitTime() < 1500L;
        // This catches a player standing on the ground who rose at least 35% of the expected
        // vertical but covered under 45% of the expected horizontal.
        boolean groundMismatch = player.isOnGround() && expectedVertRef > 0.12 && vDist >= expectedVertRef * 0.35
                && moveRatio < 0.45;
        if (wasHit || groundMismatch) {
            data.reduceViolation("Velocity", 0.40);
        }

        // Track velocity ratio for EWMA smoothing
        data.recordVelocityRatio(moveRatio, _velTicks);

        double ewmaRatio = data.getAvgSpeed();
        double varianceRatio = data.getSpeedRatio();
        double stdDev = data.getVarianceValue();
        boolean hasWall = isNearSolid(event.getTo().clone().add(0.0, 2.0, 0.0)) || isNearSolid(event.getFrom().clone().add(0.0, 2.0, 0.0));
        boolean hVioKb = false, yVioKb = false, dirVio = false;
        // The order matters. The leniency branch wins over every violation branch, and fast-fail
        // only applies without averaging.
        if (groundMismatch || (elytraOrSprintRecent && moveRatio >= 0.18)) {
            data.reduceViolation("Velocity", 0.60);
        } else if (!useAveraging && moveRatio < 0.12 && expectedHorizRef > 0.12 && _velTicks <= 3 && ping < 150) {
            // Fast-fail horizontal: only at <150ms to avoid jitter false positives
            data.addViolation("Velocity", 2.5);
            hVioKb = true;
        } else if (expectedHorizRef > 0.2 && hDist < expectedHorizRef * speedTolerance) {
            double kbDiff = expectedHorizRef * speedTolerance - hDist;
            data.addViolation("Velocity", 1.0 + kbDiff * 1.5);
            hVioKb = true;
        } else {
            data.reduceViolation("Velocity", 0.50);
        }
        // This runs regardless of the branch above, so a good ratio can partly cancel a violation
        // added in the same call.
        if (moveRatio >= 0.55) {
            data.reduceViolation("Velocity", 0.80);
        }

        // Vertical anti-knockback: ping-gated, lag-spike immune
        if (!useAveraging && expectedVertRef > 0.3 && _velTicks <= 5 && vDist < expectedVertRef * 0.22
                && !hasWall && ping < 180 && data.getAccumulatedDistance() < 50.0) {
            // Example: expected vertical 0.4 gives a floor of 0.088. A vDist of 0 adds 1.1 +
            // 0.264. The added amount is capped at 2.5.
            double vDiff = expectedVertRef * 0.22 - vDist;
            data.addViolation("Velocity", 1.1 + Math.min(1.4, vDiff * 3.0));
            yVioKb = true;
        }

        // Directional Anti-KB: ping-gated, multi-sample aware
        if (!useAveraging && expectedHorizRef > 0.18 && hDist > 0.045 && _velTicks <= 4 && ping < 180) {
            Vector expHoriz = expected.clone().setY(0.0);
            Vector movHoriz = recentKb.clone().setY(0.0);
            // Both horizontal parts must be non-negligible before normalizing, so zero-length
            // vectors are never normalized.
            if (expHoriz.lengthSquared() > 1e-5 && movHoriz.lengthSquared() > 1e-5) {
                double dot = expHoriz.normalize().dot(movHoriz.normalize());
                // A dot below -0.15 means the movement points more than roughly 99 degrees away
                // from the expected direction.
                if (dot < -0.15 && !isNearSpecialBlock(event.getTo())) {
                    data.addViolation("Velocity", 1.2 + Math.min(1.0, Math.abs(dot) * 0.7));
                    dirVio = true;
                }
            }
        }

        if (hVioKb || yVioKb || dirVio)
            data.markVelocityViolation();

        // Despite its name, this flag means low variance (std dev under 0.008) over at least 5
        // samples.
        boolean lowSpeed = stdDev < 0.008 && data.getVelocitySampleCount() >= 5;
        boolean rollingCancel = varianceRatio < 0.85 && varianceRatio > 0.2 && lowSpeed;
        if (rollingCancel && data.getVelocitySampleCount() >= 5 && !data.isExemptFromVelocity())
            data.addViolation("Velocity", 0.80);

        // This adds only when the current ratio, the smoothed ratio and a streak of at least 3 all
        // agree.
        if (moveRatio < 0.45 && ewmaRatio < 0.55 + getSpeedTolerance(ping) && data.getVelocityStreak() >= 3) {
            double farDiff = (0.55 + getSpeedTolerance(ping) - ewmaRatio);
            data.addViolation("Velocity", 0.60 + Math.max(0.0, farDiff) * 0.80);
        }

        // The stored "to" location serves as the previous position. It is only used if the last
        // move was under 600 ms ago.
        Location from = data.getToLocation();
        if (from != null && System.currentTimeMillis() - data.getLastMoveTime() < 600L) {
            Vector spread = player.getLocation().toVector().subtract(from.toVector()).setY(0);
            if (spread.lengthSquared() > 0.01) {
                spread.normalize();
                Vector vel = recentKb.clone().setY(0);
                if (vel.lengthSquared() > 0.01) {
                    vel.normalize();
                    double align = spread.dot(vel);
                    // An alignment below -0.85 means the player moves roughly 148 degrees or more
                    // against the knockback.
                    if (align < -0.85 && hDist > 0.08 && !data.isExemptFromVelocity())
                        data.addViolation("Velocity", 2.0);
                }
            }
        }

        // SURVIVAL THRESHOLD: sustained suspicion triggers an alert
        if (data.getViolationLevel("Velocity") > 18.0) {
            plugin.flag(player, "Velocity", String.format("Anti-KB (H:%.2f/%.2f ratio:%.1f%% Y:%.2f/%.2f ewma:%.2f)",
                    hDist, expectedHorizRef, moveRatio*100, vDist, expectedVertRef, ewmaRatio), event);
            data.resetViolation("Velocity", 8.0);
            data.recordFlag("velocity-antikb");
        }

        // Friction is only applied when a real record was matched, not for the pending-movement
        // fallback.
        if (bestRecord != null) {
            data.applyFriction(moveFriction, 0.98f);
        }
    }

    private MovementTrack findBestVelocityRecord(PlayerData data) {
        MovementTrack best = null;
        // The cast is unchecked. Any element that is not a MovementTrack throws ClassCastException
        // here.
        for (MovementTrack record : (Deque<MovementTrack>) data.getVelocityRecords()) {
            if (!record.isComplete() || record.processed || record.age < 0 || record.age > 6)
                continue;
            // The newest record, by highest sequence, wins. Arrival order in the deque does not
            // matter.
            if (best == null || record.sequence > best.sequence)
                best = record;
        }
        return best;
    }

    /**
     * Count valid (unprocessed, complete, recent) velocity records for multi-sample analysis.
     */
    private int countValidVelocityRecords(PlayerData data) {
        int count = 0;
        for (MovementTrack record : (Deque<MovementTrack>) data.getVelocityRecords()) {
            if (record.isComplete() && !record.processed &&
                record.age >= 0 && record.age <= 6 &&
                !(record.velocity.lengthSquared() < 1e-4)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adaptive speed tolerance based on ping.
     */
    private double getSpeedTolerance(int ping) {
        // Each bound is inclusive. For example, ping 100 gets 0.10 and ping 101 gets 0.18.
        if (ping <= 50)   return 0.05;
        if (ping <= 100)  return 0.10;
        if (ping <= 150)  return 0.18;
        if (ping <= 200)  return 0.25;
        if (ping <= 300)  return 0.35;
        return 0.42;
    }

    // ===== RollingSpeedCheck =====

    private static final int MAX_SAMPLES = 8;

    /**
     * Every early return drops the sample window. After any exemption, the 8-move average starts
     * over.
     */
    private void checkRollingSpeed(Player player, PlayerData data, double distance, boolean onGround, PlayerMoveEvent event) {
        if (data.isExemptFromMovement()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.hasRecentTeleport()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        // The check only runs once 40 or more ticks have passed since the ground counter was
        // reset.
        if (data.getTicksSinceGround() < 40) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isTeleporting()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isExemptFromVelocity()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.hasFlagLock()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isGliding()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isSwimming()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (isOnSpecialSurface(player.getLocation())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (isCollidingWithSolid(event.getTo())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (isCollidingWithSolid(event.getFrom())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (data.getTickCount() - data.getLastTeleportTick() < 20) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastHitTime() < 1200L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastSneakTime() < 1200L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastCombatTime() < 9000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isInCombat()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastGlideTime() < 5000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastDamageMillis() < 5000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 4000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastPacketTime() < 2500L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isInsideVehicle()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (getGroundFriction(event.getFrom()) > 0.65f) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }

        ArrayDeque<double[]> samples = lastMoveTimes.computeIfAbsent(
                player.getUniqueId(), k -> new ArrayDeque<>());

        // Distance is divided by the timer multiplier, so a faster client clock does not change
        // the per-move figure.
        double scaledDistance = distance / MovementSpeedMath.getTimerMultiplier(data);

        boolean sprinting = player.isSprinting();
        boolean jumpedRecently = onGround && data.getCooldownTicks() > 0 && data.getCooldownTicks() <= 5;
        boolean sprintJumpBoost = !onGround && sprinting && data.getLastJumpTime() > 0L
                && System.currentTimeMillis() - data.getLastJumpTime() <= 650L;
        boolean sustainedSprintAir = !onGround && sprinting && data.getSprintTicks() > 0
                && data.getSprintTicks() <= 12 && data.getLastJumpTime() > 0L
                && System.currentTimeMillis() - data.getLastJumpTime() <= 650L;

        // Strafe-aware buffer: reduce tolerance when player strafes too much
        double buffer = 0.405;
        int strafeCount = data.getStrafeCount();
        if (strafeCount > 14) {
            double strafeFactor = Math.min(1.0, (strafeCount - 14) / 18.0);
            // The reduction is at most 0.00875, reached at a strafe count of 32 or more. That
            // takes the buffer from 0.405 to 0.39625.
            buffer -= strafeFactor * 0.025000000000000022 * 0.35;
        }

        double limit;
        if (!sprinting) {
            limit = 0.25D;
        } else if (jumpedRecently || sprintJumpBoost) {
            limit = buffer;
        } else if (sustainedSprintAir) {
            limit = Math.max(0.38D, buffer * 0.92D);
        } else {
            limit = 0.31D;
        }

        // Variance tolerance
        double varianceTolerance = 0.025;
        int ping = data.getPingEstimate();
        // The ping allowance reaches its 0.04 cap at ping 220.
        if (ping > 100) varianceTolerance += Math.min((ping - 100) / 3000.0, 0.04);
        if (data.getAccumulatedDistance() > 35.0) {
            // Above 35 blocks, the allowance is capped at 0.04 from 100 blocks on. At or below 35,
            // it is capped at 0.02, which is already reached at 24 blocks.
            varianceTolerance += Math.min(data.getAccumulatedDistance() / 2500.0, 0.04);
        } else {
            varianceTolerance += Math.min(data.getAccumulatedDistance() / 1200.0, 0.02);
        }
        if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getTps() < 19.0)
            varianceTolerance += 0.04;

        // Speed and slowness potions
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            // Amplifier 0 is level I. Speed II (amplifier 1) adds 0.13.
            limit += (amp + 1) * 0.065;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            limit -= (amp + 1) * 0.04;
        }

        // Dynamic buffer tied to movement input speed (fast mode detection)
        double inputSpeed = getMovementSpeed(player);
        double fastThreshold = player.isSprinting() ? 0.13 : 0.10;
        if (inputSpeed > fastThreshold) {
            // Example: sprinting with an input speed of 0.15 adds (0.15 - 0.13) * 4 = 0.08.
            limit += (inputSpeed - fastThreshold) * 4.0;
        }

        // The floor keeps strong slowness from pushing the limit to zero or below.
        limit = Math.max(0.07, limit);
        double capped = limit + varianceTolerance;

        // Each sample stores its own cap. The window compares the average distance against the
        // largest cap in it.
        samples.addLast(new double[]{scaledDistance, capped});
        if (samples.size() > MAX_SAMPLES) {
            samples.pollFirst();
        }

        // There is no verdict until the window holds 8 moves.
        if (samples.size() < MAX_SAMPLES) {
            return;
        }

        double totalDist = 0;
        double maxCap = 0;
        for (double[] s : samples) {
            totalDist += s[0];
            if (s[1] > maxCap) {
                maxCap = s[1];
            }
        }
        double avgDist = totalDist / samples.size();
        double effectiveCap = maxCap + 0.025;

        // In effect, the average must exceed the largest sample cap by more than 0.065.
        if (avgDist > effectiveCap && (avgDist - effectiveCap) > 0.04) {
            double overspeed = avgDist - effectiveCap;
            // Example: an overspeed of 0.05 adds 0.55 + 0.40 = 0.95.
            data.addViolation("RollingSpeed", 0.55 + overspeed * 8.0);

            if (data.getViolationLevel("RollingSpeed") >= 9.0) {
                plugin.flag(player, "Speed",
                        String.format("sustained (avg=%.4f cap=%.4f excess=%.4f)", avgDist, effectiveCap, overspeed),
                        event);
                data.resetViolation("RollingSpeed", 4.0);
                // Clearing the samples makes the next verdict wait for 8 fresh moves.
                samples.clear();
            }
        } else {
            data.reduceViolation("RollingSpeed", 0.20);
        }

        // ===== SUSTAINED SPRINT SPEED ENVELOPE (EWMA) =====
        if (sprinting) {
            double perTickBase = 0.2857671997172534D;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                perTickBase += (amp + 1) * 0.008003278196411223D;
            }
            if (inputSpeed > fastThreshold) {
                perTickBase += (inputSpeed - fastThreshold) * 4.0;
            }

            int samplesSoFar = data.getStepCount();
            // The first step seeds the average directly. Afterwards each move has a weight of
            // 0.035.
            double ewma = samplesSoFar == 0 ? scaledDistance
                    : data.getLastSpeed() * 0.965 + scaledDistance * 0.035;
            data.setSmoothedSpeed(ewma);
            // The counter is capped at 100000 so it cannot overflow.
            data.setStepCount(Math.min(samplesSoFar + 1, 100000));

            double sustainedLimit = perTickBase * 1.09 + varianceTolerance;
            // No drift verdict is given until more than 70 sprint steps have been counted.
            if (data.getStepCount() > 70 && ewma - sustainedLimit > 0.025) {
                double over = ewma - sustainedLimit;
                data.addViolation("SpeedDrift", 0.25 + over * 6.0);

                if (data.getViolationLevel("SpeedDrift") >= 22.0) {
                    plugin.flag(player, "Speed",
                                String.format("sustained-drift (ewma=%.4f cap=%.4f excess=%.4f)", ewma, sustainedLimit, over),
                                event);
                    data.resetViolation("SpeedDrift", 10.0);
                    // After a flag, the smoothed speed is set back to the base, so old excess does
                    // not re-trigger at once.
                    data.setSmoothedSpeed(perTickBase);
                }
            } else {
                data.reduceViolation("SpeedDrift", 0.10);
            }
        } else {
            data.reduceViolation("SpeedDrift", 0.05);
        }
    }

    @EventHandler
    public void onPlayerQuit2(PlayerQuitEvent e) {
        // Quitting drops per-player state so the maps do not keep entries for absent players.
        clearPlayer(e.getPlayer().getUniqueId());
    }

    public void clearPlayer(UUID uuid) {
        lastMoveTimes.remove(uuid);
        jumpTrackers.remove(uuid);
        bounceTrackers.remove(uuid);
        driftStates.remove(uuid);
        blinkStates.remove(uuid);
        lastFlagTimes.remove(uuid);
    }
}
