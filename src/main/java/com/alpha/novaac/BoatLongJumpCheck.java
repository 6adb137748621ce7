/*
 * Looks for boosted movement in the ticks after a player leaves a boat, a minecart or a living
 * mount. The exit and dismount handlers pass the vehicle's velocity, the current tick and the
 * player's height to PlayerData.applyVelocity. Each later move reads back the exit tick and exit
 * velocity, and checks the player's motion against limits widened by exit speed, ping and jump
 * boost. Each breach adds "BoatLongJump" weight, and most flags also clear the exit state. The
 * state also ends 12 ticks after the exit or when the player's position counts as solid.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class BoatLongJumpCheck implements Listener {

    private final Main plugin;

    public BoatLongJumpCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        if (!plugin.isCheckEnabled("movement", "boatlongjump")) return;

        if (!(event.getExited() instanceof Player player)) return;
        if (player.hasPermission("novaac.bypass")) return;

        Vehicle vehicle = event.getVehicle();
        if (!(vehicle instanceof Boat) && !(vehicle instanceof Minecart)) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;
        if (data.isVehicleExempt() || data.isExempt() || data.isTeleporting()) return;

        // Vector.clone returns a copy, so later changes to the vehicle's velocity do not reach the
        // stored value.
        Vector exitVelocity = vehicle.getVelocity().clone();
        double exitY = player.getLocation().getY();

        applyExitVelocity(data, player, exitVelocity, exitY);
    }

    @EventHandler
    public void onEntityDismount(EntityDismountEvent event) {
        if (!plugin.isCheckEnabled("movement", "boatlongjump")) return;

        if (!(event.getEntity() instanceof Player player)) return;
        if (player.hasPermission("novaac.bypass")) return;

        // Boats and minecarts are handled by the vehicle exit event
        Entity vehicle = event.getDismounted();
        // From this handler, only living mounts reach applyExitVelocity.
        if (!(vehicle instanceof Boat) && !(vehicle instanceof Minecart)) {
            if (!(vehicle instanceof LivingEntity)) return;
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            if (data.isVehicleExempt() || data.isExempt() || data.isTeleporting()) return;
            applyExitVelocity(data, player, vehicle.getVelocity().clone(), player.getLocation().getY());
            return;
        }
    }

    /**
     * Wraps an angle into [-180, 180] by whole turns; for example, 370 becomes 10.
     */
    private static double normalizeYaw(double yaw) {
        while (yaw > 180.0)  yaw -= 360.0;
        while (yaw < -180.0) yaw += 360.0;
        return yaw;
    }

    private void applyExitVelocity(PlayerData data, Player player, Vector velocity, double exitY) {
        int currentTick = data.getCurrentTick();
        data.applyVelocity(currentTick, velocity, exitY);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        int exitTick = data.getExitTick();
        // A negative exit tick means no exit is being tracked.
        if (exitTick < 0) return;

        int currentTick = data.getCurrentTick();
        int ticksSince = currentTick - exitTick;

        // Tracking covers 12 ticks after the exit; the first move after that clears the state.
        if (ticksSince > 12) {
            data.clearExitState();
            return;
        }

        if (data.isTeleporting() || player.isGliding() || player.isInsideVehicle()) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // While the player is in a mounted boat, only the last Y is updated and no limit is
        // tested.
        if (data.isMountedBoat()) {
            Location mv = event.getTo();
            if (mv != null) {
                data.setLastY(mv.getY());
            }
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = to.getY() - from.getY();

        data.setLastHorizontal(horizontal);
        data.setLastY(to.getY());
        double verticalSpeed = data.getVerticalSpeed();

        Vector exitVel = data.getExitVelocity();
        double exitHorizontalSpeed = exitVel != null
                ? Math.sqrt(exitVel.getX() * exitVel.getX() + exitVel.getZ() * exitVel.getZ()) : 0.0;
        double exitVerticalSpeed = exitVel != null ? Math.abs(exitVel.getY()) : 0.0;

        double maxHorizontal = 0.35;
        // The horizontal limit is at least 0.35 and grows with exit speed up to 1.0. For example,
        // an exit speed of 0.5 gives min(0.75, 1.0) = 0.75.
        maxHorizontal = Math.max(maxHorizontal, Math.min(exitHorizontalSpeed * 1.5, 1.0));
        if (data.getPingEstimate() > 150) maxHorizontal += 0.10;

        double maxVertical = 0.54 + Math.min(exitVerticalSpeed, 0.30);
        if (data.getPingEstimate() > 150) maxVertical += 0.05;
        var jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEffect != null) {
            maxVertical += (jumpEffect.getAmplifier() + 1) * 0.15;
        }

        // Vertical bursts count only in the first 4 ticks, and horizontal bursts below only in the
        // first 3, with 15% slack.
        if (ticksSince <= 4 && dy > maxVertical) {
            double excess = dy - maxVertical;
            // Weight grows with the excess: dy 0.74 against a limit of 0.54 adds 2.0 + 0.6 = 2.6.
            data.addWeight("BoatLongJump", 2.0 + excess * 3.0);
            if (data.getWeight("BoatLongJump") > 5.0) {
                plugin.handleFlag(player, "BoatLongJump",
                        String.format("velocity-burst=%.4f max=%.4f ticks=%d", dy, maxVertical, ticksSince), event);
                data.subtractWeight("BoatLongJump", 2.5);
                data.clearExitState();
                return;
            }
        }

        if (ticksSince <= 3 && horizontal > maxHorizontal * 1.15) {
            double excess = horizontal - maxHorizontal;
            data.addWeight("BoatLongJump", 1.5 + excess * 2.5);
            if (data.getWeight("BoatLongJump") > 4.0) {
                plugin.handleFlag(player, "BoatLongJump",
                        String.format("horizontal-burst=%.4f max=%.4f exitSpeed=%.3f ticks=%d",
                                horizontal, maxHorizontal, exitHorizontalSpeed, ticksSince), event);
                data.subtractWeight("BoatLongJump", 2.0);
                data.clearExitState();
                return;
            }
        }

        // Fast movement along the look direction that does not follow the exit velocity
        if (ticksSince > 0 && ticksSince <= 2 && horizontal > 1.1) {
            double moveAngle = Math.toDegrees(Math.atan2(-dx, dz));
            // The move must lie within 12 degrees of the look yaw. It is excused if it also lies
            // within 30 degrees of an exit velocity faster than 0.15.
            double yawDiff = Math.abs(normalizeYaw(moveAngle - to.getYaw()));
            if (yawDiff < 12.0) {
                boolean overridesExitVel = false;
                if (exitVel != null && exitHorizontalSpeed > 0.15) {
                    double evYaw = Math.toDegrees(Math.atan2(-exitVel.getX(), exitVel.getZ()));
                    double evDiff = Math.abs(normalizeYaw(moveAngle - evYaw));
                    overridesExitVel = evDiff < 30.0;
                }
                if (!overridesExitVel) {
                    // Weight scales with speed above 0.9, so h = 1.3 adds 3.0 + 0.4 × 2.5 = 4.0.
                    double excess = horizontal - 0.9;
                    data.addWeight("BoatLongJump", 3.0 + excess * 2.5);
                    if (data.getWeight("BoatLongJump") > 5.0) {
                        plugin.handleFlag(player, "BoatLongJump",
                                String.format("yaw-locked-boost (h=%.4f yawDiff=%.1f exitSpeed=%.3f ticks=%d)",
                                        horizontal, yawDiff, exitHorizontalSpeed, ticksSince), event);
                        data.subtractWeight("BoatLongJump", 2.5);
                        data.clearExitState();
                        return;
                    }
                }
            }
        }

        // The allowed burst grows by 0.28 per tick since the exit. For example, at tick 2 with a
        // limit of 0.35, it is 0.56 + 0.35 + 0.4 = 1.31.
        double burstMax = (ticksSince * 0.28) + maxHorizontal + 0.4;
        double burstSpeed = data.getBurstSpeed();
        if (burstSpeed > burstMax) {
            data.addWeight("BoatLongJump", 1.5 + (burstSpeed - burstMax) * 1.5);
            if (data.getWeight("BoatLongJump") > 6.0) {
                plugin.handleFlag(player, "BoatLongJump",
                        String.format("burst=%.3f max=%.3f exitSpeed=%.3f ticks=%d",
                                burstSpeed, burstMax, exitHorizontalSpeed, ticksSince), event);
                data.subtractWeight("BoatLongJump", 2.5);
                // This branch has no return, so the vertical buffer test still runs on the same
                // move.
                data.clearExitState();
            }
        }

        // The vertical buffer starts at 2.4, or 2.55 above 150 ms ping, plus 0.6 per Jump Boost
        // level.
        double maxVertBuffer = 2.4;
        if (data.getPingEstimate() > 150) maxVertBuffer = 2.55;
        var jumpEff = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEff != null) {
            maxVertBuffer += (jumpEff.getAmplifier() + 1) * 0.6;
        }

        if (verticalSpeed > maxVertBuffer) {
            data.addWeight("BoatLongJump", 1.5 + (verticalSpeed - maxVertBuffer) * 2.0);
            if (data.getWeight("BoatLongJump") > 6.0) {
                plugin.handleFlag(player, "BoatLongJump",
                        String.format("vertical-burst=%.3f max=%.3f ticks=%d", verticalSpeed, maxVertBuffer, ticksSince), event);
                data.subtractWeight("BoatLongJump", 2.5);
                data.clearExitState();
                return;
            }
        }

        // A position that BlockMaterialCache counts as solid ends tracking.
        boolean inSolid = BlockMaterialCache.getInstance().isSolid(to);
        if (inSolid) {
            data.clearExitState();
        }
    }
}
