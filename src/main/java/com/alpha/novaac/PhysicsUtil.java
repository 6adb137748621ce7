/*
 * Holds movement physics constants and small pure helpers that turn a block type name, a speed and
 * a sprint flag into friction and speed factors. getBlockFriction maps a name to a friction value,
 * which getFrictionFactor can then turn into a speed factor. The remaining helpers apply smoothing
 * or decay to a single value. No method keeps state between calls.
 */
package com.alpha.novaac;

/**
 * Minecraft physics constants and utility methods.
 */
public final class PhysicsUtil {

    private PhysicsUtil() {}

    // === Gravity & Drag ===
    public static final double GRAVITY = 0.08;
    public static final double GRAVITY_FALL = 0.08;
    /**
     * These two are float literals widened to double, so they hold the nearest float value rather
     * than exactly 0.98 and 0.91; getFrictionFactor uses VERTICAL_DRAG in that form.
     */
    public static final double HORIZONTAL_DRAG = 0.98f;
    public static final double VERTICAL_DRAG = 0.91f;
    public static final double SLOW_FALL_GRAVITY = -0.08;

    public static final double WATER_SLOWDOWN = 0.8;
    public static final double HALF_SPEED = 0.5;
    public static final double WATER_DRAG = 0.09;
    public static final double SNEAK_SPEED_STEP = 0.01;
    public static final double SPRINT_MULTIPLIER = 1.17;
    public static final double AIR_SPEED = 0.02;
    public static final double SPRINT_AIR_SPEED = 0.025999998673796654;
    public static final double SWIM_SPEED = 0.28;
    public static final double BASE_SPEED = 0.2;
    public static final double SPEED_SCALE = 0.2857671997172534;
    public static final double SPEED_EPSILON = 0.008003278196411223;
    public static final double MAX_STEP_HEIGHT = 1.8;
    public static final double DRAG_DEFAULT = 0.6;
    public static final double LIQUID_SPEED = 0.3;
    public static final double SPRINT_BOOST = 1.3;
    public static final double CRAWL_SPEED = 0.1;
    public static final double FRICTION_FACTOR_NUMERATOR = 0.16277136;
    public static final double KNOCKBACK_FRICTION = 0.42;
    public static final double BOUNCE_FACTOR = 0.2;
    public static final double CLIMB_SPEED = 3.92;
    public static final double LEVITATION_DRAG = -0.04;
    public static final double STEP_ASSIST = 0.15;
    public static final double SLIME_DRAG = 0.15;
    public static final double JUMP_HEIGHT = 0.2;
    public static final double EDGE_MARGIN = 0.05;
    public static final double ATTACK_RANGE_SCALE = 1.25;
    public static final double AIR_FRICTION = 0.99;
    public static final double SNEAK_DRAG = 0.15;
    public static final double SWIM_DRAG = 0.15;
    public static final double MIN_SPEED = 0.1;
    public static final double RIPTIDE_SPEED = 0.15;
    public static final double HONEY_FRICTION_BASE = 0.4;
    public static final double MIN_VERTICAL_DRAG = -0.05;
    public static final double SOUL_SAND_FRICTION = 0.75;
    public static final double GROUND_FRICTION_BASE = 0.8;

    // === Block Friction ===
    public static final double PACKED_ICE_FRICTION = 0.98;
    /**
     * PACKED_ICE and ICE share 0.98, and DEFAULT, HONEY and SOUL friction all equal 0.6, so those
     * getBlockFriction branches give the same results.
     */
    public static final double ICE_FRICTION = 0.98;
    public static final double BLUE_ICE_FRICTION = 0.989;
    public static final double SLIME_FRICTION = 0.8;
    public static final double HONEY_FRICTION = 0.6;
    public static final double DEFAULT_FRICTION = 0.6;
    public static final double STEP_THRESHOLD = 0.51;
    public static final double SOUL_FRICTION = 0.6;
    public static final double HALF_STEP = 0.5;
    public static final double NO_DRAG = 0.0;
    public static final double AIR_SPEED_OFFSET = 0.7;
    public static final double NO_GRAVITY = 0.0;
    public static final double SPEED_BONUS = 0.02;
    public static final double SPEED_TOLERANCE_FACTOR = 0.9;
    public static final double VELOCITY_THRESHOLD = 0.03;
    public static final double NO_OFFSET = 0.0;
    public static final double HALF_BLOCK = 0.5;

