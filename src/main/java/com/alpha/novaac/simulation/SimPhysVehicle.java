/*
 * Scores each movement of a player riding a vehicle against per-vehicle speed and height limits,
 * and reports repeated violations to SimCorroborationBridge on the VEHICLE axis. checkMovement
 * measures the step, updates a per-player MovementRecord held in a concurrent map keyed by UUID,
 * and adds up a penalty. That penalty has a general overspeed term from speedLimit, one
 * type-specific helper, and extra terms for sustained overspeed, airtime and sudden boat
 * acceleration. A report is sent only when two penalties above 0.4 land within 400 ms of each
 * other. State is zeroed when the player dismounts or is exempt, and forget drops the entry.
 */
package com.alpha.novaac.simulation;

import com.alpha.novaac.MovementRecord;
import com.alpha.novaac.PlayerData;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Camel;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Strider;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SimPhysVehicle {

    /**
     * Per-player vehicle state: misses counts consecutive airborne moves, hits tracks an overspeed
     * streak, distance holds the previous horizontal step, and count with lastTime gates
     * reporting.
     */
    private static final ConcurrentHashMap<UUID, MovementRecord> states = new ConcurrentHashMap<>();

    public static void checkMovement(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;

        // Only when a world snapshot is loaded, moves whose block area is not loaded are skipped,
        // because the material lookups below read from that snapshot.
        if (data.getWorldSnapshot().isWorldLoaded()
                && !data.getWorldSnapshot().isAreaLoaded(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) return;

        Entity vehicle = player.getVehicle();
        // Dismounting clears the counters but keeps the map entry, so the next ride starts from
        // zero.
        if (vehicle == null) {
            final MovementRecord s = states.get(player.getUniqueId());
            if (s != null) resetState(s);
            return;
        }

        final UUID uuid = player.getUniqueId();
        final MovementRecord state = states.computeIfAbsent(uuid, k -> new MovementRecord());
        final VehicleType type = typeOf(vehicle);

        // Exempt moves reset the state, so streaks and the previous distance do not carry across
        // teleports or game-mode changes.
        if (isExempt(player, data)) {
            resetState(state);
            return;
        }

        final double dx = to.getX() - from.getX();
        final double dy = to.getY() - from.getY();
        final double dz = to.getZ() - from.getZ();
        final double horiz = Math.sqrt(dx * dx + dz * dz);
        final double total = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A vertical change under 0.001 counts as grounded even if the entity reports otherwise,
        // so level riding never builds up misses.
        final boolean grounded = vehicle.isOnGround() || Math.abs(dy) < 0.001;
        if (grounded) state.misses = 0;
        else state.misses++;

        double penalty = 0.0;
        String axisWhy = null;

        // The limit is taken at the from location, while the type-specific helpers read the block
        // under the to location.
        final double limit = speedLimit(player, data, vehicle, type, from, grounded);
        if (horiz > limit) {
            // Example: a boat over water has limit 0.60, so a horizontal step of 0.80 adds 0.20 ×
            // 3.4 = 0.68.
            penalty += (horiz - limit) * 3.4;
            axisWhy = "overspeed";
            state.hits++;
        } else {
            // hits rises by one per overspeed move and falls by one otherwise, so reaching 3 takes
            // mostly consecutive overspeed moves.
            state.hits = Math.max(0, state.hits - 1);
        }

        // At most one type-specific helper runs; UNKNOWN vehicles get only the general terms, and
        // each helper appends its tag to the reason string.
        if (type == VehicleType.BOAT) {
            final double bp = boatPenalty(player, data, vehicle, from, to, horiz, dy, state);
            penalty += bp;
            if (axisWhy == null && bp > 0) axisWhy = "boat-violation";
            else if (bp > 0) axisWhy += "+boat";
        } else if (type == VehicleType.HORSE || type == VehicleType.LLAMA || type == VehicleType.CAMEL) {
            final double pp = mountPenalty(player, data, vehicle, from, to, horiz, dy, state);
            penalty += pp;
            if (axisWhy == null && pp > 0) axisWhy = "mount-violation";
            else if (pp > 0) axisWhy += "+mount";
        } else if (type == VehicleType.MINECART) {
            final double mp = minecartPenalty(player, data, vehicle, from, to, horiz, dy);
            penalty += mp;
            if (axisWhy == null && mp > 0) axisWhy = "minecart-violation";
            else if (mp > 0) axisWhy += "+minecart";
        } else if (type == VehicleType.PIG || type == VehicleType.STRIDER) {
            final double sp = specialMountPenalty(player, data, vehicle, from, to, horiz, dy);
            penalty += sp;
            if (axisWhy == null && sp > 0) axisWhy = "special-mount-violation";
            else if (sp > 0) axisWhy += "+special-mount";
        }

        if (state.hits >= 3) {
            penalty += 1.2;
            axisWhy = axisWhy == null ? "sustained-vehicle-overspeed" : axisWhy + "+sustained";
        }
        if (state.misses > 12 && horiz > 0.4 && type != VehicleType.MINECART) {
            penalty += 0.9;
            axisWhy = axisWhy == null ? "vehicle-airtime" : axisWhy + "+airtime";
        }

        // accel compares against the previous step, which is 0 right after a reset, so the first
        // move after a reset counts its whole horizontal step as acceleration.
        final double accel = horiz - state.distance;
        if (accel > 0.45 && type == VehicleType.BOAT && state.misses > 2) {
            penalty += accel * 2.8;
            axisWhy = axisWhy == null ? "boat-sudden-accel" : axisWhy + "+accel";
        }

        // This must come after the accel check, which still needs the previous step.
        state.distance = horiz;
        state.velocity = new Vector(dx, dy, dz);

        // Example: penalties of 1.0 on two moves 300 ms apart give count 2 and a report with
        // severity min(1.0, 1.0 × 0.32) = 0.32; any penalty of 3.125 or more reports the capped
        // 1.0.
        if (penalty > 0.4) {
            final long now = System.currentTimeMillis();
            if (now - state.lastTime < 400) state.count++;
            else state.count = 1;
            state.lastTime = now;

            if (state.count >= 2) {
                SimCorroborationBridge.report(player, data, SimCorroborationBridge.SimAxis.VEHICLE,
                        Math.min(1.0, penalty * 0.32), axisWhy != null ? axisWhy : "vehicle-violation");
            }
        } else {
            // Quiet moves wind the burst counter down by one rather than clearing it.
            state.count = Math.max(0, state.count - 1);
        }
    }

    /**
     * Creative or spectator mode, an active or recent teleport, or a general exemption on the
     * player's data all skip scoring.
     */
    private static boolean isExempt(Player player, PlayerData data) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        return data.isTeleporting() || data.hasRecentTeleport() || data.hasExemption();
    }

    private static VehicleType typeOf(Entity v) {
        if (v instanceof Boat) return VehicleType.BOAT;
        if (v instanceof Horse) return VehicleType.HORSE;
        if (v instanceof Pig) return VehicleType.PIG;
        if (v instanceof Strider) return VehicleType.STRIDER;
        if (v instanceof Minecart) return VehicleType.MINECART;
        if (v instanceof Llama) return VehicleType.LLAMA;
        if (v instanceof Camel) return VehicleType.CAMEL;
        return VehicleType.UNKNOWN;
    }

    /**
     * Returns the allowed horizontal step per move for the vehicle type, scaled by the rider's
     * Speed effect: amplifier 1 gives level 2, so a horse's 0.55 becomes 0.55 × 1.24 = 0.682.
     */
    private static double speedLimit(Player player, PlayerData data, Entity v, VehicleType type, Location at, boolean grounded) {
        double base;
        switch (type) {
            case BOAT: {
                // For boats, ice raises the limit to 0.80 and water, seagrass or kelp set it to
                // 0.60, whatever the grounded flag was.
                base = grounded ? 0.40 : 0.55;
                final Material support = data.getWorldSnapshot().getMaterial(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
                if (support != null) {
                    if (support == Material.ICE || support.name().contains("FROSTED_ICE")) base = 0.80;
                    else if (support == Material.WATER || support == Material.SEAGRASS || support.name().contains("KELP")) base = 0.60;
                }
                break;
            }
            case HORSE:
            case LLAMA:
            case CAMEL:
                base = 0.55;
                break;
            case PIG:
                base = 0.35;
                break;
            case STRIDER:
                // A null material, as well as any block other than lava, gives the 0.5 limit.
                final Material fl = data.getWorldSnapshot().getMaterial(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
                base = (fl == Material.LAVA) ? 0.6 : 0.5;
                break;
            case MINECART:
                base = 0.50;
                break;
            default:
                base = 0.40;
                break;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            final int level = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            base *= 1.0 + 0.12 * level;
        }
        return base;
    }

    /**
     * Adds independent boat terms: off water and ice, a step of 0.50 adds 0.20 × 2.0 = 0.40;
     * rising over 0.50 after more than 3 airborne moves, steps over 0.80 on water, and over 20
     * airborne moves each add more.
     */
    private static double boatPenalty(Player player, PlayerData data, Entity v, Location from, Location to,
                                      double horiz, double dy, MovementRecord state) {
        double p = 0.0;
        Material support = data.getWorldSnapshot().getMaterial(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
        boolean onWet = support != null && (support == Material.WATER || support == Material.SEAGRASS || support.name().contains("KELP"));
        boolean onIce = support != null && (support == Material.ICE || support.name().contains("FROSTED_ICE"));

        if (!onWet && !onIce && horiz > 0.30) p += (horiz - 0.30) * 2.0;
        if (dy > 0.50 && state.misses > 3) p += dy * 2.5;
        if (onWet && horiz > 0.80) p += (horiz - 0.80) * 1.5;
        if (state.misses > 20 && horiz > 0.30) p += 1.5;
        return p;
    }

    /**
     * Penalises near-vertical climbs (more than 0.35 up with under 0.20 across), steps over 0.70,
     * and long airtime for horses, llamas and camels.
     */
    private static double mountPenalty(Player player, PlayerData data, Entity v, Location from, Location to,
                                       double horiz, double dy, MovementRecord state) {
        double p = 0.0;
        if (dy > 0.35 && horiz < 0.20) p += dy * 2.0;
        if (horiz > 0.70) p += (horiz - 0.70) * 2.5;
        if (state.misses > 15 && horiz > 0.25) p += 1.0;
        return p;
    }

    /**
     * A block counts as rail when its material name contains RAIL; off rail the limit is 0.20, on
     * rail 0.80, and any vertical change above 0.80 in either direction is penalised.
     */
    private static double minecartPenalty(Player player, PlayerData data, Entity v, Location from, Location to,
                                          double horiz, double dy) {
        double p = 0.0;
        final Material support = data.getWorldSnapshot().getMaterial(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
        final boolean onRail = support != null && support.name().contains("RAIL");

        if (!onRail && horiz > 0.20) p += (horiz - 0.20) * 3.0;
        if (onRail && horiz > 0.80) p += (horiz - 0.80) * 2.0;
        if (Math.abs(dy) > 0.80) p += Math.abs(dy) * 1.5;
        return p;
    }

    /**
     * Striders are limited to 0.20 off lava and 0.60 on lava, pigs to 0.35, and both are penalised
     * for climbing more than 0.40.
     */
    private static double specialMountPenalty(Player player, PlayerData data, Entity v, Location from, Location to,
                                              double horiz, double dy) {
        double p = 0.0;
        if (v instanceof Strider) {
            final Material below = data.getWorldSnapshot().getMaterial(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
            final boolean onLava = below == Material.LAVA;
            if (!onLava && horiz > 0.20) p += (horiz - 0.20) * 2.5;
            else if (onLava && horiz > 0.60) p += (horiz - 0.60) * 2.0;
        } else if (horiz > 0.35) {
            p += (horiz - 0.35) * 2.8;
        }
        if (dy > 0.40) p += dy * 2.0;
        return p;
    }

    /**
     * lastTime is left as it is, so a burst window still open when the reset happens remains open.
     */
    private static void resetState(MovementRecord s) {
        if (s == null) return;
        s.count = 0;
        s.distance = 0.0;
        s.hits = 0;
        s.misses = 0;
        s.velocity = new Vector();
    }

    /**
     * Removes the player's state entirely, unlike resetState, which keeps the map entry.
     */
    public static void forget(UUID id) {
        states.remove(id);
    }

    public enum VehicleType {UNKNOWN, BOAT, HORSE, PIG, STRIDER, MINECART, LLAMA, CAMEL}
}
