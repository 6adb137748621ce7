/*
 * Checks left and right clicks on blocks by survival players with three tests: a line-of-sight
 * walk from the eye to the clicked face, a reach test comparing the distance to the nearest point
 * of the block's box against a tolerance that grows with ping, speed, velocity and sneaking, and a
 * test of whether the look ray meets the block's box. Counters for each player sit in an
 * InteractState kept in a map keyed by UUID. A suspect click raises the counter for its test, and
 * only repeated suspect clicks lead to plugin.handleFlag. The reach and miss counters also drop by
 * one on clicks that do not count as suspect. The through-solid counter drops only after it flags.
 */
package com.alpha.novaac;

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
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * BlockInteractCheck - Block interaction cheat detection
 * 
 * <p>This check detects multiple block interaction exploits including:
 * <ul>
 *   <li><b>Reach</b> - Interacting with blocks beyond normal reach distance</li>
 *   <li><b>Through Walls</b> - Interacting with blocks behind solid obstacles</li>
 *   <li><b>Ray Miss</b> - Clicking a block the player's look direction does not hit</li>
 * </ul>
 * 
 * <p>Uses distance calculations, line-of-sight checks, ping-adjusted tolerances,
 * and BoundingBox ray-tracing.
 */
public class BlockInteractCheck implements Listener {
    private final Main plugin;
    /**
     * Holds one InteractState per player. It is created on that player's first click that passes
     * the early exemptions, and it stays until forgetPlayer removes it.
     */
    private final Map<UUID, InteractState> interactStates = new ConcurrentHashMap<>();
    /**
     * This is measured from the eye to the nearest point of the block's box. The handler adds at
     * most 0.99 of tolerance, plus a 0.45 margin before a click counts, so the widest limit is
     * 6.24.
     */
    private static final double MAX_REACH = 4.8;

