/*
 * Scores right-clicks on blocks the player could not plausibly reach. onPlayerInteract skips
 * disabled checks, bypass permission, and exempt, bypassing or teleporting players. It then runs
 * two independent tests on the clicked block. The first catches barrier, structure void, light or
 * air blocks clicked from more than 5.5 blocks away. The second catches full solid blocks whose
 * upper neighbour has no solid support beneath it and no clear sampled line from the player. Both
 * tests feed the shared "GhostHand" level in PlayerData, each with its own add, report threshold
 * and reduction. A per-UUID InteractionRecord map keeps the latest click and is emptied when the
 * player quits.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GhostHandCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, InteractionRecord> recordsByPlayer;

    public GhostHandCheck(Main plugin) {
        this.plugin = plugin;
        this.recordsByPlayer = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled("block", "ghosthand")) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null || data.isExempt() || data.isBypassing() || data.isTeleporting()) return;

        UUID uuid = player.getUniqueId();
        // The record is created before the null-block return, so even skipped clicks leave an
        // entry until the player quits.
        InteractionRecord record = recordsByPlayer.computeIfAbsent(uuid, K -> new InteractionRecord());
        Location interactLoc = event.getClickedBlock() != null ? event.getClickedBlock().getLocation() : null;
        Location playerLoc = player.getLocation();
        if (interactLoc == null) return;

        org.bukkit.Material type = event.getClickedBlock().getType();
        org.bukkit.Material itemType = player.getInventory().getItemInMainHand().getType();

        // 1. Invisible Block Reach (Barrier, Structure Void)
        if (isInvisibleBlock(type) || type == org.bukkit.Material.AIR) {
            // Measured from the player's feet position to the block's lower corner, because
            // Block.getLocation gives whole-number block coordinates.
            double dist = playerLoc.distance(interactLoc);
            if (dist > 5.5) {
                data.addFlagLevel("GhostHand", 2.0);
                data.recordAnomaly("ghost-hand", 2.0, System.currentTimeMillis());
                if (data.getFlagLevel("GhostHand") > 8.0) {
                    plugin.handleFlag(player, "GhostHand", String.format("distant-interaction dist=%.2f block=%s", dist, type.name()), event);
                    data.reduceFlagLevel("GhostHand", 4.0);
                }
            }
        }

        // 2. Through Blocks (Interaction while a block is in between)
        if (isFullSolid(type) && !isFluidOrIgnitionItem(itemType)) {
            // Look at the spot above the clicked block
            org.bukkit.Location top = interactLoc.clone().add(0, 1, 0);
            // Both conditions must hold. isSupported finds no solid material in the nine samples
            // 0.1 below the spot, and isPathClear hits a non-glass solid on the straight line from
            // the player's feet to that spot.
            if (!isSupported(top) && !isPathClear(playerLoc, top)) {
                data.addFlagLevel("GhostHand", 1.5);
                if (data.getFlagLevel("GhostHand") > 6.0) {
                    plugin.handleFlag(player, "GhostHand", String.format("through-solid block=%s", type.name()), event);
                    data.reduceFlagLevel("GhostHand", 3.0);
                }
            }
        }

        // Record the interaction
        record.setLastTime(System.currentTimeMillis());
        // The record is updated even when neither test fires, so it always reflects the latest
        // right-click on a block.
        record.setMaterial(type);
    }

    private boolean isInvisibleBlock(org.bukkit.Material type) {
        String name = type.name();
        // Exact match for LIGHT, so visible materials whose names merely contain LIGHT don't count.
        return name.contains("BARRIER") || name.contains("STRUCTURE_VOID") || name.equals("LIGHT");
    }

    private boolean isFullSolid(org.bukkit.Material type) {
        // Requires both solid and occluding, then drops any name containing GLASS, FENCE, WALL,
        // BARS or NETHER_BRICK, so those blocks never reach the through-block test.
        return type.isSolid() && type.isOccluding() && !type.name().contains("GLASS") && !type.name().contains("FENCE") && !type.name().contains("WALL") && !type.name().contains("BARS") && !type.name().contains("NETHER_BRICK");
    }

    private boolean isFluidOrIgnitionItem(org.bukkit.Material type) {
        String name = type.name();
        // A held item whose name matches any of these substrings, for example any bucket, turns
        // off the through-block test for that click.
        return name.contains("FIRE_CHARGE") || name.contains("FLINT_AND_STEEL") || name.contains("LAVA_BUCKET") || 
               name.contains("WATER_BUCKET") || name.contains("BUCKET") || name.contains("SPONGE") || name.contains("END_CRYSTAL");
    }

    private boolean isSupported(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Sample a 3x3 grid 0.1 blocks below the location
        for (double xOff = -0.3; xOff <= 0.3; xOff += 0.3) {
            for (double zOff = -0.3; zOff <= 0.3; zOff += 0.3) {
                Location check = loc.clone().add(xOff, -0.1, zOff);
                org.bukkit.Material mat = BlockMaterialCache.getInstance().getMaterial(check);
                if (mat.isSolid()) return true;
            }
        }
        return false;
    }

    private boolean isPathClear(Location start, Location end) {
        // Locations in different worlds count as blocked rather than clear.
        if (start.getWorld() != end.getWorld()) return false;
        double distance = start.distance(end);
        // Truncation sets the sample count: a 4.3-block line gives 21 steps and 22 points, both
        // ends included. Glass never blocks.
        int steps = (int) (distance * 5); // 5 steps per block
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = start.getX() + (end.getX() - start.getX()) * t;
            double y = start.getY() + (end.getY() - start.getY()) * t;
            double z = start.getZ() + (end.getZ() - start.getZ()) * t;
            Location check = new Location(start.getWorld(), x, y, z);
            org.bukkit.Material mat = BlockMaterialCache.getInstance().getMaterial(check);
            if (mat.isSolid() && !mat.name().contains("GLASS")) return false;
        }
        return true;
    }

    /**
     * A null UUID is ignored; otherwise the player's record is dropped, and a later click creates
     * a fresh one.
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
