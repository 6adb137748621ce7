/*
 * Checks each survival player's block interaction for two things: clicking a block whose line of
 * sight is blocked by a solid block, and clicking from further away than the allowed reach. Each
 * interaction first passes a set of exemptions: plugin or check disabled, player riding, recently
 * teleported, clicking within 1.5 blocks, or ping above 300 ms. The line-of-sight walk and the
 * reach test then feed per-player counters in an InteractTracker, kept in a concurrent map by
 * UUID. Alerts go out once a counter reaches its threshold. cleanup drops a player's tracker.
 */
package com.alpha.novaac.checks.block;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.Vector;

public class InteractCheck implements Listener {

    private final Main plugin;
    /**
     * One tracker per player UUID, created on first interaction and removed only by cleanup.
     */
    private final Map<UUID, InteractTracker> trackers = new ConcurrentHashMap<>();

    private static final double MAX_BLOCK_REACH = 4.5;

    public InteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("misc", "interact")) return;

        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (player.getVehicle() != null) return;
        if (data.isTeleportExempt()) return;
        // Interactions within one second of a teleport are ignored, so a click from a position
        // that is about to be replaced is not judged.
        if (data.getTimeSinceTeleport() < 1000) return;

        Block clickedBlock = event.getClickedBlock();
        BlockFace blockFace = event.getBlockFace();

        if (clickedBlock == null || blockFace == null) return;

        Location eyeLoc = player.getEyeLocation();
        // Distance is measured from the eyes to the block's centre, so a block directly in front
        // at arm's length comes out at about 1 to 2 blocks.
        Location blockCenter = clickedBlock.getLocation().add(0.5, 0.5, 0.5);
        double distance = eyeLoc.distance(blockCenter);

        // Very close clicks are skipped by both tests, since almost nothing can lie between the
        // eyes and the block.
        if (distance < 1.5) return;

        int ping = data.getPing();
        if (ping > 300) return;

        InteractTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
            k -> new InteractTracker());

        // A ghost hit needs two things: the ray from the eyes is blocked, and the block on the
        // clicked face is itself solid and not passable. A click on a face that opens onto air
        // therefore never counts, even when the ray was blocked.
        if (!hasLineOfSight(player, clickedBlock)) {
            Block adjacentBlock = clickedBlock.getRelative(blockFace);
            if (adjacentBlock.getType().isSolid() && !isPassable(adjacentBlock.getType())) {
                tracker.recordGhostViolation();
                // The ghost counter goes down only here, after an alert, so once it reaches five,
                // each further ghost hit alerts again until the counter drops.
                if (tracker.getGhostViolations() >= 5) {
                    plugin.sendAlert(player, "GhostHand",
                        String.format("interact-through-solid (block=%s, face=%s)",
                            clickedBlock.getType(), adjacentBlock.getType()), null);
                    tracker.decayGhost();
                }
            }
        }

        // High-latency players get a little extra reach tolerance
        double maxAllowed = MAX_BLOCK_REACH + (ping > 150 ? 0.3 : 0) + (ping > 250 ? 0.3 : 0);

        // The extra half block is slack on top of the ping-scaled limit. At 200 ms ping the limit
        // is 4.5 + 0.3 = 4.8, so only distances above 5.3 count as violations.
        if (distance > maxAllowed + 0.5) {
            tracker.recordReachViolation();
            // The first violation returns early without decay, so a single stretched click never
            // alerts. A second violation before a clean interaction brings the counter to 2 and
            // alerts, then falls through to the decay below.
            if (tracker.getReachViolations() >= 2) {
                plugin.sendAlert(player, "InteractReach",
                    String.format("block-reach (distance=%.2f, max=%.2f)", distance, maxAllowed), null);
            } else {
                return;
            }
        }

        // Every interaction that reaches here lowers the reach counter by one. This covers clean
        // clicks and alerted ones, so each clean click cancels one earlier violation.
        tracker.decayReach();
    }

    /**
     * Walks the blocks from the eyes toward the target's centre and returns false only when a
     * solid, non-passable block is met before the target itself.
     */
    private boolean hasLineOfSight(Player player, Block target) {
        Location eyeLoc = player.getEyeLocation();
        Location targetLoc = target.getLocation().add(0.5, 0.5, 0.5);
        Vector direction = targetLoc.toVector().subtract(eyeLoc.toVector()).normalize();
        double distance = eyeLoc.distance(targetLoc);

        try {
            // The walk is capped at the eye-to-centre distance rounded up, so it never searches
            // past the target. Ending the walk without hitting the target counts as visible.
            BlockIterator iterator = new BlockIterator(
                player.getWorld(),
                eyeLoc.toVector(),
                direction,
                0,
                (int) Math.ceil(distance)
            );

            while (iterator.hasNext()) {
                Block block = iterator.next();
                if (block.equals(target)) return true;
                if (block.getType().isSolid() && !isPassable(block.getType())) {
                    return false;
                }
            }
        } catch (IllegalStateException e) {
            // A failed block walk counts as having line of sight, so an iteration error never adds
            // a ghost violation.
            return true;
        }

        return true;
    }

    // Materials that do not block line of sight for interaction
    private boolean isPassable(Material material) {
        // Matching works on substrings of the material name, so each pattern covers a whole family
        // of materials. For example, "GLASS" also covers panes and "DOOR" also covers trapdoors.
        // GRASS_BLOCK is the one grass-named material kept as blocking.
        return material == Material.AIR ||
            material == Material.WATER ||
            material == Material.LAVA ||
            material == Material.GLASS ||
            material.name().contains("GLASS") ||
            material.name().contains("FENCE") ||
            material.name().contains("SLAB") ||
            material.name().contains("LEAVES") ||
            material.name().contains("TRAPDOOR") ||
            material.name().contains("DOOR") ||
            (material.name().contains("GRASS") && material != Material.GRASS_BLOCK) ||
            material.name().contains("TALL_GRASS") ||
            material == Material.FERN ||
            material == Material.LARGE_FERN ||
            material.name().contains("FLOWER") ||
            material.name().contains("SAPLING") ||
            material == Material.SNOW ||
            material.name().contains("CARPET") ||
            material.name().contains("SIGN") ||
            material.name().contains("BANNER") ||
            material.name().contains("HEAD") ||
            material.name().contains("SKULL");
    }

    /**
     * Drops the player's interaction counters, so a returning player starts again from zero.
     */
    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }
}
