/*
 * Flags hotbar switches to a suitable mining tool made almost at once after the previous switch
 * while the player is breaking a block or has just done so. The target block is the block at the
 * from-location held in PlayerData, and suitability is judged by matching the tool name's suffix
 * against substrings of the block's material name. A qualifying switch within 50 ms adds 1.2
 * points, the player is flagged above 8 and 3 points are removed, and any other switch decays the
 * level.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

public class AutoToolCheck
implements Listener {
    private static final long TOOL_SWITCH_WINDOW_MS = 50L;
    private final Main plugin;

    public AutoToolCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        if (!this.plugin.isCheckEnabled("combat", "autotool")) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) {
            return;
        }
        PlayerData data = this.plugin.getPlayerData(player);
        if (data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastTool = data.getLastToolTime();
        if (lastTool > 0L) {
            long diff = now - lastTool;
            // Breaking counts as recent for 450 ms after the last recorded break.
            boolean recentlyBreaking = data.isBreaking() || now - data.getLastBreakTime() < 450L;
            ItemStack itemAfter = player.getInventory().getItem(event.getNewSlot());
            Material targetBlock = this.getTargetBlockType(data);
            boolean isToolSwitch = this.isEffectiveTool(itemAfter, targetBlock);
            // Example: from 0, seven qualifying switches reach 8.4, which flags and leaves 5.4;
            // three more reach 9.0 and flag again.
            if (diff < TOOL_SWITCH_WINDOW_MS && recentlyBreaking && isToolSwitch) {
                data.addVl("AutoTool", 1.2);
                data.recordAction("auto-tool", 1.2, now);
                if (data.getVl("AutoTool") > 8.0) {
                    this.plugin.handleFlag(player, "AutoTool", "instant mining-tool switch (" + diff + "ms)", event);
                    data.reduceVl("AutoTool", 3.0);
                }
            } else {
                // The decay amount is 0.2 while breaking and 0.8 otherwise.
                double baseline = recentlyBreaking ? 0.2 : 0.8;
                data.decayVl("AutoTool", baseline);
            }
        }
        // The time is updated on every switch, so diff measures the time from one switch to the
        // next, not from a break to a switch.
        data.setLastToolTime(now);
    }

    private Material getTargetBlockType(PlayerData data) {
        Location loc = data.getFromLocation();
        // A missing location or world, or any exception from the block lookup, yields AIR, and
        // isEffectiveTool treats AIR as no match.
        if (loc != null && loc.getWorld() != null) {
            try {
                return loc.getBlock().getType();
            }
            catch (Exception e) {
                return Material.AIR;
            }
        }
        return Material.AIR;
    }

    private boolean isEffectiveTool(ItemStack item, Material targetBlock) {
        if (item == null || item.getType() == Material.AIR || targetBlock == null || targetBlock == Material.AIR) {
            return false;
        }
        String tool = item.getType().name();
        String block = targetBlock.name();
        if (tool.endsWith("_PICKAXE")) {
            // Matching is by substring, so STONE also matches names such as STONE_BRICKS or
            // REDSTONE_ORE.
            return block.contains("STONE") || block.contains("ORE") || block.contains("DEEPSLATE") || block.contains("COBBLE") || block.contains("BRICK") || block.contains("CONCRETE") || block.contains("TERRACOTTA") || block.contains("NETHERRACK") || block.contains("BASALT") || block.contains("BLACKSTONE") || block.contains("OBSIDIAN") || block.contains("ANCIENT_DEBRIS");
        }
        // Pickaxes also end in "_AXE", but the pickaxe branch returns first, so they never reach
        // the axe list.
        if (tool.endsWith("_AXE")) {
            return block.contains("LOG") || block.contains("WOOD") || block.contains("PLANK") || block.contains("STEM") || block.contains("HYPHAE") || block.contains("FENCE") || block.contains("DOOR") || block.contains("TRAPDOOR") || block.contains("CHEST");
        }
        if (tool.endsWith("_SHOVEL")) {
            return block.contains("DIRT") || block.contains("GRASS_BLOCK") || block.contains("SAND") || block.contains("GRAVEL") || block.contains("CLAY") || block.contains("SNOW") || block.contains("SOUL_SAND") || block.contains("SOUL_SOIL") || block.contains("MUD");
        }
        if (tool.endsWith("_HOE")) {
            return block.contains("LEAVES") || block.contains("HAY") || block.contains("WART_BLOCK") || block.contains("SCULK") || block.contains("SPONGE");
        }
        // Any other item, swords included, counts as not suitable.
        return tool.equals("SHEARS") && (block.contains("WOOL") || block.contains("LEAVES") || block.contains("VINE") || block.contains("COBWEB"));
    }
}
