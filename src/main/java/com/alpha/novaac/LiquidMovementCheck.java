/*
 * Checks movement in water, lava and similar blocks by comparing each from/to move with a simple
 * gravity-and-drag model and with speed limits. Suspicious moves go to SimCorroborationBridge on
 * the LIQUID axis. checkLiquid samples liquid around the destination and updates per-player
 * LiquidMovementState held in a static map. It then scores several independent rules into one
 * violation total and a joined reason string, and reports only once a streak of flagged moves
 * builds up. The state carries predicted vertical speed, previous horizontal motion and three
 * error trackers between calls, so one player's moves are expected in order; removeState drops the
 * entry.
 */
package com.alpha.novaac;

import com.alpha.novaac.simulation.SimCorroborationBridge;
import com.alpha.novaac.simulation.SimCorroborationBridge.SimAxis;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class LiquidMovementCheck {

    private static final double SAMPLE_HALF_WIDTH = 0.299;

    // Vertical offsets (relative to the feet) at which the liquid is sampled
    private static final double[] SAMPLE_Y_OFFSETS = {-0.2, -0.05, 0.00, 0.6, 1.2, 1.7};

    // Centre plus the four corners of the player's hitbox
    private static final double[][] SAMPLE_XZ_OFFSETS = {
        {0.0, 0.0},
        {-0.299, -0.299}, {-0.299, 0.299},
        {0.299, -0.299}, {0.299, 0.299}
    };

    /**
     * Horizontal speed below which a move in liquid counts as nearly stationary for the sinking
     * rule.
     */
    private static final double MIN_COAST_SPEED = 0.02;

    /**
     * Largest vertical residual still treated as a correct prediction, and also the divergence
     * limit for the vertical and horizontal error trackers.
     */
    private static final double VERTICAL_TOLERANCE = 0.03;

    /**
     * Coasting excess per move, in blocks, tolerated before the no-decay-coasting rule applies.
     */
    private static final double DECAY_TOLERANCE = 0.015;

    /**
     * Minimum gap between increments of surfaceSpoofCount, so a burst of mismatched moves within
     * 150 ms adds only one.
     */
    private static final long SAMPLE_INTERVAL_MS = 150;

    /**
     * Stable moves needed before the prediction is trusted enough to flag, and the cap on
     * stableTicks that also scales report confidence.
     */
    private static final int MIN_STREAK = 4;
    private static final int MAX_DECAY_STREAK = 40;

    /**
     * Per-player state shared across calls; an entry stays until removeState is called.
     */
    private static final ConcurrentHashMap<UUID, LiquidMovementState> states = new ConcurrentHashMap<>();

    public static void checkLiquid(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        // A move across worlds is ignored and leaves the state untouched.
        if (!from.getWorld().equals(to.getWorld())) return;

        // Skips the move when block access reports a loaded world but the area around both
        // endpoint blocks is not loaded with margin.
        if (data.getWorldBlockAccess().isWorldLoaded() && !data.getWorldBlockAccess().isAreaLoadedWithMargin(
                from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) return;

        UUID uuid = player.getUniqueId();
        LiquidMovementState state = states.computeIfAbsent(uuid, k -> new LiquidMovementState());

        WorldBlockAccess wba = data.getWorldBlockAccess();

        // Riding clears all liquid state, so the first move after dismounting starts fresh.
        if (player.isInsideVehicle()) {
            resetState(state);
            return;
        }

        LiquidSampleStats sampleStats = sampleLiquid(wba, to);
        boolean inLiquid = sampleStats.liquidSamples > 0;
        boolean inLava = sampleStats.lavaSamples > 0;
        boolean inBubbleColumn = sampleStats.bubbleSamples > 0;

        // After leaving liquid, ticksInLiquid drops by one per move and the check keeps running
        // until it hits 0; with 3 ticks in water, the next two dry moves are checked and the third
        // resets.
        if (inLiquid) {
            state.ticksInLiquid++;
            state.wasInLiquid = true;
        } else if (state.wasInLiquid) {

            state.ticksInLiquid = Math.max(0, state.ticksInLiquid - 1);
            if (state.ticksInLiquid == 0) {
                state.wasInLiquid = false;
            }
        }

        if (!inLiquid && !state.wasInLiquid) {

            resetState(state);
            return;
        }

        if (isExempt(player, data)) {
            resetState(state);
            return;
        }

        // Any lava sample counts as reported, so the spoof counter below only grows when lava is
        // absent.
        boolean playerReportsLiquid = player.isSwimming() || player.isInWater() || inLava;

        // Mostly submerged according to the world, but the client does not report being in water
        if (sampleStats.liquidRatio >= 0.5 && !playerReportsLiquid) {

            long now = System.currentTimeMillis();
            if (now - state.lastSampleTime > SAMPLE_INTERVAL_MS) {
                state.surfaceSpoofCount++;
                state.lastSampleTime = now;
            }
        } else {
            // Each agreeing move lowers the count by one, so isolated mismatches fade out.
            state.surfaceSpoofCount = Math.max(0, state.surfaceSpoofCount - 1);
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double totalViolation = 0.0;
        String flagReason = null;

        // Drag multiplier per move: 0.8 in water-like blocks and 0.5 in lava.
        double drag = inLava ? 0.50 : 0.8;

        // The first move after a reset seeds the prediction with the observed motion instead of
        // zero.
        if (!state.initialized) {
            state.predictedDy = dy;
            state.prevDx = dx;
            state.prevDz = dz;
            state.initialized = true;
            state.stableTicks = 0;
        }

        // Predicted vertical motion: gravity then liquid drag
        double expectedDy = (state.predictedDy - 0.08) * drag;

        if (player.isSwimming() && player.isSprinting()) {
            expectedDy += 0.045;
        }

        expectedDy = Math.max(-0.7, Math.min(0.85, expectedDy));

        double dyResidual = dy - expectedDy;
        state.verticalError.addSample(dyResidual);

        boolean predictionStable = Math.abs(dyResidual) < VERTICAL_TOLERANCE;

        // A good prediction resyncs to the real dy and adds one stable tick; a miss keeps
        // following the model and removes two, so misses erode trust twice as fast as hits build
        // it.
        if (predictionStable) {
            state.predictedDy = dy;
            state.stableTicks = Math.min(MAX_DECAY_STREAK, state.stableTicks + 1);
        } else {
            state.predictedDy = expectedDy;
            state.stableTicks = Math.max(0, state.stableTicks - 2);
        }

        // The vertical and coasting rules and the anomaly test need at least four net stable
        // moves.
        boolean readyForDecay = state.stableTicks >= MIN_STREAK;

        // Both the smoothed error and this move's residual must exceed 0.02; a residual of 0.1
        // adds 0.24.
        if (readyForDecay && Math.abs(state.verticalError.getSmoothed()) > 0.02) {
            if (Math.abs(dyResidual) > 0.02) {
                totalViolation += Math.abs(dyResidual) * 2.4;
                flagReason = "vertical-predict-deviation";
            }
        }

        // A rise above 0.12 without swimming or Depth Strider adds 3 × dy, so a 0.2 rise adds 0.6,
        // which alone passes the 0.5 flag threshold.
        if (dy > 0.12 && !player.isSwimming() && !hasDepthStrider(player)) {
            totalViolation += dy * 3.0;
            flagReason = appendReason(flagReason, "invalid-rise");
        }

        // Needs liquid sampled at this very move and more than 5 ticks in liquid, with nearly no
        // horizontal motion and a fall faster than 0.1.
        if (inLiquid && horizontalSpeed < MIN_COAST_SPEED && dy < -0.1 && state.ticksInLiquid > 5) {
            totalViolation += Math.abs(dy) * 1.5;
            flagReason = appendReason(flagReason, "sinking-too-fast");
        }

        // With a limit of 0.15, a speed of 0.25 gives excess 0.1 and adds 0.25; the tracker
        // records only positive excess.
        double allowedSwim = allowedSwimSpeed(player, inLiquid, inLava);
        double horizontalViolation = horizontalSpeed - allowedSwim;
        state.horizontalError.addSample(Math.max(0.0, horizontalViolation));

        if (horizontalViolation > 0) {
            totalViolation += horizontalViolation * 2.5;
            flagReason = appendReason(flagReason, "overspeed");
        }

        // Horizontal motion should decay by the drag factor each move
        if (!inBubbleColumn && state.stableTicks > 0 && !data.isInLiquidOrAir()) {
            double expectedCoastX = state.prevDx * drag;
            double expectedCoastZ = state.prevDz * drag;
            double expectedCoastH = Math.sqrt(expectedCoastX * expectedCoastX
                    + expectedCoastZ * expectedCoastZ);

            double coastExcess = horizontalSpeed - expectedCoastH;
            state.coastDecayError.addSample(Math.max(0.0, coastExcess));

            if (readyForDecay && coastExcess > DECAY_TOLERANCE && state.coastDecayError.getSmoothed() > DECAY_TOLERANCE) {
                totalViolation += coastExcess * 2.2;
                flagReason = appendReason(flagReason, "no-decay-coasting");
            }

            // After a missed vertical prediction, the carried motion follows the drag model rather
            // than the observed move.
            state.prevDx = predictionStable ? dx : expectedCoastX;
            state.prevDz = predictionStable ? dz : expectedCoastZ;
        } else {
            state.prevDx = dx;
            state.prevDz = dz;
        }

        if (inLava && dy > 0.08) {
            totalViolation += dy * 3.0;
            flagReason = appendReason(flagReason, "lava-rise");
        }

        // Counts as near the surface when fewer than 45% of the 30 samples are liquid but at least
        // one is; 9 hits give 0.3.
        boolean nearSurface = sampleStats.liquidRatio > 0 && sampleStats.liquidRatio < 0.45;
        if (nearSurface && horizontalSpeed > 0.18 && !player.isSwimming()
                && Math.abs(dy) < 0.1) {
            // Speed above 0.15 is weighted 3, so 0.25 adds 0.3; a nearly flat move while surface
            // ground is reported adds a fixed 0.8.
            totalViolation += Math.max(0, horizontalSpeed - 0.15) * 3.0;
            flagReason = appendReason(flagReason, "surface-speed");

            if (data.hasSurfaceGround() && Math.abs(dy) < 0.05) {
                totalViolation += 0.8;
                flagReason = appendReason(flagReason, "surface-ground-spoof");
            }
        }

        // Short-term averages drifting away from the long-term trend
        boolean anomalyDetected = false;
        // Only the coasting divergence keeps its sign, so there only a smoothed excess above the
        // trend counts.
        if (readyForDecay) {
            double verticalDivergence = Math.abs(state.verticalError.getSmoothed()
                    - state.verticalError.getTrend());
            double horizDivergence = Math.abs(state.horizontalError.getSmoothed()
                    - state.horizontalError.getTrend());
            double coastDivergence = state.coastDecayError.getSmoothed()
                    - state.coastDecayError.getTrend();

            anomalyDetected = verticalDivergence > VERTICAL_TOLERANCE
                    || horizDivergence > VERTICAL_TOLERANCE
                    || coastDivergence > 0.02;
        }

        long now = System.currentTimeMillis();

        // A move is flagged for a score above 0.5, a detected anomaly, or two or more rate-limited
        // spoof counts.
        if (totalViolation > 0.5 || anomalyDetected || state.surfaceSpoofCount >= 2) {

            // Flags less than 500 ms apart extend the streak, a longer gap restarts it at 1, and
            // an unflagged move lowers it by one.
            if (now - state.lastFlagTime < 500) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastFlagTime = now;

            String reason = flagReason != null ? flagReason : "liquid-violation";
            if (state.surfaceSpoofCount >= 2) {
                reason = appendReason(reason, "flag-mismatch");
                // A spoof mismatch raises the total to at least 0.6.
                totalViolation = Math.max(totalViolation, 0.6);
            }

            // A spoof mismatch reports on its first flagged move, while other reasons need three
            // in a row.
            int minStreak = state.surfaceSpoofCount >= 2 ? 1 : 3;
            if (state.violationStreak >= minStreak) {

                // Confidence grows from 0.6 at 0 stable ticks to 1.0 at 40; a total of 1.0 with 20
                // stable ticks reports 1.0 × 0.3 × 0.8 = 0.24, capped at 1.0.
                double confidence = 0.6 + 0.4 * Math.min(1.0, (double) state.stableTicks / MAX_DECAY_STREAK);

                SimCorroborationBridge.report(
                        player, data, SimAxis.LIQUID,
                        Math.min(1.0, totalViolation * 0.3 * confidence), reason);
            }
        } else {

            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    /**
     * Joins reasons with '+', giving for example "overspeed+lava-rise".
     */
    private static String appendReason(String existing, String newReason) {
        if (existing == null) return newReason;
        return existing + "+" + newReason;
    }

    /**
     * Creative and spectator modes, and any movement exemption, bypass or recent damage reported
     * by PlayerData, exempt the player, and the caller then clears the state.
     */
    private static boolean isExempt(Player player, PlayerData data) {
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return true;

        if (data.isMovementExempt() || data.hasMovementBypass() || data.hasRecentDamage()) return true;

        return false;
    }

    /**
     * Probes 6 heights at 5 horizontal points, 30 floored block lookups in all, counting lava and
     * bubble columns separately; 15 liquid hits give a ratio of 0.5.
     */
    private static LiquidSampleStats sampleLiquid(WorldBlockAccess wba, Location loc) {
        LiquidSampleStats stats = new LiquidSampleStats();

        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();

        for (double yOff : SAMPLE_Y_OFFSETS) {
            for (double[] xzOff : SAMPLE_XZ_OFFSETS) {
                stats.totalSamples++;
                int bx = (int) Math.floor(x + xzOff[0]);
                int by = (int) Math.floor(y + yOff);
                int bz = (int) Math.floor(z + xzOff[1]);

                Material mat = wba.getMaterial(bx, by, bz);
                if (isLiquidMaterial(mat)) {
                    stats.liquidSamples++;
                    if (mat == Material.LAVA) stats.lavaSamples++;
                    if (mat == Material.BUBBLE_COLUMN) stats.bubbleSamples++;
                }
            }
        }

        stats.liquidRatio = stats.totalSamples > 0
            ? (double) stats.liquidSamples / stats.totalSamples : 0;
        return stats;
    }

    /**
     * Seagrass and any material whose name contains CORAL or KELP, except full blocks, count as
     * liquid here.
     */
    private static boolean isLiquidMaterial(Material mat) {
        return mat == Material.WATER
            || mat == Material.LAVA
            || mat == Material.SEAGRASS
            || mat == Material.TALL_SEAGRASS
            || mat == Material.BUBBLE_COLUMN
            || ((mat.name().contains("CORAL") || mat.name().contains("KELP"))
                && !mat.name().endsWith("_BLOCK"));
    }

    private static double allowedSwimSpeed(Player player, boolean inLiquid, boolean inLava) {
        double base = inLava ? 0.10 : 0.15;

        if (player.isSwimming()) base *= 1.5;

        if (hasDepthStrider(player)) {
            int level = player.getEquipment() != null && player.getEquipment().getBoots() != null
                    && player.getEquipment().getBoots().getEnchantments()
                    .containsKey(Enchantment.DEPTH_STRIDER)
                ? player.getEquipment().getBoots().getEnchantmentLevel(
                    Enchantment.DEPTH_STRIDER) : 0;
            base *= (1.0 + level * 0.15);
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int level = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            base *= (1.0 + level * 0.10);
        }

        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            base *= 1.3;
        }

        return base;
    }

    private static boolean hasDepthStrider(Player player) {
        if (player.getEquipment() == null) return false;
        if (player.getEquipment().getBoots() == null) return false;
        return player.getEquipment().getBoots().getEnchantments()
                .containsKey(Enchantment.DEPTH_STRIDER);
    }

    /**
     * Clears every field except lastFlagTime and lastSampleTime, so timing gaps still count across
     * a reset.
     */
    private static void resetState(LiquidMovementState state) {
        state.predictedDy = 0;
        state.prevDx = 0;
        state.prevDz = 0;
        state.initialized = false;
        state.ticksInLiquid = 0;
        state.violationStreak = 0;
        state.surfaceSpoofCount = 0;
        state.stableTicks = 0;
        state.wasInLiquid = false;
        state.verticalError.reset();
        state.horizontalError.reset();
        state.coastDecayError.reset();
    }

    public static void removeState(UUID uuid) {
        states.remove(uuid);
    }
}
