/*
 * Screens each main-hand survival click on a block for three signs of cheating: reach beyond 7.5
 * blocks from the eye to the block centre, a ray from the eye that meets an opaque block first,
 * and too many or too tightly bunched clicks. onPlayerInteract records each qualifying click in
 * the per-player InteractionHistory and in PlayerData before judging it. It then feeds separate
 * suspicion buffers, which call handleFlag only after passing a threshold. Histories live in a
 * concurrent map keyed by player UUID and are dropped only by removeHistory.
 */
package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class BlockInteractListener implements Listener {
    private final Main plugin;
    /**
     * One history per player UUID, created lazily on the first qualifying click and kept until
     * removeHistory removes it.
     */
    private final Map<UUID, InteractionHistory> interactionHistories = new ConcurrentHashMap<>();

    /**
     * A click counts against reach only beyond 7.5 blocks, which is this limit plus 1.5.
     */
    private static final double MAX_REACH_DISTANCE = 6.0;
    private static final long RAPID_WINDOW_MS = 500;
    private static final int MAX_INTERACTIONS_PER_WINDOW = 8;

    public BlockInteractListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Global and per-check switches come first, then game mode and exemptions, so non-survival
        // or exempt players never touch the history or the buffers.
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("block", "blockinteraction")) return;
        Player p = e.getPlayer();
        if (p.getGameMode() != GameMode.SURVIVAL) return;
        if (NovaACAPI.hasExemption(p, NovaACAPI.ExemptionType.BLOCK) ||
            NovaACAPI.hasExemption(p, NovaACAPI.ExemptionType.MOVEMENT) ||
            NovaACAPI.hasExemption(p, NovaACAPI.ExemptionType.ALL)) return;
        PlayerData data = plugin.getPlayerData(p);
        if (data != null && data.isBlockCheckExempt()) return;

        Action action = e.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;

        // Only the main-hand event is considered, so a click that fires once per hand is counted
        // once.
        if (e.getHand() == EquipmentSlot.OFF_HAND) return;

        Block block = e.getClickedBlock();
        if (block == null) return;
        if (data == null) return;

        InteractionHistory history = interactionHistories.computeIfAbsent(p.getUniqueId(), k -> new InteractionHistory());
        long now = System.currentTimeMillis();
        Location eye = p.getEyeLocation();
        // Distance is measured to the block centre, not to the clicked face. For example, an eye
        // 7.6 blocks from the centre exceeds 7.5 and raises the reach buffer, even though the near
        // face is about half a block closer.
        double distance = eye.distance(block.getLocation().clone().add(0.5, 0.5, 0.5));

        // The click is recorded before any test so that the rate and burst checks below include
        // it.
        history.addTimestamp(now);
        data.setLastBlockInteraction(now);

        if (distance > MAX_REACH_DISTANCE + 1.5) {
            data.increaseBuffer("BlockInteraction", 1.8);
            if (data.getBuffer("BlockInteraction") > 3.0) {
                plugin.handleFlag(p, "BlockInteraction", String.format("distance (%.2f > %.1f)", distance, MAX_REACH_DISTANCE), e);
                data.resetBuffer("BlockInteraction", 1.5);
            }
        } else {
            data.decreaseBuffer("BlockInteraction", 0.4);
        }

        // Line of sight for longer right-clicks, skipped after recent item use or during fast clicking
        boolean recentItemUse = data.isUsingItem() || (now - data.getLastItemUseTime()) < 2500 || (now - data.getLastItemInteractTime()) < 2500;
        // Four or more clicks in the last 500 ms, counting this one, is treated as fast clicking
        // and skips the sight test.
        boolean highCPS = history.countSince(now - RAPID_WINDOW_MS) >= 4;

        // The sight test runs only for right-clicks past 4.8 blocks on a steady connection (not
        // lagging, jitter under 50, ping under 220). Every other case lets the sight buffer decay.
        if (action == Action.RIGHT_CLICK_BLOCK && distance > 4.8 && !recentItemUse && !highCPS && !data.isLagging() && data.getLatencyJitter() < 50.0 && data.getPing() < 220) {
            boolean canSee = hasLineOfSight(p, block, e.getBlockFace());
            if (!canSee) {
                data.increaseBuffer("BlockInteractionLOS", 0.7);
                if (data.getBuffer("BlockInteractionLOS") > 6.0) {
                    plugin.handleFlag(p, "BlockInteraction", String.format("no-line-of-sight (dist=%.2f)", distance), e);
                    data.resetBuffer("BlockInteractionLOS", 2.0);
                }
            } else {
                data.decreaseBuffer("BlockInteractionLOS", 0.65);
            }
        } else {
            data.decreaseBuffer("BlockInteractionLOS", 0.65);
        }

        // Looking steeply down shortly after a block place raises the allowance
        double recentCount = history.countSince(now - RAPID_WINDOW_MS);
        boolean wasLookingUp = p.getLocation().getPitch() > 65 && (now - data.getLastBlockPlaceTime()) < 900;
        // A player may make 18 clicks per 500 ms window if pitch exceeds 65 within 900 ms of a
        // block place, and 13 otherwise.
        int allowedCps = wasLookingUp ? 18 : 13;
        if (recentCount > allowedCps) {
            data.increaseBuffer("BlockInteraction", 1.5);
            if (data.getBuffer("BlockInteraction") > 8.0) {
                plugin.handleFlag(p, "BlockInteraction", String.format("rapid-interactions (%.1f/%dms)", recentCount, RAPID_WINDOW_MS), e);
                data.resetBuffer("BlockInteraction", 4.0);
            }
        }

        // Burst of interactions landing in one 50ms tick; skipped shortly after a block place.
        boolean postPlaceForgiveness = (now - data.getLastBlockPlaceTime()) < 1200;
        // detectBurst scans the whole retained history. A hit flags at once with no buffer, and
        // the history is cleared so the same burst is not flagged again on the next click.
        if (!recentItemUse && !postPlaceForgiveness && !data.isLagging() && data.getLatencyJitter() < 50.0 && history.detectBurst(now)) {
            plugin.handleFlag(p, "BlockInteraction", "impossible-interaction-pattern", e);
            history.reset();
        }
    }

    /**
     * Returns false only when a ray from the eye toward the clicked face first hits an occluding,
     * non-passable block that is not the block itself, a neighbour of it, or the block under the
     * player's feet.
     */
    private boolean hasLineOfSight(Player p, Block b, org.bukkit.block.BlockFace clickedFace) {
        Location eyeLoc = p.getEyeLocation();
        // Compute intended block center, then nudge 0.49 toward the clicked face.
        Location blockCenter = b.getLocation().clone().add(0.5, 0.5, 0.5);
        if (clickedFace != null && clickedFace != org.bukkit.block.BlockFace.SELF) {
            // For example, the UP face (modY 1) moves the target to y+0.99, just inside the top
            // face, so the ray ends on the clicked block rather than passing its centre.
            blockCenter.add(clickedFace.getModX() * 0.49, clickedFace.getModY() * 0.49, clickedFace.getModZ() * 0.49);
        }
        // distSq is the straight-line distance to the nudged point; it is used both for the 4.5
        // short cut and as the ray length.
        double distSq = eyeLoc.distance(blockCenter);
        // Within 4.5 blocks — skip full ray trace
        if (distSq < 4.5) return true;

        org.bukkit.util.Vector dir = blockCenter.toVector().subtract(eyeLoc.toVector());
        // When the eye sits on the target point there is no direction to trace, so the block is
        // treated as visible.
        if (dir.lengthSquared() < 1e-6) return true;
        dir.normalize();

        // The ray reaches 0.15 past the target and ignores fluids, but it can still stop on
        // passable blocks; no hit at all counts as visible.
        org.bukkit.util.RayTraceResult result = p.getWorld().rayTraceBlocks(
                eyeLoc, dir, Math.max(0.5, distSq + 0.15),
                FluidCollisionMode.NEVER, false
        );

        if (result == null || result.getHitBlock() == null) return true;
        Block hit = result.getHitBlock();
        if (hit.equals(b)) return true;
        // Accept hits on block or adjacent block (rounding tolerance)
        if (hit.getX() == b.getX() && hit.getY() == b.getY() && hit.getZ() == b.getZ()) return true;
        // A hit one step away along a single axis (Manhattan distance 1) still counts, for example
        // the neighbour on the clicked face.
        if (Math.abs(hit.getX() - b.getX()) + Math.abs(hit.getY() - b.getY()) + Math.abs(hit.getZ() - b.getZ()) <= 1) return true;
        // A solid occluding block in the way blocks sight
        if (hit.getType().isOccluding() && !hit.isPassable()) {
            // The block below the player's feet still counts as visible.
            Block feetBlock = p.getLocation().clone().subtract(0,1,0).getBlock();
            // The block under the feet is excused even though it is solid and occluding.
            if (hit.equals(feetBlock)) return true;
            return false;
        }
        // Hits that are non-occluding or passable do not block sight.
        return true;
    }

    /**
     * The player's next qualifying click starts a fresh history.
     */
    public void removeHistory(UUID playerId) {
        interactionHistories.remove(playerId);
    }
}
