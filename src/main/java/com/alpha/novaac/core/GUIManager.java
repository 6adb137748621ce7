/*
 * Builds the anticheat's chest-style menus and opens them for players. Each open method creates a
 * fresh Bukkit inventory, often fills every slot with gray filler panes, places labelled items
 * whose lore shows current settings or statistics, and calls openInventory as its last step. Items
 * come from two builders: createItem for plain labelled items, and createCheckItem for per-check
 * toggles tagged with their category and check id in persistent data. The only state kept across
 * calls is the plugin reference and the alertToggles map; every other value is read from the
 * plugin, its config or player data when a menu opens, so each menu is a snapshot that must be
 * reopened to show later changes. Many open methods first call plugin.isAuthorized and return
 * without a message when it fails.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-menu state, so any open method can be called again at any time to rebuild a menu
 * from current values.
 */
public class GUIManager {

    /**
     * Source of config values, player data, monitors and processors read while menus are built,
     * and the owner used to namespace the persistent-data keys in createCheckItem.
     */
    private final Main plugin;

    /**
     * Only stores the plugin, so the plugin's managers need not be ready until a menu is first
     * opened.
     */
    public GUIManager(Main plugin) {
        this.plugin = plugin;
    }

    public void openMainMenu(Player player) {
        // A 54-slot inventory has six rows of nine, and slot index = row * 9 + column. This menu
        // places no filler, so every slot not set below stays empty. Slots 20 to 24 are the middle
        // five columns of row 2.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fMain Menu");

        // Header
        inv.setItem(4, createItem(Material.NETHER_STAR, 0, "Ã‚Â§fÃ‚Â§lNovaAC v0.60.00"));

        // Management options
        inv.setItem(20, createItem(Material.NETHERITE_SWORD, 0, "Ã‚Â§bÃ‚Â§lCombat Manager",
                "Ã‚Â§7Configure combat detection",
                "Ã‚Â§7and violation thresholds"));

        // The five manager buttons sit in adjacent slots 21 through 24 after 20, all on one row,
        // and each gets only a name and two lore lines.
        inv.setItem(21, createItem(Material.FEATHER, 0, "Ã‚Â§bÃ‚Â§lMovement Manager",
                "Ã‚Â§7Configure movement checks",
                "Ã‚Â§7and flying detection"));

        inv.setItem(22, createItem(Material.GRASS_BLOCK, 0, "Ã‚Â§bÃ‚Â§lBlock Manager",
                "Ã‚Â§7Configure block interaction",
                "Ã‚Â§7and nuker detection"));

        inv.setItem(23, createItem(Material.CHEST, 0, "Ã‚Â§bÃ‚Â§lInventory Manager",
                "Ã‚Â§7Configure inventory checks",
                "Ã‚Â§7and click detection"));

        inv.setItem(24, createItem(Material.COMMAND_BLOCK, 0, "Ã‚Â§bÃ‚Â§lProtocol Manager",
                "Ã‚Â§7Configure packet checks",
                "Ã‚Â§7and protocol validation"));

        // Opening comes last so the player sees the fully populated inventory; items set
        // afterwards would still change this same inventory object.
        player.openInventory(inv);
    }

