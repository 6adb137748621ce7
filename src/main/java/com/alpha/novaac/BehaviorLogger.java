/*
 * Builds per-player movement and interaction statistics from Bukkit events, logs a console line
 * when the averages look unusual, and writes a summary file when the player quits. A profile is
 * created in a concurrent UUID-keyed map on the first recorded move or interaction. Movement
 * counts only moves that change block coordinates, and every hundredth such move runs the pattern
 * check. On quit the profile is removed and, if it holds at least 50 moves, saved under
 * behavior_logs in the plugin data folder.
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

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BehaviorLogger implements Listener {

    private final Main plugin;
    private final Map<UUID, PlayerBehaviorProfile> profiles = new ConcurrentHashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BehaviorLogger(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        // Skip null 'to' location
        if (event.getTo() == null)
            return;
        
        // Skip if same block position
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
            event.getFrom().getBlockY() == event.getTo().getBlockY() &&
            event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }
        
        Player player = event.getPlayer();
        // Only moves that cross into a new block reach here, so moveCount counts block changes and
        // each recorded distance is that event's single step.
        PlayerBehaviorProfile profile = profiles.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerBehaviorProfile());

        // Track movement patterns
        profile.recordMovement(event.getFrom(), event.getTo(), player.isSprinting(), player.isSneaking());

        // Periodically log suspicious patterns
        profile.moveCount++;
        // moveCount rises before this test, so the check runs at counts 100, 200 and so on, using
        // totals since the profile began.
        if (profile.moveCount % 100 == 0) {
            logMovementPattern(player, profile);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        PlayerBehaviorProfile profile = profiles.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerBehaviorProfile());

        profile.interactionCount++;
        // Keeps only the most recent action name, overwriting the previous one.
        profile.lastInteractionType = event.getAction().name();
        profile.lastInteractionTime = System.currentTimeMillis();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Quit removes the profile whether or not the anticheat is enabled; a player with no
        // profile gets no file.
        PlayerBehaviorProfile profile = profiles.remove(player.getUniqueId());
        if (profile != null) {
            saveBehaviorLog(player, profile);
        }
    }

    private void logMovementPattern(Player player, PlayerBehaviorProfile profile) {
        // Both ratios are per recorded block-change move. With 100 moves covering 40 blocks,
        // avgSpeed is 0.40, above 0.35; 20 upward moves give a jumpRatio of 0.20, above 0.15.
        // Either one alone produces the log line.
        double avgSpeed = profile.totalDistance / Math.max(1, profile.moveCount);
        double jumpRatio = profile.jumpCount / (double) Math.max(1, profile.moveCount);

        // Log abnormal patterns
        if (avgSpeed > 0.35 || jumpRatio > 0.15) {
            plugin.getLogger().info("[NovaAC] Behavior: " + player.getName() +
                    " - Speed: " + String.format("%.2f", avgSpeed) +
                    " - JumpRate: " + String.format("%.2f", jumpRatio) +
                    " - SneakRatio: " + String.format("%.2f",
                            profile.sneakCount / (double) Math.max(1, profile.moveCount)));
        }
    }

    private void saveBehaviorLog(Player player, PlayerBehaviorProfile profile) {
        if (profile.moveCount < 50)
            return; // Only save substantial data

        try {
            File logDir = new File(plugin.getDataFolder(), "behavior_logs");
            if (!logDir.exists())
                logDir.mkdirs();

            // The name plus the current millisecond gives each session by the same player a
            // separate file, unless two saves land in the same millisecond.
            String filename = player.getName() + "_" + System.currentTimeMillis() + ".log";
            File file = new File(logDir, filename);

            // Try-with-resources closes the writer. PrintWriter does not throw on write errors, so
            // the catch mainly sees failures to open the file.
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                writer.println("Player: " + player.getName());
                writer.println("UUID: " + player.getUniqueId());
                writer.println("Date: " + dateFormat.format(new Date()));
                writer.println("Total Moves: " + profile.moveCount);
                writer.println("Total Distance: " + String.format("%.2f", profile.totalDistance));
                writer.println(
                        "Average Speed: " + String.format("%.3f", profile.totalDistance / Math.max(1, profile.moveCount)));
                writer.println("Jump Count: " + profile.jumpCount);
                writer.println("Sneak Count: " + profile.sneakCount);
                writer.println("Sprint Count: " + profile.sprintCount);
                writer.println("Interaction Count: " + profile.interactionCount);
                writer.println("Last Interaction: " + profile.lastInteractionType);
                writer.println("Peak Height: " + String.format("%.2f", profile.peakHeight));
                writer.println("Fall Distance: " + String.format("%.2f", profile.totalFallDistance));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save behavior log: " + e.getMessage());
        }
    }

    /**
     * Returns null for a player with no recorded move or interaction since joining, and after the
     * profile was removed on quit.
     */
    public PlayerBehaviorProfile getProfile(Player player) {
        return profiles.get(player.getUniqueId());
    }

    /**
     * Plain counters that the listener changes directly. recordMovement updates the movement
     * totals, while moveCount and the interaction fields are set by the outer class.
     */
    public static class PlayerBehaviorProfile {
        int moveCount = 0;
        int jumpCount = 0;
        int sneakCount = 0;
        int sprintCount = 0;
        int interactionCount = 0;
        double totalDistance = 0;
        double peakHeight = 0;
        double totalFallDistance = 0;

        Location lastLocation = null;
        String lastInteractionType = "NONE";
        long lastInteractionTime = 0;

        void recordMovement(Location from, Location to, boolean sprinting, boolean sneaking) {
            totalDistance += from.distance(to);

            if (sprinting)
                sprintCount++;
            if (sneaking)
                sneakCount++;

            // Any upward step counts as a jump, stairs and slopes included, and peakHeight changes
            // only on such steps. Downward steps add their drop to totalFallDistance.
            double yDelta = to.getY() - from.getY();
            if (yDelta > 0) {
                jumpCount++;
                if (to.getY() > peakHeight) {
                    peakHeight = to.getY();
                }
            }
            if (yDelta < 0) {
                totalFallDistance += Math.abs(yDelta);
            }

            lastLocation = to;
        }
    }
}
