/*
 * Plays a recorded movement session back to one viewer at a time. start reads either a serialized
 * .arc session or a binary .replay file, saves the viewer's inventory, game mode and location,
 * hands out hotbar control items, and spawns a packet NPC or, failing that, an armor stand. A
 * one-tick repeating task advances frames by the chosen speed, moves the figure, shows an
 * action-bar progress line and prints recorded events at most every half second. The listeners
 * recognise control items by display name and lock the viewer's inventory. stop undoes everything
 * and is also reached on quit or when playback can no longer continue.
 */
package com.alpha.novaac;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ReplayViewer implements Listener {
    /**
     * Frames advanced per tick, selected by speedIndex; index 1 is the 1.0x default. At 0.5 a
     * frame advances only every second tick through frameProgress.
     */
    private static final double[] SPEEDS = {0.5, 1.0, 2.0, 4.0};
    /**
     * Filter for .arc deserialization: classes in this plugin's package tree and org.bukkit's are
     * allowed, plus classes directly in java.lang, java.util and java.time; the trailing !*
     * rejects every other class.
     */
    private static final ObjectInputFilter REPLAY_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "com.alpha.novaac.**;java.lang.*;java.util.*;java.time.*;org.bukkit.**;!*");
    private final Main plugin;
    /**
     * Fallback figure; only meaningful while npcActive is false.
     */
    private ArmorStand replayStand;
    private ReplayActor npc;
    private BukkitTask playbackTask;
    private Player viewer;
    private ReplaySession2 replaySession;
    private List<MotionSnapshot> frames;
    /**
     * Saved viewer state written by savePlayerState and read back by restoreInventory; a non-null
     * savedContents marks that there is state to restore.
     */
    private ItemStack[] savedContents;
    private ItemStack[] savedArmor;
    private ItemStack savedOffHand;
    private GameMode savedGameMode;
    private int savedHeldSlot;
    private int speedIndex = 1;
    /**
     * Fractional frames carried between ticks so speeds below 1x still advance.
     */
    private double frameProgress;
    private boolean paused;
    /**
     * True while the NPC is the figure; when false, replayStand is used instead.
     */
    private boolean npcActive;
    private int frameIndex = 0;
    /**
     * Next event to print; events are expected in timestamp order because printing stops at the
     * first event later than the current frame.
     */
    private int eventIndex = 0;
    /**
     * Time of the last printed event line, used for the 500 ms throttle.
     */
    private long lastMessageTime = 0;
    private List<CommandEvent> events;
    private Location savedLocation;
    private World replayWorld;

    /**
     * Registering here means every constructed instance receives all of these events.
     */
    public ReplayViewer(Main plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start(final Player viewer, File replayFile) {
        // Ending the previous viewer first restores their saved state before the fields are
        // overwritten for the new viewer.
        if (this.viewer != null) {
            stop(this.viewer);
        }

        // Null means an unknown extension or a read failure; both end here with the same message.
        final ReplaySession2 session = readReplayFile(replayFile);
        if (session == null) {
            viewer.sendMessage(this.plugin.getPrefix() + " - Failed to read replay file.");
            return;
        } else if (session.getFrames().isEmpty()) {
            viewer.sendMessage(this.plugin.getPrefix() + " - Replay is empty.");
            return;
        } else {
            List<MotionSnapshot> frames = session.getFrames();
            MotionSnapshot firstSnap = frames.get(0);
            World replayWorld;
            // Without a stored world name the viewer's own world is used; a named but unloaded
            // world aborts before any state is changed.
            if (session.getWorldName() != null) {
                replayWorld = Bukkit.getWorld(session.getWorldName());
                if (replayWorld == null) {
                    viewer.sendMessage(this.plugin.getPrefix() + " - Replay world '" + session.getWorldName() + "' is not loaded.");
                    return;
                }
            } else {
                viewer.sendMessage(this.plugin.getPrefix() + " - Replay world not found, falling back to your current world.");
                replayWorld = viewer.getWorld();
            }

            // The figure and viewer start at the first frame's position and rotation.
            final Location replayLocation = new Location(replayWorld, firstSnap.posX, firstSnap.posY, firstSnap.posZ, firstSnap.yaw, firstSnap.pitch);
            this.viewer = viewer;
            this.replaySession = session;
            this.frames = frames;
            this.events = session.getEvents();
            this.frameIndex = 0;
            this.eventIndex = 0;
            this.lastMessageTime = 0;
            this.speedIndex = 1;
            this.frameProgress = 0.0D;
            // paused must already be false before savePlayerState, because giveControlItems picks
            // the Pause item for slot 0 from it.
            this.paused = false;
            this.replayWorld = replayWorld;
            this.savePlayerState(viewer);
            // Teleporting only after savePlayerState keeps savedLocation at the viewer's
            // pre-replay position.
            viewer.teleport(replayLocation);
            if (this.replayStand != null) {
                this.replayStand.remove();
            }

            if (this.playbackTask != null) {
                this.playbackTask.cancel();
            }

            // Packet NPC is tried first; the armor stand is spawned only if that fails.
            this.npcActive = this.spawnNpc(viewer, session, replayLocation);
            if (!this.npcActive) {
                this.spawnArmorStand(viewer, session, replayLocation);
            }

            this.playbackTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
                // Playback ends through stop when the viewer is offline, frames are gone, or
                // neither an active NPC nor a living stand remains.
                if (viewer.isOnline() && this.frames != null && !this.frames.isEmpty() && (this.npcActive || this.replayStand != null && !this.replayStand.isDead())) {
                    if (!this.paused) {
                        // Example at 2.0x: progress goes 0 to 2, steps is 2, remainder 0. At 0.5x
                        // the first tick gives 0.5 and no step, the second reaches 1.0 and one
                        // step. With 4.0x as the top speed the remainder stays below 1, so steps
                        // never exceeds 4 and the cap of 8 is not reached.
                        this.frameProgress += SPEEDS[this.speedIndex];
                        int steps = Math.min(8, (int)this.frameProgress);
                        this.frameProgress -= steps;

                        // Each step shows the current frame, then advances; passing the last frame
                        // wraps to 0 and resets eventIndex so the replay loops with its events.
                        for (int i = 0; i < steps; ++i) {
                            this.applyFrame(viewer);
                            ++this.frameIndex;
                            if (this.frameIndex >= this.frames.size()) {
                                this.frameIndex = 0;
                                this.eventIndex = 0;
                            }
                        }
                    } else {
                        // While paused the same frame is reapplied each tick, holding the figure
                        // in place and still running the NPC fallback check.
                        this.applyFrame(viewer);
                    }

                    // Example: frameIndex 50 of 200 frames gives 25%; the index wraps before
                    // reaching the size, so 100% is never shown.
                    int progress = (int)((double)this.frameIndex / (double)this.frames.size() * 100.0D);
                    String msg = "Replay: " + this.replaySession.getPlayerName() + " | " + progress + "% | Speed: " + SPEEDS[this.speedIndex] + "x" + (this.paused ? " | Paused" : "");
                    viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(msg));
                    this.sendActionMessages(viewer);
                } else {
                    this.stop(viewer);
                }

            }, 0L, 1L);
            viewer.sendMessage(this.plugin.getPrefix() + " - Started playback for " + session.getPlayerName());
        }
    }

    /**
     * Clamps frameIndex into range, builds the target in replayWorld or the viewer's world, and
     * moves the active figure.
     */
    private void applyFrame(Player viewer) {
        if (this.frames != null && !this.frames.isEmpty()) {
            MotionSnapshot snap = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
            Location target = new Location(this.replayWorld != null ? this.replayWorld : viewer.getWorld(), snap.posX, snap.posY, snap.posZ, snap.yaw, snap.pitch);
            if (this.npcActive) {
                boolean moved = this.npc != null && this.npc.moveTo(target, snap.onGround);
                // A failed NPC move switches permanently to the armor stand for the rest of this
                // playback.
                if (!moved) {
                    // NPC could not be moved; switch to the armor stand fallback
                    if (this.npc != null) {
                        this.npc.despawn();
                        this.npc = null;
                    }

                    this.npcActive = false;
                    this.spawnArmorStand(viewer, this.replaySession, target);
                }
            }

            // Checked after the fallback so a stand spawned in this call is positioned and dressed
            // in the same tick.
            if (!this.npcActive && this.replayStand != null) {
                this.replayStand.teleport(target);
                // Recorded armor is shown only on the armor stand; the NPC path receives position
                // and ground state only.
                if (snap.armorContents != null && this.replayStand.getEquipment() != null) {
                    this.replayStand.getEquipment().setArmorContents(snap.armorContents);
                }
            }

        }
    }

    /**
     * Prints up to two events whose timestamps are not later than the current frame's, at most
     * once per 500 ms. Example: events at 100, 200 and 300 with frame time 250 print the first two
     * and leave eventIndex at 2; the 300 event waits until a later frame reaches it.
     */
    private void sendActionMessages(Player viewer) {
        if (this.events != null && !this.events.isEmpty() && viewer != null) {
            long now = System.currentTimeMillis();
            if (now - this.lastMessageTime >= 500L) {
                MotionSnapshot snap = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
                long frameTime = snap.timestamp;
                StringBuilder msg = new StringBuilder();
                int eventsShown = 0;

                while (this.eventIndex < this.events.size() && eventsShown < 2) {
                    CommandEvent event = this.events.get(this.eventIndex);
                    if (event.timestamp > frameTime) {
                        break;
                    }

                    if (msg.length() > 0) {
                        msg.append(" | ");
                    }

                    msg.append(this.describeEvent(event));
                    ++this.eventIndex;
                    ++eventsShown;
                }

                if (msg.length() > 0) {
                    viewer.sendMessage(ChatColor.GRAY + "[Action] " + msg.toString());
                    // The throttle clock moves only when something was printed, so an empty check
                    // does not delay the next event.
                    this.lastMessageTime = now;
                }

            }
        }
    }

    private String describeEvent(CommandEvent event) {
        // Known labels are matched case-insensitively; others are shown as-is, with the value in
        // parentheses only when it is non-empty, so "Sprint" with "" prints just "Sprint".
        switch (event.label.toLowerCase()) {
            case "attack":
                return "Attack";
            case "drop":
                return "Dropped " + event.value;
            case "pickup":
                return "Picked up " + event.value;
            case "consume":
                return "Consumed " + event.value;
            case "equip":
                return "Equipped " + event.value;
            case "unequip":
                return "Unequipped " + event.value;
            case "interact":
                return "Interacted";
            default:
                return event.label + (event.value != null && !event.value.isEmpty() ? " (" + event.value + ")" : "");
        }
    }

    /**
     * The arrays are cloned before the inventory is cleared; array cloning is shallow, while the
     * off-hand item is cloned itself. The viewer is then given control items and creative mode.
     */
    private void savePlayerState(Player viewer) {
        PlayerInventory inventory = viewer.getInventory();
        this.savedContents = (ItemStack[])inventory.getContents().clone();
        this.savedArmor = (ItemStack[])inventory.getArmorContents().clone();
        ItemStack offhand = inventory.getItemInOffHand();
        this.savedOffHand = offhand == null ? null : offhand.clone();
        this.savedGameMode = viewer.getGameMode();
        this.savedHeldSlot = inventory.getHeldItemSlot();
        this.savedLocation = viewer.getLocation().clone();
        inventory.clear();
        inventory.setArmorContents((ItemStack[])null);
        inventory.setItemInOffHand(new ItemStack(Material.AIR));
        this.giveControlItems(viewer);
        viewer.setGameMode(GameMode.CREATIVE);
    }

    /**
     * Controls sit on even hotbar slots; slot 0 shows Resume or Pause to match paused, which is
     * why a pause toggle calls this again.
     */
    private void giveControlItems(Player viewer) {
        PlayerInventory inventory = viewer.getInventory();
        inventory.setItem(0, this.createControlItem(this.paused ? Material.SLIME_BALL : Material.MAGMA_CREAM, this.paused ? "Resume Replay" : "Pause Replay"));
        inventory.setItem(2, this.createControlItem(Material.REDSTONE_TORCH, "Slower Replay"));
        inventory.setItem(4, this.createControlItem(Material.CLOCK, "Restart Replay"));
        inventory.setItem(6, this.createControlItem(Material.GLOWSTONE_DUST, "Faster Replay"));
        inventory.setItem(8, this.createControlItem(Material.BARRIER, "Exit Replay Mode"));
        inventory.setHeldItemSlot(0);
    }

    /**
     * Without item meta the item gets no display name, and handleControlClick will not recognise
     * it.
     */
    private ItemStack createControlItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Resets events too so they print again; the first frame is shown at once even while paused.
     */
    private void restart(Player viewer) {
        this.frameIndex = 0;
        this.eventIndex = 0;
        this.frameProgress = 0.0D;
        this.applyFrame(viewer);
        viewer.sendMessage(this.plugin.getPrefix() + " - Replay restarted.");
    }

    /**
     * Speed wraps at both ends: Faster from 4.0x gives 0.5x and Slower from 0.5x gives 4.0x.
     * frameProgress is kept across the change.
     */
    private void changeSpeed(Player viewer, int direction) {
        this.speedIndex += direction;
        if (this.speedIndex < 0) {
            this.speedIndex = SPEEDS.length - 1;
        } else if (this.speedIndex >= SPEEDS.length) {
            this.speedIndex = 0;
        }

        viewer.sendMessage(this.plugin.getPrefix() + " - Replay speed: " + SPEEDS[this.speedIndex] + "x");
    }

    /**
     * Acts only for the current viewer and matches the colour-stripped display name, so any item
     * carrying one of these names works. Returns true when a control was handled, which callers
     * use to cancel the event.
     */
    private boolean handleControlClick(Player player, ItemStack item) {
        if (player != null && this.viewer != null && player.getUniqueId().equals(this.viewer.getUniqueId()) && item != null && item.hasItemMeta()) {
            String displayName = item.getItemMeta().getDisplayName();
            String name = ChatColor.stripColor(displayName);
            if (name == null) {
                return false;
            } else if (!name.equals("Pause Replay") && !name.equals("Resume Replay")) {
                if (name.equals("Slower Replay")) {
                    this.changeSpeed(player, -1);
                    return true;
                } else if (name.equals("Faster Replay")) {
                    this.changeSpeed(player, 1);
                    return true;
                } else if (name.equals("Restart Replay")) {
                    this.restart(player);
                    return true;
                } else if (name.equals("Exit Replay Mode")) {
                    this.stop(player);
                    return true;
                } else {
                    return false;
                }
            } else {
                // Toggle then rebuild the hotbar so slot 0 swaps between Pause and Resume.
                this.paused = !this.paused;
                this.giveControlItems(player);
                player.sendMessage(this.plugin.getPrefix() + " - " + (this.paused ? "Replay paused." : "Replay resumed."));
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Throwable is caught so that errors, not only exceptions, from the packet path still fall
     * back to the armor stand.
     */
    private boolean spawnNpc(Player viewer, ReplaySession2 session, Location location) {
        if (!this.plugin.isPacketReplaySupported()) {
            return false;
        } else {
            try {
                this.npc = ReplayNpc.spawn(viewer, session.getPlayerName(), location);
                return this.npc != null;
            } catch (Throwable ex) {
                this.npc = null;
                this.plugin.getLogger().warning("Packet replay NPC failed, falling back to armor stand: " + ex.getMessage());
                return false;
            }
        }
    }

    /**
     * Replaces any existing stand. Gravity is off so the stand stays where teleports put it, and
     * it is invulnerable, which keeps the tick check from ending playback through damage. The
     * helmet is a head owned by the recorded player's name.
     */
    private void spawnArmorStand(Player viewer, ReplaySession2 session, Location location) {
        if (this.replayStand != null) {
            this.replayStand.remove();
        }

        this.replayStand = (ArmorStand)viewer.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
        this.replayStand.setVisible(true);
        this.replayStand.setBasePlate(false);
        this.replayStand.setArms(true);
        String tagColor = String.valueOf(ChatColor.GOLD);
        this.replayStand.setCustomName(tagColor + "[REPLAY] " + String.valueOf(ChatColor.WHITE) + session.getPlayerName());
        this.replayStand.setCustomNameVisible(true);
        this.replayStand.setGravity(false);
        this.replayStand.setCollidable(false);
        this.replayStand.setInvulnerable(true);
        this.replayStand.setCanPickupItems(false);
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta)head.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(session.getPlayerName()));
            head.setItemMeta(meta);
        }

        if (this.replayStand.getEquipment() != null) {
            this.replayStand.getEquipment().setHelmet(head);
        }

    }

    /**
     * Picks the format by extension. .arc files go through Java serialization under
     * REPLAY_CLASS_FILTER; any exception, including a filter rejection, is logged and yields null.
     */
    private ReplaySession2 readReplayFile(File file) {
        if (file.getName().endsWith(".arc")) {
            try {
                try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fis)) {
                    ois.setObjectInputFilter(REPLAY_CLASS_FILTER);
                    return (ReplaySession2)ois.readObject();
                }
            } catch (Exception ex) {
                this.plugin.getLogger().warning("Failed to read visual replay " + file.getName() + ": " + ex.getMessage());
                return null;
            }
        } else if (file.getName().endsWith(".replay")) {
            try {
                // .replay layout: start time, UUID string, has-world flag, world name, snapshot
                // count, then per snapshot timestamp, x, y, z, yaw, pitch, three skipped fields,
                // armor and contents stacks; then event count and events.
                try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    long startTime = dis.readLong();
                    String uuidStr = dis.readUTF();
                    boolean hasWorld = dis.readBoolean();
                    // The world name is always present in the stream and must be read even when
                    // hasWorld is false to keep later fields aligned.
                    String worldName = dis.readUTF();
                    // The session id is a name-based UUID of the UUID string plus start time, so
                    // the same file always yields the same id.
                    ReplaySession2 session = new ReplaySession2(UUID.nameUUIDFromBytes((uuidStr + startTime).getBytes(StandardCharsets.UTF_8)), uuidStr, hasWorld ? worldName : "Legacy replay", null);
                    int snapshotCount = dis.readInt();
                    List<MotionSnapshot> snapshots = new ArrayList<>();

                    for(int i = 0; i < snapshotCount; ++i) {
                        long timestamp = dis.readLong();
                        double x = dis.readDouble();
                        double y = dis.readDouble();
                        double z = dis.readDouble();
                        float yaw = dis.readFloat();
                        float pitch = dis.readFloat();
                        // These three fields are read only to advance the stream.
                        dis.readDouble();
                        dis.readInt();
                        dis.readUTF();
                        ItemStack[] armor = this.readItemStacks(dis);
                        ItemStack[] contents = this.readItemStacks(dis);
                        // World is left null here; start supplies the world when the frame is
                        // turned into a Location.
                        Location loc = new Location((World)null, x, y, z, yaw, pitch);
                        snapshots.add(new MotionSnapshot(loc, new Vector(0, 0, 0), true, false, false, timestamp, contents, armor));
                    }

                    for (MotionSnapshot snap : snapshots) {
                        session.addFrame(snap);
                    }

                    int eventCount = dis.readInt();

                    // Each event is timestamp, label and value; sendActionMessages relies on them
                    // being in timestamp order.
                    for(int i = 0; i < eventCount; ++i) {
                        long timestamp = dis.readLong();
                        String label = dis.readUTF();
                        String value = dis.readUTF();
                        session.addEvent(new CommandEvent(timestamp, label, value));
                    }

                    return session;
                }
            } catch (Exception ex) {
                this.plugin.getLogger().warning("Failed to read legacy replay " + file.getName() + ": " + ex.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A count of 0 gives an empty array. Otherwise slots are first read as material name plus
     * amount; empty or "AIR" names become null, and unknown names also become null without
     * failing.
     */
    private ItemStack[] readItemStacks(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        if (count == 0) {
            return new ItemStack[0];
        } else {
            ItemStack[] items = new ItemStack[count];
            // The reset below works only if the first pass consumed at most 8192 bytes; otherwise
            // reset throws and the whole file read fails in readReplayFile.
            dis.mark(8192);
            boolean readOk = true;

            try {
                for(int i = 0; i < count; ++i) {
                    String matName = dis.readUTF();
                    short amount = dis.readShort();
                    if (!matName.isEmpty() && !matName.equals("AIR")) {
                        Material mat = Material.getMaterial(matName);
                        items[i] = mat != null ? new ItemStack(mat, amount) : null;
                    } else {
                        items[i] = null;
                    }
                }
            } catch (Exception ex) {
                readOk = false;
            }

            // Only an exception triggers the numeric-id pass; id 0 means an empty slot.
            if (!readOk) {
                // Older files store numeric type ids instead of material names
                dis.reset();

                try {
                    for(int i = 0; i < count; ++i) {
                        int typeId = dis.readInt();
                        short amount = dis.readShort();
                        if (typeId == 0) {
                            items[i] = null;
                        } else {
                            Material mat = BlockMaterialCache.idToMaterial(typeId);
                            items[i] = mat != null ? new ItemStack(mat, amount) : null;
                        }
                    }
                } catch (Exception ex) {
                    // If both formats fail this stack is treated as empty.
                    return new ItemStack[0];
                }
            }

            return items;
        }
    }

    /**
     * Works when nothing is playing and accepts a null viewer. The task is cancelled first so no
     * tick runs during teardown; the teleport and inventory restore need the saved fields, so they
     * run before those fields are cleared.
     */
    public void stop(Player viewer) {
        if (this.playbackTask != null) {
            this.playbackTask.cancel();
            this.playbackTask = null;
        }

        if (this.npc != null) {
            this.npc.despawn();
            this.npc = null;
        }

        if (this.replayStand != null) {
            this.replayStand.remove();
            this.replayStand = null;
        }

        if (viewer != null && viewer.isOnline() && this.savedLocation != null) {
            viewer.teleport(this.savedLocation);
        }

        this.restoreInventory(viewer);
        this.viewer = null;
        this.replaySession = null;
        this.frames = null;
        this.events = null;
        this.eventIndex = 0;
        this.lastMessageTime = 0L;
        this.savedContents = null;
        this.savedArmor = null;
        this.savedOffHand = null;
        this.savedGameMode = null;
        this.savedLocation = null;
        this.frameIndex = 0;
        this.frameProgress = 0.0D;
        this.paused = false;
        this.npcActive = false;
        this.replayWorld = null;
        if (viewer != null && viewer.isOnline()) {
            viewer.sendMessage(this.plugin.getPrefix() + " - Replay mode closed.");
        }

    }

    /**
     * Skipped when nothing was saved. The held slot is clamped to the hotbar range 0 to 8.
     */
    private void restoreInventory(Player viewer) {
        if (viewer != null && this.savedContents != null) {
            PlayerInventory inventory = viewer.getInventory();
            inventory.clear();
            inventory.setContents(this.savedContents);
            inventory.setArmorContents(this.savedArmor);
            inventory.setItemInOffHand(this.savedOffHand == null ? new ItemStack(Material.AIR) : this.savedOffHand);
            inventory.setHeldItemSlot(Math.max(0, Math.min(8, this.savedHeldSlot)));
            if (this.savedGameMode != null) {
                viewer.setGameMode(this.savedGameMode);
            }

        }
    }

    /**
     * Left and right clicks on air or blocks trigger controls; the event is cancelled only when a
     * control was handled.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (this.handleControlClick(event.getPlayer(), event.getItem())) {
                event.setCancelled(true);
            }

        }
    }

    /**
     * Every inventory click by the viewer is cancelled so control items cannot be moved, and the
     * clicked item may still act as a control.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity clicker = event.getWhoClicked();
        if (clicker instanceof Player) {
            Player player = (Player)clicker;
            if (this.viewer != null && player.getUniqueId().equals(this.viewer.getUniqueId())) {
                event.setCancelled(true);
                this.handleControlClick(player, event.getCurrentItem());
            }
        }

    }

    /**
     * Keeps the viewer from dropping control items.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (this.viewer != null && event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            event.setCancelled(true);
        }

    }

    /**
     * Keeps the viewer from moving control items to the off hand.
     */
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        if (this.viewer != null && event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            event.setCancelled(true);
        }

    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        if (this.viewer != null) {
            event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId());
        }
    }

    /**
     * Restores the saved inventory and game mode as the viewer leaves; since they are offline, the
     * teleport and closing message are skipped.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (this.viewer != null && event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            this.stop(event.getPlayer());
        }

    }
}