    public void openCombatMenu(Player player) {
        // The three checks sit at slots 11, 13 and 15 (row 1, columns 2, 4, 6) with the back arrow
        // at 49 (row 5, column 4). For each check, getStatusText and getThreshold are given the
        // same category and check pair, so both lines describe the same config entry.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fCombat Checks");

        // Reach
        inv.setItem(11, createItem(Material.IRON_SWORD, 0, "Ã‚Â§fÃ‚Â§lReach Detection",
                "Ã‚Â§7Status: " + getStatusText("combat", "reach"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("combat", "reach"),
                "",
                "Ã‚Â§eClick to toggle"));

        // The check key "aimassist" is passed both to getStatusText and getThreshold; renaming it
        // in one place but not the other would show the status of one check beside the threshold
        // of another.
        inv.setItem(13, createItem(Material.BOW, 0, "Ã‚Â§fÃ‚Â§lAimAssist Detection",
                "Ã‚Â§7Status: " + getStatusText("combat", "aimassist"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("combat", "aimassist"),
                "",
                "Ã‚Â§eClick to toggle"));

        inv.setItem(15, createItem(Material.CLOCK, 0, "Ã‚Â§fÃ‚Â§lAutoClicker Detection",
                "Ã‚Â§7Status: " + getStatusText("combat", "autoclicker"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("combat", "autoclicker"),
                "",
                "Ã‚Â§eClick to toggle"));

        // Back
        inv.setItem(49, createItem(Material.ARROW, 0, "Ã‚Â§cÃ‚Â§lBack to Main Menu"));

        // Every value in the lore was read while the items were built, so a toggle made elsewhere
        // is not reflected until this method runs again.
        player.openInventory(inv);
    }

    public void openMovementMenu(Player player) {
        // Same layout as the combat menu: checks at 11, 13 and 15, back arrow at 49, with statuses
        // and thresholds read from the config manager under the "movement" category.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fMovement Checks");

        // Flight
        inv.setItem(11, createItem(Material.FEATHER, 0, "Ã‚Â§fÃ‚Â§lFlight Detection",
                "Ã‚Â§7Status: " + getStatusText("movement", "flight"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("movement", "flight"),
                "",
                "Ã‚Â§eClick to toggle"));

        // Speed
        inv.setItem(13, createItem(Material.DIAMOND_BOOTS, 0, "Ã‚Â§fÃ‚Â§lSpeed Detection",
                "Ã‚Â§7Status: " + getStatusText("movement", "speed"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("movement", "speed"),
                "",
                "Ã‚Â§eClick to toggle"));

        // NoFall
        inv.setItem(15, createItem(Material.SAND, 0, "Ã‚Â§fÃ‚Â§lNoFall Detection",
                "Ã‚Â§7Status: " + getStatusText("movement", "nofall"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("movement", "nofall"),
                "",
                "Ã‚Â§eClick to toggle"));

        // Back
        inv.setItem(49, createItem(Material.ARROW, 0, "Ã‚Â§cÃ‚Â§lBack to Main Menu"));

        // The inventory is shown immediately after the last setItem, with no filler placed in the
        // remaining slots.
        player.openInventory(inv);
    }

    public void openBlockMenu(Player player) {
        // The item labelled GhostHand reads the "interact" check under "block", so the visible
        // label and the config key differ; changes to either must keep that pairing.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fBlock Checks");

        // Nuker
        inv.setItem(11, createItem(Material.DIAMOND_PICKAXE, 0, "Ã‚Â§fÃ‚Â§lNuker Detection",
                "Ã‚Â§7Status: " + getStatusText("block", "nuker"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("block", "nuker"),
                "",
                "Ã‚Â§eClick to toggle"));

        // GhostHand
        inv.setItem(13, createItem(Material.STICK, 0, "Ã‚Â§fÃ‚Â§lGhostHand Detection",
                "Ã‚Â§7Status: " + getStatusText("block", "interact"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("block", "interact"),
                "",
                "Ã‚Â§eClick to toggle"));

        // ChestStealer
        inv.setItem(15, createItem(Material.CHEST, 0, "Ã‚Â§fÃ‚Â§lChestStealer Detection",
                "Ã‚Â§7Status: " + getStatusText("block", "cheststealer"),
                "Ã‚Â§7Threshold: " + plugin.getConfigManager().getThreshold("block", "cheststealer"),
                "",
                "Ã‚Â§eClick to toggle"));

        // Back
        inv.setItem(49, createItem(Material.ARROW, 0, "Ã‚Â§cÃ‚Â§lBack to Main Menu"));

        // Opens the block menu built above; nothing here reacts to clicks, only the item layout is
        // defined.
        player.openInventory(inv);
    }

    public void openSettingsMenu(Player player) {
        // Unlike the check menus, the alert and debug lines read the dedicated config manager
        // flags rather than getStatusText. The configuration item at slot 13 carries fixed text
        // only.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fSettings");

        // Alert Settings
        inv.setItem(11, createItem(Material.BELL, 0, "Ã‚Â§fÃ‚Â§lAlert Settings",
                "Ã‚Â§7Sound: " + (plugin.getConfigManager().isAlertSoundEnabled() ? "Ã‚Â§aEnabled" : "Ã‚Â§cDisabled"),
                "Ã‚Â§7Max alerts/sec: " + plugin.getConfigManager().getMaxAlertsPerSecond(),
                "",
                "Ã‚Â§eClick to configure"));

        // Config Management
        inv.setItem(13, createItem(Material.BOOK, 0, "Ã‚Â§fÃ‚Â§lConfiguration",
                "Ã‚Â§7Reload all configs",
                "Ã‚Â§7Reset to defaults",
                "",
                "Ã‚Â§eClick to manage"));

        // Debug Mode
        inv.setItem(15, createItem(Material.REDSTONE, 0, "Ã‚Â§fÃ‚Â§lDebug Mode",
                "Ã‚Â§7Status: " + (plugin.getConfigManager().isDebugEnabled() ? "Ã‚Â§aEnabled" : "Ã‚Â§cDisabled"),
                "",
                "Ã‚Â§eClick to toggle"));

        // Back
        inv.setItem(49, createItem(Material.ARROW, 0, "Ã‚Â§cÃ‚Â§lBack to Main Menu"));

        player.openInventory(inv);
    }

    /**
     * Takes a CommandSender so it can be called from command handling; a console or other
     * non-player sender gets an error message and the method returns before any inventory is
     * created.
     */
    public void openPlayerInspect(CommandSender sender, Player target) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Ã‚Â§cThis command can only be used by players.");
            return;
        }

        Player player = (Player) sender;
        // The target's name is appended to the title, so the title differs for each inspected
        // player.
        Inventory inv = Bukkit.createInventory(null, 54, "Ã‚Â§bÃ‚Â§lNovaAC Ã‚Â§8- Ã‚Â§fInspect: " + target.getName());

        // Player Info
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, "Ã‚Â§fÃ‚Â§l" + target.getName(),
                "Ã‚Â§7Ping: " + plugin.getData(target).getPing() + "ms",
                "Ã‚Â§7TPS: " + String.format("%.1f", plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0),
                "§7Violations: N/A"));

        // Combat Checks
        inv.setItem(11, createItem(Material.IRON_SWORD, 0, "Ã‚Â§fÃ‚Â§lCombat Violations",
                "Ã‚Â§7Reach: " + getViolationCount(target, "reach"),
                "Ã‚Â§7AimAssist: " + getViolationCount(target, "aimassist"),
                "Ã‚Â§7AutoClicker: " + getViolationCount(target, "autoclicker")));

        // Movement Checks
        inv.setItem(13, createItem(Material.FEATHER, 0, "Ã‚Â§fÃ‚Â§lMovement Violations",
                "Ã‚Â§7Flight: " + getViolationCount(target, "flight"),
                "Ã‚Â§7Speed: " + getViolationCount(target, "speed"),
                "Ã‚Â§7NoFall: " + getViolationCount(target, "nofall")));

        // Block Checks
        inv.setItem(15, createItem(Material.GRASS_BLOCK, 0, "Ã‚Â§fÃ‚Â§lBlock Violations",
                "Ã‚Â§7Nuker: " + getViolationCount(target, "nuker"),
                "Ã‚Â§7GhostHand: " + getViolationCount(target, "interact"),
                "Ã‚Â§7ChestStealer: " + getViolationCount(target, "cheststealer")));

        // The three summary items at 11, 13 and 15 show nine per-check counts in total, each
        // fetched through getViolationCount, which falls back to 0 for checks with no recorded
        // entry.
        player.openInventory(inv);
    }

    // --- Helper Methods ---

    private ItemStack createItem(Material material, int data, String name, String... lore) {
        // Builds one stack of the given material, then names it and adds lore through its meta.
        // When getItemMeta returns null, as it does for materials without meta such as air, the
        // bare stack is returned without a name or lore.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // With no lore arguments the lore is left unset rather than set to an empty list, so
            // items called with only a name show just that name.
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    // An empty string is stored as a single space, which is how callers ask for a
                    // blank spacer line; filler panes pass "" and so carry one space-only lore
                    // line.
                    loreList.add(line.isEmpty() ? " " : line);
                }
                meta.setLore(loreList);
            }
            // Bukkit's getItemMeta returns a copy, so the edits above only reach the stack once
            // the meta is written back here.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Reads the enabled flag from the config manager each time it is called, so every menu line
     * that uses it reflects the config at the moment the item is built.
     */
    private String getStatusText(String category, String check) {
        return plugin.getConfigManager().isCheckEnabled(category, check) ? "Ã‚Â§aEnabled" : "Ã‚Â§cDisabled";
    }

    /**
     * Reads the per-check counter map from the target's player data on every call, so an inspect
     * menu with nine counts performs nine separate lookups; the key must match the check id, for
     * example "interact" for GhostHand.
     */
    private int getViolationCount(Player target, String check) {
        // A check with no recorded count shows 0.
        return plugin.getData(target).getCheckViolationCounts().getOrDefault(check, 0);
    }

    /**
     * Per-player alert preference keyed by lowercased player name; a missing entry means alerts
     * are on. Entries exist only in this in-memory map, so a new GUIManager starts with everyone
     * enabled.
     */
    private final Map<String, Boolean> alertToggles = new ConcurrentHashMap<>();

    /**
     * Flips the stored preference and reports the new state. Trace for a player with no entry:
     * getOrDefault yields true, false is stored, and the message says disabled; a second call
     * reads false, stores true and says enabled.
     */
    public void toggleAlerts(Player player) {
        // Lowercasing the name makes names that differ only in case share one entry, so the same
        // key must be used in hasAlertsEnabled.
        String name = player.getName().toLowerCase();
        boolean toggled = alertToggles.getOrDefault(name, true);
        alertToggles.put(name, !toggled);
        player.sendMessage("Ã‚Â§b[NovaAC] Ã‚Â§fAlerts " + (!toggled ? "Ã‚Â§aenabled" : "Ã‚Â§cdisabled"));
    }

    /**
     * Uses the same lowercased key and the same true default as toggleAlerts, so a player who
     * never toggled is treated as having alerts enabled.
     */
    public boolean hasAlertsEnabled(Player player) {
        return alertToggles.getOrDefault(player.getName().toLowerCase(), true);
    }

    /**
     * Returns without opening anything when isAuthorized fails. The panel is 45 slots, five rows
     * of nine.
     */
    public void openMainGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fMain Panel");
        // Every slot first gets a gray pane so no slot is left empty; later setItem calls
        // overwrite chosen slots.
        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        // These slots form the frame: the top row minus slot 4, the left and right columns of rows
        // 1 to 3 (9, 17, 18, 26, 27, 35) and the bottom row minus slot 40. Slots 4 and 40 are left
        // out because the header star and the info tag go there.
        int[] borderSlots = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 37, 38, 39, 41, 42, 43, 44 };
        for (int slot : borderSlots)
            inv.setItem(slot, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(4, createItem(Material.NETHER_STAR, 0, "§f§lNovaAC v0.60.00"));
        // The three manager buttons sit at 20, 22 and 24, columns 2, 4 and 6 of row 2, inside the
        // frame.
        inv.setItem(20, createItem(Material.NETHERITE_SWORD, 0, "§b§lAntiCheat Manager", "§7Configure combat, movement",
                "§7and architectural checks.", "", "§eClick to manage"));
        inv.setItem(22, createItem(Material.SHIELD, 0, "§a§lStaff Manager", "§7Monitor players, alerts,",
                "§7audit logs and punishments.", "", "§eClick to manage"));
        inv.setItem(24, createItem(Material.BEACON, 0, "§e§lServer Manager", "§7Performance, Anti-Lag,",
                "§7presets and global config.", "", "§eClick to manage"));
        // Slot 40 is bottom row, column 4, the gap the border list leaves open.
        inv.setItem(40, createItem(Material.NAME_TAG, 0, "§f§lSystem Info", "§7NovaAC Anticheat System",
                "§7Version: §b0.60.00"));
        player.openInventory(inv);
    }

    public void openAntiCheatSubGUI(Player player) {
        // A 27-slot, three-row menu with the four category buttons at 10, 12, 14 and 16 of the
        // middle row and the back barrier at 22, bottom middle.
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fAntiCheat Settings");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(10, createItem(Material.DIAMOND_SWORD, 0, "§c§lCombat Checks", "§7Killaura, AntiClicker, Reach...",
                "", "§eClick to open"));
        inv.setItem(12, createItem(Material.DIAMOND_BOOTS, 0, "§b§lMovement Checks",
                "§7Fly, Speed, Teleport...", "", "§eClick to open"));
        inv.setItem(14, createItem(Material.BRICKS, 0, "§e§lBlock Checks", "§7FastBreak, Scaffold, Nuker...", "",
                "§eClick to open"));
        inv.setItem(16, createItem(Material.BEDROCK, 0, "§d§lBedrock Checks", "§7Specialized checks for",
                "§7Geyser/Floodgate players.", "", "§eClick to open"));
        // The back item passes "" as lore, which createItem turns into a single space line.
        inv.setItem(22, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    /**
     * Returns without a message when unauthorized; builds a four-row, 36-slot menu.
     */
    public void openBedrockChecksGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 36, "§b§lNovaAC §8- §fBedrock Checks");
        for (int i = 0; i < 36; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(0, createItem(Material.BEDROCK, 0, "§d§l★ BEDROCK CHECKS",
                "§7Optimized checks for Bedrock Edition clients."));
        // Slots 1 to 7 become purple header panes, leaving slot 8 as gray filler.
        for (int i = 1; i < 8; i++)
            inv.setItem(i, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§d┃ Bedrock Checks", ""));
        // Seven bedrock checks fill slots 10 to 16 of row 1; each createCheckItem call reads the
        // check's enabled flag and threshold from the plugin under category "bedrock".
        inv.setItem(10, createCheckItem("bedrock", "speed", "Bedrock Speed", Material.DIAMOND_BOOTS));
        inv.setItem(11, createCheckItem("bedrock", "reach", "Bedrock Reach", Material.IRON_SWORD));
        inv.setItem(12, createCheckItem("bedrock", "jump", "Bedrock Jump", Material.FEATHER));
        inv.setItem(13, createCheckItem("bedrock", "fall", "Bedrock Fall", Material.IRON_HELMET));
        inv.setItem(14, createCheckItem("bedrock", "fly", "Bedrock Fly", Material.ELYTRA));
        inv.setItem(15, createCheckItem("bedrock", "noslow", "Bedrock NoSlow", Material.SOUL_SAND));
        inv.setItem(16, createCheckItem("bedrock", "step", "Bedrock Step", Material.STONE_SLAB));
        // Slot 31 is row 3, column 4, the bottom middle of the 36-slot inventory.
        inv.setItem(31, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    public void openStaffSubGUI(Player player) {
        // Five-row menu with six navigation buttons in rows 1 and 2 and the back arrow at 40,
        // bottom middle; all values here are fixed text.
        Inventory inv = Bukkit.createInventory(null, 45, "§a§lNovaAC §8- §fStaff & Moderation");
        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(11, createItem(Material.PLAYER_HEAD, 0, "§fOnline Players", "§7Monitor active players", "",
                "§eClick to view"));
        inv.setItem(13, createItem(Material.BOOK, 0, "§b§lWarn Logs", "§7Violation history", "", "§eClick to view"));
        inv.setItem(15, createItem(Material.REDSTONE_BLOCK, 0, "§c§lPunished Players", "§7Banned/Kicked history", "",
                "§eClick to view"));
        inv.setItem(21, createItem(Material.NOTE_BLOCK, 0, "§6§lAlert Preferences", "§7Configure notifications", "",
                "§eClick to open"));
        inv.setItem(23, createItem(Material.WRITABLE_BOOK, 0, "§6§lCommand Logs", "§7Track player/console commands",
                "", "§eClick to view"));
        inv.setItem(31, createItem(Material.ENDER_EYE, 0, "§d§lSaved Replays", "§7View visual NPC replays", "",
                "§eClick to view"));
        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    /**
     * Lists replay files from the plugin's data folder, newest first, 45 per page in slots 0 to
     * 44, with navigation in the bottom row. Returns without a message when unauthorized.
     */
    public void openReplaysGUI(Player player, int page) {
        if (!plugin.isAuthorized(player))
            return;
        // The replays folder is resolved relative to the plugin data folder each call, so new
        // files appear the next time the menu is opened.
        File folder = new File(plugin.getDataFolder(), "replays");
        // Only names ending in .arc or .replay are listed; a missing folder yields an empty array
        // instead of calling listFiles.
        File[] files = folder.exists() ? folder.listFiles((dir, name) -> name.endsWith(".arc") || name.endsWith(".replay")) : new File[0];
        // File.listFiles returns null when the path is not a directory or cannot be read, so null
        // is normalised to an empty array before sorting.
        if (files == null) files = new File[0];
        // Descending by last-modified time, so the most recent replay lands in slot 0 of page 1.
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        // Pages hold 45 files; for example 100 files give ceil(100 / 45.0) = 3 pages. With no
        // files the result is 0 and is raised to 1 so an empty first page can still open.
        int maxPages = (int) Math.ceil(files.length / 45.0);
        if (maxPages == 0) maxPages = 1;
        // The requested page is clamped into 1 through maxPages, so callers may pass 0, negative
        // values or a page past the end.
        if (page <= 0) page = 1;
        if (page > maxPages) page = maxPages;
        // The clamped page number goes into the title, so the title shows the page actually
        // displayed, not the one requested.
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fSaved Replays §8| §7Pg " + page);
        for (int i = 0; i < 54; i++) inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        int slot = 0;
        // Index of the first file on this page; page 3 starts at (3 - 1) * 45 = 90, and with 100
        // files it shows files 90 to 99 in slots 0 to 9.
        int start = (page - 1) * 45;
        // The upper bound stops at the end of the array on the last, partly filled page.
        for (int i = start; i < Math.min(start + 45, files.length); i++) {
            File f = files[i];
            // The type line is chosen purely by extension: .arc files are labelled visual,
            // everything else that passed the filter is labelled legacy.
            String type = f.getName().endsWith(".arc") ? "§aVisual replay" : "§eLegacy replay";
            // Size is whole kilobytes by integer division with a floor of 1, so a 500-byte file
            // and a 2047-byte file both show 1KB. The date uses a day/month hour:minute pattern in
            // the JVM default time zone.
            inv.setItem(slot++, createItem(Material.PAPER, 0, "§e" + f.getName(), "§7Type: " + type, "§7Size: §f" + Math.max(1, f.length() / 1024) + "KB", "§7Saved: §f" + new SimpleDateFormat("dd/MM HH:mm").format(new Date(f.lastModified())), "", "§aClick to play"));
        }
        // Previous and next arrows appear only when such a page exists, flanking the back barrier
        // at 49 in slots 48 and 50.
        if (page > 1) inv.setItem(48, createItem(Material.ARROW, 0, "§aPrevious Page"));
        inv.setItem(49, createItem(Material.BARRIER, 0, "§cBack"));
        if (page < maxPages) inv.setItem(50, createItem(Material.ARROW, 0, "§aNext Page"));
        player.openInventory(inv);
    }

    /**
     * Shows the four presets at 10, 12, 14 and 16 and a back arrow at 22. All text is fixed; this
     * method only builds the items and changes no setting itself. Returns without a message when
     * unauthorized.
     */
    public void openPresetGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fPreset Selection");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(10, createItem(Material.COAL_BLOCK, 0, "§c§lDISABLED", "§7Disables all cheat detection",
                "§7No alerts, no punishments", "", "§c⚠ Use for maintenance only", "", "§eClick to select"));
        inv.setItem(12, createItem(Material.PAPER, 0, "§a§lALERTS ONLY", "§7Detects and reports cheaters",
                "§7Sends alerts to staff only", "§7No automatic punishments", "", "§aRecommended for monitoring", "",
                "§eClick to select"));
        inv.setItem(14, createItem(Material.DIAMOND_CHESTPLATE, 0, "§b§lALERTS + KICK + TP BACK",
                "§7Full protection mode", "§7Teleports cheaters back", "§7Kicks on high violations", "",
                "§bRecommended for survival servers", "", "§eClick to select"));
        inv.setItem(16, createItem(Material.IRON_AXE, 0, "§d§lALERTS + KICK", "§7Strict punishment mode",
                "§7Kicks cheaters immediately", "§7No teleport rollback", "", "§dFor competitive servers", "",
                "§eClick to select"));
        inv.setItem(22, createItem(Material.ARROW, 0, "§7Back", "§7Return to Server menu", "", "§eClick to go back"));
        player.openInventory(inv);
    }

    /**
     * Six-row combat menu: a header at slot 0 and red panes on the rest of row 0, check rows
     * filled by the two helpers, and controls at 48 and 49.
     */
    public void openCombatGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fCombat Checks");
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(0, createItem(Material.DIAMOND_SWORD, 0, "§c§l★ COMBAT CHECKS",
                "§7Killaura, Reach, Criticals, Velocity..."));
        // The loop runs to 8, so the red header panes cover every slot of row 0 after the star.
        for (int i = 1; i < 9; i++)
            inv.setItem(i, createItem(Material.RED_STAINED_GLASS_PANE, 0, "§c┃ Combat Checks", ""));

        // The basic helper fills row 1 (slots 9 to 17) and the advanced helper rows 2 and 3 (slots
        // 18 to 35); both must run after the filler loop or the panes would overwrite them.
        addCombatBasicItems(inv);
        addCombatAdvancedItems(inv);

        // The advanced-settings button is at 49 and the back arrow at 48, the reverse of the slot
        // order used in several other menus.
        inv.setItem(49, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced Settings", "§7Fine-tune combat engine", "",
                "§eClick to open"));
        inv.setItem(48, createItem(Material.ARROW, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    /**
     * Row 1: colored panes at columns 0 and 8 bracket seven combat checks in slots 10 to 16.
     */
    private void addCombatBasicItems(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
        inv.setItem(10, createCheckItem("combat", "killaura", "Killaura", Material.DIAMOND_SWORD));
        inv.setItem(11, createCheckItem("combat", "reach", "Reach", Material.STICK));
        inv.setItem(12, createCheckItem("combat", "criticals", "Criticals", Material.IRON_SWORD));
        inv.setItem(13, createCheckItem("combat", "fastbow", "FastBow", Material.BOW));
        inv.setItem(14, createCheckItem("combat", "autoclick", "AutoClick", Material.GOLD_NUGGET));
        inv.setItem(15, createCheckItem("combat", "multiaura", "MultiAura", Material.BLAZE_ROD));
        inv.setItem(16, createCheckItem("combat", "aimassist", "AimAssist", Material.COMPASS));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic", ""));
    }

    /**
     * Row 2 is bracketed by blue panes around seven checks in 19 to 25. Row 3 starts with a
     * magenta pane at 27 and fills 28 to 35 with eight checks, so slot 35 holds a check rather
     * than a closing pane.
     */
    private void addCombatAdvancedItems(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));
        inv.setItem(19, createCheckItem("combat", "velocity", "Velocity", Material.SLIME_BALL));
        inv.setItem(20, createCheckItem("combat", "hitbox", "Hitbox", Material.ITEM_FRAME));
        inv.setItem(21, createCheckItem("combat", "autoclicker", "AutoClicker", Material.CLOCK));
        inv.setItem(22, createCheckItem("combat", "crystalaura", "CrystalAura", Material.END_CRYSTAL));
        inv.setItem(23, createCheckItem("combat", "inventorycombat", "InvCombat", Material.CHEST));
        inv.setItem(24, createCheckItem("combat", "autoarmor", "AutoArmor", Material.IRON_CHESTPLATE));
        inv.setItem(25, createCheckItem("combat", "autototem", "AutoTotem", Material.TOTEM_OF_UNDYING));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));

