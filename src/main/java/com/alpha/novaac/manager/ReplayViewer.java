/*
 * Plays a recorded movement session back to one viewer: it loads frames from a file, spawns a
 * named armor stand at the first position, then teleports the stand along the recorded positions
 * once per server tick. startReplay loads the session through loadReplay, which picks a reader by
 * file suffix. It then clears any earlier playback held in the npc and playbackTask fields and
 * starts a repeating scheduler task. That task calls stopReplay when the frames run out, the stand
 * dies or the viewer leaves, and stopReplay clears both fields so a new replay can begin. One
 * instance tracks at most one stand and one task at a time.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ReplayViewer {

    /**
     * Filter for the .arc reader. It accepts classes directly in java.lang, in java.util and its
     * subpackages, and in the plugin's own packages, and the trailing !* rejects every other
     * class. A file that names any other type makes readObject throw, and the load is reported as
     * a failure.
     */
    private static final ObjectInputFilter REPLAY_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.util.**;com.alpha.novaac.**;!*");

    private final Main plugin;
    /**
     * The stand used as the replay figure, or null when nothing is playing. It is shared by
     * startReplay, the task lambda and stopReplay.
     */
    private ArmorStand npc;
    private BukkitTask playbackTask;
    /**
     * Index of the next frame to show; reset to 0 on each start and advanced by the task once per
     * tick.
     */
    private int currentFrame = 0;

    public ReplayViewer(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The file is read on the calling thread before anything is spawned. A null or empty session
     * only sends a message and returns, so a replay already running is left untouched.
     */
    public void startReplay(Player viewer, File replayFile) {
        // Load replay data
        ReplayManager.ReplaySession session = loadReplay(replayFile);
        if (session == null) {
            viewer.sendMessage(plugin.getGradientPrefix() + " §8» §cFailed to read replay file.");
            return;
        }

        if (session.getFrames().isEmpty()) {
            viewer.sendMessage(plugin.getGradientPrefix() + " §8» §cReplay is empty.");
            return;
        }

        List<ReplayManager.ReplayFrame> frames = session.getFrames();

        ReplayManager.ReplayFrame startFrame = frames.get(0);
        // Frames hold only coordinates and angles, so every position is placed in the viewer's
        // current world.
        Location startLoc = new Location(viewer.getWorld(), startFrame.x, startFrame.y, startFrame.z, startFrame.yaw, startFrame.pitch);
        
        // Teleport viewer to start
        viewer.teleport(startLoc);

        // The previous stand is removed and the previous task cancelled before spawning. Without
        // this, a second startReplay would leave the old stand in the world and a second task
        // running alongside the new one.
        if (npc != null) npc.remove();
        if (playbackTask != null) playbackTask.cancel();

        // Spawn fake NPC
        npc = (ArmorStand) viewer.getWorld().spawnEntity(startLoc, EntityType.ARMOR_STAND);
        npc.setBasePlate(false);
        npc.setArms(true);
        npc.setCustomName("§c[REPLAY] §f" + session.getPlayerName());
        npc.setCustomNameVisible(true);
        // With gravity off, the stand stays exactly where each teleport puts it between ticks.
        npc.setGravity(false);
        
        // Set skin (simplified)
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            // The skull owner is looked up by the recorded player name, not by a UUID.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(session.getPlayerName()));
            head.setItemMeta(meta);
        }
        if (npc.getEquipment() != null) {
            npc.getEquipment().setHelmet(head);
        }

        // Playback Task
        currentFrame = 0;
        // Starts with no delay and repeats every tick, so N frames take about N ticks; at 20 ticks
        // per second, 200 frames last about 10 s. The lambda captures the frames list, viewer and
        // session loaded here.
        playbackTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The end check runs before a frame is read, so index frames.size() is never accessed.
            // isDead also ends playback if the stand has died or been removed elsewhere.
            if (currentFrame >= frames.size() || npc.isDead() || !viewer.isOnline()) {
                stopReplay(viewer);
                return;
            }

            ReplayManager.ReplayFrame frame = frames.get(currentFrame);
            
            // One frame per tick, teleported directly
            Location loc = new Location(viewer.getWorld(), frame.x, frame.y, frame.z, frame.yaw, frame.pitch);
            npc.teleport(loc);

            // Action Bar
            int progress = (int) ((double) currentFrame / frames.size() * 100);
            String bar = "§bReplay: §f" + session.getPlayerName() + " §8| §e" + progress + "%";
            viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(bar));

            currentFrame++;
        }, 0L, 1L); // Run every tick

        viewer.sendMessage(plugin.getGradientPrefix() + " §8» §aStarted playback for §e" + session.getPlayerName());
    }

    /**
     * The reader is chosen only by file suffix. Any other suffix, and any exception in either
     * reader, gives null, which startReplay reports as a read failure. The .arc branch expects a
     * single serialized ReplaySession.
     */
    private ReplayManager.ReplaySession loadReplay(File file) {
        // 1. Try Visual replay format (.arc)
        if (file.getName().endsWith(".arc")) {
            try (FileInputStream fis = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fis)) {
                in.setObjectInputFilter(REPLAY_CLASS_FILTER);
                return (ReplayManager.ReplaySession) in.readObject();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to read visual replay " + file.getName() + ": " + e.getMessage());
            }
        } 
        // 2. Try Legacy replay format (.replay)
        else if (file.getName().endsWith(".replay")) {
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                // The legacy header is read in a fixed order: timestamp, name, flag, then a reason
                // string that is present even when the flag is false.
                long timestamp = dis.readLong();
                String playerName = dis.readUTF();
                boolean hasReason = dis.readBoolean();
                String reason = dis.readUTF();

                // Legacy files store no UUID, so derive one from the name and timestamp
                UUID fakeUuid = UUID.nameUUIDFromBytes((playerName + timestamp).getBytes(StandardCharsets.UTF_8)); 
                
                // When the flag is false, the stored reason is ignored and the fixed label is used
                // instead.
                ReplayManager.ReplaySession session = new ReplayManager.ReplaySession(fakeUuid, playerName, hasReason ? reason : "Legacy replay");
                int frameCount = dis.readInt();
                
                // Every field of a frame record is read, even those not kept, so the stream stays
                // aligned with the next record. A file holding fewer than frameCount records
                // throws, and the whole load returns null.
                for (int i = 0; i < frameCount; i++) {
                    long frameTimestamp = dis.readLong();
                    double x = dis.readDouble();
                    double y = dis.readDouble();
                    double z = dis.readDouble();
                    float yaw = dis.readFloat();
                    float pitch = dis.readFloat();
                    double speed = dis.readDouble();
                    int airTicks = dis.readInt();
                    String cheat = dis.readUTF();
                    
                    Location loc = new Location(null, x, y, z, yaw, pitch);
                    // Each frame gets a zero velocity, fixed boolean flags and a timestamp of
                    // header timestamp plus index: a header of 1000 gives 1000, 1001, 1002 and so
                    // on.
                    ReplayManager.ReplayFrame frame = new ReplayManager.ReplayFrame(loc, new Vector(0, 0, 0), true, false, false, timestamp + i);
                    session.addFrame(frame);
                }
                return session;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to read legacy replay " + file.getName() + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Each field is checked for null and cleared after use, so calling this with nothing playing,
     * or twice, only sends the message. The playback task also calls it from inside its own run.
     */
    public void stopReplay(Player viewer) {
        if (playbackTask != null) {
            playbackTask.cancel();
            playbackTask = null;
        }
        if (npc != null) {
            npc.remove();
            npc = null;
        }
        // The message goes only to a viewer who is still online; cleanup above runs either way.
        if (viewer != null && viewer.isOnline()) {
            viewer.sendMessage(plugin.getGradientPrefix() + " §8» §eReplay playback finished.");
        }
    }
}
