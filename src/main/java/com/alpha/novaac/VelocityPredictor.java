/*
 * Predicts each player's next velocity from their previous one and reports how far the observed
 * move deviates, keeping one VelocityState per UUID between calls. predictVelocity takes the
 * observed velocity from from and to, updates the air and ground counters, and asks
 * applyMovementPhysics for an expected vector. That vector is built from stored velocity,
 * friction, input acceleration, jumps, gravity, potions, climbing and gliding. The deviation feeds
 * a hover check. Only after the prediction is the current velocity and ground flag stored, so each
 * call's prediction always uses the previous call's motion.
 */
package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Predicts expected velocity based on movement physics.
 * Tracks state like airTicks, lastVelocity, and peakY.
 */
public class VelocityPredictor {
    private static final ConcurrentHashMap<UUID, VelocityState> statesByPlayer = new ConcurrentHashMap<>();

    public static VelocityResult predictVelocity(Player player, PlayerData data, Location from, Location to, double horizontalSpeed) {
        if (player == null || data == null || from == null || to == null) {
            // Null input returns a zero result and leaves any stored state untouched.
            return new VelocityResult(new Vector(0, 0, 0), 0.0, 0.0, 0.0, false);
        }

        UUID uuid = player.getUniqueId();
        VelocityState state = statesByPlayer.computeIfAbsent(uuid, k -> new VelocityState());

        Vector currentVel = new Vector(
            to.getX() - from.getX(),
            to.getY() - from.getY(),
            to.getZ() - from.getZ()
        );

        boolean nowOnGround = CollisionUtil.isStandingOn(data.getWorldSnapshot(), to.getX(), to.getY(), to.getZ()) || data.isOnGround();
        boolean climbable = isNearClimbable(data, from) || isNearClimbable(data, to);

        // Ground and air tick counters reset each other, and landing clears the hover streak.
        if (nowOnGround) {
            state.groundTicks++;
            state.airTicks = 0;
            state.suspiciousTicks = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }

        // Friction uses the ground flag from the previous call, which is overwritten only later,
        // and the block below `from`.
        double friction = getGroundFriction(data, from, state.onGround);
        Vector expectedVel = applyMovementPhysics(player, data, state, currentVel, friction, nowOnGround, climbable);

        Vector delta = currentVel.clone().subtract(expectedVel);
        double deviation = delta.length();
        double horizontalDev = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        double verticalDev = Math.abs(delta.getY());

        // Reduce deviation for climbable blocks (more permissive)
        if (climbable) {
            // Example: a horizontal deviation of 0.05 and a vertical deviation of 0.02 near a
            // ladder become 0.03 and 0, so the deviation is 0.03.
            horizontalDev = Math.max(0.0, horizontalDev - 0.02);
            verticalDev = Math.max(0.0, verticalDev - 0.03);
            deviation = Math.sqrt(horizontalDev * horizontalDev + verticalDev * verticalDev);
        }

        boolean suspicious = false;
        // While airborne, the streak only grows when the vertical deviation exceeds 0.08 after
        // more than two air ticks. Otherwise it holds its value until the player lands.
        if (!nowOnGround && verticalDev > 0.08 && state.airTicks > 2 && !climbable) {
            state.suspiciousTicks++;
        } else if (nowOnGround) {
            state.suspiciousTicks = 0;
        }

        // The streak first grows at airTicks 3, so with consecutive qualifying ticks the earliest
        // flag comes on the fourth airborne tick. The flag also needs near-zero horizontal speed
        // and none of the teleport, gliding, vehicle or climbable exemptions.
        if (horizontalSpeed <= 0.008 && state.airTicks > 2 && state.suspiciousTicks >= 2 && !data.hasRecentTeleport()
                && !data.isTeleporting() && !player.isGliding() && !player.isInsideVehicle() && !climbable) {
            suspicious = true;
        }

        // Storing must come after the prediction; otherwise applyMovementPhysics would compare the
        // move against itself.
        state.lastVelocity = currentVel.clone();
        state.onGround = nowOnGround;
        state.lastUpdate = System.currentTimeMillis();

        // peakY only records vertical speeds above 0.3 and is never lowered here.
        if (currentVel.getY() > 0.3) {
            state.peakY = currentVel.getY();
        }

        return new VelocityResult(expectedVel, deviation, horizontalDev, verticalDev, suspicious);
    }

