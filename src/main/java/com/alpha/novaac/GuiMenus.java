/*
 * Builds the chest-style control panel screens of the anticheat and turns clicks in them into
 * setting changes. Each open method makes a new inventory, fills it with gray panes, usually draws
 * a cyan border with fillBorder, places items whose names and lore report values read at that
 * moment from the plugin, its config or a player's PlayerData, and opens it for the viewer. Once
 * this listener is registered, onMenuClick picks out these screens by title and cancels the click.
 * It then acts on the slot, the item's plain display name or the tags createCheckItem and
 * createCommandItem store in the item's persistent data, usually reopening the screen so it shows
 * the new value. Per-staff alert and spy toggles live in maps keyed by lowercase name and are
 * written to two YAML files in the plugin data folder, staff preferences asynchronously under a
 * lock on the file. Titles and slot numbers chosen by the open methods must match the ones
 * onMenuClick tests, so a layout change has to be made in both places.
 */
package com.alpha.novaac;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A single instance carries the menu state that opening and clicking share: openWarnLogDetails
 * records in warnLogViews which PlayerData a viewer is browsing and onMenuClick reads it back, so
 * the instance that opens the screens has to be the same one that receives the click events.
 */
public class GuiMenus implements Listener {
    // The title prefix of the panel screens.
    private static final String PANEL = "§b§lNovaAC §8- §f";
    /**
     * Every screen reads its values through this reference when it is built, so a screen shows the
     * state of the moment it was last opened; onMenuClick reopens a screen after a change so its
     * lore catches up.
     */
    private final Main plugin;
    /**
     * Whether each staff member receives alerts, keyed by lowercased player name. An absent key
     * counts as enabled, because toggleAlerts, alertsEnabled and saveStaffPrefs all use true as
     * the default. A ConcurrentHashMap, so single reads and writes from different threads need no
     * extra locking.
     */
    private final Map<String, Boolean> alertToggles = new ConcurrentHashMap<>();
    /**
     * Spy mode per staff member, keyed by lowercased player name; an absent key counts as off.
     * Filled from disk by loadSpyToggles and written back whole by saveSpyToggles, while toggleSpy
     * changes only this map.
     */
    private final Map<String, Boolean> spyToggles = new ConcurrentHashMap<>();
    /**
     * spy_toggles.yml in the plugin data folder; only a path until loadSpyToggles or
     * saveSpyToggles touches it.
     */
    private final File spyFile;
    /**
     * staff_prefs.yml in the plugin data folder, holding one section per player UUID. This same
     * File object is the lock saveStaffPrefs synchronizes on, so it must stay one final instance
     * for the lock to serialize writers.
     */
    private final File staffPrefsFile;
    // Whose warn log each staff member has open in Warn Log Details.
    private final Map<UUID, PlayerData> warnLogViews = new ConcurrentHashMap<>();
    /**
     * Builds the ban list screen; onMenuClick opens it from Staff Manager slot 23 and again after
     * an unban so the pardoned entry is no longer listed.
     */
    private final GUIBuilder bansMenu;
    /**
     * Plays a replay file chosen in Saved Replays with a plain left click.
     */
    private final ReplayViewer replayViewer;

    /**
     * Only builds helpers and file paths; nothing is read from disk here, so loadSpyToggles and
     * loadStaffPrefs have to run before the toggles reflect saved state.
     */
    public GuiMenus(Main plugin) {
        this.plugin = plugin;
        this.bansMenu = new GUIBuilder(plugin);
        this.replayViewer = new ReplayViewer(plugin);
        this.spyFile = new File(plugin.getDataFolder(), "spy_toggles.yml");
        this.staffPrefsFile = new File(plugin.getDataFolder(), "staff_prefs.yml");
    }


    /**
     * Applies the saved preferences of one staff member, reading the whole staff_prefs.yml on the
     * calling thread. Each of the four keys under the player's UUID is applied only when present,
     * so values absent from the file leave what PlayerData and alertToggles already hold.
     */
    public void loadStaffPrefs(Player player) {
        // No file yet means nothing was ever saved, so the current values stay as they are.
        if (!staffPrefsFile.exists()) return;
        try {
            YamlConfiguration data = new YamlConfiguration();
            data.load(staffPrefsFile);
            String uuid = player.getUniqueId().toString();
            if (data.contains(uuid + ".alertDisplayMode")) {
                // An unknown mode name or a non-string value makes valueOf throw; the exception is
                // swallowed here so the remaining preferences still load.
                try {
                    plugin.getPlayerData(player).setAlertDisplayMode(PlayerData.AlertDisplayMode.valueOf(data.getString(uuid + ".alertDisplayMode")));
                } catch (Exception ignored) {}
            }
            if (data.contains(uuid + ".soundAlertsEnabled")) {
                plugin.getPlayerData(player).setSoundAlertsEnabled(data.getBoolean(uuid + ".soundAlertsEnabled"));
            }
            if (data.contains(uuid + ".alertSound")) {
                plugin.getPlayerData(player).setAlertSound(data.getString(uuid + ".alertSound"));
            }
            if (data.contains(uuid + ".alertsToggled")) {
                // Stored under the lowercased name rather than the UUID, because alertToggles is
                // keyed that way everywhere else in this class.
                alertToggles.put(player.getName().toLowerCase(), data.getBoolean(uuid + ".alertsToggled"));
            }
        } catch (Exception e) {
            // A malformed file or any other failure is only logged; keys applied earlier in this
            // call stay applied and the rest keep their previous values.
            plugin.getLogger().warning("Failed to load staff prefs for " + player.getName() + ": " + e.getMessage());
        }
    }


