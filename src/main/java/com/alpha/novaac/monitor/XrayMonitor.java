/*
 * Scores survival players' ore breaks against several mining heuristics and raises alerts through
 * the plugin once a per-player buffer passes a threshold. Rare-ore placements are recorded per
 * player so that breaking an ore the player placed is skipped. Every break is remembered as
 * freshly dug air, which lets the cave test discount tunnels the player made. For ore breaks, a
 * per-player XraySession accumulates counts, hop distances and the last vein cluster, then seven
 * check methods run in a fixed order: five share the "Xray" buffer in PlayerData and the vein
 * check uses "XrayVeinPath". Quitting clears all three per-player maps.
 */
package com.alpha.novaac.monitor;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

public class XrayMonitor implements BaseCheck, Listener {

    /**
     * Any break of a type outside this set is only passed to PlayerData's mined-block record, and
     * the break handling ends there.
     */
    private static final EnumSet<Material> ORES = EnumSet.of(
        Material.DIAMOND_ORE,
        Material.DEEPSLATE_DIAMOND_ORE,
        Material.EMERALD_ORE,
        Material.DEEPSLATE_EMERALD_ORE,
        Material.GOLD_ORE,
        Material.DEEPSLATE_GOLD_ORE,
        Material.REDSTONE_ORE,
        Material.DEEPSLATE_REDSTONE_ORE,
        Material.LAPIS_ORE,
        Material.DEEPSLATE_LAPIS_ORE,
        Material.IRON_ORE,
        Material.DEEPSLATE_IRON_ORE,
        Material.COAL_ORE,
        Material.DEEPSLATE_COAL_ORE,
        Material.COPPER_ORE,
        Material.DEEPSLATE_COPPER_ORE,
        Material.NETHER_GOLD_ORE,
        Material.NETHER_QUARTZ_ORE,
        Material.ANCIENT_DEBRIS
    );

    /**
     * These are the rare types: they are tracked when placed, get a vein search, and drive the
     * vein-path check.
     */
    private static final EnumSet<Material> RARE_ORES = EnumSet.of(
        Material.DIAMOND_ORE,
        Material.DEEPSLATE_DIAMOND_ORE,
        Material.EMERALD_ORE,
        Material.DEEPSLATE_EMERALD_ORE,
        Material.ANCIENT_DEBRIS
    );

    private final Main plugin;
    private final Map<UUID, XraySession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps player to location key to placement time in ms; entries older than 15 minutes are
     * pruned only when isPlayerPlacedRareOre looks the player up.
     */
    private final Map<UUID, Map<String, Long>> placedRareOres = new ConcurrentHashMap<>();
    /**
     * Maps player to location key to break time in ms for every block the player breaks, so
     * isNaturalMiningEnvironment can ignore air the player dug in the last 3 minutes.
     */
    private final Map<UUID, Map<String, Long>> recentlyBrokenAir = new ConcurrentHashMap<>();

    public XrayMonitor(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return "Xray";
    }

    @Override
    public String getCategory() {
        return "block";
    }

