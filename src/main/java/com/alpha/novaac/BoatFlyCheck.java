/*
 * Scores suspicious boat movement per move, using two PlayerData buffers, "BoatFly" and
 * "BoatSpeed". It returns early when the check is disabled, the rider is exempt or not in a boat,
 * or lag is high. It then decides from SimCollision and nearby liquid whether the boat is
 * supported. Unsupported boats that rise, hold height, descend slowly or move fast horizontally
 * add to the buffers, and a flag is raised once a buffer passes its threshold. Supported boats and
 * clear falls only decay the buffers.
 */
package com.alpha.novaac;

import com.alpha.novaac.engine.SimCollision;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class BoatFlyCheck {

    public static void check(final Player player, final PlayerData data, final Location from, final Location to, final Main plugin) {
        if (!plugin.isCheckEnabled("movement", "boatfly")) return;
        if (!player.isInsideVehicle()) return;
        if (data.isMovementExempt() || data.isCheckExempt()) return;

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Boat)) return;

        int latency = data.getPing();
        double tickRate = data.getTickRate();
        // Assumes a full 20 TPS when no monitor is present.
        double serverTPS = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;

        if (latency > 230 || tickRate > 80.0 || serverTPS < 18.5) return;

        double dY = to.getY() - from.getY();
        double dXZ = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());

        // The allowed vertical change rises with ping and is capped. At 100 ms it is -0.03 + 0.01
        // = -0.02, and from 200 ms on it stays at -0.01.
        double glideDeltaT = -0.03 + Math.min(0.02, latency / 10000.0);
        // Horizontal allowance grows with ping, for example 0.18 + 0.05 = 0.23 at 60 ms, capped at
        // 0.28 from 120 ms.
        double horizontalBoost = 0.18 + Math.min(0.10, latency / 1200.0);

        // A drop steeper than 0.22, in the move or in the boat's own velocity, counts as a real
        // fall.
        boolean launched = dY < -0.22 || vehicle.getVelocity().getY() < -0.22;
        boolean tinyLiquid = vehicle.getLocation().getBlock().isLiquid() || vehicle.getLocation().clone().subtract(0.0, 0.1, 0.0).getBlock().isLiquid();

        Location vehicleLoc = vehicle.getLocation();
        boolean grounded = SimCollision.isOnGround(vehicleLoc.getWorld(), vehicleLoc.getX(), vehicleLoc.getY(), vehicleLoc.getZ()) || tinyLiquid;
        boolean hovering = !grounded && !tinyLiquid;

        // Below this point dY is at least -0.22 when launched is false.
        if (hovering) {
            if (launched) {
                data.decayBuffer("BoatFly", 0.45);
                data.decayBuffer("BoatSpeed", 0.35);
                return;
            }

            // At 1.20 per move, five straight hovering moves reach 6.0 and pass the threshold of
            // 5.
            if (dY > glideDeltaT) {
                data.increaseBuffer("BoatFly", 1.20);
                if (data.getBuffer("BoatFly") > 5.0) {
                    plugin.flag(player, "BoatFly", String.format("hovering (dy=%.2f)", dY), null);
                    data.reduceBuffer("BoatFly", 2.5);
                }
            } else {
                // Severity peaks near a -0.22 drop and fades toward zero descent. At dY = -0.22 it
                // is 1.20, at -0.11 it is 0.60, and at -0.03 the formula gives about 0.16, which
                // is raised to the 0.30 floor.
                double glideSeverity = Math.max(0.30, 1.20 * (1.0 - Math.abs(dY + 0.22) / 0.22));
                data.increaseBuffer("BoatFly", glideSeverity);
                if (data.getBuffer("BoatFly") > 7.0) {
                    plugin.flag(player, "BoatFly", String.format("glide (dy=%.3f)", dY), null);
                    data.reduceBuffer("BoatFly", 3.0);
                }
            }

            // Fast horizontal air travel adds to both buffers, but only while the boat is not
            // dropping faster than 0.16.
            if (dXZ > horizontalBoost && dY > -0.16) {
                data.increaseBuffer("BoatSpeed", 0.90);
                data.increaseBuffer("BoatFly", 0.80);
                if (data.getBuffer("BoatSpeed") > 5.0) {
                    // Speed flags are still reported under the "BoatFly" name, with the detail
                    // text telling them apart.
                    plugin.flag(player, "BoatFly", String.format("air-speed (dxz=%.2f)", dXZ), null);
                    data.reduceBuffer("BoatSpeed", 2.0);
                }
            } else {
                data.decayBuffer("BoatSpeed", 0.10);
            }
        } else {
            data.decayBuffer("BoatFly", 0.20);
            data.decayBuffer("BoatSpeed", 0.20);
        }
    }
}