        inv.setItem(27, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§5┃ Misc Combat", ""));
        // FastPlace and FastBreak are read under "combat", the same pairs used by slots 16 and 17
        // of openBlockChecksGUI, so both menus show the same enabled flag and threshold for them.
        inv.setItem(28, createCheckItem("combat", "fastplace", "FastPlace", Material.GRASS_BLOCK));
        inv.setItem(29, createCheckItem("combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE));
        inv.setItem(30, createCheckItem("combat", "potionspoof", "PotionSpoof", Material.POTION));
        inv.setItem(31, createCheckItem("combat", "fasteat", "FastEat", Material.GOLDEN_APPLE));
        inv.setItem(32, createCheckItem("combat", "anchoraura", "AnchorAura", Material.RESPAWN_ANCHOR));
        inv.setItem(33, createCheckItem("combat", "autotrap", "AutoTrap", Material.OBSIDIAN));
        inv.setItem(34, createCheckItem("combat", "beddefender", "BedDefender", Material.RED_BED));
        // The check id is passed with its mixed case as written, so the config lookup receives
        // exactly this string.
        inv.setItem(35, createCheckItem("combat", "holeFiller", "HoleFiller", Material.COBWEB));
    }

    /**
     * First movement page: header at slot 0, green panes at 1 to 7 (slot 8 stays gray), three
     * helpers fill rows 1 to 4 (slots 9 to 44), and controls sit at 48, 49 and 50. Returns without
     * a message when unauthorized.
     */
    public void openMovementGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks");
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§a§l★ MOVEMENT CHECKS",
                "§7Fly, Speed, Step, NoFall..."));
        for (int i = 1; i < 8; i++)
            inv.setItem(i, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Movement", ""));

        // Each helper only overwrites its own rows, so they may run in any order after the filler
        // loop.
        addMovementBasicItems(inv);
        addMovementAdvancedItems(inv);
        addMovementExtraItems(inv);

        inv.setItem(48, createItem(Material.COMMAND_BLOCK, 0, "§b§lAdvanced", "§7Fine-tune", "", "§eClick to open"));
        // Slot 49 leads to page 2; openMovementGUI2 uses the same slot for its previous-page item,
        // so the page switch stays in one place.
        inv.setItem(49, createItem(Material.PAPER, 0, "§bNext Page »", "§7Page 2/2"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));

        player.openInventory(inv);
    }