    public BlockInteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "interact")) return;
        Player p = event.getPlayer();

        // Only survival players are checked. Clicks in any other game mode return at once.
        if (p.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(p);
        if (data == null) return;

        // Skip players in vehicles
        if (p.getVehicle() != null) return;
        if (data.isTeleporting()) return;
        // These clicks return before recordInteract and before any per-player state is touched.
        if (data.getMillisSinceLastAction() < 1000) return;

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Block clickedBlock = event.getClickedBlock();
        BlockFace face = event.getBlockFace();
        // Both values are needed. The face selects the interact point and is part of the
        // same-target key.
        if (clickedBlock == null || face == null) return;

        long now = System.currentTimeMillis();
        // This is recorded before the distance and ping exemptions below, so clicks those exempt
        // are still recorded.
        data.recordInteract(now);

        InteractState state = interactStates.computeIfAbsent(p.getUniqueId(), k -> new InteractState());
        Location eye = p.getEyeLocation();
        // This is the center of the clicked face. For example, a block at (10,64,5) clicked on
        // NORTH (modZ -1) gives (10.5,64.5,5.0).
        Location targetPoint = getInteractPoint(clickedBlock, face);
        // This is the distance to the nearest point of the block's box after expanding it by 0.03,
        // not the distance to the block's center.
        double dist = distanceToBlock(eye, clickedBlock);
        
        // Exempt when extremely close
        if (dist < 1.5) return;

        // Clicks over 8 blocks away skip every test and lower the reach and miss counters instead,
        // so a click this far can never cause a flag.
        if (dist > 8.0) {
            state.decReachViolation();
            state.decMiss();
            return;
        }

        int ping = data.getPingEstimate();
        // When ping is over 300, the remaining tests are skipped and no counter changes.
        if (ping > 300) return;

        // Read this before recordBlock overwrites the stored target. It is true when the same
        // block, face and world were clicked less than 250 ms ago. Such repeat clicks skip the
        // through-solid and ray-miss counting.
        boolean sameTarget = state.isSameBlock(clickedBlock, face, now);
        state.recordBlock(clickedBlock, face, now);

        // Line-of-sight verification
        if (!hasClearLineOfSight(p, clickedBlock, targetPoint)) {
            // A blocked ray is not enough on its own. The neighbour on the clicked face must also
            // be a solid obstacle for the click to count.
            Block obstructing = clickedBlock.getRelative(face);
            if (!sameTarget && isSolidObstacle(obstructing)) {
                state.incThroughSolid();
                // On the fifth suspect click the check flags and then decrements, which leaves the
                // counter at 4, so every further suspect click flags again.
                if (state.getThroughSolid() >= 5) {
                    plugin.handleFlag(p, "GhostHand", 
                        String.format("interact-through-solid (block=%s, face=%s)", 
                            clickedBlock.getType(), obstructing.getType()), null);
                    state.decThroughSolid();
                }
            }
        }

        // Reach verification with ping, speed, velocity and sneak tolerance
        double base = MAX_REACH;
        // Worked example: ping 200, sneaking, speed at or below 50 and no recent velocity give
        // base = 4.8 + 0.15 + 0.12 = 5.07, and a click counts only when dist > 5.52.
        if (ping > 150) base += 0.15;
        if (ping > 250) base += 0.15;
        if (data.getRecentSpeed() > 50.0) base += 0.12;
        if (data.hasRecentVelocity()) base += 0.45;
        if (p.isSneaking()) base += 0.12;

        // The excess is measured from base, not from base + 0.45, so the flag message shows the
        // full excess over the tolerance.
        double overflow = dist - base;
        if (dist > base + 0.45) {
            state.incReachViolation();
            // At 6 the check flags and then decrements to 5, so each further violation flags again
            // until normal clicks bring the counter down.
            if (state.getReachViolations() >= 6) {
                plugin.handleFlag(p, "InteractReach", 
                    String.format("block-reach (distance=%.2f, max=%.2f, excess=%.3f)", 
                        dist, base, overflow), null);
                state.decReachViolation();
            }
        } else {
            // Every click inside the tolerance lowers the counter by one. Reaching 6 therefore
            // needs violations to outnumber normal clicks.
            state.decReachViolation();
        }

        // Ray-miss check, skipped for vertical faces, complex shapes and nearby containers
        boolean isVerticalFace = (face == BlockFace.UP || face == BlockFace.DOWN);
        boolean complexBlock = isComplexBlock(clickedBlock.getType());
        // Container blocks are exempt from the ray-miss test only within 4.9 blocks.
        boolean tileEntity = isContainerBlock(clickedBlock.getType()) && dist <= 4.9;

        // Because of short-circuit evaluation, the ray trace runs only for side-face clicks on
        // blocks that are not complex and are not repeats of the last target.
        if (!sameTarget && !isVerticalFace && !complexBlock && !isRayHittingBlock(p, clickedBlock, dist) && !tileEntity) {
            // A miss counts only beyond 3.35 blocks, with no recent velocity, and with recent
            // speed under 70.
            if (dist > 3.35 && !data.hasRecentVelocity() && data.getRecentSpeed() < 70.0) {
                state.incMiss();
                // Below five misses the handler returns here and skips the decMiss below. From the
                // fifth miss on it flags and falls through to decMiss, which leaves the counter at
                // 4, so the next miss flags again.
                if (state.getMisses() < 5) return;
                plugin.handleFlag(p, "GhostHand", 
                    String.format("ray-miss (block=%s face=%s)", 
                        clickedBlock.getType(), face), null);
            }
        }
        // Every click that does not return early reaches this line and lowers the miss counter by
        // one.
        state.decMiss();
    }

    /**
     * Line-of-sight check from player eye to the clicked face of the block.
     */
    private boolean hasClearLineOfSight(Player player, Block target, Location targetCenter) {
        Location eye = player.getEyeLocation();
        // The direction points from the eye toward the face center passed in. It is not the
        // player's look direction.
        Vector direction = targetCenter.toVector().subtract(eye.toVector()).normalize();
        double maxDistance = eye.distance(targetCenter);

        try {
            // The walk covers ceil(distance) blocks. For example, a distance of 4.2 walks up to 5
            // blocks from the eye.
            BlockIterator iterator = new BlockIterator(player.getWorld(), eye.toVector(), direction, 0.0, (int) Math.ceil(maxDistance));
            while (iterator.hasNext()) {
                Block current = iterator.next();
                // We reached our target
                if (current.equals(target)) return true;
                
                // If we hit a solid block that isn't ours, line of sight is blocked
                if (current.getType().isSolid()) {
                    // Solid materials in the passable list, such as glass, slabs and doors, do not
                    // block the walk. Only other solid blocks return false.
                    if (isPassableMaterial(current.getType())) continue;
                    return false;
                }
            }
        } catch (IllegalStateException e) {
            // BlockIterator failed - assume clear
            return true;
        }
        
        // Target not found in trajectory
        return true;
    }

    /**
     * Checks if the player's look vector hits the slightly expanded bounding box of the block.
     */
    private boolean isRayHittingBlock(Player player, Block block, double distance) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        // The 0.03 expansion matches distanceToBlock, so a ray that grazes an edge still counts as
        // a hit.
        BoundingBox expanded = block.getBoundingBox().expand(0.03);
        // The trace length is dist + 0.25, capped at 6 blocks. A hit farther along the ray than
        // that counts as a miss.
        return expanded.rayTrace(eye.toVector(), direction, Math.min(6.0, distance + 0.25)) != null;
    }

    private Location getInteractPoint(Block block, BlockFace face) {
        Location blockCenter = block.getLocation().add(0.5, 0.5, 0.5);
        if (face == null) return blockCenter;
        // This moves half a block along the face normal from the center, so the point lands on the
        // face itself.
        return blockCenter.add(face.getModX() * 0.5, face.getModY() * 0.5, face.getModZ() * 0.5);
    }

    private double distanceToBlock(Location eye, Block block) {
        BoundingBox box = block.getBoundingBox().expand(0.03);
        Vector eyeVec = eye.toVector();
        // Clamping each coordinate into the box gives the nearest point of the box, and an eye
        // inside the box gives 0. For example, an eye at (0.5,65.6,0.5) and a box from
        // (2.97,63.97,-0.03) to (4.03,65.03,1.03) give nearest point (2.97,65.03,0.5) and a
        // distance of about 2.53.
        double x = clamp(eyeVec.getX(), box.getMinX(), box.getMaxX());
        double y = clamp(eyeVec.getY(), box.getMinY(), box.getMaxY());
        double z = clamp(eyeVec.getZ(), box.getMinZ(), box.getMaxZ());
        return eyeVec.distance(new Vector(x, y, z));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * This returns true only for a material that is not passable, whose name contains none of the
     * listed substrings, and that is both solid and occluding. A null block gives false.
     */
    private boolean isSolidObstacle(Block block) {
        if (block == null) return false;
        if (isPassableMaterial(block.getType())) return false;
        String name = block.getType().name();
        return !name.contains("PRESSURE_PLATE") &&
               !name.contains("BUTTON") &&
               !name.contains("TRIPWIRE") &&
               !name.contains("RAIL") &&
               !name.contains("CARPET") &&
               !name.contains("SNOW") &&
               !name.contains("TORCH") &&
               !name.contains("LEVER") &&
               !name.contains("PLATE") &&
               block.getType().isSolid() &&
               block.getType().isOccluding();
    }

    private boolean isPassableMaterial(Material type) {
        // Name substrings match broadly, so "DOOR" also matches trapdoors and "GLASS" matches
        // panes. GRASS_BLOCK is excluded from the GRASS rule by name.
        if (type == Material.AIR ||
            type == Material.WATER ||
            type == Material.LAVA ||
            type == Material.GLASS ||
            type.name().contains("GLASS") ||
            type.name().contains("FENCE") ||
            type.name().contains("SLAB") ||
            type.name().contains("LEAVES") ||
            type.name().contains("TRAPDOOR") ||
            type.name().contains("DOOR") ||
            (type.name().contains("GRASS") && type != Material.GRASS_BLOCK) ||
            type.name().contains("TALL_GRASS") ||
            type == Material.FERN ||
            type == Material.LARGE_FERN ||
            type.name().contains("FLOWER") ||
            type.name().contains("SAPLING") ||
            type == Material.SNOW ||
            type.name().contains("CARPET") ||
            type.name().contains("SIGN") ||
            type.name().contains("PRESSURE_PLATE") ||
            type.name().contains("BUTTON") ||
            type.name().contains("TRIPWIRE") ||
            type.name().contains("RAIL") ||
            type.name().contains("TORCH") ||
            type.name().contains("LEVER") ||
            type.name().contains("BANNER") ||
            type.name().contains("HEAD") ||
            type.name().contains("SKULL"))
            return true;
        
        return false;
    }

    private boolean isComplexBlock(Material type) {
        String name = type.name();
        // Matches are by name substring, so "WALL" also matches any material whose name contains
        // WALL. Matched types skip the ray-miss test.
        return name.contains("STAIRS") ||
               name.contains("SLAB") ||
               name.contains("TRAPDOOR") ||
               name.contains("DOOR") ||
               name.contains("FENCE") ||
               name.contains("WALL") ||
               name.contains("PANE") ||
               name.contains("BED") ||
               name.contains("CHEST") ||
               name.contains("SHULKER_BOX") ||
               name.contains("CAULDRON") ||
               name.contains("LECTERN") ||
               name.contains("ANVIL");
    }

    private boolean isContainerBlock(Material type) {
        String name = type.name();
        // Matched types within 4.9 blocks are exempt from the ray-miss test.
        return name.contains("SHULKER_BOX") ||
               name.contains("CHEST") ||
               name.contains("BARREL") ||
               name.contains("FURNACE") ||
               name.contains("DISPENSER") ||
               name.contains("DROPPER") ||
               name.contains("HOPPER");
    }

    public void forgetPlayer(UUID playerId) {
        // This drops the player's counters and last-target record. The next checked click starts
        // with a new InteractState.
        interactStates.remove(playerId);
    }
}
