/*
 * Watches player movement for irregular motion. onPlayerMove skips disabled checks, bypassing or
 * admin-exempt players, riders, players who can fly and pending setbacks. It clears the per-player
 * LocationHistory2 during teleports, movement grace or exempt moves, and otherwise appends each
 * destination. Once 15 samples are stored, checkDrift blends three scores into a drift value, adds
 * or decays violation points, and empties the history. Histories are kept in a concurrent map
 * keyed by player UUID and are removed when the player quits.
 */
package com.alpha.novaac;

import com.alpha.novaac.movement.MovementExemptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class SimulationDriftListener implements Listener {
    private final Main plugin;
    private final Map<UUID, LocationHistory2> histories;
    private final MovementExemptionManager exemptions;

    public SimulationDriftListener(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
        this.exemptions = new MovementExemptionManager(plugin);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!this.plugin.isCheckEnabled("exploit", "simulationdrift")) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) {
            return;
        }

        PlayerData data = this.plugin.getPlayerData(player);
        if (data == null) {
            return;
        }
        if (player.getVehicle() != null) {
            return;
        }

        // Players who are allowed to fly or are flying are skipped
        if (player.getAllowFlight() || player.isFlying()) {
            return;
        }

        if (this.plugin.isAdminExempt(player)) {
            return;
        }
        if (data.getPendingSetback() != null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        LocationHistory2 history = this.histories.computeIfAbsent(uuid, (u) -> {
            return new LocationHistory2();
        });

        // Clearing on an exempt move stops positions from before and after a teleport or exemption
        // from being measured as one path.
        ExemptionResult exemption = this.exemptions.evaluateExemption(player, data, event.getFrom(), event.getTo());
        if (data.isTeleporting() || data.hasMovementGrace() || exemption.isExempt()) {
            history.clear();
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || from == null) {
            return;
        }

        long now = System.currentTimeMillis();
        history.addLocation(to, now);

        // checkDrift always clears the history, so a check runs once per 15 recorded moves, each
        // time over a fresh set of 15 locations (14 steps).
        if (history.size() >= 15) {
            checkDrift(player, data, history, player.isSwimming());
        }
    }

    private void checkDrift(Player player, PlayerData data, LocationHistory2 history, boolean swimming) {
        double consistency = directionConsistency(history);
        double speedCv = speedConsistency(history);
        double variation = speedVariation(history);

        // The weights add up to 1.0 and each term lies in 0..1, so drift also stays in 0..1.
        double drift = (consistency * 0.35) + (speedCv * 0.35) + (variation * 0.30);

        double alertThreshold = swimming ? 0.9 : 0.8;
        double directionThreshold = swimming ? 0.95 : 0.9;

        int currentPing = data.getCurrentPing();
        // A ping above 100 ms raises both thresholds by (ping − 100)/400, capped at 0.12: 140 ms
        // adds 0.10, and 160 ms or more adds 0.12.
        double pingBuffer = currentPing > 100 ? Math.min(0.12, (currentPing - 100) / 400.0) : 0.0;

        boolean suspicious = (drift > (alertThreshold + pingBuffer))
                || (consistency > (directionThreshold + pingBuffer));

        if (suspicious) {
            data.addViolation("SimulationDrift", 1.5);
            long now = System.currentTimeMillis();
            data.recordEvent("simulation-drift", 1.5, now);

            double vl = data.getViolation("SimulationDrift");
            if (vl > 8.0) {
                // The labels follow the three terms in order: pos is directionConsistency, vel is
                // speedConsistency and acc is speedVariation.
                String details = String.format("drift=%.2f pos=%.2f vel=%.2f acc=%.2f", drift, consistency, speedCv, variation);
                this.plugin.handleFlag(player, "SimulationDrift", details, null);
                data.reduceViolation("SimulationDrift", 4.0);
            }
        } else {
            data.decayViolation("SimulationDrift", 0.25);
        }

        history.clear();
    }

    /**
     * Returns the mean turning angle between successive 3D step directions as a fraction of a
     * right angle, capped at 1, so a straight path gives 0 and steady 90° turns give 1. Steps
     * shorter than 0.005 blocks are skipped, and fewer than 6 locations or 4 usable steps return
     * 0.
     */
    private double directionConsistency(LocationHistory2 history) {
        Location[] locs = history.toLocationArray();
        if (locs.length < 6) {
            return 0.0;
        }

        List<double[]> directions = new ArrayList<>();
        for (int i = 1; i < locs.length; i++) {
            double dx = locs[i].getX() - locs[i - 1].getX();
            double dy = locs[i].getY() - locs[i - 1].getY();
            double dz = locs[i].getZ() - locs[i - 1].getZ();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 0.005) {
                continue;
            }
            directions.add(new double[] {dx / len, dy / len, dz / len});
        }

        if (directions.size() < 4) {
            return 0.0;
        }

        double avgAngle = 0.0;
        int count = 0;
        for (int i = 1; i < directions.size(); i++) {
            double[] a = directions.get(i - 1);
            double[] b = directions.get(i);
            double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
            // Clamping keeps acos from returning NaN when rounding pushes a dot product of unit
            // vectors just outside −1..1.
            dot = Math.max(-1.0, Math.min(1.0, dot));
            double angle = Math.acos(dot);
            avgAngle += angle;
            count++;
        }

        if (count == 0) {
            return 0.0;
        }

        avgAngle /= count;
        return Math.min(1.0, avgAngle / (Math.PI / 2.0));
    }

    /**
     * Returns the standard deviation of horizontal speeds divided by their mean, capped at 1;
     * speeds alternating between 0.2 and 0.6 have mean 0.4 and deviation 0.2, which gives 0.5.
     */
    private double speedConsistency(LocationHistory2 history) {
        double[] speeds = history.horizontalSpeeds();
        if (speeds.length < 5) {
            return 0.0;
        }

        double mean = 0.0;
        for (double s : speeds) {
            mean += s;
        }
        mean /= speeds.length;
        // A near-zero mean means the player hardly moved, so the method returns 0 instead of
        // dividing by that mean.
        if (mean < 0.01) {
            return 0.0;
        }

        double variance = 0.0;
        for (double s : speeds) {
            double d = s - mean;
            variance += d * d;
        }
        variance /= speeds.length;

        return Math.min(1.0, Math.sqrt(variance) / mean);
    }

    /**
     * Applies the same deviation-over-mean measure to the absolute changes between consecutive
     * speeds, so steady acceleration scores low and uneven jumps in speed score high; the added
     * 0.001 keeps the divisor positive.
     */
    private double speedVariation(LocationHistory2 history) {
        double[] speeds = history.horizontalSpeeds();
        if (speeds.length < 5) {
            return 0.0;
        }

        double[] deltas = new double[speeds.length - 1];
        for (int i = 1; i < speeds.length; i++) {
            deltas[i - 1] = Math.abs(speeds[i] - speeds[i - 1]);
        }

        double mean = 0.0;
        for (double d : deltas) {
            mean += d;
        }
        mean /= deltas.length;
        if (mean < 0.001) {
            return 0.0;
        }

        double variance = 0.0;
        for (double d : deltas) {
            double diff = d - mean;
            variance += diff * diff;
        }
        variance /= deltas.length;

        return Math.min(1.0, Math.sqrt(variance) / (mean + 0.001));
    }

    /**
     * Removing the history means a player who rejoins starts with an empty one; null ids are
     * ignored.
     */
    public void forgetPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        this.histories.remove(playerId);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        forgetPlayer(event.getPlayer().getUniqueId());
    }
}