    /**
     * Row 1: cyan panes at 9 and 17 bracket seven basic movement checks in slots 10 to 16.
     */
    private void addMovementBasicItems(Inventory inv) {
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
        inv.setItem(10, createCheckItem("movement", "fly", "Fly", Material.FEATHER));
        inv.setItem(11, createCheckItem("movement", "speed", "Speed", Material.SUGAR));
        inv.setItem(12, createCheckItem("movement", "spider", "Spider", Material.COBWEB));
        inv.setItem(13, createCheckItem("movement", "jesus", "Jesus", Material.WATER_BUCKET));
        inv.setItem(14, createCheckItem("movement", "step", "Step", Material.STONE_SLAB));
        inv.setItem(15, createCheckItem("movement", "clicktp", "ClickTP", Material.ENDER_EYE));
        inv.setItem(16, createCheckItem("movement", "fastclimb", "FastClimb", Material.LADDER));
        inv.setItem(17, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Basic Checks", ""));
    }

    /**
     * Row 2: blue panes at 18 and 26 bracket seven advanced movement checks in slots 19 to 25.
     */
    private void addMovementAdvancedItems(Inventory inv) {
        inv.setItem(18, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
        inv.setItem(19, createCheckItem("movement", "timer", "Timer", Material.CLOCK));
        inv.setItem(20, createCheckItem("movement", "airjump", "AirJump", Material.FEATHER));
        inv.setItem(21, createCheckItem("movement", "longjump", "LongJump", Material.RABBIT_FOOT));
        inv.setItem(22, createCheckItem("movement", "highjump", "HighJump", Material.SLIME_BALL));
        inv.setItem(23, createCheckItem("movement", "noslow", "NoSlow", Material.SOUL_SAND));
        inv.setItem(24, createCheckItem("movement", "sneak", "Sneak", Material.LEATHER_BOOTS));
        inv.setItem(25, createCheckItem("movement", "antivoid", "AntiVoid", Material.END_PORTAL_FRAME));
        inv.setItem(26, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced Checks", ""));
    }

    /**
     * Fills two rows: row 3 (27 to 35) with purple brackets and row 4 (36 to 44) with magenta
     * brackets, each around seven checks.
     */
    private void addMovementExtraItems(Inventory inv) {
        inv.setItem(27, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));
        inv.setItem(28, createCheckItem("movement", "elytrafly", "Elytra", Material.ELYTRA));
        inv.setItem(29, createCheckItem("movement", "guimove", "GuiMove", Material.BOOK));
        inv.setItem(30, createCheckItem("movement", "boatfly", "BoatFly", Material.OAK_BOAT));
        inv.setItem(31, createCheckItem("movement", "entityspeed", "EntitySpeed", Material.SADDLE));
        inv.setItem(32, createCheckItem("movement", "parkour", "Parkour", Material.IRON_BOOTS));
        inv.setItem(33, createCheckItem("movement", "slippy", "Slippy", Material.ICE));
        inv.setItem(34, createCheckItem("movement", "xray", "X-Ray", Material.DIAMOND_ORE));
        inv.setItem(35, createItem(Material.PURPLE_STAINED_GLASS_PANE, 0, "§5┃ Extra Checks", ""));

        inv.setItem(36, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
        inv.setItem(37, createCheckItem("movement", "anchor", "Anchor", Material.ANVIL));
        inv.setItem(38, createCheckItem("movement", "safewalk", "SafeWalk", Material.GLOWSTONE_DUST));
        // The config id "blatantmove" is shown under the shorter display name Blatant.
        inv.setItem(39, createCheckItem("movement", "blatantmove", "Blatant", Material.BARRIER));
        inv.setItem(40, createCheckItem("movement", "nofall", "NoFall", Material.IRON_HELMET));
        inv.setItem(41, createCheckItem("movement", "phase", "Phase", Material.OBSIDIAN));
        inv.setItem(42, createCheckItem("movement", "strafe", "Strafe", Material.LEATHER_CHESTPLATE));
        // Scaffold is read under "movement" here; openBlockChecksGUI reads the same pair at its
        // slot 10.
        inv.setItem(43, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(44, createItem(Material.MAGENTA_STAINED_GLASS_PANE, 0, "§d┃ Misc Checks", ""));
    }

    /**
     * Four-row menu listing block-related checks; three of its items come from other categories.
     * Returns without a message when unauthorized.
     */
    public void openBlockChecksGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 36, "§b§lNovaAC §8- §fBlock Checks");
        for (int i = 0; i < 36; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(0, createItem(Material.BRICKS, 0, "§6§l★ BLOCK CHECKS",
                "§7Scaffold, BlockReach, Impossible..."));
        for (int i = 1; i < 8; i++)
            inv.setItem(i, createItem(Material.ORANGE_STAINED_GLASS_PANE, 0, "§6┃ Block Checks", ""));
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Block Checks", ""));
        // Uses the "movement" category, the same pair as the Scaffold item in openMovementGUI, so
        // both menus display the same state.
        inv.setItem(10, createCheckItem("movement", "scaffold", "Scaffold", Material.SCAFFOLDING));
        inv.setItem(11, createCheckItem("block", "blockreach", "BlockReach", Material.STICK));
        inv.setItem(12, createCheckItem("block", "towerbuild", "TowerBuild", Material.SANDSTONE));
        inv.setItem(13, createCheckItem("block", "impossibleplace", "ImpossiblePlace", Material.BEDROCK));
        inv.setItem(14, createCheckItem("block", "interact", "Interact", Material.OAK_DOOR));
        inv.setItem(15, createCheckItem("block", "nuker", "Nuker", Material.TNT));
        // FastPlace and FastBreak are read under "combat", matching the combat menu's misc row
        // rather than the "block" category used by slots 11 to 15.
        inv.setItem(16, createCheckItem("combat", "fastplace", "FastPlace", Material.GRASS_BLOCK));
        inv.setItem(17, createCheckItem("combat", "fastbreak", "FastBreak", Material.DIAMOND_PICKAXE));
        // Back arrow at 31, bottom middle of the four rows; slots 18 to 35 apart from it stay
        // gray.
        inv.setItem(31, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    /**
     * Shows only the target's ping and client type at the top and a close barrier at 49; the rest
     * of the six rows is gray filler. Returns without a message when unauthorized.
     */
    public void openPlayerInspectGUI(Player player, Player target) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fInspect: " + target.getName());
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, "§f§l" + target.getName(),
                "§7Ping: " + plugin.getData(target).getPing() + "ms",
                "§7Client: " + plugin.getData(target).getClientType()));
        inv.setItem(49, createItem(Material.BARRIER, 0, "§c§lClose", ""));
        player.openInventory(inv);
    }

    public void openSoundConfigGUI(Player player) {
        // Three-row menu with a title item at 4 and the sound toggle at 13, whose single lore line
        // is chosen from the config manager's alert-sound flag.
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fAlert Sound");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(4, createItem(Material.NOTE_BLOCK, 0, "§b§lAlert Sound Config"));
        inv.setItem(13, createItem(Material.BELL, 0, "§e§lToggle Alert Sounds",
                plugin.getConfigManager().isAlertSoundEnabled() ? "§7Status: §aEnabled" : "§7Status: §cDisabled"));
        player.openInventory(inv);
    }

    /**
     * Shows one head per online player in slots 0 to 44, with session and history violation
     * totals, ping and client type in the lore, and a back barrier at 49.
     */
    public void openPlayerListGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fPlayer List");
        // i is the next head slot, kept separate from the filler loop counter j so it starts at 0
        // for the player loop.
        int i = 0;
        for (int j = 0; j < 54; j++)
            inv.setItem(j, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        // The loop stops after 45 heads, keeping the bottom row free; any online players past the
        // 45th are not shown.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (i >= 45)
                break;
            PlayerData data = plugin.getData(p);
            // When getData returns null the lore falls back to client "Vanilla", 0 violations, 0
            // history and 0 ping.
            String clientType = data != null ? data.getClientType() : "Vanilla";
            int violations = data != null ? data.getViolationCount() : 0;
            // History is the sum of all per-check history counts; for example entries of 3 and 2
            // give a total of 5.
            int history = data != null ? data.getCheckHistory().values().stream().mapToInt(Integer::intValue)
                    .sum() : 0;

            List<String> lore = new ArrayList<>();
            lore.add("§7Session VL: §e" + violations);
            lore.add("§7History Total: §c" + history);
            lore.add("§7Ping: §b" + (data != null ? data.getPing() : 0) + "ms");
            lore.add("§7Client: §8(§7" + clientType + "§8)");
            lore.add("");
            lore.add("§eLeft-Click: §fInspect (inv/EC/effects)");
            lore.add("§bRight-Click: §fSpectate");

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = skull.getItemMeta();
            // A player-head stack normally has SkullMeta, which lets the head show the player's
            // skin through setOwningPlayer; the name and lore are set on that same meta.
            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                skullMeta.setDisplayName("§f" + p.getName());
                skullMeta.setLore(lore);
                skullMeta.setOwningPlayer(p);
                skull.setItemMeta(skullMeta);
            } else {
                // Without SkullMeta the head is built through createItem from the same name and
                // lore, so only the skin is lost.
                skull = createItem(Material.PLAYER_HEAD, 0, "§f" + p.getName(), lore.toArray(new String[0]));
            }
            // Post-increment places this head in slot i and moves the next player to the following
            // slot.
            inv.setItem(i++, skull);
        }
        inv.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    public void openCommandLogsGUI(Player player, int page) {
        // Shows stored command log lines, newest first, 45 per page, one paper item per line; the
        // page is clamped the same way as in openReplaysGUI.
        List<String> cmdLogs = plugin.getCommandLogs();
        if (page <= 0)
            page = 1;
        // For example 100 entries give ceil(100 / 45.0) = 3 pages; an empty list gives 0, raised
        // to 1 below so page 1 always opens.
        int maxPages = (int) Math.ceil(cmdLogs.size() / 45.0);
        if (maxPages == 0)
            maxPages = 1;
        if (page > maxPages)
            page = maxPages;

        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fCommand Logs §8| §7Pg " + page);
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Newest entries first
        int slot = 0;
        // Index of the newest entry for this page, counting back from the end of the list. With
        // 100 entries page 1 starts at 99 and page 3 starts at 99 - 90 = 9.
        int start = cmdLogs.size() - 1 - (page - 1) * 45;
        // Walks backwards to at most 45 entries: page 1 of 100 shows indices 99 down to 55, and
        // page 3 shows 9 down to 0, stopping at index 0 and leaving 10 items.
        for (int i = start; i >= Math.max(0, start - 44) && i < cmdLogs.size() && slot < 45; i--) {
            // The log line itself becomes the item's first lore line, followed by a blank spacer.
            inv.setItem(slot++, createItem(Material.PAPER, 0, "§eCommand Entry", cmdLogs.get(i), ""));
        }

        // Navigation appears only for existing pages: previous at 48 when past page 1, next at 50
        // when more pages follow.
        if (page > 1)
            inv.setItem(48, createItem(Material.PAPER, 0, "§aPrevious Page", ""));
        inv.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        if (page < maxPages)
            inv.setItem(50, createItem(Material.PAPER, 0, "§aNext Page", ""));

        player.openInventory(inv);
    }

    /**
     * Shows a copy of the target's ender chest in the upper slots of a 54-slot view, with the back
     * barrier at 49. Returns without a message when unauthorized.
     */
    public void openPlayerECGUI(Player player, Player target) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory targetInv = target.getEnderChest();
        Inventory inv = Bukkit.createInventory(null, 54,
                "§b§lNovaAC §8- §fPlayer Inspect §8- §5EC: " + target.getName());
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        // At most 27 slots are copied, the upper three rows of the view, so the copy stays clear
        // of the back barrier's row.
        for (int i = 0; i < Math.min(27, targetInv.getSize()); i++) {
            // Empty and air slots are skipped so the gray filler shows through where the ender
            // chest has nothing.
            if (targetInv.getItem(i) != null && targetInv.getItem(i).getType() != Material.AIR) {
                // Each stack is cloned, so the view holds its own copies rather than the stacks
                // inside the target's ender chest.
                inv.setItem(i, targetInv.getItem(i).clone());
            }
        }
        inv.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    /**
     * Three-row stats panel showing TPS, memory, packet engine state and online count, all read
     * once when the menu opens.
     */
    public void openSystemStatsGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fSystem Stats");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Without a TPS monitor the panel shows 20.0 instead of a measured value.
        double tps = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        Runtime rt = Runtime.getRuntime();
        // Used heap is allocated minus free memory, converted to whole megabytes by integer
        // division; for example 1,610,612,736 bytes shows 1536MB.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
        long max = rt.maxMemory() / 1024 / 1024;
        boolean pe = plugin.isUsingPacketEvents();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // TPS color: 19.0 and above is green, 17.0 up to 19.0 is yellow, and below 17.0 is red;
        // for example 18.5 is yellow and is printed as 18.50.
        inv.setItem(10, createItem(Material.CLOCK, 0, "§fServer TPS",
                "§7Current: " + (tps >= 19.0 ? "§a" : tps >= 17.0 ? "§e" : "§c") + String.format("%.2f", tps),
                "§7Healthy target: §a19.00+"));
        inv.setItem(12, createItem(Material.IRON_INGOT, 0, "§fMemory", "§7Used: §e" + used + "MB",
                "§7Max: §f" + max + "MB"));
        // The icon and both lore lines switch on the same packet-engine flag read once above, so
        // they always agree.
        inv.setItem(14, createItem(pe ? Material.ENDER_EYE : Material.BARRIER, 0, "§fPacket Engine",
                "§7PacketEvents: " + (pe ? "§aActive" : "§cInactive"),
                "§7Mode: " + (pe ? "§bPacket checks" : "§eBukkit checks")));
        // The count is the size of the online-player collection when the menu is built.
        inv.setItem(16, createItem(Material.PLAYER_HEAD, 0, "§fPlayers", "§7Online: §b" + onlinePlayers,
                "§7Tracked by NovaAC"));
        inv.setItem(22, createItem(Material.ARROW, 0, "§7Back", "§7Return to Server menu", "",
                "§eClick to go back"));
        player.openInventory(inv);
    }

