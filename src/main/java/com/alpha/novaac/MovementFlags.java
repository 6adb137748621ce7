package com.alpha.novaac;

import org.bukkit.entity.Player;

/**
 * The movement windows open for one move, read from PlayerData when the move arrives. While the
 * jump, vehicle, teleport or coyote window is open the move is not simulated.
 */
public final class MovementFlags {
    /** A teleport keeps its window open this long, twice as long while the server lags. */
    private static final long TELEPORT_WINDOW_MS = 1000L;
    /** Squared velocity below 0.01 blocks per tick. */
    private static final double LOW_VELOCITY_SQ = 1.0E-4;

    private final boolean jumpWindow;
    private final boolean vehicleWindow;
    private final boolean teleportWindow;
    private final boolean coyoteWindow;
    private final boolean someWindow;
    private final boolean frozen;
    private final boolean lowVelocity;

    private MovementFlags(boolean jumpWindow, boolean vehicleWindow, boolean teleportWindow, boolean coyoteWindow,
            boolean someWindow, boolean frozen, boolean lowVelocity) {
        this.jumpWindow = jumpWindow;
        this.vehicleWindow = vehicleWindow;
        this.teleportWindow = teleportWindow;
        this.coyoteWindow = coyoteWindow;
        this.someWindow = someWindow;
        this.frozen = frozen;
        this.lowVelocity = lowVelocity;
    }

    /**
     * climbable and nearSpecial open the general window (blocks the simulation does not model),
     * as does an active glide.
     */
    public static MovementFlags build(Player player, PlayerData data, long now, boolean climbable,
            boolean nearSpecial, boolean tpsLagging) {
        long teleportWindowMs = tpsLagging ? TELEPORT_WINDOW_MS * 2 : TELEPORT_WINDOW_MS;
        boolean teleport = data.getPendingTeleports() > 0 || data.getTeleportTicks() > 0
                || data.isTeleportPending() || data.isTeleportGraceActive()
                || now - data.getLastTeleportTime() < teleportWindowMs;
        boolean vehicle = player.isInsideVehicle() || data.getVehicleTicks() > 0 || data.isVehicleExempt();
        return new MovementFlags(
                data.isJumping(),
                vehicle,
                teleport,
                data.isCoyote(),
                data.isGlideActive() || climbable || nearSpecial,
                data.isFrozen() || data.isMovementFrozen(),
                data.getVelocityMagnitudeSquared() < LOW_VELOCITY_SQ);
    }

    public boolean isJumpWindow() {
        return jumpWindow;
    }

    public boolean isVehicleWindow() {
        return vehicleWindow;
    }

    public boolean isTeleportWindow() {
        return teleportWindow;
    }

    public boolean isCoyoteWindow() {
        return coyoteWindow;
    }

    public boolean isSomeWindow() {
        return someWindow;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isLowVelocity() {
        return lowVelocity;
    }
}