    // === Movement ===
    public static final int LEVEL_HALF = 50;
    public static final int LEVEL_ONE = 100;
    public static final int LEVEL_TWO_ONE = 120;
    public static final int LEVEL_FIFTEEN = 150;
    public static final int LEVEL_THIRTY = 180;
    public static final int LEVEL_FORTY = 200;
    public static final int HISTORY_SIZE = 300;
    public static final int MAX_HISTORY = 400;
    public static final int MIN_SAMPLES = 35;
    public static final int SHORT_WINDOW = 45;
    public static final int MEDIUM_WINDOW = 70;
    public static final int WINDOW_SIZE = 150;
    public static final int SAMPLE_WINDOW = 200;

    /**
     * Get block friction factor for movement prediction.
     *
     * @param blockType Block type name
     * @return Friction multiplier
     */
    public static double getBlockFriction(String blockType) {
        // Matching is by substring and order matters: "BLUE_ICE" is tested before the plain "ICE"
        // check, which any name containing ICE would otherwise hit, and a name matching several
        // rules takes the first. Null or unmatched names give 0.6.
        if (blockType == null) return DEFAULT_FRICTION;
        if (blockType.contains("BLUE_ICE")) return BLUE_ICE_FRICTION;
        // Exact "ICE", PACKED_ICE and FROSTED_ICE names land here; the next branch catches every
        // other name that contains ICE.
        if (blockType.contains("PACKED_ICE") || blockType.contains("FROSTED_ICE") || blockType.equals("ICE")) return PACKED_ICE_FRICTION;
        if (blockType.contains("ICE")) return ICE_FRICTION;
        if (blockType.contains("SLIME")) return SLIME_FRICTION;
        if (blockType.contains("HONEY")) return HONEY_FRICTION;
        if (blockType.contains("SOUL_SAND") || blockType.contains("SOUL_SOIL")) return SOUL_FRICTION;
        return DEFAULT_FRICTION;
    }

    /**
     * Calculate friction factor for movement speed.
     * Scales inversely with the cube of the drag-adjusted friction.
     */
    public static double getFrictionFactor(double speed, double friction, boolean isSprinting) {
        // With friction 0.6, baseFriction is about 0.546 and its cube is about 0.16277, almost
        // exactly the numerator, so the factor stays close to speed. Ice at 0.98 gives a cube near
        // 0.709 and a factor near 0.23 × speed. A friction of 0 divides by zero and yields
        // Infinity, or NaN when speed is also 0.
        double baseFriction = friction * VERTICAL_DRAG;
        double factor = speed * (FRICTION_FACTOR_NUMERATOR / (baseFriction * baseFriction * baseFriction));
        if (isSprinting) {
            factor *= SPRINT_BOOST; // Sprint factor
        }
        return factor;
    }

    /**
     * Get air movement speed factor based on sprinting state.
     */
    public static double getMoveSpeedFactor(boolean isSprinting) {
        if (isSprinting) {
            return SPRINT_AIR_SPEED;
        }
        return AIR_SPEED;
    }

    /**
     * Calculate smoothed value using exponential moving average.
     */
    public static double smoothSpeed(double currentSpeed, int samplesProcessed) {
        // Moves currentSpeed 20% of the way toward (samplesProcessed + 1) × 0.05: a currentSpeed
        // of 0.1 with 3 samples targets 0.2 and returns 0.12.
        double sampleFactor = (double) (samplesProcessed + 1) * 0.05;
        double smoothingFactor = 0.2;
        return currentSpeed + (sampleFactor - currentSpeed) * smoothingFactor;
    }

    /**
     * Simulate velocity decay with drag.
     */
    public static double applyDecay(double velocity, boolean hasImpulse, double impulseAmount) {
        // The impulse is subtracted before drag, so drag scales both: velocity 1.0 with impulse
        // 0.08 gives 0.92 × 0.98 ≈ 0.9016. The multiplier is the float 0.98f widened to double.
        double updatedVelocity = velocity;
        if (hasImpulse) {
            updatedVelocity -= impulseAmount;
        }
        return updatedVelocity * 0.98f;
    }
}
