/*
 * Listens for interact, break and place events from survival players and flags bursts of actions
 * that arrive closer together than a per-action interval. For each UUID, every action type keeps
 * its own last time and a rolling deque of up to 20 fast timestamps. calculateRate() turns a deque
 * into actions per second, and sustained high rates push a shared "RateLimit" violation in
 * PlayerData toward the 8.0 flag level. Place bursts are excused when isScaffoldPattern() sees
 * pillaring. removePlayer() drops all seven per-player entries.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Rate limiter for interact, block break and block place bursts
 * 
 * - Rolling window tracking
 * - Burst detection
 * - Bypass for legitimate pillaring
 */
public class RateLimitCheck extends Check implements Listener {
    private final Main plugin;
    
    /**
     * Time of each player's previous action of each kind, fast or not; the first event for a UUID
     * is compared against 0 and so never counts as fast.
     */
    private final Map<UUID, Long> lastInteractTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTimes = new ConcurrentHashMap<>();
    
    // Rolling window of recent fast actions
    private final Map<UUID, Deque<Long>> interactHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> breakHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> placeHistory = new ConcurrentHashMap<>();
    /**
     * Block locations of fast placements, added in step with placeHistory, capped at the same 20
     * entries and passed to isScaffoldPattern().
     */
    private final Map<UUID, Deque<Location>> placeLocations = new ConcurrentHashMap<>();
    
    /**
     * A gap shorter than these millisecond intervals counts as fast, and only fast actions enter
     * the history deques.
     */
    private static final long INTERACT_INTERVAL_MS = 18;
    private static final long BREAK_INTERVAL_MS = 35;
    private static final long PLACE_INTERVAL_MS = 100;
    /**
     * Maximum number of timestamps kept per deque, and so the window that calculateRate()
     * measures.
     */
    private static final int BURST_SIZE = 20; 
    /**
     * Actions-per-second limits compared with calculateRate(); the interval above only decides
     * whether a sample is recorded, and a rate above these adds violation points.
     */
    private static final double INTERACT_RATE_LIMIT = 18.0;
    private static final double BREAK_RATE_LIMIT = 16.0;
    private static final double PLACE_RATE_LIMIT = 8.0;
    
