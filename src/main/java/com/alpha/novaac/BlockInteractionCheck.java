/*
 * Scores each survival player's block placements and block breaks against a set of buffered
 * heuristics and reports hits through the plugin's handleFlag. For every placement, onBlockPlace
 * first classifies it as bridging (isScaffoldPlacement or isBlockBelowPlayer) and computes the
 * eye-to-block distance and look alignment. Those values drive the inline checks and then
 * checkScaffold. Every check keeps a named float buffer in PlayerData: it grows on a suspicious
 * event, flags once it passes a threshold, then drops to a lower value so a repeat needs fewer
 * hits. onBlockBreak runs checkNoSwingBreak, works out whether a mined ore was enclosed, records
 * the break, and hands ores to checkXray.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.FluidCollisionMode;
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
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * FastPlace, Spider, Scaffold, BlockReach, TowerBuild, LiquidAirplace, AirPlace, NoSwingBreak, Xray
 */
public final class BlockInteractionCheck implements Listener {

    /**
     * Owning plugin; supplies the master switch, per-check toggles, config, the per-player state
     * and the flag sink.
     */
    private final Main plugin;

    /**
     * Default swing-to-break gap for NoSwingBreak, used when the config key
     * block.noswingbreak.threshold-ms is absent.
     */
    private static final long NO_SWING_THRESHOLD_MS = 350L;
    /**
     * Non-solid materials that still count as something a block can be placed against;
     * isSolidSupport accepts these in addition to solid materials.
     */
    private static final Set<Material> SUPPORTING_NON_SOLIDS = EnumSet.of(Material.COBWEB);

    public BlockInteractionCheck(Main plugin) { this.plugin = plugin; }

