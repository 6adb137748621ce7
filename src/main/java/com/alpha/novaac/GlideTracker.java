/*
 * Tracks elytra glides per player to judge whether their horizontal speed fits a firework boost.
 * Velocity changes, firework boosts and glide recoveries start or adjust a GlideState keyed by
 * UUID. updateGlide, reached each tick through tickGlide, counts glide ticks and adds to a
 * suspicion score once the boost window has passed or the speed looks wrong. isGlideAllowed,
 * hasGlideGrace and the getters read that state, where a startTime of -1 means no glide is active,
 * and removePlayer discards it.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class GlideTracker {

    private static final double SPEED_FACTOR = 0.15;
    private static final int SHORT_WINDOW = 16;
    private static final int MEDIUM_WINDOW = 22;
    private static final int LONG_WINDOW = 28;
    private static final double MAX_GLIDE_SPEED = 4.5;
    private static final double DRAG_FACTOR = 0.99;

    private final Map<UUID, GlideState> states = new ConcurrentHashMap<>();

    /**
     * Restarts the glide from the horizontal length of the new direction, but keeps the score and
     * tick window already stored.
     */
    public final void onVelocityChange(Player player, PlayerData data, Vector dir) {
        GlideState s = states.computeIfAbsent(player.getUniqueId(), k -> new GlideState());
        s.startTime = data.getTickTimestamp();
        double mag = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
        s.expectedSpeed = mag;
        s.ticks = 0;
        s.boosted = false;
    }

    public final void onFireworkBoost(Player player, PlayerData data, int level) {
        GlideState s = states.computeIfAbsent(player.getUniqueId(), k -> new GlideState());
        // A boost during an active glide keeps its start, expected speed and score; only a fresh
        // glide is reset here.
        if (s.startTime < 0) {
            s.startTime = data.getTickTimestamp();
            s.expectedSpeed = getHorizontalSpeed(player);
            s.ticks = 0;
            s.boosted = false;
            s.score = 0.0;
        }
        switch (level) {
            case 1:
                s.tickWindow = SHORT_WINDOW;
                break;
            case 2:
                s.tickWindow = MEDIUM_WINDOW;
                break;
            case 3:
                s.tickWindow = LONG_WINDOW;
                break;
            default:
                s.tickWindow = SHORT_WINDOW;
                break;
        }
        // Example: level 2 with expected speed 0.5 gives e = 0.5 + 0.15 * 22 = 3.8, so current
        // speeds strictly between 2.66 and 4.94 count as boosted.
        double e = s.expectedSpeed + (SPEED_FACTOR * s.tickWindow);
        double c = getHorizontalSpeed(player);
        // the boost is plausible if the current speed is within 30% of the expected one
        if (c > e * 0.7 && c < e * 1.3) {
            s.boosted = true;
        } else {
            s.score += 0.5;
        }
    }

    public final void onGlideRecover(Player player, PlayerData data) {
        if (player == null || data == null) return;
        data.setLastElytraTime(System.currentTimeMillis());
        GlideState s = states.computeIfAbsent(player.getUniqueId(), k -> new GlideState());
        if (s.startTime < 0) {
            s.startTime = data.getTickTimestamp();
            s.expectedSpeed = getHorizontalSpeed(player);
            s.ticks = 0;
            s.boosted = false;
            s.score = 0.0;
            s.tickWindow = SHORT_WINDOW;
            return;
        }
        // Each recovery stretches the window by 6, up to a cap of 34, and rewinds the tick count
        // by 5 without going below zero; for example, window 28 with 12 ticks becomes 34 with 7.
        s.tickWindow = Math.min(s.tickWindow + 6, LONG_WINDOW + 6);
        s.ticks = Math.max(0, s.ticks - 5);
    }

    public final void updateGlide(Player player, PlayerData data) {
        GlideState s = states.get(player.getUniqueId());
        if (s == null || s.startTime < 0) return;
        if (!player.isGliding()) {
            // Ending the glide keeps the score, which is reset only when onFireworkBoost or
            // onGlideRecover next start a fresh glide.
            s.startTime = -1;
            return;
        }
        s.ticks++;
        double c = getHorizontalSpeed(player);
        if (s.ticks > s.tickWindow + 5) {
            s.score += 0.3;
        }
        if (c > MAX_GLIDE_SPEED) {
            s.score += 0.4;
        }
        if (s.ticks > s.tickWindow + 5) {
            // expected speed decays by the drag factor for each tick past the boost window
            double e = s.expectedSpeed * Math.pow(DRAG_FACTOR, s.ticks - s.tickWindow);
            // Example: window 16 and expected speed 3.0 at tick 22 give e ≈ 2.824, so a current
            // speed of 1.2 differs by about 1.62 and adds 0.2.
            double d = Math.abs(c - e);
            if (d > 1.5) {
                s.score += 0.2;
            }
        }
    }

    public final void tickGlide(Player player, PlayerData data) {
        updateGlide(player, data);
    }

    public final boolean isGlideAllowed(Player player, PlayerData data) {
        GlideState s = states.get(player.getUniqueId());
        if (s == null || s.startTime < 0) return true;
        // Any score is tolerated until three ticks past the window; after that, starting from
        // zero, four over-window ticks at 0.3 each (1.2) are enough to deny the glide.
        if (s.ticks <= s.tickWindow + 3) return true;
        if (s.score < 1.0) return true;
        return false;
    }

    public final double getScore(Player player) {
        GlideState s = states.get(player.getUniqueId());
        if (s == null) return 0;
        return s.score;
    }

    public final boolean isBoosted(Player player) {
        GlideState s = states.get(player.getUniqueId());
        // Players who were never tracked count as boosted.
        if (s == null) return true;
        return s.boosted;
    }

    public final int getGlideTicks(Player player) {
        GlideState s = states.get(player.getUniqueId());
        if (s == null) return 0;
        return s.ticks;
    }

    public final boolean isGlideTicksBelow(Player player, int threshold) {
        GlideState s = states.get(player.getUniqueId());
        if (s == null || s.startTime < 0) return false;
        return s.ticks < threshold;
    }

    public final boolean hasGlideGrace(Player player, PlayerData data) {
        if (player == null || data == null) return false;
        GlideState s = states.get(player.getUniqueId());
        // Grace lasts five ticks longer than the margin in isGlideAllowed, or until 5000 ms after
        // onGlideRecover last stamped the elytra time.
        if (s != null && s.startTime >= 0 && s.ticks <= s.tickWindow + 8) return true;
        long now = System.currentTimeMillis();
        if (now - data.getLastElytraTime() < 5000L) return true;
        return false;
    }

    private double getHorizontalSpeed(Player player) {
        Vector v = player.getVelocity();
        return Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
    }

    public final void removePlayer(Player player) {
        states.remove(player.getUniqueId());
    }

    public static GlideTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static final GlideTracker INSTANCE = new GlideTracker();
    }
}