    /**
     * Applies vanilla-like movement physics to the last tick's velocity to predict this tick's velocity.
     */
    private static Vector applyMovementPhysics(Player player, PlayerData data, VelocityState state, Vector movement,
            double friction, boolean onGround, boolean climbable) {
        double motionX = state.lastVelocity.getX();
        double motionY = state.lastVelocity.getY();
        double motionZ = state.lastVelocity.getZ();
        double predictedX;
        double predictedZ;
        // The horizontal decay follows the previous tick's ground flag. The constant is 0.91F
        // widened to a double.
        if (state.onGround) {
            double drag = friction * 0.9100000262260437;
            predictedX = motionX * drag;
            predictedZ = motionZ * drag;
        } else {
            predictedX = motionX * 0.9100000262260437;
            predictedZ = motionZ * 0.9100000262260437;
        }
        double baseSpeed = 0.1;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2F) {
            // Example: a walk speed of 0.4 doubles the base speed to 0.2.
            baseSpeed = 0.1 * (walkSpeed / 0.2F);
        }
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            baseSpeed *= 1.0 + 0.2 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            baseSpeed *= Math.max(0.0, 1.0 - 0.15 * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1));
        }
        boolean sprinting = player.isSprinting();
        double moveSpeed = state.onGround ? PhysicsUtil.getFrictionFactor(baseSpeed, friction, sprinting) : PhysicsUtil.getMoveSpeedFactor(sprinting);
        if (player.isSneaking()) {
            moveSpeed *= 0.3;
        }
        double horizontal = Math.sqrt(movement.getX() * movement.getX() + movement.getZ() * movement.getZ());
        if (horizontal > 0.0001) {
            // Accelerate along the observed movement direction, never beyond the observed distance
            double inverse = 1.0 / horizontal;
            double directionX = movement.getX() * inverse;
            double directionZ = movement.getZ() * inverse;
            // Example: with a move speed of 0.13 and an observed distance of 0.05, the added
            // acceleration is only 0.0501.
            double acceleration = Math.min(moveSpeed, horizontal + 0.0001);
            predictedX += directionX * acceleration;
            predictedZ += directionZ * acceleration;
        }
        // Vertical handling uses the current tick's ground flag, unlike the horizontal decay
        // above.
        if (onGround) {
            if (motionY < 0.0) {
                motionY = 0.0;
            }
            // A rise of more than 0.35 counts as a jump. Each Jump Boost level adds 0.1, so Jump
            // Boost II gives 0.62. A sprint jump adds 0.2 along the facing yaw.
            if (movement.getY() > 0.35) {
                double jumpVelocity = 0.42;
                if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                    jumpVelocity = 0.42 + (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * 0.1;
                }
                motionY = jumpVelocity;
                if (sprinting) {
                    float yawRadians = player.getLocation().getYaw() * 0.017453292F;
                    predictedX -= Math.sin(yawRadians) * 0.2;
                    predictedZ += Math.cos(yawRadians) * 0.2;
                }
            }
        } else {
            boolean hasGravity = player.hasGravity();
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                // Levitation replaces gravity entirely, with the vertical speed produced by
                // PhysicsUtil.smoothSpeed from the amplifier.
                motionY = PhysicsUtil.smoothSpeed(motionY, player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier());
            } else {
                double gravity = 0.08;
                // Slow falling lowers gravity to 0.01 only once the motion is not rising. It then
                // limits descent to -0.04 either way.
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && motionY <= 0.0) {
                    gravity = 0.01;
                }
                motionY = PhysicsUtil.applyDecay(motionY, hasGravity, gravity);
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    motionY = Math.max(motionY, -0.04);
                }
            }
            if (motionY < -3.92) {
                motionY = -3.92;
            }
        }
        if (climbable) {
            // Near climbables, horizontal motion is held within ±0.15, descent within -0.15, and
            // sneaking stops any descent.
            predictedX = clamp(predictedX, -0.15, 0.15);
            predictedZ = clamp(predictedZ, -0.15, 0.15);
            if (motionY < -0.15) {
                motionY = -0.15;
            }
            if (player.isSneaking() && motionY < 0.0) {
                motionY = 0.0;
            }
        }
        if (player.isGliding()) {
            // Example: a pitch of -90, looking straight up, gives a lift of 0.5, adding 0.05
            // before the 0.98 damping. A pitch of 0 only damps the vertical motion.
            double lift = -Math.sin(Math.toRadians(player.getLocation().getPitch())) * 0.5;
            predictedX *= 0.99;
            predictedZ *= 0.99;
            motionY = (motionY + lift * 0.1) * 0.9800000190734863;
        }
        return new Vector(predictedX, motionY, predictedZ);
    }

    private static double getGroundFriction(PlayerData data, Location location, boolean onGround) {
        // Airborne players and unknown blocks fall back to the 0.6 default friction.
        if (!onGround) {
            return 0.6;
        }
        org.bukkit.Material blockMaterial = data.getWorldSnapshot().getMaterial(location.getBlockX(),
                location.getBlockY() - 1,
                location.getBlockZ());
        if (blockMaterial == null) {
            return 0.6;
        }
        return PhysicsUtil.getBlockFriction(blockMaterial.name());
    }

    /**
     * Checks the block at the feet and the one directly above it.
     */
    private static boolean isNearClimbable(PlayerData data, Location location) {
        org.bukkit.Material atFeet = data.getWorldSnapshot().getMaterial(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        org.bukkit.Material aboveHead = data.getWorldSnapshot().getMaterial(location.getBlockX(), location.getBlockY() + 1, location.getBlockZ());
        return isClimbableMaterial(atFeet) || isClimbableMaterial(aboveHead);
    }

    private static boolean isClimbableMaterial(org.bukkit.Material blockMaterial) {
        if (blockMaterial == null) {
            return false;
        }
        if (blockMaterial == org.bukkit.Material.LADDER ||
                blockMaterial == org.bukkit.Material.VINE ||
                blockMaterial == org.bukkit.Material.SCAFFOLDING) {
            return true;
        }
        String name = blockMaterial.name();
        // The VINE fragment already matches the two vine names before it, so any material whose
        // name contains VINE counts.
        return name.contains("TWISTING_VINES") || name.contains("WEEPING_VINES") ||
                name.contains("LADDER") || name.contains("VINE");
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void clearPlayer(UUID uuid) {
        statesByPlayer.remove(uuid);
    }
}
