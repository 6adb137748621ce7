/*
 * Estimates the fastest legitimate block-breaking rate for each broken block and scores breaks
 * that arrive too quickly. onBlockBreak uses the same enable, permission and PlayerData exemptions
 * as the other block checks. It turns the gap since the player's previous break, kept in a
 * per-UUID BreakRecord, into breaks per second and compares that with getMaxBreakSpeed. The limit
 * combines a name-based hardness table, whether the held tool suits the block's mining tags, the
 * tool's tier, the Efficiency level, Haste and Mining Fatigue, and ping, and never falls below 6
 * per second. Too-fast breaks raise the "HardnessNuker" level and report past 8.0; other breaks
 * let it decay.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class HardnessNukerCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, BreakRecord> recordsByPlayer;
    private static final double MIN_BREAK_LIMIT = 6.0; // lowest allowed break-speed limit, blocks/sec

    public HardnessNukerCheck(Main plugin) {
        this.plugin = plugin;
        this.recordsByPlayer = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isCheckEnabled("block", "hardnessnuker")) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.isExempt() || data.isBypassing() || data.isTeleporting()) return;

        UUID uuid = player.getUniqueId();
        BreakRecord record = recordsByPlayer.computeIfAbsent(uuid, K -> new BreakRecord());

        Block block = event.getBlock();
        org.bukkit.Material type = block.getType();
        double hardness = getBlockHardness(type);
        long now = System.currentTimeMillis();
        long lastTime = record.getLastTime();
        // With no previous break the gap defaults to 1000 ms, which is a speed of 1.0 against a
        // limit of at least 6. The first break is therefore never flagged. A gap below zero gives
        // a speed of 0.
        long delay = lastTime > 0 ? now - lastTime : 1000;

        // Breaks per second from the gap to the previous break: a 100 ms gap gives 10.0. Two
        // breaks in the same millisecond count as a 1 ms gap.
        double speed = delay >= 0 ? 1000.0 / (double) Math.max(1L, delay) : 0.0;
        double maxSpeed = getMaxBreakSpeed(hardness, data, player, type);

        // Flag breaks faster than 1.5x the allowed speed
        if (speed > maxSpeed * 1.5 && delay < 500) {
            data.addFlagLevel("HardnessNuker", 1.5);
            data.recordAnomaly("fast-break-hardness", 1.5, now);
            if (data.getFlagLevel("HardnessNuker") > 8.0) {
                plugin.handleFlag(player, "HardnessNuker", String.format("speed=%.2f max=%.2f hardness=%.1f block=%s", speed, maxSpeed, hardness, type.name()), event);
                data.reduceFlagLevel("HardnessNuker", 4.0);
            }
        } else {
            data.decayFlagLevel("HardnessNuker", 0.3);
        }

        // Written after scoring, so every break, flagged or not, becomes the reference for the
        // next gap.
        record.setLastTime(now);
        record.setMaterial(type);
    }

    /**
     * The first matching substring wins, so the order of the tests matters: DEEPSLATE_DIAMOND_ORE
     * returns 6.0 through DIAMOND before DEEPSLATE is tested. Names that match nothing fall back
     * to 1.0.
     */
    private double getBlockHardness(org.bukkit.Material type) {
        String n = type.name();
        if (n.contains("BEDROCK")) return 3600.0;
        if (n.contains("OBSIDIAN")) return 50.0;
        if (n.contains("ANCIENT_DEBRIS")) return 30.0;
        if (n.contains("NETHERITE")) return 8.0;
        if (n.contains("DIAMOND") || n.contains("EMERALD")) return 6.0;
        if (n.contains("GOLD") || n.contains("IRON") || n.contains("LAPIS") || n.contains("REDSTONE") || n.contains("COAL") || n.contains("DEEPSLATE")) return 3.0;
        if (n.contains("STONE") || n.contains("COPPER") || n.contains("NETHER_BRICK") || n.contains("HARDENED") || n.contains("END_STONE") || n.contains("BLACKSTONE")) return 1.5;
        if (n.contains("COBBLESTONE")) return 1.0;
        if (n.contains("DIRT") || n.contains("GRASS") || n.contains("SAND") || n.contains("GRAVEL")) return 0.5;
        if (n.contains("WOOD") || n.contains("LOG") || n.contains("PLANKS")) return 1.0;
        if (n.contains("LEAVES") || n.contains("GLASS") || n.contains("ICE") || n.contains("SNOW") || n.contains("SCAFFOLD")) return 0.1;
        return 1.0;
    }

    private double getMaxBreakSpeed(double hardness, PlayerData data, Player player, org.bukkit.Material type) {
        // Guards the division below; the table itself never returns zero or less.
        if (hardness <= 0) return MIN_BREAK_LIMIT;
        
        ItemStack tool = player.getInventory().getItemInMainHand();
        boolean canHarvest = isToolEffective(tool, type);
        
        double multiplier = getToolMultiplier(tool, type);
        double efficiencyBonus = getEfficiencyBonus(tool);
        double hasteMultiplier = getHasteMultiplier(player);

        // Base = (ToolMultiplier + EfficiencyBonus) * HasteMultiplier
        double base = (multiplier + efficiencyBonus) * hasteMultiplier;
        
        // Speed = (base * 20) / hardness / divisor
        double divisor = canHarvest ? 30.0 : 90.0;
        // Worked example: an effective diamond pickaxe on stone with no enchantments or effects
        // gives base 8, and 8 * 20 / 1.5 / 30 is about 3.56, which the floor raises to 6.0. With
        // Efficiency V the bonus is 26, base 34, and the limit is about 15.1. An unsuitable tool
        // divides by 90, giving a limit three times lower before the floor.
        double legitSpeed = (base * 20.0) / hardness / divisor;
        
        // Extra room for high ping
        if (data.getPingEstimate() > 200) legitSpeed *= 1.2;

        return Math.max(MIN_BREAK_LIMIT, legitSpeed);
    }

    private double getToolMultiplier(ItemStack tool, org.bukkit.Material type) {
        if (tool == null || tool.getType() == Material.AIR) return 1.0;
        
        // Effectiveness check
        if (!isToolEffective(tool, type)) return 1.0; 

        // Identify tool type from material name
        String name = tool.getType().name();
        // Only reached for effective tools. Shears and swords return 15, then the first matching
        // material name decides, with netherite tested before diamond and golden before iron.
        if (name.equals("SHEARS")) return 15.0;
        if (name.endsWith("_SWORD")) return 15.0;
        if (name.contains("NETHERITE")) return 9.0;
        if (name.contains("DIAMOND")) return 8.0;
        if (name.contains("GOLDEN")) return 12.0;
        if (name.contains("IRON")) return 6.0;
        if (name.contains("STONE")) return 4.0;
        if (name.contains("WOODEN")) return 2.0;
        
        return 1.0;
    }

    private boolean isToolEffective(ItemStack tool, org.bukkit.Material type) {
        // Uses the server's block tags; a block in none of the four tags counts as effective for
        // any held item.
        boolean needsPickaxe = Tag.MINEABLE_PICKAXE.isTagged(type);
        boolean needsAxe = Tag.MINEABLE_AXE.isTagged(type);
        boolean needsShovel = Tag.MINEABLE_SHOVEL.isTagged(type);
        boolean needsHoe = Tag.MINEABLE_HOE.isTagged(type);

        if (!needsPickaxe && !needsAxe && !needsShovel && !needsHoe) return true; // Always effective

        if (tool == null || tool.getType() == Material.AIR) {
            return !needsPickaxe; // Bare hands only count as ineffective on pickaxe blocks
        }

        String name = tool.getType().name();
        if (name.equals("SHEARS")) {
            // Shears and swords are decided here, before the tag tests, so for example a sword is
            // ineffective on a pickaxe-tagged block.
            return Tag.LEAVES.isTagged(type) || Tag.WOOL.isTagged(type) || type == Material.COBWEB;
        }
        if (name.endsWith("_SWORD")) {
            return type == Material.COBWEB || type.name().startsWith("BAMBOO"); // Swords are effective on cobwebs/bamboo
        }

        // Tags are tried in this order, so a block carrying several tags only needs a tool for the
        // first one that matches.
        if (needsPickaxe) return name.endsWith("_PICKAXE");
        if (needsAxe) return name.endsWith("_AXE");
        if (needsShovel) return name.endsWith("_SHOVEL");
        if (needsHoe) return name.endsWith("_HOE");

        return true;
    }

    private double getEfficiencyBonus(ItemStack tool) {
        if (tool == null || tool.getType() == Material.AIR) return 0.0;
        int level = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        // The level squared plus one, for example Efficiency III gives 10 and Efficiency V gives
        // 26.
        return level > 0 ? (level * level + 1) : 0.0;
    }

    private double getHasteMultiplier(Player player) {
        double multiplier = 1.0;
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            // Haste adds 0.2 per level and Mining Fatigue multiplies by 0.8 per level: Haste II
            // (amplifier 1) gives 1.4, and adding Fatigue I (amplifier 0) brings it to 1.12.
            multiplier *= (1.0 + (0.2 * (haste.getAmplifier() + 1)));
        }
        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            multiplier *= Math.pow(0.8, fatigue.getAmplifier() + 1);
        }
        return Math.max(0.0, multiplier);
    }

    /**
     * A null UUID is ignored; otherwise the next break by that player starts again from the 1000
     * ms default gap.
     */
    public void clearPlayer(UUID uuid) {
        if (uuid == null) return;
        recordsByPlayer.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearPlayer(event.getPlayer().getUniqueId());
    }
}
