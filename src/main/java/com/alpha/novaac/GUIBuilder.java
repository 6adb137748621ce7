/*
 * Builds and opens a 54-slot chest menu that lists punishment records read from the plugin's bans
 * configuration, with one icon per record key. Each record's name, time, checks, type and attempt
 * count are shown on an item whose material and color follow the type. The record key is also
 * written into the item's persistent data under "unban_target". The configuration is only read
 * here, never changed.
 */
package com.alpha.novaac;

import java.util.Date;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class GUIBuilder {

    private final Main plugin;

    public GUIBuilder(Main plugin) {
        this.plugin = plugin;
    }

    public void openBansGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, plugin.getBansTitle());
        // Every slot first gets a blank gray pane as filler, so slots without an entry still show
        // something; entries and the back arrow then overwrite their own slots.
        for (int i = 0; i < 54; i++)
            inv.setItem(i, plugin.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, " ", ""));

        int slot = 0;
        if (plugin.getBansConfig().contains("bans")) {
            for (String uuid : plugin.getBansConfig().getConfigurationSection("bans").getKeys(false)) {
                // Only slots 0 to 44 take entries, so at most 45 records appear, and the bottom
                // row stays free for controls such as the back arrow at 49.
                if (slot >= 45) break;
                String name = plugin.getBansConfig().getString("bans." + uuid + ".name", "Unknown");
                long time = plugin.getBansConfig().getLong("bans." + uuid + ".time", 0);
                String checks = plugin.getBansConfig().getString("bans." + uuid + ".checks", "None");
                String type = plugin.getBansConfig().getString("bans." + uuid + ".type", "KICK");
                int punishments = plugin.getBansConfig().getInt("bans." + uuid + ".punishments", 1);
                Material icon = Material.PLAYER_HEAD;
                String color = "§e";
                // The type picks the icon and color: BAN gives a red barrier, COMMAND a gold
                // command block, and any other value, including the KICK default, a yellow player
                // head.
                if (type.equals("BAN")) { icon = Material.BARRIER; color = "§c"; }
                else if (type.equals("COMMAND")) { icon = Material.COMMAND_BLOCK; color = "§6"; }
                ItemStack item = plugin.createItem(icon, 0, color + name,
                    "§7Type: " + color + type,
                    "§7Date: §e" + new Date(time).toString(),
                    "§7Top Checks: §c" + checks,
                    "§7Attempts: §b" + punishments);
                applyMetaData(item, uuid);
                inv.setItem(slot++, item);
            }
        }
        inv.setItem(49, plugin.createItem(Material.ARROW, 0, "§7Back", ""));
        player.openInventory(inv);
    }

    private void applyMetaData(ItemStack item, String uuid) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;
            if (meta instanceof SkullMeta) {
                // A key that is not a valid UUID makes UUID.fromString throw; that is swallowed
                // here, so the head has no owner but the tag below is still written.
                try { ((SkullMeta) meta).setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuid))); }
                catch (Exception ignored) {}
            }
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "unban_target"), PersistentDataType.STRING, uuid);
            item.setItemMeta(meta);
        } catch (Exception ignored) {}
    }

}