    /**
     * Unlike onBlockBreak, this does not consult isCheckEnabled, so placements are recorded even
     * while the check is switched off.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!RARE_ORES.contains(event.getBlock().getType())) return;
        UUID playerId = event.getPlayer().getUniqueId();
        placedRareOres
            .computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
            .put(locationKey(event.getBlock().getLocation()), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled("block", "xray")) return;

        final Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        final PlayerData data = plugin.getData(player);
        if (data == null) return;

        Block block = event.getBlock();
        Material type = block.getType();
        boolean isOre = ORES.contains(type);

        // The cache marks the spot as air and the break is remembered on every break, ore or not,
        // before the ore filter below.
        data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);
        rememberBrokenAir(player, block.getLocation());
        if (!isOre) {
            data.addMinedBlock(type, false);
            return;
        }

        // Returning before the session is created means a re-mined placed ore touches no counters
        // and no buffers.
        if (isPlayerPlacedRareOre(player, block.getLocation())) {
            return;
        }

        // The broken block still holds its ore type during this event, so the exposure test and
        // the vein searches below include it.
        XraySession session = sessions.computeIfAbsent(player.getUniqueId(), id -> new XraySession());
        boolean hidden = isHiddenOre(block);
        boolean rareOre = RARE_ORES.contains(type);
        // classifyDepth yields -1 for types it does not know; only a positive result counts as a
        // match, while depthSamples grows on every ore break.
        int depthScore = classifyDepth(type, block.getY());
        int veinSize = rareOre ? countVeinBlocks(block) : 1;
        boolean newRareVein = rareOre && isNewRareVein(session, block.getLocation(), type);
        boolean naturalEnvironment = isNaturalMiningEnvironment(player, block.getLocation());

        session.totalOres++;
        if (hidden) {
            session.hiddenOres++;
        }
        if (rareOre) {
            session.rareOres++;
        }
        if (newRareVein) {
            session.rareVeins++;
        }
        if (depthScore > 0) {
            session.depthMatches++;
        }
        session.depthSamples++;

        data.addMinedBlock(type, hidden);
        // Stores the unit vector from the eye to the block centre.
        data.addBreakDirection(block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector()).normalize());

        // The checks read the counters updated just above, so checkVeinPathPattern already sees
        // this break's vein in session.rareVeins.
        checkExposurePattern(player, data, session, hidden, event);
        checkDepthPattern(player, data, session, event);
        checkDarknessPattern(player, data, hidden, block, event);
        checkPrecisionPattern(player, data, hidden, block, event);
        checkPathingPattern(player, data, session, block.getLocation(), hidden, event);
        checkOreBurstPattern(player, data, type, event);
        checkVeinPathPattern(player, data, session, rareOre, hidden, naturalEnvironment, veinSize, block.getLocation(), event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer());
    }

    /**
     * Acts only on hidden ores once six ores are in the session. For example, 8 hidden of 10 gives
     * 0.80 > 0.72, and with PlayerData's ratio above 0.05 this adds 1.4. When the ratios are
     * lower, the buffer instead decays by 0.08.
     */
    private void checkExposurePattern(Player player, PlayerData data, XraySession session, boolean hidden, BlockBreakEvent event) {
        if (!hidden || session.totalOres < 6) {
            return;
        }

        double hiddenRatio = (double) session.hiddenOres / session.totalOres;
        double xrayRatio = data.getXrayRatio();
        if (hiddenRatio > 0.72 && xrayRatio > 0.05) {
            data.incrementBuffer("Xray", 1.4);
            if (data.getBuffer("Xray") > 6) {
                plugin.sendAlert(player, "Xray", String.format("hidden-ore-ratio (hidden=%.2f total=%d mined=%.2f)", hiddenRatio, session.totalOres, xrayRatio), event);
                data.setBuffer("Xray", 2.5);
            }
        } else {
            data.decrementBuffer("Xray", 0.08);
        }
    }

    /**
     * For example, 8 matches in 9 samples is 0.889 > 0.88, which adds 0.8 when at least 4 rare
     * ores were mined. This check never decays the buffer.
     */
    private void checkDepthPattern(Player player, PlayerData data, XraySession session, BlockBreakEvent event) {
        if (session.depthSamples < 8) {
            return;
        }

        double depthRatio = (double) session.depthMatches / session.depthSamples;
        if (depthRatio > 0.88 && session.rareOres >= 4) {
            data.incrementBuffer("Xray", 0.8);
            if (data.getBuffer("Xray") > 8) {
                plugin.sendAlert(player, "Xray", String.format("depth-perfect (match=%.2f rare=%d)", depthRatio, session.rareOres), event);
                data.setBuffer("Xray", 3.0);
            }
        }
    }

    private void checkDarknessPattern(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden) {
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            return;
        }