    public RateLimitCheck(Main plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getCheckName() {
        return "AdvancedRateLimit";
    }
    
    @Override
    public String getDescription() {
        return "misc";
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Both the global switch and the misc/ratelimit toggle must be on; otherwise nothing is
        // updated, not even the last time.
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;
        
        Player player = event.getPlayer();
        
        // Only survival players are tracked, and interactions while gliding are skipped as well.
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        if (player.isGliding()) return; 
        
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        long lastTime = lastInteractTimes.getOrDefault(uuid, 0L);
        long timeDiff = now - lastTime;
        
        // Only fast interactions are recorded: two clicks 10 ms apart add the second timestamp,
        // while a 50 ms gap decays the violation by 0.1 instead. Slow actions never clear the
        // deque, so old fast timestamps stay, widen the span and lower the computed rate.
        if (timeDiff < INTERACT_INTERVAL_MS) {
            Deque<Long> history = interactHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(now);
            while (history.size() > BURST_SIZE) history.removeFirst();
            
            double interactionRate = calculateRate(history);
            
            if (interactionRate > INTERACT_RATE_LIMIT) {
                PlayerData data = plugin.getPlayerData(player);
                if (data != null) {
                    // Each over-limit interaction adds 1.0. Once the total passes 8.0 the player
                    // is flagged, the event is cancelled and 3.0 is taken back, so about three
                    // more over-limit events are needed to flag again.
                    data.addViolation("RateLimit", 1.0);
                    
                    if (data.getViolationValue("RateLimit") > 8.0) {
                        plugin.handleFlag(player, "RateLimit", 
                            String.format("interact-burst (rate=%.2f)", interactionRate), event);
                        
                        data.reduceViolation("RateLimit", 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                data.decayViolation("RateLimit", 0.1);
            }
        }
        
        // Stored on every interaction that gets this far, fast or slow, so the next gap is always
        // measured from the latest event.
        lastInteractTimes.put(uuid, now);
    }
    
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;
        
        Player player = event.getPlayer();
        
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        long lastTime = lastBreakTimes.getOrDefault(uuid, 0L);
        long timeDiff = now - lastTime;
        
        // Unlike interactions, slow breaks do not decay the violation.
        if (timeDiff < BREAK_INTERVAL_MS) {
            Deque<Long> history = breakHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(now);
            while (history.size() > BURST_SIZE) history.removeFirst();
            
            double breakRate = calculateRate(history);
            
            if (breakRate > BREAK_RATE_LIMIT) {
                PlayerData data = plugin.getPlayerData(player);
                if (data != null) {
                    // Breaks weigh 1.2 and places 2.0 against the same shared RateLimit total, so
                    // mixed bursts add up together.
                    data.addViolation("RateLimit", 1.2);
                    
                    if (data.getViolationValue("RateLimit") > 8.0) {
                        plugin.handleFlag(player, "RateLimit", 
                            String.format("break-burst (rate=%.2f)", breakRate), event);
                        
                        data.reduceViolation("RateLimit", 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        }
        
        lastBreakTimes.put(uuid, now);
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "ratelimit")) return;
        
        Player player = event.getPlayer();
        
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        long lastTime = lastPlaceTimes.getOrDefault(uuid, 0L);
        long timeDiff = now - lastTime;
        
        if (timeDiff < PLACE_INTERVAL_MS) {
            Deque<Long> history = placeHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(now);
            while (history.size() > BURST_SIZE) history.removeFirst();

            // Locations are stored only for fast placements, in the same order as placeHistory.
            Deque<Location> locHistory = placeLocations.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            locHistory.addLast(event.getBlock().getLocation().clone());
            while (locHistory.size() > BURST_SIZE) locHistory.removeFirst();
            
            double placeRate = calculateRate(history);
            
            if (placeRate > PLACE_RATE_LIMIT) {
                PlayerData data = plugin.getPlayerData(player);
                if (data != null) {
                    // A pillaring burst decays the total by 0.6 instead of adding to it. Because
                    // this path returns early, the last place time has to be stored here too.
                    if (isScaffoldPattern(player, locHistory)) {
                        data.decayViolation("RateLimit", 0.6);
                        lastPlaceTimes.put(uuid, now);
                        return;
                    }
                    data.addViolation("RateLimit", 2.0);
                    
                    if (data.getViolationValue("RateLimit") > 8.0) {
                        plugin.handleFlag(player, "RateLimit", 
                            String.format("place-burst (rate=%.2f)", placeRate), event);
                        
                        data.reduceViolation("RateLimit", 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        }
        
        lastPlaceTimes.put(uuid, now);
    }
    
    /**
     * Recognises pillaring: placements stacked in one column under a player looking down
     */
    private boolean isScaffoldPattern(Player player, Deque<Location> locations) {
        // Fewer than three fast placements never count as pillaring.
        if (player == null || locations == null || locations.size() < 3) return false;

        int sameXZ = 0;
        int nearCenter = 0;
        int stableY = 0;
        // Column matches are measured against the oldest stored placement.
        Location first = locations.peekFirst();
        Location prev = null;
        for (Location loc : locations) {
            if (first != null && loc.getBlockX() == first.getBlockX()
                && loc.getBlockZ() == first.getBlockZ()) {
                sameXZ++;
            }
            // Adds 0.5 to the block corner to get its centre, then requires that centre to be
            // within 1.2 blocks of the player on both X and Z.
            if (Math.abs((loc.getX() + 0.5) - player.getLocation().getX()) < 1.2
                && Math.abs((loc.getZ() + 0.5) - player.getLocation().getZ()) < 1.2) {
                nearCenter++;
            }
            // Counts consecutive pairs that sit in the same column with at most one block of
            // vertical change.
            if (prev != null && prev.getBlockX() == loc.getBlockX()
                && prev.getBlockZ() == loc.getBlockZ()
                && Math.abs(prev.getBlockY() - loc.getBlockY()) <= 1) {
                stableY++;
            }
            prev = loc;
        }

        double total = locations.size();
        // With 5 placements, at least 4 must share the first column (0.7 of 5 is 3.5) and lie near
        // the player. At least 3 of the 4 consecutive pairs must be stable, and pitch must exceed
        // 45 degrees, which means the player is looking down.
        return (sameXZ / total) >= 0.7
            && (nearCenter / total) >= 0.7
            && stableY >= locations.size() - 2
            && player.getLocation().getPitch() > 45.0f;
    }

    /**
     * Calculate actions per second over the burst window
     */
    private double calculateRate(Deque<Long> history) {
        // Fewer than three samples, or a zero span, return 0, which never exceeds a limit.
        if (history.size() < 3) return 0.0;
        
        List<Long> times = new ArrayList<>(history);
        long timeSpan = times.get(times.size() - 1) - times.get(0);
        
        if (timeSpan == 0) return 0.0;
        
        // Divides the number of timestamps, not the number of gaps, by the span; for example, 5
        // timestamps spread over 200 ms give 25 per second.
        double actionsPerSecond = times.size() / (timeSpan / 1000.0);
        
        return actionsPerSecond;
    }
    
    /**
     * Detection here is driven by events, so the periodic hook does nothing.
     */
    @Override
    public void runCheck(Player player, PlayerData data, Object cachedData) {
    }
    
    /**
     * Without this call when a player leaves, the seven maps keep their entries for that UUID.
     */
    public void removePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        lastInteractTimes.remove(uuid);
        lastBreakTimes.remove(uuid);
        lastPlaceTimes.remove(uuid);
        interactHistory.remove(uuid);
        breakHistory.remove(uuid);
        placeHistory.remove(uuid);
        placeLocations.remove(uuid);
    }
}
