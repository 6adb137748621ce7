/*
 * Watches block breaks in survival for ore-finding patterns that suggest seeing through stone.
 * Every break is logged in PlayerData and in a three-minute per-player map of mined block keys.
 * Ores not listed as placed by the same player are then classified (enclosed on all six sides,
 * rare, depth fit, vein size, new vein, open cave nearby) and tallied in that player's
 * MiningStats. Breaks in open caves only decay the score; the rest run seven heuristics, each
 * adding to the Xray or XrayVeinPath violation and flagging, then reducing it, past its own
 * threshold. The three per-player maps are emptied on quit.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class XrayCheck extends Check implements Listener {

    private final Main plugin;
    /**
     * Ores whose breaks are scored; every other block is only logged.
     */
    private static final EnumSet<Material> ORES = EnumSet.of(
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE,
            Material.ANCIENT_DEBRIS
    );
    /**
     * Diamond, emerald and ancient debris: the ores that count as rare, have their placements
     * tracked, and get vein analysis and the burst check.
     */
    private static final EnumSet<Material> RARE_ORES = EnumSet.of(
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.ANCIENT_DEBRIS
    );
    /**
     * Per-player MiningStats, created on a player's first scored ore.
     */
    private final Map<UUID, MiningStats> playerStats = new ConcurrentHashMap<>();
    /**
     * Per player, a map from block key to the time the player placed a rare ore or broke any
     * block; the two maps are pruned at 15 and 3 minutes, when next read or written.
     */
    private final Map<UUID, Map<String, Long>> placedBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> minedBlocks = new ConcurrentHashMap<>();

    public XrayCheck(Main plugin) { this.plugin = plugin; }
    @Override public String getCheckName() { return "Xray"; }
    @Override public String getDescription() { return "block"; }

    /**
     * MONITOR priority with ignoreCancelled means this sees only placements that no other handler
     * cancelled, after those handlers ran.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckingActive()) return;
        Material type = event.getBlock().getType();
        if (!RARE_ORES.contains(type)) return;
        Map<String, Long> map = placedBlocks.computeIfAbsent(event.getPlayer().getUniqueId(), u -> new ConcurrentHashMap<>());
        map.put(blockKey(event.getBlock().getLocation()), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("block", "xray")) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        Block block = event.getBlock();
        Material type = block.getType();
        boolean isOre = ORES.contains(type);
        // Every survival break is logged before the ore test, so the mined-key map also covers
        // stone dug around ores and isHiddenArea can tell tunnels from caves.
        data.recordBlockChange(block.getLocation(), Material.AIR, false, false, false);
        recordMined(player, block.getLocation());
        if (!isOre) {
            data.recordBlockBreak(type, false);
            return;
        }

        // Rare ores this player placed within 15 minutes are skipped, so placing and re-mining
        // them scores nothing.
        if (wasPlacedRecently(player, block.getLocation())) return;
        MiningStats stats = playerStats.computeIfAbsent(player.getUniqueId(), u -> new MiningStats());
        boolean isSurrounded = isSurrounded(block);
        boolean isRare = RARE_ORES.contains(type);
        int depthFit = getDepthFit(type, block.getY());
        // Vein size and the new-vein test need a flood fill, so they run only for rare ores; other
        // ores count as a vein of 1.
        int veinSize = isRare ? countVeinSize(block) : 1;
        boolean newVein = isRare && isNewVein(stats, block.getLocation(), type);
        boolean hiddenArea = isHiddenArea(player, block.getLocation());

        stats.total++;
        if (isSurrounded) stats.hidden++;
        if (isRare) stats.rare++;
        if (newVein) stats.veins++;
        if (depthFit > 0) stats.matched++;
        stats.broken++;

        data.recordBlockBreak(type, isSurrounded);
        data.setLookDirection(block.getLocation().add(0.5, 0.5, 0.5).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize());
        // An exposed ore beside open natural space is treated as cave mining: the score decays,
        // and from the fourth such break in a row it decays further; none of the checks below run.
        if (hiddenArea && !isSurrounded) {
            data.decayViolation("Xray", 0.55);
            stats.streak++;
            if (stats.streak >= 4) data.decayViolation("Xray", 0.85);
            return;
        }
        // Any other ore ends the cave streak. All checks then run in this order, so a later
        // threshold sees violation added by an earlier check in the same break.
        stats.streak = 0;
        checkHiddenRatio(player, data, stats, isSurrounded, event);
        checkDepthPerfect(player, data, stats, event);
        checkDarkMining(player, data, isSurrounded, block, event);
        checkPreciseLook(player, data, isSurrounded, block, event);
        checkPathing(player, data, stats, block.getLocation(), isSurrounded, event);
        checkRareBurst(player, data, type, event);
        checkVeinPath(player, data, stats, isRare, isSurrounded, hiddenArea, veinSize, block.getLocation(), event);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) { clearPlayer(event.getPlayer()); }

    /**
     * Fires only on an enclosed ore once 6 ores are counted. Example: 7 enclosed of 9 gives 0.78,
     * which with a mined ratio above 0.05 adds 1.4; any failed condition decays 0.08 instead.
     */
    private void checkHiddenRatio(Player player, PlayerData data, MiningStats stats, boolean isSurrounded, BlockBreakEvent event) {
        if (!isSurrounded || stats.total < 6) return;
        double ratio = (double) stats.hidden / stats.total;
        double mined = data.getMinedRatio();
        if (ratio <= 0.72 || mined <= 0.05) { data.decayViolation("Xray", 0.08); return; }
        data.addViolation("Xray", 1.4);
        if (data.getViolation("Xray") <= 6.0) return;
        plugin.handleFlag(player, "Xray", String.format("hidden-ore-ratio (hidden=%.2f total=%d mined=%.2f)", ratio, stats.total, mined), event);
        data.reduceViolation("Xray", 2.5);
    }

    private void checkDepthPerfect(Player player, PlayerData data, MiningStats stats, BlockBreakEvent event) {
        // Needs 8 ores, over 88% of them in their usual height band per getDepthFit, and at least
        // 4 rare ones; for example, 9 matches out of 10 is 0.90 and passes.
        if (stats.broken < 8) return;
        double match = (double) stats.matched / stats.broken;
        if (match <= 0.88 || stats.rare < 4) return;
        data.addViolation("Xray", 0.8);
        if (data.getViolation("Xray") <= 8.0) return;
        plugin.handleFlag(player, "Xray", String.format("depth-perfect (match=%.2f rare=%d)", match, stats.rare), event);
        data.reduceViolation("Xray", 3.0);
    }

    private void checkDarkMining(Player player, PlayerData data, boolean isSurrounded, Block block, BlockBreakEvent event) {
        if (!isSurrounded || player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) return;
        // Only an enclosed ore mined at light level 0 at the eyes counts, never with night vision.
        if (player.getEyeLocation().getBlock().getLightLevel() != 0) return;
        data.addViolation("Xray", 0.9);
        if (data.getViolation("Xray") <= 5.0) return;
        plugin.handleFlag(player, "Xray", "mining-in-darkness", event);
        data.reduceViolation("Xray", 2.0);
    }

    private void checkPreciseLook(Player player, PlayerData data, boolean isSurrounded, Block block, BlockBreakEvent event) {
        if (!isSurrounded) return;
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        Vector to = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize();
        // The dot product of the look direction and the unit vector to the block centre is 1 when
        // aimed dead centre; every enclosed break records it, whether or not it goes on to score.
        double dot = look.dot(to);
        data.recordLookDot(dot);

        // Scores only when this break is above 0.985 and, among at least 8 stored dots, at least 6
        // exceed 0.982.
        if (dot <= 0.985 || data.getLookDots().size() < 8) return;
        long precise = data.getLookDots().stream().filter(value -> value > 0.982).count();
        if (precise < 6) return;
        data.addViolation("Xray", 1.0);
        if (data.getViolation("Xray") <= 7.0) return;
        plugin.handleFlag(player, "Xray", String.format("precise-look (dot=%.3f count=%d)", dot, precise), event);
        data.reduceViolation("Xray", 3.0);
    }

    private void checkPathing(Player player, PlayerData data, MiningStats stats, Location loc, boolean isSurrounded, BlockBreakEvent event) {
        // Exposed ores still move the reference point, so the next gap is measured from them, but
        // no distance is recorded for them.
        if (!isSurrounded) {
            stats.lastLocation = loc.clone();
            return;
        }

        if (stats.lastLocation == null) {
            stats.lastLocation = loc.clone();
            return;
        }

        double distance = stats.lastLocation.distance(loc);
        stats.distances.addLast(distance);
        while (stats.distances.size() > 10) stats.distances.pollFirst();

        // Needs 5 of the last 10 gaps. A mean above 10 with population variance below 6 means
        // evenly spaced long hops between enclosed ores; for example, gaps of 11, 12, 11, 13 and
        // 12 give mean 11.8 and variance 0.56.
        if (stats.distances.size() >= 5) {
            double avg = 0, v = 0;
            for (double d : stats.distances) avg += d;
            avg /= stats.distances.size();
            for (double d : stats.distances) v += (d - avg) * (d - avg);
            v /= stats.distances.size();

            if (avg > 10.0 && v < 6.0) {
                data.addViolation("Xray", 1.1);
                if (data.getViolation("Xray") > 7.5) {
                    plugin.handleFlag(player, "Xray", String.format("pathing-to-hidden-ores (avg=%.1f var=%.2f)", avg, v), event);
                    data.reduceViolation("Xray", 3.0);
                }
            }
        }
        stats.lastLocation = loc.clone();
    }

    private void checkRareBurst(Player player, PlayerData data, Material type, BlockBreakEvent event) {
        // Only the three RARE_ORES materials qualify, and the check then needs at least 10 entries
        // in the five-minute window of PlayerData.
        if (type != Material.DIAMOND_ORE && type != Material.DEEPSLATE_DIAMOND_ORE &&
                type != Material.EMERALD_ORE && type != Material.DEEPSLATE_EMERALD_ORE &&
                type != Material.ANCIENT_DEBRIS) return;

        int recent = data.countInWindow(5 * 60_000L);
        if (recent < 10) return;

        data.addViolation("Xray", 1.3);
        if (data.getViolation("Xray") <= 8.5) return;

        plugin.handleFlag(player, "Xray", String.format("rare-ore-burst (%d in 5m)", recent), event);
        data.reduceViolation("Xray", 3.5);
    }

    /**
     * An air, liquid or passable block on any of the six faces means the ore was exposed; all six
     * neighbours must be none of these for it to count as enclosed.
     */
    private boolean isSurrounded(Block block) {
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block relative = block.getRelative(face);
            if (relative.getType() == Material.AIR || relative.isLiquid() || relative.isPassable()) return false;
        }
        return true;
    }

    // 1 if the ore lies in its usual height band, 0 if not, -1 for unknown materials
    private int getDepthFit(Material type, int y) {
        // Tests run in order on the material name, so deepslate variants match their base ore and
        // NETHER_GOLD_ORE skips the gold band to reach the nether band. Every ORES member matches
        // one test, so ores get 0 or 1; for example, DEEPSLATE_DIAMOND_ORE gives 1 at y -50 and 0
        // at y 12.
        String name = type.name();
        if (name.contains("DIAMOND")) return y <= -40 ? 1 : 0;
        if (name.contains("ANCIENT_DEBRIS")) return y >= 8 && y <= 22 ? 1 : 0;
        if (name.contains("EMERALD")) return y >= -16 && y <= 96 ? 1 : 0;
        if (name.contains("REDSTONE")) return y <= -20 ? 1 : 0;
        if (name.contains("LAPIS")) return y >= -32 && y <= 32 ? 1 : 0;
        if (name.contains("GOLD") && !name.contains("NETHER_GOLD")) return y >= -64 && y <= 32 ? 1 : 0;
        if (name.contains("IRON")) return y >= -64 && y <= 80 ? 1 : 0;
        if (name.contains("COAL")) return y >= 0 ? 1 : 0;
        if (name.contains("COPPER")) return y >= -16 && y <= 112 ? 1 : 0;
        if (name.contains("QUARTZ") || name.contains("NETHER_GOLD")) return y >= 10 && y <= 120 ? 1 : 0;
        return -1;
    }

    @Override public void runCheck(Player player, PlayerData data, Object context) { }

    /**
     * Called on quit to drop this player's stats and block-key maps.
     */
    public void clearPlayer(Player player) {
        playerStats.remove(player.getUniqueId());
        placedBlocks.remove(player.getUniqueId());
        minedBlocks.remove(player.getUniqueId());
    }

    private boolean wasPlacedRecently(Player player, Location location) {
        Map<String, Long> map = placedBlocks.get(player.getUniqueId());
        if (map == null) return false;
        long now = System.currentTimeMillis();
        // Placements older than 15 minutes are pruned on each lookup, before the key is tested.
        map.entrySet().removeIf(entry -> now - entry.getValue() > 15 * 60_000L);
        return map.containsKey(blockKey(location));
    }

    private void recordMined(Player player, Location location) {
        Map<String, Long> map = minedBlocks.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        map.put(blockKey(location), now);
        // Entries older than 3 minutes are pruned after each insert, keeping the map to recent
        // digging.
        map.entrySet().removeIf(entry -> now - entry.getValue() > 3 * 60_000L);
    }

    /**
     * Scans the 5x5x5 cube (125 blocks) around the ore. Air counts only if the player did not mine
     * that spot in the last 3 minutes, so self-dug tunnels don't look like caves; open space means
     * 14 or more such air blocks or 6 or more liquid blocks.
     */
    private boolean isHiddenArea(Player player, Location location) {
        int air = 0;
        int liquid = 0;
        Map<String, Long> mined = minedBlocks.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Location loc = location.clone().add(x, y, z);
                    Material type = loc.getBlock().getType();
                    if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
                        String key = blockKey(loc);
                        if (mined == null || !mined.containsKey(key) || now - mined.get(key) > 3 * 60_000L) air++;
                    } else if (loc.getBlock().isLiquid()) {
                        liquid++;
                    }
                }
            }
        }
        return air >= 14 || liquid >= 6;
    }

    private boolean isNewVein(MiningStats stats, Location location, Material type) {
        // If the ore's block no longer matches its type, the flood fill is empty, so the ore's own
        // key is used as its vein.
        Set<String> vein = findVein(location, type, 3);
        if (vein.isEmpty()) vein.add(blockKey(location));
        // Any overlap with the remembered vein means the same vein: its keys are merged in and it
        // is not new; otherwise the memory is replaced by this vein. Mining three blocks of one
        // diamond cluster counts as one vein.
        for (String key : vein) {
            if (stats.recentKeys.contains(key)) {
                stats.recentKeys.addAll(vein);
                return false;
            }
        }
        stats.recentKeys.clear();
        stats.recentKeys.addAll(vein);
        return true;
    }

    private int countVeinSize(Block block) {
        return findVein(block.getLocation(), block.getType(), 3).size();
    }

    /**
     * Breadth-first fill over all 26 neighbours. It keeps same-type blocks in the same world whose
     * squared distance from the centre is at most radius squared, so with radius 3 an offset of
     * (2,2,1) is kept and (2,2,2) is not. It stops after 64 blocks, and the result set rejects
     * duplicates.
     */
    private Set<String> findVein(Location center, Material type, int radius) {
        Set<String> result = new HashSet<>();
        Queue<Location> queue = new ArrayDeque<>();
        queue.add(center.clone());
        while (!queue.isEmpty() && result.size() < 64) {
            Location loc = queue.poll();
            if (loc == null || loc.getWorld() == null || !loc.getWorld().equals(center.getWorld())) continue;
            if (loc.distanceSquared(center) > radius * radius) continue;
            if (loc.getBlock().getType() != type) continue;
            String key = blockKey(loc);
            if (!result.add(key)) continue;
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;
                        queue.add(loc.clone().add(x, y, z));
                    }
                }
            }
        }
        return result;
    }

    private void checkVeinPath(Player player, PlayerData data, MiningStats stats, boolean isRare,
                               boolean isSurrounded, boolean hiddenArea, int veinSize, Location location, BlockBreakEvent event) {
        // Only rare ores outside open caves count; exposed ores, or fewer than 3 distinct veins,
        // decay the separate XrayVeinPath score and move the reference point.
        if (!isRare || hiddenArea) return;
        if (!isSurrounded || stats.veins < 3) {
            data.decayViolation("XrayVeinPath", 0.12);
            stats.lastVeinLocation = location.clone();
            return;
        }

        // Weight starts at 0.7, adds 0.35 for a vein of 1 or 2 blocks, and adds 0.85 when the last
        // gaps between rare ores (at least 3, at most 8) average over 7 with two or more over 8.
        // The maximum of 1.9 crosses 6.0 on the fourth such break if nothing decays the score in
        // between.
        double weight = 0.7;
        if (veinSize <= 2) weight += 0.35;
        if (stats.lastVeinLocation != null) {
            double distance = stats.lastVeinLocation.distance(location);
            stats.veinDistances.addLast(distance);
            while (stats.veinDistances.size() > 8) stats.veinDistances.removeFirst();
            if (stats.veinDistances.size() >= 3) {
                double avg = stats.veinDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                long far = stats.veinDistances.stream().filter(value -> value > 8.0).count();
                if (avg > 7.0 && far >= 2) weight += 0.85;
            }
        }

        data.addViolation("XrayVeinPath", weight);
        // The flag is reported under Xray, while its score lives in XrayVeinPath, apart from the
        // other checks.
        if (data.getViolation("XrayVeinPath") > 6.0) {
            plugin.handleFlag(player, "Xray", String.format("rare-vein-path (veins=%d size=%d natural=%b)", stats.veins, veinSize, hiddenArea), event);
            data.reduceViolation("XrayVeinPath", 2.5);
        }
        stats.lastVeinLocation = location.clone();
    }

    /**
     * World name and block coordinates joined by colons, used as the key for the placed and mined
     * maps and for vein sets; the location must have a world.
     */
    private String blockKey(Location location) {
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }
}
