/*
 * Watches survival players' horizontal moves for machine-like regularity. Each qualifying move
 * updates that player's PathingData with the yaw change, the change in horizontal distance and, on
 * leaving the ground, the time since the previous jump. Once 60 acceleration samples exist, every
 * move runs the yaw/acceleration variance test; once 10 jump gaps exist, each new jump runs the
 * timing test. Both tests build a buffer and alert only after repeated hits. State is kept in a
 * map by UUID until cleanup removes it, and handleCheck is empty, so the move event drives all the
 * work.
 */
package com.alpha.novaac.monitor;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PathingMonitor implements BaseCheck, Listener {

    private final Main plugin;

    private final Map<UUID, PathingData> playerPathData = new ConcurrentHashMap<>();

    /**
     * Window length for the yaw and acceleration histories; once the window is full, the robotic
     * test runs on every further qualifying move.
     */
    private static final int SAMPLE_SIZE = 60;
    /**
     * Moves shorter than this horizontally, such as pure look turns, return early and leave the
     * stored last values untouched.
     */
    private static final double MIN_MOVEMENT = 0.01;

    public PathingMonitor(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("movement", "pathing")) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        if (player.isGliding()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Skip unstable connections, mobile players and high-CPS players.
        if (data.isLagSpiking() || data.isMobile()
                || data.getPing() > 120
                || data.getPingVariance() > 45.0
                || data.getCPS() > 9) {
            return;
        }

        Location to = event.getTo();
        Location from = event.getFrom();

        // Calculate movement metrics
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double distH = Math.sqrt(dx * dx + dz * dz);

        if (distH < MIN_MOVEMENT) return;

        PathingData pathData = playerPathData.computeIfAbsent(player.getUniqueId(), k -> new PathingData());

        // Track yaw changes.
        float yaw = to.getYaw();
        // Raw difference with no wrap-around: a move from 359 to 1 gives 358, which the under-180
        // filter discards, as it does changes of 0.01 or less. The yaw history can therefore hold
        // fewer samples than the acceleration history.
        float yawDelta = Math.abs(yaw - pathData.lastYaw);
        if (yawDelta > 0.01 && yawDelta < 180) {
            pathData.yawChanges.addLast(yawDelta);
            if (pathData.yawChanges.size() > SAMPLE_SIZE) {
                pathData.yawChanges.removeFirst();
            }
        }

        // Track acceleration changes (robotic movement has consistent accel).
        double accel = Math.abs(distH - pathData.lastDistH);
        // Absolute change in horizontal distance since the previous qualifying move; the first
        // sample compares against 0, so it equals that move's own distance.
        pathData.accelHistory.addLast(accel);
        if (pathData.accelHistory.size() > SAMPLE_SIZE) {
            pathData.accelHistory.removeFirst();
        }

        if (pathData.accelHistory.size() >= SAMPLE_SIZE) {
            checkRoboticPatterns(player, data, pathData);
        }

        // Track jump timing.
        boolean actuallyOnGround = data.isActuallyOnGround();
        // A jump is grounded on the last qualifying move and airborne on this one. The first jump
        // only stores its time, so gaps start from the second jump.
        if (!actuallyOnGround && pathData.wasOnGround) {
            long currentTime = System.currentTimeMillis();
            if (pathData.lastJumpTime != 0) {
                long interval = currentTime - pathData.lastJumpTime;
                pathData.jumpIntervals.addLast(interval);
                // Keeps the last 15 gaps and needs 10 before testing.
                if (pathData.jumpIntervals.size() > 15) {
                    pathData.jumpIntervals.removeFirst();
                }

                if (pathData.jumpIntervals.size() >= 10) {
                    checkJumpConsistency(player, data, pathData);
                }
            }
            pathData.lastJumpTime = currentTime;
        }

        // Only moves that passed every filter are stored here, so comparisons span qualifying
        // moves rather than raw events.
        pathData.lastYaw = yaw;
        pathData.lastDistH = distH;
        pathData.wasOnGround = actuallyOnGround;
    }

    private void checkRoboticPatterns(Player player, PlayerData data, PathingData pathData) {
        // Check yaw variance
        double avgYaw = pathData.yawChanges.stream().mapToDouble(f -> f).average().orElse(0.0);
        // Population variance over the window. The yaw test (variance under 0.00025 with a mean
        // change above 0.22) is checked first, and acceleration is tested only when it misses.
        double yawVariance = pathData.yawChanges.stream()
                .mapToDouble(f -> Math.pow(f - avgYaw, 2))
                .average().orElse(0.0);

        // Check acceleration variance.
        double avgAccel = pathData.accelHistory.stream().mapToDouble(d -> d).average().orElse(0.0);
        double accelVariance = pathData.accelHistory.stream()
                .mapToDouble(d -> Math.pow(d - avgAccel, 2))
                .average().orElse(0.0);

        // Very low variance = robotic.
        if (yawVariance < 0.00025 && avgYaw > 0.22) {
            // A yaw hit adds 1.5, so from zero the eleventh consecutive hit reaches 16.5 and
            // alerts. The reset to 5.0 means a further alert needs eight more hits.
            pathData.buffer += 1.5;
            if (pathData.buffer > 16.0) {
                plugin.sendAlert(player, getCheckName(), "robotic-yaw-stability (var=" + String.format("%.6f", yawVariance) + ")", null);
                pathData.buffer = 5.0;
            }
        } else if (accelVariance < 0.000003 && avgAccel > 0.003) {
            // Acceleration hits share the same buffer at 1.2 each, with a higher bar of 18, so
            // about fifteen hits from zero are needed before a reset to 6.0.
            pathData.buffer += 1.2;
            if (pathData.buffer > 18.0) {
                plugin.sendAlert(player, getCheckName(), "robotic-acceleration (var=" + String.format("%.8f", accelVariance) + ")", null);
                pathData.buffer = 6.0;
            }
        } else {
            // Each window that matches neither pattern decays the buffer by 0.2, floored at zero,
            // so hits must be frequent to accumulate.
            pathData.buffer = Math.max(0.0, pathData.buffer - 0.2);
        }
    }

    private void checkJumpConsistency(Player player, PlayerData data, PathingData pathData) {
        // Calculate jump interval consistency
        List<Long> intervals = new ArrayList<>(pathData.jumpIntervals);
        // Standard deviation, in milliseconds, of up to 15 stored gaps.
        double avgInterval = intervals.stream().mapToLong(l -> l).average().orElse(0.0);
        double stdDev = Math.sqrt(intervals.stream()
                .mapToDouble(l -> Math.pow(l - avgInterval, 2))
                .average().orElse(0.0));

        // Very low standard deviation = perfectly consistent = cheat.
        if (stdDev < 1.0 && avgInterval > 130) {
            // Flags gaps averaging over 130 ms that vary by under 1 ms. This counter lives in
            // PlayerData under the check name, not in pathData.buffer, and nothing here decays it.
            // From zero, the eighth hit (16) alerts and the counter resets to 4.0.
            data.incrementBuffer(getCheckName(), 2.0);
            if (data.getBuffer(getCheckName()) > 14.0) {
                plugin.sendAlert(player, getCheckName(), "perfect-jump-timing (stdDev=" + String.format("%.2f", stdDev) + "ms)", null);
                data.setBuffer(getCheckName(), 4.0);
            }
        }
    }

    @Override
    public String getCheckName() {
        return "Pathing";
    }

    @Override
    public String getCategory() {
        return "movement";
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    public void cleanup(Player player) {
        // The only removal from playerPathData; without this call, a player's entry stays for the
        // life of the monitor.
        playerPathData.remove(player.getUniqueId());
    }
}
