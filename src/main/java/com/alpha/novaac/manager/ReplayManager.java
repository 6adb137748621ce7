/*
 * Records a player's movement tick by tick and writes each clip to disk with Java serialization.
 * startRecording registers a ReplaySession in activeSessions and starts a repeating one-tick task
 * that appends a ReplayFrame each run. The task ends the recording when the player goes offline,
 * the session leaves activeSessions, or the clip passes 600 frames. It then saves the clip off the
 * main thread into the plugin's replays folder. activeSessions holds at most one session per UUID,
 * so a second start for a player who is already recording does nothing.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ReplayManager {
    private final Main plugin;
    private final Map<UUID, ReplaySession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Created in the constructor when missing; saving assumes the folder exists.
     */
    private final File replayFolder;

    public ReplayManager(Main plugin) {
        this.plugin = plugin;
        this.replayFolder = new File(plugin.getDataFolder(), "replays");
        if (!replayFolder.exists()) replayFolder.mkdirs();
    }

    public void startRecording(Player player, String reason) {
        // A second start while a recording is running is ignored, so the first call's reason is
        // the one kept.
        if (activeSessions.containsKey(player.getUniqueId())) return;
        
        ReplaySession session = new ReplaySession(player.getUniqueId(), player.getName(), reason);
        activeSessions.put(player.getUniqueId(), session);
        
        // Record movement every tick
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // If the player's entry is removed from activeSessions elsewhere, recording stops on
            // the next tick and the frames captured so far are still saved.
            if (!player.isOnline() || !activeSessions.containsKey(player.getUniqueId())) {
                task.cancel();
                // The write runs as an async task so file I/O stays off the server thread. The
                // timer is already cancelled, so no more frames are added while the session is
                // written.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> saveSession(session));
                activeSessions.remove(player.getUniqueId());
                return;
            }
            
            session.addFrame(new ReplayFrame(
                player.getLocation(),
                player.getVelocity(),
                player.isOnGround(),
                player.isSneaking(),
                player.isSprinting(),
                System.currentTimeMillis()
            ));
            
            // Stop and save once more than 600 frames are recorded
            if (session.getFrames().size() > 600) {
                // The size is checked after adding a frame, so a clip ends at 601 frames, about 30
                // seconds at 20 ticks per second.
                task.cancel();
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> saveSession(session));
                activeSessions.remove(player.getUniqueId());
            }
        }, 0L, 1L);
    }

    private void saveSession(ReplaySession session) {
        // The name joins the player name and the save time in milliseconds, so each save of the
        // same player gets its own timestamped file.
        File file = new File(replayFolder, session.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(session);
        } catch (IOException e) {
            // A failed write loses the clip; only a warning naming the player is logged.
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName());
        }
    }

    /**
     * One recorded clip, written whole with Java serialization (a ".arc" file).
     */
    public static class ReplaySession implements Serializable {
        private static final long serialVersionUID = 1L;

        private final UUID playerId;
        private final String playerName;
        private final String reason;
        private final List<ReplayFrame> frames = new ArrayList<>();

        public ReplaySession(UUID playerId, String playerName, String reason) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.reason = reason;
        }

        public void addFrame(ReplayFrame frame) {
            frames.add(frame);
        }

        public List<ReplayFrame> getFrames() {
            // Returns the live list rather than a copy, so callers see frames as they are added.
            return frames;
        }

        public String getPlayerName() {
            return playerName;
        }
    }

    /**
     * One tick of movement. Location and Vector are not Serializable, so their numbers are copied.
     */
    public static class ReplayFrame implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Only the location's coordinates are kept; its world is not stored in the frame.
         */
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final double velocityX;
        public final double velocityY;
        public final double velocityZ;
        public final boolean onGround;
        public final boolean sneaking;
        public final boolean sprinting;
        /**
         * Wall-clock milliseconds at capture, so gaps between timestamps show the real timing
         * between ticks.
         */
        public final long timestamp;

        public ReplayFrame(Location location, Vector velocity, boolean onGround, boolean sneaking, boolean sprinting, long timestamp) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.yaw = location.getYaw();
            this.pitch = location.getPitch();
            this.velocityX = velocity.getX();
            this.velocityY = velocity.getY();
            this.velocityZ = velocity.getZ();
            this.onGround = onGround;
            this.sneaking = sneaking;
            this.sprinting = sprinting;
            this.timestamp = timestamp;
        }
    }
}
