/*
 * Keeps one MovementState per player UUID in a static concurrent map, refreshed by updateState
 * from each from/to move and read by getStrafeSpeedBonus and getEnvironmentBonus. Both getters
 * return 0.0 until updateState has stored a state for that player, so updateState has to run first
 * on a move for the bonuses to reflect it. updateState classifies the move as stationary or
 * stalled, checks the blocks above the head on small upward moves, and flags climbable or fluid
 * blocks around the feet, all read through the player's world snapshot. The getters only add fixed
 * increments for the flags set, and clearPlayer drops the entry.
 */
package com.alpha.novaac;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Tracks player movement state (stationary, stalled, vertical changes) to provide
 * environmental bonuses for detection calculations.
 */
public class MovementStateTracker {
    private static final ConcurrentHashMap<UUID, MovementState> statesByPlayer = new ConcurrentHashMap<>();

    public static final double VERTICAL_EPSILON = 0.03;
    private static final double HORIZONTAL_EPSILON_SQ = 0.0009; // (0.03)^2

    public static MovementState updateState(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) {
            // Null input yields a fresh state with all flags false that is never stored, so it
            // does not affect later bonus lookups.
            return new MovementState();
        }

        UUID uuid = player.getUniqueId();
        // The state is created on a player's first move and then reused and overwritten on every
        // later move.
        MovementState state = statesByPlayer.computeIfAbsent(uuid, k -> new MovementState());

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalDistSq = dx * dx + dz * dz;
        double horizontalDist = Math.sqrt(horizontalDistSq);

        // Detect stationary
        boolean isStationary = horizontalDistSq < HORIZONTAL_EPSILON_SQ &&
                Math.abs(dy) < VERTICAL_EPSILON &&
                horizontalDist > 0.000001;

        // A move counts as stationary only when horizontal travel is under 0.03 blocks and
        // vertical travel is under 0.03, yet horizontal travel is strictly above 0.000001. A move
        // with no horizontal displacement is therefore not stationary.
        state.stationary = isStationary;
        state.verticalDelta = dy;

        if (isStationary) {
            state.stationaryTicks++;
            state.stationaryDistance += horizontalDist;
            // Example: a single move of 0.028 blocks is stationary, because 0.028 squared is
            // 0.000784, below 0.0009. It also exceeds 0.025 of accumulated distance, so it is
            // stalled on the first tick, while tiny moves need two consecutive ticks.
            state.stalled = state.stationaryTicks >= 2 || state.stationaryDistance > 0.025;
        } else {
            // Any non-stationary move resets the streak, so stationaryTicks counts consecutive
            // moves only.
            state.stationaryTicks = 0;
            state.stationaryDistance = 0.0;
            state.stalled = false;
        }

        // Detect solid above (for environment bonus)
        if (dy > 0.0 && dy < 0.22) {
            // The head block sits 1.8 blocks above the feet, and that block and the one above it
            // are tested. A null material counts as not solid.
            int blockX = to.getBlockX();
            int blockHeadY = (int) Math.floor(to.getY() + 1.8);
            int blockZ = to.getBlockZ();
            org.bukkit.Material above1 = data.getWorldSnapshot().getMaterial(blockX, blockHeadY, blockZ);
            org.bukkit.Material above2 = data.getWorldSnapshot().getMaterial(blockX, blockHeadY + 1, blockZ);
            state.solidAbove = (above1 != null && above1.isSolid()) || (above2 != null && above2.isSolid());
        } else {
            state.solidAbove = false;
        }

        // Detect climbable/fluid
        int blockX = to.getBlockX();
        int blockY = to.getBlockY();
        int blockZ = to.getBlockZ();
        org.bukkit.Material atFeet = data.getWorldSnapshot().getMaterial(blockX, blockY, blockZ);
        org.bukkit.Material belowFeet = data.getWorldSnapshot().getMaterial(blockX, blockY - 1, blockZ);
        org.bukkit.Material atHead = data.getWorldSnapshot().getMaterial(blockX, blockY + 1, blockZ);

        // Climbables are looked for at the feet, below the feet and at head height, while fluids
        // are looked for only at the feet and below.
        state.climbable = isClimbable(atFeet) || isClimbable(belowFeet) || isClimbable(atHead);
        state.inFluid = isInFluid(atFeet) || isInFluid(belowFeet);

        state.lastUpdate = System.currentTimeMillis();
        return state;
    }

    /**
     * Returns a strafe-speed bonus based on movement state.
     */
    public static double getStrafeSpeedBonus(PlayerData data) {
        if (data == null || data.getUniqueId() == null) return 0.0;
        MovementState state = statesByPlayer.get(data.getUniqueId());
        if (state == null) return 0.0;

        double bonus = 0.0;
        // Example: four stationary ticks in a row also make the state stalled, giving 0.0393 +
        // 0.018 + 0.01 * 4 = 0.0973. Because the tick term is capped at 6, the bonus never exceeds
        // 0.1173.
        if (state.stationary) {
            bonus = 0.0393; // ~0.039 bonus when stationary
        }
        if (state.stalled) {
            bonus += 0.018;
        }
        // Extended stationary state gives growing bonus
        if (state.stationaryTicks >= 3) {
            bonus += 0.01 * Math.min(state.stationaryTicks, 6);
        }
        return bonus;
    }

    /**
     * Returns an environment bonus for fly/movement checks.
     * This includes bonuses for stationary, solid above, climbable, fluid.
     */
    public static double getEnvironmentBonus(PlayerData data) {
        if (data == null || data.getUniqueId() == null) return 0.0;
        MovementState state = statesByPlayer.get(data.getUniqueId());
        if (state == null) return 0.0;

        double bonus = 0.0;
        if (state.stationary) bonus += 0.028;
        if (state.solidAbove) bonus += 0.032;
        // Climbable and fluid share one increment. With every flag set the bonus is 0.028 + 0.032
        // + 0.018 + 0.015 = 0.093.
        if (state.climbable || state.inFluid) bonus += 0.018;
        if (state.stalled) bonus += 0.015;
        return bonus;
    }

    /**
     * Besides the three constants, any material whose enum name contains one of these fragments
     * counts, so variants with longer names match too.
     */
    private static boolean isClimbable(org.bukkit.Material mat) {
        if (mat == null) return false;
        String name = mat.name();
        return mat == org.bukkit.Material.LADDER ||
               mat == org.bukkit.Material.VINE ||
               mat == org.bukkit.Material.SCAFFOLDING ||
               name.contains("VINES") ||
               name.contains("WEEPING") ||
               name.contains("TWISTING") ||
               name.contains("CAVE_VINES") ||
               name.contains("LADDER");
    }

    /**
     * As in isClimbable, name substrings let any material whose name contains WATER or LAVA count
     * as fluid.
     */
    private static boolean isInFluid(org.bukkit.Material mat) {
        if (mat == null) return false;
        return mat == org.bukkit.Material.WATER ||
               mat == org.bukkit.Material.LAVA ||
               mat == org.bukkit.Material.BUBBLE_COLUMN ||
               mat.name().contains("WATER") ||
               mat.name().contains("LAVA");
    }

    public static void clearPlayer(UUID uuid) {
        statesByPlayer.remove(uuid);
    }
}