        // Light level at the player's eye position. Night vision is excluded above because it makes
        // light levels irrelevant to what the player sees.
        if (player.getEyeLocation().getBlock().getLightLevel() == 0) {
            data.incrementBuffer("Xray", 0.9);
            if (data.getBuffer("Xray") > 5) {
                plugin.sendAlert(player, "Xray", "mining-in-darkness", event);
                data.setBuffer("Xray", 2.0);
            }
        }
    }

    private void checkPrecisionPattern(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden) {
            return;
        }

        Location eye = player.getEyeLocation();
        // This is the cosine between the look direction and the line to the block centre, so 1.0
        // is dead on and 0.985 is within about 10 degrees.
        double dot = eye.getDirection().normalize().dot(block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize());
        data.addMiningAngle(dot);

        // Adding to the buffer needs the current break above 0.985, at least 8 stored angles, and
        // at least 6 of them above 0.982.
        if (dot > 0.985 && data.getMiningAngles().size() >= 8) {
            long inhumanAngles = data.getMiningAngles().stream().filter(value -> value > 0.982).count();
            if (inhumanAngles >= 6) {
                data.incrementBuffer("Xray", 1.0);
                if (data.getBuffer("Xray") > 7) {
                    plugin.sendAlert(player, "Xray", String.format("precise-look (dot=%.3f count=%d)", dot, inhumanAngles), event);
                    data.setBuffer("Xray", 3.0);
                }
            }
        }
    }

    /**
     * An exposed ore moves the reference point without adding a sample, so every sample ends at a
     * hidden ore. For example, hops of 12, 11, 13, 12 and 12 give avg 12 and variance 0.4, which
     * adds 1.1.
     */
    private void checkPathingPattern(Player player, PlayerData data, XraySession session, Location location, boolean hidden, BlockBreakEvent event) {
        if (!hidden) {
            session.lastOreLocation = location.clone();
            return;
        }

        if (session.lastOreLocation != null) {
            double distance = session.lastOreLocation.distance(location);
            session.orePathDistances.addLast(distance);
            // Keeps only the 10 most recent hops, so the average and variance follow recent
            // behaviour.
            while (session.orePathDistances.size() > 10) {
                session.orePathDistances.pollFirst();
            }

            if (session.orePathDistances.size() >= 5) {
                double avg = session.orePathDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
                double variance = session.orePathDistances.stream().mapToDouble(value -> Math.pow(value - avg, 2)).average().orElse(0.0);
                if (avg > 10.0 && variance < 6.0) {
                    data.incrementBuffer("Xray", 1.1);
                    if (data.getBuffer("Xray") > 7.5) {
                        plugin.sendAlert(player, "Xray", String.format("pathing-to-hidden-ores (avg=%.1f var=%.2f)", avg, variance), event);
                        data.setBuffer("Xray", 3.0);
                    }
                }
            }
        }
        session.lastOreLocation = location.clone();
    }

    private void checkOreBurstPattern(Player player, PlayerData data, Material type, BlockBreakEvent event) {
        if (type != Material.DIAMOND_ORE && type != Material.DEEPSLATE_DIAMOND_ORE
            && type != Material.EMERALD_ORE && type != Material.DEEPSLATE_EMERALD_ORE
            && type != Material.ANCIENT_DEBRIS) {
            return;
        }

        // 5 * 60 * 1000 = 300000 ms, which is a five-minute window.
        int rareInWindow = data.getDiamondsMinedInLastWindow(5 * 60 * 1000L);
        if (rareInWindow >= 10) {
            data.incrementBuffer("Xray", 1.3);
            if (data.getBuffer("Xray") > 8.5) {
                plugin.sendAlert(player, "Xray", String.format("rare-ore-burst (%d in 5m)", rareInWindow), event);
                data.setBuffer("Xray", 3.5);
            }
        }
    }

    // An ore is hidden when none of its six faces touches air, liquid or a passable block.
    private boolean isHiddenOre(Block block) {
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block relative = block.getRelative(face);
            // Any single open, liquid or passable neighbour is enough to return false; the result
            // is true only when all six neighbours are solid.
            if (relative.getType() == Material.AIR || relative.isLiquid() || relative.isPassable()) {
                return false;
            }
        }
        return true;
    }

    // 1 = mined at a typical generation height, 0 = outside it, -1 = unknown ore.
    private int classifyDepth(Material type, int y) {
        // Matching is by substring, so each deepslate variant takes the same range as its base
        // ore. The branch order matters: NETHER_GOLD_ORE skips the gold line and falls through to
        // the quartz range.
        String name = type.name();
        if (name.contains("ANCIENT_DEBRIS")) return y >= 8 && y <= 22 ? 1 : 0;
        if (name.contains("DIAMOND")) return y <= -40 ? 1 : 0;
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

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    /**
     * Removes the session and both location maps, which otherwise live as long as this monitor.
     */
    public void cleanup(Player player) {
        sessions.remove(player.getUniqueId());
        placedRareOres.remove(player.getUniqueId());
        recentlyBrokenAir.remove(player.getUniqueId());
    }

    /**
     * Returns true if the player placed a block at this exact position within the last 15 minutes.
     */
    private boolean isPlayerPlacedRareOre(Player player, Location location) {
        Map<String, Long> locations = placedRareOres.get(player.getUniqueId());
        if (locations == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // 15 * 60 * 1000 = 900000 ms; stale placements are dropped here before the lookup.
        locations.entrySet().removeIf(entry -> now - entry.getValue() > 15 * 60 * 1000L);
        return locations.containsKey(locationKey(location));
    }

    private void rememberBrokenAir(Player player, Location location) {
        Map<String, Long> locations = recentlyBrokenAir
            .computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        locations.put(locationKey(location), now);
        // 3 * 60 * 1000 = 180000 ms; pruning on each insert keeps the map to roughly the last
        // three minutes of breaks.
        locations.entrySet().removeIf(entry -> now - entry.getValue() > 3 * 60 * 1000L);
    }

    // Counts open air (not dug out by the player recently) and liquid around the block to detect caves.
    private boolean isNaturalMiningEnvironment(Player player, Location center) {
        // The scan covers the 5x5x5 cube around the centre, which is 125 blocks. The centre is
        // still ore at this point and so is not counted.
        int airNodes = 0;
        int fluidNodes = 0;
        Map<String, Long> recentAir = recentlyBrokenAir.get(player.getUniqueId());
        long now = System.currentTimeMillis();

        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Location neighbor = center.clone().add(x, y, z);
                    Material type = neighbor.getBlock().getType();
                    if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
                        String key = locationKey(neighbor);
                        // Air counts as natural when it has no entry, or when its entry is older
                        // than 3 minutes.
                        if (recentAir == null || !recentAir.containsKey(key) || now - recentAir.get(key) > 3 * 60 * 1000L) {
                            airNodes++;
                        }
                    } else if (neighbor.getBlock().isLiquid()) {
                        fluidNodes++;
                    }
                }
            }
        }

        // A count of 14 open blocks or 6 liquid blocks is enough for the spot to be treated as a
        // cave, and either one alone suffices.
        return airNodes >= 14 || fluidNodes >= 6;
    }

    private boolean isNewRareVein(XraySession session, Location location, Material type) {
        Set<String> cluster = getVeinCluster(location, type, 3);
        // The search is empty only when the origin no longer has the given type; in that case the
        // position itself stands in as the cluster.
        if (cluster.isEmpty()) {
            cluster.add(locationKey(location));
        }

        // Sharing any position with the last cluster marks this as the same vein, and the set is
        // widened. Only the most recent vein is remembered, so going back to an earlier vein
        // counts as new.
        for (String key : cluster) {
            if (session.lastRareVeinCluster.contains(key)) {
                session.lastRareVeinCluster.addAll(cluster);
                return false;
            }
        }

        session.lastRareVeinCluster.clear();
        session.lastRareVeinCluster.addAll(cluster);
        return true;
    }

    private int countVeinBlocks(Block origin) {
        return getVeinCluster(origin.getLocation(), origin.getType(), 3).size();
    }

    /**
     * Breadth-first flood over all 26 neighbours, keeping blocks of the same type within maxRadius
     * of the origin. It stops once 64 positions are visited. The queue may hold repeats; the
     * visited set discards them.
     */
    private Set<String> getVeinCluster(Location origin, Material type, int maxRadius) {
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new ArrayDeque<>();
        queue.add(origin.clone());

        while (!queue.isEmpty() && visited.size() < 64) {
            Location current = queue.poll();
            if (current == null || current.getWorld() == null || !current.getWorld().equals(origin.getWorld())) {
                continue;
            }

            // maxRadius 3 gives a squared limit of 9, which is measured from the origin's corner
            // coordinates.
            if (current.distanceSquared(origin) > maxRadius * maxRadius) {
                continue;
            }

            if (current.getBlock().getType() != type) {
                continue;
            }

            if (!visited.add(locationKey(current))) {
                continue;
            }

            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        queue.add(current.clone().add(x, y, z));
                    }
                }
            }
        }

        return visited;
    }

    /**
     * Skipped for non-rare ores and for cave surroundings. Exposed ores, or fewer than 3 veins,
     * decay the buffer by 0.12. Otherwise a base of 0.7 is added, plus 0.35 for a vein of at most
     * 2 blocks, plus 0.85 when the last 3 to 8 hops average over 7 with at least 2 hops beyond 8.
     * Example: a 1-block vein with hops of 9, 10 and 6 gives avg 8.33 and two far hops, so 1.9 per
     * break. Starting from an empty buffer, the fourth such break reaches 7.6 > 6 and alerts.
     */
    private void checkVeinPathPattern(Player player, PlayerData data, XraySession session, boolean rareOre, boolean hidden, boolean naturalEnvironment, int veinSize, Location location, BlockBreakEvent event) {
        if (!rareOre || naturalEnvironment) {
            return;
        }
        if (!hidden || session.rareVeins < 3) {
            data.decrementBuffer("XrayVeinPath", 0.12);
            // The reference point is still moved here, so the next hop is measured from this ore.
            session.lastRareVeinLocation = location.clone();
            return;
        }

        double score = 0.7;
        if (veinSize <= 2) {
            score += 0.35;
        }

        if (session.lastRareVeinLocation != null) {
            double distance = session.lastRareVeinLocation.distance(location);
            session.rareVeinDistances.addLast(distance);
            while (session.rareVeinDistances.size() > 8) {
                session.rareVeinDistances.removeFirst();
            }

            if (session.rareVeinDistances.size() >= 3) {
                double avg = session.rareVeinDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
                long farHops = session.rareVeinDistances.stream().filter(value -> value > 8.0).count();
                if (avg > 7.0 && farHops >= 2) {
                    score += 0.85;
                }
            }
        }

        data.incrementBuffer("XrayVeinPath", score);
        if (data.getBuffer("XrayVeinPath") > 6.0) {
            plugin.sendAlert(player, "Xray", String.format("rare-vein-path (veins=%d size=%d natural=%b)", session.rareVeins, veinSize, naturalEnvironment), event);
            data.setBuffer("XrayVeinPath", 2.5);
        }

        session.lastRareVeinLocation = location.clone();
    }

    /**
     * Builds the key as world:x:y:z from block coordinates. The placed-ore, recent-air and
     * vein-cluster lookups all depend on this one format.
     */
    private String locationKey(Location location) {
        return location.getWorld().getName()
            + ":" + location.getBlockX()
            + ":" + location.getBlockY()
            + ":" + location.getBlockZ();
    }
}
