/*
 * Scores each player move against a walking-physics model and returns a deviation, and also
 * supplies static hit-distance, obstruction and hitbox helpers for combat checks. simulate first
 * drops exempt states, unloaded areas and first moves. It then tags the surroundings, resolves
 * collision, and either hands off to a per-mode check or tries walking inputs over a few yaws and
 * strafe directions to find the smallest horizontal error. That error and a vertical error from
 * predictVerticalVelocity are cut down by a tolerance from getMoveTolerance, while running drift
 * metrics kept on PlayerData make repeated small errors grow. The aim helpers build padded
 * hitboxes at interpolated and tracked target positions and measure ray or surface distance from
 * the attacker's eye.
 */
package com.alpha.novaac;

import com.alpha.novaac.predict.MovementPredictor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Instances hold only config-derived limits and a cached player count; all per-player state is
 * read from and written to the PlayerData passed into each call.
 */
public class SimulationEngine {

    private final Main plugin;
    /**
     * Kept in the range 2 to 3 by reloadConfig and passed to PathPredictor.simulatePath as the
     * search depth.
     */
    private int multiTickDepth = 3;
    /**
     * Kept in the range 16 to 48 by reloadConfig and passed to PathPredictor.simulatePath together
     * with the depth.
     */
    private int branchLimit = 32;
    /**
     * Cached server player count, refreshed at most every 2000 ms by refreshOnlineCount; above 80
     * it turns off the multi-tick path search in simulate.
     */
    private volatile int onlinePlayerCount = 0;
    private long lastPlayerCountUpdate = 0;

    /**
     * Reads the config at once, so the limits hold configured values before the first simulate
     * call.
     */
    public SimulationEngine(Main plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    /**
     * Clamps each setting into a fixed band: a configured depth of 5 gives min(3, 5) = 3 and a
     * depth of 1 gives max(2, 1) = 2; a branch limit of 100 becomes 48 and 0 becomes 16.
     */
    public void reloadConfig() {
        this.multiTickDepth = Math.max(
                2,
                Math.min(3, plugin.getConfig().getInt("movement-simulation.multi-tick-depth", 3)));
        this.branchLimit = Math.max(
                16,
                Math.min(48, plugin.getConfig().getInt("movement-simulation.branch-limit", 32)));
    }

    /**
     * Throttles the server query so simulate, which runs every move, reads the player list at most
     * once per 2000 ms.
     */
    private void refreshOnlineCount() {
        long now = System.currentTimeMillis();
        // With the last update at 10000 ms, a call at 11500 keeps the old count and a call at
        // 12001 refreshes it.
        if (now - lastPlayerCountUpdate > 2000) {
            onlinePlayerCount = plugin.getServer().getOnlinePlayers().size();
            lastPlayerCountUpdate = now;
        }
    }

    /**
     * Any single condition is enough to skip simulation for this move, so the order of the checks
     * does not change the result.
     */
    private boolean isExempt(Player player, PlayerData data) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)
            return true;
        if (player.isInsideVehicle() || player.isGliding() || data.isAlertSuppressed()
                || player.isRiptiding())
            return true;
        if (!player.hasGravity())
            return true;
        // Players who already have violations, or whose ping jitter is above 120, are not
        // simulated at all.
        if (data.hasViolations() || data.getPingJitter() > 120.0)
            return true;

        // A move fewer than 5 ticks after the last teleport tick is skipped; for example, teleport
        // at tick 100 and current tick 104 gives 4.
        if (data.getCurrentTick() - data.getLastTeleportTick() < 5)
            return true;
        if (data.hasRecentTeleport())
            return true;
        // A squared magnitude above 2.25 means a velocity magnitude above 1.5.
        if (data.getVelocityMagnitudeSquared() > 2.25)
            return true;

