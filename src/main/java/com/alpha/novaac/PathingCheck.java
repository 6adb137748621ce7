/*
 * Looks for over-regular movement from survival-mode players, one PlayerMoveEvent at a time. Each
 * move that passes the gating filters updates that player's rolling windows in a PathingState,
 * which is kept in a map keyed by UUID. Once 60 speed samples exist, checkYawStability compares
 * the variance of yaw and speed changes against tiny thresholds to build a robotScore. Separately,
 * checkJumpTiming measures the spread of intervals between true-to-false changes of
 * playerData.rotationTracker(). A candidate flag reaches plugin.handleFlag only when
 * dataStore.evaluateWithData does not filter it, and removePlayer is the only place state is
 * discarded.
 */
package com.alpha.novaac;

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

public class PathingCheck extends Check implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    /**
     * Holds one PathingState per player UUID, created lazily on the player's first counted move;
     * the concurrent map allows removePlayer to run alongside event handling.
     */
    private final Map<UUID, PathingState> trackers = new ConcurrentHashMap<>();

    /**
     * Sets the window size for yaw and speed deltas; yaw and speed analysis begins once 60 speed
     * samples are held and then runs on every later counted move.
     */
    private static final int MAX_SAMPLES = 60;
    /**
     * Also serves as the lower bound, in degrees, for keeping a yaw change.
     */
    private static final double MIN_MOVE_DISTANCE = 0.01;

    public PathingCheck(Main plugin) {
        this.plugin = plugin;
        this.dataStore = plugin.getDataStore();
    }

    @Override
    public String getCheckName() {
        return "Pathing";
    }

    @Override
    public String getDescription() {
        return "movement";
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) {
            return;
        }

        if (!plugin.isCheckEnabled("movement", "pathing")) {
            return;
        }

        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }

        if (player.isGliding()) {
            return;
        }

        PlayerData playerData = plugin.getPlayerData(player);
        if (playerData == null) {
            return;
        }

        // Stops before any state is touched when a gate trips; for example, a ping of 121 or a
        // teleport tick count of 10 ends processing here.
        if (playerData.violationLevels() || playerData.isExempt() || playerData.getPing() > 120 || playerData.getFallDistance() > 45.0 || playerData.getTeleportTicks() > 9) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontalDelta = Math.sqrt(dx * dx + dz * dz);

        // Moves under 0.01 blocks horizontally add no samples and leave lastYaw and lastSpeed
        // unchanged.
        if (horizontalDelta < MIN_MOVE_DISTANCE) {
            return;
        }

        PathingState state = trackers.computeIfAbsent(player.getUniqueId(), uuid -> new PathingState());

        float yaw = to.getYaw();
        // Takes the absolute difference without wrapping, and only values strictly between 0.01
        // and 180 are kept; for example, a turn from 10.0 to 10.5 stores 0.5.
        float yawDelta = Math.abs(yaw - state.lastYaw);
        
        if (yawDelta > MIN_MOVE_DISTANCE && yawDelta < 180.0f) {
            state.yawDeltas.addLast(yawDelta);
            if (state.yawDeltas.size() > MAX_SAMPLES) state.yawDeltas.removeFirst();
        }

        // Records the change in horizontal distance from the previous counted move; the first
        // sample is compared against the initial lastSpeed of 0.0.
        double speedDelta = Math.abs(horizontalDelta - state.lastSpeed);
        state.speedDeltas.addLast(speedDelta);
        if (state.speedDeltas.size() > MAX_SAMPLES) state.speedDeltas.removeFirst();

        if (state.speedDeltas.size() >= MAX_SAMPLES) {
            checkYawStability(player, playerData, state);
        }

        // Record the interval between consecutive take-offs
        boolean lastGroundState = playerData.rotationTracker();
        // Runs only on a true-to-false change; the first such change just stores a timestamp,
        // because lastMoveTime starts at 0.
        if (!lastGroundState && state.lastFlag) {
            long now = System.currentTimeMillis();
            if (state.lastMoveTime != 0) {
                long timeDelta = now - state.lastMoveTime;
                state.jumpIntervals.addLast((long) timeDelta);
                // Keeps at most 15 intervals, and timing analysis starts once 10 are held.
                if (state.jumpIntervals.size() > 15) state.jumpIntervals.removeFirst();

                if (state.jumpIntervals.size() >= 10) {
                    checkJumpTiming(player, playerData, state);
                }
            }
            state.lastMoveTime = now;
        }
        // Saved on every counted move so the next event can detect the transition.
        state.lastFlag = lastGroundState;

        state.lastYaw = yaw;
        state.lastSpeed = horizontalDelta;
        // checkYawStability runs earlier in the same event, so it sees the sneaking state from the
        // previous counted move.
        state.wasSneaking = player.isSneaking();
    }

    /**
     * Computes the population mean and variance of both windows. If yawDeltas is empty, yawMean is
     * 0/0 = NaN, both yaw comparisons are false, and only the speed branch can apply.
     */
    private void checkYawStability(Player player, PlayerData playerData, PathingState state) {
        double yawMean = 0;
        for (double v : state.yawDeltas) yawMean += v;
        yawMean /= state.yawDeltas.size();

        double yawVariance = 0;
        for (double v : state.yawDeltas) {
            double diff = v - yawMean;
            yawVariance += diff * diff;
        }
        yawVariance /= state.yawDeltas.size();

        double speedMean = 0;
        for (double v : state.speedDeltas) speedMean += v;
        speedMean /= state.speedDeltas.size();

        double speedVariance = 0;
        for (double v : state.speedDeltas) {
            double diff = v - speedMean;
            speedVariance += diff * diff;
        }
        speedVariance /= state.speedDeltas.size();

        // Steady turning above 0.22 degrees per move adds 1.5 per call, so 11 consecutive hits
        // give 16.5, the first value over 16.0; while sneaking, the score instead decays by 0.1.
        if (yawVariance < 0.00025 && yawMean > 0.22) {
            if (!state.wasSneaking) {
                state.robotScore += 1.5;
                if (state.robotScore > 16.0) {
                    // Confidence falls as variance rises; for example, a variance of 0.0001 gives
                    // 1 - 0.4 = 0.6.
                    double confidence = Math.max(0.0, Math.min(1.0, 1.0 - (yawVariance / 0.00025)));
                    String details = "robotic-yaw-stability (var=" + String.format("%.6f", yawVariance) + ")";
                    
                    FilterResult filterResult = dataStore.evaluateWithData(player, playerData, getCheckName(), confidence, details);
                    if (!filterResult.filtered) {
                        plugin.handleFlag(player, getCheckName(), details, null);
                    }
                    // Resets to zero after every flag attempt, whether it was filtered or not.
                    state.robotScore = 0.0;
                }
            } else {
                state.robotScore = Math.max(0, state.robotScore - 0.1);
            }
        } else if (speedVariance < 0.000003 && speedMean > 0.003) {
            state.robotScore += 1.2;
            if (state.robotScore > 18.0) {
                double confidence = Math.max(0.0, Math.min(1.0, 1.0 - (speedVariance / 0.000003)));
                String details = "robotic-acceleration (var=" + String.format("%.8f", speedVariance) + ")";
                
                FilterResult filterResult = dataStore.evaluateWithData(player, playerData, getCheckName(), confidence, details);
                if (!filterResult.filtered) {
                    plugin.handleFlag(player, getCheckName(), details, null);
                }
                state.robotScore = 6.0;
            }
        } else {
            // Decays by 0.2 per non-matching call, with 0 as the floor.
            state.robotScore = Math.max(0, state.robotScore - 0.2);
        }
    }

    /**
     * Computes the population standard deviation of take-off intervals in milliseconds; for
     * example, intervals all within 500 ± 0.5 give a stdDev of 0.5 and a confidence of 0.5.
     */
    private void checkJumpTiming(Player player, PlayerData playerData, PathingState state) {
        List<Long> intervals = new ArrayList<>(state.jumpIntervals);
        double mean = 0;
        for (long v : intervals) mean += v;
        mean /= intervals.size();

        double variance = 0;
        for (long v : intervals) {
            double diff = v - mean;
            variance += diff * diff;
        }
        variance /= intervals.size();

        double stdDev = Math.sqrt(variance);

        if (stdDev < 1.0 && mean > 130.0) {
            // Uses the PlayerData buffer for this check instead of robotScore: it adds 2.0 per
            // suspicious call, attempts a flag once the buffer exceeds 14.0, then lowers it by
            // 4.0.
            playerData.addBuffer(getCheckName(), 2.0);
            if (playerData.getBuffer(getCheckName()) > 14.0) {
                double confidence = Math.max(0.0, Math.min(1.0, 1.0 - stdDev));
                String details = "perfect-jump-timing (stdDev=" + String.format("%.2f", stdDev) + "ms)";
                
                FilterResult filterResult = dataStore.evaluateWithData(player, playerData, getCheckName(), confidence, details);
                if (!filterResult.filtered) {
                    plugin.handleFlag(player, getCheckName(), details, null);
                }
                playerData.reduceBuffer(getCheckName(), 4.0);
            }
        }
    }

    /**
     * Left empty because all of this check's work happens in onPlayerMove.
     */
    @Override
    public void runCheck(Player player, PlayerData playerData, Object o) {
    }

    public void removePlayer(Player player) {
        trackers.remove(player.getUniqueId());
    }
}
