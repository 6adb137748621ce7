package com.alpha.novaac;

import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Replays vanilla gravity on the positions of movement packets: in mid-air each tick's vertical
 * motion is the previous one minus 0.08, times 0.98. Rising while gravity says falling is flagged.
 */
public class FlyingSimulator {
    private final Main plugin;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public FlyingSimulator(Main plugin) {
        this.plugin = plugin;
    }

    public void simulate(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper) {
        State state = states.computeIfAbsent(player.getUniqueId(), k -> new State());
        synchronized (state) {
            // A tick without a position leaves a gap, so the next motion spans several ticks and
            // cannot be compared with a one-tick prediction.
            if (!wrapper.hasPositionChanged()) {
                state.valid = false;
                return;
            }
            double y = wrapper.getLocation().getY();
            boolean ground = wrapper.isOnGround();
            if (state.valid && state.hasMotion && !state.ground && !ground && !isExempt(player, data)) {
                double dy = y - state.y;
                double predicted = (state.motionY - 0.08) * 0.98;
                if (dy > 0.0 && predicted < -0.02 && dy - predicted > 0.05) {
                    data.addViolation("PacketGravity", 1.0);
                    if (data.getViolation("PacketGravity") >= 5.0) {
                        plugin.handleFlag(player, "Fly", String.format("packet-gravity (dy=%.3f expected=%.3f)", dy, predicted), null);
                        data.reduceViolation("PacketGravity", 2.5);
                    }
                } else {
                    data.decayViolation("PacketGravity", 0.1);
                }
            }
            state.hasMotion = state.valid;
            state.motionY = y - state.y;
            state.y = y;
            state.ground = ground;
            state.valid = true;
        }
    }

    private boolean isExempt(Player player, PlayerData data) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (player.isFlying() || player.getAllowFlight() || player.isGliding() || player.isRiptiding() || player.isInsideVehicle()) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (data.isExempt() || data.isTeleporting() || data.hasRecentTeleport()) return true;
        if (data.isInWater() || data.isInLava() || data.isClimbing()) return true;
        // Knockback and other pushes within the last second.
        return System.currentTimeMillis() - data.getVelocityStamp() < 1000L;
    }

    private static final class State {
        double y;
        double motionY;
        boolean ground;
        boolean valid;
        boolean hasMotion;
    }
}