    /**
     * Three-row panel with a back arrow at 22. Only the packet engine item at 15 depends on a
     * runtime value; the async engine and sampling items at 11 and 13 carry fixed text. Returns
     * without a message when unauthorized.
     */
    public void openEngineAdvancedGUI(Player player) {
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fEngine Advanced");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        boolean pe = plugin.isUsingPacketEvents();

        // Async Engine Status
        inv.setItem(11, createItem(Material.BLAZE_POWDER, 0, "§fAsync Engine",
                "§7Status: §a§lENABLED",
                "§7Processing: §bMulti-Threaded",
                "",
                "§7Runs detection on separate",
                "§7thread for performance",
                "",
                "§eClick to refresh"));

        // Sampling Rate
        inv.setItem(13, createItem(Material.COMPARATOR, 0, "§fSampling Rate",
                "§7Frequency: §e20Hz (1:1)",
                "§7Sync: §aLocked",
                "",
                "§7How often checks run",
                "§7per server tick",
                "",
                "§eClick to re-align"));

        // Packet Engine Status
        inv.setItem(15, createItem(pe ? Material.ENDER_EYE : Material.BARRIER, 0, "§b§lCORE: Packet Engine",
                "§7PacketEvents: " + (pe ? "§b§lFOUND" : "§c§lMISSING"),
                "§7Method: " + (pe ? "§dCross-Platform Layer" : "§eStandard Bukkit"),
                "",
                "§7Low-level packet inspection",
                "§7for advanced detection",
                "",
                "§fStatus: " + (pe ? "§aActive" : "§cInactive")));

        // Back
        inv.setItem(22,
                createItem(Material.ARROW, 0, "§7Back", "§7Return to System Stats", "", "§eClick to go back"));
        player.openInventory(inv);
    }