    /**
     * Writes one staff member's four preferences into staff_prefs.yml. The values are read on the
     * calling thread, then a scheduler task loads the file, replaces this player's keys and saves
     * it, leaving the other players' sections untouched.
     */
    public void saveStaffPrefs(Player player) {
        String uuid = player.getUniqueId().toString();
        String name = player.getName().toLowerCase();
        var pd = plugin.getPlayerData(player);
        // Without PlayerData there is nothing to save, and the file is left alone.
        if (pd == null) return;
        String mode = pd.getAlertDisplayMode().name();
        boolean sound = pd.isSoundAlertsEnabled();
        String soundName = pd.getAlertSound();
        // A player who never toggled alerts is saved as receiving them, matching the default
        // alertsEnabled uses.
        boolean toggled = alertToggles.getOrDefault(name, true);
        File file = staffPrefsFile;
        // Only the captured strings and booleans cross into the async task, so the task never
        // reads PlayerData or alertToggles off the main thread; changes made after this point are
        // not in this write and need another save.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Two saves for different players can run at once, and each loads, edits and rewrites
            // the whole file; without this lock the later save could write back a copy that lacks
            // the other player's change.
            synchronized (file) {
            try {
                YamlConfiguration data = new YamlConfiguration();
                // Loading first keeps every other UUID section, whereas saving a fresh
                // configuration would erase them.
                if (file.exists()) data.load(file);
                data.set(uuid + ".alertDisplayMode", mode);
                data.set(uuid + ".soundAlertsEnabled", sound);
                data.set(uuid + ".alertSound", soundName);
                data.set(uuid + ".alertsToggled", toggled);
                data.save(file);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to save staff prefs for " + uuid + ": " + e.getMessage());
            }
            }
        });
    }


    /**
     * Merges the saved spy flags into spyToggles. Every top-level key is taken as a player name
     * and lowercased, and a value that is not a boolean reads as false. Names already in the map
     * but absent from the file keep their current value.
     */
    public void loadSpyToggles() {
        if (!spyFile.exists()) return;
        try {
            YamlConfiguration data = new YamlConfiguration();
            data.load(spyFile);
            for (String key : data.getKeys(false)) {
                spyToggles.put(key.toLowerCase(), data.getBoolean(key, false));
            }
        } catch (Exception e) {
            // A read or parse failure is only logged, and spy flags stay as they were before the
            // call.
            plugin.getLogger().warning("Failed to load spy_toggles.yml: " + e.getMessage());
        }
    }


    /**
     * Rewrites spy_toggles.yml from the current map on the calling thread; nothing in this class
     * calls it after a toggle, so its callers decide when flags reach disk.
     */
    public void saveSpyToggles() {
        // A snapshot, so the loop sees a fixed set of entries even if toggleSpy changes the live
        // map meanwhile.
        Map<String, Boolean> copy = new HashMap<>(spyToggles);
        File file = spyFile;
        try {
            // A fresh configuration rather than the loaded file, so the result holds exactly the
            // snapshot: names removed from the map disappear from disk, while names toggled off
            // are written as false.
            YamlConfiguration data = new YamlConfiguration();
            for (var entry : copy.entrySet()) {
                data.set(entry.getKey(), entry.getValue());
            }
            data.save(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save spy_toggles.yml: " + e.getMessage());
        }
    }

    /**
     * Flips spy mode for the player and tells them the new state. Only the map changes here. For a
     * player with no entry the current value reads as false, so the first call turns spy mode on.
     */
    public void toggleSpy(Player player) {
        String name = player.getName().toLowerCase();
        boolean current = spyToggles.getOrDefault(name, false);
        spyToggles.put(name, !current);
        player.sendMessage(plugin.getPrefix() + " - Spy mode " + ((!current) ? "§aenabled" : "§cdisabled") + "§7.");
    }

    /**
     * False for any player without an entry.
     */
    public boolean isSpying(Player player) {
        return spyToggles.getOrDefault(player.getName().toLowerCase(), false);
    }

    /**
     * Draws a one-slot frame of panes of the given colour around a chest inventory whose size is a
     * multiple of nine. For 54 slots rows is 6: slots 0 to 8 and 45 to 53 form the top and bottom
     * rows, and the side loop fills 9, 17, 18, 26, 27, 35, 36 and 44. For 27 slots the side loop
     * fills only 9 and 17.
     */
    private void fillBorder(Inventory inventory, int size, Material color) {
        int rows = size / 9;

        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, createItem(color, 0, " ", new String[0]));
        }

        for (int i = size - 9; i < size; i++) {
            inventory.setItem(i, createItem(color, 0, " ", new String[0]));
        }

        // Rows 0 and rows - 1 are already filled, so only the inner rows get their first and last
        // slot; with a single row this loop does not run and the top and bottom passes cover the
        // same nine slots.
        for (int i = 1; i < rows - 1; i++) {
            inventory.setItem(i * 9, createItem(color, 0, " ", new String[0]));
            inventory.setItem(i * 9 + 8, createItem(color, 0, " ", new String[0]));
        }
    }

    /**
     * Builds a 54-slot overview of five category items. onMenuClick has no branch for the screen
     * name this title yields, so clicks here are cancelled and nothing else happens.
     */
    public void openMainMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMain Menu");

        // Every slot gets a gray pane first so no slot is left empty; fillBorder then replaces the
        // edge slots, and the items set afterwards replace panes in the middle.
        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        // Main.version is read each time the menu opens.
        inventory.setItem(4, createItem(Material.NETHER_STAR, 0, "NovaAC v" + Main.version, new String[0]));

        inventory.setItem(
                20,
                createItem(
                        Material.NETHERITE_SWORD,
                        0,
                        "Combat Manager",
                        "Configure combat detection",
                        "and violation thresholds"
                )
        );

        inventory.setItem(
                21,
                createItem(
                        Material.FEATHER,
                        0,
                        "Movement Manager",
                        "Configure movement checks",
                        "and flying detection"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.GRASS_BLOCK,
                        0,
                        "Block Manager",
                        "Configure block interaction",
                        "and nuker detection"
                )
        );

        inventory.setItem(
                23,
                createItem(
                        Material.CHEST,
                        0,
                        "Inventory Manager",
                        "Configure inventory checks",
                        "and click detection"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.COMMAND_BLOCK,
                        0,
                        "Protocol Manager",
                        "Configure packet checks",
                        "and protocol validation"
                )
        );

        player.openInventory(inventory);
    }

    /**
     * A read-only view of three combat checks, with status and threshold read from
     * getCheckSettings. It shares its title with openCombatChecksFull, so onMenuClick routes its
     * clicks through the Combat Checks branch: slot 53 leads back to AntiCheat Settings, and
     * because its items carry no check tags, other clicks are only cancelled.
     */
    public void openCombatChecks(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fCombat Checks");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.IRON_SWORD, 0, "Combat Checks", new String[0]));

        // Status goes through describeStatus, while the threshold is concatenated exactly as
        // getThreshold returns it.
        inventory.setItem(
                20,
                createItem(
                        Material.IRON_SWORD,
                        0,
                        "Reach Detection",
                        "Status: " + this.describeStatus("combat", "reach"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("combat", "reach"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.BOW,
                        0,
                        "AimAssist Detection",
                        "Status: " + this.describeStatus("combat", "aimassist"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("combat", "aimassist"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.CLOCK,
                        0,
                        "AutoClicker Detection",
                        "Status: " + this.describeStatus("combat", "autoclicker"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("combat", "autoclicker"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * The same layout as openCombatChecks for three movement checks. Its title yields the screen
     * name Movement Checks, which onMenuClick does not test, so clicks here are only cancelled.
     */
    public void openMovementChecks(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.FEATHER, 0, "Movement Checks", new String[0]));

        inventory.setItem(
                20,
                createItem(
                        Material.FEATHER,
                        0,
                        "Flight Detection",
                        "Status: " + this.describeStatus("movement", "fly"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("movement", "fly"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.DIAMOND_BOOTS,
                        0,
                        "Speed Detection",
                        "Status: " + this.describeStatus("movement", "speed"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("movement", "speed"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.SAND,
                        0,
                        "NoFall Detection",
                        "Status: " + this.describeStatus("movement", "nofall"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("movement", "nofall"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * The same layout for three block checks. It shares the title of openBlockChecksMenu, so slot
     * 53 goes back to AntiCheat Settings through that branch; its items carry no check tags, so
     * other clicks are only cancelled.
     */
    public void openBlockChecks(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fBlock Checks");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.DIAMOND_PICKAXE, 0, "Block Checks", new String[0]));

        inventory.setItem(
                20,
                createItem(
                        Material.DIAMOND_PICKAXE,
                        0,
                        "Nuker Detection",
                        "Status: " + this.describeStatus("block", "nuker"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("block", "nuker"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.STICK,
                        0,
                        "GhostHand Detection",
                        "Status: " + this.describeStatus("block", "ghosthand"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("block", "ghosthand"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.CHEST,
                        0,
                        "ChestStealer Detection",
                        "Status: " + this.describeStatus("block", "cheststealer"),
                        "Threshold: " + this.plugin.getCheckSettings().getThreshold("block", "cheststealer"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Shows alert sound, alert rate and debug state from getCheckSettings. onMenuClick has no
     * Settings branch, so clicks here are only cancelled.
     */
    public void openSettings(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fSettings");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.BELL, 0, "Settings", new String[0]));

        inventory.setItem(
                20,
                createItem(
                        Material.BELL,
                        0,
                        "Alert Settings",
                        "Sound: " + (this.plugin.getCheckSettings().isAlertSoundEnabled() ? "Enabled" : "Disabled"),
                        "Max alerts/sec: " + this.plugin.getCheckSettings().getMaxAlertsPerSecond(),
                        "",
                        "Click to configure"
                )
        );

        inventory.setItem(22, createItem(Material.BOOK, 0, "Configuration", "Reload all configs", "Reset to defaults", "", "Click to manage"));

        inventory.setItem(
                24,
                createItem(
                        Material.REDSTONE,
                        0,
                        "Debug Mode",
                        "Status: " + (this.plugin.getCheckSettings().isDebugEnabled() ? "Enabled" : "Disabled"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Inspect view reachable from a command sender. Console and other non-player senders get a
     * message instead, because only a player can have an inventory opened. The violation lines
     * come from getViolations, which looks each check ID up in the target's PlayerData counts.
     */
    public void openInspect(CommandSender sender, Player target) {
        if (!(sender instanceof Player viewer)) {
            sender.sendMessage(this.plugin.getPrefix() + " §8» §cThis command can only be used by players.");
        } else {
            Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fInspect: §7" + target.getName());

            // Header in slot 4. TPS falls back to 20.0 when the plugin has no TPS monitor and is
            // printed with one decimal, so 19.96 shows as 20.0. onMenuClick sends a click on slot
            // 4 of an Inspect screen to the target's ender chest view.
            inventory.setItem(
                    4,
                    createItem(
                            Material.PLAYER_HEAD,
                            0,
                            "§f§l" + target.getName(),
                            "§7Ping: §f" + this.plugin.getPlayerData(target).getPingEstimate() + "ms",
                            "§7TPS: §f" + String.format("%.1f", this.plugin.getTpsMonitor() != null ? this.plugin.getTpsMonitor().getTPS() : 20.0),
                            "§7Violations: §fN/A"
                    )
            );

            inventory.setItem(
                    11,
                    createItem(
                            Material.IRON_SWORD,
                            0,
                            "§c§lCombat Violations",
                            "§7Reach: §f" + this.getViolations(target, "reach"),
                            "§7AimAssist: §f" + this.getViolations(target, "aimassist"),
                            "§7AutoClicker: §f" + this.getViolations(target, "autoclicker")
                    )
            );

            inventory.setItem(
                    13,
                    createItem(
                            Material.FEATHER,
                            0,
                            "§b§lMovement Violations",
                            "§7Fly: §f" + this.getViolations(target, "fly"),
                            "§7Speed: §f" + this.getViolations(target, "speed"),
                            "§7NoFall: §f" + this.getViolations(target, "nofall")
                    )
            );

            inventory.setItem(
                    15,
                    createItem(
                            Material.GRASS_BLOCK,
                            0,
                            "§a§lBlock Violations",
                            "§7Nuker: §f" + this.getViolations(target, "nuker"),
                            "§7GhostHand: §f" + this.getViolations(target, "ghosthand"),
                            "§7ChestStealer: §f" + this.getViolations(target, "cheststealer")
                    )
            );

            viewer.openInventory(inventory);
        }
    }

    /**
     * Builds a display item: the name gets a reset and a colour code in front, and each lore line
     * a reset and white code. Lore is set only when at least one line is passed, so new String[0]
     * gives an item with no lore while a single empty string gives one blank line. onMenuClick
     * compares names after ChatColor.stripColor, which removes these codes again.
     */
    private ItemStack createItem(Material material, int data, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials that have no meta, such as AIR, come back as a bare stack without name or
        // lore.
        if (meta != null) {
            meta.setDisplayName("§r§b" + name);
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();

                for (String line : lore) {
                    // An empty argument becomes a single space instead of a colour-prefixed empty
                    // string, so it shows as a blank spacer line.
                    if (line.isEmpty()) {
                        loreList.add(" ");
                    } else {
                        loreList.add("§r§f" + line);
                    }
                }

                meta.setLore(loreList);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Like createItem, but lines go in as given without the reset and white prefix, so callers
     * keep the colour codes they wrote. A null or empty list leaves the item without lore, and
     * empty lines still become a single space.
     */
    private ItemStack createItemWithLore(Material material, int data, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§r§b" + name);
            if (lore != null && !lore.isEmpty()) {
                List<String> loreList = new ArrayList<>();

                for (String line : lore) {
                    loreList.add(line.isEmpty() ? " " : line);
                }

                meta.setLore(loreList);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Formats whether a check is enabled according to getCheckSettings, for the older check
     * screens; createCheckItem reads its state through the plugin instead.
     */
    private String describeStatus(String category, String id) {
        return this.plugin.getCheckSettings().isCheckEnabled(category, id) ? "Enabled" : "Disabled";
    }

    /**
     * Count for one check ID from the player's violation map, 0 when the ID has no entry. Keys are
     * matched exactly, so reach and Reach would be separate entries.
     */
    private int getViolations(Player player, String checkId) {
        PlayerData data = this.plugin.getPlayerData(player);
        Map<String, Integer> violations = data.getViolationCounts();
        return violations.getOrDefault(checkId, 0);
    }

    /**
     * Lines appended to the version item. They appear only when the update checker exists, has
     * finished its check and reports a newer release; in every other case the list is empty and
     * the item shows just its own lines.
     */
    private List<String> buildUpdateLore() {
        List<String> lore = new ArrayList<>();
        UpdateChecker updateChecker = this.plugin.getUpdateChecker();
        if (updateChecker != null && updateChecker.isCheckCompleted() && updateChecker.isUpdateAvailable()) {
            lore.add("");
            lore.add("§c§lYour version is outdated!");
            lore.add("§7Latest release: §a" + updateChecker.getLatestVersion());
            lore.add("§7You are running: §c" + Main.version);
            lore.add("");
            lore.add("§eClick here to update");
        }

        return lore;
    }

    /**
     * Flips alert delivery for a staff member, persists it with the other preferences through
     * saveStaffPrefs and reports the new state. With no entry the current value is true, so the
     * first call turns alerts off.
     */
    public void toggleAlerts(Player player) {
        String key = player.getName().toLowerCase();
        boolean current = this.alertToggles.getOrDefault(key, true);
        this.alertToggles.put(key, !current);
        saveStaffPrefs(player);
        player.sendMessage(this.plugin.getPrefix() + " §8» " + ((!current) ? "§aAlerts enabled" : "§cAlerts disabled") + "§7.");
    }

    /**
     * True unless the player has explicitly switched alerts off.
     */
    public boolean alertsEnabled(Player player) {
        return this.alertToggles.getOrDefault(player.getName().toLowerCase(), true);
    }

    /**
     * Fixed lines shown on the Supporters item of the main panel and on the Information item of
     * the Links screen; nothing here comes from config.
     */
    private List<String> supporterList() {
        List<String> lines = new ArrayList<>();
        lines.add("Top supporters of NovaAC");
        lines.add("");
        lines.add("§6#1 §fSupporter_One");
        lines.add("§7#2 §fSupporter_Two");
        lines.add("§7#3 §fSupporter_Three");
        lines.add("§7#4 §fSupporter_Four");
        lines.add("§7#5 §fSupporter_Five");
        lines.add("§7#6 §fSupporter_Six");
        lines.add("§7#7 §fSupporter_Seven");
        lines.add("§7#8 §fSupporter_Eight");
        lines.add("§7#9 §fSupporter_Nine");
        lines.add("§7#10 §fSupporter_Ten");
        lines.add("");
        lines.add("§eClick to support the project");
        return lines;
    }

    /**
     * The top-level screen of the panel. Slots 20, 22, 24, 29, 31 and 33 hold the items
     * onMenuClick routes under Main Panel, while slot 40 shows the supporter list and has no
     * route. Viewers for whom isAdminExempt is false get nothing, not even a message.
     */
    public void openMainPanel(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fMain Panel");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        List<String> projectLore = new ArrayList<>();
        projectLore.add("Advanced Anticheat System");
        projectLore.add("Build: 16-08-2026");
        // The update lines follow the two fixed lines, so an outdated build makes the header item
        // longer.
        projectLore.addAll(this.buildUpdateLore());
        inventory.setItem(4, createItemWithLore(Material.NETHER_STAR, 0, "NovaAC v" + Main.version, projectLore));

        inventory.setItem(
                20,
                createItem(
                        Material.NETHERITE_SWORD,
                        0,
                        "AntiCheat Manager",
                        "Configure combat, movement",
                        "and architectural checks.",
                        "",
                        "Click to manage"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.SHIELD,
                        0,
                        "Staff Manager",
                        "Monitor players, alerts,",
                        "audit logs and punishments.",
                        "",
                        "Click to manage"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.BEACON,
                        0,
                        "Server Manager",
                        "Performance, Anti-Lag,",
                        "presets and global config.",
                        "",
                        "Click to manage"
                )
        );

        inventory.setItem(29, createItem(Material.PAPER, 0, "Links", "Discord and Ko-fi links", "", "Click to view"));

        inventory.setItem(
                31,
                createItem(
                        Material.BELL,
                        0,
                        "Alert Management",
                        "Configure alert display,",
                        "sounds, cooldown and resets",
                        "",
                        "Click to manage"
                )
        );

        List<String> supporterLore = new ArrayList<>();
        supporterLore.add("See who supports NovaAC");
        supporterLore.add("");
        supporterLore.addAll(this.supporterList());
        inventory.setItem(40, createItemWithLore(Material.GOLD_INGOT, 0, "Supporters", supporterLore));

        inventory.setItem(33, createItem(Material.NAME_TAG, 0, "Staff Commands", "List of all anticheat", "commands available to staff", "", "Click to view"));

        player.openInventory(inventory);
    }

    /**
     * Grid of command buttons. This method does not check isAdminExempt; onMenuClick rejects any
     * click from a player who fails that check before a command runs. Slot 40 is the only slot
     * routed by position, and the command items act through their staff_command tag.
     */
    public void openStaffCommands(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fStaff Commands");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(
                4,
                createItem(
                        Material.NAME_TAG,
                        0,
                        "Staff Commands",
                        "All anticheat commands.",
                        "Click any item to use it.",
                        "",
                        "§7Commands with §f<args> §7are suggested,",
                        "§7others run directly."
                )
        );

        // Each button carries its full text, such as /nova spectate <player>; entries with a '<'
        // are suggested up to that character, the others are dispatched directly.
        inventory.setItem(10, createCommandItem(Material.COMMAND_BLOCK, "/nova gui", "Open the main control panel"));
        inventory.setItem(11, createCommandItem(Material.NOTE_BLOCK, "/nova alerts", "Configure alert sounds"));
        inventory.setItem(12, createCommandItem(Material.BOOK, "/nova reload", "Reload the configuration"));
        inventory.setItem(13, createCommandItem(Material.ENDER_EYE, "/nova spectate <player>", "Spectate a suspect player"));
        inventory.setItem(14, createCommandItem(Material.ENDER_PEARL, "/nova unspectate", "Exit spectator mode"));
        inventory.setItem(15, createCommandItem(Material.TNT, "/nova reset <player>", "Reset a player's flags"));
        inventory.setItem(16, createCommandItem(Material.PLAYER_HEAD, "/nova info <player>", "View a player's info"));
        inventory.setItem(19, createCommandItem(Material.IRON_AXE, "/nova banhammer", "Receive a generic ban hammer"));
        inventory.setItem(20, createCommandItem(Material.GOLDEN_AXE, "/banhammer", "Get a ban hammer"));
        inventory.setItem(21, createCommandItem(Material.ENDER_EYE, "/startspectating <player>", "Start spectating a player"));
        inventory.setItem(22, createCommandItem(Material.ENDER_PEARL, "/stopspectating", "Stop spectating"));
        inventory.setItem(23, createCommandItem(Material.CHEST, "/invsee <player>", "View a player's inventory"));
        inventory.setItem(24, createCommandItem(Material.ENDER_CHEST, "/ecsee <player>", "View a player's ender chest"));
        inventory.setItem(25, createCommandItem(Material.SPYGLASS, "/nova spy", "Toggle command spy for staff"));
        inventory.setItem(28, createCommandItem(Material.MAP, "/nova replayaudit <latest|suite|export>", "Analyze recorded replays"));
        inventory.setItem(29, createCommandItem(Material.REPEATER, "/novaac toggle", "Toggle the anticheat (alias /ac)"));
        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));

        player.openInventory(inventory);
    }

    /**
     * Builds a command button whose display name is the command and stores the exact command
     * string under the staff_command key. The lore picks suggest or run with the same
     * contains("<") test that onMenuClick uses, so label and action agree.
     */
    private ItemStack createCommandItem(Material material, String command, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§r§e" + command);
            List<String> lore = new ArrayList<>();
            lore.add("§r§7" + description);
            lore.add(" ");
            lore.add(command.contains("<") ? "§r§eClick §8» §7Suggest command" : "§r§eClick §8» §7Run command");
            meta.setLore(lore);
            // The key is rebuilt from the plugin and the literal name each time; onMenuClick must
            // use the identical key name to read the command back.
            meta.getPersistentDataContainer().set(new NamespacedKey(this.plugin, "staff_command"), PersistentDataType.STRING, command);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Category picker. Slots 10, 12, 14, 16, 19 and 25 open the check screens and 22 returns to
     * the main panel, matching the AntiCheat Settings branch of onMenuClick.
     */
    public void openAntiCheatSettings(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fAntiCheat Settings");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.NETHERITE_SWORD, 0, "AntiCheat Manager", new String[0]));

        inventory.setItem(
                10,
                createItem(
                        Material.DIAMOND_SWORD,
                        0,
                        "Combat Checks",
                        "Killaura, AntiClicker, Reach...",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                12,
                createItem(
                        Material.DIAMOND_BOOTS,
                        0,
                        "Movement Checks",
                        "Fly, Speed, Teleport...",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                14,
                createItem(
                        Material.BRICKS,
                        0,
                        "Block Checks",
                        "FastBreak, Scaffold, Nuker...",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                16,
                createItem(
                        Material.BEDROCK,
                        0,
                        "Bedrock Checks",
                        "Specialized checks for",
                        "Geyser/Floodgate players.",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                19,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Exploit Checks",
                        "Packet Exploits, Crashes...",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                25,
                createItem(
                        Material.LEVER,
                        0,
                        "Misc Checks",
                        "Inventory, Protocol, Macro...",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));

        player.openInventory(inventory);
    }

    /**
     * Fourteen Bedrock check toggles in two rows of seven. Slot 40 returns to AntiCheat Settings,
     * and any tagged check item reopens this screen after onMenuClick has applied the change.
     */
    public void openBedrockChecks(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fBedrock Checks");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(
                4,
                createItem(
                        Material.BEDROCK,
                        0,
                        "Bedrock Checks",
                        "Optimized checks for Bedrock Edition clients."
                )
        );

        // Paired with items by index, so slots needs at least as many entries as items; both hold
        // 14 here.
        int[] slots = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        ItemStack[] items = new ItemStack[]{
                this.createCheckItem("bedrock", "speed", "Bedrock Speed", Material.DIAMOND_BOOTS),
                this.createCheckItem("bedrock", "reach", "Bedrock Reach", Material.IRON_SWORD),
                this.createCheckItem("bedrock", "jump", "Bedrock Jump", Material.FEATHER),
                this.createCheckItem("bedrock", "fall", "Bedrock Fall", Material.IRON_HELMET),
                this.createCheckItem("bedrock", "fly", "Bedrock Fly", Material.ELYTRA),
                this.createCheckItem("bedrock", "noslow", "Bedrock NoSlow", Material.SOUL_SAND),
                this.createCheckItem("bedrock", "step", "Bedrock Step", Material.STONE_SLAB),
                this.createCheckItem("bedrock", "hitbox", "Bedrock Hitbox", Material.ITEM_FRAME),
                this.createCheckItem("bedrock", "ackdebt", "Bedrock AckDebt", Material.REPEATER),
                this.createCheckItem("bedrock", "killaura", "Bedrock KillAura", Material.DIAMOND_SWORD),
                this.createCheckItem("bedrock", "aimassist", "Bedrock AimAssist", Material.COMPASS),
                this.createCheckItem("bedrock", "autoclicker", "Bedrock AutoClicker", Material.CLOCK),
                this.createCheckItem("bedrock", "jitter", "Bedrock Jitter", Material.REDSTONE),
                this.createCheckItem("bedrock", "falsepositiveprotection", "False Positive Protection", Material.SHIELD)
        };

        for (int i = 0; i < items.length; i++) {
            inventory.setItem(slots[i], items[i]);
        }

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Moderation hub; slots 19, 21, 22, 23, 28 and 40 are the positions onMenuClick routes under
     * Staff Manager.
     */
    public void openStaffManager(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fStaff Manager");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.SHIELD, 0, "Staff Manager", "Monitor players and manage moderation."));

        inventory.setItem(19, createItem(Material.PLAYER_HEAD, 0, "Online Players", "Monitor active players", "", "Click to view"));

        inventory.setItem(21, createItem(Material.BOOK, 0, "Warn Logs", "Violation history", "", "Click to view"));

        inventory.setItem(22, createItem(Material.ENDER_EYE, 0, "Saved Replays", "View visual NPC replays", "", "Click to view"));

        inventory.setItem(23, createItem(Material.REDSTONE_BLOCK, 0, "Punished Players", "Banned/Kicked history", "", "Click to view"));

        inventory.setItem(28, createItem(Material.WRITABLE_BOOK, 0, "Command Logs", "Track player/console commands", "", "Click to view"));

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Lists replay files from the replays folder, newest first, 45 per page, and opens the
     * requested page clamped to the pages that exist. The page number goes into the title, which
     * onMenuClick parses to move between pages and to find the clicked file by its display name.
     */
    public void openSavedReplays(Player player, int page) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        File dir = new File(this.plugin.getDataFolder(), "replays");
        // Only names ending in .arc or .replay are listed; without the folder the list is empty.
        File[] files = dir.exists()
                ? dir.listFiles((d, n) -> n.endsWith(".arc") || n.endsWith(".replay"))
                : new File[0];
        // listFiles returns null when the path is not a readable directory, so that case is
        // treated as no files.
        if (files == null) {
            files = new File[0];
        }

        // Newest replays first
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int perPage = 45;
        // Pages round up: 100 files give ceil(100 / 45) = 3 pages, the last holding 10. With no
        // files the count would be 0, so it is raised to 1 and an empty first page opens.
        int maxPage = (int) Math.ceil((double) files.length / (double) perPage);
        if (maxPage == 0) {
            maxPage = 1;
        }

        // Out-of-range requests, such as the previous-page click on page 1, are pulled back into
        // 1..maxPage instead of being rejected.
        if (page <= 0) {
            page = 1;
        }

        if (page > maxPage) {
            page = maxPage;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fSaved Replays | Pg " + page);

        for (int i = 0; i < 54; i++) {
            // Unlike the bordered screens, slots 0 to 44 are all free for files, and these filler
            // panes carry one blank lore line because a single empty string is passed.
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        // Page 3 with 100 files starts at index 90 and places files 90 to 99 in slots 0 to 9.
        int startIndex = (page - 1) * perPage;
        int slot = 0;

        for (int i = startIndex; i < Math.min(startIndex + perPage, files.length); i++) {
            File file = files[i];
            // The extension picks the label, and the saved_ name prefix marks a replay as kept; a
            // right click in onMenuClick adds or strips that prefix.
            String type = file.getName().endsWith(".arc") ? "Visual replay" : "Legacy replay";
            boolean pinned = file.getName().startsWith("saved_");
            // The display name is the bare file name, which onMenuClick turns back into a path.
            // Size is whole kilobytes with a floor of 1, so a 500-byte file shows 1KB and 2560
            // bytes show 2KB; the time has day, month, hour and minute but no year.
            inventory.setItem(
                    slot++,
                    this.createItem(
                            Material.PAPER,
                            0,
                            file.getName(),
                            "Type: " + type,
                            "Status: " + (pinned ? "Saved" : "Auto-managed"),
                            "Size: " + Math.max(1L, file.length() / 1024L) + "KB",
                            "Saved: " + new SimpleDateFormat("dd/MM HH:mm").format(new Date(file.lastModified())),
                            "",
                            "Left-click to play",
                            "Right-click to save/unsave",
                            "Press drop key to delete",
                            "Shift-click to audit"
                    )
            );
        }

        // Arrows appear only where another page exists, yet onMenuClick acts on slots 48 and 50
        // either way and relies on the clamping above.
        if (page > 1) {
            inventory.setItem(48, this.createItem(Material.ARROW, 0, "Previous Page", new String[0]));
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", new String[0]));
        if (page < maxPage) {
            inventory.setItem(50, this.createItem(Material.ARROW, 0, "Next Page", new String[0]));
        }

        player.openInventory(inventory);
    }

    /**
     * Four preset buttons in slots 10, 12, 14 and 16, which onMenuClick maps to preset numbers 0
     * to 3; choosing one of the last two continues to Punishment Settings.
     */
    public void openPresetSelection(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fPreset Selection");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.BOOK, 0, "Preset Selection", "Choose the anticheat behaviour mode."));

        inventory.setItem(
                10,
                createItem(
                        Material.COAL_BLOCK,
                        0,
                        "Disabled",
                        "Disables all cheat detection",
                        "No alerts, no punishments",
                        "",
                        "Use for maintenance only",
                        "",
                        "Click to select"
                )
        );

        inventory.setItem(
                12,
                createItem(
                        Material.PAPER,
                        0,
                        "Alerts Only",
                        "Detects and reports cheaters",
                        "Sends alerts to staff only",
                        "No automatic punishments",
                        "",
                        "Recommended for monitoring",
                        "",
                        "Click to select"
                )
        );

        inventory.setItem(
                14,
                createItem(
                        Material.DIAMOND_CHESTPLATE,
                        0,
                        "Alerts + Kick + TP Back",
                        "Full protection mode",
                        "Teleports cheaters back",
                        "Kicks on high violations",
                        "",
                        "Recommended for survival servers",
                        "",
                        "Click to select"
                )
        );

        inventory.setItem(
                16,
                createItem(
                        Material.IRON_AXE,
                        0,
                        "Alerts + Kick",
                        "Strict punishment mode",
                        "Kicks cheaters immediately",
                        "No teleport rollback",
                        "",
                        "For competitive servers",
                        "",
                        "Click to select"
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * The complete combat check page: seven checks in row 1 from fillCombatChecks, 21 in rows 2 to
     * 4 from fillCombatExtras and three more in the bottom row. onMenuClick toggles or cycles each
     * tagged item and then reopens this page.
     */
    public void openCombatChecksFull(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fCombat Checks");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(
                4,
                createItem(
                        Material.DIAMOND_SWORD,
                        0,
                        "Combat Checks",
                        "Killaura, Reach, Criticals, Velocity..."
                )
        );

        // Both fillers write inside the border, so calling them after fillBorder leaves panes only
        // on the edges.
        this.fillCombatChecks(inventory);
        this.fillCombatExtras(inventory);

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        // Slots 46, 47, 48 and 50 sit in the bottom border row and replace its panes; 48 opens
        // Combat Advanced and 53 is Back.
        inventory.setItem(48, createItem(Material.COMMAND_BLOCK, 0, "Advanced Settings", "Fine-tune combat engine", "", "Click to open"));

        inventory.setItem(46, this.createCheckItem("combat", "aimlock", "AimLock", Material.COMPASS));
        inventory.setItem(47, this.createCheckItem("combat", "aimsnap", "AimSnap", Material.ENDER_EYE));
        inventory.setItem(50, this.createCheckItem("combat", "clickpattern", "ClickPattern", Material.SPYGLASS));

        player.openInventory(inventory);
    }

    private void fillCombatChecks(Inventory inventory) {
        inventory.setItem(10, this.createCheckItem("combat", "killaura", "Killaura", Material.DIAMOND_SWORD));
        inventory.setItem(11, this.createCheckItem("combat", "reach", "Reach", Material.STICK));
        inventory.setItem(12, this.createCheckItem("combat", "criticals", "Criticals", Material.IRON_SWORD));
        inventory.setItem(13, this.createCheckItem("combat", "fastbow", "FastBow", Material.BOW));
        inventory.setItem(14, this.createCheckItem("combat", "autoclick", "AutoClick", Material.GOLD_NUGGET));
        inventory.setItem(15, this.createCheckItem("combat", "multiaura", "MultiAura", Material.BLAZE_ROD));
        inventory.setItem(16, this.createCheckItem("combat", "aimassist", "AimAssist", Material.COMPASS));
    }

    /**
     * Fills the three inner rows, slots 19 to 43 without the border columns, with 21 further
     * combat checks.
     */
    private void fillCombatExtras(Inventory inventory) {
        int[] slots = new int[]{
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        ItemStack[] items = new ItemStack[]{
                this.createCheckItem("combat", "velocity", "Velocity", Material.SLIME_BALL),
                this.createCheckItem("combat", "hitbox", "Hitbox", Material.ITEM_FRAME),
                this.createCheckItem("combat", "autoclicker", "AutoClicker", Material.CLOCK),
                this.createCheckItem("combat", "crystalaura", "CrystalAura", Material.END_CRYSTAL),
                this.createCheckItem("combat", "inventorycombat", "InvCombat", Material.CHEST),
                this.createCheckItem("combat", "autoarmor", "AutoArmor", Material.IRON_CHESTPLATE),
                this.createCheckItem("combat", "autototem", "AutoTotem", Material.TOTEM_OF_UNDYING),
                this.createCheckItem("combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE),
                this.createCheckItem("combat", "potionspoof", "PotionSpoof", Material.POTION),
                this.createCheckItem("combat", "fasteat", "FastEat", Material.GOLDEN_APPLE),
                this.createCheckItem("combat", "anchoraura", "AnchorAura", Material.RESPAWN_ANCHOR),
                this.createCheckItem("combat", "autotrap", "AutoTrap", Material.OBSIDIAN),
                this.createCheckItem("combat", "beddefender", "BedDefender", Material.RED_BED),
                this.createCheckItem("combat", "autoblock", "AutoBlock", Material.SHIELD),
                this.createCheckItem("combat", "autoeat", "AutoEat", Material.COOKED_BEEF),
                this.createCheckItem("combat", "autosoup", "AutoSoup", Material.MUSHROOM_STEW),
                this.createCheckItem("combat", "autotool", "AutoTool", Material.IRON_PICKAXE),
                this.createCheckItem("combat", "badpackets", "BadPackets", Material.PAPER),
                this.createCheckItem("combat", "attackcooldown", "AttackCooldown", Material.SHIELD),
                this.createCheckItem("combat", "macedmg", "MaceDMG", Material.MACE),
                this.createCheckItem("combat", "wtap", "WTap", Material.FEATHER)
        };

        // Index i pairs slots[i] with items[i]; both arrays hold 21 entries, and an item beyond
        // the last slot would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i++) {
            inventory.setItem(slots[i], items[i]);
        }
    }

    /**
     * First movement page, built from four filler methods. Its title must stay equal to the string
     * onMenuClick tests, Movement Checks (1/2), or its clicks stop being routed. Slot 47 opens
     * Movement Advanced, 50 the next page, and 53 returns to AntiCheat Settings.
     */
    public void openMovementChecksPage1(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks (1/2)");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(
                4,
                createItem(
                        Material.DIAMOND_BOOTS,
                        0,
                        "Movement Checks",
                        "Fly, Speed, Step, NoFall..."
                )
        );

        this.fillMovementPrimary(inventory);
        this.fillMovementSecondary(inventory);
        this.fillMovementMisc(inventory);
        this.fillMovementBoats(inventory);

        inventory.setItem(47, createItem(Material.COMMAND_BLOCK, 0, "Advanced", "Fine-tune movement engine", "", "Click to open"));
        // The colour code in this name is stripped before any matching, but routing here goes by
        // slot 50, not by name.
        inventory.setItem(50, createItem(Material.PAPER, 0, "§bNext Page", new String[0]));
        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    private void fillMovementPrimary(Inventory inventory) {
        inventory.setItem(10, this.createCheckItem("movement", "fly", "Fly", Material.FEATHER));
        inventory.setItem(11, this.createCheckItem("movement", "speed", "Speed", Material.SUGAR));
        inventory.setItem(12, this.createCheckItem("movement", "spider", "Spider", Material.COBWEB));
        inventory.setItem(13, this.createCheckItem("movement", "jesus", "Jesus", Material.WATER_BUCKET));
        inventory.setItem(14, this.createCheckItem("movement", "step", "Step", Material.STONE_SLAB));
        inventory.setItem(15, this.createCheckItem("movement", "clicktp", "ClickTP", Material.ENDER_EYE));
        inventory.setItem(16, this.createCheckItem("movement", "fastclimb", "FastClimb", Material.LADDER));
    }

    private void fillMovementSecondary(Inventory inventory) {
        inventory.setItem(19, this.createCheckItem("movement", "timer", "Timer", Material.CLOCK));
        inventory.setItem(20, this.createCheckItem("movement", "airjump", "AirJump", Material.FEATHER));
        inventory.setItem(21, this.createCheckItem("movement", "longjump", "LongJump", Material.RABBIT_FOOT));
        inventory.setItem(22, this.createCheckItem("movement", "highjump", "HighJump", Material.SLIME_BALL));
        inventory.setItem(23, this.createCheckItem("movement", "noslow", "NoSlow", Material.SOUL_SAND));
        inventory.setItem(24, this.createCheckItem("movement", "sneak", "Sneak", Material.LEATHER_BOOTS));
        inventory.setItem(25, this.createCheckItem("movement", "antivoid", "AntiVoid", Material.END_PORTAL_FRAME));
    }

    /**
     * Eight checks in slots 28 to 35; slot 35 is the right border of that row, so its pane is
     * replaced.
     */
    private void fillMovementBoats(Inventory inventory) {
        inventory.setItem(28, this.createCheckItem("movement", "elytra", "Elytra", Material.FIREWORK_ROCKET));
        inventory.setItem(29, this.createCheckItem("movement", "elytrafly", "ElytraFly", Material.PHANTOM_MEMBRANE));
        inventory.setItem(30, this.createCheckItem("movement", "boatfly", "BoatFly", Material.OAK_BOAT));
        inventory.setItem(31, this.createCheckItem("movement", "boatspeed", "BoatSpeed", Material.SPRUCE_BOAT));
        inventory.setItem(32, this.createCheckItem("movement", "boatlongjump", "BoatLongJump", Material.LEATHER_HORSE_ARMOR));
        inventory.setItem(33, this.createCheckItem("movement", "entityspeed", "EntitySpeed", Material.MINECART));
        inventory.setItem(34, this.createCheckItem("movement", "antilevitation", "AntiLevitation", Material.SHULKER_SHELL));
        inventory.setItem(35, this.createCheckItem("movement", "hoverfly", "HoverFly", Material.GHAST_TEAR));
    }

    private void fillMovementMisc(Inventory inventory) {
        inventory.setItem(37, this.createCheckItem("movement", "anchor", "Anchor", Material.ANVIL));
        inventory.setItem(38, this.createCheckItem("movement", "safewalk", "SafeWalk", Material.GLOWSTONE_DUST));
        inventory.setItem(39, this.createCheckItem("movement", "blatantmove", "Blatant", Material.BARRIER));
        inventory.setItem(40, this.createCheckItem("movement", "nofall", "NoFall", Material.IRON_HELMET));
        inventory.setItem(41, this.createCheckItem("movement", "xray", "XRay", Material.DIAMOND_ORE));
        inventory.setItem(42, this.createCheckItem("movement", "strafe", "Strafe", Material.LEATHER_CHESTPLATE));
        inventory.setItem(43, this.createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
    }

    /**
     * Fourteen block checks in rows 1 and 2. It shares the Block Checks title with
     * openBlockChecks; onMenuClick reopens this method after any check click and sends slot 53 to
     * AntiCheat Settings.
     */
    public void openBlockChecksMenu(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fBlock Checks");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.BRICKS, 0, "Block Checks", "Scaffold, BlockReach, Impossible..."));

        int[] slots = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        ItemStack[] items = new ItemStack[]{
                this.createCheckItem("block", "scaffold", "Scaffold", Material.SCAFFOLDING),
                this.createCheckItem("block", "blockreach", "BlockReach", Material.STICK),
                this.createCheckItem("block", "towerbuild", "TowerBuild", Material.SANDSTONE),
                this.createCheckItem("block", "blockinteraction", "BlockInteraction", Material.BRICKS),
                this.createCheckItem("block", "nuker", "Nuker", Material.TNT),
                this.createCheckItem("block", "fastplace", "FastPlace", Material.GRASS_BLOCK),
                this.createCheckItem("block", "cheststealer", "ChestStealer", Material.CHEST),
                this.createCheckItem("block", "breakdelay", "BreakDelay", Material.IRON_PICKAXE),
                this.createCheckItem("block", "liquidairplace", "LiquidAirPlace", Material.WATER_BUCKET),
                this.createCheckItem("block", "airplace", "AirPlace", Material.LIME_CONCRETE),
                this.createCheckItem("block", "xray", "XRay", Material.DIAMOND_ORE),
                this.createCheckItem("block", "ghosthand", "GhostHand", Material.STICK),
                this.createCheckItem("block", "hardnessnuker", "HardnessNuker", Material.NETHERITE_PICKAXE),
                this.createCheckItem("block", "noswingbreak", "NoSwingBreak", Material.IRON_PICKAXE)
        };

        for (int i = 0; i < items.length; i++) {
            inventory.setItem(slots[i], items[i]);
        }

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Copies the target's live inventory into a 54-slot view and records the viewer and target
     * with setInspectTarget. The header in slot 4 leads to the ender chest view through
     * onMenuClick, and slot 53 returns to the player list.
     */
    public void openPlayerInspect(Player viewer, Player target) {
        if (!this.plugin.isAdminExempt(viewer)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fInspect: §f" + target.getName());

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        PlayerData pd = this.plugin.getPlayerData(target);

        inventory.setItem(
                4,
                createItem(
                        Material.PLAYER_HEAD,
                        0,
                        target.getName(),
                        "Ping: " + pd.getPingEstimate() + "ms",
                        "Client: " + pd.getClientBrand()
                )
        );

        // The target's inventory as it is now, as copies: main rows, then hotbar, then armour and off-hand.
        ItemStack[] contents = target.getInventory().getContents();
        // At most 41 indices are read: hotbar, main rows, armour and off-hand; any further entries
        // are left out.
        for (int i = 0; i < Math.min(41, contents.length); i++) {
            // Hotbar index 3 goes to slot 39, main index 20 stays at 20, and indices 36 to 40 land
            // on slots 45 to 49 in the bottom row, replacing border panes there. Air and null
            // entries are skipped and keep the filler, and the clones mean the view holds copies,
            // not the target's own stacks.
            if (contents[i] != null && contents[i].getType() != Material.AIR) inventory.setItem(i < 9 ? 36 + i : i < 36 ? i : 9 + i, contents[i].clone());
        }
        // Records which player this viewer is inspecting; the last argument is false here and true
        // in both ender chest views.
        this.plugin.setInspectTarget(viewer, target, false);

        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        viewer.openInventory(inventory);
    }

    /**
     * Up to 45 online players as heads in slots 0 to 44, in the order getOnlinePlayers yields
     * them; further players are not listed. Slot 49 is Back. There is no isAdminExempt check here;
     * onMenuClick gates the clicks.
     */
    public void openPlayerList(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, "NovaAC - Player List");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        int slot = 0;

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (slot >= 45) {
                break;
            }

            PlayerData data = this.plugin.getPlayerData(target);
            // When PlayerData is null the head still shows: Vanilla as client and 0 for both
            // counts and the ping.
            String client = data != null ? data.getClientBrand() : "Vanilla";
            int vl = data != null ? data.getViolationCount() : 0;
            // History Total sums every value in the violation history map, so {speed=3, reach=2}
            // gives 5, while Session VL is the single current count.
            int totalVL = data != null ? data.getViolationHistory().values().stream().mapToInt(Integer::intValue).sum() : 0;

            List<String> lore = new ArrayList<>();
            lore.add("Session VL: " + vl);
            lore.add("History Total: " + totalVL);
            lore.add("Ping: " + (data != null ? data.getPingEstimate() : 0) + "ms");
            lore.add("Client: (" + client + ")");
            lore.add("");
            lore.add("Left-Click: Inspect (inv/EC/effects)");
            lore.add("Right-Click: Spectate");

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();

            // Player heads normally carry SkullMeta; the other branch still yields a named item,
            // built by createItem, just without an owner set.
            if (meta instanceof SkullMeta skullMeta) {
                // The display name is the plain player name, because onMenuClick passes the
                // stripped name straight to Bukkit.getPlayer to find the target.
                skullMeta.setDisplayName("" + target.getName());
                skullMeta.setLore(lore);
                skullMeta.setOwningPlayer(target);
                head.setItemMeta(skullMeta);
            } else {
                head = this.createItem(Material.PLAYER_HEAD, 0, "" + target.getName(), lore.toArray(new String[0]));
            }

            inventory.setItem(slot++, head);
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", ""));
        player.openInventory(inventory);
    }

    /**
     * Shows the command log list newest first, 45 entries per page, with the page number in the
     * title for onMenuClick to parse. There is no isAdminExempt check in this method.
     */
    public void openCommandLogs(Player player, int page) {
        List<String> logs = this.plugin.getCommandLogs();
        if (page <= 0) {
            page = 1;
        }

        // With 100 entries there are 3 pages; an empty list gives 0, which is raised to 1 so the
        // screen still opens.
        int maxPage = (int) Math.ceil((double) logs.size() / 45.0);
        if (maxPage == 0) {
            maxPage = 1;
        }

        if (page > maxPage) {
            page = maxPage;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "NovaAC - Command Logs | Pg " + page);

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        int slot = 0;
        // Newest entries are at the end of the list, so walk it backwards
        int startIndex = logs.size() - 1 - (page - 1) * 45;

        // Walks down from startIndex over at most 45 entries. With 100 entries page 1 covers
        // indices 99 to 55 and page 3 covers 9 to 0, since the lower bound is clamped at 0. With
        // an empty list startIndex is -1 and the loop does not run.
        for (int i = startIndex; i >= Math.max(0, startIndex - 44) && i < logs.size(); i--) {
            if (slot >= 45) {
                break;
            }

            // The raw log line becomes the lore; an empty line turns into a single space through
            // createItem.
            inventory.setItem(slot++, this.createItem(Material.PAPER, 0, "Command Entry", logs.get(i), ""));
        }

        if (page > 1) {
            inventory.setItem(48, this.createItem(Material.PAPER, 0, "Previous Page", ""));
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", ""));
        if (page < maxPage) {
            inventory.setItem(50, this.createItem(Material.PAPER, 0, "Next Page", ""));
        }

        player.openInventory(inventory);
    }

    /**
     * Copies the first 27 slots of the target's ender chest into the top of a 54-slot view as
     * clones. Slot 49 leads back to the inspect view, or to the player list if the target is no
     * longer online when it is clicked.
     */
    public void openEnderChest(Player viewer, Player target) {
        if (!this.plugin.isAdminExempt(viewer)) {
            return;
        }

        Inventory targetEC = target.getEnderChest();
        Inventory inventory = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + target.getName());

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        // The min keeps the loop inside an ender chest that has fewer than 27 slots.
        for (int i = 0; i < Math.min(27, targetEC.getSize()); i++) {
            if (targetEC.getItem(i) != null && targetEC.getItem(i).getType() != Material.AIR) {
                inventory.setItem(i, targetEC.getItem(i).clone());
            }
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", ""));
        // Called with true here, where openPlayerInspect passes false.
        this.plugin.setInspectTarget(viewer, target, true);
        viewer.openInventory(inventory);
    }

    /**
     * Ender chest view for a player who is not online, with an (Offline) suffix in the title. The
     * suffix stays part of the text onMenuClick hands to Bukkit.getPlayer, and whenever that
     * lookup finds no one, Back leads to the player list.
     */
    public void openOfflineEnderChest(Player viewer, OfflinePlayer target) {
        if (!this.plugin.isAdminExempt(viewer)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "NovaAC - Player Inspect - EC: " + target.getName() + " (Offline)");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        ItemStack[] contents = this.getOfflineItems(target);

        for (int i = 0; i < Math.min(27, contents.length); i++) {
            if (contents[i] != null && contents[i].getType() != Material.AIR) {
                inventory.setItem(i, contents[i].clone());
            }
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", ""));
        this.plugin.setInspectTarget(viewer, target, true);
        viewer.openInventory(inventory);
    }

    // Offline ender chest contents are not loaded; always returns empty slots
    private ItemStack[] getOfflineItems(OfflinePlayer player) {
        return new ItemStack[27];
    }

    /**
     * Snapshot of server health. Every value is read once while building, so the screen does not
     * update until it is reopened.
     */
    public void openSystemStats(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fSystem Stats");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        double tps = this.plugin.getTpsMonitor() != null ? this.plugin.getTpsMonitor().getTPS() : 20.0;
        Runtime runtime = Runtime.getRuntime();
        // Heap figures are bytes divided by 1048576 (2^20) and truncated, so 1610612736 used bytes
        // show as 1536MB. Used is total minus free of the heap allocated so far, and max is the
        // JVM's upper limit.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxMB = runtime.maxMemory() / 1048576L;
        boolean packetEvents = this.plugin.isPacketEngineActive();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        inventory.setItem(4, createItem(Material.CLOCK, 0, "System Stats", new String[0]));

        Material tpsMaterial = Material.CLOCK;
        String[] tpsLore = new String[]{
                "Current: " + "" + String.format("%.2f", tps),
                "Healthy target: 19.00+"
        };
        // TPS is printed with two decimals, so 19.996 shows as 20.00.
        inventory.setItem(10, createItem(tpsMaterial, 0, "Server TPS", tpsLore));

        inventory.setItem(12, createItem(Material.IRON_INGOT, 0, "Memory", "Used: " + usedMB + "MB", "Max: " + maxMB + "MB"));

        inventory.setItem(
                14,
                createItem(
                        packetEvents ? Material.ENDER_EYE : Material.BARRIER,
                        0,
                        "Packet Engine",
                        "PacketEvents: " + (packetEvents ? "Active" : "Inactive"),
                        "Mode: " + (packetEvents ? "Packet checks" : "Bukkit checks")
                )
        );

        inventory.setItem(16, createItem(Material.PLAYER_HEAD, 0, "Players", "Online: " + onlinePlayers, "Tracked by NovaAC"));

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Status screen whose lines are fixed text apart from the packet engine item. Clicking 11 or
     * 13 only rebuilds it, and 22 returns to System Stats.
     */
    public void openEngineAdvanced(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fEngine Advanced");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.COMPARATOR, 0, "Engine Advanced", new String[0]));

        boolean packetEvents = this.plugin.isPacketEngineActive();

        inventory.setItem(
                11,
                createItem(
                        Material.BLAZE_POWDER,
                        0,
                        "Async Engine",
                        "Status: ENABLED",
                        "Processing: Multi-Threaded",
                        "",
                        "Runs detection on separate",
                        "thread for performance",
                        "",
                        "Click to refresh"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Sampling Rate",
                        "Frequency: 20Hz (1:1)",
                        "Sync: Locked",
                        "",
                        "How often checks run",
                        "per server tick",
                        "",
                        "Click to re-align"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        packetEvents ? Material.ENDER_EYE : Material.BARRIER,
                        0,
                        "CORE: Packet Engine",
                        "PacketEvents: " + (packetEvents ? "FOUND" : "MISSING"),
                        "Method: " + (packetEvents ? "Cross-Platform Layer" : "Standard Bukkit"),
                        "",
                        "Low-level packet inspection",
                        "for advanced detection",
                        "",
                        "Status: " + (packetEvents ? "Active" : "Inactive")
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", "Return to System Stats", "", "Click to go back"));

        player.openInventory(inventory);
    }

    /**
     * Second movement page. The slot array covers four rows of seven, 28 positions, but there are
     * 25 items, so slots 41, 42 and 43 keep their filler. Slot 47 goes to page 1, 50 to page 3 and
     * 53 to AntiCheat Settings.
     */
    public void openMovementChecksPage2(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks (2/2)");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.DIAMOND_BOOTS, 0, "Movement Checks", "Advanced & Packet checks"));

        int[] slots = new int[]{
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };

        ItemStack[] items = new ItemStack[]{
                this.createCheckItem("movement", "groundspoof", "GroundSpoof", Material.DIRT),
                this.createCheckItem("movement", "blink", "Blink", Material.ENDER_PEARL),
                this.createCheckItem("movement", "guimove", "GUIMove", Material.CHEST),
                this.createCheckItem("movement", "parkour", "Parkour", Material.GOLDEN_BOOTS),
                this.createCheckItem("movement", "badpackets", "BadPackets", Material.PAPER),
                this.createCheckItem("movement", "antidisabler", "AntiDisabler", Material.BARRIER),
                this.createCheckItem("movement", "slippy", "Slippy", Material.BLUE_ICE),
                this.createCheckItem("movement", "baritonees", "BaritoneES", Material.FILLED_MAP),
                this.createCheckItem("movement", "autoshift", "AutoShift", Material.LEATHER_LEGGINGS),
                this.createCheckItem("movement", "autojump", "AutoJump", Material.RABBIT_FOOT),
                this.createCheckItem("movement", "bedleave", "BedLeave", Material.RED_BED),
                this.createCheckItem("movement", "baritonepattern", "Baritone", Material.MAP),
                this.createCheckItem("movement", "pathing", "Pathing", Material.COMPASS),
                this.createCheckItem("movement", "noclip", "NoClip", Material.BARRIER),
                this.createCheckItem("movement", "phase", "Phase", Material.IRON_BARS),
                this.createCheckItem("movement", "noweb", "NoWeb", Material.COBWEB),
                this.createCheckItem("movement", "invalidsprint", "InvalidSprint", Material.LEATHER_BOOTS),
                this.createCheckItem("movement", "extraelytra", "ExtraElytra", Material.ELYTRA),
                this.createCheckItem("movement", "velocity", "MoveVelocity", Material.SLIME_BALL),
                this.createCheckItem("movement", "vehiclecontrol", "VehicleControl", Material.SADDLE),
                this.createCheckItem("movement", "playerinput", "PlayerInput", Material.LEATHER_BOOTS),
                this.createCheckItem("movement", "bounce", "Bounce", Material.SLIME_BLOCK),
                this.createCheckItem("movement", "simulation", "Simulation", Material.OBSERVER),
                this.createCheckItem("movement", "hopbias", "HopBias", Material.LIGHT_BLUE_DYE),
                this.createCheckItem("movement", "vulcanjump", "VulcanJump", Material.MAGMA_CREAM)
        };

        // The loop length follows items, so spare slots are harmless while an item beyond the last
        // slot would overrun the slot array.
        for (int i = 0; i < items.length; i++) {
            inventory.setItem(slots[i], items[i]);
        }

        inventory.setItem(47, createItem(Material.PAPER, 0, "§bPrevious Page", new String[0]));
        inventory.setItem(50, createItem(Material.PAPER, 0, "§bNext Page", new String[0]));
        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Third movement page with four checks; its title must equal Movement Checks (3/3) for
     * onMenuClick to route it.
     */
    public void openMovementChecksPage3(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks (3/3)");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 54, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.DIAMOND_BOOTS, 0, "Movement Checks", "Additional checks"));

        inventory.setItem(20, this.createCheckItem("movement", "baritonesignals", "BaritoneSignals", Material.NOTE_BLOCK));
        inventory.setItem(22, this.createCheckItem("movement", "packetorder", "PacketOrder", Material.PAPER));
        inventory.setItem(24, this.createCheckItem("movement", "statisticalanomaly", "StatisticalAnomaly", Material.ENDER_EYE));
        // Uses the damage category, which createCheckItem shows in the default yellow and
        // onMenuClick passes unchanged to the config manager.
        inventory.setItem(31, this.createCheckItem("damage", "nofall", "Damage NoFall", Material.IRON_HELMET));

        inventory.setItem(47, createItem(Material.PAPER, 0, "§bPrevious Page", new String[0]));
        inventory.setItem(53, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Three fixed-text settings and a summary of the attack rate limiter. Only slot 20, the
     * limiter page, and 25, Back to the full combat page, are routed.
     */
    public void openCombatAdvanced(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fCombat Advanced");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.DIAMOND_SWORD, 0, "Combat Advanced Settings", new String[0]));

        inventory.setItem(
                11,
                createItem(
                        Material.DIAMOND_SWORD,
                        0,
                        "Reach Threshold",
                        "Current: 3.01",
                        "",
                        "Click to cycle"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.GOLDEN_SWORD,
                        0,
                        "Rotation GCD",
                        "Current: Standard",
                        "",
                        "Click to cycle"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.SHIELD,
                        0,
                        "Velocity Reduction",
                        "Current: 6%",
                        "",
                        "Click to cycle"
                )
        );

        // The config defaults here, false and 15, match those used by openClickDamageLimiter and
        // onMenuClick, so an unset key reads the same on every screen.
        inventory.setItem(
                20,
                createItem(
                        Material.CLOCK,
                        0,
                        "Attack Rate Damage Limiter",
                        "Status: " + (this.plugin.getConfig().getBoolean("combat.attack-rate-limiter.enabled", false) ? "Enabled" : "Disabled"),
                        "Maximum attack TPS: " + this.plugin.getConfig().getInt("combat.attack-rate-limiter.max-attack-tps", 15),
                        "Progressively reduces attack damage",
                        "when the configured rate is sustained.",
                        "",
                        "Click to configure"
                )
        );

        inventory.setItem(25, createItem(Material.ARROW, 0, "Back", ""));
        player.openInventory(inventory);
    }

    /**
     * Editor for the combat.attack-rate-limiter keys. Each value is read with a default, and
     * onMenuClick uses the same defaults when it toggles or steps a value, so an unset key starts
     * from the number shown here.
     */
    public void openClickDamageLimiter(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fClick Damage Limiter");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.CLOCK, 0, "Click Damage Limiter", new String[0]));

        boolean enabled = this.plugin.getConfig().getBoolean("combat.attack-rate-limiter.enabled", false);
        boolean smartMode = this.plugin.getConfig().getBoolean("combat.attack-rate-limiter.smart-mode", true);
        int maxTps = this.plugin.getConfig().getInt("combat.attack-rate-limiter.max-attack-tps", 15);
        long sustainMs = this.plugin.getConfig().getLong("combat.attack-rate-limiter.sustain-ms", 1250L);
        long recoveryMs = this.plugin.getConfig().getLong("combat.attack-rate-limiter.recovery-ms", 3000L);
        // Stored as a double, unlike the other numbers, and printed without decimals, so 22.5
        // would show as 23.
        double damageStep = this.plugin.getConfig().getDouble("combat.attack-rate-limiter.damage-step-percent", 20.0);

        inventory.setItem(10,
                createItem(
                        enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                        0,
                        "Damage Limiter",
                        "Status: " + (enabled ? "Enabled" : "Disabled"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(11,
                createItem(
                        Material.CLOCK,
                        0,
                        "Maximum Attack TPS",
                        "Current: " + maxTps,
                        "",
                        "Left: +1",
                        "Right: -1",
                        "Shift: +/-5"
                )
        );

        inventory.setItem(12,
                createItem(
                        Material.REPEATER,
                        0,
                        "Required Spam Time",
                        "Current: " + sustainMs + " ms",
                        "",
                        "Left: +250 ms",
                        "Right: -250 ms",
                        "Shift: +/-1000 ms"
                )
        );

        inventory.setItem(13,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Smart Spike Filter",
                        "Status: " + (smartMode ? "Enabled" : "Disabled"),
                        "Ignores isolated attack-rate spikes.",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(14,
                createItem(
                        Material.IRON_SWORD,
                        0,
                        "Damage Reduction Step",
                        "Current: " + String.format("%.0f", damageStep) + "% every 0.5s",
                        "Maximum reduction: 100%",
                        "",
                        "Left: +5%",
                        "Right: -5%"
                )
        );

        inventory.setItem(15,
                createItem(
                        Material.HONEY_BOTTLE,
                        0,
                        "Recovery Time",
                        "Current: " + recoveryMs + " ms",
                        "Full damage returns after spam stops.",
                        "",
                        "Left: +500 ms",
                        "Right: -500 ms"
                )
        );

        inventory.setItem(16,
                createItem(
                        Material.BARRIER,
                        0,
                        "Maximum Penalty",
                        "Attack damage can be reduced to 0%.",
                        "Players and staff receive warnings."
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", ""));
        player.openInventory(inventory);
    }

    /**
     * Three fixed-text movement settings; only slot 22, Back to movement page 1, is routed.
     */
    public void openMovementAdvanced(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fMovement Advanced");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.DIAMOND_BOOTS, 0, "Movement Advanced Settings", new String[0]));

        inventory.setItem(
                11,
                createItem(
                        Material.REPEATER,
                        0,
                        "Prediction Sensitivity",
                        "Current: Medium",
                        "",
                        "Click to cycle"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.IRON_BARS,
                        0,
                        "Lag Compensation",
                        "Current: Active",
                        "",
                        "Click to cycle"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.SLIME_BLOCK,
                        0,
                        "Buffer Decay Speed",
                        "Current: 1.5x",
                        "",
                        "Click to cycle"
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Server tools hub. Slot 23 flips rollback.enabled in config and reopens this screen; its
     * status line is read from plugin.isRollbackEnabled().
     */
    public void openServerManager(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fServer Manager");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.BEACON, 0, "Server Manager", "Performance, presets and global config."));

        inventory.setItem(
                19,
                createItem(
                        Material.LAVA_BUCKET,
                        0,
                        "Anti-Lag Manager",
                        "Configure performance",
                        "and optimization settings",
                        "",
                        "Click to manage"
                )
        );

        inventory.setItem(
                21,
                createItem(
                        Material.CLOCK,
                        0,
                        "System Stats",
                        "View server performance",
                        "and engine status",
                        "",
                        "Click to view"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.BOOK,
                        0,
                        "Preset Selection",
                        "Choose anticheat preset",
                        "and detection levels",
                        "",
                        "Click to select"
                )
        );

        inventory.setItem(
                23,
                createItem(
                        Material.REPEATER,
                        0,
                        "Rollback System",
                        "Status: " + (this.plugin.isRollbackEnabled() ? "Enabled" : "Disabled"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                25,
                createItem(
                        Material.CLOCK,
                        0,
                        "AutoClicker Blocker",
                        "Intelligent CPS detection",
                        "and damage reduction system",
                        "",
                        "Click to configure"
                )
        );

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Seven anti-lag switches and an immediate cleanup. Status lines come from the
     * AntiLagProcessor getters at build time; onMenuClick calls each matching setter with the
     * negated getter value and reopens this screen.
     */
    public void openAntiLagManager(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fAnti-Lag Manager");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.LAVA_BUCKET, 0, "Anti-Lag Manager", "Configure performance and optimization."));

        inventory.setItem(
                11,
                createItem(
                        Material.REPEATER,
                        0,
                        "Dynamic Limiter",
                        "Status: " + (this.plugin.getAntiLagLimiter().isDynamicLimiter() ? "Enabled" : "Disabled"),
                        "",
                        "Automatically reduces check",
                        "intensity during lag spikes",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.WATER_BUCKET,
                        0,
                        "Clear Lag",
                        "Immediate lag cleanup",
                        "Removes ground items",
                        "and excess entities",
                        "",
                        "Click to clear now"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.FIRE_CHARGE,
                        0,
                        "Auto-Clear Anomaly",
                        "Status: " + (this.plugin.getAntiLagLimiter().isAutoChunkClear() ? "Enabled" : "Disabled"),
                        "",
                        "Auto-clears laggy chunks",
                        "when TPS drops below threshold",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                20,
                createItem(
                        Material.REDSTONE,
                        0,
                        "Redstone Limiter",
                        "Status: " + (this.plugin.getAntiLagLimiter().isRedstoneLimiter() ? "Enabled" : "Disabled"),
                        "",
                        "Limits redstone updates",
                        "per tick to prevent lag",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.EGG,
                        0,
                        "Entity Limiter",
                        "Status: " + (this.plugin.getAntiLagLimiter().isEntityLimiter() ? "Enabled" : "Disabled"),
                        "",
                        "Caps entity count per chunk",
                        "to prevent entity lag",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        Material.TNT,
                        0,
                        "Explosion Limiter",
                        "Status: " + (this.plugin.getAntiLagLimiter().isExplosionLimiter() ? "Enabled" : "Disabled"),
                        "",
                        "Reduces explosion particle",
                        "effects and chain reactions",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                31,
                createItem(
                        Material.HOPPER,
                        0,
                        "Hopper Throttling",
                        "Status: " + (this.plugin.getAntiLagLimiter().isHopperThrottling() ? "Enabled" : "Disabled"),
                        "",
                        "Slows hopper transfers",
                        "during high server load",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Lists the first 44 warn log entries of one player in list order, in slots 0 to 44, skipping
     * the header in slot 4. The header falls back to "Unknown" when the PlayerData holds no player.
     */
    public void openWarnLogDetails(Player player, PlayerData playerData) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, "NovaAC - Warn Log Details");

        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        // PlayerData may hold no player, in which case the header reads Unknown; the entries still
        // show the player names stored in them.
        String playerName = playerData.getPlayer() != null ? playerData.getPlayer().getName() : "Unknown";
        inventory.setItem(
                4,
                this.createItem(
                        Material.PLAYER_HEAD,
                        0,
                        "" + playerName,
                        "Total Violations: " + playerData.getViolationCount(),
                        "Session: Active"
                )
        );

        int slot = 0;

        for (WarnLogEntry entry : playerData.getWarnLogs()) {
            // Slot 4 holds the header, so entries 0 to 3 fill slots 0 to 3 and entry k from 4 on
            // lands in slot k + 1; onMenuClick reverses this by subtracting one above slot 4.
            if (slot == 4) slot++;
            // Stops at slot 45 to keep the bottom row for Back, so entry 43 in slot 44 is the last
            // one shown.
            if (slot >= 45) {
                break;
            }

            inventory.setItem(
                    slot++,
                    this.createItem(
                            Material.PAPER,
                            0,
                            "Warn Entry",
                            "Player: " + entry.playerName,
                            "Check: " + entry.checkName,
                            "VL: " + entry.violationLevel,
                            "When: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.timestamp)),
                            "Info: " + entry.info,
                            "",
                            "Left-Click: Save entry",
                            "Right-Click: Delete entry"
                    )
            );
        }

        inventory.setItem(49, this.createItem(Material.BARRIER, 0, "Back", ""));
        // The title does not name the player, so the viewed PlayerData is remembered here for
        // onMenuClick to map a clicked slot back to an entry; each new opening replaces the
        // previous value for this viewer.
        this.warnLogViews.put(player.getUniqueId(), playerData);
        player.openInventory(inventory);
    }

    /**
     * Builds a check toggle whose lore shows enabled state, threshold and rollback as read from
     * the plugin at this moment, and tags it with the category and check ID under check_category
     * and check_id. onMenuClick acts on any item carrying check_id before looking at the screen,
     * so the same item works on every check page.
     */
    private ItemStack createCheckItem(String category, String checkId, String checkName, Material material) {
        boolean enabled = this.plugin.isCheckEnabled(category, checkId);
        String threshold = this.plugin.getCheckThreshold(category, checkId);
        boolean rollback = this.plugin.isCheckRollbackEnabled(category, checkId);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Yellow unless the category matches one of the four names, compared without case;
        // exploit, misc and damage keep yellow.
        String categoryColor = "§e";
        if (category.equalsIgnoreCase("combat")) {
            categoryColor = "§6";
        } else if (category.equalsIgnoreCase("movement")) {
            categoryColor = "§b";
        } else if (category.equalsIgnoreCase("block")) {
            categoryColor = "§a";
        } else if (category.equalsIgnoreCase("bedrock")) {
            categoryColor = "§d";
        }

        meta.setDisplayName("§r" + categoryColor + checkName);
        List<String> lore = new ArrayList<>();
        lore.add("§r§7Status: " + (enabled ? "§aON" : "§cOFF"));
        lore.add("§r§7Threshold: §e" + threshold);
        lore.add("§r§7Rollback (lagback): " + (rollback ? "§aON" : "§cOFF"));
        lore.add("");
        // These three lines describe the branches onMenuClick takes on a tagged item: SHIFT_LEFT,
        // any right click, and every other click.
        lore.add("§r§eLeft-Click §8» §7Toggle");
        lore.add("§r§eRight-Click §8» §7Cycle threshold");
        lore.add("§r§eShift + Left-Click §8» §7Toggle rollback");
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(new NamespacedKey(this.plugin, "check_category"), PersistentDataType.STRING, category);
        meta.getPersistentDataContainer().set(new NamespacedKey(this.plugin, "check_id"), PersistentDataType.STRING, checkId);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Punishment type, auto-punishment switch, trigger VL and reset time, each read from config
     * with the same defaults onMenuClick uses when it changes them.
     */
    public void openPunishmentSettings(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fPunishment Settings");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.IRON_AXE, 0, "Punishment Settings", new String[0]));

        String currentMode = this.plugin.getConfig().getString("punishment.type", "KICK");

        inventory.setItem(
                11,
                createItem(
                        Material.IRON_BOOTS,
                        0,
                        "Mode: KICK",
                        "Current: " + (currentMode.equals("KICK") ? "SELECTED" : "UNSELECTED"),
                        "Click to set"
                )
        );

        // Labelled TEMPBAN, while the stored value it checks is BAN; slot 13 in onMenuClick writes
        // that same string, so the selection marker follows the click.
        inventory.setItem(
                13,
                createItem(
                        Material.IRON_AXE,
                        0,
                        "Mode: TEMPBAN",
                        "Current: " + (currentMode.equals("BAN") ? "SELECTED" : "UNSELECTED"),
                        "Click to set"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.COMMAND_BLOCK,
                        0,
                        "Mode: COMMAND",
                        "Current: " + (currentMode.equals("COMMAND") ? "SELECTED" : "UNSELECTED"),
                        "Click to set"
                )
        );

        boolean punishEnabled = this.plugin.getConfig().getBoolean("punishment.enabled", false);
        inventory.setItem(
                20,
                createItem(
                        punishEnabled ? Material.EMERALD : Material.REDSTONE,
                        0,
                        "Auto-Punishment: " + (punishEnabled ? "ENABLED" : "DISABLED"),
                        "Toggle automatic punishment",
                        punishEnabled ? "Players get punished at VL threshold" : "Only alerts, no punishment",
                        "Click to toggle"
                )
        );

        // Default 5; onMenuClick steps it by 1 and adjust keeps it at 1 or above.
        int vl = this.plugin.getConfig().getInt("punishment.vl_trigger", 5);
        inventory.setItem(
                24,
                createItem(
                        Material.NAME_TAG,
                        0,
                        "Trigger VL: " + vl,
                        "Threshold for auto-penalty",
                        "Left-Click: +1",
                        "Right-Click: -1"
                )
        );

        // The same key, punishment.reset_time, as slot 21 of Alert Management, so a change on
        // either screen shows on both.
        inventory.setItem(
                22,
                createItem(
                        Material.CLOCK,
                        0,
                        "Violation Reset Time",
                        "Current: " + this.plugin.getConfig().getInt("punishment.reset_time", 600) + "s",
                        "Time until player VLs reset after inactivity",
                        "Left-Click: +30s",
                        "Right-Click: -30s"
                )
        );

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Two link items and an information book. The last lore line of each link item is the link
     * itself, which onMenuClick strips of colour codes and sends to the player in chat when slot
     * 11 or 13 is clicked.
     */
    public void openLinks(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, "NovaAC - Links");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        }

        String discord = "https://chat.example/invite";
        String kofi = "https://donate.example/support";

        inventory.setItem(11, this.createItem(Material.PAPER, 0, "Discord", "Join our Discord community", "", "Click to copy link", discord));

        inventory.setItem(13, this.createItem(Material.GOLD_INGOT, 0, "Ko-fi", "Support us on Ko-fi", "", "Click to copy link", kofi));

        // createItemWithLore keeps these lines unprefixed, so the supporter lines keep their own
        // colours.
        List<String> projectLore = new ArrayList<>();
        projectLore.add("NovaAC Anticheat v" + Main.version);
        projectLore.add("Build: 16-08-2026");
        projectLore.add("");
        projectLore.addAll(this.supporterList());
        inventory.setItem(15, this.createItemWithLore(Material.BOOK, 0, "Information", projectLore));

        inventory.setItem(22, this.createItem(Material.ARROW, 0, "Back", ""));
        player.openInventory(inventory);
    }

    /**
     * Six exploit checks in row 1; slot 22 returns to AntiCheat Settings.
     */
    public void openExploitChecks(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fExploit Checks");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.COMPARATOR, 0, "Exploit Checks", new String[0]));

        inventory.setItem(10, this.createCheckItem("exploit", "tickbase", "TickBase", Material.CLOCK));
        inventory.setItem(11, this.createCheckItem("exploit", "backtrack", "BackTrack", Material.ENDER_PEARL));
        inventory.setItem(12, this.createCheckItem("exploit", "duplicatepackets", "DuplicatePackets", Material.PAPER));
        inventory.setItem(13, this.createCheckItem("exploit", "simulationdrift", "SimulationDrift", Material.COMPARATOR));
        inventory.setItem(14, this.createCheckItem("exploit", "payloadintegrity", "PayloadIntegrity", Material.KNOWLEDGE_BOOK));
        inventory.setItem(15, this.createCheckItem("exploit", "pingspoof", "PingSpoof", Material.REPEATER));

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Seven misc checks in row 1; slot 22 returns to AntiCheat Settings.
     */
    public void openMiscChecks(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fMisc Checks");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.LEVER, 0, "Misc Checks", new String[0]));

        inventory.setItem(10, this.createCheckItem("misc", "protocol", "Protocol", Material.BOOK));
        inventory.setItem(11, this.createCheckItem("misc", "inventory", "Inventory", Material.CHEST));
        inventory.setItem(12, this.createCheckItem("misc", "antireduceddebuginfo", "AntiReducedDebug", Material.COMPASS));
        inventory.setItem(13, this.createCheckItem("misc", "cinematic", "Cinematic", Material.SPYGLASS));
        inventory.setItem(14, this.createCheckItem("misc", "macro", "Macro", Material.REDSTONE));
        inventory.setItem(15, this.createCheckItem("misc", "ratelimit", "RateLimit", Material.REPEATER));
        inventory.setItem(16, this.createCheckItem("misc", "interact", "Interact", Material.LEVER));

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Editor for the autoclicker-blocker keys. The defaults here, true, 16, 20, 3 and true for the
     * three switches, are the ones onMenuClick passes to toggle and adjust, so an unset key
     * changes from the value shown.
     */
    public void openAutoClickerBlocker(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fAutoClicker Blocker");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        boolean enabled = this.plugin.getConfig().getBoolean("autoclicker-blocker.enabled", true);
        // The value shown as Max TPS Threshold is stored under min-tps; onMenuClick keeps it
        // within 1 to 20.
        int maxTps = this.plugin.getConfig().getInt("autoclicker-blocker.min-tps", 16);
        int maxCps = this.plugin.getConfig().getInt("autoclicker-blocker.max-cps", 20);
        int sustainTime = this.plugin.getConfig().getInt("autoclicker-blocker.sustain-time-seconds", 3);
        boolean damageReduction = this.plugin.getConfig().getBoolean("autoclicker-blocker.damage-reduction", true);
        boolean warnPlayer = this.plugin.getConfig().getBoolean("autoclicker-blocker.warn-player", true);
        boolean warnStaff = this.plugin.getConfig().getBoolean("autoclicker-blocker.warn-staff", true);

        inventory.setItem(4, createItem(Material.CLOCK, 0, "AutoClicker Blocker", "Intelligent CPS detection and damage reduction."));

        inventory.setItem(
                11,
                createItem(
                        enabled ? Material.EMERALD : Material.REDSTONE,
                        0,
                        "Enable Blocker",
                        "Status: " + (enabled ? "Enabled" : "Disabled"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.REPEATER,
                        0,
                        "Max TPS Threshold",
                        "Current: " + maxTps,
                        "",
                        "Minimum server TPS required",
                        "for autoclicker detection",
                        "",
                        "Left-Click: +1",
                        "Right-Click: -1"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.IRON_SWORD,
                        0,
                        "Max CPS Limit",
                        "Current: " + maxCps + " CPS",
                        "",
                        "Maximum clicks per second",
                        "before triggering reduction",
                        "",
                        "Left-Click: +1",
                        "Right-Click: -1"
                )
        );

        inventory.setItem(
                20,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Sustain Time",
                        "Current: " + sustainTime + " seconds",
                        "",
                        "Time player must exceed",
                        "CPS limit before reduction",
                        "",
                        "Left-Click: +1s",
                        "Right-Click: -1s"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        damageReduction ? Material.DIAMOND_SWORD : Material.IRON_SWORD,
                        0,
                        "Damage Reduction",
                        "Status: " + (damageReduction ? "Enabled" : "Disabled"),
                        "",
                        "Progressively reduce damage",
                        "to 0 if CPS remains high",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                24,
                createItem(
                        warnPlayer ? Material.BELL : Material.GRAY_DYE,
                        0,
                        "Warn Player",
                        "Status: " + (warnPlayer ? "Enabled" : "Disabled"),
                        "",
                        "Notify player to lower CPS",
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                29,
                createItem(
                        warnStaff ? Material.BOOK : Material.GRAY_DYE,
                        0,
                        "Warn Staff",
                        "Status: " + (warnStaff ? "Enabled" : "Disabled"),
                        "",
                        "Alert staff about high CPS",
                        "",
                        "Click to toggle"
                )
        );

        // A plain click on this item does nothing; onMenuClick resets only on a shift-click.
        inventory.setItem(31, createItem(Material.BARRIER, 0, "Reset All Data", "Reset all player CPS data", "", "Shift-Click to reset"));
        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", ""));
        player.openInventory(inventory);
    }

    /**
     * Alert settings hub. Slot 21 edits punishment.reset_time, shared with Punishment Settings,
     * slot 22 edits alerts_frequency, slot 23 is an ordinary check item for misc pluginhider, and
     * slot 31 resets every online player's data on a shift-click.
     */
    public void openAlertManagement(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fAlert Management");

        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 45, Material.CYAN_STAINED_GLASS_PANE);

        inventory.setItem(4, createItem(Material.BELL, 0, "Alert Management", "Configure how alerts are shown,", "played and reset."));

        inventory.setItem(
                20,
                createItem(
                        Material.KNOWLEDGE_BOOK,
                        0,
                        "Alert Display Mode",
                        "Choose how chat alerts are shown",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(
                21,
                createItem(
                        Material.REDSTONE,
                        0,
                        "Violation Reset Time",
                        "Current: " + this.plugin.getConfig().getInt("punishment.reset_time", 600) + " seconds",
                        "",
                        "Left-Click: +30s",
                        "Right-Click: -30s"
                )
        );

        inventory.setItem(
                22,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Alert Cooldown",
                        "Cooldown: " + this.plugin.getConfig().getInt("alerts_frequency", 5) + " checks",
                        "",
                        "Left-Click: +1",
                        "Right-Click: -1"
                )
        );

        // Tagged like any check item, so clicking it toggles or cycles misc.pluginhider before
        // onMenuClick reopens this screen.
        inventory.setItem(23, this.createCheckItem("misc", "pluginhider", "Plugin Hider", Material.ENDER_CHEST));

        inventory.setItem(
                24,
                createItem(
                        Material.NOTE_BLOCK,
                        0,
                        "Alert Sounds",
                        "Configure sound on alert",
                        "",
                        "Click to open"
                )
        );

        inventory.setItem(31, createItem(Material.BARRIER, 0, "Reset Alerts", "DANGER", "", "Shift-Click to reset all violation data"));

        inventory.setItem(40, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Alert format taken from the viewer's own PlayerData. The DETAILED button stands for the
     * STANDARD enum value, both here and in onMenuClick slot 13.
     */
    public void openAlertDisplayMode(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fAlert Display Mode");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        PlayerData pd = this.plugin.getPlayerData(player);
        PlayerData.AlertDisplayMode current = pd.getAlertDisplayMode();

        inventory.setItem(
                11,
                createItem(
                        Material.PAPER,
                        0,
                        "Mode: COMPACT",
                        current == PlayerData.AlertDisplayMode.COMPACT ? "SELECTED" : "Click to select",
                        "Single-line minimal format",
                        "GrimAC-style"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.BOOK,
                        0,
                        "Mode: DETAILED",
                        current == PlayerData.AlertDisplayMode.STANDARD ? "SELECTED" : "Click to select",
                        "Default format",
                        "Check name + key info"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.COMPARATOR,
                        0,
                        "Mode: DEBUG",
                        current == PlayerData.AlertDisplayMode.DEBUG ? "SELECTED" : "Click to select",
                        "Extended diagnostic info",
                        "Confidence, trust, ping, TPS, VL",
                        "Useful to spot false positives"
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * Per-viewer sound settings. The sound names compared here must be the same strings, in slot
     * order 12 to 16, as the sounds array in onMenuClick, which stores sounds[slot - 12].
     */
    public void openAlertSounds(Player player) {
        if (!this.plugin.isAdminExempt(player)) {
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fAlert Sounds");

        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", new String[0]));
        }

        fillBorder(inventory, 27, Material.CYAN_STAINED_GLASS_PANE);

        PlayerData pd = this.plugin.getPlayerData(player);
        boolean soundEnabled = pd.isSoundAlertsEnabled();
        String currentSound = pd.getAlertSound();

        inventory.setItem(4, createItem(Material.NOTE_BLOCK, 0, "Alert Sounds", "Configure notification sounds."));

        inventory.setItem(
                10,
                createItem(
                        soundEnabled ? Material.EMERALD : Material.REDSTONE,
                        0,
                        "Enable Sounds",
                        "Status: " + (soundEnabled ? "Enabled" : "Disabled"),
                        "",
                        "Click to toggle"
                )
        );

        inventory.setItem(
                12,
                createItem(
                        Material.NOTE_BLOCK,
                        0,
                        "Sound: PLING",
                        currentSound.equals("BLOCK_NOTE_BLOCK_PLING") ? "SELECTED" : "Click to select",
                        "Classic notification sound"
                )
        );

        inventory.setItem(
                13,
                createItem(
                        Material.BELL,
                        0,
                        "Sound: BELL",
                        currentSound.equals("BLOCK_BELL_USE") ? "SELECTED" : "Click to select",
                        "Attention-grabbing bell"
                )
        );

        inventory.setItem(
                14,
                createItem(
                        Material.ANVIL,
                        0,
                        "Sound: ANVIL",
                        currentSound.equals("BLOCK_ANVIL_LAND") ? "SELECTED" : "Click to select",
                        "Heavy anvil sound"
                )
        );

        inventory.setItem(
                15,
                createItem(
                        Material.EXPERIENCE_BOTTLE,
                        0,
                        "Sound: ORB",
                        currentSound.equals("ENTITY_EXPERIENCE_ORB_PICKUP") ? "SELECTED" : "Click to select",
                        "Soft XP orb pickup"
                )
        );

        inventory.setItem(
                16,
                createItem(
                        Material.SKELETON_SKULL,
                        0,
                        "Sound: WITHER",
                        currentSound.equals("ENTITY_WITHER_SPAWN") ? "SELECTED" : "Click to select",
                        "Ominous wither spawn"
                )
        );

        inventory.setItem(22, createItem(Material.ARROW, 0, "Back", new String[0]));
        player.openInventory(inventory);
    }

    /**
     * The one click handler of every panel screen, matched by title. A click never moves an item
     * in or out of a screen; it opens the next screen or changes the setting the item shows, and
     * the screen is then opened again to show the new value.
     */
    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // Only players can hold these screens; other clickers are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = event.getView().getTitle();
        // Every bordered screen's title is PANEL plus a screen name, and that screen name is what
        // the branches below compare.
        boolean panel = title.startsWith(PANEL);
        // Other screens are known by the plain title prefix, the exact bans title, the warn log
        // title or the offline prefix. Any other inventory returns here untouched, so ordinary
        // chests and player inventories keep their normal behaviour.
        if (!panel && !title.startsWith("NovaAC - ") && !title.equals(this.plugin.getBansTitle())
                && !title.equals("§8Warn Logs") && !title.startsWith("§8Offline: ")) {
            return;
        }

        // Cancelled before any slot test, so clicks in the viewer's own inventory below, including
        // shift-clicks that would move items into the screen, are blocked too; nothing can be
        // taken from or put into these screens.
        event.setCancelled(true);
        // A player who has one of these screens open but fails isAdminExempt has it closed and
        // gets the no_permission message, with & colour codes translated and %prefix% replaced.
        if (!this.plugin.isAdminExempt(player)) {
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    this.plugin.getConfig().getString("messages.no_permission", "No permission.").replace("%prefix%", this.plugin.getPrefix())));
            return;
        }

        ItemStack item = event.getCurrentItem();
        // Raw slots at or above the top inventory size belong to the player's own inventory;
        // those, empty slots and items without meta carry no menu action.
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize() || item == null || !item.hasItemMeta()) {
            return;
        }

        int slot = event.getRawSlot();
        ClickType click = event.getClick();
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        // Panel titles lose their prefix, so Main Panel is what gets compared; other titles are
        // compared whole.
        String screen = panel ? title.substring(PANEL.length()) : title;
        // Item names are compared after stripping colour codes, so createItem's prefix and codes
        // written into a name do not matter; for player heads and replay files the result is the
        // player or file name.
        String name = ChatColor.stripColor(item.getItemMeta().getDisplayName());

        // Check items are handled before any screen branch and without returning: the config
        // changes here, and the screen branch below then reopens the page so the lore shows the
        // new value.
        String checkId = data.get(new NamespacedKey(this.plugin, "check_id"), PersistentDataType.STRING);
        if (checkId != null) {
            String category = data.get(new NamespacedKey(this.plugin, "check_category"), PersistentDataType.STRING);
            ConfigManager config = this.plugin.getConfigManager();
            // Only SHIFT_LEFT toggles rollback; SHIFT_RIGHT counts as a right click and cycles the
            // threshold, and left, middle, number-key or drop clicks toggle the check itself.
            if (click == ClickType.SHIFT_LEFT) {
                config.setLagbackEnabled(category, checkId, !this.plugin.isCheckRollbackEnabled(category, checkId));
            } else if (click.isRightClick()) {
                int threshold = config.getThreshold(category, checkId);
                // Thresholds cycle through 1 to 10: 3 becomes 4, 10 wraps to 1, and any stored
                // value of 10 or more also goes to 1.
                config.setThreshold(category, checkId, threshold >= 10 ? 1 : threshold + 1);
            } else {
                config.setCheckEnabled(category, checkId, !this.plugin.isCheckEnabled(category, checkId));
            }
        }

        String command = data.get(new NamespacedKey(this.plugin, "staff_command"), PersistentDataType.STRING);
        // Command buttons close the menu and return, so no screen branch runs for them.
        if (command != null) {
            player.closeInventory();
            if (command.contains("<")) {
                TextComponent suggest = new TextComponent(this.plugin.getPrefix() + " - Click to use: " + command);
                // Everything before the first '<' is suggested, so /nova spectate <player> puts
                // "/nova spectate " with its trailing space into the chat box for the player to
                // finish.
                suggest.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command.substring(0, command.indexOf('<'))));
                player.spigot().sendMessage(suggest);
            } else {
                // dispatchCommand takes the command without its leading slash, so /nova gui runs
                // as nova gui with the clicking player as sender.
                Bukkit.dispatchCommand(player, command.substring(1));
            }
            return;
        }

        // Items tagged unban_target hold the key of one entry under bans in the bans config.
        String unbanTarget = data.get(new NamespacedKey(this.plugin, "unban_target"), PersistentDataType.STRING);
        if (unbanTarget != null) {
            FileConfiguration bans = this.plugin.getBansConfig();
            // The stored name is read first, because setting the entry's path to null removes it
            // together with the name.
            String banned = bans.getString("bans." + unbanTarget + ".name");
            bans.set("bans." + unbanTarget, null);
            this.plugin.getPunishmentManager().saveBansConfig();
            if (banned != null) {
                // The server's name ban list is pardoned only when a name was stored; the chat
                // message then falls back to the raw key.
                Bukkit.getBanList(BanList.Type.NAME).pardon(banned);
            }
            player.sendMessage(this.plugin.getPrefix() + " - Unbanned " + (banned != null ? banned : unbanTarget) + ".");
            // Reopening the ban list rebuilds it after the entry was removed and saved.
            this.bansMenu.openBansGUI(player);
            return;
        }

        // Screen routing by slot. A slot with no route in a branch does nothing beyond the cancel
        // above.
        if (screen.equals("Main Panel")) {
            if (slot == 20) openAntiCheatSettings(player);
            else if (slot == 22) openStaffManager(player);
            else if (slot == 24) openServerManager(player);
            else if (slot == 29) openLinks(player);
            else if (slot == 31) openAlertManagement(player);
            else if (slot == 33) openStaffCommands(player);
        } else if (screen.equals("AntiCheat Settings")) {
            if (slot == 10) openCombatChecksFull(player);
            else if (slot == 12) openMovementChecksPage1(player);
            else if (slot == 14) openBlockChecksMenu(player);
            else if (slot == 16) openBedrockChecks(player);
            else if (slot == 19) openExploitChecks(player);
            else if (slot == 25) openMiscChecks(player);
            else if (slot == 22) openMainPanel(player);
        } else if (screen.equals("Combat Checks")) {
            // Both combat check screens share this title; a check click always reopens the full
            // page, and slot 48 only holds an item there.
            if (slot == 48) openCombatAdvanced(player);
            else if (slot == 53) openAntiCheatSettings(player);
            else if (checkId != null) openCombatChecksFull(player);
        } else if (screen.equals("Movement Checks (1/2)")) {
            // Page titles are matched exactly, so these branch names must follow the titles set in
            // the movement page methods.
            if (slot == 47) openMovementAdvanced(player);
            else if (slot == 50) openMovementChecksPage2(player);
            else if (slot == 53) openAntiCheatSettings(player);
            else if (checkId != null) openMovementChecksPage1(player);
        } else if (screen.equals("Movement Checks (2/2)")) {
            if (slot == 47) openMovementChecksPage1(player);
            else if (slot == 50) openMovementChecksPage3(player);
            else if (slot == 53) openAntiCheatSettings(player);
            else if (checkId != null) openMovementChecksPage2(player);
        } else if (screen.equals("Movement Checks (3/3)")) {
            if (slot == 47) openMovementChecksPage2(player);
            else if (slot == 53) openAntiCheatSettings(player);
            else if (checkId != null) openMovementChecksPage3(player);
        } else if (screen.equals("Block Checks")) {
            if (slot == 53) openAntiCheatSettings(player);
            else if (checkId != null) openBlockChecksMenu(player);
        } else if (screen.equals("Bedrock Checks")) {
            if (slot == 40) openAntiCheatSettings(player);
            else if (checkId != null) openBedrockChecks(player);
        } else if (screen.equals("Exploit Checks")) {
            if (slot == 22) openAntiCheatSettings(player);
            else if (checkId != null) openExploitChecks(player);
        } else if (screen.equals("Misc Checks")) {
            if (slot == 22) openAntiCheatSettings(player);
            else if (checkId != null) openMiscChecks(player);
        } else if (screen.equals("Combat Advanced")) {
            if (slot == 20) openClickDamageLimiter(player);
            else if (slot == 25) openCombatChecksFull(player);
        } else if (screen.equals("Click Damage Limiter")) {
            // sign is -1 for any right click, shift-right included, and +1 otherwise; shift picks
            // the larger step where one exists.
            String key = "combat.attack-rate-limiter.";
            int sign = click.isRightClick() ? -1 : 1;
            if (slot == 22) {
                openCombatAdvanced(player);
                return;
            }
            // Worked steps: max-attack-tps 15 shift-right-clicked becomes 10, and 3
            // shift-right-clicked is held at the floor of 1; sustain-ms 1250 right-clicked becomes
            // 1000.
            if (slot == 10) toggle(key + "enabled", false);
            else if (slot == 11) adjust(key + "max-attack-tps", 15, sign * (click.isShiftClick() ? 5 : 1), 1, Integer.MAX_VALUE);
            else if (slot == 12) adjust(key + "sustain-ms", 1250, sign * (click.isShiftClick() ? 1000 : 250), 0, Integer.MAX_VALUE);
            else if (slot == 13) toggle(key + "smart-mode", true);
            else if (slot == 14) {
                // The damage step is a double, so it skips adjust and is clamped here to 0..100:
                // 20 left-clicked becomes 25, and 100 stays 100.
                double step = Math.max(0.0, Math.min(100.0, this.plugin.getConfig().getDouble(key + "damage-step-percent", 20.0) + sign * 5));
                this.plugin.getConfig().set(key + "damage-step-percent", step);
                this.plugin.saveConfig();
            } else if (slot == 15) adjust(key + "recovery-ms", 3000, sign * 500, 0, Integer.MAX_VALUE);
            else return;
            // Reached only after a change; the else return above skips it for unrouted slots such
            // as the information item in 16.
            openClickDamageLimiter(player);
        } else if (screen.equals("Movement Advanced")) {
            if (slot == 22) openMovementChecksPage1(player);
        } else if (screen.equals("Staff Manager")) {
            if (slot == 19) openPlayerList(player);
            else if (slot == 21) this.plugin.openWarnLogsGUI(player);
            else if (slot == 22) openSavedReplays(player, 1);
            else if (slot == 23) this.bansMenu.openBansGUI(player);
            else if (slot == 28) openCommandLogs(player, 1);
            else if (slot == 40) openMainPanel(player);
        } else if (screen.equals("NovaAC - Player List")) {
            // The head's stripped name is the lookup key; slot 49 is tested first, so Back works
            // whatever the lookup returns.
            Player target = Bukkit.getPlayer(name);
            if (slot == 49) {
                openStaffManager(player);
            } else if (target != null && click.isRightClick()) {
                // A right click closes the menu and runs the spectate command as the viewer, so
                // that command's own handling applies.
                player.closeInventory();
                Bukkit.dispatchCommand(player, "nova spectate " + target.getName());
            } else if (target != null) {
                openPlayerInspect(player, target);
            }
        } else if (screen.startsWith("Inspect: ")) {
            // The name is the rest of the title after "Inspect: " with colour codes removed; if no
            // such player is online, target is null and only Back works.
            Player target = Bukkit.getPlayer(ChatColor.stripColor(screen.substring("Inspect: ".length())));
            if (slot == 53) openPlayerList(player);
            else if (slot == 4 && target != null) openEnderChest(player, target);
        } else if (screen.startsWith("NovaAC - Player Inspect - EC: ")) {
            // This title has no colour codes; with the (Offline) suffix the whole suffixed text
            // goes to getPlayer.
            Player target = Bukkit.getPlayer(screen.substring("NovaAC - Player Inspect - EC: ".length()));
            if (slot != 49) return;
            if (target != null) openPlayerInspect(player, target);
            else openPlayerList(player);
        } else if (screen.startsWith("NovaAC - Command Logs | Pg ")) {
            // The page comes from the title written by openCommandLogs, which clamps page - 1 and
            // page + 1, so the arrow slots may be clicked on the first or last page.
            int page = Integer.parseInt(screen.substring("NovaAC - Command Logs | Pg ".length()));
            if (slot == 48) openCommandLogs(player, page - 1);
            else if (slot == 50) openCommandLogs(player, page + 1);
            else if (slot == 49) openStaffManager(player);
        } else if (screen.equals("§8Warn Logs")) {
            // Entries of the warn log list are matched to players by the head's stripped name;
            // only online players open a detail view.
            Player target = Bukkit.getPlayer(name);
            if (slot == 49) openStaffManager(player);
            else if (target != null) openWarnLogDetails(player, this.plugin.getPlayerData(target));
        } else if (screen.equals("NovaAC - Warn Log Details")) {
            PlayerData shown = this.warnLogViews.get(player.getUniqueId());
            if (slot == 49) {
                this.plugin.openWarnLogsGUI(player);
            } else if (shown != null && slot != 4 && slot < 45 && (slot < 4 ? slot : slot - 1) < shown.getWarnLogs().size()) {
                // Inverse of the slot skip in openWarnLogDetails: slot 3 is entry 3 and slot 7 is
                // entry 6. The size check above rejects slots past the last entry, and the mapping
                // assumes the list still has the order it had when the screen was built.
                WarnLogEntry entry = shown.getWarnLogs().get(slot < 4 ? slot : slot - 1);
                if (click.isRightClick()) {
                    // A right click removes that entry from the list getWarnLogs returns, then the
                    // page is rebuilt so the later entries move back one slot.
                    shown.getWarnLogs().remove(entry);
                    openWarnLogDetails(player, shown);
                } else {
                    // Any other click stores the entry through saveFalseReport as one line of
                    // check, VL and info under the entry's player name, leaving the list
                    // unchanged.
                    this.plugin.getLogManager().saveFalseReport(entry.playerName, "Check: " + entry.checkName + " | VL: " + entry.violationLevel + " | Info: " + entry.info);
                    player.sendMessage(this.plugin.getPrefix() + " - Warn entry saved.");
                }
            }
        } else if (screen.startsWith("Saved Replays | Pg ")) {
            // Page from the title; the clicked file is looked up by its display name in the
            // replays folder, so filler and navigation names resolve to paths that are not files.
            int page = Integer.parseInt(screen.substring("Saved Replays | Pg ".length()));
            File file = new File(new File(this.plugin.getDataFolder(), "replays"), name);
            if (slot == 48) openSavedReplays(player, page - 1);
            else if (slot == 50) openSavedReplays(player, page + 1);
            else if (slot == 49) openStaffManager(player);
            else if (slot >= 45 || !file.isFile()) return;
            else if (click.isShiftClick()) {
                // Shift-clicks are tested first, so a shift-right click audits instead of
                // renaming.
                player.closeInventory();
                Bukkit.dispatchCommand(player, "nova replayaudit " + name);
            } else if (click == ClickType.DROP) {
                // Only the plain drop key deletes; CONTROL_DROP is neither a shift nor a right
                // click and falls through to the last branch, which plays the file.
                file.delete();
                openSavedReplays(player, page);
            } else if (click.isRightClick()) {
                // Toggles the saved_ prefix: saved_a.arc becomes a.arc, since substring(6) drops
                // the six characters of saved_, and a.arc becomes saved_a.arc.
                file.renameTo(new File(file.getParentFile(), name.startsWith("saved_") ? name.substring(6) : "saved_" + name));
                openSavedReplays(player, page);
            } else {
                player.closeInventory();
                // The menu is closed before playback starts.
                this.replayViewer.start(player, file);
            }
        } else if (title.equals(this.plugin.getBansTitle())) {
            // The bans title is compared whole against getBansTitle; only its Back slot is routed
            // here, unban clicks having been handled by their tag above.
            if (slot == 49) openStaffManager(player);
        } else if (screen.equals("Server Manager")) {
            if (slot == 19) openAntiLagManager(player);
            else if (slot == 21) openSystemStats(player);
            else if (slot == 22) openPresetSelection(player);
            else if (slot == 23) {
                // Flips rollback.enabled, default false, and reopens so the status line is
                // rebuilt.
                toggle("rollback.enabled", false);
                openServerManager(player);
            } else if (slot == 25) openAutoClickerBlocker(player);
            else if (slot == 40) openMainPanel(player);
        } else if (screen.equals("Anti-Lag Manager")) {
            AntiLagProcessor antiLag = this.plugin.getAntiLagLimiter();
            if (slot == 40) {
                openServerManager(player);
                return;
            }
            // Each switch sets the negation of its current getter; slot 13 runs clearLag once, and
            // the screen is reopened in every routed case.
            if (slot == 11) antiLag.setDynamicLimiter(!antiLag.isDynamicLimiter());
            else if (slot == 13) antiLag.clearLag();
            else if (slot == 15) antiLag.setAutoChunkClear(!antiLag.isAutoChunkClear());
            else if (slot == 20) antiLag.setRedstoneLimiter(!antiLag.isRedstoneLimiter());
            else if (slot == 22) antiLag.setEntityLimiter(!antiLag.isEntityLimiter());
            else if (slot == 24) antiLag.setExplosionLimiter(!antiLag.isExplosionLimiter());
            else if (slot == 31) antiLag.setHopperThrottling(!antiLag.isHopperThrottling());
            else return;
            openAntiLagManager(player);
        } else if (screen.equals("System Stats")) {
            if (slot == 14) openEngineAdvanced(player);
            else if (slot == 22) openServerManager(player);
        } else if (screen.equals("Engine Advanced")) {
            // Slots 11 and 13 only rebuild the screen; no setting changes.
            if (slot == 22) openSystemStats(player);
            else if (slot == 11 || slot == 13) openEngineAdvanced(player);
        } else if (screen.equals("Preset Selection")) {
            // 0 disabled, 1 alerts only, 2 alerts + kick + TP back, 3 alerts + kick.
            int preset = slot == 10 ? 0 : slot == 12 ? 1 : slot == 14 ? 2 : slot == 16 ? 3 : -1;
            if (slot == 22) {
                openServerManager(player);
            } else if (preset >= 0) {
                // The preset number is written to preset.active and saved; the message uses the
                // clicked item's name, for example Alerts Only for slot 12.
                this.plugin.getConfig().set("preset.active", preset);
                this.plugin.saveConfig();
                player.sendMessage(this.plugin.getPrefix() + " - Preset set to " + name + ".");
                // The presets that punish lead on to how they punish.
                if (preset >= 2) openPunishmentSettings(player);
                else openPresetSelection(player);
            }
        } else if (screen.equals("Punishment Settings")) {
            int sign = click.isRightClick() ? -1 : 1;
            if (slot == 40) {
                openPresetSelection(player);
                return;
            }
            if (slot == 11 || slot == 13 || slot == 15) {
                // Slots 11, 13 and 15 store KICK, BAN or COMMAND; the TEMPBAN button writes BAN,
                // the string openPunishmentSettings compares.
                this.plugin.getConfig().set("punishment.type", slot == 11 ? "KICK" : slot == 13 ? "BAN" : "COMMAND");
                this.plugin.saveConfig();
            } else if (slot == 20) toggle("punishment.enabled", false);
            else if (slot == 24) adjust("punishment.vl_trigger", 5, sign, 1, Integer.MAX_VALUE);
            else if (slot == 22) adjust("punishment.reset_time", 600, sign * 30, 0, Integer.MAX_VALUE);
            else return;
            // Worked steps: vl_trigger 1 right-clicked stays 1; reset_time 600 right-clicked
            // becomes 570, and 20 right-clicked becomes 0.
            openPunishmentSettings(player);
        } else if (screen.equals("AutoClicker Blocker")) {
            String key = "autoclicker-blocker.";
            int sign = click.isRightClick() ? -1 : 1;
            if (slot == 40) {
                openServerManager(player);
                return;
            }
            // min-tps stays within 1 to 20, so 20 left-clicked stays 20; max-cps and
            // sustain-time-seconds only have a floor of 1.
            if (slot == 11) toggle(key + "enabled", true);
            else if (slot == 13) adjust(key + "min-tps", 16, sign, 1, 20);
            else if (slot == 15) adjust(key + "max-cps", 20, sign, 1, Integer.MAX_VALUE);
            else if (slot == 20) adjust(key + "sustain-time-seconds", 3, sign, 1, Integer.MAX_VALUE);
            else if (slot == 22) toggle(key + "damage-reduction", true);
            else if (slot == 24) toggle(key + "warn-player", true);
            else if (slot == 29) toggle(key + "warn-staff", true);
            else if (slot == 31 && click.isShiftClick()) {
                // A shift is required here; a plain click on slot 31 reaches the final else and
                // returns without reopening.
                this.plugin.getAutoClickerBlocker().clearAll();
                player.sendMessage(this.plugin.getPrefix() + " - AutoClicker data reset.");
            } else return;
            openAutoClickerBlocker(player);
        } else if (screen.equals("Alert Management")) {
            int sign = click.isRightClick() ? -1 : 1;
            if (slot == 20) openAlertDisplayMode(player);
            else if (slot == 24) openAlertSounds(player);
            else if (slot == 40) openMainPanel(player);
            else if (slot == 21) {
                // Same key and step as slot 22 of Punishment Settings.
                adjust("punishment.reset_time", 600, sign * 30, 0, Integer.MAX_VALUE);
                openAlertManagement(player);
            } else if (slot == 22) {
                adjust("alerts_frequency", 5, sign, 1, Integer.MAX_VALUE);
                openAlertManagement(player);
            } else if (slot == 31 && click.isShiftClick()) {
                // Resets the data of every player online at this moment; offline players are not
                // visited.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    this.plugin.getPlayerData(online).fullReset();
                }
                player.sendMessage(this.plugin.getPrefix() + " - All violation data reset.");
                openAlertManagement(player);
            } else if (checkId != null) openAlertManagement(player);
        } else if (screen.equals("Alert Display Mode")) {
            PlayerData pd = this.plugin.getPlayerData(player);
            if (slot == 22) {
                openAlertManagement(player);
                return;
            }
            // Slot 13 is the DETAILED button and stores STANDARD, the value that button marks as
            // selected.
            if (slot == 11) pd.setAlertDisplayMode(PlayerData.AlertDisplayMode.COMPACT);
            else if (slot == 13) pd.setAlertDisplayMode(PlayerData.AlertDisplayMode.STANDARD);
            else if (slot == 15) pd.setAlertDisplayMode(PlayerData.AlertDisplayMode.DEBUG);
            else return;
            // Saved asynchronously with the other preferences, so the choice is on disk for
            // loadStaffPrefs to apply later.
            saveStaffPrefs(player);
            openAlertDisplayMode(player);
        } else if (screen.equals("Alert Sounds")) {
            PlayerData pd = this.plugin.getPlayerData(player);
            // Index slot - 12: slot 12 is PLING, slot 14 ANVIL and slot 16 WITHER, the same order
            // as the buttons in openAlertSounds.
            String[] sounds = {"BLOCK_NOTE_BLOCK_PLING", "BLOCK_BELL_USE", "BLOCK_ANVIL_LAND", "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_WITHER_SPAWN"};
            if (slot == 22) {
                openAlertManagement(player);
                return;
            }
            if (slot == 10) pd.setSoundAlertsEnabled(!pd.isSoundAlertsEnabled());
            else if (slot >= 12 && slot <= 16) pd.setAlertSound(sounds[slot - 12]);
            else return;
            saveStaffPrefs(player);
            openAlertSounds(player);
        } else if (screen.equals("Staff Commands")) {
            // Command buttons already returned through their tag, so only Back is left to route on
            // this screen.
            if (slot == 40) openMainPanel(player);
        } else if (screen.equals("NovaAC - Links")) {
            // The link is the last lore line of items 11 and 13; an item without lore is ignored.
            List<String> lore = item.getItemMeta().getLore();
            if (slot == 22) {
                openMainPanel(player);
            } else if ((slot == 11 || slot == 13) && lore != null) {
                player.closeInventory();
                // stripColor removes createItem's reset and colour prefix, so the chat line shows
                // the item name and the bare link text.
                player.sendMessage(this.plugin.getPrefix() + " - " + name + ": " + ChatColor.stripColor(lore.get(lore.size() - 1)));
            }
        }
    }

    /**
     * Flips a boolean config key, treating an unset key as def, and saves the config file at once;
     * toggle("rollback.enabled", false) on an unset key stores true.
     */
    private void toggle(String key, boolean def) {
        this.plugin.getConfig().set(key, !this.plugin.getConfig().getBoolean(key, def));
        this.plugin.saveConfig();
    }

    /**
     * Adds step to an int key, starting unset keys from def, clamps the sum to [min, max] and
     * saves at once. punishment.reset_time 600 with step -30 becomes 570, and 10 with min 0
     * becomes 0. The sum is int arithmetic, so a stored value near Integer.MAX_VALUE plus a
     * positive step wraps negative and is then raised to min.
     */
    private void adjust(String key, int def, int step, int min, int max) {
        this.plugin.getConfig().set(key, Math.max(min, Math.min(max, this.plugin.getConfig().getInt(key, def) + step)));
        this.plugin.saveConfig();
    }
}
