/*
 * Checks boat movement against a horizontal speed cap. Each vehicle move event is narrowed to a
 * boat whose first passenger is a survival or adventure player who is not exempt. The horizontal
 * distance of the move is then compared with a cap built from sprint state, ping, server TPS and
 * the block beneath. Moves over the cap raise the "BoatSpeed" violation level in the player's data
 * and are reported through the plugin once it passes a limit, while normal moves let it decay.
 */
package com.alpha.novaac;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public class BoatSpeedListener implements Listener {

    private final Main plugin;
    private final Map<UUID, MoveSample> states;

    private static final double BASE_SPEED = 0.38;
    private static final double SPRINT_SPEED = 0.46;

    public BoatSpeedListener(Main plugin) {
        this.plugin = plugin;
        this.states = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {

        if (!plugin.isCheckEnabled("movement", "boatspeed")) return;

        Vehicle v = event.getVehicle();
        if (v == null) return;

        EntityType type = v.getType();
        // Matches by name, so every entity type whose constant contains BOAT passes, not just one
        // boat type.
        if (!type.name().contains("BOAT")) return;

        List<Entity> passengers = v.getPassengers();
        if (passengers.isEmpty()) return;

        // Only the first passenger is checked.
        Entity passenger = passengers.get(0);
        if (!(passenger instanceof Player)) return;

        Player p = (Player) passenger;
        if (p.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(p);
        if (data == null) return;

        if (data.isBypassed() || data.violationLevels() || data.isTeleporting()) return;

        if (p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE) return;

        UUID uuid = p.getUniqueId();
        MoveSample sample = states.computeIfAbsent(uuid, k -> new MoveSample());

        long now = System.currentTimeMillis();

        Location from = event.getFrom();
        Location to = event.getTo();

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Only X and Z count, so falling or climbing never adds to the distance.
        double dist = Math.sqrt(dx * dx + dz * dz);

        double max = BASE_SPEED;

        if (p.isSprinting()) max = SPRINT_SPEED;

        // extra tolerance for high latency and server lag
        int ping = data.getPingEstimate();
        if (ping > 150) max += 0.05;

        double tps = plugin.getTpsUpdater() != null ? plugin.getTpsUpdater().getTps() : 20.0;
        if (tps < 19.0) max += 0.05;

        Location under = v.getLocation();
        // Reads the block 0.1 below the boat's position to find what it rests on.
        Material support = under.clone().subtract(0, 0.1, 0).getBlock().getType();
        String support1 = support.name();

        // boats move much faster on ice
        if (support1.contains("BLUE_ICE") || support1.contains("PACKED_ICE")
                || support1.equals("ICE") || support1.equals("FROSTED_ICE")) {
            // The lag allowances reach at most 0.56, so on ice the cap is effectively 0.95.
            max = Math.max(max, 0.95);
        }

        // Example: sprinting with ping 200 gives max 0.51, so a move is flagged above 0.6375
        // blocks; on ice the trigger is 1.1875.
        if (dist > max * 1.25) {

            data.addViolation("BoatSpeed", 1.2);
            double vl =data.getViolation("BoatSpeed");

            if (vl > 6.0) {

                plugin.handleFlag(
                        p,
                        "BoatSpeed",
                        String.format(
                                "speed=%.3f max=%.3f sprint=%s",
                                dist,
                                max,
                                p.isSprinting()
                        ),
                        null
                );

                // Lowers the level by 2.5 after each report, so another report needs the level to
                // climb back over 6.0.
                data.reduceViolation("BoatSpeed", 2.5);
            }

        } else {
            data.decayViolation("BoatSpeed", 0.3);
        }

        sample.setSpeed(dist);
        sample.setTime(now);
    }
}