    // ========== MOVEMENT GUI PAGES ==========
    public void openMovementGUI2(Player player) {
        // Second movement page: returns without a message when unauthorized, then lays out a
        // packet-check row (slots 9 to 17) and an automation row (18 to 26), with navigation at 49
        // and 50.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fMovement Checks (2/2)");
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));
        inv.setItem(0, createItem(Material.DIAMOND_BOOTS, 0, "§b§l★ MOVEMENT PAGE 2",
                "§7Advanced & Packet checks"));
        for (int i = 1; i < 8; i++)
            inv.setItem(i, createItem(Material.BLUE_STAINED_GLASS_PANE, 0, "§9┃ Advanced", ""));

        // Row 1 - Packet checks
        inv.setItem(9, createItem(Material.CYAN_STAINED_GLASS_PANE, 0, "§3┃ Packet Checks", ""));
        // Row 1 mixes "movement" and "misc" categories; each item's category and id come from its
        // own call, so each looks up its own config entry. Slot 17 holds a check, so this row has
        // only a leading pane.
        inv.setItem(10, createCheckItem("movement", "groundspoof", "GroundSpoof", Material.DIRT));
        inv.setItem(11, createCheckItem("movement", "invalidsprint", "InvalidSprint", Material.LEATHER_BOOTS));
        inv.setItem(12, createCheckItem("movement", "blink", "Blink", Material.ENDER_PEARL));
        inv.setItem(13, createCheckItem("misc", "protocol", "Protocol", Material.BOOK));
        inv.setItem(14, createCheckItem("movement", "badpackets", "BadPackets", Material.PAPER));
        inv.setItem(15, createCheckItem("movement", "antidisabler", "AntiDisabler", Material.BARRIER));
        inv.setItem(16, createCheckItem("misc", "inventory", "Inventory", Material.CHEST));
        inv.setItem(17, createCheckItem("misc", "antireduceddebuginfo", "AntiReducedDebug", Material.COMPASS));

        // Row 2 - Automation
        inv.setItem(18, createItem(Material.GREEN_STAINED_GLASS_PANE, 0, "§a┃ Automation", ""));
        // Row 2 likewise starts with a pane at 18 and fills 19 to 26 with eight checks from the
        // "movement" and "misc" categories.
        inv.setItem(19, createCheckItem("movement", "autoshift", "AutoShift", Material.LEATHER_LEGGINGS));
        inv.setItem(20, createCheckItem("movement", "autojump", "AutoJump", Material.RABBIT_FOOT));
        inv.setItem(21, createCheckItem("movement", "bedleave", "BedLeave", Material.RED_BED));
        inv.setItem(22, createCheckItem("movement", "baritonepattern", "Baritone", Material.MAP));
        inv.setItem(23, createCheckItem("movement", "pathing", "Pathing", Material.COMPASS));
        inv.setItem(24, createCheckItem("movement", "noclip", "NoClip", Material.BARRIER));
        inv.setItem(25, createCheckItem("misc", "cinematic", "Cinematic", Material.SPYGLASS));
        inv.setItem(26, createCheckItem("misc", "macro", "Macro", Material.REDSTONE));

        // Navigation
        inv.setItem(49, createItem(Material.PAPER, 0, "« §bPrevious Page", "§7Return to page 1"));
        inv.setItem(50, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    // ========== ADVANCED SUB-GUIs ==========
    public void openAdvancedCombatSettingsGUI(Player player) {
        // Shows three combat tuning items whose current values are fixed text, with the back arrow
        // at 25 rather than the bottom middle. Returns without a message when unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fCombat Advanced");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(11, createItem(Material.DIAMOND_SWORD, 0, "§fReach Threshold", "§7Current: §e3.01", "",
                "§eClick to cycle"));
        inv.setItem(13, createItem(Material.GOLDEN_SWORD, 0, "§fRotation GCD", "§7Current: §eStandard", "",
                "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SHIELD, 0, "§fVelocity Reduction", "§7Current: §e6%", "",
                "§eClick to cycle"));
        inv.setItem(25, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    public void openAdvancedMovementSettingsGUI(Player player) {
        // Shows three movement tuning items whose current values are fixed text, with the back
        // arrow at 22. Returns without a message when unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 27, "§b§lNovaAC §8- §fMovement Advanced");
        for (int i = 0; i < 27; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(11, createItem(Material.REPEATER, 0, "§fPrediction Sensitivity", "§7Current: §eMedium", "",
                "§eClick to cycle"));
        inv.setItem(13, createItem(Material.IRON_BARS, 0, "§fLag Compensation", "§7Current: §aActive", "",
                "§eClick to cycle"));
        inv.setItem(15, createItem(Material.SLIME_BLOCK, 0, "§fBuffer Decay Speed", "§7Current: §b1.5x", "",
                "§eClick to cycle"));
        inv.setItem(22, createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    // ========== SERVER MENU ==========
    public void openServerSubGUI(Player player) {
        // Five-row server menu: navigation to anti-lag, stats and presets in row 1, three setting
        // displays in row 2, a reset-all item at 40 and a back arrow at 44. Returns without a
        // message when unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fServer & Optimization");
        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(11, createItem(Material.LAVA_BUCKET, 0, "§b§lAnti-Lag Manager",
                "§7Configure performance", "§7and optimization settings", "",
                "§7§fFeatures:",
                "§7- Dynamic limiter",
                "§7- Entity limits",
                "§7- Redstone throttle",
                "",
                "§eClick to manage"));

        inv.setItem(13, createItem(Material.CLOCK, 0, "§b§lSystem Stats",
                "§7View server performance", "§7and engine status", "",
                "§7§fShows:",
                "§7- TPS / Memory usage",
                "§7- Packet engine status",
                "§7- Active services",
                "",
                "§eClick to view"));

        inv.setItem(15, createItem(Material.BOOK, 0, "§b§lPreset Selection",
                "§7Choose anticheat preset", "§7and detection levels", "",
                "§7§fPresets:",
                "§7- Disabled / Alerts Only",
                "§7- Alerts + Kick + TP Back",
                "§7- Alerts + Kick (Strict)",
                "",
                "§eClick to select"));

        // ===== CONFIGURABLE SETTINGS =====

        // Rollback System
        inv.setItem(20, createItem(Material.REPEATER, 0, "§fRollback System",
                "§7Status: " + (plugin.isRollbackEnabled() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Automatically cancels cheat actions",
                "§7and restores player state",
                "",
                "§eClick to toggle"));

        // Reads alerts_frequency from the plugin's main config with a default of 5 when the key is
        // absent.
        inv.setItem(22, createItem(Material.BELL, 0, "§fAlert Cooldown",
                "§7Cooldown: §e" + plugin.getConfig().getInt("alerts_frequency", 5) + " checks",
                "",
                "§7Minimum checks between alerts",
                "§7to prevent spam",
                "",
                "§eLeft-Click: §a+1",
                "§eRight-Click: §c-1"));

        // Uses the same punishment.reset_time key and default of 600 as openPunishmentGUI, so both
        // menus show one shared value.
        inv.setItem(24, createItem(Material.REDSTONE, 0, "§fViolation Reset Time",
                "§7Current: §e" + plugin.getConfig().getInt("punishment.reset_time", 600) + " seconds",
                "",
                "§7Time until player violations reset",
                "§7after inactivity",
                "",
                "§eLeft-Click: §a+30s",
                "§eRight-Click: §c-30s"));

        // Data Management
        inv.setItem(40, createItem(Material.BARRIER, 0, "§c§lReset All Data",
                "§7§c⚠ DANGER ⚠", "",
                "§7Shift-click to reset",
                "§7all player violation data",
                "§7and buffers globally",
                "",
                "§eShift-Click to reset"));

        // Back
        inv.setItem(44, createItem(Material.ARROW, 0, "§7Back", "§7Return to main menu", "",
                "§eClick to go back"));

        player.openInventory(inv);
    }

    // ========== ANTI-LAG GUI ==========
    public void openAntiLagGUI(Player player) {
        // Five-row menu with six anti-lag flags read from the anti-lag processor at 11, 15, 20,
        // 22, 24 and 31, the clear-lag item at 13 with fixed text, and the back arrow at 40.
        // Returns without a message when unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fAnti-Lag Manager");
        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // Dynamic Limiter
        inv.setItem(11, createItem(Material.REPEATER, 0, "§fDynamic Limiter",
                "§7Status: " + (plugin.getAntiLagProcessor().isDynamicLimiter() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Automatically reduces check",
                "§7intensity during lag spikes",
                "",
                "§eClick to toggle"));

        // Clear Lag
        inv.setItem(13, createItem(Material.WATER_BUCKET, 0, "§fClear Lag",
                "§7Immediate lag cleanup",
                "§7Removes ground items",
                "§7and excess entities",
                "",
                "§eClick to clear now"));

        // Auto-Chunk Clear
        inv.setItem(15, createItem(Material.FIRE_CHARGE, 0, "§fAuto-Clear Anomaly",
                "§7Status: "
                        + (plugin.getAntiLagProcessor().isAutoChunkClear() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Auto-clears laggy chunks",
                "§7when TPS drops below threshold",
                "",
                "§eClick to toggle"));

        // Redstone Limiter
        inv.setItem(20, createItem(Material.REDSTONE, 0, "§fRedstone Limiter",
                "§7Status: "
                        + (plugin.getAntiLagProcessor().isRedstoneLimiter() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Limits redstone updates",
                "§7per tick to prevent lag",
                "",
                "§eClick to toggle"));

        // Entity Limiter
        inv.setItem(22, createItem(Material.EGG, 0, "§fEntity Limiter",
                "§7Status: "
                        + (plugin.getAntiLagProcessor().isEntityLimiter() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Caps entity count per chunk",
                "§7to prevent entity lag",
                "",
                "§eClick to toggle"));

        // Explosion Limiter
        inv.setItem(24, createItem(Material.TNT, 0, "§fExplosion Limiter",
                "§7Status: "
                        + (plugin.getAntiLagProcessor().isExplosionLimiter() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Reduces explosion particle",
                "§7effects and chain reactions",
                "",
                "§eClick to toggle"));

        // Hopper Throttling
        inv.setItem(31, createItem(Material.HOPPER, 0, "§fHopper Throttling",
                "§7Status: "
                        + (plugin.getAntiLagProcessor().isHopperThrottling() ? "§aEnabled" : "§cDisabled"),
                "",
                "§7Slows hopper transfers",
                "§7during high server load",
                "",
                "§eClick to toggle"));

        // Back
        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", "§7Return to Server menu", "",
                "§eClick to go back"));

        player.openInventory(inv);
    }

    // ========== WARN LOG DETAIL GUI ==========
    public void openWarnLogDetailGUI(Player player, PlayerData data) {
        // Shows the player's name and total violations from the given PlayerData at slot 4 and a
        // back barrier at 49; the name comes from data.getPlayer(). Returns without a message when
        // unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 54, "§b§lNovaAC §8- §fWarn Log Details");
        for (int i = 0; i < 54; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        inv.setItem(4, createItem(Material.PLAYER_HEAD, 0, "§f§l" + data.getPlayer().getName(),
                "§7Total Violations: §e" + data.getViolationCount(), "§7Session: §bActive"));

        inv.setItem(49, createItem(Material.BARRIER, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    // ========== CHECK ITEM WITH THRESHOLD ==========
    private ItemStack createCheckItem(String category, String check, String name, Material material) {
        // Enabled state and threshold come from the plugin's own check lookups, not from the
        // config manager used by getStatusText, so the two kinds of menu read their values through
        // different methods.
        boolean enabled = plugin.isCheckEnabled(category, check);
        // The threshold arrives as a string and is printed as given, with no formatting or
        // rounding.
        String threshold = plugin.getCheckThreshold(category, check);

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§f" + name);
        // Every check item gets the same five lore lines: enabled mark, threshold, a blank spacer
        // and the two click hints.
        List<String> lore = new ArrayList<>();
        lore.add("§7Enabled: " + (enabled ? "§a✔" : "§c✖"));
        lore.add("§7Threshold: §e" + threshold);
        lore.add("");
        lore.add("§eLeft-Click: §fToggle");
        lore.add("§eRight-Click: §fCycle threshold");
        meta.setLore(lore);
        // Tag the item so click handlers can identify the check
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "check_category"),
                PersistentDataType.STRING, category);
        // Both keys are namespaced by the plugin, and the stored strings are exactly the category
        // and check passed in; code reading them must build the same key names.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "check_id"),
                PersistentDataType.STRING, check);
        // The meta, including the persistent data tags, reaches the stack only once it is written
        // back here.
        item.setItemMeta(meta);
        return item;
    }

    // ========== PUNISHMENT GUI ==========
    public void openPunishmentGUI(Player player) {
        // Shows the punishment mode, the auto-punishment toggle, the trigger VL and the reset time
        // from the main config, with the back arrow at 40. Returns without a message when
        // unauthorized.
        if (!plugin.isAuthorized(player))
            return;
        Inventory inv = Bukkit.createInventory(null, 45, "§b§lNovaAC §8- §fPunishment");
        for (int i = 0; i < 45; i++)
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        // The mode defaults to "KICK"; the comparisons below use equals, so they are
        // case-sensitive and a value such as "kick" marks all three modes unselected.
        String type = plugin.getConfig().getString("punishment.type", "KICK");

        inv.setItem(11, createItem(Material.IRON_BOOTS, 0, "§fMode: §b§lKICK",
                "§7Current: " + (type.equals("KICK") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));

        // The item labelled TEMPBAN is marked selected when the stored type is "BAN".
        inv.setItem(13, createItem(Material.IRON_AXE, 0, "§fMode: §c§lTEMPBAN",
                "§7Current: " + (type.equals("BAN") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));

        inv.setItem(15, createItem(Material.COMMAND_BLOCK, 0, "§fMode: §6§lCOMMAND",
                "§7Current: " + (type.equals("COMMAND") ? "§aSELECTED" : "§cUNSELECTED"),
                "§eClick to set"));

        // Punishment Enabled Toggle
        boolean punishEnabled = plugin.getConfig().getBoolean("punishment.enabled", false);
        // The icon, title and second lore line all follow the same punishment.enabled flag, which
        // defaults to false, so a config without the key shows DISABLED with a redstone icon.
        inv.setItem(20, createItem(punishEnabled ? Material.EMERALD : Material.REDSTONE, 0,
                "§fAuto-Punishment: " + (punishEnabled ? "§a§lENABLED" : "§c§lDISABLED"),
                "§7Toggle automatic punishment",
                punishEnabled ? "§7Players get punished at VL threshold" : "§7Only alerts, no punishment",
                "§eClick to toggle"));

        // Trigger Punish VL (editable)
        int triggerVL = plugin.getConfig().getInt("punishment.vl_trigger", 5);
        // Shows punishment.vl_trigger, 5 when absent, in the item title itself rather than in the
        // lore.
        inv.setItem(24, createItem(Material.NAME_TAG, 0, "§fTrigger VL: §e§l" + triggerVL,
                "§7Threshold for auto-penalty",
                "§bLeft-Click: §a+1",
                "§bRight-Click: §c-1"));

        // Reset Time (editable)
        int resetTime = plugin.getConfig().getInt("punishment.reset_time", 600);
        // Shows punishment.reset_time in seconds, 600 when absent; the server menu reads the same
        // key.
        inv.setItem(22, createItem(Material.CLOCK, 0, "§fViolation Reset Time",
                "§7Current: §e§l" + resetTime + "s",
                "§7Time until player VLs reset after inactivity",
                "§bLeft-Click: §a+30s",
                "§bRight-Click: §c-30s"));

        inv.setItem(40, createItem(Material.ARROW, 0, "§7Back", ""));
        // Opens the punishment menu; the click hints in the lore describe actions handled outside
        // this method.
        player.openInventory(inv);
    }
}