    /**
     * Runs at Bukkit's default priority and, because ignoreCancelled is not set, also sees
     * placements another listener has already cancelled. It returns early when the anticheat is
     * off, for non-survival players, and when no PlayerData exists.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.anticheatEnabled) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        long now = System.currentTimeMillis();

        // ── FastPlace ─────────────────────────────────────────────────────────
        long lp = data.getLastPlaceTime();
        // A zero timestamp means no earlier placement is known, so FastPlace and Spider are
        // skipped on the first placement.
        if (lp != 0) {
            long del = now - lp;
            // The toggle gates only FastPlace; the Spider section below runs whenever an earlier
            // placement exists.
            boolean fpCheckEnabled = plugin.isCheckEnabled("block", "fastplace");
            if (fpCheckEnabled) {
                int ping = data.getPingEstimate();
                int pingBonus = ping / 10;
                // Allowed gap grows by a tenth of the ping and is capped at 180 ms. Example: ping
                // 100 gives 70+15+10 = 95 ms; ping 1000 would give 185 and is capped to 180.
                int min = Math.min(70 + 15 + pingBonus, 180);
                BehaviorBaseline fpBase = (plugin.getBaselineManager() != null)
                        ? plugin.getBaselineManager().getBaseline(player.getUniqueId()) : null;
                // A reliable baseline can only lower the threshold, never raise it, and not below
                // 75% of the ping-based value. Example: min 95, avg 120, stdDev 20 gives baseFloor
                // max(70, 80) = 80, so min becomes max(71.25, min(95, 80)) = 80.
                if (fpBase != null && fpBase.isReliable()) {
                    double avg = fpBase.getAvgPlaceInterval();
                    double variance = fpBase.getPlaceIntervalVariance();
                    double stdDev = Math.sqrt(variance);
                    double baseFloor = Math.max(70.0, (avg - stdDev * 2));
                    min = (int) Math.max(min * 0.75, Math.min(min, baseFloor));
                }
                // Only gaps of at least 90 ms and at least the current threshold are fed into the
                // baseline, so fast bursts do not drag the learned average down.
                if (plugin.getBaselineManager() != null && del >= Math.max(90, min)) {
                    plugin.getBaselineManager().recordPlaceInterval(player, del);
                }
                if (del < min) {
                    // Faster gaps weigh more and also use a lower trigger. Example: two 30 ms gaps
                    // add 2.2 each, and 4.4 passes 3.5. Four 65 ms gaps are needed (1.4 each, 5.6
                    // > 5.0).
                    double add = del < 40 ? 2.2 : del < 70 ? 1.4 : 0.9;
                    data.addBuffer("FastPlace", add);
                    double dlt = del < 50 ? 3.5 : 5.0;
                    if (data.getBuffer("FastPlace") > dlt) {
                        plugin.handleFlag(player, "FastPlace",
                                (del < 60 ? "blatant " : "") + del + "ms (threshold: " + min + "ms)",
                                event);
                        // After a flag the buffer restarts at 1.5 rather than zero, so a continued
                        // burst flags again sooner.
                        data.setBuffer("FastPlace", 1.5);
                    }
                } else {
                    data.reduceBuffer("FastPlace", 0.35);
                }
            }
            // ── Spider ────────────────────────────────────────────────────────
            Location bLoc = event.getBlock().getLocation();
            Location pLoc = player.getLocation();
            // The placed block's Y must be more than half a block under the feet. Example: feet at
            // 64.0 and block at Y 63 qualifies.
            boolean blockBelow = bLoc.getY() < pLoc.getY() - 0.5;
            double vMot = data.getVerticalMotion();
            boolean movingUp = vMot > 0.0;
            // Placements that isBlockBelowPlayer treats as ordinary below-feet building are
            // excused from Spider.
            boolean bBlockBelowPlayer = isBlockBelowPlayer(player, data, bLoc, pLoc);

            // Reuses the FastPlace gap: a placement under 85 ms apart, below the feet, while
            // rising, after more than 8 airborne ticks.
            boolean verySpider = del < 85 && blockBelow && movingUp && data.getAirTicks() > 8;
            // Vertical motion counts as consistent when it changed by less than 0.020 since the
            // last sample and is above 0.025.
            boolean vConsistent = Math.abs(vMot - data.getLastVerticalMotion()) < 0.020 && vMot > 0.025;
            // Without consistent motion, the climb count must already be 2 or more; this class
            // raises that count only on a Spider hit.
            boolean isSpider = verySpider && (vConsistent || data.getClimbPlaceCount() >= 2);

            if (isSpider && !data.isExemptFromMovement() && !bBlockBelowPlayer) {
                data.addBuffer("Spider", vConsistent ? 2.0 : 1.2);
                data.incrementClimbPlaceCount();
                double sdt = 5.5;
                if (data.getBuffer("Spider") > sdt) {
                    plugin.handleFlag(player, "Spider",
                            String.format("fastplace-climb (delta=%dms air=%d vMotion=%.3f consistency=%s)",
                                    del, data.getAirTicks(), vMot,
                                    vConsistent ? "high" : "normal"), event);
                    data.setBuffer("Spider", 2.5);
                }
            } else {
                data.reduceBuffer("Spider", 0.15);
                // The climb streak is cleared only when the block is not below the feet or the
                // player is not rising, so a streak survives a single exempted placement.
                if (!blockBelow || vMot <= 0.0) data.setClimbPlaceCount(0);
            }
        }
        // Runs after the FastPlace/Spider section has read getLastPlaceTime, and also on a first
        // placement when that section was skipped.
        Location placeLoc = event.getBlock().getLocation();
        data.recordPlacement(placeLoc, event);

        data.updateTrackedBlock(placeLoc, event.getBlock().getType(),
                event.getBlock().getType().isSolid(),
                event.getBlock().isLiquid(),
                isClimbable(event.getBlock().getType()));

        // A placement counts as bridging when either helper accepts it; several checks below are
        // softened or skipped for bridging placements.
        boolean scaffoldCandidate = isScaffoldPlacement(player, data, placeLoc,
                event.getBlockAgainst());
        boolean placedBelowPlayer = isBlockBelowPlayer(player, data, placeLoc, player.getLocation());
        boolean bridgingPlacement = scaffoldCandidate || placedBelowPlayer;

        // The reach, posture, yaw, pitch-lock, locked-rotation and constant-delay checks from here
        // to the BlockReach section share the single "Scaffold" buffer and have no check toggle of
        // their own.
        Location eyes = player.getEyeLocation();
        Location center = placeLoc.clone().add(0.5, 0.5, 0.5);
        double dist = eyes.distance(center);
        // Allowance is 5.6 blocks plus half the horizontal speed, plus 0.8 when exempt. Example:
        // speed 0.3 gives 0.4 + 0.15 + 5.2 = 5.75.
        double max = 0.4 + data.getHorizontalSpeed() * 0.5;
        if (data.isExemptFromBlockChecks()) max += 0.8;
        max += 5.2;

        // Cosine between the look direction and the direction from the eyes to the block centre; 1
        // means looking straight at the centre.
        double dot = eyes.getDirection().dot(
                center.toVector().subtract(eyes.toVector()).normalize());
        boolean farAway = dist > max;
        boolean bad = placeLoc.getY() < player.getLocation().getY() - 0.2;
        boolean grounded = player.isOnGround() || data.wasOnGround();
        // Placing below the feet while airborne, with the block more than about 69.5 degrees off
        // the look direction (dot < 0.35) and the pitch under 70 degrees.
        boolean unrealisticLook = bad && !grounded && dot < 0.35 && eyes.getPitch() < 70.0F;

        if (farAway) {
            // Bridging placements add a quarter of the normal weight. Three non-bridging hits
            // (6.0) pass the 5.0 trigger, while bridging needs eleven.
            data.addBuffer("Scaffold", bridgingPlacement ? 0.5 : 2.0);
            if (data.getBuffer("Scaffold") > 5.0) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("reach (%.2f > %.1f)", dist, max), event);
                data.setBuffer("Scaffold", 2.0);
            }
        }
        if (unrealisticLook) {
            data.addBuffer("Scaffold", bridgingPlacement ? 0.5 : 2.0);
            if (data.getBuffer("Scaffold") > 5.0) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("posture-miss (dot=%.2f)", dot), event);
                data.setBuffer("Scaffold", 2.0);
            }
        }
        // Clean bridging placements drain Scaffold and the ScaffoldReach and ScaffoldBridge
        // buffers; in this class those two are only ever reduced.
        if (bridgingPlacement && !farAway && !unrealisticLook) {
            data.reduceBuffer("Scaffold", 1.0);
            data.reduceBuffer("ScaffoldReach", 0.5);
            data.reduceBuffer("ScaffoldBridge", 0.5);
        } else if (bridgingPlacement) {
            data.reduceBuffer("ScaffoldReach", 0.1);
            data.reduceBuffer("ScaffoldBridge", 0.1);
        }
        // Scaffold: record sudden large yaw jumps outside of legit bridging
        List<YawSample> yawQ = new ArrayList<>(data.getActionDeque());
        if (yawQ.size() >= 2 && !bridgingPlacement && !farAway && !unrealisticLook) {
            float yaw1 = yawQ.get(0).getYaw();
            float yaw2 = yawQ.get(1).getYaw();
            // The difference is wrapped into the range -180 to 180. Example: 170 and -170 give
            // 340, wrapped to -20, and its size 20 exceeds 18, so a snap is recorded.
            float yd = yaw1 - yaw2;
            while (yd >  180) yd -= 360;
            while (yd < -180) yd += 360;
            float absYd = Math.abs(yd);
            if (absYd > 18.0f) {
                data.recordYawSnap(yaw2, yaw1, System.currentTimeMillis());
            }
        }

        // Scaffold: Pitch Lock
        float pitch = eyes.getPitch();
        // Only steep downward looks outside bridging are examined, and at least six pitch samples
        // are required.
        if (pitch > 70.0f && pitch < 90.0f && !bridgingPlacement) {
            List<Float> pitchQ = data.getPitchHistory();
            if (pitchQ.size() >= 6) {
                float sum = 0.0f;
                for (float p : pitchQ) sum += p;
                float mean = sum / pitchQ.size();
                float varSum = 0.0f;
                for (float p : pitchQ) varSum += (p - mean) * (p - mean);
                // Population variance over the whole pitch history; below 0.05 means a standard
                // deviation under about 0.22 degrees.
                float pVariance = varSum / pitchQ.size();

                if (pVariance < 0.05f) {
                    // Three locked-pitch hits (4.5) pass 4.0, sooner if the shared buffer already
                    // holds points from the checks above.
                    data.addBuffer("Scaffold", 1.5);
                    if (data.getBuffer("Scaffold") > 4.0) {
                        plugin.handleFlag(player, "Scaffold",
                                String.format("pitch-lock (var=%.4f pitch=%.2f)", pVariance, pitch), event);
                        data.setBuffer("Scaffold", 1.0);
                    }
                }
            }
        }

        // Scaffold: yaw unchanged between samples while looking straight at the placed block
        List<Float> histYaw = data.getYawHistory();
        // Requires three yaw samples, more than two nearby placements, and a non-bridging
        // placement.
        if (histYaw.size() >= 3 && data.getNearbyPlaceCount() > 2 && !bridgingPlacement) {
            float deltaYaw = Math.abs(histYaw.get(0) - histYaw.get(1));
            // An unchanged yaw (under 0.001 degrees) while aimed within about 26 degrees of the
            // block centre (dot > 0.90).
            if (deltaYaw < 0.001 && dot > 0.90) {
                data.addBuffer("Scaffold", 0.5);
                if (data.getBuffer("Scaffold") > 8.0) {
                    plugin.handleFlag(player, "Scaffold", "locked-rotation", event);
                    data.setBuffer("Scaffold", 4.0);
                }
            }
        }

        // Scaffold: Constant placement delay
        List<Long> delays = data.getPlaceDelays();
        if (delays.size() >= 5) {
            // The coefficient of variation (stdDev/mean) of the recorded placement gaps detects
            // machine-regular timing. Example: gaps 100, 100, 110, 90, 100 have mean 100, variance
            // 40 and stdDev about 6.3, so cv is 0.063, under 0.12.
            double mean = delays.stream().mapToLong(Long::longValue).average().orElse(0.0);
            double sumSq = 0;
            for (long d : delays) {
                sumSq += (d - mean) * (d - mean);
            }
            double stdDev = Math.sqrt(sumSq / delays.size());
            // A zero mean gives cv 1.0 to avoid dividing by zero, which never passes the 0.12
            // test.
            double cv = mean > 0 ? (stdDev / mean) : 1.0;
            if (cv < 0.12 && mean > 30 && mean < 450) {
                data.addBuffer("Scaffold", 1.2);
                if (data.getBuffer("Scaffold") > 6.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("constant-delay (cv=%.3f avg=%.1f)", cv, mean), event);
                    data.setBuffer("Scaffold", 2.0);
                }
            }
        }

        // ── BlockReach (placement distance) ──────────────────────────────────
        if (plugin.isCheckEnabled("block", "blockreach") && !data.isExemptFromBlockChecks()) {
            double maxDist = 4.75;
            if (data.isExemptFromBlockChecks()) maxDist = 5.4;
            int ping = data.getPingEstimate();
            // High ping or jitter widen the limit slightly. Example: both together give 4.75 +
            // 0.08 + 0.05 = 4.88.
            if (ping > 200) maxDist += 0.08;
            if (data.getPingJitter() > 50.0) maxDist += 0.05;
            if (dist > maxDist && !data.hasRecentTeleport()
                    && !data.isTeleporting()) {
                double exc = dist - maxDist;
                // Each miss adds at least 2.5, so any excess over an empty buffer flags at once.
                // Example: dist 5.0 against 4.75 adds 2.5 + 0.75 = 3.25, which is above 2.5.
                data.addBuffer("BlockReach", 2.5 + exc * 3.0);
                if (data.getBuffer("BlockReach") > 2.5) {
                    plugin.handleFlag(player, "BlockReach",
                            String.format("dist=%.2f max=%.2f excess=%.3f",
                                    dist, maxDist, exc), event);
                    data.setBuffer("BlockReach", 1.0);
                }
            } else {
                data.reduceBuffer("BlockReach", 0.30);
            }
        }

        // ── TowerBuild (continuous upward placement) ──────────────────────────
        if (plugin.isCheckEnabled("block", "towerbuild")) {
            Block placed = event.getBlock();
            Block below  = placed.getRelative(BlockFace.DOWN);
            // Location of the block under the block the player stands in. It equals the block
            // under the placed block only when the placed block occupies the player's own block
            // cell.
            Location pLoc = player.getLocation().getBlock().getRelative(BlockFace.DOWN).getLocation();
            boolean belowPlayer = below.getLocation().equals(pLoc);
            boolean goingUp = data.getVelocity() != null && data.getVelocity().getY() > 0.3;
            // Needs upward velocity above 0.3, at least one airborne tick, and a placement not
            // treated as normal below-feet building. Four hits (10.0) pass 8.0.
            if (belowPlayer && goingUp && data.getAirTicks() > 0 && !placedBelowPlayer) {
                data.addBuffer("TowerBuild", 2.5);
                if (data.getBuffer("TowerBuild") > 8.0) {
                    plugin.handleFlag(player, "TowerBuild",
                            String.format("pillar (yVel=%.3f air=%d)", data.getVelocity().getY(), data.getAirTicks()), event);
                    data.setBuffer("TowerBuild", 4.0);
                }
            } else {
                data.reduceBuffer("TowerBuild", 0.4);
            }
        }

        // ── LiquidAirplace ────────────────────────────────────────────────────
        if (plugin.isCheckEnabled("block", "liquidairplace") && !data.isExemptFromBlockChecks()) {
            // Placed against a liquid: flag when the placed block has no solid neighbour
            Block baseBlock = event.getBlockAgainst();
            if (baseBlock.isLiquid()) {
                // Check if the placed block has any solid neighbors that could support it
                boolean hasSolidSupport = false;
                // Any solid, non-liquid face neighbour of the placed block counts as support.
                for (BlockFace f : new BlockFace[]{
                        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
                        BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
                    Block neighbor = event.getBlock().getRelative(f);
                    if (neighbor.getType().isSolid() && !neighbor.isLiquid()) {
                        hasSolidSupport = true; break;
                    }
                }
                if (!hasSolidSupport) {
                    // Two unsupported placements against liquid (6.0) pass the 4.0 trigger.
                    data.addBuffer("LiquidAirplace", 3.0);
                    if (data.getBuffer("LiquidAirplace") > 4.0) {
                        plugin.handleFlag(player, "LiquidAirplace",
                                String.format("against=%s (no support)",
                                        baseBlock.getType().name()), event);
                        data.setBuffer("LiquidAirplace", 2.0);
                    }
                } else {
                    data.reduceBuffer("LiquidAirplace", 0.5);
                }
            } else {
                data.reduceBuffer("LiquidAirplace", 0.20);
            }
        }

        // ── AirPlace ──────────────────────────────────────────────────────────
        if (plugin.isCheckEnabled("block", "airplace") && !data.isExemptFromBlockChecks()) {
            Block placed      = event.getBlock();
            Block blockAgainst = event.getBlockAgainst();

            boolean hasSupport = false;
            // Check if the placed block is against a solid block
            boolean sameBlock  = blockAgainst.getX() == placed.getX()
                              && blockAgainst.getY() == placed.getY()
                              && blockAgainst.getZ() == placed.getZ()
                              && blockAgainst.getWorld().equals(placed.getWorld());

            if (!sameBlock && isSolidSupport(blockAgainst)) {
                hasSupport = true;
            }

            if (!hasSupport) {
                // Falls back to the six face neighbours; cobweb counts here through
                // isSolidSupport, unlike in LiquidAirplace.
                for (BlockFace face : new BlockFace[]{
                        BlockFace.NORTH, BlockFace.SOUTH,
                        BlockFace.EAST,  BlockFace.WEST,
                        BlockFace.UP,    BlockFace.DOWN}) {
                    Block neighbor = placed.getRelative(face);
                    if (!neighbor.equals(placed) && isSolidSupport(neighbor)) {
                        hasSupport = true; break;
                    }
                }
            }

            if (!hasSupport) {
                // Three unsupported placements (9.0) are needed to pass 6.0, since two reach
                // exactly 6.0.
                data.addBuffer("AirPlace", 3.0);
                if (data.getBuffer("AirPlace") > 6.0) {
                    plugin.handleFlag(player, "AirPlace",
                            String.format("air-build (against=%s air_ticks=%d)",
                                    blockAgainst.getType().name(), data.getAirTicks()), event);
                    data.setBuffer("AirPlace", 2.5);
                }
            } else {
                data.reduceBuffer("AirPlace", 0.40);
            }
        }

        // ── Scaffold ──────────────────────────────────────────────────────────
        if (plugin.isCheckEnabled("block", "scaffold")
                && !data.isExemptFromBlockChecks()
                && !data.hasActiveExemption()
                && !data.isTeleporting()
                && !data.hasRecentTeleport()) {
            checkScaffold(player, data, event, placeLoc, bridgingPlacement, scaffoldCandidate, placedBelowPlayer);
        }
    }

    // ─── BlockBreak ──────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.anticheatEnabled) return;
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // ── NoSwingBreak ──────────────────────────────────────────────────────
        checkNoSwingBreak(player, data, event);

        Block block = event.getBlock();
        Material bt = block.getType();
        String  bn  = bt.name();
        // Ores are recognised by material name only.
        boolean isOre = bn.contains("_ORE") || bn.contains("ANCIENT_DEBRIS");
        boolean exposed = false;
        if (isOre) {
            exposed = true;
            // The ordinal test keeps the first six BlockFace constants, which in Bukkit are the
            // six axis faces. The ore stays marked exposed only when no such neighbour is air,
            // liquid, or a non-occluding transparent block.
            for (BlockFace f : BlockFace.values()) {
                if (f.name().equals("SELF") || f.name().contains("NORTH")
                        || f.name().contains("SOUTH") || f.name().contains("EAST")
                        || f.name().contains("WEST") || f.name().contains("UP")
                        || f.name().contains("DOWN")) {
                    if (f.ordinal() < 6) {
                        Block n = block.getRelative(f);
                        if (!n.getType().isOccluding() && n.getType() != Material.AIR) {
                            if (n.getType().isTransparent() || n.isLiquid()) { exposed = false; break; }
                        } else if (n.getType() == Material.AIR || n.isLiquid()) {
                            exposed = false; break;
                        }
                    }
                }
            }
        }

        // The break is recorded before checkXray runs, which then reads the ore counts.
        data.recordBlockBreak(bt, isOre && exposed);
        // The broken position is tracked as air, with the solid, liquid and climbable flags all
        // false.
        data.updateTrackedBlock(block.getLocation(), Material.AIR, false, false, false);

        // ── Xray ─────────────────────────────────────────────────────────────
        if (isOre && plugin.isCheckEnabled("movement", "xray"))
            checkXray(player, data, block, exposed, event);
    }

    // ─── NoSwingBreak ─────────────────────────────────────────────────────────

    private void checkNoSwingBreak(Player player, PlayerData data,
                                   BlockBreakEvent event) {
        // Exempt or teleporting players are skipped without draining the buffer.
        if (!plugin.isCheckEnabled("block", "noswingbreak")) return;
        if (data.isExemptFromBlockChecks() || data.hasActiveExemption() || data.isTeleporting()) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;
        long gap = System.currentTimeMillis() - data.getLastSwingTime();
        long cfgThreshold = plugin.getConfig().getLong("block.noswingbreak.threshold-ms", NO_SWING_THRESHOLD_MS);
        // A flag needs an earlier swing on record, a gap above the configured threshold, and no
        // recent swing. Four such breaks (8.0) pass 7.0.
        if (data.getLastSwingTime() > 0 && gap > cfgThreshold && !data.hasRecentSwing()) {
            data.addBuffer("NoSwingBreak", 2.0);
            if (data.getBuffer("NoSwingBreak") > 7.0) {
                plugin.handleFlag(player, "NoSwingBreak",
                        String.format("no swing for %dms (block=%s)",
                                gap, event.getBlock().getType().name()), event);
                data.setBuffer("NoSwingBreak", 3.0);
            }
        } else {
            data.reduceBuffer("NoSwingBreak", 0.30);
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private boolean isClimbable(Material m) {
        // Matches by name fragment, so every material whose name contains one of these words
        // counts as climbable.
        String n = m.name();
        return n.contains("LADDER") || n.contains("VINE") || n.contains("SCAFFOLD")
                || n.contains("WEEPING") || n.contains("TWISTING");
    }

    private boolean isSolidSupport(Block block) {
        if (block == null) return false;
        if (block.isLiquid()) return false;
        Material type = block.getType();
        return type.isSolid() || SUPPORTING_NON_SOLIDS.contains(type);
    }

    /**
     * Returns true when the clicked block is a separate supporting block, or when any face
     * neighbour of the target position supports it; a null blockAgainst skips the first test.
     */
    private boolean hasNearbySupport(Block blockAgainst, Location target) {
        Block clicked = target.getBlock();
        boolean sameBlock = blockAgainst != null
                && blockAgainst.getX() == clicked.getX()
                && blockAgainst.getY() == clicked.getY()
                && blockAgainst.getZ() == clicked.getZ()
                && blockAgainst.getWorld().equals(clicked.getWorld());
        if (blockAgainst != null && !sameBlock && isSolidSupport(blockAgainst)) return true;
        for (BlockFace face : new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
                BlockFace.WEST, BlockFace.UP, BlockFace.DOWN}) {
            if (isSolidSupport(clicked.getRelative(face))) return true;
        }
        return false;
    }

    /**
     * Returns true for exempt players, so their placements count as bridging and soften the checks
     * above. Otherwise it requires a pitch of at least 55 degrees, a horizontal speed of at most
     * 0.28, and a block within 0.9 of the player on X and Z and up to 2 blocks below. Example: a
     * player at x 10.3 and a block at x 10 gives dx |10.5 - 10.3| = 0.2.
     */
    private boolean isBlockBelowPlayer(Player player, PlayerData data, Location placeLoc, Location pLoc) {
        if (placeLoc == null || pLoc == null) return false;
        if (data.isExemptFromMovement()) return true;
        if (player.getLocation().getPitch() < 55.0f) return false;
        if (data.getHorizontalSpeed() > 0.28) return false;
        double dx = Math.abs((placeLoc.getBlockX() + 0.5) - pLoc.getX());
        double dz = Math.abs((placeLoc.getBlockZ() + 0.5) - pLoc.getZ());
        boolean xz = dx <= 0.90 && dz <= 0.90;
        boolean yOk = placeLoc.getY() <= pLoc.getY() && placeLoc.getY() >= pLoc.getY() - 2.0;
        return xz && yOk;
    }

    /**
     * Accepts supported placements made while looking down at least 62 degrees and walking at a
     * normal pace. Sneaking lowers the minimum speed to zero, and the maximum is 0.55.
     */
    private boolean isScaffoldPlacement(Player player, PlayerData data, Location placeLoc, Block blockAgainst) {
        if (placeLoc == null || data.isExemptFromMovement()) return false;
        if (!hasNearbySupport(blockAgainst, placeLoc)) return false;
        Location pLoc = player.getLocation();
        if (pLoc.getPitch() < 62.0f) return false;

        double horizontal = data.getHorizontalSpeed();
        double maxWalk = player.isSneaking() ? 0.0 : 0.12;
        if (horizontal < maxWalk || horizontal > 0.55) return false;

        double dx = placeLoc.getBlockX() + 0.5 - pLoc.getX();
        double dz = placeLoc.getBlockZ() + 0.5 - pLoc.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Height is measured from the floor of the feet Y. Example: feet at 64.7 and a block at Y
        // 63 give -1.0, inside the allowed -1.20 to 0.35 band.
        double yDiff = placeLoc.getY() - Math.floor(pLoc.getY());

        return horizontalDistance <= 2.10 && yDiff >= -1.20 && yDiff <= 0.35;
    }

    /**
     * Each heuristic keeps its own buffer but reports under the "Scaffold" name. For the only
     * caller, scaffoldLike equals bridgingPlacement, since that value is already the OR of the
     * other two.
     */
    private void checkScaffold(Player player, PlayerData data, BlockPlaceEvent event,
                               Location placeLoc,
                               boolean bridgingPlacement,
                               boolean scaffoldCandidate,
                               boolean placedBelowPlayer) {
        boolean scaffoldLike = bridgingPlacement || scaffoldCandidate || placedBelowPlayer;
        // Bridging-looking placements drain five of the sub-check buffers before they are
        // evaluated.
        if (scaffoldLike) {
            data.reduceBuffer("ScaffoldPitchSnap", 0.25);
            data.reduceBuffer("ScaffoldSameY", 0.25);
            data.reduceBuffer("ScaffoldTelly", 0.25);
            data.reduceBuffer("ScaffoldExpand", 0.20);
            data.reduceBuffer("ScaffoldGodBridge", 0.20);
        }
        Location pLoc = player.getLocation();
        float pitch = pLoc.getPitch();
        float yaw = pLoc.getYaw();
        double horizontal = data.getHorizontalSpeed();
        int air = data.getAirTicks();
        int placesNear = data.getNearbyPlaceCount();
        // Negative ping estimates are clamped to zero for the rapid-bridge threshold.
        int ping = Math.max(0, data.getPingEstimate());
        boolean grounded = player.isOnGround() || data.wasOnGround() || data.getGroundTicks() > 0;
        double dx = placeLoc.getBlockX() + 0.5 - pLoc.getX();
        double dz = placeLoc.getBlockZ() + 0.5 - pLoc.getZ();
        double yDiff = placeLoc.getY() - Math.floor(pLoc.getY());
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Close target: under 1.35 blocks horizontally and between 1.65 below and 0.35 above the
        // feet floor.
        boolean targetNear = horizontalDistance < 1.35 && yDiff >= -1.65 && yDiff <= 0.35;
        boolean farEdge = horizontalDistance >= 0.55 && horizontalDistance <= 3.6;
        Vector velocity = data.getVelocity();
        double horizontalVx = velocity != null ? velocity.getX() : 0.0;
        double horizontalVz = velocity != null ? velocity.getZ() : 0.0;
        double speed = Math.sqrt(horizontalVx * horizontalVx + horizontalVz * horizontalVz);
        double dot = 0.0;
        // Cosine between horizontal velocity and the offset to the block, left at 0 when either is
        // near zero to avoid dividing by a tiny length.
        if (speed > 0.02 && horizontalDistance > 0.05) {
            dot = ((horizontalVx * dx) + (horizontalVz * dz)) / (speed * horizontalDistance);
        }

        List<Float> pitchQ = data.getPitchHistory();
        float pitchDelta = 0.0f;
        float variance = 0.0f;
        // pitchDelta is the gap between the first two history entries; the variance covers at most
        // the first six.
        if (pitchQ != null && pitchQ.size() >= 2) {
            pitchDelta = Math.abs(pitchQ.get(0) - pitchQ.get(1));
            float sum = 0.0f;
            int count = Math.min(6, pitchQ.size());
            for (int i = 0; i < count; i++) sum += pitchQ.get(i);
            float mean = sum / count;
            for (int i = 0; i < count; i++) {
                float d = pitchQ.get(i) - mean;
                variance += d * d;
            }
            variance /= count;
        }
        boolean pitchTooStable = variance < 0.35f && pitch > 72.0f;
        // A steady downward look at a close target while on or near the ground; this excuses most
        // of the heuristics below.
        boolean pitchLockAtBlock = targetNear && pitch > 72.0f && pitchDelta < 12.0f && (grounded || air <= 2);

        // Pitch snap: large pitch jump while placing near the player at a steep angle.
        if (!placedBelowPlayer && targetNear && horizontal > 0.20 && placesNear >= 6 && pitch > 70.0f && !pitchLockAtBlock) {
            // A pitch change over 28 degrees that ends above 78 degrees; at 0.85 per hit, eleven
            // hits reach 9.0.
            if (pitchDelta > 28.0f && pitch > 78.0f) {
                data.addBuffer("ScaffoldPitchSnap", 0.85);
                if (data.getBuffer("ScaffoldPitchSnap") >= 9.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("pitch-snap (%.1f->%.1f)", pitch + pitchDelta, pitch), event);
                    data.setBuffer("ScaffoldPitchSnap", 3.0);
                }
            } else {
                data.reduceBuffer("ScaffoldPitchSnap", 0.40);
            }
        } else {
            data.reduceBuffer("ScaffoldPitchSnap", 0.35);
        }

        // Same-Y bridge: moving with a high pitch over a long streak of nearby placements,
        // while airborne or with a very stable pitch.
        if (!placedBelowPlayer && targetNear && horizontal > 0.22 && placesNear >= 8
                && pitch > 72.0f && pitch < 88.0f && !pitchLockAtBlock && (air > 0 || pitchTooStable)) {
            data.addBuffer("ScaffoldSameY", 0.90);
            if (data.getBuffer("ScaffoldSameY") >= 9.0) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("same-y-bridge (n=%d pitch=%.1f h=%.3f)", placesNear, pitch, horizontal), event);
                data.setBuffer("ScaffoldSameY", 2.5);
            }
        } else {
            data.reduceBuffer("ScaffoldSameY", 0.50);
        }

        // Telly: placing nearby while airborne for a few ticks and moving.
        if (!placedBelowPlayer && (air >= 2 && air <= 12) && targetNear && horizontal > 0.18
                && placesNear >= 4 && pitch > 62.0f) {
            data.addBuffer("ScaffoldTelly", 1.15);
            if (data.getBuffer("ScaffoldTelly") >= 7.5) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("telly (air=%d h=%.3f n=%d)", air, horizontal, placesNear), event);
                data.setBuffer("ScaffoldTelly", 2.5);
            }
        } else {
            data.reduceBuffer("ScaffoldTelly", 0.35);
        }

        // Expand scaffold places to the edge/offset in the movement direction instead of directly below.
        if (!placedBelowPlayer && farEdge && dot > 0.75 && horizontalDistance > 2.85
                && horizontal > 0.24 && pitch > 65.0f && placesNear >= 6
                && !pitchLockAtBlock && yDiff < -0.40) {
            data.addBuffer("ScaffoldExpand", 0.90);
            if (data.getBuffer("ScaffoldExpand") >= 10.0) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("expand-place (dist=%.2f dot=%.2f)", horizontalDistance, dot), event);
                data.setBuffer("ScaffoldExpand", 3.0);
            }
        } else {
            data.reduceBuffer("ScaffoldExpand", 0.45);
        }

        // GodBridge approximation: diagonal yaw and a fixed pitch band while airborne and placing nearby.
        if (!placedBelowPlayer && targetNear && horizontal > 0.14 && placesNear >= 6
                && pitch >= 75.0f && pitch <= 82.5f && !pitchLockAtBlock && !grounded) {
            // Java's % keeps the sign, so abs folds negative yaws; folding again gives the
            // distance to the nearest 45-degree multiple. Example: yaw 30 gives 30, folded to 15,
            // inside 8 to 18, so it counts as diagonal.
            float yawMod = Math.abs(yaw % 45.0f);
            if (yawMod > 22.5f) yawMod = 45.0f - yawMod;
            boolean diagonal = yawMod >= 8.0f && yawMod <= 18.0f;
            // Also matches yaws within 10 degrees of an odd multiple of 45. Example: yaw -135
            // gives |-45| - 45 = 0.
            boolean diagonal90 = Math.abs(Math.abs(yaw % 90.0f) - 45.0f) < 10.0f;
            if (diagonal || diagonal90) {
                data.addBuffer("ScaffoldGodBridge", 1.10);
                if (data.getBuffer("ScaffoldGodBridge") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("godbridge-angle (pitch=%.1f yaw=%.1f)", pitch, yaw), event);
                    data.setBuffer("ScaffoldGodBridge", 2.5);
                }
            } else {
                data.reduceBuffer("ScaffoldGodBridge", 0.25);
            }
        } else {
            data.reduceBuffer("ScaffoldGodBridge", 0.30);
        }

        // Sprint placement: sprinting and airborne with a steep, unsettled pitch and a large last pitch change.
        if (!placedBelowPlayer && targetNear && player.isSprinting() && horizontal > 0.30 && pitch > 78.0f
                && placesNear >= 8 && !pitchLockAtBlock && air >= 2 && !pitchTooStable && pitchDelta > 18.0f) {
            data.addBuffer("ScaffoldSprintPlace", 0.75);
            if (data.getBuffer("ScaffoldSprintPlace") >= 12.0) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("sprint-place (h=%.3f pitch=%.1f)", horizontal, pitch), event);
                data.setBuffer("ScaffoldSprintPlace", 4.0);
            }
        } else {
            data.reduceBuffer("ScaffoldSprintPlace", 0.65);
        }

        // Eagle produces repeated crouch toggles at the same edge while scaffolding.
        if (!placedBelowPlayer && targetNear && horizontal > 0.10 && placesNear >= 4 && pitch > 68.0f) {
            boolean sneaking = player.isSneaking();
            // The ScaffoldEagleWasSneak buffer stores the previous sneak state as 1.0 or 0.0, so a
            // toggle is counted whenever the current state differs.
            if (sneaking != (data.getBuffer("ScaffoldEagleWasSneak") > 0.5)) {
                data.incrementSneakToggles();
            }
            data.setBuffer("ScaffoldEagleWasSneak", sneaking ? 1.0 : 0.0);
            int toggles = data.getSneakToggles();
            if (toggles >= 5 && placesNear >= 6 && !pitchLockAtBlock) {
                data.addBuffer("ScaffoldEagle", 1.0);
                if (data.getBuffer("ScaffoldEagle") >= 7.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("eagle-toggle (toggles=%d n=%d)", toggles, placesNear), event);
                    data.setBuffer("ScaffoldEagle", 2.0);
                    data.resetSneakToggles();
                }
            } else {
                data.reduceBuffer("ScaffoldEagle", 0.25);
            }
        } else if (placesNear <= 1) {
            data.resetSneakToggles();
            data.setBuffer("ScaffoldEagleWasSneak", 0.0);
            data.reduceBuffer("ScaffoldEagle", 0.35);
        }

        // LookMismatch: while building, the look direction does not point towards the placed block.
        if (!placedBelowPlayer && targetNear && horizontal > 0.16 && placesNear >= 4) {
            Vector look = player.getEyeLocation().getDirection();
            Vector target = new Vector(dx, yDiff - 0.50, dz);
            // Very short offsets are skipped, so normalising never runs on a near-zero vector; in
            // that case the buffer is left unchanged.
            if (target.lengthSquared() > 0.01) {
                target.normalize();
                double lookDot = look.dot(target);
                if (lookDot < 0.15 && pitch < 70.0f) {
                    data.addBuffer("ScaffoldLookMismatch", 1.25);
                    if (data.getBuffer("ScaffoldLookMismatch") >= 6.5) {
                        plugin.handleFlag(player, "Scaffold",
                                String.format("look-mismatch (dot=%.2f pitch=%.1f)", lookDot, pitch), event);
                        data.setBuffer("ScaffoldLookMismatch", 2.0);
                    }
                } else {
                    data.reduceBuffer("ScaffoldLookMismatch", 0.30);
                }
            }
        } else {
            data.reduceBuffer("ScaffoldLookMismatch", 0.25);
        }

        // Rapid bridge: last placement gap below a ping-adjusted threshold while airborne.
        if (!placedBelowPlayer && placesNear >= 4 && horizontal > 0.14 && targetNear && !pitchLockAtBlock && !grounded) {
            List<Long> delays = data.getPlaceDelays();
            // An empty delay list yields 9999, which never falls under the threshold. Example:
            // ping 150 gives a threshold of 90 + 15 = 105 ms.
            long recent = delays == null || delays.isEmpty() ? 9999L : delays.get(0);
            long threshold = 90L + ping / 10L;
            if (recent > 0 && recent < threshold) {
                // Gaps under 50 ms add 1.60, so three of them (4.8) pass 4.50.
                data.addBuffer("ScaffoldRapidBridge", recent < 50L ? 1.60 : 1.10);
                if (data.getBuffer("ScaffoldRapidBridge") >= 4.50) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("rapid-bridge (gap=%dms n=%d)", recent, placesNear), event);
                    data.setBuffer("ScaffoldRapidBridge", 3.0);
                }
            } else {
                data.reduceBuffer("ScaffoldRapidBridge", 0.25);
            }
        } else {
            data.reduceBuffer("ScaffoldRapidBridge", 0.20);
        }

        // Perfectly rounded rotation while bridging close to 45 degree yaw increments.
        if (!placedBelowPlayer && targetNear && placesNear >= 4 && horizontal > 0.12 && !pitchLockAtBlock) {
            float yawFrac = yaw % 1.0f;
            float pitchFrac = pitch % 1.0f;
            // A yaw or pitch counts as rounded when it lies within 0.001 of a multiple of 0.5
            // degrees. Example: yaw 45.0 is rounded and near a 45-degree multiple.
            boolean roundedYaw = Math.abs(yawFrac) < 0.001f || Math.abs(yawFrac - 1.0f) < 0.001f || Math.abs(yaw % 0.5f) < 0.001f;
            boolean roundedPitch = Math.abs(pitchFrac) < 0.001f || Math.abs(pitchFrac - 1.0f) < 0.001f || Math.abs(pitch % 0.5f) < 0.001f;
            float yawFast = Math.abs(yaw % 45.0f);
            // True within half a degree of any multiple of 45, which includes 0 and 90.
            boolean nearDiagonal = yawFast < 0.5f || yawFast > 44.5f;
            if ((roundedYaw || roundedPitch) && nearDiagonal && placesNear >= 6) {
                data.addBuffer("ScaffoldRoundedRot", 1.10);
                if (data.getBuffer("ScaffoldRoundedRot") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("rounded-rotation (yaw=%.3f pitch=%.3f n=%d)", yaw, pitch, placesNear), event);
                    data.setBuffer("ScaffoldRoundedRot", 3.0);
                }
            } else {
                data.reduceBuffer("ScaffoldRoundedRot", 0.35);
            }
        } else {
            data.reduceBuffer("ScaffoldRoundedRot", 0.25);
        }

        // Ray trace against the placement target. Only used when no other signal explains the placement.
        if (!scaffoldLike && targetNear && placesNear >= 3 && horizontal > 0.10) {
            Location eyes = player.getEyeLocation();
            Vector direction = eyes.getDirection();
            Location targetCenter = placeLoc.clone().add(0.5, 0.5, 0.5);
            try {
                // Traces up to 4.5 blocks from the eyes, ignoring fluids and passable blocks;
                // hitting either the placed block or the block clicked counts as seeing the
                // target.
                RayTraceResult hit = player.getWorld().rayTraceBlocks(eyes, direction, 4.50,
                        FluidCollisionMode.NEVER, true);
                boolean sawTarget = false;
                if (hit != null && hit.getHitBlock() != null) {
                    Block hitBlock = hit.getHitBlock();
                    Block placeBlock = placeLoc.getBlock();
                    Block againstBlock = event.getBlockAgainst();
                    sawTarget = hitBlock.equals(placeBlock) || hitBlock.equals(againstBlock);
                }
                if (!sawTarget && pitch < 80.0f) {
                    data.addBuffer("ScaffoldRaytrace", 1.30);
                    if (data.getBuffer("ScaffoldRaytrace") >= 7.0) {
                        double lookDot = direction.dot(targetCenter.toVector().subtract(eyes.toVector()).normalize());
                        plugin.handleFlag(player, "Scaffold",
                                String.format("raytrace-miss (dot=%.3f pitch=%.1f n=%d)", lookDot, pitch, placesNear), event);
                        data.setBuffer("ScaffoldRaytrace", 2.5);
                    }
                } else {
                    data.reduceBuffer("ScaffoldRaytrace", 0.40);
                }
            } catch (Throwable ignored) {
                data.reduceBuffer("ScaffoldRaytrace", 0.20);
            }
        } else {
            data.reduceBuffer("ScaffoldRaytrace", 0.25);
        }
    }

    /**
     * Players with night vision are skipped entirely. The four tests share the "Xray" buffer with
     * different triggers, so one break can add to it several times.
     */
    private void checkXray(Player player, PlayerData data, Block block, boolean exposed, BlockBreakEvent event) {
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) return;
        double ratio = data.getOreRatio();
        int ores = data.getOresMined(), total = data.getBlocksMined();
        // Needs more than 100 mined blocks and an ore ratio above 8%. Example: 10 ores out of 110
        // blocks is about 9.1%.
        if (total > 100 && ratio > 0.08) {
            data.addBuffer("Xray", 1.5);
            if (data.getBuffer("Xray") > 6.0) {
                plugin.handleFlag(player, "Xray",
                        String.format("high-ratio (%.1f%%, %d/%d)",
                                ratio * 100.0, ores, total), event);
                data.setBuffer("Xray", 3.0);
            }
        }
        // 300,000 ms is five minutes; more than 20 ores inside that window adds 2.0.
        int f = data.getOresMinedWithin(300_000L);
        if (f > 20) {
            data.addBuffer("Xray", 2.0);
            if (data.getBuffer("Xray") > 8.0) {
                plugin.handleFlag(player, "Xray",
                        String.format("fast-mining (%d dmd/5m)", f), event);
                data.setBuffer("Xray", 4.0);
            }
        }
        // Mining an enclosed ore while the block at the eyes has light level 0.
        if (exposed && player.getEyeLocation().getBlock().getLightLevel() == 0) {
            data.addBuffer("Xray", 1.0);
            if (data.getBuffer("Xray") > 5.0) {
                plugin.handleFlag(player, "Xray", "mining-in-darkness", event);
                data.setBuffer("Xray", 3.0);
            }
        }
        Location eyes = player.getEyeLocation();
        double dot = eyes.getDirection().dot(
                block.getLocation().add(0.5, 0.5, 0.5).toVector()
                        .subtract(eyes.toVector()).normalize());
        // Aim within about 11.5 degrees of the ore's centre (dot > 0.980) while mining an enclosed
        // ore.
        if (exposed && dot > 0.980) {
            data.addBuffer("Xray", 1.2);
            if (data.getBuffer("Xray") > 7.0) {
                plugin.handleFlag(player, "Xray",
                        String.format("precise-look (dot=%.3f)", dot), event);
                data.setBuffer("Xray", 3.0);
            }
        }
    }
}
