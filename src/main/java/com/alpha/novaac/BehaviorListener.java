/*
 * Builds a per-player movement and interaction profile from server events, keyed by UUID in a
 * concurrent map. A move that crosses into another block and any interaction each create or update
 * the player's profile, but only while checking is active. Every 100th counted move can write a
 * summary line to the server log. On quit the profile is removed and, if it is large enough,
 * written to its own file under behavior_logs; getStats exposes the live profile meanwhile.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BehaviorListener implements Listener {
    private final Main plugin;
    /**
     * An entry is created on first use and removed on quit, so a player who rejoins starts with a
     * new profile.
     */
    private final Map<UUID, BehaviorLogger.PlayerBehaviorProfile> sessions = new ConcurrentHashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BehaviorListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Only moves that cross a block boundary are counted, so moveCount is a count of block changes
     * rather than server ticks.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // While checking is inactive, no profile is created and nothing is counted.
        if (!plugin.isCheckingActive()) return;
        // A null destination is dropped here, before the block coordinates are compared.
        if (e.getTo() == null) return;
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;

        Player p = e.getPlayer();
        BehaviorLogger.PlayerBehaviorProfile stats = sessions.computeIfAbsent(p.getUniqueId(), x -> new BehaviorLogger.PlayerBehaviorProfile());
        stats.recordMovement(e.getFrom(), e.getTo(), p.isSprinting(), p.isSneaking());

        // moveCount is raised after recordMovement, so every ratio below is per block-crossing
        // move.
        stats.moveCount++;

        // This fires at moves 100, 200, 300 and so on, never between them.
        if (stats.moveCount % 100 == 0) {
            reportSuspicious(p, stats);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (!plugin.isCheckingActive()) return;
        Player p = e.getPlayer();
        BehaviorLogger.PlayerBehaviorProfile stats = sessions.computeIfAbsent(p.getUniqueId(), x -> new BehaviorLogger.PlayerBehaviorProfile());
        stats.interactionCount++;
        // Only the latest action name is kept, overwriting the previous one.
        stats.lastInteractionType = e.getAction().name();
        stats.lastInteractionTime = System.currentTimeMillis();
    }

    @EventHandler
public void onQuit(PlayerQuitEvent e) {
    Player p = e.getPlayer();
    BehaviorLogger.PlayerBehaviorProfile stats = sessions.remove(p.getUniqueId());
    if (stats != null) {
        writeBehaviorLog(p, stats);
    }
}

    private void reportSuspicious(Player p, BehaviorLogger.PlayerBehaviorProfile stats) {
        // The Math.max guard avoids dividing by zero, though this runs only at multiples of 100;
        // e.g. totalDistance 40 over 100 moves gives 0.40.
        double avgSpeed = stats.totalDistance / Math.max(1, stats.moveCount);
        double jumpRatio = (double) stats.jumpCount / Math.max(1, stats.moveCount);
        
        // Either limit alone is enough: 0.40 exceeds 0.35, and 16 jumps in 100 moves gives 0.16,
        // which exceeds 0.15.
        if (avgSpeed > 0.35 || jumpRatio > 0.15) {
            plugin.getLogger().info("[NovaAC] Behavior: " + p.getName() + 
                " - Speed: " + String.format("%.2f", avgSpeed) + 
                " - JumpRate: " + String.format("%.2f", jumpRatio) +
                " - SneakRatio: " + String.format("%.2f", (double)stats.sneakCount / Math.max(1, stats.moveCount)));
        }
    }

private void writeBehaviorLog(Player p, BehaviorLogger.PlayerBehaviorProfile stats) {
    // Sessions of fewer than 50 moves leave no file.
    if (stats.moveCount < 50) return;
    
    try {
        File logsDir = new File(plugin.getDataFolder(), "behavior_logs");
        if (!logsDir.exists()) logsDir.mkdirs();
        
        // The millisecond suffix gives each session from the same player its own file name.
        String fileName = p.getName() + "_" + System.currentTimeMillis() + ".log";
        File logFile = new File(logsDir, fileName);
        
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile))) {
            writer.println("Player: " + p.getName());
            writer.println("UUID: " + p.getUniqueId());
            writer.println("Date: " + dateFormat.format(new Date()));
            writer.println("Total Moves: " + stats.moveCount);
            writer.println("Total Distance: " + String.format("%.2f", stats.totalDistance));
            writer.println("Average Speed: " + String.format("%.3f", stats.totalDistance / Math.max(1, stats.moveCount)));
            writer.println("Jump Count: " + stats.jumpCount);
            writer.println("Sneak Count: " + stats.sneakCount);
            writer.println("Sprint Count: " + stats.sprintCount);
            writer.println("Interaction Count: " + stats.interactionCount);
            writer.println("Last Interaction: " + stats.lastInteractionType); 
            writer.println("Peak Height: " + String.format("%.2f", stats.peakHeight));
            writer.println("Fall Distance: " + String.format("%.2f", stats.totalFallDistance));
        }
    } catch (Exception ex) {
        // Any failure, including the directory not being created, is only logged; the profile was
        // already removed on quit, so its data is gone.
        plugin.getLogger().warning("Failed to save behavior log: " + ex.getMessage());
    }
}

    public BehaviorLogger.PlayerBehaviorProfile getStats(Player p) {
        // Returns null for a player with no profile yet, or one that has quit.
        return sessions.get(p.getUniqueId());
    }
}
