package com.alpha.novaac.simulation;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Routes confidence from simulation checks into PlayerData.
 *
 * <p>The scaled severity is stored under a {@code SimPhys-*} key, and related heuristic
 * checks that are already flagged grow by a fraction of that value.</p>
 */
public class SimCorroborationBridge {

    public enum SimAxis { GENERAL, ELYTRA, LIQUID, VEHICLE }

    /** Minimum existing violation level of a related check before it gets secondary growth. */
    private static final double supportThreshold = 0.50;
    /** Fraction of the stored simulation level added to related checks. */
    private static final double secondaryScale = 0.35;

    private static final List<String> generalChecks = Arrays.asList(
            "Speed", "SpeedSoft", "Fly", "VanillaFly", "Step", "Spider",
            "NoSlow", "NoSlowPulse", "GroundSpoof", "Phase", "FastClimb",
            "LongJump", "HighJump", "Bounce", "Parkour", "Strafe");

    private static final List<String> elytraChecks = Arrays.asList(
            "Elytra", "ElytraFlyStrict", "JetpackFly", "ExplosionFly", "TeleportCycleFly");

    private static final List<String> liquidChecks = Arrays.asList(
            "Jesus", "LiquidFly", "LiquidHop", "LiquidBounce", "LiquidSurfacePattern", "LiquidImpulse", "NoWeb");

    private static final List<String> vehicleChecks = Arrays.asList(
            "BoatFly", "HorseFly", "EntitySpeed", "VehicleControl", "IceSpeed", "RollingSpeed");

    /**
     * Stores the scaled severity under {@code SimPhys-<axis>} and, when it is high enough,
     * adds a fraction of it to related checks that already have a notable violation level.
     */
    public static void report(final Player player, final PlayerData data, final SimAxis axis, final double severity, final String reason) {
        // Without a player, data or plugin instance nothing is stored, including the SimPhys level
        // itself.
        if (player == null || data == null) return;
        final Main plugin = Main.getInstance();
        if (plugin == null) return;

        final String simCheck = "SimPhys-" + axis.name();
        plugin.getLogger().fine(String.format("[SimCorroboration] Player %s axis=%s severity=%.3f reason=%s",
                player.getName(), axis.name(), severity, reason != null ? reason : "unknown"));

        final List<String> secondary = checksFor(axis);
        // Weaker growth when the player is already flagged or has a high suspicion score
        final double scoreScale = data.violationLevels() ? 0.25 : (data.getSuspicionScore() > 80.0 ? 0.45 : (data.getSuspicionScore() > 45.0 ? 0.75 : 1.0));
        // The stored level is always clamped to 0..1. For example, severity 0.8 with suspicion 60
        // gives 0.8 × 0.75 = 0.6, but only 0.2 if violation levels are already set.
        double stored = Math.max(0.0, Math.min(1.0, severity * scoreScale));
        data.addViolation(simCheck, stored);
        final double smoothed = stored;

        for (final String check : secondary) {
            final double main = data.getViolation(check);
            // Below 0.125 no related check grows, whatever its current level.
            if (smoothed < 0.125) continue;
            // Only checks already at 0.50 or above grow. A stored 0.6 adds 0.6 × 0.35 = 0.21 to
            // each.
            if (main >= supportThreshold) {
                data.addViolation(check, smoothed * secondaryScale);
            }
        }
    }

    private static List<String> checksFor(final SimAxis axis) {
        switch (axis) {
            case GENERAL: return generalChecks;
            case ELYTRA: return elytraChecks;
            case LIQUID: return liquidChecks;
            case VEHICLE: return vehicleChecks;
            // An empty list means only the SimPhys key is written.
            default: return Arrays.asList();
        }
    }
}
