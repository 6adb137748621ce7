/*
 * Records every online player into a PlayerReplayBuffer on a repeating main-thread task and writes
 * a buffer to a binary .replay file only once it is flagged. recordFlag and recordEvent feed the
 * same per-UUID buffers the sampler fills. A flagged buffer is saved and dropped when its player
 * goes offline or leaves through stopRecording, when no flag has arrived for three seconds, or at
 * shutdown. Each save then prunes the shared replays folder down to a fixed file count.
 */
package com.alpha.novaac;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class ReplayManager {

    private static final int MIN_PRE_SECONDS = 3;
    private static final long FLAG_WINDOW_MS = 4000;
    private static final long IDLE_TIMEOUT_MS = 3000;
    private static final int MAX_REPLAY_FILES = 135;

    private final Main plugin;
    private final Map<UUID, PlayerReplayBuffer> recorders = new ConcurrentHashMap<>();
    private final File replayFolder;
    private BukkitTask sampleTask;
    private final int bufferSize;
    private final int sampleIntervalTicks;

    public ReplayManager(Main plugin) {
        this.plugin = plugin;
        this.replayFolder = new File(plugin.getDataFolder(), "replays");
        // Config values below 3 seconds are raised to 3, so the ring always covers at least a few
        // seconds before a flag.
        int preSeconds = Math.max(MIN_PRE_SECONDS, plugin.getConfig().getInt("replay.pre_seconds", 10));
        this.sampleIntervalTicks = Math.max(1, plugin.getConfig().getInt("replay.sample_interval_ticks", 2));
        // The ring holds preSeconds plus 13 seconds of samples at 20 ticks per second: pre_seconds
        // 10 and interval 2 give (10+10+3)*20/2 = 230 slots, while interval 20 with 3 seconds
        // gives 16, raised to 40.
        this.bufferSize = Math.max(40, ((preSeconds + 10 + MIN_PRE_SECONDS) * 20) / sampleIntervalTicks);
        if (!replayFolder.exists()) replayFolder.mkdirs();
        startSampling();
    }

    public void track(Player player) {
        getOrCreateRecorder(player);
    }

    public void stopRecording(Player player) {
        UUID playerId = player.getUniqueId();
        // Removing first means the sampling task cannot save the same buffer a second time.
        PlayerReplayBuffer buffer = recorders.remove(playerId);
        if (buffer != null && buffer.isFlagged()) {
            saveReplay(buffer);
        }
    }

    public void captureSnapshot(Player player) {
        PlayerReplayBuffer buffer = getOrCreateRecorder(player);
        captureFrame(buffer, player);
    }

    public void recordEvent(Player player, String message, String type) {
        PlayerReplayBuffer buffer = getOrCreateRecorder(player);
        buffer.addEvent(new ChatEvent(System.currentTimeMillis(), message, type));
    }

    public void recordFlag(Player player, String reason) {
        PlayerReplayBuffer buffer = getOrCreateRecorder(player);
        // The frame is captured before flag so the buffer holds the player's state at the moment
        // of the detection.
        captureFrame(buffer, player);
        buffer.flag(reason);
    }

    private PlayerReplayBuffer getOrCreateRecorder(Player player) {
        // The name is read only when the buffer is first created; it later names the replay file.
        return recorders.computeIfAbsent(player.getUniqueId(), k -> new PlayerReplayBuffer(k, player.getName(), bufferSize));
    }

    private void startSampling() {
        // Samples all online players, then saves flagged buffers once the player is gone or flags have stopped
        sampleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                captureFrame(getOrCreateRecorder(player), player);
            }
            Iterator<Map.Entry<UUID, PlayerReplayBuffer>> it = recorders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, PlayerReplayBuffer> entry = it.next();
                PlayerReplayBuffer buffer = entry.getValue();
                Player player = Bukkit.getPlayer(entry.getKey());
                // Unflagged buffers of departed players are dropped unsaved, since nothing was
                // detected.
                if (player == null || !player.isOnline()) {
                    if (buffer.isFlagged()) {
                        saveReplay(buffer);
                    }
                    it.remove();
                    continue;
                }
                // Example: last flag at 10000 ms, so the save happens on the first sample at or
                // after 13000 ms.
                if (buffer.isFlagged() && now - buffer.getLastFlagTime() >= IDLE_TIMEOUT_MS) {
                    saveReplay(buffer);
                    it.remove();
                }
            }
        }, 1L, sampleIntervalTicks);
    }

    private void captureFrame(PlayerReplayBuffer buffer, Player player) {
        // Location and arrays are cloned so later movement or inventory changes do not alter
        // frames already in the ring.
        PlayerSnapshot snapshot = new PlayerSnapshot(System.currentTimeMillis(), player.getLocation().clone(), player.getInventory().getContents().clone(), player.getInventory().getArmorContents().clone(), player.getHealth(), player.getFoodLevel(), player.getGameMode().name());
        buffer.addSnapshot(snapshot);
    }

    private void saveReplay(PlayerReplayBuffer buffer) {
        // Player name and buffer start time form the file name, so saves from separate buffers of
        // one player do not collide.
        File file = new File(replayFolder, buffer.getPlayerName() + "_" + buffer.getStartTime() + ".replay");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // The write order below defines the file layout: header, snapshot count, per-frame
            // fields, then event count and events.
            out.writeLong(buffer.getStartTime());
            out.writeUTF(buffer.getPlayerName());
            out.writeBoolean(buffer.isFlagged());
            out.writeUTF(buffer.getFlagReason());
            out.writeInt(buffer.getSnapshots().size());
            for (PlayerSnapshot snap : buffer.getSnapshots()) {
                out.writeLong(snap.getTimestamp());
                out.writeDouble(snap.getLocation().getX());
                out.writeDouble(snap.getLocation().getY());
                out.writeDouble(snap.getLocation().getZ());
                out.writeFloat(snap.getLocation().getYaw());
                out.writeFloat(snap.getLocation().getPitch());
                out.writeDouble(snap.getHealth());
                out.writeInt(snap.getFoodLevel());
                out.writeUTF(snap.getGameMode());
                // Armor is written before the main inventory in each frame, each as a
                // count-prefixed slot list.
                writeItems(out, snap.getArmorContents());
                writeItems(out, snap.getInventory());
            }
            out.writeInt(buffer.getEvents().size());
            for (ChatEvent evt : buffer.getEvents()) {
                out.writeLong(evt.getTimestamp());
                out.writeUTF(evt.getType());
                out.writeUTF(evt.getMessage());
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save replay: " + e.getMessage());
        }
        // Runs even if the write failed, keeping the folder within its limit.
        pruneOldReplays();
    }

    // Deletes the oldest replay files beyond the limit; files starting with "saved_" are kept
    private void pruneOldReplays() {
        // .arc files written by ReplayRecorder share this folder, so they count toward the same
        // limit; listFiles gives null if the folder cannot be read.
        File[] files = replayFolder.listFiles((dir, name) -> (name.endsWith(".arc") || name.endsWith(".replay")) && !name.startsWith("saved_"));
        if (files == null || files.length <= MAX_REPLAY_FILES) return;
        // Oldest modification time first: with 140 matching files, the first 5 are deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int toDelete = files.length - MAX_REPLAY_FILES;
        for (int i = 0; i < toDelete; i++) {
            if (!files[i].delete()) {
                plugin.getLogger().warning("Failed to delete old replay " + files[i].getName());
            }
        }
    }

    private void writeItems(DataOutputStream out, ItemStack[] items) throws IOException {
        if (items == null) {
            // A null array is written as count 0 with no entries.
            out.writeInt(0);
            return;
        }
        out.writeInt(items.length);
        for (ItemStack item : items) {
            // An empty slot is written as "AIR" with amount 0, so every slot keeps its position.
            // Only the material name and the amount are stored for each item.
            if (item == null || item.getType() == Material.AIR) {
                out.writeUTF("AIR");
                out.writeShort(0);
            } else {
                out.writeUTF(item.getType().name());
                out.writeShort(item.getAmount());
            }
        }
    }

    public void shutdown() {
        if (sampleTask != null) {
            // Cancelling first stops the sampler from iterating and removing entries while buffers
            // are saved.
            sampleTask.cancel();
            sampleTask = null;
        }
        for (PlayerReplayBuffer buffer : recorders.values()) {
            if (buffer.isFlagged()) {
                saveReplay(buffer);
            }
        }
        // Unflagged buffers are discarded here without being written.
        recorders.clear();
    }
}
