/*
 * Records one player at a time per session: a per-tick task appends MotionSnapshot frames to a
 * ReplaySession2 held in a concurrent map keyed by UUID. The session ends when the player goes
 * offline, its entry leaves the map, or it exceeds 600 frames. The session is then written with
 * Java serialization to a .arc file on an async thread.
 */
package com.alpha.novaac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ReplayRecorder {
    private final Main plugin;
    private final Map<UUID, ReplaySession2> activeRecordings = new ConcurrentHashMap<>();
    private final File replayFolder;

    public ReplayRecorder(Main plugin) {
        this.plugin = plugin;
        this.replayFolder = new File(plugin.getDataFolder(), "replays");
        if (!replayFolder.exists()) replayFolder.mkdirs();
    }

    public void startRecording(Player player, String reason) {
        // A second start for a player already recording is ignored, including its reason.
        if (activeRecordings.containsKey(player.getUniqueId())) return;
        ReplaySession2 session = new ReplaySession2(player.getUniqueId(), player.getName(), reason, player.getWorld().getName());
        activeRecordings.put(player.getUniqueId(), session);

        // Records one frame per tick until the player leaves or 600 frames are exceeded
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // Both end paths cancel the task and remove the entry before saving, so the async
            // writer reads a list that no longer grows.
            if (!player.isOnline() || !activeRecordings.containsKey(player.getUniqueId())) {
                task.cancel();
                activeRecordings.remove(player.getUniqueId());
                saveAsync(session);
                return;
            }
            session.addFrame(new MotionSnapshot(player.getLocation(), player.getVelocity(), player.isOnGround(), player.isSneaking(), player.isSprinting(), System.currentTimeMillis(), player.getInventory().getContents().clone(), player.getInventory().getArmorContents().clone()));
            // The check is strictly greater, so a session stops at 601 frames, about 30 seconds at
            // one frame per tick.
            if (session.getFrames().size() > 600) {
                task.cancel();
                activeRecordings.remove(player.getUniqueId());
                saveAsync(session);
            }
        }, 0L, 1L);
    }

    private void saveAsync(ReplaySession2 session) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> writeReplay(session));
    }

    private void writeReplay(ReplaySession2 session) {
        // The name uses the write time, not the start time; the same folder is pruned by
        // ReplayManager.
        File file = new File(replayFolder, session.getPlayerName() + "_" + System.currentTimeMillis() + ".arc");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Item arrays inside each MotionSnapshot are transient, so only position, look,
            // velocity and movement states reach the file.
            out.writeObject(session);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName());
        }
    }
}