        return false;
    }

    /**
     * Returns a SimulationOutput whose deviation is zero in the skip branches. Every branch that
     * runs the full model writes a set of Sim metrics to PlayerData. The flags argument is not
     * read.
     */
    public SimulationOutput simulate(Player player, Location from, Location to, PlayerData data,
                                     MovementFlags flags) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // Exempt moves clear the simulation state and the drift, so the first move after an exempt
        // stretch does not inherit accumulated error.
        if (isExempt(player, data)) {
            data.resetSimulation();
            data.setLastSimTime(System.currentTimeMillis());
            data.setMetric("SimulationDrift", 0);
            return SimulationOutput.none();
        }

        // The area check runs only when the snapshot reports a loaded world. When any block column
        // around from and to is missing, the move returns an unscored unknown-world result with
        // uncertainty 1.0 and the last flag false, and no delta is recorded.
        if (data.getWorldSnapshot().isWorldLoaded() && !isAreaClear(data, from, to)) {
            data.setMetric("SimWorldUnknown", 1.0);
            data.setMetric("SimUncertainty", 1.0);
            return new SimulationOutput(0, 0, "unknown-world", 1.0, false);
        }
        data.setMetric("SimWorldUnknown", 0);

        // Without a baseline the delta is recorded but not committed, and no deviation is
        // produced, since the momentum candidates below need the previous tick's delta.
        if (!data.hasBaseline()) {
            data.recordDelta(dx, dy, dz);
            data.setLastSimTime(System.currentTimeMillis());
            data.setMetric("SimulationDrift", 0);
            return SimulationOutput.none();
        }

        // If the horizontal delta changed by under 0.005 from last tick while on ground and within
        // the expected horizontal speed, the move is accepted without simulation. For example
        // (0.2, 0.1) followed by (0.203, 0.1) differs by 0.003.
        // Unlike the no-baseline branch, this branch also commits the delta.
        double evx = dx - data.getLastDeltaX();
        double evz = dz - data.getLastDeltaZ();
        double hErr;
        // The speed bound here uses an empty tag set, so honey, soul sand and liquid multipliers
        // are not applied to this shortcut.
        if ((hErr = Math.sqrt(evx * evx + evz * evz)) < 0.005 && data.isOnGround()
                && Math.sqrt(dx * dx + dz * dz) <= getMaxHorizontalSpeed(data, player,
                        getMaxSupportFriction(data, from), EnumSet.noneOf(EnvTag.class))) {
            data.recordDelta(dx, dy, dz);
            data.commitDelta();
            data.setMetric("SimulationDrift", 0);
            return SimulationOutput.none();
        }

        // Tags from blocks and player state come first; the collision result below adds NEAR_EDGE,
        // HEAD_HIT and LANDING to the same set.
        EnumSet envTags = collectEnvTags(player, data, from, to);
        // The height from CollisionUtil, which depends on sneaking and swimming, is the size
        // argument passed to resolveMovement.
        double dynamicWidth = CollisionUtil.getPlayerHeight(player.isSneaking(), player.isSwimming());
        // Resolves the whole move from the start position; the hit flags feed tags and metrics,
        // and the hit point later caps bestH.
        CollisionResult mathCollision = CollisionUtil.resolveMovement(data.getWorldSnapshot(),
                from.getX(), from.getY(), from.getZ(), dx, dy, dz, dynamicWidth, true);

        // A wall hit is tagged NEAR_EDGE, which adds horizontal tolerance in getMoveTolerance.
        if (mathCollision.wallHit) {
            envTags.add(EnvTag.NEAR_EDGE);
        }
        if (mathCollision.headHit) {
            envTags.add(EnvTag.HEAD_HIT);
        }
        if (mathCollision.landing) {
            envTags.add(EnvTag.LANDING);
        }

        // Ground contact is only counted when the move is level or downward.
        if (mathCollision.groundHit && dy <= 0) {
            data.setMetric("SimCollisionGround", 1.0);
        } else {
            data.setMetric("SimCollisionGround", 0.0);
        }
        // getMoveTolerance reads these three metrics back in this same call, so they must be
        // written before it runs.
        data.setMetric("SimCollisionHorizontal", mathCollision.wallHit ? 1.0 : 0.0);
        data.setMetric("SimCollisionStep", mathCollision.landing ? 1.0 : 0.0);
        data.setMetric("SimCollisionHead", mathCollision.headHit ? 1.0 : 0.0);

        // Highest friction among the block under the centre and the four corner offsets of the
        // feet.
        double frictionCoef = getMaxSupportFriction(data, from);
        // A rise above 0.1 from the ground is treated as a jump start, so this move's dy is used.
        // For example, on ground with dy 0.42, priorVy is 0.42 and predictVerticalVelocity returns
        // the jump value. Otherwise the last tick's Y delta carries over.
        double priorVy = (data.isOnGround() && dy > 0.1) ? dy : data.getLastDeltaY();
        double predictedVy = predictVerticalVelocity(priorVy, data, player, envTags);

        // The predictor supplies the mode, per-axis uncertainty bounds, an overall uncertainty and
        // a predicted Y used by simulateByMode.
        PredictionResult prediction = MovementPredictor.predict(plugin, player, data, from, to, envTags, priorVy);

        // Elytra, vehicle and liquid movement are checked per mode instead of by the walking simulation.
        if (prediction.mode == MovementPredictor.PredictionMode.ELYTRA ||
                prediction.mode == MovementPredictor.PredictionMode.VEHICLE ||
                prediction.mode == MovementPredictor.PredictionMode.WATER ||
                prediction.mode == MovementPredictor.PredictionMode.LAVA) {
            // This path returns before recordDelta and commitDelta and before any drift metric is
            // updated.
            return simulateByMode(player, data, from, to, prediction);
        }

        // The yaw at the start position is always the first sample; collectYawSamples adds up to
        // two more from the action deque.
        float startDirection = from.getYaw();

        // Momentum carried from last tick. On ground the factor is friction times 0.91; in air
        // applyAirDrag returns 0.91 alone. For example, friction 0.6 on ground gives about 0.546,
        // so a last dx of 0.2 gives a baseVx of about 0.109.
        double baseVx = applyAirDrag(frictionCoef, data.isOnGround()) * data.getLastDeltaX();
        double baseVz = applyAirDrag(frictionCoef, data.isOnGround()) * data.getLastDeltaZ();

        // The unit input direction in the loop is scaled by this speed, so environment tags change
        // how far each candidate reaches.
        double maxExpectedSpeed = getMaxHorizontalSpeed(data, player, frictionCoef, envTags);
        double bestH = Double.MAX_VALUE;
        // A rise above 0.35 from the ground adds a second momentum candidate with a 0.2 push along
        // the facing yaw: yaw 0 gives (0, 0.2) and yaw 90 gives about (-0.2, 0).
        boolean midJumpEligible = (dy > 0.35 && data.isOnGround());
        double[] midJumpVx = { 0, 0 };
        double[] midJumpVz = { 0, 0 };
        int midJumpCount = 1;
        if (midJumpEligible) {
            float yaw = from.getYaw();
            float yawRad = yaw * (float)Math.PI / 180F;
            midJumpVx[1] = -Math.sin(yawRad) * 0.2;
            midJumpVz[1] = Math.cos(yawRad) * 0.2;
            midJumpCount = 2;
        }
        // The same offsets are used for both axes, giving 9 input pairs normally or 49 in the
        // narrow case.
        double[] strafeOffsets = getStrafeOffsets(player, envTags);

        // Tries up to 3 yaws × 2 momentum candidates × 49 input pairs, at most 294 candidates, and
        // keeps the smallest horizontal distance between the actual move and a candidate.
        for (float testYaw : collectYawSamples(data, startDirection)) {
            double yawRad = testYaw * Math.PI / 180.0;
            double yawSin = Math.sin(yawRad);
            double yawCos = Math.cos(yawRad);

            for (int midJump = 0; midJump < midJumpCount; midJump++) {
                for (double sx : strafeOffsets) {
                    for (double sz : strafeOffsets) {
                        double strafeX = sx;
                        double strafeZ = sz;

                        // Sneaking scales the inputs by 0.3 before normalisation. The air speed in
                        // getMaxHorizontalSpeed is also scaled by 0.3 when sneaking.
                        if (player.isSneaking()) {
                            strafeX *= 0.3;
                            strafeZ *= 0.3;
                        }

                        double lenSq = strafeX * strafeX + strafeZ * strafeZ;

                        double total_vx = baseVx + midJumpVx[midJump];
                        double total_vz = baseVz + midJumpVz[midJump];

                        // The (0, 0) input skips this block and tests momentum alone.
                        if (lenSq >= 0.0001) {
                            double len = Math.sqrt(lenSq);
                            // Lengths are only scaled down, never up. Input (1, 1) has length
                            // about 1.414, so its result has magnitude maxExpectedSpeed; input
                            // (0.3, 0) keeps length 1 and gets 0.3 times that speed.
                            if (len < 1.0) {
                                len = 1.0;
                            }
                            double scale = maxExpectedSpeed / len;

                            double lVx = strafeX * scale;
                            double lVz = strafeZ * scale;

                            // Rotates the local input by the sampled yaw. At yaw 90 (sin 1, cos
                            // 0), local (x, z) becomes world (-x, z).
                            double rVx = lVz * yawCos - lVx * yawSin;
                            double rVz = lVx * yawCos + lVz * yawSin;
                            total_vx += rVx;
                            total_vz += rVz;
                        }

                        double eX = dx - total_vx;
                        double eZ = dz - total_vz;
                        double err = Math.sqrt(eX * eX + eZ * eZ);
                        if (err < bestH)
                            bestH = err;
                    }
                }
            }
        }

        // When the collision step hit something, the distance from the actual move to the resolved
        // hit point, plus 0.01, also counts as a candidate. A move stopped exactly at the hit
        // point gets a bestH of 0.01 or less.
        if (mathCollision.wallHit || mathCollision.landing || mathCollision.headHit) {
            double hitDx = mathCollision.hitX - from.getX();
            double hitDz = mathCollision.hitZ - from.getZ();
            double hitDist = Math.sqrt((dx - hitDx) * (dx - hitDx) + (dz - hitDz) * (dz - hitDz));
            bestH = Math.min(bestH, hitDist + 0.01);
        }

        // Multi-tick search runs only when the single-tick error is above 0.02, jitter is below
        // 90, the player has no violations and at most 80 players are online.
        refreshOnlineCount();
        PathResult pathResult = PathResult.empty();
        boolean canMultiTick = bestH > 0.02
                && data.getPingJitter() < 90.0
                && !data.hasViolations()
                && onlinePlayerCount <= 80;

        if (canMultiTick) {
            pathResult = PathPredictor.simulatePath(player, data, from, to,
                    envTags.contains(EnvTag.LIQUID), multiTickDepth, branchLimit);
        }

        // The path result is used only at depth 2 or more, and it can only lower bestH. The
        // metrics are zeroed otherwise so they do not show a stale search.
        if (pathResult.getDepth() >= 2) {
            bestH = Math.min(bestH, pathResult.getDeviation());
            data.setMetric("SimMultiTickDepth", pathResult.getDepth());
            data.setMetric("SimMultiTickBranches", pathResult.getBranches());
            data.setMetric("SimMultiTickDev", pathResult.getDeviation());
        } else {
            data.setMetric("SimMultiTickDepth", 0);
            data.setMetric("SimMultiTickBranches", 0);
            data.setMetric("SimMultiTickDev", 0);
        }

        // The jump-arc counter rises on each eligible tick and is cleared only after more than 6
        // air ticks; otherwise it holds, so a long run of arcs steadily shrinks the jump
        // allowances.
        boolean jumpState = isJumpStateEligible(from, to, dy, data, envTags);
        if (jumpState) {
            data.incrementJumpArc();
        } else if (data.getConsecutiveAirTicks() > 6) {
            data.resetJumpArc();
        }
        data.setMetric("ConsecutiveJumpArcCount", data.getJumpArcCount());

        // The velocity counter follows the same rule; the collision counter below resets on the
        // first tick without the tag. getMoveTolerance lowers each allowance as its counter grows.
        if (envTags.contains(EnvTag.VELOCITY)) {
            data.incrementVelocityExemption();
        } else if (data.getConsecutiveAirTicks() > 6) {
            data.resetVelocityExemption();
        }
        if (envTags.contains(EnvTag.ENTITY_COLLISION)) {
            data.incrementCollisionExemption();
        } else {
            data.resetCollisionExemption();
        }
        data.setMetric("ConsecutiveVelocityExemptionCount", data.getVelocityExemptionCount());

        // Both counters are passed after this tick's update, so the first tagged tick is already
        // counted.
        double tolH = getMoveTolerance(data, envTags, player, from, to, dy, prediction, jumpState,
                data.getVelocityExemptionCount(), data.getCollisionExemptionCount());

        // An almost stationary move with an error above 0.05 is reduced by 0.2 and floored at 0.
        // For example, curH 0.03 with bestH 0.12 gives 0.
        double curH = Math.sqrt(dx * dx + dz * dz);
        if (curH < 0.05 && bestH > 0.05) {
            bestH = Math.max(0, bestH - 0.2);
        }

        // Per axis the larger of the negative and positive bounds is taken, and the two axes are
        // summed. For example, bestH 0.3, tolH 0.1 and bounds x (0.02, 0.05) and z (0, 0.01) give
        // hDev 0.3 - 0.1 - 0.06 = 0.14.
        double modeXNeg = Math.max(prediction.bounds.negX, prediction.bounds.posX);
        double modeZNeg = Math.max(prediction.bounds.negZ, prediction.bounds.posZ);
        double hDev = Math.max(
                0,
                bestH - tolH - (modeXNeg + modeZNeg));

        // rawVy feeds the raw-drift accumulator below; vyDev is the copy that the tolerance and
        // bounds are taken from.
        double rawVy = Math.abs(dy - predictedVy);
        double vyDev = rawVy;

        // Falling less than predicted within 3 ground ticks is forgiven next to a solid block at
        // the target's level. Level, rising or on-ground moves are cleared completely; otherwise
        // vyDev loses 0.25 and rawVy is cleared.
        if (predictedVy < 0 && dy > predictedVy && data.getConsecutiveGroundTicks() <= 3) {
            boolean nearSolid = false;
            int checkX = to.getBlockX();
            int checkY = to.getBlockY();
            int checkZ = to.getBlockZ();
            // The inner break only leaves the inner loop; the outer condition on nearSolid stops
            // the scan once a solid is found.
            for (int ox = -1; ox <= 1 && !nearSolid; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (data.getWorldSnapshot().isSolidAt(checkX + ox, checkY, checkZ + oz)) {
                        nearSolid = true;
                        break;
                    }
                }
            }
            if (nearSolid) {
                if (dy >= -0.01 || data.isOnGround()) {
                    vyDev = 0;
                    rawVy = 0;
                } else {
                    vyDev = Math.max(0, vyDev - 0.25);
                    rawVy = 0;
                }
            }
        }

        // Rising slower than predicted under a blocking head hit clears the vertical error.
        if (predictedVy > 0 && dy < predictedVy && envTags.contains(EnvTag.HEAD_HIT)) {
            vyDev = 0;
            rawVy = 0;
        }

        // Fast falls, actual or predicted below -0.5, are not scored vertically.
        if (dy < -0.5 || predictedVy < -0.5) {
            vyDev = 0;
            rawVy = 0;
        }

        // A block change within the last 1200 ms clears the vertical error.
        if (System.currentTimeMillis() - data.getLastBlockChangeTime() < 1200) {
            vyDev = 0;
            rawVy = 0;
        }

        double modeYPos = prediction.bounds.posY;
        double modeYNeg = prediction.bounds.negY;
        // The bound on the side the move erred toward is used. For example, vyDev 0.2, tolH 0.05
        // and dy at or above the prediction with posY 0.03 give 0.12.
        vyDev = Math.max(0, vyDev - tolH - (dy >= predictedVy ? modeYPos : modeYNeg));

        // A jump-arc count of 1 or 2 forgives 0.18, 3 forgives 0.09, and 4 or more forgives
        // nothing, so repeated arcs lose the allowance.
        if (jumpState) {
            int jumpArcs = data.getJumpArcCount();
            double exemption = jumpArcs >= 4 ? 0.0 : jumpArcs >= 3 ? 0.09 : 0.18;
            rawVy = Math.max(0, rawVy - exemption);
            vyDev = Math.max(0, vyDev - exemption);
        }

        // Any of these contexts clears the raw vertical drift. Without them, raw errors above 0.02
        // add up. For example, prior 0.35 plus 0.1 gives 0.45, which lifts vyDev to at least 0.45.
        // The stored value is capped at 0.8, but the comparison uses the uncapped sum.
        boolean rawKnownContext = false;
        rawKnownContext |= envTags.contains(EnvTag.LIQUID);
        rawKnownContext |= envTags.contains(EnvTag.WEB);
        rawKnownContext |= envTags.contains(EnvTag.LADDER);
        rawKnownContext |= envTags.contains(EnvTag.SLIME);
        rawKnownContext |= envTags.contains(EnvTag.HEAD_HIT);
        rawKnownContext |= data.getConsecutiveGroundTicks() < 3;
        rawKnownContext |= jumpState;
        rawKnownContext |= envTags.contains(EnvTag.LANDING);
        rawKnownContext |= envTags.contains(EnvTag.ENTITY_COLLISION);
        rawKnownContext |= envTags.contains(EnvTag.TELEPORT);
        if (!rawKnownContext && rawVy > 0.02) {
            double prior = data.getMetric("RawVDrift");
            double newDrift = prior + rawVy;
            data.setMetric("RawVDrift", Math.min(newDrift, 0.8));
            if (newDrift > 0.40) {
                vyDev = Math.max(vyDev, newDrift);
            }
        } else {
            data.setMetric("RawVDrift", 0.0);
        }

        // Euclidean combination: hDev 0.03 and vyDev 0.04 give 0.05.
        double simDev = Math.sqrt(hDev * hDev + vyDev * vyDev);

        // A blocked straight path adds 0.15, or only 0.04 when a recent block change near a
        // teleport or blocked path has set the ghost-block risk tag.
        boolean pathClear = isPathClear(data, from, to, player.isSneaking(), player.isSwimming());
        if (!pathClear) {
            simDev += envTags.contains(EnvTag.GHOST_BLOCK_RISK) ? 0.04 : 0.15;
        }

        // Drift grows by each deviation above 0.02, capped at 1.0, and resets on the first small
        // one. Above 0.40 the deviation is multiplied by min(2, drift + 1). For example, drift 0.3
        // plus 0.2 gives 0.5, and 0.2 becomes 0.3.
        if (simDev > 0.02) {
            double updated = Math.min(data.getMetric("SimulationDrift") + simDev, 1.0);
            data.setMetric("SimulationDrift", updated);
            if (updated > 0.40) {
                simDev *= Math.min(2.0, updated + 1.0);
            }
        } else {
            data.setMetric("SimulationDrift", 0.0);
        }

        // Untrusted players with more than 15 stable ticks also face a flat speed limit. Speed II
        // (amplifier 1) with no gliding gives (0.2 + 0.12) × 1.45 = 0.464.
        if (!data.isTrusted() && data.getStableTicks() > 15) {
            double maxSpeed = data.isGliding() ? 0.36400000000000005 : 0.2;

            double potBonus = 0.0;
            PotionEffect sp = player.getPotionEffect(PotionEffectType.SPEED);
            if (sp != null) {
                potBonus = (sp.getAmplifier() + 1) * 0.06;
            }
            double limit = (maxSpeed + potBonus) * 1.45;

            if (curH > limit) {
                boolean onGrd = data.isOnGround();
                // Airborne moves over the limit, or ground moves over 1.4 times it, count. For
                // example, curH 0.6 in air against 0.464 gives an overSpeed of 0.204, which is
                // added to the drift and sets a floor on simDev.
                if (!onGrd || curH > limit * 1.4) {
                    double overSpeed = Math.min(0.5, (curH - limit) * 1.5);
                    double boosted = Math.min(1.0, data.getMetric("SimulationDrift") + overSpeed);
                    data.setMetric("SimulationDrift", boosted);
                    simDev = Math.max(simDev, overSpeed);
                }
            }
        }

        // Intermediate values of this call are stored on PlayerData under fixed metric names.
        data.setMetric("SimHDev", hDev);
        data.setMetric("SimVDev", vyDev);
        data.setMetric("SimUncertainty", prediction.uncertainty);
        data.setMetric("SimXNegUncertainty", prediction.bounds.negX);
        data.setMetric("SimXPosUncertainty", prediction.bounds.posX);
        data.setMetric("SimYNegUncertainty", prediction.bounds.negY);
        data.setMetric("SimYPosUncertainty", prediction.bounds.posY);
        data.setMetric("SimZNegUncertainty", prediction.bounds.negZ);
        data.setMetric("SimZPosUncertainty", prediction.bounds.posZ);
        data.setMetric("SimPredictedY", predictedVy);
        data.setMetric("SimActualY", dy);
        data.setMetric("SimActualH", curH);
        data.setMetric("SimBestHRaw", bestH);
        data.setMetric("SimBestVRaw", rawVy);

        // Both record and commit run here, as in the small-change shortcut, while the no-baseline
        // branch only records.
        data.recordDelta(dx, dy, dz);
        data.commitDelta();

        // The label is the prediction mode in lower case, and the result is marked confident.
        return new SimulationOutput(simDev, tolH, prediction.mode.name().toLowerCase(Locale.ROOT),
                prediction.uncertainty, true);
    }

    /**
     * The deviation of simulate for this move. The flags are not read by simulate.
     */
    public double calculateMovementDeviation(Player player, Location from, Location to, PlayerData data) {
        // Passes null flags, which simulate ignores, and keeps only the deviation.
        return simulate(player, from, to, data, null).deviation;
    }

    /**
     * Widens the block rectangle spanned by from and to by one block on each side; from block x 10
     * to 12 gives 9 to 13. Height is not part of the check.
     */
    private boolean isAreaClear(PlayerData data, Location from, Location to) {
        int minX = Math.min(from.getBlockX(), to.getBlockX()) - 1;
        int maxX = Math.max(from.getBlockX(), to.getBlockX()) + 1;
        int minZ = Math.min(from.getBlockZ(), to.getBlockZ()) - 1;
        int maxZ = Math.max(from.getBlockZ(), to.getBlockZ()) + 1;
        return data.getWorldSnapshot().isAreaLoaded(minX, minZ, maxX, maxZ);
    }

    /**
     * Reached only from simulate for the elytra, vehicle, water and lava modes. It checks a flat
     * horizontal allowance per mode and the vertical delta against the predictor's Y with 0.1
     * slack, and it does not record or commit the delta.
     */
    private SimulationOutput simulateByMode(Player player, PlayerData data, Location from, Location to,
            PredictionResult prediction) {
        double hDelta = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double vDelta = to.getY() - from.getY();
        double uncertainty = prediction.uncertainty;
        data.setMetric("SimUncertainty", uncertainty);

        double base = 0;
        switch (prediction.mode) {
            case ELYTRA:
                data.setMetric("SimModeElytra", 1.0);
                // Elytra moves score zero, and the reported uncertainty is at least 0.45.
                return new SimulationOutput(0, 0, "elytra", Math.max(0.45, uncertainty), true);
            case WATER:
                base = player.isSwimming() ? 0.35 : 0.22;
                break;
            case LAVA:
                base = player.isSwimming() ? 0.22 : 0.14;
                break;
            case VEHICLE:
                // The allowance is 0.45 without a current vehicle and 0.85 with one.
                base = player.getVehicle() == null ? 0.45 : 0.85;
                break;
            default:
                break;
        }

        // Each Speed level adds 10% to the allowance. For example, swimming in water (0.35) with
        // Speed II gives 0.42, so a horizontal move of 0.5 leaves an hDev of 0.08.
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            base *= 1.0 + ((player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.1);
        }

        double hDev = Math.max(0, hDelta - base);
        double vDev = Math.max(0, Math.abs(vDelta - prediction.predictedY) - 0.1);
        double deviation = Math.hypot(hDev, vDev);

        data.setMetric("SimModeDeviation", deviation);
        data.setMetric("SimModeUncertainty", uncertainty);

        boolean confident = true;
        // The tolerance returned is the uncertainty plus 0.08, capped at 0.35.
        return new SimulationOutput(deviation, Math.min(0.35, uncertainty + 0.08),
                prediction.mode.name().toLowerCase(Locale.ROOT), uncertainty, confident);
    }

    /**
     * Returns the current yaw plus up to 2 further distinct yaws from the action deque. Yaws
     * within 0.01 degrees after wrap-around count as duplicates. Every deque entry must be a
     * YawSample or the cast throws.
     */
    private List<Float> collectYawSamples(PlayerData data, float baseYaw) {
        List<Float> out = new ArrayList<>();
        out.add(baseYaw);

        int extra = 0;
        for (Object o : data.getActionDeque()) {
            YawSample s = (YawSample) o;
            float yaw = s.getYaw();
            boolean exists = false;
            for (Float existed : out) {
                // normalizeYaw handles wrap-around: 359.995 against -0.003 differs by 359.998,
                // which normalises to -0.002 and counts as a duplicate.
                if (Math.abs(normalizeYaw(yaw - existed)) < 0.01F) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                out.add(yaw);
                extra++;
            }
            if (extra >= 2) {
                break;
            }
        }
        return out;
    }

    /**
     * Sneaking, item use, liquid and cobweb call for finer partial inputs, because those states
     * scale input down; otherwise only full and zero inputs are tried.
     */
    private double[] getStrafeOffsets(Player player, EnumSet tags) {
        boolean narrow = player.isSneaking() || tags.contains(EnvTag.USING_ITEM)
                || tags.contains(EnvTag.LIQUID) || tags.contains(EnvTag.WEB);
        if (narrow) {
            return new double[] { -1.0, -0.5, -0.3, 0.0, 0.3, 0.5, 1.0 };
        }
        return new double[] { -1.0, 0.0, 1.0 };
    }

    /**
     * Maps a yaw into [-180, 180). Java's remainder keeps the dividend's sign, so 190 becomes
     * -170, -190 becomes 170, -370 becomes -10, and 540 becomes 180 and then -180.
     */
    private float normalizeYaw(float yaw) {
        yaw %= 360F;
        if (yaw >= 180F)
            yaw -= 360F;
        if (yaw < -180F)
            yaw += 360F;
        return yaw;
    }

    /**
     * Reads three blocks from the snapshot (below the feet, at the feet and two above) and the
     * rest from player, PlayerData and plugin state. Material tags match by name substring, so any
     * material whose name contains ICE sets ICE.
     */
    private EnumSet collectEnvTags(Player player, PlayerData data, Location from, Location to) {
        EnumSet tags = EnumSet.noneOf(EnvTag.class);

        // Location.subtract changes the object it is called on, so a clone is used to keep from
        // unchanged for the rest of simulate.
        Material footMat = getMaterialAt(data, from.clone().subtract(0, 1, 0));
        String footName = footMat.name();
        if (footName.contains("ICE"))
            tags.add(EnvTag.ICE);
        if (footMat == Material.SOUL_SAND || footMat == Material.SOUL_SOIL)
            tags.add(EnvTag.SOUL_SAND);
        if (footMat == Material.HONEY_BLOCK)
            tags.add(EnvTag.HONEY);
        if (footMat == Material.SLIME_BLOCK)
            tags.add(EnvTag.SLIME);

        Material atMat = getMaterialAt(data, from);
        if (atMat == Material.WATER || atMat == Material.LAVA) {
            tags.add(EnvTag.LIQUID);
            if (atMat == Material.LAVA)
                tags.add(EnvTag.LAVA);
        }

        String atName = atMat.name();
        // Cobweb is also detected through BlockClassifier at both ends of the move, not only by
        // the block at the feet.
        if (atMat == Material.COBWEB || BlockClassifier.intersectsCobweb(from) || BlockClassifier.intersectsCobweb(to))
            tags.add(EnvTag.WEB);
        if (atName.contains("LADDER") || atName.contains("VINE") || atName.contains("SCAFFOLD")) {
            tags.add(EnvTag.LADDER);
            tags.add(EnvTag.CLIMBABLE);
        }
        if (atName.contains("BUBBLE_COLUMN"))
            tags.add(EnvTag.BUBBLE_COLUMN);
        if (atName.contains("POWDER_SNOW"))
            tags.add(EnvTag.POWDER_SNOW);
        if (footName.contains("PISTON"))
            tags.add(EnvTag.PISTON);
        if (footName.contains("FENCE") || footName.contains("WALL") || footName.contains("PANE"))
            tags.add(EnvTag.FENCE_LIKE);
        // A solid block two above the start is tagged HEAD_HIT before any collision is resolved.
        if (getMaterialAt(data, from.clone().add(0, 2, 0)).isSolid())
            tags.add(EnvTag.HEAD_HIT);

        if (System.currentTimeMillis() - data.getLastVelocityTime() < 1000L)
            tags.add(EnvTag.VELOCITY);
        // Pending attacks or teleports both set TELEPORT, which lowers reliability and adds
        // tolerance in getMoveTolerance.
        if (!data.getPendingAttacks().isEmpty() || data.getPendingTeleports() > 0)
            tags.add(EnvTag.TELEPORT);
        // Both streaks at 2 or less marks a transition between ground and air.
        if (data.getConsecutiveGroundTicks() <= 2 && data.getConsecutiveAirTicks() <= 2)
            tags.add(EnvTag.LANDING);
        if (data.getPingJitter() > 45.0)
            tags.add(EnvTag.PING_JITTER);
        if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getCurrentTps() < 19.2)
            tags.add(EnvTag.LOW_TPS);
        if (hasNearbyEntities(player))
            tags.add(EnvTag.ENTITY_COLLISION);

        if (data.isGliding() && data.getConsecutiveGroundTicks() > 0) {
            tags.add(EnvTag.SPRINT_JUMP);
        }
        if (player.isSneaking())
            tags.add(EnvTag.SNEAKING);
        if (player.isHandRaised())
            tags.add(EnvTag.USING_ITEM);

        long now = System.currentTimeMillis();
        // A recent block change or explosion sets BLOCK_CHANGE. The ghost-block tag is added as
        // well when the move is within 3 blocks of the last teleport or its straight path is
        // blocked.
        if (now - data.getLastBlockChangeTime() < 1200 || now - data.getLastExplosionTime() < 900) {
            tags.add(EnvTag.BLOCK_CHANGE);
            if (recentlyTeleported(data, from, to) ||
                    !isPathClear(data, from, to, player.isSneaking(), player.isSwimming())) {
                tags.add(EnvTag.GHOST_BLOCK_RISK);
            }
        }

        if (isNearEdge(data, from)) {
            tags.add(EnvTag.NEAR_EDGE);
        }

        return tags;
    }

    /**
     * Looks for entities within 0.45, 0.35 and 0.45 of the player; any exception from the call is
     * treated as no entities.
     */
    private boolean hasNearbyEntities(Player player) {
        try {
            List nearby = player.getNearbyEntities(0.45, 0.35, 0.45);
            return !nearby.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs both locations in the same world, since Bukkit's distanceSquared throws across worlds.
     * A squared distance under 9 means within 3 blocks of the last teleport, checked at either end
     * of the move.
     */
    private boolean recentlyTeleported(PlayerData data, Location from, Location to) {
        Location anchor = data.getLastTeleportLocation();
        if (anchor == null || anchor.getWorld() == null || from.getWorld() == null
                || !anchor.getWorld().equals(from.getWorld()))
            return false;
        return anchor.distanceSquared(from) < 9.0 || anchor.distanceSquared(to) < 9.0;
    }

    /**
     * Checks the four orthogonal neighbours of the block under the feet, not the block itself. One
     * to three solid neighbours count as an edge; zero or four do not.
     */
    private boolean isNearEdge(PlayerData data, Location from) {
        int solidCount = 0;
        int cx = from.getBlockX();
        int cy = from.getBlockY() - 1;
        int cz = from.getBlockZ();
        for (int ox = -1; ox <= 1; ox += 2) {
            if (data.getWorldSnapshot().isSolidAt(cx + ox, cy, cz))
                solidCount++;
        }
        for (int oz = -1; oz <= 1; oz += 2) {
            if (data.getWorldSnapshot().isSolidAt(cx, cy, cz + oz))
                solidCount++;
        }
        return solidCount > 0 && solidCount < 4;
    }

    /**
     * Accepts small vertical moves between -0.12 and 0.34, within 8 ground ticks, outside liquid,
     * web and ladders, and with a solid block just under the start or end position.
     */
    private boolean isJumpStateEligible(Location prev, Location cur, double dy, PlayerData data,
            EnumSet tags) {
        if (prev == null || cur == null || prev.getWorld() == null)
            return false;
        if (data.getConsecutiveGroundTicks() > 8)
            return false;
        if (dy < -0.12 || dy > 0.34)
            return false;
        if (tags.contains(EnvTag.LIQUID) || tags.contains(EnvTag.WEB) || tags.contains(EnvTag.LADDER))
            return false;

        boolean nearby = hasNearbySolid(data, cur) || hasNearbySolid(data, prev);
        boolean relevantEdge = tags.contains(EnvTag.NEAR_EDGE) || tags.contains(EnvTag.FENCE_LIKE)
                || isOnStepBlock(data, prev) || isOnStepBlock(data, cur);
        if (!nearby)
            return false;
        // Past the solid check, an edge or step, fewer than 6 air ticks, or stable footing is
        // enough.
        return relevantEdge || data.getConsecutiveAirTicks() < 6 || data.hasStableFooting();
    }

    /**
     * Samples a 3 × 3 horizontal grid at ±0.36 around the position, at heights stepping by 0.17
     * from 0.72 below it. Barrier and structure void blocks do not count as support.
     */
    private boolean hasNearbySolid(PlayerData data, Location center) {
        double[] offsets = { -0.36, 0, 0.36 };
        for (double ox : offsets) {
            for (double oz : offsets) {
                for (double oy = -0.72; oy <= -0.04; oy += 0.17) {
                    Material mat = getMaterialAt(data, center.clone().add(ox, oy, oz));
                    if (mat.isSolid() && mat != Material.BARRIER && !mat.name().equals("STRUCTURE_VOID"))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Walk speed scales a base of 0.10 by its ratio to 0.2, so a walk speed of 0.4 gives 0.20.
     * Speed adds 20% per level, so Speed II multiplies by 1.4; Slowness takes 15% per level and is
     * only applied when the product is below 1.
     */
    private double getMaxHorizontalSpeed(PlayerData data, Player player, double horizontalFriction,
            EnumSet envTags) {
        // Base movement value 0.10, scaled by the player's walk speed relative to the default 0.2.
        double baseSpeed = 0.10;
        float ws;
        if ((ws = player.getWalkSpeed()) != 0.2f) {
            baseSpeed *= (ws / 0.2f);
        }

        baseSpeed *= getPotionMultiplier(player, PotionEffectType.SPEED, 0.20);

        double slowMult;
        if ((slowMult = getPotionMultiplier(player, PotionEffectType.SLOWNESS, -0.15)) < 1.0) {
            baseSpeed *= slowMult;
        }

        boolean isSprinting = data.isGliding();

        double maxSpeed;
        // On ground the speed comes from PhysicsUtil.getFrictionFactor with the support friction;
        // in air getMoveSpeedFactor ignores baseSpeed, so potions and walk speed do not affect the
        // air value.
        if (data.isOnGround()) {
            maxSpeed = PhysicsUtil.getFrictionFactor(baseSpeed, horizontalFriction, isSprinting);
            if (data.isSneaking()) {
                maxSpeed *= 0.3;
            }
        } else {
            maxSpeed = PhysicsUtil.getMoveSpeedFactor(isSprinting);
            if (data.isSneaking()) {
                maxSpeed *= 0.3;
            }
        }

        // Environment multipliers stack: honey ×0.4, soul sand with Soul Speed boots by the
        // enchantment factor, and liquid ×0.8.
        if (envTags.contains(EnvTag.HONEY))
            maxSpeed *= 0.40;
        if (envTags.contains(EnvTag.SOUL_SAND)) {
            double soulMult;
            if ((soulMult = getSoulSpeedMultiplier(player)) > 1.0) {
                maxSpeed *= soulMult;
            }
        }
        if (envTags.contains(EnvTag.LIQUID))
            maxSpeed *= 0.8;
        return maxSpeed;
    }

    /**
     * Soul Speed level 1 gives 1.145 and level 3 gives 1.355. Boots without item meta, or any
     * runtime error while reading the level, give 1.0.
     */
    private double getSoulSpeedMultiplier(Player player) {
        ItemStack boots;
        if ((boots = player.getInventory().getBoots()) == null || !boots.hasItemMeta())
            return 1.0;
        try {
            int level = boots.getEnchantmentLevel(Enchantment.SOUL_SPEED);
            if (level <= 0)
                return 1.0;
            return 1.04 + (0.105 * level);
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    /**
     * Samples the straight segment at ceil(2 × distance) equal steps, including both ends. A
     * distance of 1.2 gives 3 steps and 4 sample points. Moves shorter than 0.01 pass without any
     * lookup.
     */
    private boolean isPathClear(PlayerData data, Location from, Location to, boolean sneaking,
            boolean swimming) {
        double height = swimming ? 0.6 : sneaking ? 1.5 : 1.8;
        double sdx = to.getX() - from.getX();
        double sdy = to.getY() - from.getY();
        double sdz = to.getZ() - from.getZ();
        double dist = Math.sqrt(sdx * sdx + sdy * sdy + sdz * sdz);
        if (dist < 0.01)
            return true;
        int steps = (int) Math.ceil(dist * 2);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double cx = from.getX() + sdx * t, cy = from.getY() + sdy * t, cz = from.getZ() + sdz * t;
            if (!isColumnClear(data, cx, cy, cz, height))
                return false;
        }
        return true;
    }

    /**
     * Checks ceil(height) blocks upward from the sample's block, so 1.8 checks 2 blocks and 0.6
     * checks 1. Solid panes and iron bars do not block.
     */
    private boolean isColumnClear(PlayerData data, double x, double y, double z, double height) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        for (int h = 0; h < Math.ceil(height); h++) {
            Material mat = data.getWorldSnapshot().getMaterial(bx, by + h, bz);
            if (mat.isSolid()) {
                String name = mat.name();
                if (!name.contains("PANE") && !name.contains("IRON_BARS"))
                    return false;
            }
        }
        return true;
    }

    /**
     * A jump start returns 0.42 plus 0.1 per Jump Boost level, so Jump Boost II gives 0.62.
     * Otherwise levitation or gravity decay gives the next Y, and clamps for slow falling,
     * liquids, honey, the lowest value and ground contact follow in that order.
     */
    private double predictVerticalVelocity(double velocityY, PlayerData data, Player player,
            EnumSet envTags) {
        if (data.isOnGround() && velocityY > 0.1) {
            return 0.42 + getPotionAmplifierLevel(player, PotionEffectType.JUMP_BOOST) * 0.1;
        }

        double nextY;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            nextY = PhysicsUtil.smoothSpeed(velocityY,
                    player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());
        } else {
            double gravity = 0.08;
            // Slow falling lowers gravity to 0.01 only when not rising.
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && velocityY <= 0) {
                gravity = 0.01;
            }
            nextY = PhysicsUtil.applyDecay(velocityY, player.hasGravity(), gravity);
        }

        boolean slowFall = player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        // Honey is looked up around the player's current location, not the from location passed to
        // simulate.
        boolean inHoney = isInHoneyAround(player, data, player.getLocation());

        if (slowFall)
            nextY = Math.max(nextY, -0.04);

        // Liquid damping comes after gravity: lava halves the value and water keeps 80%.
        if (envTags.contains(EnvTag.LIQUID)) {
            if (envTags.contains(EnvTag.LAVA)) {
                nextY *= 0.5;
            } else {
                nextY *= 0.8;
            }
        }

        if (inHoney && nextY < -0.05)
            nextY = -0.05;
        else if (slowFall && nextY < -0.04)
            nextY = -0.04;
        if (nextY < -3.92)
            nextY = -3.92;

        // On ground a negative prediction becomes 0.
        if (data.isOnGround() && nextY < 0)
            nextY = 0;
        return nextY;
    }

    /**
     * Checks the eight horizontal neighbours at half a block below the location; the block
     * straight below is skipped.
     */
    private boolean isInHoneyAround(Player player, PlayerData data, Location loc) {
        int x = loc.getBlockX(), y = (int) Math.floor(loc.getY() - 0.5), z = loc.getBlockZ();
        WorldBlockAccess snap = data.getWorldSnapshot();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oz == 0)
                    continue;
                if (snap.getMaterial(x + ox, y, z + oz) == Material.HONEY_BLOCK)
                    return true;
            }
        }
        return false;
    }

    /**
     * On ground this returns the argument times the float 0.91, which widens to about
     * 0.9100000262; in air it returns 0.91 regardless of the argument.
     */
    private double applyAirDrag(double valY, boolean onGround) {
        if (onGround)
            return valY * 0.91f;
        return 0.91f;
    }

    /**
     * Reliability starts at 1.0, loses fixed amounts for an unloaded world, ping, jitter, TPS and
     * risky tags, and is clamped to [0.25, 1]. Its shortfall weights several of the additive
     * allowances. The sum is then multiplied by the latency factor and capped.
     */
    private double getMoveTolerance(PlayerData data, EnumSet envTags, Player player,
            Location from, Location to, double dy,
            PredictionResult prediction, boolean jumpState,
            int velocityExemption, int collisionExemption) {
        double reliability = 1.0;

        if (data.getWorldSnapshot() == null || !data.getWorldSnapshot().isWorldLoaded())
            reliability -= 0.25;
        if (data.getPingEstimate() > 150)
            reliability -= 0.12;
        else if (data.getPingEstimate() > 100)
            reliability -= 0.06;
        if (data.getPingJitter() > 70.0)
            reliability -= 0.12;
        else if (data.getPingJitter() > 45.0)
            reliability -= 0.06;
        if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getCurrentTps() < 18.5)
            reliability -= 0.10;
        else if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getCurrentTps() < 19.5)
            reliability -= 0.04;
        if (envTags.contains(EnvTag.GHOST_BLOCK_RISK))
            reliability -= 0.15;
        if (envTags.contains(EnvTag.BLOCK_CHANGE))
            reliability -= 0.08;
        if (envTags.contains(EnvTag.TELEPORT))
            reliability -= 0.18;
        if (envTags.contains(EnvTag.VELOCITY))
            reliability -= 0.10;

        reliability = Math.max(0.25, Math.min(1.0, reliability));
        double reliabilityPenalty = 1.0 - reliability;

        // Full reliability and a ping of 40 give the 0.018 floor; each millisecond of ping above
        // 40 adds 0.0016.
        double tol = 0.018 + (reliabilityPenalty * 0.055);
        tol += Math.max(0.0, (data.getPingEstimate() - 40) * 0.0016);

        // Stable, untrusted connections get a tighter ceiling. For example, ping 140 and jitter 10
        // give reliability 0.94, and a tol of about 0.181 drops to 0.028 + 0.12 = 0.148.
        if (!data.isTrusted() && data.getPingJitter() < 18.0 && reliability > 0.80) {
            tol = Math.min(tol, 0.028 + Math.max(0.0, (data.getPingEstimate() - 40) * 0.0012));
        }

        if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getCurrentTps() < 19.0) {
            tol += 0.04 * reliabilityPenalty;
        }

        // Recent ground contact or damage adds 0.10 for trusted players and 0.004 otherwise, times
        // 0.5 to 0.875 depending on reliability.
        if (data.getConsecutiveGroundTicks() < 5 ||
                (data.getTicksSinceDamage() > 0 && data.getTicksSinceDamage() < 10)) {

            double airTol = data.isTrusted() ? 0.10 : 0.004;
            tol += airTol * (0.5 + 0.5 * reliabilityPenalty);
        }
        if (envTags.contains(EnvTag.SPRINT_JUMP))
            tol += 0.04;
        if (data.getConsecutiveAirTicks() < 3)
            tol += data.isTrusted() ? 0.04 : 0.001;
        if (envTags.contains(EnvTag.ICE))
            tol += 0.04;
        if (envTags.contains(EnvTag.SLIME))
            tol += 0.07;
        // The velocity allowance shrinks as its counter grows: up to 2 gives 0.12, 3 gives 0.06, 4
        // gives 0.03 and 5 or more gives 0. It is weighted by 0.6 plus 0.4 times the reliability
        // shortfall.
        if (envTags.contains(EnvTag.VELOCITY)) {
            double velocityTolerance = 0.12;
            if (velocityExemption >= 5) {
                velocityTolerance = 0.0;
            } else if (velocityExemption >= 4) {
                velocityTolerance = 0.03;
            } else if (velocityExemption >= 3) {
                velocityTolerance = 0.06;
            }
            tol += velocityTolerance * (0.6 + 0.4 * reliabilityPenalty);
        }
        if (envTags.contains(EnvTag.BLOCK_CHANGE))
            tol += 0.05;
        if (envTags.contains(EnvTag.GHOST_BLOCK_RISK))
            tol += 0.08;
        // These metrics come from the collision step in simulate earlier in the same call.
        if (envTags.contains(EnvTag.NEAR_EDGE) || data.getMetric("SimCollisionHorizontal") > 0.5)
            tol += 0.03;
        if (envTags.contains(EnvTag.LANDING) || data.getMetric("SimCollisionStep") > 0.5)
            tol += 0.04;
        if (data.getMetric("SimCollisionHead") > 0.5)
            tol += 0.03;
        // Entity-collision allowance: up to 2 ticks gives 0.09, 3 gives 0.04, 4 gives 0.015, and
        // more gives 0.
        if (envTags.contains(EnvTag.ENTITY_COLLISION)) {
            double collisionTolerance = 0.09;
            if (collisionExemption <= 2) {
                collisionTolerance = 0.09;
            } else if (collisionExemption == 3) {
                collisionTolerance = 0.04;
            } else if (collisionExemption == 4) {
                collisionTolerance = 0.015;
            } else {
                collisionTolerance = 0.0;
            }
            tol += collisionTolerance;
        }
        if (envTags.contains(EnvTag.TELEPORT))
            tol += 0.10;
        if (envTags.contains(EnvTag.LOW_TPS))
            tol += 0.05;
        if (envTags.contains(EnvTag.PING_JITTER))
            tol += 0.04;

        if (isOnStepBlock(data, from)) {
            tol += data.isTrusted() ? 0.10 : 0.018;
        }
        // The jump allowance follows the arc count: up to 2 gives 0.14, 3 gives 0.07, 4 gives 0.03
        // and 5 or more gives 0.
        if (jumpState) {
            int jumpExemptionCount = data.getJumpArcCount();

            double jumpTolerance = 0.14;
            if (jumpExemptionCount >= 5) {
                jumpTolerance = 0.0;
            } else if (jumpExemptionCount >= 4) {
                jumpTolerance = 0.03;
            } else if (jumpExemptionCount >= 3) {
                jumpTolerance = 0.07;
            }
            tol += jumpTolerance;
        }

        // Predictor uncertainty is weighted 0.55 to 0.775, and a decay rate below 1 adds up to
        // 0.08.
        tol += prediction.uncertainty * (0.55 + 0.45 * reliabilityPenalty);
        tol += (1.0 - data.getDecayRate()) * 0.08;
        // The latency factor is applied before the caps, so the caps below are the final bound.
        tol *= plugin.getLatencyFactor(player);

        data.setMetric("SimReliability", reliability);

        // Trusted players are capped at 0.38; untrusted ones at 0.18 when reliability is above
        // 0.85 and 0.24 otherwise, and at 0.16 when it is above 0.90.
        double cap = data.isTrusted() ? 0.38 : (reliability > 0.85 ? 0.18 : 0.24);
        if (tol > cap)
            tol = cap;
        if (reliability > 0.90 && !data.isTrusted())
            tol = Math.min(tol, 0.16);

        return tol;
    }

    /**
     * Samples the block under the centre and under the four corners at ±0.3. At x 10.8 the corners
     * fall in blocks 10 and 11, so a neighbouring block's friction can win.
     */
    private double getMaxSupportFriction(PlayerData data, Location loc) {
        double result = PhysicsUtil.getBlockFriction(
                data.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ()).name());
        double[] offsets = { -0.30f, 0.30f };
        int y = loc.getBlockY() - 1;
        for (double ox : offsets) {
            for (double oz : offsets) {
                int x = (int) Math.floor(loc.getX() + ox);
                int z = (int) Math.floor(loc.getZ() + oz);
                result = Math.max(result, PhysicsUtil.getBlockFriction(
                        data.getWorldSnapshot().getMaterial(x, y, z).name()));
            }
        }
        return result;
    }

    /**
     * Looks at the block at the location and the one below it, matching name substrings for slabs,
     * stairs, carpets, paths and farmland.
     */
    private boolean isOnStepBlock(PlayerData data, Location loc) {
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        for (int dy = -1; dy <= 0; dy++) {
            Material m = data.getWorldSnapshot().getMaterial(x, y + dy, z);
            String name = m.name();
            if (name.contains("SLAB") || name.contains("STAIRS") || name.contains("STEP")
                    || name.contains("CARPET") || name.contains("PATH") || name.contains("FARMLAND"))
                return true;
        }
        return false;
    }

    /**
     * Null locations or worlds give AIR. A location in another world repoints the snapshot's world
     * id before the lookup, which changes shared snapshot state.
     */
    private Material getMaterialAt(PlayerData data, Location loc) {
        if (loc == null || loc.getWorld() == null)
            return Material.AIR;
        if (!loc.getWorld().getUID().equals(data.getWorldSnapshot().getWorldId())) {
            data.getWorldSnapshot().setWorldId(loc.getWorld().getUID());
        }
        return data.getWorldSnapshot().getMaterial(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    private double getPotionMultiplier(Player player, PotionEffectType type, double perAmplifier) {
        if (!player.hasPotionEffect(type))
            return 1.0;
        org.bukkit.potion.PotionEffect pe = player.getPotionEffect(type);
        if (pe == null)
            return 1.0;
        return 1.0 + ((pe.getAmplifier() + 1) * perAmplifier);
    }

    /**
     * Returns the smallest distance over candidate target positions: those interpolated by the
     * attacker's ping and those predicted by the entity tracker from the attacker's tick latency.
     * When targetData is null or no candidate exists, the current location is used. attackerData
     * is read whenever targetData is present.
     */
    public static double getAimDistance(Player player, Entity target, int attackerPing,
            PlayerData attackerData, PlayerData targetData) {
        Vector origin = player.getEyeLocation().toVector();
        Vector dir = player.getEyeLocation().getDirection();
        if (targetData != null) {
            double best = Double.MAX_VALUE;
            List<Location> interpHitboxes = targetData.getInterpolatedPositions(attackerData.getPingEstimate());
            if (!interpHitboxes.isEmpty()) {
                for (Location loc : interpHitboxes) {
                    BoundingBox b = getEntityHitbox(target, loc);
                    double rayDist = rayHitDistance(b, origin, dir);
                    double surfDist = distanceToBox(origin, b);
                    // The ray entry distance is used when the ray hits within 6 blocks; otherwise
                    // the eye-to-box surface distance is used. An eye inside the box gives 0.
                    double d = (rayDist < 0 || rayDist >= 6.0) ? surfDist : rayDist;
                    if (d < best) {
                        best = d;
                    }
                }
            }
            List<Location> samples = targetData.getEntityTracker().predictLocations(
                    target.getEntityId(), target.getWorld(), attackerData.getTickLatency(), System.currentTimeMillis());
            if (!samples.isEmpty()) {
                for (Location loc : samples) {
                    BoundingBox b = getEntityHitbox(target, loc);
                    double rayDist = rayHitDistance(b, origin, dir);
                    double surfDist = distanceToBox(origin, b);
                    double d = (rayDist < 0 || rayDist >= 6.0) ? surfDist : rayDist;
                    if (d < best) {
                        best = d;
                    }
                }
            }
            if (best != Double.MAX_VALUE)
                return best;
        }
        BoundingBox box = getEntityHitbox(target, target.getLocation());
        double rayDist = rayHitDistance(box, origin, dir);
        return (rayDist >= 0 && rayDist < 6.0) ? rayDist : distanceToBox(origin, box);
    }

    // Slab test; returns the entry distance along the ray, or -1 when the ray misses the box.
    private static double rayHitDistance(BoundingBox b, Vector origin, Vector dir) {
        // Near-zero direction components become ±1e8 instead of dividing by zero, so axis-parallel
        // rays still work with the slab test.
        double invX = safeInverse(dir.getX());
        double invY = safeInverse(dir.getY());
        double invZ = safeInverse(dir.getZ());

        double t1 = (b.getMinX() - origin.getX()) * invX;
        double t2 = (b.getMaxX() - origin.getX()) * invX;
        double tmin = Math.min(t1, t2);
        double tmax = Math.max(t1, t2);

        t1 = (b.getMinY() - origin.getY()) * invY;
        t2 = (b.getMaxY() - origin.getY()) * invY;
        tmin = Math.max(tmin, Math.min(t1, t2));
        tmax = Math.min(tmax, Math.max(t1, t2));
        // When the X and Y intervals do not overlap, the ray misses the box and the Z axis is not
        // tested.
        if (tmin > tmax)
            return -1.0;

        t1 = (b.getMinZ() - origin.getZ()) * invZ;
        t2 = (b.getMaxZ() - origin.getZ()) * invZ;
        tmin = Math.max(tmin, Math.min(t1, t2));
        tmax = Math.min(tmax, Math.max(t1, t2));
        if (tmin > tmax)
            return -1.0;

        // A box wholly behind the eye returns -1; an eye inside the box gets a negative tmin,
        // which is raised to 0.
        if (tmax < 0.0)
            return -1.0;
        return Math.max(0.0, tmin);
    }

    private static double safeInverse(double val) {
        if (Math.abs(val) < 1e-8) {
            return val < 0.0 ? -1e8 : 1e8;
        }
        return 1.0 / val;
    }

    /**
     * Returns true when the closest surface distance over candidate positions is above 3.15 plus a
     * ping margin and a movement bonus, and the attacker is untrusted with no violations. A
     * teleporting target is never treated as obstructed.
     */
    public static boolean isAimObstructed(Player player, Entity target,
            PlayerData attackerData, PlayerData targetData) {
        if (targetData != null && targetData.isTeleporting())
            return false;
        Vector origin = player.getEyeLocation().toVector();
        double best = Double.MAX_VALUE;

        if (targetData != null) {
            // The current location stands in only when no interpolated positions exist; tracker
            // predictions are always added when targetData is present.
            List<Location> interp = targetData.getInterpolatedPositions(attackerData.getPingEstimate());
            if (!interp.isEmpty()) {
                for (Location loc : interp) {
                    double d = distanceToBox(origin, getEntityHitbox(target, loc));
                    if (d < best)
                        best = d;
                }
            } else {
                best = distanceToBox(origin, getEntityHitbox(target, target.getLocation()));
            }

            List<Location> hist = targetData.getEntityTracker().predictLocations(
                    target.getEntityId(), target.getWorld(), attackerData.getTickLatency(), System.currentTimeMillis());
            for (Location loc : hist) {
                double d = distanceToBox(origin, getEntityHitbox(target, loc));
                if (d < best)
                    best = d;
            }
        } else {
            best = distanceToBox(origin, getEntityHitbox(target, target.getLocation()));
        }

        // The ping margin is ping / 2200, capped at 0.25; a ping of 220 gives 0.1.
        double margin = Math.min(attackerData.getPingEstimate() / 2200.0, 0.25);
        Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0.0);
        double approachBonus = 0.0;
        if (toTarget.lengthSquared() > 1.0e-6) {
            Vector relVel = target.getVelocity().clone().subtract(player.getVelocity()).setY(0.0);
            // Positive when the target's velocity relative to the attacker points away from the
            // attacker horizontally. For example, 0.2 at ping 100 gives a factor of 1.5 and a
            // bonus of 0.3, capped at 0.40.
            double approach = relVel.dot(toTarget.normalize());
            if (approach > 0.0) {
                double pingFactor = 1.0 + Math.min(4.0, attackerData.getPingEstimate() / 50.0) * 0.25;
                approachBonus = Math.min(0.40, approach * pingFactor);
            }
        }

        return best > (margin + 3.15 + approachBonus) && !attackerData.isTrusted() && !attackerData.hasViolations();
    }

    /**
     * Untrusted attackers get 0. Trusted ones get 0.035 plus 0.012 per 100 ms of ping above 110,
     * plus 0.15 times any speed penalty above 0.2, capped at 0.12. For example, ping 210 gives
     * 0.047.
     */
    public static double getAimMargin(Player player, Entity target, PlayerData attackerData) {
        if (!attackerData.isTrusted())
            return 0.0;
        double margin = 0.035;
        if (attackerData.getPingEstimate() > 110) {
            margin += (attackerData.getPingEstimate() - 110) / 1000.0 * 0.12;
        }
        double speedPenalty;
        if ((speedPenalty = attackerData.getSpeedPenalty()) > 0.2) {
            margin += (speedPenalty - 0.2) * 0.15;
        }
        return Math.min(0.12, margin);
    }

    /**
     * Per axis the gap is zero when the point lies within the box's range. A point 1 past the box
     * on x and 0.5 above it on y is √1.25 away.
     */
    private static double distanceToBox(Vector v, BoundingBox box) {
        double dx = Math.max(0, Math.max(box.getMinX() - v.getX(), v.getX() - box.getMaxX()));
        double dy = Math.max(0, Math.max(box.getMinY() - v.getY(), v.getY() - box.getMaxY()));
        double dz = Math.max(0, Math.max(box.getMinZ() - v.getZ(), v.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the effect level, amplifier plus 1, or 0 without the effect.
     */
    private static int getPotionAmplifierLevel(Player player, PotionEffectType type) {
        if (!player.hasPotionEffect(type))
            return 0;
        org.bukkit.potion.PotionEffect eff = player.getPotionEffect(type);
        return eff.getAmplifier() + 1;
    }

    /**
     * Non-living entities use 0.6 by 1.8. Living ones take the live box size, then players use
     * fixed sizes and several types are overridden. The box is placed with its base at loc and
     * padded by 0.1 on every side. For example, a standing player at (0, 64, 0) spans -0.4 to 0.4
     * and 63.9 to 65.9.
     */
    private static BoundingBox getEntityHitbox(Entity e, Location loc) {
        double width = 0.6;
        double height = 1.8;

        if (e instanceof LivingEntity) {
            BoundingBox live = e.getBoundingBox();
            width = live.getWidthX();
            height = live.getHeight();

            if (e.getType() == EntityType.PLAYER) {
                width = 0.6;
                height = 1.8;
                if (e instanceof Player && ((Player) e).isSneaking())
                    height = 1.5;
            }

            switch (e.getType()) {
                case ENDER_DRAGON:
                    width = 16;
                    height = 8;
                    break;
                case WITHER:
                    width = 0.9;
                    height = 3.5;
                    break;
                case IRON_GOLEM:
                    width = 1.4;
                    height = 2.7;
                    break;
                case WARDEN:
                    width = 0.9;
                    height = 2.9;
                    break;
                case GHAST:
                    width = 4;
                    height = 4;
                    break;
                case SPIDER:
                case CAVE_SPIDER:
                    width = 1.4;
                    height = 0.9;
                    break;
                case SLIME:
                case MAGMA_CUBE:
                    // Both width and height scale linearly with the slime's size; non-Slime
                    // instances use size 1.
                    int size = (e instanceof Slime) ? ((Slime) e).getSize() : 1;
                    width = 0.51000005 * size;
                    height = 0.51000005 * size;
                    break;
                default:
                    break;
            }
        }

        return new BoundingBox(
                loc.getX() - width / 2 - 0.1, loc.getY() - 0.1, loc.getZ() - width / 2 - 0.1,
                loc.getX() + width / 2 + 0.1, loc.getY() + height + 0.1, loc.getZ() + width / 2 + 0.1);
    }

    /**
     * Returns a fixed value per listed type, and 0 for null or any type not listed.
     */
    public static double getEntityRadius(EntityType type) {
        if (type == null)
            return 0;
        if (type == EntityType.ENDER_DRAGON || type == EntityType.WITHER)
            return 2.5;
        if (type == EntityType.ELDER_GUARDIAN)
            return 2.20;
        if (type == EntityType.ENDERMAN || type == EntityType.SHULKER || type == EntityType.VEX)
            return 2.0;
        if (type == EntityType.PHANTOM || type == EntityType.GHAST)
            return 2.2;
        if (type == EntityType.SPIDER || type == EntityType.CAVE_SPIDER)
            return 2.6;
        if (type == EntityType.SILVERFISH || type == EntityType.BEE)
            return 2.1;
        if (type == EntityType.SLIME)
            return 1.5;
        if (type == EntityType.MAGMA_CUBE)
            return 1.5;
        if (type == EntityType.ZOMBIE || type == EntityType.SKELETON || type == EntityType.CREEPER)
            return 1.6;
        if (type == EntityType.IRON_GOLEM)
            return 2.0;
        return 0;
    }

    /**
     * Set by collectEnvTags and the collision step in simulate, then read by the speed, strafe,
     * jump, vertical and tolerance logic, and passed to MovementPredictor.predict as well.
     */
    public enum EnvTag {
        ICE, SOUL_SAND, HONEY, SLIME, LIQUID, LAVA, WEB, LADDER, HEAD_HIT, VELOCITY, SPRINT_JUMP,
        SNEAKING, USING_ITEM, BLOCK_CHANGE, GHOST_BLOCK_RISK, CLIMBABLE, BUBBLE_COLUMN, POWDER_SNOW,
        PISTON, FENCE_LIKE, NEAR_EDGE, LANDING, ENTITY_COLLISION, TELEPORT, LOW_TPS, PING_JITTER
    }
}
