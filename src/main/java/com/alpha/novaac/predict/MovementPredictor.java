/*
 * Estimates how far one move may stray from a simple motion model and returns the estimate as a
 * PredictionResult. predict adds uncertainty terms for pending velocity, teleports, ping, jitter,
 * server TPS, environment tags and nearby entities. It records a comma-separated reason for each
 * term and caps the sum at 0.65. It then picks a mode, predicts one motion value from the actual
 * speed, and builds per-direction extents from the same inputs. All the work is done in static
 * methods.
 */
package com.alpha.novaac.predict;

import com.alpha.novaac.DirectionalExtents;
import com.alpha.novaac.Main;
import com.alpha.novaac.MovementStateTracker;
import com.alpha.novaac.PacketIntervalTracker;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.PredictionResult;
import com.alpha.novaac.SimulationEngine;

import java.util.EnumSet;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class MovementPredictor {

    /**
     * The constructor stores nothing; predict and its helpers are static.
     */
    public MovementPredictor(Main main) {
    }

    public static PredictionResult predict(
        Main plugin,
        Player player,
        PlayerData data,
        Location from,
        Location to,
        EnumSet<SimulationEngine.EnvTag> envTags,
        double actualSpeedXZ
    ) {
        PredictionMode mode = choosePredictionMode(player, envTags);
        double uncertainty = 0.0;
        StringBuilder reason = new StringBuilder();

        if (data.getPendingMovement() != null || data.getTicksSinceVelocity() < 5) {
            // The term shrinks as the velocity ages: 2 ticks gives 0.08 + 3 * 0.015 = 0.125. Five
            // or more ticks, which can occur when only a pending movement triggers the branch,
            // gives just 0.08.
            uncertainty += 0.08 + (Math.max(0, 5 - Math.min(5, data.getTicksSinceVelocity())) * 0.015);
            appendReason(reason, "velocity");
        }
        if (!data.getPendingAttacks().isEmpty() || data.getTeleportTicks() > 0) {
            uncertainty += 0.35;
            appendReason(reason, "teleport");
        }
        if (data.getPing() > 45.0) {
            // Scales with ping and is capped at 0.10 from 90 ms upward; for example, 60 ms adds
            // 60/900 ≈ 0.067.
            uncertainty += Math.min(0.10, data.getPing() / 900.0);
            appendReason(reason, "ping-jitter");
        }
        double jitterPenalty = PacketIntervalTracker.getJitterPenalty(data);
        if (jitterPenalty > 0.0) {
            uncertainty += jitterPenalty;
            appendReason(reason, "sync-jitter");
        }
        if (envTags.contains(SimulationEngine.EnvTag.PING_JITTER)) {
            uncertainty += 0.035;
            appendReason(reason, "packet-jitter");
        }
        if (plugin.instance() != null && plugin.instance().getTps() < 19.2) {
            // Adds 0.035 for each tick below 20, so TPS 18 adds 0.07, and the 0.12 cap is reached
            // near TPS 16.57. A TPS between 19.2 and 20 adds nothing.
            uncertainty += Math.min(0.12, (20.0 - plugin.instance().getTps()) * 0.035);
            appendReason(reason, "tps");
        }
        if (envTags.contains(SimulationEngine.EnvTag.LOW_TPS)) {
            uncertainty += 0.04;
            appendReason(reason, "server-tick");
        }
        if (envTags.contains(SimulationEngine.EnvTag.WEB)) {
            uncertainty += 0.12;
            appendReason(reason, "web");
        }
        if (envTags.contains(SimulationEngine.EnvTag.LADDER) || envTags.contains(SimulationEngine.EnvTag.CLIMBABLE)) {
            uncertainty += 0.08;
            appendReason(reason, "climbable");
        }
        if (envTags.contains(SimulationEngine.EnvTag.HEAD_HIT)) {
            uncertainty += 0.06;
            appendReason(reason, "head-hit");
        }
        if (envTags.contains(SimulationEngine.EnvTag.SLIME)) {
            uncertainty += 0.12;
            appendReason(reason, "slime");
        }
        if (envTags.contains(SimulationEngine.EnvTag.ICE)) {
            uncertainty += 0.04;
            appendReason(reason, "ice");
        }
        if (envTags.contains(SimulationEngine.EnvTag.SPRINT_JUMP)) {
            uncertainty += 0.04;
            appendReason(reason, "sprint-jump");
        }
        if (envTags.contains(SimulationEngine.EnvTag.BLOCK_CHANGE)) {
            uncertainty += 0.06;
            appendReason(reason, "block-change");
        }
        if (envTags.contains(SimulationEngine.EnvTag.GHOST_BLOCK_RISK)) {
            uncertainty += 0.12;
            appendReason(reason, "ghost-block");
        }
        if (envTags.contains(SimulationEngine.EnvTag.BUBBLE_COLUMN)) {
            uncertainty += 0.14;
            appendReason(reason, "bubble-column");
        }
        if (envTags.contains(SimulationEngine.EnvTag.POWDER_SNOW)) {
            uncertainty += 0.10;
            appendReason(reason, "powder-snow");
        }
        if (envTags.contains(SimulationEngine.EnvTag.PISTON)) {
            uncertainty += 0.18;
            appendReason(reason, "piston");
        }
        if (envTags.contains(SimulationEngine.EnvTag.FENCE_LIKE) || envTags.contains(SimulationEngine.EnvTag.NEAR_EDGE)) {
            uncertainty += 0.05;
            appendReason(reason, "edge-collision");
        }
        if (envTags.contains(SimulationEngine.EnvTag.LANDING)) {
            uncertainty += 0.045;
            appendReason(reason, "landing");
        }
        if (envTags.contains(SimulationEngine.EnvTag.TELEPORT)) {
            uncertainty += 0.12;
            appendReason(reason, "teleport-window");
        }
        if (envTags.contains(SimulationEngine.EnvTag.ENTITY_COLLISION)) {
            uncertainty += 0.12;
            appendReason(reason, "entity-collision");
        }
        // Fires when either counter is below 3, that is, shortly after landing or shortly after
        // leaving the ground.
        if (data.getOnGroundTicks() < 3 || data.getOffGroundTicks() < 3) {
            uncertainty += 0.05;
            appendReason(reason, "ground-transition");
        }
        // Skipped when the tag has already added its term, so entity collision is charged and
        // named at most once. The direct probe adds 0.18, more than the tag's 0.12.
        if (!envTags.contains(SimulationEngine.EnvTag.ENTITY_COLLISION) && hasNearbyEntities(player)) {
            uncertainty += 0.18;
            appendReason(reason, "entity-collision");
        }

        double predictedXZ = predictNextMotion(mode, player, data, actualSpeedXZ, envTags);
        DirectionalExtents extents = buildUncertainty(envTags, data, from, to, predictedXZ);

        // Only the scalar uncertainty is capped here; the extents get their own cap in
        // buildUncertainty.
        return new PredictionResult(
            mode,
            Math.min(0.65, uncertainty),
            reason.toString(),
            predictedXZ,
            extents
        );
    }

    /**
     * The checks run in priority order: gliding beats liquid, and liquid beats vehicle, so a
     * gliding player in water still gets ELYTRA. LAVA is chosen only when the LIQUID tag is also
     * present.
     */
    private static PredictionMode choosePredictionMode(Player player, EnumSet<SimulationEngine.EnvTag> tags) {
        if (player.isGliding()) {
            return PredictionMode.ELYTRA;
        }
        if (tags.contains(SimulationEngine.EnvTag.LIQUID)) {
            return tags.contains(SimulationEngine.EnvTag.LAVA) ? PredictionMode.LAVA : PredictionMode.WATER;
        }
        if (player.isInsideVehicle()) {
            return PredictionMode.VEHICLE;
        }
        return PredictionMode.NORMAL;
    }

    private static double predictNextMotion(
        PredictionMode mode,
        Player player,
        PlayerData data,
        double actualSpeedXZ,
        EnumSet<SimulationEngine.EnvTag> tags
    ) {
        // Only WATER and LAVA have their own branch; NORMAL, ELYTRA and VEHICLE all use the
        // default formula.
        return switch (mode) {
            case WATER, LAVA -> {
                double buoyancy = mode == PredictionMode.LAVA ? 0.5 : 0.8;
                // Subtracts 0.02, then damps by 0.5 in lava or 0.8 in water. For example, an
                // actual 0.30 in water predicts 0.28 * 0.8 = 0.224, which is then clamped to the
                // range -0.50 to 0.45.
                double predicted = (actualSpeedXZ - 0.02) * buoyancy;
                if (player.isSprinting() && player.getLocation().getPitch() < -25.0f) {
                    predicted = Math.max(predicted, 0.04);
                }
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                    predicted += 0.02;
                }
                yield Math.max(-0.50, Math.min(0.45, predicted));
            }
            default -> {
                // Subtracts 0.08, then multiplies by 0.98 written out at float precision: an
                // actual 0.20 gives 0.12 * 0.98 ≈ 0.1176.
                double predicted = (actualSpeedXZ - 0.08) * 0.9800000190734863;
                if (data.rotationTracker() && actualSpeedXZ > 0.10) {
                    int amplifier = 0;
                    if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                        amplifier = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                    }
                    predicted = 0.42 + (amplifier * 0.1);
                }
                // The floors below run in order, and each one can only raise the value. The
                // head-hit cap runs last, so it overrides the bubble-column floor and brings any
                // positive value down to 0.
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    predicted = Math.max(predicted, -0.04);
                }
                if (tags.contains(SimulationEngine.EnvTag.BUBBLE_COLUMN)) {
                    predicted = Math.max(predicted, 0.08);
                }
                if (tags.contains(SimulationEngine.EnvTag.POWDER_SNOW)) {
                    predicted = Math.max(predicted, -0.08);
                }
                if (tags.contains(SimulationEngine.EnvTag.HEAD_HIT) && predicted > 0.0) {
                    predicted = Math.min(predicted, 0.0);
                }
                yield predicted;
            }
        };
    }

    private static DirectionalExtents buildUncertainty(
        EnumSet<SimulationEngine.EnvTag> tags,
        PlayerData data,
        Location from,
        Location to,
        double predictedXZ
    ) {
        DirectionalExtents extents = new DirectionalExtents();
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        if (data.getPendingMovement() != null || data.getTicksSinceVelocity() < 5) {
            extents.expandByDirection(dx, dz, 0.035);
            extents.posY += 0.035;
            extents.negY += 0.020;
        }
        if (tags.contains(SimulationEngine.EnvTag.ENTITY_COLLISION)) {
            extents.expandByDirection(dx, dz, 0.045);
            extents.posY += 0.020;
            extents.negY += 0.020;
        }
        if (!data.getPendingAttacks().isEmpty() || data.getTeleportTicks() > 0) {
            extents.expand(0.08, 0.08, 0.08);
        }
        if (tags.contains(SimulationEngine.EnvTag.LANDING)) {
            extents.posY += 0.030;
            extents.negY += 0.055;
            extents.expandAll(0.018);
        }
        // Ghost-block risk and block change are mutually exclusive here: when both tags are
        // present, only the larger ghost-block widening applies.
        if (tags.contains(SimulationEngine.EnvTag.GHOST_BLOCK_RISK)) {
            extents.expandAll(0.045);
            extents.posY += 0.040;
            extents.negY += 0.065;
        } else if (tags.contains(SimulationEngine.EnvTag.BLOCK_CHANGE)) {
            extents.expandAll(0.025);
            extents.negY += 0.030;
        }
        if (tags.contains(SimulationEngine.EnvTag.HEAD_HIT)) {
            extents.posY += 0.080;
        }
        if (tags.contains(SimulationEngine.EnvTag.SLIME) || tags.contains(SimulationEngine.EnvTag.BUBBLE_COLUMN)) {
            extents.posY += 0.090;
            extents.negY += 0.050;
        }
        if (tags.contains(SimulationEngine.EnvTag.WEB) || tags.contains(SimulationEngine.EnvTag.POWDER_SNOW)) {
            extents.expand(0.035, 0.070, 0.035);
        }
        if (tags.contains(SimulationEngine.EnvTag.LADDER) || tags.contains(SimulationEngine.EnvTag.CLIMBABLE)) {
            extents.posY += 0.040;
            extents.negY += 0.080;
        }
        if (tags.contains(SimulationEngine.EnvTag.ICE)
            || tags.contains(SimulationEngine.EnvTag.NEAR_EDGE)
            || tags.contains(SimulationEngine.EnvTag.FENCE_LIKE)) {
            extents.expandAll(0.025);
        }
        if (data.getPing() > 45.0) {
            extents.expand(0.015, 0.015, 0.015);
        }
        if (tags.contains(SimulationEngine.EnvTag.LOW_TPS)
            || tags.contains(SimulationEngine.EnvTag.PING_JITTER)) {
            extents.expand(0.020, 0.020, 0.020);
        }
        // The vertical delta is compared with predictedXZ to decide whether the extra 0.015 goes
        // upward or downward.
        if (dy > predictedXZ) {
            extents.posY += 0.015;
        } else {
            extents.negY += 0.015;
        }

        // The strafe bonus widens every direction. The environment bonus widens upward in full and
        // downward at 60%, so 0.05 gives +0.05 up and +0.03 down.
        double strafeUncertainty = MovementStateTracker.getStrafeSpeedBonus(data);
        double jumpUncertainty = MovementStateTracker.getEnvironmentBonus(data);
        if (strafeUncertainty > 0.0) {
            extents.expandAll(strafeUncertainty);
        }
        if (jumpUncertainty > 0.0) {
            extents.posY += jumpUncertainty;
            extents.negY += jumpUncertainty * 0.6;
        }

        // Runs after every addition, so the cap applies to the full total.
        extents.clampToMax(0.18);

        return extents;
    }

    private static boolean hasNearbyEntities(Player player) {
        try {
            // Uses a box extending 0.35 in each direction around the player. Any exception counts
            // as no entities, so a failed lookup adds no uncertainty.
            return !player.getNearbyEntities(0.35, 0.35, 0.35).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void appendReason(StringBuilder builder, String value) {
        // Commas go only between entries, so a single reason has none, and no reasons at all
        // leaves an empty string.
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(value);
    }

    /**
     * A move's simulation deviation, the part above the margin, and the movement EWMA at the time.
     */
    public static final class PredResult {
        /**
         * A shared all-zero instance returned by clean(), so moves that were not simulated
         * allocate nothing.
         */
        private static final PredResult CLEAN = new PredResult(0.0, 0.0, 0.0);

        public final double deviation;
        public final double error;
        public final double ewma;

        public PredResult(double deviation, double error, double ewma) {
            this.deviation = deviation;
            this.error = error;
            this.ewma = ewma;
        }

        /**
         * A move that was not simulated.
         */
        public static PredResult clean() {
            return CLEAN;
        }
    }

    public enum PredictionMode {
        NORMAL,
        WATER,
        LAVA,
        ELYTRA,
        VEHICLE
    }
}
