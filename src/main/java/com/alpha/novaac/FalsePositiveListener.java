/*
 * Watches movement of Bedrock players without the bypass permission and keeps a per-UUID
 * MovementHistory of vertical delta, sprint state and jump starts. Once enough samples exist,
 * applyFlags decays several movement violation counters whose matching pattern looks regular, and
 * records a compensation entry. Trackers are created on a player's first move and removed when
 * they quit, inside a ConcurrentHashMap.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FalsePositiveListener implements Listener {

    private final Main plugin;
    private final Map<UUID, MovementHistory> trackers;
    private static final double SPEED_FLAG_WEIGHT = 0.15;
    private static final double FLY_FLAG_WEIGHT = 0.08;
    private static final double JUMP_FLAG_WEIGHT = 0.12;

    public FalsePositiveListener(Main plugin) {
        this.plugin = plugin;
        this.trackers = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("bedrock", "falsepositiveprotection")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.isBedrockPlayer()) return;

        UUID id = player.getUniqueId();
        MovementHistory history = trackers.computeIfAbsent(id, k -> new MovementHistory());

        long now = System.currentTimeMillis();
        // Records the vertical delta, not horizontal speed, into the speed window.
        history.recordSpeed(data.getDeltaY(), now);
        history.recordSprint(player.isSprinting(), now);
        // A jump is counted only on the first air tick while moving upward.
        history.recordJump(data.getAirTicks() == 1 && data.getDeltaY() > 0, now);

        if (history.hasEnoughSamples()) {
            applyFlags(player, data, history);
        }
    }

    private void applyFlags(Player player, PlayerData data, MovementHistory history) {
        long now = System.currentTimeMillis();

        if (history.isSprintingConsistently()) {
            data.decayViolations("Speed", 0.08);
            data.decayViolations("NoSlow", 0.05);
        }

        if (history.isSteadySpeedOscillation()) {
            data.decayViolations("Fly", 0.075);
            data.decayViolations("Velocity", 0.05);
        }

        if (history.isJumpConsistent()) {
            data.decayViolations("HighJump", JUMP_FLAG_WEIGHT);
            data.decayViolations("AirJump", 0.1);
        }

        // Applied on every call with enough samples, whichever patterns matched.
        data.applyCompensation("bedrock-compensation", 0.1, now);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops the tracker so a returning player starts with empty windows.
        trackers.remove(event.getPlayer().getUniqueId());
    }
}
