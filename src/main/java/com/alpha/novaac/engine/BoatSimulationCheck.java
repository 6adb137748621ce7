/*
 * Flags boat riders whose movement goes upward, falls too slowly or covers too much horizontal
 * distance while the boat is neither resting on nor floating in a block. It runs on each movement
 * with the rider's from and to locations. It skips players who are lag-spiking, on mobile, on high
 * or unstable ping, or on a server below 18.5 TPS, and it widens its limits slightly with ping.
 * Suspicion builds in the BoatFly and BoatSpeed buffers of PlayerData, and crossing a threshold
 * sends an alert and sets the buffer to a lower value rather than zero.
 */
package com.alpha.novaac.engine;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class BoatSimulationCheck {

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled("movement", "boatfly")) return;
        if (!player.isInsideVehicle()) return;
        if (data.isLagSpiking() || data.isMobile()) return;

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Boat)) return;

        int ping = data.getPing();
        double pingVar = data.getPingVariance();
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        if (ping > 230 || pingVar > 80.0 || tps < 18.5) return;

        // dy and dxz come from the rider's locations, not the boat's.
        double dy = to.getY() - from.getY();
        double dxz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // Example at 100 ms ping: maxUpward 0.0325, maxDown -0.02 and airSpeedLimit 1.7. The 0.03
        // upward cap would need 240 ms of ping, which is above the 230 ms exemption, so it is
        // never reached.
        double maxUpward = 0.02 + Math.min(0.03, ping / 8000.0);
        double maxDown = -0.03 + Math.min(0.02, ping / 10000.0);
        double airSpeedLimit = 1.5 + Math.min(0.35, ping / 500.0);

        // The boat counts as airborne only when neither its block nor the block below is solid and
        // its own block is not liquid. Liquid in the block below is not checked.
        boolean inAir = vehicle.getLocation().getBlock().getType().isSolid() == false
                && vehicle.getLocation().clone().subtract(0, 1, 0).getBlock().getType().isSolid() == false
                && !vehicle.getLocation().getBlock().isLiquid();
        if (inAir) {
            if (dy >= maxUpward) {
                data.incrementBuffer("BoatFly", 1.2);
                if (data.getBuffer("BoatFly") > 5) {
                    plugin.sendAlert(player, "BoatFly", String.format("hovering (dy=%.2f)", dy), null);
                    data.setBuffer("BoatFly", 2.5);
                }
            } else if (dy > maxDown) {
                data.incrementBuffer("BoatFly", 0.5);
                if (data.getBuffer("BoatFly") > 6) {
                    plugin.sendAlert(player, "BoatFly", String.format("slow-fall (dy=%.3f)", dy), null);
                    data.setBuffer("BoatFly", 2.5);
                }
            } else {
                data.decrementBuffer("BoatFly", 0.1);
            }

            if (dxz > airSpeedLimit) {
                data.incrementBuffer("BoatSpeed", 0.9);
                if (data.getBuffer("BoatSpeed") > 5) {
                    plugin.sendAlert(player, "BoatSpeed", String.format("air-speed (dxz=%.2f)", dxz), null);
                    data.setBuffer("BoatSpeed", 2.0);
                }
            } else {
                data.decrementBuffer("BoatSpeed", 0.1);
            }
        } else {
            // Grounded or floating ticks pass 0.2 to both decrements, double the airborne decay of
            // 0.1.
            data.decrementBuffer("BoatFly", 0.2);
            data.decrementBuffer("BoatSpeed", 0.2);
        }
    }
}
