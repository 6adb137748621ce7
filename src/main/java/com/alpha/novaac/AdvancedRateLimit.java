/*
 * Rate-limits survival-mode interactions, block breaks and block places per player by listening to
 * the three Bukkit events directly, while handleCheck does nothing. Each handler compares the gap
 * since that player's previous action of the same kind against a fixed cooldown. Only actions that
 * arrive too soon are timestamped into a bounded history for that kind, and calculateBurstRate
 * turns it into actions per second. Bursts feed one PlayerData buffer named RateLimit that all
 * three kinds share; crossing its limit sends an alert and cancels the event. Per-player state
 * sits in six UUID-keyed maps that cleanup empties.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class AdvancedRateLimit implements BaseCheck, Listener {

    private final Main plugin;
    /**
     * Time of the previous interaction per player. It is updated on every handled interaction,
     * fast or slow, so each cooldown comparison looks at two consecutive events.
     */
    private final Map<UUID, Long> lastInteractTimes = new HashMap<>();
    private final Map<UUID, Long> lastBreakTimes = new HashMap<>();
    private final Map<UUID, Long> lastPlaceTimes = new HashMap<>();
    /**
     * Holds only timestamps of actions that came within the cooldown of the one before. Slow
     * actions never enter, so the oldest entry can sit far in the past and lower the measured
     * rate.
     */
    private final Map<UUID, Deque<Long>> interactHistory = new HashMap<>();
    private final Map<UUID, Deque<Long>> breakHistory = new HashMap<>();
    private final Map<UUID, Deque<Long>> placeHistory = new HashMap<>();

    // Rate limits
    private static final long INTERACT_COOLDOWN = 50; // 50ms between interactions
    private static final long BREAK_COOLDOWN = 100; // 100ms between breaks
    private static final long PLACE_COOLDOWN = 100; // 100ms between places
    private static final int HISTORY_SIZE = 20; // Only keep last 20 actions
    private static final double BURST_THRESHOLD = 5.0; // Actions per second to trigger alert

    public AdvancedRateLimit(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        // Checks are handled by the event listeners below
    }

    @Override
    public String getCheckName() {
        return "AdvancedRateLimit";
    }

    @Override
    public String getCategory() {
        return "misc";
    }
    

    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        if (!plugin.isCheckEnabled("misc", "ratelimit")) {
            return;
        }
        
        Player player = event.getPlayer();

        // Skip creative/spectator modes
        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }

        // Skip if player is gliding with an elytra
        if (player.isGliding()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();


        // Adaptive check based on cooldown
        long lastInteract = lastInteractTimes.getOrDefault(uuid, 0L);
        // A player with no entry defaults to 0, so the gap equals the whole epoch time and their
        // first interaction takes the normal branch.
        if (now - lastInteract < INTERACT_COOLDOWN) {
            Deque<Long> history = interactHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);

            // Keep only recent history
            while (history.size() > HISTORY_SIZE) {
                history.removeFirst();
            }

            // Analyze burst pattern
            double burstRate = calculateBurstRate(history);

            // With timestamps at 0, 30 and 60 ms the rate is 3 / 0.06 s = 50 per second, far above
            // 5.0. Three entries spread over 10 seconds give 0.3 and pass.
            if (burstRate > BURST_THRESHOLD) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    // The buffer is shared by interact, break and place bursts. If incrementBuffer
                    // adds its amount, a buffer at 0 reaches 6 on the third burst and alerts.
                    // Resetting it to 2.0 means each later alert needs two more bursts.
                    data.incrementBuffer("RateLimit", 2.0);
                    if (data.getBuffer("RateLimit") > 5.0) {
                        plugin.sendAlert(player, "RateLimit", String.format("interact-burst (rate=%.2f)", burstRate), event);
                        data.setBuffer("RateLimit", 2.0);
                        // Only the burst that crosses the buffer limit is cancelled; the earlier
                        // bursts go through.
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            // Normal interaction, let the buffer decay
            PlayerData data = plugin.getData(player);
            if (data != null) {
                // Only interactions decay the shared buffer; slow breaks and places leave it
                // unchanged.
                data.decrementBuffer("RateLimit", 0.1);
            }
        }

        // Recorded after the checks, so the next event compares against this one even when this
        // one was flagged.
        lastInteractTimes.put(uuid, now);
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        if (!plugin.isCheckEnabled("misc", "ratelimit")) {
            return;
        }
        
        Player player = event.getPlayer();

        // As in every handler, only SURVIVAL passes, so adventure mode is skipped too; unlike
        // interactions, breaks have no gliding exemption.
        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        long lastBreak = lastBreakTimes.getOrDefault(uuid, 0L);
        // Same scheme as interactions, with a 100 ms cooldown and its own history, but with no
        // decay branch.
        if (now - lastBreak < BREAK_COOLDOWN) {
            Deque<Long> history = breakHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);

            while (history.size() > HISTORY_SIZE) {
                history.removeFirst();
            }

            double burstRate = calculateBurstRate(history);

            if (burstRate > BURST_THRESHOLD) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.incrementBuffer("RateLimit", 2.0);
                    if (data.getBuffer("RateLimit") > 5.0) {
                        plugin.sendAlert(player, "RateLimit", String.format("break-burst (rate=%.2f)", burstRate), event);
                        data.setBuffer("RateLimit", 2.0);
                        event.setCancelled(true);
                    }
                }
            }
        }

        lastBreakTimes.put(uuid, now);
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        if (!plugin.isCheckEnabled("misc", "ratelimit")) {
            return;
        }
        
        Player player = event.getPlayer();

        if (player.getGameMode() != GameMode.SURVIVAL) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        long lastPlace = lastPlaceTimes.getOrDefault(uuid, 0L);
        if (now - lastPlace < PLACE_COOLDOWN) {
            Deque<Long> history = placeHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
            history.addLast(now);

            while (history.size() > HISTORY_SIZE) {
                history.removeFirst();
            }

            double burstRate = calculateBurstRate(history);

            if (burstRate > BURST_THRESHOLD) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.incrementBuffer("RateLimit", 2.0);
                    if (data.getBuffer("RateLimit") > 5.0) {
                        plugin.sendAlert(player, "RateLimit", String.format("place-burst (rate=%.2f)", burstRate), event);
                        data.setBuffer("RateLimit", 2.0);
                        event.setCancelled(true);
                    }
                }
            }
        }

        lastPlaceTimes.put(uuid, now);
    }

    private double calculateBurstRate(Deque<Long> history) {
        // At least three too-soon actions must be recorded before any rate is reported.
        if (history.size() < 3) {
            return 0.0;
        }

        List<Long> times = new ArrayList<>(history);
        // The window spans from the oldest to the newest kept entry. For example, 20 entries
        // spanning 2000 ms end to end give 20 / 2.0 = 10 per second.
        long windowMs = times.get(times.size() - 1) - times.get(0);
        // Equal first and last timestamps would mean dividing by zero seconds, so that case
        // reports no burst.
        if (windowMs == 0) {
            return 0.0;
        }

        // Actions per second
        return (times.size() / (double) (windowMs / 1000.0));
    }

    // Removes all stored state for the player
    public void cleanup(Player player) {
        // The shared RateLimit buffer lives in PlayerData and is not reset here.
        UUID uuid = player.getUniqueId();
        lastInteractTimes.remove(uuid);
        lastBreakTimes.remove(uuid);
        lastPlaceTimes.remove(uuid);
        interactHistory.remove(uuid);
        breakHistory.remove(uuid);
        placeHistory.remove(uuid);
    }
}
