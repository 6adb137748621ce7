/*
 * Runs movement checks on every player move, plus handlers for velocity, teleport, wind charges,
 * item use, block placing and quitting. onMove is the hub. It filters out moves that are not
 * judged, updates shared per-player state in PlayerData (positions, motion and rotation history,
 * ground state, anchor, simulation results), calls each enabled handle*Check method in a fixed
 * order, and advances the ground and air tick counters last. Most checks share one pattern: a
 * suspicious move adds to a named buffer in PlayerData, other moves drain it, and passing a
 * threshold sends an alert through the plugin and lowers the buffer to a restart value. The other
 * event handlers record exemptions and timestamps that the checks read to skip or soften
 * themselves. The block-geometry helpers at the end answer ground, liquid, climbable and collision
 * questions, mostly through BlockCache.
 */
package com.alpha.novaac.movement;

import com.alpha.novaac.BlockCache;
import com.alpha.novaac.DataStore;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {
    private final Main plugin;
    /**
     * Created once per processor. handleFlyCheck passes simulation deviations to its evaluate
     * method and only alerts when the returned result is not marked filtered. Moves without a
     * simulation miss are reported back through markLegitimate.
     */
    private final DataStore fpf;

    /**
     * Vertical physics values used by handleFlyCheck. For each airborne move the predicted
     * vertical motion is (lastY - GRAVITY) * Y_DRAG; for example, a last value of 0.42 predicts
     * about 0.3332. JUMP_Y is the rise accepted on a jump frame and the base height for HighJump.
     */
    private static final double GRAVITY = 0.08;
    private static final double Y_DRAG = 0.9800000190734863;
    private static final double JUMP_Y = 0.41999998688697815;
    private static final double MAX_SPRINT_H = 0.3613;

    /**
     * Per-player sliding windows for handleRollingSpeedCheck, keyed by UUID. Each entry is a pair
     * of {horizontal distance, cap for that move}. A window is discarded on any exemption and on
     * quit, and cleared after an alert.
     */
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> rollingSpeedWindows = new ConcurrentHashMap<>();
    /**
     * A window must hold 16 grounded samples before its averages are judged. The two caps are the
     * base average ceilings for sprinting and walking; potion and lag adjustments are added to
     * them per sample.
     */
    private static final int ROLLING_WINDOW_SIZE = 16;
    private static final double ROLLING_SPRINT_CAP = 0.300;
    private static final double ROLLING_WALK_CAP = 0.235;

    /**
     * Fields backing the single-entry cache of isNearComplexBlock: the last scanned block
     * coordinates, its world, the result and the scan time. A null lastComplexBlockResult means no
     * entry has been stored yet.
     */
    private int lastComplexBlockX, lastComplexBlockY, lastComplexBlockZ;
    private World lastComplexBlockWorld;
    private Boolean lastComplexBlockResult = null;
    private long lastComplexBlockTime = 0;
    private static final long COMPLEX_BLOCK_CACHE_MS = 50L;

    public MovementProcessor(Main plugin) {
        this.plugin = plugin;
        this.fpf = new DataStore();
    }

    /**
     * Builds a per-player tolerance. It adds allowances for ping, low server TPS, mobile clients,
     * lag spikes and ping variance, nudges the sum for trust, floors it at half the base, and
     * scales it by the plugin's per-player variant multiplier. Example: base 0.06, ping 300, TPS
     * 16, desktop client, trust 0.5 gives 0.06 + 0.10 + 0.05 + 0.06 + 0.10 = 0.37 before the
     * multiplier.
     */
    private double getMovementTolerance(PlayerData data, double baseTolerance) {
        double tolerance = baseTolerance;
        int pingMs = data.getPing();

        // The linear ping allowance starts above 100 ms and reaches its 0.12 cap at 340 ms. Above
        // 250 ms a flat 0.05 is added as well, so the two stack for high-latency players.
        if (pingMs > 100) tolerance += Math.min((pingMs - 100) / 2000.0, 0.12);
        if (pingMs > 250) tolerance += 0.05;

        if (plugin.getTpsMonitor() != null) {
            double tps = plugin.getTpsMonitor().getTPS();
            // The TPS thresholds stack. Below 19 adds 0.06, below 17 adds another 0.10, and below
            // 15 adds another 0.15, so a server at 14 TPS adds 0.31 in total.
            if (tps < 19.0) tolerance += 0.06;
            if (tps < 17.0) tolerance += 0.10;
            if (tps < 15.0) tolerance += 0.15;
        }

        if (data.isMobile()) tolerance += 0.08;
        if (data.isLagSpiking()) tolerance += 0.10;
        if (data.getPingVariance() > 60) tolerance += 0.05;

        double trust = data.getTrustScore();
        // Trust below 0.3 tightens the tolerance by 0.03, and trust above 0.8 loosens it by 0.03.
        // Between those values trust has no effect.
        if (trust < 0.3) tolerance -= 0.03;
        if (trust > 0.8) tolerance += 0.03;

        double variant = 1.0;
        org.bukkit.entity.Player player = data.getPlayer();
        if (player != null) {
            variant = plugin.getPlayerVariantMultiplier(player);
        }

        // The floor only binds when deductions push the sum below half the base. For example, base
        // 0.035 with trust 0.2 and no other allowances gives 0.005, which is raised to 0.0175.
        // When PlayerData has no player object, the multiplier stays 1.0.
        return Math.max(baseTolerance * 0.5, tolerance) * variant;
    }

    /**
     * Records each velocity the server applies. It adds the vector to pending velocity, grants a
     * velocity exemption of 10, and arms the confirmation step in onMove with the expected vector
     * and a tick counter of zero.
     */
    @EventHandler
    public void onVelocity(PlayerVelocityEvent e) {
        Player p = e.getPlayer();
        PlayerData data = plugin.getData(p);

        // Velocity received while gliding also updates the firework timestamp. Fly, speed,
        // long-jump and elytra checks treat that timestamp as a 3 to 5 second exemption window.
        if (p.isGliding()) {
            data.setLastFireworkBoost(System.currentTimeMillis());
        }

        Vector velocity = e.getVelocity();
        data.addVelocity(velocity);
        // onMove consumes the waiting flag and tick counter. It compares the vertical part of this
        // vector with each following move until one matches or the tick budget runs out.
        data.setVelocityExemption(10);
        data.setExpectedVelocity(velocity.clone());
        data.setWaitingForVelocity(true);
        data.setVelocityTicks(0);
    }

    /**
     * Wind charges launch players upward; remember the tick so the fly checks can
     * exempt the following upward motion.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWindChargeDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        // Matches by entity type name, so any damager type whose name contains WIND_CHARGE counts.
        // The stored tick exempts the fly checks for 60 ticks and HighJump for 30.
        if (!e.getDamager().getType().name().contains("WIND_CHARGE")) return;

        PlayerData data = plugin.getData((Player) e.getEntity());
        if (data == null) return;

        data.setLastWindChargeTick(data.getTickCount());
    }

    /**
     * Grants a teleport exemption sized by cause and destination. It then clears the fly-related
     * buffers and the simulation state, so motion from before the teleport cannot count against
     * the new position.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        PlayerData data = plugin.getData(e.getPlayer());
        if (data == null) return;

        // The exemption is 10 by default and 25 for ender pearls. It is raised to at least 40 when
        // the destination block is air and the block under it is not solid, so a pearl into open
        // air ends with 40.
        int expTicks = 10;
        if (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            expTicks = 25;
        }

        Location to = e.getTo();
        if (to != null) {
            Material below = to.getWorld().getBlockAt(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ()).getType();
            Material at = to.getBlock().getType();

            // A destination in air over a non-solid block means the player falls right after
            // arriving, so the longer exemption covers that drop.
            if (at == Material.AIR && !below.isSolid()) {
                expTicks = Math.max(expTicks, 40);
            }
        }

        data.setTeleportExemption(expTicks);

        // Only these four buffers and the simulation are reset. Other movement buffers such as
        // Speed or Step keep their values across the teleport.
        data.setBuffer("Fly", 0);
        data.setBuffer("FlyBlatantSim", 0);
        data.setBuffer("VanillaFly", 0);
        data.setBuffer("LiquidFly", 0);
        data.resetSimulationState();

        // Teleporting while riding, or with vehicle ticks still counted, records a vehicle exit.
        // handleFlyCheck treats that exit as a 2.5 second window in which all fly buffers are held
        // at zero.
        if (data.getVehicleTicks() > 0 || e.getPlayer().getVehicle() != null) {
            data.markVehicleExit();
        }

        // A teleport resets any persistent rollback anchor.
        data.clearPersistentRollback();
    }

    /**
     * A right-click with an item whose type name contains WIND_CHARGE stamps the same wind-charge
     * tick as being hit by one. The following launch is therefore exempted even if no damage event
     * arrives.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction().name().contains("RIGHT_CLICK")) {
            ItemStack item = e.getItem();
            if (item != null && item.getType().name().contains("WIND_CHARGE")) {
                PlayerData data = plugin.getData(e.getPlayer());
                if (data == null) return;
                data.setLastWindChargeTick(data.getTickCount());
            }
        }
    }

    /**
     * Finishing eating or drinking clears the using-item flag, so handleNoSlowCheck stops treating
     * later moves as item-slowed.
     */
    @EventHandler
    public void onItemConsume(org.bukkit.event.player.PlayerItemConsumeEvent e) {
        PlayerData data = plugin.getData(e.getPlayer());
        if (data != null) {
            data.setUsingItem(false);
        }
    }

    /**
     * Main movement pipeline at HIGHEST priority. Moves are dropped entirely when the anticheat is
     * disabled, sampling declines, the player is in creative or spectator or is flying, data is
     * missing, or the grace period is active. Otherwise it updates ground state, histories and
     * anchors, runs the simulation, and calls the checks. Ground and air counters advance only at
     * the very end, so every check reads the counts from before this move.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMove(PlayerMoveEvent e) {
        if (!plugin.isAnticheatEnabled()) return;

        Player p = e.getPlayer();

        if (plugin.getAdaptiveSamplingSystem() != null) {
            // When adaptive sampling declines this move, nothing below runs. Histories, anchors
            // and tick counters are then not updated for the skipped move either.
            if (!plugin.getAdaptiveSamplingSystem().shouldSample(p, "Fly")) {
                return;
            }
        }

        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR || p.isFlying()) {
            return;
        }

        PlayerData data = plugin.getData(p);
        if (data == null) return;
        // Moves within the 2000 ms grace period are ignored before any state is touched.
        if (data.isInGracePeriod(2000)) return;

        long now = System.currentTimeMillis();

        if (plugin.getStatisticalAnomalyCheck() != null) {
            // The recorded value is Location.distance, so vertical movement is included in this
            // metric despite its name.
            plugin.getStatisticalAnomalyCheck().recordMetric(p, "horizontal_speed", e.getFrom().distance(e.getTo()));
        }

        if (p.isGliding()) {
            data.setLastGlideTime(now);
        }

        Location from = e.getFrom(), to = e.getTo();
        // Ground is the union of three sources: a collision probe 0.01 below the destination, the
        // player's reported on-ground flag, and the client ground flag held in PlayerData. Any one
        // of them makes onGnd true. isColliding only reacts to stair, slab, ice, wall and fence
        // blocks, so ordinary full blocks are detected through the other two sources.
        boolean onGnd = isColliding(to.clone().add(0, -0.01, 0)) || p.isOnGround() || data.isClientOnGround();
        data.setServerOnGround(onGnd);

        data.addPosition(to);

        // Velocity confirmation, armed by onVelocity. Mobile clients are not tracked. A pending
        // velocity whose vertical part is 0.01 or less in magnitude is dropped at once in the else
        // branch, because only the vertical part is matched.
        if (data.isWaitingForVelocity() && !data.isMobile() && to != null && from != null) {
            Vector expectedVel = data.getExpectedVelocity();
            if (expectedVel != null && Math.abs(expectedVel.getY()) > 0.01) {
                data.incrementVelocityTicks();

                double actualYDiff = to.getY() - from.getY();
                double expectedY = expectedVel.getY();

                // The velocity is confirmed when the player rises by within 0.005 of the expected
                // vertical velocity. For example, expected 0.40 and an observed rise of 0.398
                // confirms. A confirmation also drains the Velocity buffer by 1.
                if (actualYDiff > 0 && Math.abs(actualYDiff - expectedY) <= 0.005) {
                    data.decrementBuffer("Velocity", 1.0);
                    data.setWaitingForVelocity(false);
                } else {
                    // The tick budget is 15 plus one tick per 50 ms of ping. For example, 200 ms
                    // ping allows 19 ticks before the velocity counts as missed.
                    int maxTicks = Math.max(15, data.getPing() / 50 + 15);
                    if (data.getVelocityTicks() > maxTicks) {
                        // A collision block two above either position may have stopped the rise,
                        // so it suppresses the penalty. Either way the wait ends here. Two
                        // penalised misses of 1.5 each take the buffer above 2.0 and alert.
                        boolean hasSolidAbove = isColliding(to.clone().add(0, 2.0, 0)) || isColliding(from.clone().add(0, 2.0, 0));
                        if (!hasSolidAbove) {
                            data.incrementBuffer("Velocity", 1.5);
                            if (data.getBuffer("Velocity") > 2.0) {
                                plugin.sendAlert(p, "Velocity", String.format("transaction-confirm (missed expected=%.3f, ticks=%d)", expectedY, data.getVelocityTicks()), e);
                            }
                        }
                        data.setWaitingForVelocity(false);
                    }
                }
            } else {
                // A velocity with no usable vertical part is simply forgotten, with no buffer
                // change.
                data.setWaitingForVelocity(false);
            }
        }

        // Invalid-ground test: the reported on-ground flag is set while isStandableGround finds
        // nothing at the destination, outside velocity and teleport exemptions. Next to stairs,
        // slabs and similar blocks at either end, the counter is reset and Scaffold and Jesus both
        // drain by 0.2 instead.
        if (p.isOnGround() && !isStandableGround(to) && !data.isVelocityExempt() && !data.isTeleportExempt()) {
            if (!isNearComplexBlock(to) && !isNearComplexBlock(from)) {
                data.incrementInvalidGroundTicks();
                // Only the fifth and later consecutive invalid-ground moves score, so mismatches
                // lasting up to four moves are tolerated.
                if (data.getInvalidGroundTicks() > 4) {
                    boolean fromStandable = isStandableGround(from);
                    // Liquid 0.1 or 1.0 below the destination turns the case into water walking
                    // (Jesus), unless the previous position was standable ground, in which case it
                    // stays a Scaffold case. From zero, three scoring moves of 2.0 each alert in
                    // either branch.
                    if ((!isLiquid(to.clone().add(0, -0.1, 0)) && !isLiquid(to.clone().add(0, -1.0, 0))) || fromStandable) {
                        data.incrementBuffer("Scaffold", 2.0);
                        if (data.getBuffer("Scaffold") > 5.0) {
                            plugin.sendAlert(p, "Scaffold", "invalid-ground (spoofing)", e);
                            data.setBuffer("Scaffold", 3.0);
                        }
                    } else {
                        data.incrementBuffer("Jesus", 2.0);
                        if (data.getBuffer("Jesus") >= 5.0) {
                            plugin.sendAlert(p, "Jesus", "water-walk (spoof)", e);
                            data.setBuffer("Jesus", 2.0);
                        }
                    }
                }
            } else {
                data.resetInvalidGroundTicks();
                data.decrementBuffer("Scaffold", 0.2);
                data.decrementBuffer("Jesus", 0.2);
            }
        } else {
            // Any move that is not an invalid-ground candidate resets the consecutive counter.
            // Jesus is not drained on this path, only Scaffold.
            data.resetInvalidGroundTicks();
            data.decrementBuffer("Scaffold", 0.1);
        }

        data.addPacketTimestamp(now);
        data.addRotationHistory(to.getYaw(), to.getPitch());

        // motion is this move's full displacement. Its horizontal length hDist is stored before
        // any check runs, and the speed-prediction checks read it back through
        // getLastHorizontalDistance.
        Vector motion = to.toVector().subtract(from.toVector());
        double hDist = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        data.addMotionHistory(motion);
        data.setLastHorizontalDistance(hDist);
        data.updateYMotion(motion.getY());

        // Counts consecutive moves whose destination equals the stored one exactly;
        // Location.equals compares world, coordinates, yaw and pitch. From the sixth repeat, each
        // repeat adds 2.0 to Packet, so the third scoring repeat reaches 6.0. The buffer is not
        // lowered after alerting, so later repeats alert again.
        if (data.getLastPacketLocation() != null && data.getLastPacketLocation().equals(to)) {
            data.setDuplicatePosCount(data.getDuplicatePosCount() + 1);
            if (data.getDuplicatePosCount() > 5) {
                data.incrementBuffer("Packet", 2.0);
                if (data.getBuffer("Packet") >= 6.0) {
                    plugin.sendAlert(p, "Packet", "Duplicate", e);
                }
            }
        } else {
            data.setDuplicatePosCount(0);
            data.decrementBuffer("Packet", 0.3);
        }
        data.setLastPacketLocation(to.clone());

        // True when any one of the eight movement buffers is above 1.0. While it is true, the
        // anchor is held instead of advanced.
        boolean gravityFlyFlagged = data.getBuffer("Fly") > 1.0
                || data.getBuffer("Speed") > 1.0
                || data.getBuffer("Step") > 1.0
                || data.getBuffer("AirJump") > 1.0
                || data.getBuffer("LongJump") > 1.0
                || data.getBuffer("HighJump") > 1.0
                || data.getBuffer("Jesus") > 1.0
                || data.getBuffer("Spider") > 1.0;

        // The safe anchor only advances on ground ticks while no movement buffer is active.
        boolean anchorGround = onGnd && !gravityFlyFlagged;
        // During a teleport exemption the anchor is neither advanced nor frozen. On a qualifying
        // ground move, the anchor moves to the previous position only when that position was
        // itself standable ground. The clean-ground counter drives the release of a frozen anchor.
        if (!data.isTeleportExempt()) {
            if (anchorGround) {
                if (isStandableGround(from)) {
                    data.updateSafeAnchor(from);
                }
                data.incrementCleanGroundTicks();
                data.tryReleaseFrozenAnchor();
            } else {
                // Airborne or flagged: hold the current anchor.
                data.freezeAnchorIfNeeded();
                data.resetCleanGroundTicks();
            }
        }

        // Liquid is tested around both ends and directly at each location. Any hit stamps
        // lastLiquidTick, which the fly, speed, spider, Jesus and rolling-speed checks use as a
        // recency exemption of 3 to 20 ticks.
        boolean inLiquid = isNearLiquid(to);
        boolean wasInLiquid = isNearLiquid(from) || isLiquid(from) || isLiquid(to);
        if (inLiquid || wasInLiquid) {
            data.setLastLiquidTick(data.getTickCount());
        }

        boolean standingOnBoat = false;
        try {
            // Any nearby entity whose type name contains BOAT, within 0.8 × 1.0 × 0.8 blocks,
            // counts as standing on a boat. Exceptions from the entity query are swallowed and
            // leave the flag false. The tick gives fly, NoFall and Jesus a short exemption.
            for (org.bukkit.entity.Entity entity : p.getNearbyEntities(0.8, 1.0, 0.8)) {
                if (entity.getType().name().contains("BOAT")) {
                    standingOnBoat = true;
                    break;
                }
            }
        } catch (Exception ignored) {}
        if (standingOnBoat) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }

        // Leaving liquid on this move grants a velocity exemption of 6. Every check that honours
        // velocity exemption then skips the next moves.
        if (wasInLiquid && !inLiquid) {
            data.setVelocityExemption(6);
        }

        // Default deviation used when the simulation is skipped: 0.06 for mobile, 0.0001
        // otherwise. It is passed to handleFlyCheck, where only values above 0.1 count as a
        // simulation miss, so neither default scores there.
        double simDeviation = data.isMobile() ? 0.06 : 0.0001;

        boolean isElytraOrFirework = p.isGliding();
        boolean hasRecentFirework = (now - data.getLastFireworkBoost()) < 5000;
        boolean hasLevitation = p.hasPotionEffect(PotionEffectType.LEVITATION);

        // Gliding, a firework within 5 s and levitation move the player outside the gravity model.
        // For those moves the simulation, the timer check and the EWMA scoring are skipped,
        // together with the general movement exemption.
        boolean shouldSkipSimulation = data.isMovementExempt()
                || isElytraOrFirework
                || hasRecentFirework
                || hasLevitation;

        if (!shouldSkipSimulation) {
            // handleTimerCheck runs only on simulated moves. The timer balance is therefore not
            // updated while gliding, boosted or levitating.
            handleTimerCheck(p, data, e);

            simDeviation = plugin.getSimulationEngine().calculateMovementDeviation(p, from, to, data);
            data.recordSimDeviation(simDeviation);

            // Scoring waits for more than 15 simulated ticks. A violation needs six consecutive
            // deviations with EWMA above the hard limit, or ten with EWMA above the softer
            // minimum. Desktop limits are 0.010 and 0.005; mobile limits are 0.120 and 0.070. Each
            // violation adds 1.8 and costs 0.035 trust, so the second violation in a row passes
            // 2.0 and alerts. After the restart at 1.5, each further violation alerts.
            if (data.getSimTicks() > 15) {
                double ewmaDev = data.getMovementEWMA();
                int consec = data.getConsecutiveDeviations();

                double maxEWMA  = data.isMobile() ? 0.120 : 0.010;
                double minDev   = data.isMobile() ? 0.070 : 0.005;

                if (consec >= 6 && (ewmaDev > maxEWMA || (consec >= 10 && ewmaDev > minDev))) {
                    data.incrementBuffer("Simulation", 1.8);
                    data.decrementTrust(0.035);
                    if (data.getBuffer("Simulation") >= 2.0) {
                        plugin.sendAlert(p, "Simulation",
                                String.format("phys-dev (ewma=%.4f consec=%d)", ewmaDev, consec), e);
                        data.setBuffer("Simulation", 1.5);
                    }
                } else {
                    data.decrementBuffer("Simulation", 0.15);
                    data.incrementTrust(0.015);
                }
            }
        } else {
            // Skipped moves invalidate the simulation and clear its EWMA and streak, so scoring
            // resumes from scratch. The boost cases also drain Simulation and zero
            // SimulationDrift.
            data.setSimValid(false);
            data.resetMovementEWMA();
            data.resetConsecutiveDeviations();
            if (isElytraOrFirework || hasRecentFirework || hasLevitation) {
                data.decrementBuffer("Simulation", 0.3);
                data.setBuffer("SimulationDrift", 0);
            }
        }

        // The prediction margin is 0.05, plus 0.002 per ms of ping above 30, plus 0.10 below 19
        // TPS. Example: 130 ms ping gives 0.25, so a deviation of 0.30 is stored with error 0.05.
        double movPredMargin = 0.05 + Math.max(0.0, (data.getPing() - 30) * 0.002);
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) movPredMargin += 0.10;

        if (!shouldSkipSimulation) {
            double movError = Math.max(0.0, simDeviation - movPredMargin);
            data.setLastMovementPredResult(
                    new com.alpha.novaac.predict.MovementPredictor.PredResult(
                            simDeviation, movError, data.getMovementEWMA()));
        } else {
            data.setLastMovementPredResult(
                    com.alpha.novaac.predict.MovementPredictor.PredResult.clean());
        }

        boolean isMobile = data.isMobile();

        // The checks run in this fixed order, and several read buffers that earlier checks wrote
        // on the same move. handleSpeedCheck, handleStepCheck, handleNoFallCheck, handleJesusCheck
        // and handleSpiderCheck skip or soften when Fly is already raised, and handleStrafeCheck
        // needs a raised Speed buffer. Reordering these calls changes the results.
        if (plugin.isCheckEnabled("movement", "fly")) {
            handleFlyCheck(p, data, motion, to, from, e, simDeviation, isMobile);
        }

        if (plugin.isCheckEnabled("movement", "speed")) {
            handleSpeedCheck(p, data, motion, hDist, from, to, onGnd, e);
        }

        if (plugin.isCheckEnabled("movement", "groundspoof")) {
            handleGroundSpoofCheck(p, data, to, from, motion, e, isMobile);
        }

        if (plugin.isCheckEnabled("movement", "phase") || plugin.isCheckEnabled("movement", "noclip")) {
            handlePhaseCheck(p, data, from, to, motion, e, isMobile);
        }

        if (plugin.isCheckEnabled("movement", "clicktp")) {
            handleClickTPCheck(p, data, from, to, e);
        }

        if (plugin.isCheckEnabled("movement", "step")) {
            handleStepCheck(p, data, motion, to, e);
        }

        if (plugin.isCheckEnabled("movement", "nofall") || plugin.isCheckEnabled("damage", "nofall")) {
            handleNoFallCheck(p, data, to, e);
        }

        if (plugin.isCheckEnabled("movement", "fastclimb")) {
            handleFastClimbCheck(p, data, to, motion, e);
        }

        // The calls without an outer isCheckEnabled test either test their own flag inside (Jesus,
        // NoSlow, GuiMove, Anchor, BadPackets, Blink, AntiDisabler) or run on every judged move
        // (Scaffold, Sneak, EntitySpeed, Parkour, Slippy, SafeWalk, Strafe).
        handleJesusCheck(p, data, to, from, motion, e, isMobile);
        if (plugin.isCheckEnabled("movement", "blatantmove")) {
            handleBlatantMoveCheck(p, data, motion, e);
        }

        // The elytra and boat simulation checks are static calls that run on every judged move,
        // regardless of the enable flags tested in this method.
        com.alpha.novaac.engine.ElytraSimulationCheck.check(p, data, from, to, plugin);
        com.alpha.novaac.engine.BoatSimulationCheck.check(p, data, from, to, plugin);

        if (plugin.isCheckEnabled("movement", "elytrafly") || plugin.isCheckEnabled("movement", "extraelytra")) {
            handleElytraCheck(p, data, motion, e);
        }

        if (plugin.isCheckEnabled("movement", "airjump")) {
            handleAirJumpCheck(p, data, motion, e);
        }

        handleNoSlowCheck(p, data, motion, e);

        if (plugin.isCheckEnabled("movement", "antivoid")) {
            handleAntiVoidCheck(p, data, to, motion, e);
        }

        handleGuiMoveCheck(p, data, motion, e);

        handleScaffoldCheck(p, data, motion, to, e, isMobile);

        if (plugin.isCheckEnabled("movement", "spider")) {
            handleSpiderCheck(p, data, to, e);
        }

        if (plugin.isCheckEnabled("movement", "longjump")) {
            handleLongJumpCheck(p, data, motion, e);
        }

        if (plugin.isCheckEnabled("movement", "highjump")) {
            handleHighJumpCheck(p, data, motion, e);
        }

        handleSneakCheck(p, data, hDist, e);
        if (plugin.isCheckEnabled("movement", "boatfly")) {
            handleBoatFlyCheck(p, data, motion, e);
        }

        handleEntitySpeedCheck(p, data, motion, e);

        handleParkourCheck(p, data, to, from, e);
        handleSlippyCheck(p, data, hDist, from, e);
        handleAnchorCheck(p, data, motion, e);
        handleSafeWalkCheck(p, data, motion, to, e);
        handleStrafeCheck(p, data, motion, hDist, e);
        handleBadPacketsCheck(p, data, to, from, e);
        handleBlinkCheck(p, data, from, to, e);
        handleAntiDisablerCheck(p, data, now, e);


        // Velocity is judged when either the combat or the movement velocity flag is on.
        if (plugin.isCheckEnabled("combat", "velocity") || plugin.isCheckEnabled("movement", "velocity")) {
            handleVelocityCheck(p, data, motion, e);
        }

        if (plugin.isCheckEnabled("movement", "speed")) {
            handleRollingSpeedCheck(p, data, hDist, onGnd, e);
        }

        // Bookkeeping after all checks. The last motion, ground flag and sneaking state are stored
        // for the next move. Then the counters advance: landing resets air and jump ticks, and
        // being airborne resets ground ticks.
        data.updateMotion(from, to);
        data.setLastOnGround(onGnd);
        data.setSneakingLastTick(p.isSneaking());

        if (onGnd) {
            data.setGroundTicks(data.getGroundTicks() + 1);
            data.setAirTicks(0);
            data.resetJumpTicks();
        } else {
            data.setAirTicks(data.getAirTicks() + 1);
            data.setGroundTicks(0);
            data.incrementJumpTicks();
        }

        // Pending velocity is cleared last, after every check on this move has been able to read
        // it.
        data.clearPendingVelocity();
    }

    /**
     * Tracks, in nanoseconds, how far the client's moves run ahead of real time. Each move credits
     * 50 ms minus the real time since the previous move. Moves arriving every 40 ms add 10 ms
     * each, so the 19th such move takes the balance past 180 ms. From then on each move adds 1.5
     * to Timer, and ten over-limit moves reach 15 and alert.
     */
    private void handleTimerCheck(Player p, PlayerData data, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "timer")) return;

        // Lag spikes, teleport exemption and riding reset the balance and restart timing. Moves
        // that arrive in a burst after lag therefore cannot build up credit.
        if (data.isLagSpiking() || data.isTeleportExempt() || p.isInsideVehicle()) {
            data.setTimerBalance(0);
            data.setLastTimerUpdate(System.nanoTime());
            return;
        }

        long now = System.nanoTime();
        long lastUpdate = data.getLastTimerUpdate();

        // The first sample only sets the reference time and judges nothing.
        if (lastUpdate == 0) {
            data.setLastTimerUpdate(now);
            return;
        }

        long delta = 50000000L - (now - lastUpdate);
        data.addTimerBalance(delta);
        data.setLastTimerUpdate(now);

        // The lower clamp at -150 ms limits how much a long pause can offset later fast moves.
        if (data.getTimerBalance() < -150000000L) {
            data.setTimerBalance(-150000000L);
        }

        if (data.getTimerBalance() > 180000000L) {
            data.incrementBuffer("Timer", 1.5);
            if (data.getBuffer("Timer") >= 15.0) {
                plugin.sendAlert(p, "Timer", String.format("balance-nanos (ahead=%dms)", data.getTimerBalance() / 1000000L), e);
                // After an alert, 120 ms is taken off the balance and Timer restarts at 8.0. If
                // the speed-up continues, the fifth further over-limit move reaches 15.5 and
                // alerts again.
                data.addTimerBalance(-120000000L);
                data.setBuffer("Timer", 8.0);
            }
        } else {
            data.decrementBuffer("Timer", 0.04);
        }
    }

    /**
     * Combines several vertical-motion tests. After the vehicle-exit, preset and liquid sub-checks
     * and the settle and exemption gates, it scores the simulation deviation and lets jump and
     * block-place frames through. It then compares vertical motion with the gravity prediction and
     * tests hovering, abrupt stops in a fall and excessive air speed. Most early returns drain Fly
     * slightly, so the buffer decays during exempt situations instead of holding its value.
     */
    private void handleFlyCheck(Player p, PlayerData data, Vector motion, Location to, Location from,
                                PlayerMoveEvent e, double simDeviation, boolean isMobile) {

        double yDiff = motion.getY();
        double hMotion = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        long nowMs = System.currentTimeMillis();

        // For 2.5 s after leaving a vehicle, all fly buffers are held at zero and the simulation
        // is reset on every move.
        if ((nowMs - data.getLastVehicleExitTime()) < 2500) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetSimulationState();
            return;
        }

        // The preset and liquid sub-checks run before the settle gate below, so they are still
        // evaluated while movement is settling.
        handleVanillaFlyPresetCheck(p, data, yDiff, hMotion, to, from, e, isMobile);
        handleLiquidBounceFlyCheck(p, data, yDiff, hMotion, to, from, e, isMobile);

        if (data.getMovementSettleTicks() > 0) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("HoverExempt", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetSimulationState();
            return;
        }

        // Broad exemption list: vehicle, gliding, slow falling, levitation, slowness, swimming,
        // any liquid contact or liquid within 20 ticks, a wind charge within 60 ticks, a firework
        // within 3 s, a boat within 20 ticks, and a block placed within 1.2 s.
        if (data.isMovementExempt() || p.isInsideVehicle() || p.isGliding() ||
            p.hasPotionEffect(PotionEffectType.SLOW_FALLING) || p.hasPotionEffect(PotionEffectType.LEVITATION) ||
            p.hasPotionEffect(PotionEffectType.SLOWNESS) ||
            p.isSwimming() || isLiquid(p.getLocation()) || isNearLiquid(to) || isNearLiquid(from) ||
            (data.getTickCount() - data.getLastLiquidTick() < 20) ||
            (data.getTickCount() - data.getLastWindChargeTick() < 60) ||
            (nowMs - data.getLastFireworkBoost() < 3000) ||
            (data.getTickCount() - data.getLastStandingOnBoatTick() < 20) ||
            (nowMs - data.getLastBlockPlace() < 1200)) {
            // Even while exempt, a desktop player who is velocity-exempt, has more than five air
            // ticks, and keeps vertical motion within 0.005 of the last value without falling
            // faster than 0.08 feeds HoverExempt. The comparison uses the value before the
            // increment, so the fourth such move in a row is the first to alert.
            if (data.isVelocityExempt() && data.getAirTicks() > 5 && !isMobile) {
                if (Math.abs(yDiff - data.getLastMotion().getY()) < 0.005 && yDiff > -0.08) {
                    double hoverEx = data.getBuffer("HoverExempt");
                    data.setBuffer("HoverExempt", hoverEx + 1.0);
                    if (hoverEx > 2.0) {
                        plugin.sendAlert(p, "Fly", "glide/hover during velocity (exempt abuse)", e);
                    }
                } else {
                    data.setBuffer("HoverExempt", Math.max(0, data.getBuffer("HoverExempt") - 0.2));
                }
            } else {
                data.setBuffer("HoverExempt", 0);
            }
            data.decrementBuffer("Fly", 0.1);

            // The simulation is reset only for teleport, velocity and lag; the other exemptions
            // keep its state.
            if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
                data.resetSimulationState();
            }
            return;
        }

        // A deviation above 0.1 counts as a simulation miss. The alert is labelled Speed instead
        // of Fly when the horizontal deviation buffer exceeds 1.5 times the vertical one.
        if (simDeviation > 0.1) {
            double horizontalDev = data.getBuffer("SimHDev");
            double verticalDev = data.getBuffer("SimVDev");

            String flyType = "Fly";
            if (horizontalDev > verticalDev * 1.5) flyType = "Speed";

            // Deviations above 0.25 count consecutive blatant moves, and the third in a row alerts
            // directly. That alert leaves Fly at 0.5, which the 2.0 added below raises to 2.5, so
            // the same move also reaches the filtered alert path.
            if (simDeviation > 0.25) {
                int blatantCount = (int) data.getBuffer("FlyBlatantSim");
                data.setBuffer("FlyBlatantSim", blatantCount + 1);
                if (blatantCount >= 2) {
                    plugin.sendAlert(p, flyType, String.format("BLATANT SIM (dev=%.4f)", simDeviation), e);
                    data.setBuffer("FlyBlatantSim", 0);
                    data.setBuffer("Fly", 0.5);
                }
            } else {
                data.setBuffer("FlyBlatantSim", 0);
            }

            data.incrementBuffer("Fly", 2.0);
            // Each miss adds 2.0, so from an empty buffer the second consecutive miss passes 2.0.
            // Fly restarts at 0.8 whether or not the filter let the alert through.
            if (data.getBuffer("Fly") > 2.0) {
                var fpResult = fpf.evaluate(p, flyType, simDeviation,
                    String.format("sim (dev=%.4f)", simDeviation));
                if (!fpResult.filtered) {
                    plugin.sendAlert(p, flyType, String.format("sim (dev=%.4f, fpf=%.2f)", simDeviation, fpResult.confidence), e);
                }
                data.setBuffer("Fly", 0.8);
            }
        } else {
            data.setBuffer("FlyBlatantSim", 0);
            data.decrementBuffer("Fly", 0.05);
            fpf.markLegitimate(p, "Fly");
        }

        // Block-place context: a place within the last second marks a recent place, and together
        // with a pitch steeper than 60 degrees it is treated as a scaffold pattern that ends the
        // check.
        long timeSincePlace = nowMs - data.getLastBlockPlace();
        float pitch = p.getLocation().getPitch();
        boolean recentBlockPlace = timeSincePlace < 1000;
        boolean scaffoldPattern = recentBlockPlace && pitch > 60;

        boolean isJumpFromBlockPlace = recentBlockPlace && yDiff > 0 && hMotion < 0.3;
        double maxJumpHeight = JUMP_Y;
        // Jump boost raises the accepted jump height by 0.1 per level; amplifier 1 gives 0.42 +
        // 0.2 = 0.62.
        if (p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            maxJumpHeight += (amp + 1) * 0.1;
        }
        // These flags accept several rises: one within 0.1 of the jump height in the first three
        // air ticks, with or without a recent place; a rise of 0.3 to 0.6 in the first five air
        // ticks; and any rise above 0.2 within three ground ticks. The last three only drain Fly
        // here, and later make yValid true.
        boolean isJumpAfterPlace = recentBlockPlace && Math.abs(yDiff - maxJumpHeight) < 0.1 && data.getAirTicks() <= 3;
        boolean isGroundJumpGlitch = !recentBlockPlace && Math.abs(yDiff - maxJumpHeight) < 0.1 && data.getAirTicks() <= 3;
        boolean isPlaceJump = recentBlockPlace && Math.abs(yDiff - maxJumpHeight) < 0.1 && data.getAirTicks() <= 3;
        boolean isRisingAfterStillGround = !recentBlockPlace && yDiff > 0.3 && yDiff < 0.6 && data.getAirTicks() <= 5;
        boolean isLowGroundRise = data.getGroundTicks() < 3 && yDiff > 0.2;

        if (isPlaceJump) {
            data.decrementBuffer("Fly", 0.3);
            return;
        }

        // Players for whom isBedrockPlayer is true are exempt from every test below this point.
        if (data.isBedrockPlayer()) {
            return;
        }

        if (isJumpFromBlockPlace) {
            data.decrementBuffer("Fly", 0.25);
            return;
        }

        if (recentBlockPlace && scaffoldPattern) {
            data.decrementBuffer("Fly", 0.2);
            return;
        }

        if (isGroundJumpGlitch || isRisingAfterStillGround || isLowGroundRise) {
            data.decrementBuffer("Fly", 0.2);
        }

        // The player reports being on ground, yet neither end is standable and no collision block
        // lies 0.1 below. For a desktop player who is not falling and not on a slab or stair, this
        // adds 0.8 to Fly, which alerts once Fly exceeds 3.0.
        if (p.isOnGround() && !isStandableGround(to) && !isStandableGround(from) && !isColliding(to.clone().add(0, -0.1, 0))) {
            if (!data.isOnSlabOrStair() && !isMobile && motion.getY() >= 0) {
                data.incrementBuffer("Fly", 0.8);
                if (data.getBuffer("Fly") > 3.0) {
                    plugin.sendAlert(p, "Fly", "ground-spoof", e);
                    data.setBuffer("Fly", 1.5);
                }
            }
        }

        // Rising next to a solid block that is not a slab, stair or carpet only drains Fly a
        // little; it does not end the check.
        boolean nearWall = isNearWall(to) && yDiff > 0;

        if (nearWall) {
            data.decrementBuffer("Fly", 0.05);
        }

        // Zero air ticks means the previous move ended on ground, so there is no airborne
        // trajectory to judge.
        if (data.getAirTicks() <= 0) {
            data.decrementBuffer("Fly", 0.05);
            return;
        }

        if (isLiquid(to) || isLiquid(from) || isClimbable(to) || isNearLiquid(to) || isNearLiquid(from)) {
            data.decrementBuffer("Fly", 0.1);
            return;
        }

        if (p.isGliding() || System.currentTimeMillis() - data.getLastGlideTime() < 3000) {
            data.decrementBuffer("Fly", 0.1);
            return;
        }

        if (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000) {
            data.decrementBuffer("Fly", 0.1);
            return;
        }

        // Predicts this move's vertical motion from the last one. A last value of 0.42 gives (0.42
        // - 0.08) × 0.98 ≈ 0.333, and a last value of 0.0 gives about -0.078. Results within 0.005
        // of zero snap to 0.
        double lastY    = data.getLastMotion().getY();
        double expected = (lastY - GRAVITY) * Y_DRAG;
        if (Math.abs(expected) < 0.005) expected = 0.0;

        double jumpCur = JUMP_Y;
        if (p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            jumpCur += (amp + 1) * 0.1;
        }

        // A jump frame is a rise within 0.05 of the jump height during the first two air ticks.
        boolean isJumpFrame = data.getAirTicks() <= 2 && Math.abs(yDiff - jumpCur) < 0.05;
        boolean nearCollision = isNearComplexBlock(to) || isNearComplexBlock(from) || isColliding(to.clone().add(0, 1.8, 0)) || isColliding(to.clone().add(0, -0.1, 0));
        boolean onSlope = isRunningDownhill(p, from, to, motion);

        // The base tolerance is 0.06 on desktop or 0.10 on mobile, widened by
        // getMovementTolerance. Collision blocks nearby, at head height (1.8) or 0.1 below add
        // 0.04, a recent place adds 0.10, and running downhill adds 0.12.
        double tolerance = getMovementTolerance(data, isMobile ? 0.10 : 0.06);
        if (nearCollision) tolerance += 0.040;
        if (recentBlockPlace) tolerance += 0.10;
        if (onSlope) tolerance += 0.12;

        boolean yValid = Math.abs(yDiff - expected) < tolerance
                || isJumpFrame
                || isJumpAfterPlace
                || isPlaceJump
                || isGroundJumpGlitch
                || isRisingAfterStillGround
                || isLowGroundRise;

        // For the first two air ticks the method returns before yValid is used.
        if (data.getAirTicks() <= 2) {
            data.decrementBuffer("Fly", 0.1);
            return;
        }

        // Sprinting down a slope with a rise of at most 0.08 during the first eight air ticks
        // drains Fly by 0.35 and resets the simulation.
        if (onSlope && yDiff <= 0.08 && data.getAirTicks() <= 8) {
            data.decrementBuffer("Fly", 0.35);
            data.resetSimulationState();
            return;
        }

        // Gravity mismatch for desktop players, ignoring fast falls where either the motion or the
        // prediction is below -0.5. A mismatch adds 1.5 (0.25 near collision blocks), plus 0.3
        // while still rising; Fly above 2.0 alerts and restarts at 1.0. Example: prediction
        // -0.078, observed +0.05 and tolerance 0.06 differ by 0.128 and score 1.8.
        if (!yValid && !isMobile && yDiff >= -0.5 && expected >= -0.5) {
            double inc = nearCollision ? 0.25 : 1.5;
            if (data.getAirTicks() < 3) {
                inc *= 0.5;
            }
            data.incrementBuffer("Fly", inc);
            if (yDiff > 0.0 && !isJumpFrame && data.getAirTicks() > 1) {
                data.incrementBuffer("Fly", 0.3);
            }
            if (data.getBuffer("Fly") > 2.0) {
                plugin.sendAlert(p, "Fly",
                        String.format("vertical (y=%.4f exp=%.4f air=%d)", yDiff, expected, data.getAirTicks()), e);
                data.setBuffer("Fly", 1.0);
            }
        } else if (Math.abs(yDiff) < 0.0008 && data.getAirTicks() > 8 && !isMobile) {
            data.incrementBuffer("Fly", 1.5);
            if (data.getBuffer("Fly") > 1.8) {
                plugin.sendAlert(p, "Fly",
                        String.format("hover (y=%.5f air=%d)", yDiff, data.getAirTicks()), e);
                data.setBuffer("Fly", 0.8);
            }
        } else {
            data.decrementBuffer("Fly", 0.08);
        }

        // Abrupt fall stop: after falling faster than 0.04 on the last move, motion between -0.02
        // and 0 after six air ticks adds 2.0. That alone takes Fly past 1.8, so it alerts on the
        // first occurrence.
        if (data.getAirTicks() > 6 && yDiff > -0.02 && yDiff < 0.0 && lastY < -0.04 && !isMobile && !data.isLagSpiking()) {
            data.incrementBuffer("Fly", 2.0);
            if (data.getBuffer("Fly") > 1.8) {
                plugin.sendAlert(p, "Fly",
                        String.format("anti-kb (y=%.4f last=%.4f air=%d)", yDiff, lastY, data.getAirTicks()), e);
                data.setBuffer("Fly", 0.8);
            }
        }

        // Air speed cap: 0.55 sprinting or 0.42 walking, plus 0.08 for each 0.1 of movement-speed
        // attribute above 0.1; attribute 0.13 while sprinting gives 0.574. Sprinting players are
        // not scored until they pass 16 air ticks, and falls faster than 0.1 are ignored.
        if (data.getAirTicks() > 8 && !isMobile) {
            double moveSpd = getMovementSpeedAttr(p);
            double maxHSpd = (p.isSprinting() ? 0.55 : 0.42) + (moveSpd - 0.1) / 0.1 * 0.08;
            boolean sprintsInAir = p.isSprinting() && data.getAirTicks() <= 16;
            if (hMotion > maxHSpd && yDiff > -0.1 && !sprintsInAir) {
                data.incrementBuffer("Fly", 1.5);
                if (data.getBuffer("Fly") > 1.8) {
                    plugin.sendAlert(p, "Fly",
                            String.format("air-h (h=%.3f max=%.3f air=%d)", hMotion, maxHSpd, data.getAirTicks()), e);
                    data.setBuffer("Fly", 0.8);
                }
            }
        }
    }

    /**
     * Looks for fixed-value fly patterns away from ground: a rise of 0.43 to 0.57 per move, a
     * steady descent between -0.16 and -0.26, horizontal air speed over 1.15 backed by history, or
     * any horizontal speed over 2.20. Each exemption branch drains VanillaFly by 0.35; ground
     * contact or fewer than three air ticks drains 0.25.
     */
    private void handleVanillaFlyPresetCheck(Player p, PlayerData data, double yDiff, double hMotion, Location to, Location from, PlayerMoveEvent e, boolean mobile) {
        if (mobile || data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer("VanillaFly", 0.35);
            return;
        }
        if (p.isInsideVehicle() || p.isGliding() || p.hasPotionEffect(PotionEffectType.LEVITATION)
                || p.hasPotionEffect(PotionEffectType.SLOW_FALLING) || p.isSwimming()) {
            data.decrementBuffer("VanillaFly", 0.35);
            return;
        }
        if (isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from) || isClimbable(to) || isClimbable(from)) {
            data.decrementBuffer("VanillaFly", 0.35);
            return;
        }
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 900) {
            data.decrementBuffer("VanillaFly", 0.35);
            return;
        }
        if ((data.getTickCount() - data.getLastWindChargeTick()) < 60) {
            data.decrementBuffer("VanillaFly", 0.35);
            return;
        }

        // Near ground means standable ground at either end, or a collision block 0.12 below the
        // destination.
        boolean nearGround = isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.12, 0));
        if (nearGround || data.getAirTicks() < 3) {
            data.decrementBuffer("VanillaFly", 0.25);
            return;
        }

        boolean risingPreset = yDiff > 0.43 && yDiff < 0.57 && data.getAirTicks() > 3;
        boolean hoverPreset = yDiff < -0.16 && yDiff > -0.26 && data.getAirTicks() > 6 && Math.abs(yDiff - data.getLastMotion().getY()) < 0.035;
        boolean highAirSpeed = hMotion > 1.15 && data.getAirTicks() > 2;
        boolean extremeHorizontal = hMotion > 2.20;

        // Counts, among up to eight history entries, those that match any of the same patterns.
        // High air speed only passes the gate when at least two such samples exist.
        int suspiciousFrames = 0;
        List<Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            double hy = hist.get(i).getY();
            double hh = Math.sqrt((hist.get(i).getX() * hist.get(i).getX()) + (hist.get(i).getZ() * hist.get(i).getZ()));
            if ((hy > 0.43 && hy < 0.57) || (hy < -0.16 && hy > -0.26) || hh > 1.15) {
                suspiciousFrames++;
            }
        }

        if (!extremeHorizontal && !risingPreset && !hoverPreset && !(highAirSpeed && suspiciousFrames >= 2)) {
            data.decrementBuffer("VanillaFly", 0.25);
            return;
        }

        // Weights are 3.5 for extreme horizontal speed, 2.4 for high speed and 1.6 otherwise, plus
        // 0.5 for a vertical preset; Fly also rises by 1.8 or 0.9. Extreme speed reaches the 3.2
        // threshold in one move, while a rising preset alone (2.1) needs two.
        double inc = extremeHorizontal ? 3.5 : (highAirSpeed ? 2.4 : 1.6);
        if (risingPreset || hoverPreset) inc += 0.5;
        data.incrementBuffer("VanillaFly", inc);
        data.incrementBuffer("Fly", extremeHorizontal ? 1.8 : 0.9);

        if (data.getBuffer("VanillaFly") >= 3.2) {
            // The reason follows the same priority as the weights: extreme horizontal, vertical
            // boost, fixed glide, then air speed. After an alert, Fly is raised to at least 2.0.
            String reason = extremeHorizontal ? "extreme-horizontal" : (risingPreset ? "vertical-boost" : (hoverPreset ? "fixed-glide" : "air-speed"));
            plugin.sendAlert(p, "Fly", String.format("vanilla-preset-%s (y=%.3f h=%.2f air=%d samples=%d)",
                    reason, yDiff, hMotion, data.getAirTicks(), suspiciousFrames), e);
            data.setBuffer("VanillaFly", 1.4);
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 2.0));
        }
    }


    /**
     * Detects flat or slowly rising motion over or in liquid, and sustained anti-gravity in the
     * air. The exemptions mirror the preset check, but add a 5 s firework window, and liquid
     * itself is not exempt here.
     */
    private void handleLiquidBounceFlyCheck(Player p, PlayerData data, double yDiff, double hMotion, Location to, Location from, PlayerMoveEvent e, boolean mobile) {
        if (mobile || data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer("LiquidFly", 0.35);
            return;
        }
        if (p.isInsideVehicle() || p.isGliding() || p.hasPotionEffect(PotionEffectType.LEVITATION)
                || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer("LiquidFly", 0.35);
            return;
        }
        if ((System.currentTimeMillis() - data.getLastFireworkBoost()) < 5000) {
            data.decrementBuffer("LiquidFly", 0.35);
            return;
        }
        if ((data.getTickCount() - data.getLastWindChargeTick()) < 60) {
            data.decrementBuffer("LiquidFly", 0.35);
            return;
        }
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 900) {
            data.decrementBuffer("LiquidFly", 0.35);
            return;
        }

        // nearLiquid also stays true for 8 ticks after the last liquid contact. Away from liquid
        // at least seven air ticks are required; near liquid the air-tick minimum does not apply.
        boolean inLiquid = isLiquid(to) || isLiquid(from) || isLiquid(p.getLocation());
        boolean nearLiquid = inLiquid || isNearLiquid(to) || isNearLiquid(from)
                || (data.getTickCount() - data.getLastLiquidTick() < 8);
        boolean nearGround = isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0, -0.12, 0));
        if (nearGround || (data.getAirTicks() < 7 && !nearLiquid)) {
            data.decrementBuffer("LiquidFly", 0.25);
            return;
        }

        // stableAir is |y| below 0.018, and slowRise is y between -0.035 and 0.080. Sustained
        // anti-gravity needs more than nine air ticks of slow rise, with the last motion at most
        // 0.006 above the current one. The walk patterns need horizontal speed over 0.14 or 0.12
        // without swimming, and a fast glide is over 0.42 inside liquid.
        boolean stableAir = Math.abs(yDiff) < 0.018;
        boolean slowRise = yDiff > -0.035 && yDiff < 0.080;
        boolean sustainedAntiGravity = data.getAirTicks() > 9 && slowRise && data.getLastMotion().getY() <= yDiff + 0.006;
        boolean liquidAirWalk = data.getAirTicks() > 7 && stableAir && hMotion > 0.14 && !p.isSwimming();
        boolean liquidSurfaceWalk = nearLiquid && !p.isSwimming() && !nearGround && hMotion > 0.12 && Math.abs(yDiff) < 0.035;
        boolean fastLiquidGlide = inLiquid && !p.isSwimming() && hMotion > 0.42 && Math.abs(yDiff) < 0.12;

        // Stable frames counts up to six history entries with |y| under 0.025. Air walking needs
        // three of them and surface walking two.
        int stableFrames = 0;
        List<Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(6, hist.size()); i++) {
            if (Math.abs(hist.get(i).getY()) < 0.025) stableFrames++;
        }

        if (!((liquidAirWalk && stableFrames >= 3) || (liquidSurfaceWalk && stableFrames >= 2) || sustainedAntiGravity || fastLiquidGlide)) {
            data.decrementBuffer("LiquidFly", nearLiquid ? 0.18 : 0.30);
            return;
        }

        // Weights are 1.8 for a fast glide, 1.35 near liquid and 1.1 otherwise, plus 0.5 for
        // anti-gravity. The threshold is strictly above 4.0, so near-liquid walking alerts on the
        // third move (4.05).
        double inc = fastLiquidGlide ? 1.8 : (nearLiquid ? 1.35 : 1.1);
        if (sustainedAntiGravity) inc += 0.5;
        data.incrementBuffer("LiquidFly", inc);
        data.incrementBuffer("Fly", nearLiquid ? 0.65 : 0.45);

        if (data.getBuffer("LiquidFly") > 4.0) {
            String reason = fastLiquidGlide ? "fast-liquid" : (liquidSurfaceWalk ? "liquid-surface" : (sustainedAntiGravity ? "anti-gravity" : "air-walk"));
            plugin.sendAlert(p, "Fly", String.format("liquidbounce-%s (y=%.4f h=%.3f air=%d stable=%d)",
                    reason, yDiff, hMotion, data.getAirTicks(), stableFrames), e);
            data.setBuffer("LiquidFly", 2.0);
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.2));
        }
    }

    /**
     * Predicts the horizontal distance from the stored last distance with a ground or air
     * acceleration model, then compares the actual distance against prediction plus tolerance. The
     * exemptions include an already raised Fly buffer, which leaves airborne violations to the fly
     * checks.
     */
    private void handleSpeedCheck(Player p, PlayerData data, Vector v, double h,
                                  Location from, Location to, boolean onGnd, PlayerMoveEvent e) {
        if (data.isMovementExempt() || p.isInsideVehicle() || p.getVehicle() != null || p.isSwimming() || p.isGliding() ||
                p.hasPotionEffect(PotionEffectType.LEVITATION) ||
                isNearLiquid(to) || isNearLiquid(from) ||
                System.currentTimeMillis() - data.getLastGlideTime() < 3000 ||
                System.currentTimeMillis() - data.getLastFireworkBoost() < 5000 ||
                (data.getAirTicks() > 5 && data.getBuffer("Fly") > 0.1) ||
                data.getBuffer("Fly") > 1.0) {
            data.decrementBuffer("Speed", 0.1);
            return;
        }

        boolean mobile = data.isMobile();
        double baseSpeedAttr = getMovementSpeedAttr(p);
        boolean isSprinting = p.isSprinting();

        // Friction is block slipperiness × 0.91, and acceleration scales by 0.16277136 /
        // friction³. On ordinary ground, slipperiness 0.6 gives friction 0.546 with a cube of
        // about 0.16277, so the factor is about 1.0 and the ground speed equals the attribute
        // (0.1, or 0.13 sprinting). On ice (0.98) friction is about 0.892 and the factor about
        // 0.23.
        double friction = getSlipperiness(from) * 0.91;
        double speedFactor = 0.16277136 / (friction * friction * friction);
        double baseAiSpeed = baseSpeedAttr * speedFactor;
        double maxGroundSpeed = isSprinting ? baseAiSpeed * 1.3 : baseAiSpeed;

        // Slowness removes 15% per level before the floor at zero; amplifier 1 leaves 70%.
        if (p.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            maxGroundSpeed *= (1.0 - (0.15 * (amp + 1)));
        }
        maxGroundSpeed = Math.max(0.0, maxGroundSpeed);

        double lastH = data.getLastHorizontalDistance();
        double expected;

        // In the air the prediction is last distance × 0.91 plus 0.026 sprinting or 0.02 walking,
        // with 0.2 extra on the first air tick of a sprint jump. On ground it is last distance ×
        // friction plus the ground maximum, e.g. 0.28 × 0.546 + 0.13 ≈ 0.283.
        if (data.getAirTicks() > 0) {
            double airFriction = 0.91;
            double airAccel = isSprinting ? 0.026 : 0.02;
            expected = lastH * airFriction + airAccel;
            if (data.getAirTicks() == 1 && isSprinting && data.getLastMotion().getY() > 0) {
                expected += 0.2;
            }
        } else {
            expected = lastH * friction + maxGroundSpeed;
        }

        // The base tolerance is 0.035 on desktop or 0.18 on mobile, widened by
        // getMovementTolerance and by 0.06 per Speed potion level.
        double tolerance = getMovementTolerance(data, mobile ? 0.18 : 0.035);

        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            tolerance += (amp + 1) * 0.06;
        }

        // A solid block at 1.8, 2.0 or 2.1 above the destination counts as a ceiling. It adds 0.22
        // tolerance and 0.1 to the prediction, and raises both blatant limits.
        boolean hasCeiling = isSolid(to.clone().add(0, 2.0, 0))
                || isSolid(to.clone().add(0, 1.8, 0))
                || isSolid(to.clone().add(0, 2.1, 0));

        if (hasCeiling) {
            tolerance += 0.22;
            expected += 0.1;
        }

        // maxTheoreticalH only appears in the blatant alert text. It is 1.3 × attribute / (1 -
        // friction), about 0.13 / 0.454 ≈ 0.286 on ordinary ground, and never less than 0.15.
        double maxTheoreticalH = (baseSpeedAttr * 1.30) / (1.0 - friction);
        if (maxTheoreticalH < 0.15) maxTheoreticalH = 0.15;

        // Immediate alerts without buffering: over 0.74 (1.05 under a ceiling) on ground or in the
        // first air tick, and over 0.64 (0.90) after two air ticks. The second is labelled Fly
        // past ten air ticks. A move on exactly the second air tick faces neither limit, only the
        // prediction.
        if (h > (hasCeiling ? 1.05 : 0.74) && !mobile && data.getAirTicks() <= 1) {
            plugin.sendAlert(p, "Speed",
                    String.format("BLATANT (h=%.3f max=%.3f ceiling=%b)", h, maxTheoreticalH, hasCeiling), e);
            data.setBuffer("Speed", 0);
            return;
        }

        if (h > (hasCeiling ? 0.90 : 0.64) && data.getAirTicks() > 2 && !mobile) {
            plugin.sendAlert(p, data.getAirTicks() > 10 ? "Fly" : "Speed",
                    String.format("BLATANT-AIR (h=%.3f air=%d ceiling=%b)", h, data.getAirTicks(), hasCeiling), e);
            data.setBuffer("Speed", 0);
            return;
        }

        // An excess of more than 0.15 over prediction plus tolerance alerts at once for desktop
        // players. Smaller excesses add 2.25 + 12 × excess, which reaches 2.0 from an empty
        // buffer, so a desktop player alerts on the first exceeding move; mobile players add 0.8
        // and need three.
        if (h > expected + tolerance) {
            double diff = h - (expected + tolerance);
            if (diff > 0.15 && !mobile) {
                plugin.sendAlert(p, data.getAirTicks() > 10 ? "Fly" : "Speed",
                        String.format("BLATANT (h=%.3f exp=%.3f)", h, expected + tolerance), e);
                data.setBuffer("Speed", 0);
                return;
            }

            data.incrementBuffer("Speed", mobile ? 0.8 : 2.25 + diff * 12.0);
            if (data.getBuffer("Speed") >= 2.0) {
                plugin.sendAlert(p, data.getAirTicks() > 10 ? "Fly" : "Speed",
                        String.format("%.3f > %.3f", h, expected + tolerance), e);
                data.setBuffer("Speed", 1.2);
            }
        } else {
            data.decrementBuffer("Speed", 0.4);
        }
    }



    /**
     * Compares the reported on-ground flag with server ground: standable, a collision block 0.1
     * below, or the slab/stair flag. Only unsupported claims score. Rising adds 2.0 and alerts
     * from 4.0, on the second move. Flat motion after two air ticks adds 2.0 and alerts strictly
     * above 4.0, on the third. Falling claims drain slowly, and both alerts are labelled Fly.
     */
    private void handleGroundSpoofCheck(Player p, PlayerData data, Location to, Location from, Vector v, PlayerMoveEvent e, boolean mobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || data.isLagSpiking() || p.isGliding()) return;

        boolean claimsGround = p.isOnGround();
        boolean actuallyOnGround = isStandableGround(to) || isColliding(to.clone().add(0, -0.1, 0)) || data.isOnSlabOrStair();

        if (!claimsGround) {
            data.decrementBuffer("GroundSpoof", 0.3);
            return;
        }

        if (actuallyOnGround) {
            data.decrementBuffer("GroundSpoof", 0.5);
            return;
        }

        double yDiff = v.getY();

        if (yDiff > 0 && !data.isVelocityExempt()) {
            data.incrementBuffer("GroundSpoof", 2.0);
            if (data.getBuffer("GroundSpoof") >= 4.0) {
                plugin.sendAlert(p, "Fly", String.format("ground-spoof+ (y=%.3f)", v.getY()), e);
                data.setBuffer("GroundSpoof", 2.0);
            }
        }

        else if (Math.abs(yDiff) < 0.001 && data.getAirTicks() > 2) {
            data.incrementBuffer("GroundSpoof", 2.0);
            if (data.getBuffer("GroundSpoof") > 4.0) {
                plugin.sendAlert(p, "Fly", String.format("ground-spoof-static (air=%d)", data.getAirTicks()), e);
                data.setBuffer("GroundSpoof", 2.5);
            }
        } else {
            data.decrementBuffer("GroundSpoof", 0.2);
        }
    }

    /**
     * Detects moving through collision blocks, which here means only stair, slab, ice, wall and
     * fence blocks. Moves over 3 blocks are ignored. For moves of 0.1 or more, the midpoint is
     * tested with a narrower box of half-width 0.22; for moves under 0.1, the destination itself
     * is tested. The start position must be free in both cases, so a player already overlapping
     * such a block is not scored.
     */
    private void handlePhaseCheck(Player p, PlayerData data, Location from, Location to, Vector v, PlayerMoveEvent e, boolean mobile) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) return;

        double moveDist = from.distance(to);
        if (moveDist > 3.0) return;

        if (moveDist >= 0.1) {
            Location mid = from.clone().add(v.getX() * 0.5, v.getY() * 0.5, v.getZ() * 0.5);
            if (checkBoxCollision(mid, 0.22)
                    && !isClimbable(mid) && !isLiquid(mid) && !isColliding(from)) {
                // Passing through a block adds 2.0 and alerts from 3.0 on the second hit. The
                // small-step case adds 1.5 and alerts above 4.0 on the third.
                data.incrementBuffer("Phase", 2.0);
                if (data.getBuffer("Phase") >= 3.0) {
                    plugin.sendAlert(p, "Phase", String.format("through-block (dist=%.2f)", moveDist), e);
                    data.setBuffer("Phase", 2.0);
                }
                return;
            }
        }

        if (moveDist > 0.001 && moveDist < 0.1 && isColliding(to) && !isClimbable(to) && !isLiquid(to) && !isColliding(from)) {
            data.incrementBuffer("Phase", 1.5);
            if (data.getBuffer("Phase") > 4.0) {
                plugin.sendAlert(p, "Phase", String.format("incremental (dist=%.3f)", moveDist), e);
                data.setBuffer("Phase", 2.0);
            }
            return;
        }
        data.decrementBuffer("Phase", 0.15);
    }

    private void handleStrafeCheck(Player p, PlayerData data, Vector v, double h, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || data.isLagSpiking() || p.isGliding()) return;
        // Moves under 0.05 horizontally, and moves after more than three air ticks, are not
        // judged.
        if (h < 0.05) return;
        if (data.getAirTicks() > 3) return;

        // The movement direction uses atan2(-x, z) in degrees, the same convention as player yaw,
        // so moving along the facing gives a difference near 0. Example: motion (-0.3, 0, 0) gives
        // 90; facing yaw 270, the difference is -180, i.e. straight backwards.
        double movementYaw = Math.toDegrees(Math.atan2(-v.getX(), v.getZ()));
        double playerYaw = p.getLocation().getYaw();
        double diff = movementYaw - playerYaw;

        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        double absDiff = Math.abs(diff);

        // After wrapping, the absolute difference lies in 0 to 180, so movement counts as backward
        // when it is more than 100 degrees off the facing. It scores only together with speed
        // above 0.4113 and a Speed buffer already above 1.0.
        boolean movingBackward = absDiff > 100.0 && absDiff < 260.0;
        boolean hasSpeedContext = h > 0.4113 && data.getBuffer("Speed") > 1.0;

        if (movingBackward && hasSpeedContext) {
            data.incrementBuffer("Strafe", 2.5);
            if (data.getBuffer("Strafe") >= 4.0) {
                plugin.sendAlert(p, "Speed", String.format("strafe (diff=%.1fdeg h=%.3f)", absDiff, h), e);
                data.setBuffer("Strafe", 2.0);
            }
        } else {
            data.decrementBuffer("Strafe", 0.08);
        }
    }

    /**
     * Flags a single-move rise above 0.6 (plus 0.2 per jump boost level) and below 2.5, made right
     * after a ground tick, unless near complex blocks or on slabs and stairs. Each hit adds 3.0,
     * and the second reaches 4.0 and alerts. A Fly buffer above 0.1 disables the check.
     */
    private void handleStepCheck(Player p, PlayerData data, Vector v, Location to, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || p.hasPotionEffect(PotionEffectType.LEVITATION) || p.isGliding() || data.getBuffer("Fly") > 0.1) return;

        double yDiff = v.getY();
        double threshold = 0.6;
        if (p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            threshold += 0.2 * (p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1);
        }
        if (yDiff > threshold && yDiff < 2.5 && data.getGroundTicks() > 0) {
            if (isNearComplexBlock(to) || data.isOnSlabOrStair()) {
                data.decrementBuffer("Step", 0.2);
                return;
            }
            data.incrementBuffer("Step", 3.0);
            if (data.getBuffer("Step") >= 4.0) {
                plugin.sendAlert(p, "Step", String.format("%.3f (ground=%d)", yDiff, data.getGroundTicks()), e);
                data.setBuffer("Step", 2.5);
            }
        } else {
            data.decrementBuffer("Step", 0.2);
        }
    }

    /**
     * Two tests for falls the server would not count. While airborne past five falling ticks, a
     * fall distance under 0.12 per falling tick with nothing below adds 4.0 and alerts at once;
     * after 10 falling ticks, for example, the fall distance must reach 1.2. Separately, a
     * reported on-ground flag while falling faster than 0.1 with no server ground adds 4.0 and
     * alerts above 2.0.
     */
    private void handleNoFallCheck(Player p, PlayerData data, Location to, PlayerMoveEvent e) {
        boolean isInVehicle = p.isInsideVehicle() || p.getVehicle() != null;
        boolean standingOnBoat = data.getTickCount() - data.getLastStandingOnBoatTick() < 20;
        if (isInVehicle || standingOnBoat) {
            data.resetFallingTicks();
            data.decrementBuffer("NoFall", 1.0);
            return;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            data.decrementBuffer("NoFall", 0.5);
            return;
        }

        if (p.isGliding() || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || p.isSwimming() || isNearLiquid(to) || isNearLiquid(e.getFrom())) {
            data.decrementBuffer("NoFall", 0.5);
            return;
        }

        if (data.getBuffer("Fly") > 0.1) {
            data.decrementBuffer("NoFall", 0.5);
            return;
        }

        Vector delta = to.toVector().subtract(e.getFrom().toVector());
        // Sprinting downhill within the first twelve falling ticks resets the falling counter, so
        // slopes do not accumulate fall time.
        if (isRunningDownhill(p, e.getFrom(), to, delta) && data.getFallingTicks() <= 12) {
            data.resetFallingTicks();
            data.decrementBuffer("NoFall", 0.8);
            return;
        }

        // Any grounded move resets the falling counter and drains NoFall.
        boolean currentOnGround = p.isOnGround() || isStandableGround(to);

        if (!currentOnGround) {
            if (data.getFallingTicks() > 5) {
                if (p.getFallDistance() < data.getFallingTicks() * 0.12) {
                    if (!isColliding(to.clone().add(0, -0.1, 0)) && !isLiquid(to) && !isClimbable(to)) {
                        data.incrementBuffer("NoFall", 4.0);
                        if (data.getBuffer("NoFall") >= 3.0) {
                            plugin.sendAlert(p, "NoFall", String.format("fall=%.1f ticks=%d", p.getFallDistance(), data.getFallingTicks()), e);
                            data.setBuffer("NoFall", 1.0);
                        }
                    } else {
                        data.decrementBuffer("NoFall", 0.3);
                    }
                }
            }

            boolean playerOnGround = p.isOnGround();
            boolean serverOnGround = isStandableGround(to) || isColliding(to.clone().add(0, -0.1, 0));

            double yDiff = to.getY() - e.getFrom().getY();
            if (playerOnGround && !serverOnGround && yDiff < -0.1 && !data.isVelocityExempt() && !data.isMobile()) {
                data.incrementBuffer("NoFall", 4.0);
                if (data.getBuffer("NoFall") > 2.0) {
                    plugin.sendAlert(p, "NoFall", String.format("ground-spoof (y=%.3f)", yDiff), e);
                    data.setBuffer("NoFall", 1.0);
                }
            } else {
                data.decrementBuffer("NoFall", 0.2);
            }
        } else {
            data.resetFallingTicks();
            data.decrementBuffer("NoFall", 0.5);
        }
    }

    /**
     * Limits vertical speed on climbable blocks. Rising may reach 0.1176 (0.1976 on mobile) plus
     * 0.02 per Speed level, and descending may reach -0.15 (-0.25 on mobile), each with a 0.035
     * margin. On desktop a rise above 0.1526 or a drop below -0.185 is too fast. Hits add 3.0 and
     * the second alerts; lag, velocity exemption or ping variance of 60 or more drain the buffer
     * instead.
     */
    private void handleFastClimbCheck(Player p, PlayerData data, Location to, Vector v, PlayerMoveEvent e) {
        if (!isClimbable(to)) {
            data.decrementBuffer("FastClimb", 0.5);
            return;
        }

        double yDiff = v.getY();
        Material m = BlockCache.getInstance().getBlock(to);
        boolean scaffolding = m.name().contains("SCAFFOLD");

        double climbSpeed  = 0.11760000288486482;
        double descendSpeed = -0.15;

        if (data.isMobile()) {
            climbSpeed  = 0.19760000288486482;
            descendSpeed = -0.25;
        }

        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            climbSpeed += (amp + 1) * 0.02;
        }

        boolean tooFast = false;
        String reason = "";
        double margin = 0.035;

        if (yDiff > climbSpeed + margin) {
            tooFast = true;
            reason = String.format("climb %.3f > %.3f", yDiff, climbSpeed);
        } else if (yDiff < descendSpeed - margin) {
            tooFast = true;
            reason = String.format("descend %.3f < %.3f", yDiff, descendSpeed);
        }

        if (tooFast && !data.isVelocityExempt() && !data.isLagSpiking() && data.getPingVariance() < 60) {
            data.incrementBuffer("FastClimb", 3.0);
            if (data.getBuffer("FastClimb") >= 4.0) {
                plugin.sendAlert(p, "FastClimb", reason, e);
                data.setBuffer("FastClimb", 1.8);
            }
        } else {
            data.decrementBuffer("FastClimb", 0.45);
        }
    }

    /**
     * Water-walking and fast-swimming detection. The pattern sub-check runs first, before the
     * Jesus exemptions, so its own buffer keeps changing even when this method returns early.
     * After that come a strict body-box test for liquid while perfectly level, a surface-walk
     * test, and a horizontal speed cap inside liquid.
     */
    private void handleJesusCheck(Player p, PlayerData data, Location to, Location from, Vector v, PlayerMoveEvent e, boolean mobile) {
        double yDiff = v.getY();
        double hDist = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

        if (!plugin.isCheckEnabled("movement", "jesus")) return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) return;

        boolean inLiquid     = isLiquid(to) || isLiquid(from);
        boolean surfaceLiquid = isLiquid(to.clone().add(0, -0.1, 0)) || isLiquid(from.clone().add(0, -0.1, 0));
        boolean hasDolphins  = false;

        // Swimming, gliding and dolphin's grace count as exempt. An Error thrown while reading
        // them leaves the flag false.
        try {
            hasDolphins = p.isSwimming() || p.isGliding() || p.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (Error ignored) {}

        if (!hasDolphins && !p.isFlying() && !p.isInsideVehicle()) {
            handleVerusLiquidWalkCheck(p, data, v, yDiff, hDist, inLiquid, surfaceLiquid, to, from, e, mobile);
        }

        if (hasDolphins || p.isFlying() || p.isInsideVehicle()) {
            data.decrementBuffer("Jesus", 0.5);
            return;
        }

        // Standing on a boat within 5 ticks, liquid contact within 3 ticks by lastLiquidTick, or a
        // raised Fly buffer each drain Jesus and end the check.
        if (data.getTickCount() - data.getLastStandingOnBoatTick() < 5) {
            data.decrementBuffer("Jesus", 0.5);
            return;
        }
        if (data.getTickCount() - data.getLastLiquidTick() < 3) {
            data.decrementBuffer("Jesus", 0.5);
            return;
        }

        if (data.getBuffer("Fly") > 0.1) {
            data.decrementBuffer("Jesus", 0.5);
            return;
        }

        if (!inLiquid && !surfaceLiquid) {
            data.decrementBuffer("Jesus", 0.3);
            return;
        }

        if (!mobile) {
            try {
                // The body box is 0.6 wide and 1.8 tall, from the feet upward. A water or lava
                // block overlapping it while vertical motion is exactly zero and the client
                // reports not being on ground adds 1.5, alerting above 4.0 on the third hit.
                org.bukkit.util.BoundingBox bb = org.bukkit.util.BoundingBox.of(
                        to.clone().add(0, 0.9, 0), 0.3, 0.9, 0.3);
                boolean liquidInBox = false;
                for (int bx = (int) Math.floor(bb.getMinX()); bx <= Math.floor(bb.getMaxX()) && !liquidInBox; bx++) {
                    for (int by = (int) Math.floor(bb.getMinY()); by <= Math.floor(bb.getMaxY()) && !liquidInBox; by++) {
                        for (int bz = (int) Math.floor(bb.getMinZ()); bz <= Math.floor(bb.getMaxZ()) && !liquidInBox; bz++) {
                            org.bukkit.block.Block block = to.getWorld().getBlockAt(bx, by, bz);
                            String type = block.getType().name();
                            org.bukkit.util.BoundingBox blockBox = org.bukkit.util.BoundingBox.of(block);
                            if ((type.contains("WATER") || type.contains("LAVA")) && bb.overlaps(blockBox)) {
                                liquidInBox = true;
                            }
                        }
                    }
                }
                if (liquidInBox && Math.abs(yDiff) == 0.0 && !data.isClientOnGround()) {
                    data.incrementBuffer("Jesus", 1.5);
                    if (data.getBuffer("Jesus") > 4.0) {
                        plugin.sendAlert(p, "Jesus", "strict-aabb-suspend", e);
                        data.setBuffer("Jesus", 1.0);
                    }
                }
            } catch (Exception ignored) {}
        }

        double actualHDist = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double actualYDiff = Math.abs(v.getY());

        // Surface case: liquid just below, not inside liquid, and no collision block beneath. A
        // client ground claim adds 1.2 (alert from 5.0), and perfectly flat motion faster than
        // 0.12 horizontally adds another 1.2 (alert above 6.0).
        boolean jesusSurface = surfaceLiquid && !inLiquid
                && !isColliding(to.clone().add(0, -0.1, 0));

        if (jesusSurface) {
            if (data.isClientOnGround()) {
                data.incrementBuffer("Jesus", 1.2);
                if (data.getBuffer("Jesus") >= 5.0) {
                    plugin.sendAlert(p, "Jesus", "ground-spoof on water", e);
                    data.setBuffer("Jesus", 1.0);
                }
            } else {
                data.decrementBuffer("Jesus", 0.05);
            }

            if (actualYDiff < 0.0001 && actualHDist > 0.120) {
                data.incrementBuffer("Jesus", 1.2);
                if (data.getBuffer("Jesus") > 6.0) {
                    plugin.sendAlert(p, "Jesus", String.format("surface-walk spd=%.2f", actualHDist), e);
                    data.setBuffer("Jesus", 1.2);
                }
            } else {
                data.decrementBuffer("Jesus", 0.05);
            }
        }

        if (inLiquid) {
            // Speed cap inside liquid: 0.35, plus 0.30 on mobile, 1.5 with dolphin's grace, 0.25
            // per Depth Strider level when the boots carry item meta, 0.15 per Speed level, and
            // 0.08 while swimming. Depth Strider III alone gives 1.10.
            double maxWaterSpeed = 0.35;
            if (data.isMobile()) maxWaterSpeed += 0.30;
            try {
                if (p.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) maxWaterSpeed += 1.5;
            } catch (Error ignored) {}

            ItemStack boots = p.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta() && boots.containsEnchantment(Enchantment.DEPTH_STRIDER)) {
                maxWaterSpeed += 0.25 * boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
            }
            if (p.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                maxWaterSpeed += 0.15 * (amp + 1);
            }
            if (p.isSwimming()) maxWaterSpeed += 0.08;

            if (actualHDist > maxWaterSpeed && !p.isGliding() && !p.isFlying()) {
                data.incrementBuffer("Jesus", 1.5);
                if (data.getBuffer("Jesus") > 3.5) {
                    plugin.sendAlert(p, "Jesus", String.format("fast-water spd=%.2f max=%.2f", actualHDist, maxWaterSpeed), e);
                    data.setBuffer("Jesus", 3.0);
                }
            } else {
                data.decrementBuffer("Jesus", 0.1);
            }
        }
    }

    /**
     * Pattern check for walking on, or bobbing through, liquid with small vertical motion. It only
     * runs near liquid when neither end has ground, a collision block 0.16 below, or a climbable.
     * Each match adds to its own buffer and 0.7 to Jesus, and its own buffer alerts at 4.0.
     */
    private void handleVerusLiquidWalkCheck(Player p, PlayerData data, Vector v, double yDiff, double hDist,
                                            boolean inLiquid, boolean surfaceLiquid,
                                            Location to, Location from, PlayerMoveEvent e, boolean mobile) {
        if (mobile || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()) return;

        boolean nearLiquid = inLiquid || surfaceLiquid || isNearLiquid(to) || isNearLiquid(from);
        if (!nearLiquid) {
            data.decrementBuffer("JesusVerus", 0.25);
            return;
        }

        boolean solidNearby = isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.16, 0)) || isClimbable(to) || isClimbable(from);
        if (solidNearby) {
            data.decrementBuffer("JesusVerus", 0.35);
            return;
        }

        // Over up to eight history entries, micro counts small vertical motion (|y| < 0.09) with
        // horizontal motion over 0.05. still counts near-flat motion (|y| < 0.018) with horizontal
        // motion over 0.08.
        int micro = 0;
        int still = 0;
        List<Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            Vector mv = hist.get(i);
            double hy = mv.getY();
            double hh = Math.sqrt(mv.getX() * mv.getX() + mv.getZ() * mv.getZ());
            if (hy > -0.090 && hy < 0.090 && hh > 0.05) micro++;
            if (Math.abs(hy) < 0.018 && hh > 0.080) still++;
        }

        boolean verusSurface = surfaceLiquid && !inLiquid && hDist > 0.080 && Math.abs(yDiff) < 0.045;
        boolean verusMicroBob = (inLiquid || surfaceLiquid) && hDist > 0.100 && yDiff > -0.075 && yDiff < 0.075 && micro >= 4;
        boolean verusStillish = (inLiquid || surfaceLiquid) && still >= 3 && hDist > 0.090;
        boolean verusUpLift = (inLiquid || surfaceLiquid) && hDist > 0.060 && yDiff > 0.090 && yDiff < 0.280 && micro >= 2;
        boolean clientGroundTrick = data.isClientOnGround() && surfaceLiquid;

        if (!(verusSurface || verusMicroBob || verusStillish || verusUpLift || clientGroundTrick)) {
            data.decrementBuffer("JesusVerus", 0.20);
            return;
        }

        // Weights are 1.8 for a ground claim on a surface, 1.7 for a lift, 1.4 for flat motion and
        // 1.1 otherwise. Three ground-claim moves (5.4) or four of the weakest (4.4) reach the
        // threshold.
        double inc = clientGroundTrick ? 1.8 : (verusUpLift ? 1.7 : (verusStillish ? 1.4 : 1.1));
        data.incrementBuffer("JesusVerus", inc);
        data.incrementBuffer("Jesus", 0.7);

        if (data.getBuffer("JesusVerus") >= 4.0) {
            String reason = clientGroundTrick ? "ground-spoof" : (verusUpLift ? "vulcan-motion" : (verusStillish ? "flat-surface" : (verusSurface ? "surface" : "verus-bob")));
            plugin.sendAlert(p, "Jesus", String.format("verus-%s (y=%.4f h=%.3f samples=%d flat=%d)",
                    reason, yDiff, hDist, micro, still), e);
            data.setBuffer("JesusVerus", 1.8);
            data.setBuffer("Jesus", Math.max(data.getBuffer("Jesus"), 2.0));
        }
    }

    /**
     * Coarse horizontal cap: 5.5 × movement-speed attribute (0.55 at 0.1), plus 0.20 on mobile.
     * After ten air ticks the cap becomes 2.2 × attribute (0.22), which also drops the mobile
     * bonus. A hit is labelled Speed when the last move ended on ground and air ticks are at most
     * one, and Fly otherwise.
     */
    private void handleBlatantMoveCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (p.isInsideVehicle() || p.getVehicle() != null) {
            return;
        }

        double h = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double moveSpeed = getMovementSpeedAttr(p);

        double limit = moveSpeed * 5.5;
        if (data.isMobile()) {
            limit += 0.20;
        }
        if (data.getAirTicks() > 10) {
            limit = moveSpeed * 2.2;
        }

        if (h > limit && !data.isVelocityExempt() && !p.isGliding()) {
            String type = (data.getAirTicks() <= 1 && data.wasLastOnGround()) ? "Speed" : "Fly";
            data.incrementBuffer(type, 2.0);
            if (data.getBuffer(type) >= 3.0) {
                plugin.sendAlert(p, type, String.format("blatant-move (%.3f)", h), e);
                // After alerting, the buffer is set to 5.0, above the 3.0 threshold, so every
                // further hit alerts until other moves drain it.
                data.setBuffer(type, 5.0);
            }
        } else {
            data.decrementBuffer("Speed", 0.2);
            data.decrementBuffer("Fly", 0.1);
        }
    }

    /**
     * Runs only while gliding. Velocity within 2 s or a firework within 5 s clears the strict
     * buffer and returns. Otherwise the no-boost tick count and distance advance, and the strict
     * patterns or the speed and altitude tests apply.
     */
    private void handleElytraCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!p.isGliding()) {
            data.decrementBuffer("Elytra", 0.1);
            return;
        }

        long now         = System.currentTimeMillis();
        long timeSinceFW = now - data.getLastFireworkBoost();

        if (now - data.getLastVelocityTime() < 2000 || timeSinceFW < 5000) {
            data.decrementBuffer("Elytra", 0.15);
            data.setBuffer("ElytraFlyStrict", 0);
            return;
        }

        double hSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double yDiff  = v.getY();

        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(hSpeed);

        // Speed cap: 4.2, plus ping/400 up to 1.4, plus 2.0 while diving (pitch over 28 and
        // falling faster than 0.08), plus 0.5 above 150 ms ping. Level flight at 200 ms gives 4.2
        // + 0.5 + 0.5 = 5.2.
        double maxSpeed = 4.2;
        int ping = data.getPing();
        maxSpeed += Math.min(1.4, ping / 400.0);

        if (p.getLocation().getPitch() > 28 && yDiff < -0.08) maxSpeed += 2.0;
        if (data.getPing() > 150) maxSpeed += 0.5;

        // The strict patterns apply only after 6.5 s without a firework and more than 25 no-boost
        // ticks. They are: climbing faster than 0.045 at over 0.35 speed; level flight (|y| <
        // 0.018) above 0.95 with pitch within 18 degrees; or near-zero sink above 0.55 that is not
        // accelerating downward.
        boolean sustainedNoBoost = timeSinceFW > 6500 && data.getElytraTicksWithoutBoost() > 25;
        boolean infiniteGlide = sustainedNoBoost && yDiff > 0.045 && hSpeed > 0.35;
        boolean unrealisticLevel = sustainedNoBoost && Math.abs(yDiff) < 0.018 && hSpeed > 0.95 && Math.abs(p.getLocation().getPitch()) < 18.0f;
        boolean antiGravity = sustainedNoBoost && yDiff > -0.018 && yDiff < 0.060 && hSpeed > 0.55
                && data.getLastMotion().getY() <= yDiff + 0.004;

        // Weights are 1.6 for climbing and 1.2 otherwise, plus 0.5 for level flight. The strict
        // buffer alerts at 3.5, and these moves return before the speed and altitude tests.
        if (infiniteGlide || unrealisticLevel || antiGravity) {
            double inc = infiniteGlide ? 1.6 : 1.2;
            if (unrealisticLevel) inc += 0.5;
            data.incrementBuffer("ElytraFlyStrict", inc);
            data.incrementBuffer("Elytra", 0.8);

            if (data.getBuffer("ElytraFlyStrict") >= 3.5) {
                String reason = infiniteGlide ? "climb" : (unrealisticLevel ? "level-flight" : "no-gravity");
                plugin.sendAlert(p, "Elytra", String.format("%s (y=%.4f spd=%.2f noBoostTicks=%d)",
                        reason, yDiff, hSpeed, data.getElytraTicksWithoutBoost()), e);
                data.setBuffer("ElytraFlyStrict", 1.5);
                data.setBuffer("Elytra", Math.max(data.getBuffer("Elytra"), 3.0));
            }
            return;
        }

        // Speed over the cap after 8 s without a boost adds 1.3 (alert at 4.5). Climbing at least
        // 0.12 per move above 0.8 speed while pitched up, after 10 s without a boost, adds 0.9
        // (alert at 6.5).
        if (hSpeed > maxSpeed && timeSinceFW > 8000) {
            data.incrementBuffer("Elytra", 1.3);
            if (data.getBuffer("Elytra") >= 4.5) {
                plugin.sendAlert(p, "Elytra", String.format("speed=%.3f (no-boost)", hSpeed), e);
                data.setBuffer("Elytra", 3.5);
            }
        } else if (yDiff >= 0.12 && hSpeed > 0.8 && timeSinceFW > 10000 && p.getLocation().getPitch() < -10) {
            data.incrementBuffer("Elytra", 0.9);
            if (data.getBuffer("Elytra") >= 6.5) {
                plugin.sendAlert(p, "Elytra", String.format("altitude-gain (y=%.3f spd=%.2f)", yDiff, hSpeed), e);
                data.setBuffer("Elytra", 4.0);
            }
        } else {
            data.decrementBuffer("Elytra", 0.08);
            data.decrementBuffer("ElytraFlyStrict", 0.2);
        }
    }

    /**
     * Judges upward motion over 0.25 after more than twelve air ticks, outside velocity (25
     * ticks), teleport and levitation, and more than 1.5 s after a place. A 3 × 3 × 4 grid of
     * probes (x and z at -0.3, 0, 0.3; y at -1.5, -1.0, -0.5, 0) looks for any solid block other
     * than barrier or structure void. If one is found, the rise counts as supported. Hits add 2.0,
     * and the second alerts as Fly.
     */
    private void handleAirJumpCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || p.hasPotionEffect(PotionEffectType.LEVITATION) || p.isInsideVehicle()) return;
        if (data.getTicksSinceVelocity() < 25) return;

        if (data.getAirTicks() > 12 && v.getY() > 0.25) {
            long timeSincePlace = System.currentTimeMillis() - data.getLastBlockPlace();
            if (timeSincePlace < 1500) {
                data.decrementBuffer("AirJump", 0.15);
                return;
            }

            boolean hasSupport = false;
            Location loc = e.getTo();

            outerLoop:
            for (double x = -0.3; x <= 0.3; x += 0.3) {
                for (double z = -0.3; z <= 0.3; z += 0.3) {
                    for (double y = -1.5; y <= 0.1; y += 0.5) {
                        Material checkMat = BlockCache.getInstance().getBlock(loc.clone().add(x, y, z));
                        if (checkMat.isSolid() && checkMat != Material.BARRIER && !checkMat.name().equals("STRUCTURE_VOID")) {
                            hasSupport = true;
                            break outerLoop;
                        }
                    }
                }
            }

            if (hasSupport) {
                data.decrementBuffer("AirJump", 0.1);
                return;
            }

            data.incrementBuffer("AirJump", 2.0);
            if (data.getBuffer("AirJump") >= 4.0) {
                plugin.sendAlert(p, "Fly", String.format("air-jump (y=%.3f air=%d)", v.getY(), data.getAirTicks()), e);
                data.setBuffer("AirJump", 2.0);
            }
        } else {
            data.decrementBuffer("AirJump", 0.2);
        }
    }

    /**
     * Checks speed while using an item, blocking or sneaking, and speed inside cobwebs. Item use
     * is first validated against the hands: empty hands clear it. Unless the player is blocking,
     * only edible items, bows and tridents keep it, and an edible item counts only within 2.5 s of
     * the last item use.
     */
    private void handleNoSlowCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "noslow")) return;

        boolean isUsingItem = data.isUsingItem() || data.isBlockingPacketLevel();
        boolean isBlocking = p.isBlocking() || data.isBlockingPacketLevel();
        boolean isSneaking = p.isSneaking();

        ItemStack inHand = p.getInventory().getItemInMainHand();
        ItemStack offHand = p.getInventory().getItemInOffHand();

        if (isUsingItem) {
            boolean hasUsable = (inHand != null && inHand.getType() != Material.AIR) ||
                               (offHand != null && offHand.getType() != Material.AIR);

            if (!hasUsable) {
                isUsingItem = false;
                data.setUsingItem(false);
            } else if (!isBlocking) {
                boolean isEdibleInHand = inHand != null && inHand.getType().isEdible();
                boolean isEdibleInOffHand = offHand != null && offHand.getType().isEdible();
                // Bows and tridents are recognised by a substring of the material name.
                boolean isBow = (inHand != null && inHand.getType().name().contains("BOW")) ||
                                (offHand != null && offHand.getType().name().contains("BOW"));
                boolean isTrident = (inHand != null && inHand.getType().name().contains("TRIDENT")) ||
                                    (offHand != null && offHand.getType().name().contains("TRIDENT"));

                if (!isEdibleInHand && !isEdibleInOffHand && !isBow && !isTrident) {
                    isUsingItem = false;
                } else if ((isEdibleInHand || isEdibleInOffHand) && (System.currentTimeMillis() - data.getLastItemUseTime() > 2500)) {
                    isUsingItem = false;
                    data.setUsingItem(false);
                }
            }
        }

        Location loc = p.getLocation();
        Material blockAtFeet = BlockCache.getInstance().getBlock(loc);
        Material blockAtBody = BlockCache.getInstance().getBlock(loc.clone().add(0, 1, 0));
        // A cobweb at feet or body level switches to the web test and returns without running
        // NoSlow. The threshold is 0.095 plus 0.0005 per ms of ping above 60, capped at 0.05
        // extra, so 160 ms gives 0.145. The flag weight is 2.2 plus 8 × excess, plus 0.8 for flat
        // motion above 0.13, and the buffer alerts above 3.2.
        boolean inCobweb = blockAtFeet == Material.COBWEB || blockAtBody == Material.COBWEB;

        if (inCobweb) {
            boolean noWebEnabled = plugin.isCheckEnabled("movement", "noweb") || plugin.isCheckEnabled("movement", "noslow");
            double hSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
            double webThreshold = 0.095;
            webThreshold += Math.min(0.05, Math.max(0, (data.getPing() - 60) * 0.0005));

            if (noWebEnabled && hSpeed > webThreshold && !data.isLagSpiking() && data.getPingVariance() < 55) {
                double webFlag = 2.2 + Math.max(0, hSpeed - webThreshold) * 8.0;
                if (Math.abs(v.getY()) < 0.08 && hSpeed > 0.13) webFlag += 0.8;
                data.incrementBuffer("NoWeb", webFlag);
                if (data.getBuffer("NoWeb") > 3.2) {
                    plugin.sendAlert(p, "NoWeb", String.format("cobweb-speed=%.3f threshold=%.3f", hSpeed, webThreshold), e);
                    data.setBuffer("NoWeb", 1.4);
                }
            } else {
                data.decrementBuffer("NoWeb", 0.35);
            }
            return;
        }

        if (!isBlocking && !isSneaking && !isUsingItem) {
            data.decrementBuffer("NoSlow", 0.25);
            return;
        }

        // Velocity exemption, vehicles, flying, mobile clients, gliding within 2 s, or ping
        // variance above 40 drain NoSlow by 0.5.
        if (data.isVelocityExempt() || p.isInsideVehicle() || p.isFlying() || data.isMobile() ||
            (System.currentTimeMillis() - data.getLastGlideTime() < 2000) ||
            data.getPingVariance() > 40) {
            data.decrementBuffer("NoSlow", 0.5);
            return;
        }

        double hSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double baseSpeed = getMovementSpeedAttr(p);

        // Base speed is the attribute scaled by +20% per Speed level and -15% per Slowness level,
        // floored at zero.
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int spdLevel = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            baseSpeed *= 1.0 + (0.20 * (spdLevel + 1));
        }
        if (p.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int slowLevel = p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            baseSpeed *= 1.0 - (0.15 * (slowLevel + 1));
        }
        baseSpeed = Math.max(0.0, baseSpeed);

        // On ground the acceleration multiplier is 0.30 for sneaking alone and 0.20 for item use
        // or blocking. In the air, friction is 0.91 and acceleration 0.02.
        double multiplier;
        if (isSneaking && !isUsingItem && !isBlocking) {
            multiplier = 0.30;
        } else {
            multiplier = 0.20;
        }

        double friction = getSlipperiness(e.getTo()) * 0.91;
        double lastH = data.getLastHorizontalDistance();
        double accel;
        if (data.getAirTicks() > 0) {
            friction = 0.91;
            accel = 0.02;
        } else {
            accel = (baseSpeed * multiplier) * (0.16277136 / (friction * friction * friction));
        }

        double expectedSpeed = (lastH * friction) + accel;

        // Tolerance is 0.03, or 0.08 during lag spikes, plus 0.04 near complex blocks.
        double tolerance = data.isLagSpiking() ? 0.08 : 0.03;
        if (isNearComplexBlock(e.getTo()) || isNearComplexBlock(e.getFrom())) {
            tolerance += 0.04;
        }
        double maxAllowed = expectedSpeed + tolerance;


        // Hard caps: item use or blocking allows 1.15 × base + 0.035 on ground (0.055 in the air)
        // + 0.015 when sprinting, which gives 0.15 for base 0.1 on ground. Sneaking allows 1.45 ×
        // base + 0.035. The smaller of cap and prediction applies.
        if (isUsingItem || isBlocking) {
            double itemCap = (baseSpeed * 1.15) + (data.getAirTicks() > 0 ? 0.055 : 0.035);
            if (p.isSprinting()) itemCap += 0.015;
            maxAllowed = Math.min(maxAllowed, itemCap);
        } else if (isSneaking) {
            maxAllowed = Math.min(maxAllowed, baseSpeed * 1.45 + 0.035);
        }

        if (hSpeed > maxAllowed) {
            // The flag weight is 1.2 plus 8 × excess, plus 0.5 for item use or blocking. Above 5.0
            // it alerts and restarts at 2.5.
            double flag = 1.2 + (hSpeed - maxAllowed) * 8.0;
            if (isUsingItem || isBlocking) flag += 0.5;
            data.incrementBuffer("NoSlow", flag);
            if (data.getBuffer("NoSlow") > 5.0) {
                plugin.sendAlert(p, "NoSlow", String.format("speed=%.3f max=%.3f item=%s block=%b sneak=%b", hSpeed, maxAllowed, isUsingItem, isBlocking, isSneaking), e);
                data.setBuffer("NoSlow", 2.5);
            }
        } else {
            data.decrementBuffer("NoSlow", 0.4);
        }
    }

    /**
     * Rising motion within five blocks of the world's minimum height adds 4.0. The second such
     * move reaches 8.0 and alerts.
     */
    private void handleAntiVoidCheck(Player p, PlayerData data, Location to, Vector v, PlayerMoveEvent e) {
        if (to.getY() < to.getWorld().getMinHeight() + 5 && v.getY() > 0) {
            data.incrementBuffer("AntiVoid", 4.0);
            if (data.getBuffer("AntiVoid") >= 8.0) {
                plugin.sendAlert(p, "AntiVoid", String.format("y=%.1f", to.getY()), e);
                data.setBuffer("AntiVoid", 4.0);
            }
        } else {
            data.decrementBuffer("AntiVoid", 0.5);
        }
    }

    /**
     * Movement while the inventory is open. Exemptions cover mobile, velocity, teleport, lag,
     * vehicles, gliding, spectator, liquid and climbables. The first 180 ms or three ticks after
     * opening are not judged.
     */
    private void handleGuiMoveCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "guimove")) return;
        if (!data.isInventoryOpen()) {
            data.decrementBuffer("GuiMove", 0.4);
            return;
        }

        if (data.isMobile() || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || p.isInsideVehicle() || p.getVehicle() != null || p.isGliding()
                || p.getGameMode() == GameMode.SPECTATOR
                || isLiquid(e.getTo()) || isNearLiquid(e.getTo()) || isClimbable(e.getTo())) {
            data.decrementBuffer("GuiMove", 0.7);
            return;
        }

        long inventoryAge = System.currentTimeMillis() - data.getLastInventoryOpenTime();
        int inventoryTicks = data.getTicksSinceInventoryOpen();

        if (inventoryAge < 180 || inventoryTicks < 3) {
            data.decrementBuffer("GuiMove", 0.25);
            return;
        }

        double horizontal = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double verticalAbs = Math.abs(v.getY());
        // The horizontal limit is 0.055 on ground or 0.085 in the air, plus 0.0002 per ms of ping
        // over 90 capped at 0.035, plus 0.012 per Speed level. On ground at 140 ms this gives
        // 0.065.
        double pingSlack = Math.min(0.035, Math.max(0, data.getPing() - 90) * 0.0002);
        double horizontalLimit = (data.getAirTicks() > 0 ? 0.085 : 0.055) + pingSlack;

        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            horizontalLimit += 0.012 * (amp + 1);
        }

        boolean movingTooFast = horizontal > horizontalLimit;
        boolean jumpingWithInventory = v.getY() > 0.160 && inventoryTicks > 4;
        boolean strafingInAir = data.getAirTicks() > 2 && horizontal > 0.060 && verticalAbs < 0.50;

        // The weight is 1.1, or 1.6 above 0.13 horizontal; +0.7 above 0.20 or when jumping; +0.3
        // when the inventory has been open for over 900 ms. The buffer alerts at 4.0.
        if (movingTooFast || jumpingWithInventory || strafingInAir) {
            double inc = 1.1;
            if (horizontal > 0.13) inc = 1.6;
            if (horizontal > 0.20 || jumpingWithInventory) inc += 0.7;
            if (inventoryAge > 900) inc += 0.3;

            data.incrementBuffer("GuiMove", inc);
            if (data.getBuffer("GuiMove") >= 4.0) {
                String reason = jumpingWithInventory ? "jump-open" : (strafingInAir ? "air-open" : "move-open");
                plugin.sendAlert(p, "GuiMove", String.format("%s (spd=%.3f y=%.3f ticks=%d)", reason, horizontal, v.getY(), inventoryTicks), e);
                data.setBuffer("GuiMove", 2.0);
            }
        } else {
            data.decrementBuffer("GuiMove", 0.5);
        }
    }

    /**
     * Airborne block-placement checks, run only within 500 ms of the last place. High ping,
     * levitation, lag, complex blocks, being grounded, fewer than three air ticks, a solid block
     * under the last placed block, or a last placed block not more than 0.5 below the player each
     * drain Scaffold and return. Otherwise the aim, timing and motion sub-checks run in that order
     * on the shared Scaffold buffer.
     */
    private void handleScaffoldCheck(Player p, PlayerData data, Vector motion, Location to, PlayerMoveEvent e, boolean mobile) {
        if (data.getPing() > 300 || p.hasPotionEffect(PotionEffectType.LEVITATION) || data.isLagSpiking()) {
            data.decrementBuffer("Scaffold", 0.05);
            return;
        }
        if (isNearComplexBlock(to) || isNearComplexBlock(p.getLocation())) {
            data.decrementBuffer("Scaffold", 1.5);
            return;
        }

        long now = System.currentTimeMillis();
        long lastPlace = data.getLastBlockPlace();
        if (lastPlace == 0 || now - lastPlace > 500) {
            data.decrementBuffer("Scaffold", 0.5);
            return;
        }

        long timeDiff = now - lastPlace;
        float pitch = p.getLocation().getPitch();
        float yaw = p.getLocation().getYaw();
        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        int consecutive = data.getScaffoldConsecutive();
        boolean sprinting = p.isSprinting();
        boolean isGroundedPlayer = p.isOnGround() || isStandableGround(p.getLocation())
                                   || isColliding(p.getLocation().clone().add(0, -0.5, 0));

        Location lastBlock = data.getLastBlockLocation();
        boolean isUnderneath = false;
        if (lastBlock != null) {
            Location below = lastBlock.clone().subtract(0, 1, 0);
            Material belowMat = BlockCache.getInstance().getBlock(below);
            if (belowMat.isSolid()) isUnderneath = true;
        }

        boolean isLookingDownWhilePlacing = pitch > 48;

        if (isGroundedPlayer) {
            data.decrementBuffer("Scaffold", 1.5);
            return;
        }

        if (data.getAirTicks() < 3) {
            data.decrementBuffer("Scaffold", 1.0);
            return;
        }

        if (isUnderneath) {
            data.decrementBuffer("Scaffold", 1.5);
            return;
        }

        if (lastBlock != null && lastBlock.getY() >= p.getLocation().getY() - 0.5) {
            data.decrementBuffer("Scaffold", 1.2);
            return;
        }

        scaffoldCheckAim(p, data, motion, pitch, yaw, hSpeed, timeDiff, consecutive,
                         isLookingDownWhilePlacing, isGroundedPlayer, mobile, sprinting,
                         data.getPitchHistory(), data.getYawHistory(), e);
        scaffoldCheckTiming(p, data, motion, hSpeed, consecutive, isGroundedPlayer, e);
        scaffoldCheckMotion(p, data, motion, pitch, hSpeed, consecutive, isGroundedPlayer, mobile,
                            data.getYawDeltas(), e);

        // The sub-checks above compared against the sneaking state stored on the previous move. It
        // is stored here and again at the end of onMove.
        data.setSneakingLastTick(p.isSneaking());
        data.decrementBuffer("Scaffold", 0.1);
    }

    /**
     * Rotation-based scaffold signals. Each adds to Scaffold with its own alert threshold and
     * restart value.
     */
    private void scaffoldCheckAim(Player p, PlayerData data, Vector motion, float pitch, float yaw,
                                      double hSpeed, long timeDiff, int consecutive,
                                      boolean isLookingDownWhilePlacing, boolean isGroundedPlayer,
                                      boolean mobile, boolean sprinting,
                                      List<Float> pitchHist, List<Float> yawHist, PlayerMoveEvent e) {
        Location lastBlock = data.getLastBlockLocation();
        // A sneak toggle within 150 ms of a place while moving faster than 0.15 lowers the buffer.
        boolean shift = p.isSneaking() != data.wasSneakingLastTick();
        if (shift && timeDiff < 150 && hSpeed > 0.15) data.decrementBuffer("Scaffold", 0.5);

        // Looking down steeper than 48 degrees drains 0.8. When the player is also slower than
        // 0.45 and not sprinting, the method ends.
        if (isLookingDownWhilePlacing) {
            data.decrementBuffer("Scaffold", 0.8);
            if (hSpeed < 0.45 && !sprinting) {
                data.decrementBuffer("Scaffold", 0.5);
                return;
            }
        }

        // Expand: the last placed block is more than 4.5 from the eyes while moving faster than
        // 0.22.
        if (lastBlock != null && !mobile && !isGroundedPlayer) {
            double dist = lastBlock.distance(p.getEyeLocation());
            if (dist > 4.5 && hSpeed > 0.22) {
                data.incrementBuffer("Scaffold", 1.5);
                if (data.getBuffer("Scaffold") >= 6.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("expand (dist=%.2f spd=%.2f)", dist, hSpeed), e);
                    data.setBuffer("Scaffold", 4.0);
                }
            }
        }

        // Looking up past -55 degrees while placing repeatedly and moving.
        if (pitch < -55f && consecutive > 3 && hSpeed > 0.15 && !isGroundedPlayer) {
            data.incrementBuffer("Scaffold", 2.0);
            if (data.getBuffer("Scaffold") >= 5.0) {
                plugin.sendAlert(p, "Scaffold", String.format("downward-pitch (p=%.1f spd=%.3f)", pitch, hSpeed), e);
                data.setBuffer("Scaffold", 5.0);
            }
        }

        // Counts how many pitch history entries 1 to 7 equal entry 0 within 0.00001. Six or more
        // identical values near a recent place add 2.5.
        if (pitchHist.size() >= 8) {
            float first = pitchHist.get(0);
            int equalCount = 0;
            for (int i = 1; i < Math.min(8, pitchHist.size()); i++) {
                if (Math.abs(first - pitchHist.get(i)) < 0.00001f) equalCount++;
            }
            if (equalCount >= 6 && timeDiff < 300 && hSpeed > 0.12 && !isLookingDownWhilePlacing && !isGroundedPlayer) {
                data.incrementBuffer("Scaffold", 2.5);
                if (data.getBuffer("Scaffold") >= 6.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("equal-pitch (p=%.4f count=%d)", first, equalCount), e);
                    data.setBuffer("Scaffold", 3.0);
                }
            }
        }

        // Static aim: the first six pitch entries are identical within 0.0001 within 150 ms of a
        // place.
        if (pitchHist.size() >= 6 && timeDiff < 150 && hSpeed > 0.10) {
            float first = pitchHist.get(0);
            boolean allSame = true;
            for (int i = 1; i < 6; i++) {
                if (Math.abs(first - pitchHist.get(i)) > 0.0001f) { allSame = false; break; }
            }
            if (allSame && !isLookingDownWhilePlacing && !isGroundedPlayer) {
                data.incrementBuffer("Scaffold", 2.0);
                if (data.getBuffer("Scaffold") >= 7.0) {
                    plugin.sendAlert(p, "Scaffold", "static-aim (pitch)", e);
                    data.setBuffer("Scaffold", 3.0);
                }
            }
        }

        // Pitch snap: a change of more than 50 degrees between the first two pitch entries during
        // repeated placing.
        if (pitchHist.size() >= 3 && consecutive > 3 && timeDiff < 150 && !isGroundedPlayer) {
            float diff = Math.abs(pitchHist.get(0) - pitchHist.get(1));
            if (diff > 50f && hSpeed > 0.12) {
                data.incrementBuffer("Scaffold", 3.5);
                if (data.getBuffer("Scaffold") >= 6.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("pitch-snap (%.1f->%.1f)", pitchHist.get(1), pitchHist.get(0)), e);
                    data.setBuffer("Scaffold", 3.0);
                }
            }
        }

        // Yaw lock: at least eight of yaw entries 1 to 9 equal entry 0.
        if (yawHist.size() >= 10) {
            float first = yawHist.get(0);
            int equalCount = 0;
            for (int i = 1; i < Math.min(10, yawHist.size()); i++) {
                if (Math.abs(first - yawHist.get(i)) < 0.00001f) equalCount++;
            }
            if (equalCount >= 8 && timeDiff < 300 && hSpeed > 0.15 && !isGroundedPlayer) {
                data.incrementBuffer("Scaffold", 2.0);
                if (data.getBuffer("Scaffold") >= 7.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("equal-yaw (y=%.4f count=%d)", first, equalCount), e);
                    data.setBuffer("Scaffold", 4.0);
                }
            }
        }

        // yawDiff folds the angle between facing and motion direction into 0 to 180. Facing yaw 0
        // while moving toward -z gives 180. Above 165 degrees with pitch under 75 adds 3.0.
        if (sprinting && hSpeed > 0.18 && consecutive > 4 && !mobile) {
            float velocityYaw = (float) Math.toDegrees(Math.atan2(-motion.getX(), motion.getZ()));
            float yawDiff = Math.abs(((yaw - velocityYaw + 180f + 360f) % 360f) - 180f);
            if (yawDiff > 165f && pitch < 75f && !isGroundedPlayer) {
                data.incrementBuffer("Scaffold", 3.0);
                if (data.getBuffer("Scaffold") >= 5.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("sprinting-backward (diff=%.1f)", yawDiff), e);
                    data.setBuffer("Scaffold", 2.5);
                }
            }
        }
    }

    private void scaffoldCheckTiming(Player p, PlayerData data, Vector motion,
                                         double hSpeed, int consecutive, boolean isGroundedPlayer,
                                         PlayerMoveEvent e) {
        // Constant velocity: horizontal speed over 0.2 equal to the stored last distance within
        // 0.00001 adds 0.5.
        if (consecutive > 4 && hSpeed > 0.10 && !isGroundedPlayer
                && Math.abs(hSpeed - data.getLastHorizontalDistance()) < 0.00001 && hSpeed > 0.2) {
            data.incrementBuffer("Scaffold", 0.5);
            if (data.getBuffer("Scaffold") >= 6.0) {
                plugin.sendAlert(p, "Scaffold", "constant-velocity", e);
                data.setBuffer("Scaffold", 3.5);
            }
        }

        // Place intervals. An average under 95 ms adds 3.5. When all but at most one interval lies
        // within 2 ms of the first and the average is under 350, 4.0 is added, which alerts at
        // once; intervals 100, 101, 99, 100 match this. A spread under 8 ms over at least six
        // intervals with an average under 250 adds 3.0.
        List<Long> intervals = data.getPlaceIntervals();
        if (intervals.size() >= 4 && !isGroundedPlayer) {
            long sum = 0, firstVal = intervals.get(0);
            int sameCount = 0;
            for (long i : intervals) {
                sum += i;
                if (Math.abs(i - firstVal) <= 2) sameCount++;
            }
            double avg = (double) sum / intervals.size();

            if (avg < 95 && consecutive > 4) {
                data.incrementBuffer("Scaffold", 3.5);
                if (data.getBuffer("Scaffold") >= 5.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("frequency (%.0fms avg)", avg), e);
                    data.setBuffer("Scaffold", 2.0);
                }
            }

            if (sameCount >= intervals.size() - 1 && avg < 350 && consecutive > 3) {
                data.incrementBuffer("Scaffold", 4.0);
                if (data.getBuffer("Scaffold") >= 4.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("click-automation (avg=%.0fms ident=%d)", avg, sameCount), e);
                    data.setBuffer("Scaffold", 2.0);
                }
            }

            long range = intervals.stream().mapToLong(Long::longValue).max().orElse(0)
                       - intervals.stream().mapToLong(Long::longValue).min().orElse(0);
            if (range < 8 && avg < 250 && intervals.size() >= 6 && consecutive > 4) {
                data.incrementBuffer("Scaffold", 3.0);
                if (data.getBuffer("Scaffold") >= 4.5) {
                    plugin.sendAlert(p, "Scaffold", String.format("interval-lock (range=%.0f avg=%.0fms)", (double) range, avg), e);
                    data.setBuffer("Scaffold", 2.0);
                }
            }
        }

        // Build speeds: four or more entries equal to the first within 0.002 while moving faster
        // than 0.1.
        List<Double> buildSpeeds = data.getBuildSpeeds();
        if (buildSpeeds.size() >= 4 && !isGroundedPlayer) {
            double firstVal = buildSpeeds.get(0);
            int same = 0;
            for (double d : buildSpeeds)
                if (Math.abs(d - firstVal) < 0.002)
                    same++;
            if (same >= 4 && hSpeed > 0.10) {
                data.incrementBuffer("Scaffold", 3.0);
                if (data.getBuffer("Scaffold") >= 4.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("locked-motion (v=%.4f)", firstVal), e);
                    data.setBuffer("Scaffold", 2.0);
                }
            }
        }
    }

    private void scaffoldCheckMotion(Player p, PlayerData data, Vector motion, float pitch,
                                         double hSpeed, int consecutive, boolean isGroundedPlayer,
                                         boolean mobile, List<Float> yawDeltas, PlayerMoveEvent e) {
        // Tower: a rise above 0.35 that equals the last vertical motion within 0.001.
        if (motion.getY() > 0.35
                && Math.abs(motion.getY() - data.getLastMotion().getY()) < 0.001
                && consecutive > 3) {
            data.incrementBuffer("Scaffold", 2.5);
            if (data.getBuffer("Scaffold") >= 5.0) {
                plugin.sendAlert(p, "Scaffold", String.format("tower (y=%.3f)", motion.getY()), e);
                data.setBuffer("Scaffold", 4.0);
            }
        }

        // Computes the mean and the population standard deviation (stored in var) of the yaw
        // deltas. A deviation under 0.25 with a mean above 0.8 scores; ten deltas of 1.0 give mean
        // 1.0 and deviation 0.
        if (yawDeltas.size() >= 10 && consecutive > 4) {
            double mean = 0;
            for (float d : yawDeltas)
                mean += d;
            mean /= yawDeltas.size();
            double var = 0;
            for (float d : yawDeltas)
                var += Math.pow(d - mean, 2);
            var = Math.sqrt(var / yawDeltas.size());

            if (var < 0.25 && mean > 0.8) {
                data.incrementBuffer("Scaffold", 1.5);
                if (data.getBuffer("Scaffold") >= 7.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("yaw-automation (var=%.3f mean=%.3f)", var, mean), e);
                    data.setBuffer("Scaffold", 6.0);
                }
            }
        }

        // Uses the same ground speed model as handleSpeedCheck, with a 0.3 sneak and 1.3 sprint
        // multiplier and a flat 0.04 margin.
        if (hSpeed > 0.10) {
            double moveSpeed = getMovementSpeedAttr(p);
            double friction = getSlipperiness(e.getFrom()) * 0.91;
            double speedFactor = 0.16277136 / (friction * friction * friction);
            double baseAi = moveSpeed * (p.isSneaking() ? 0.3 : 1.0) * (p.isSprinting() ? 1.3 : 1.0);
            double expected = data.getLastHorizontalDistance() * friction + baseAi * speedFactor;

            if (hSpeed > expected + 0.04 && consecutive > 3 && !isGroundedPlayer) {
                data.incrementBuffer("Scaffold", 1.0);
                if (data.getBuffer("Scaffold") >= 7.0) {
                    plugin.sendAlert(p, "Scaffold", String.format("motion-prediction (h=%.3f max=%.3f)", hSpeed, expected + 0.04), e);
                    data.setBuffer("Scaffold", 5.0);
                }
            }
        }

        // Air place: more than eight air ticks, repeated placing and pitch steeper than 68
        // degrees.
        if (data.getAirTicks() > 8 && consecutive > 4 && !isGroundedPlayer && hSpeed > 0.12 && pitch > 68f && !mobile) {
            data.incrementBuffer("Scaffold", 2.0);
            if (data.getBuffer("Scaffold") >= 5.0) {
                plugin.sendAlert(p, "Scaffold", String.format("air-place (air=%d pitch=%.1f)", data.getAirTicks(), pitch), e);
                data.setBuffer("Scaffold", 4.0);
            }
        }

        // Sneak toggles during fast repeated placing are counted. Beyond six toggles the buffer
        // grows, and the counter resets after an alert.
        if (!mobile && consecutive > 6 && hSpeed > 0.15) {
            boolean shift = p.isSneaking() != data.wasSneakingLastTick();
            if (shift) {
                data.incrementScaffoldSneakToggle();
                if (data.getScaffoldSneakToggle() > 6) {
                    data.incrementBuffer("Scaffold", 2.5);
                    if (data.getBuffer("Scaffold") >= 5.0) {
                        plugin.sendAlert(p, "Scaffold", String.format("sneak-toggle (n=%d spd=%.3f)", data.getScaffoldSneakToggle(), hSpeed), e);
                        data.setBuffer("Scaffold", 4.0);
                        data.resetScaffoldSneakToggle();
                    }
                }
            }
        }
    }

    /**
     * Wall climbing without climbables. After the exemptions, a rise above 0.005 that repeats the
     * last vertical motion within 0.05 scores when a solid block lies half a block away
     * horizontally or one block above. It adds 3.0 and alerts at once. A last motion below -0.1,
     * or a raised Fly or Speed buffer with horizontal movement, drains the buffer instead.
     */
    private void handleSpiderCheck(Player p, PlayerData data, Location to, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "spider")) return;
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt()) return;
        if (data.isMobile() || data.isLagSpiking()) return;
        if (p.isGliding() || p.isSwimming() || p.isInsideVehicle()) return;
        if (isLiquid(to) || isNearLiquid(to) || isClimbable(to)) return;
        if (p.hasPotionEffect(PotionEffectType.LEVITATION) || p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) return;
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 1500) return;
        if (data.getTickCount() - data.getLastLiquidTick() < 15) return;

        boolean onGround = isStandableGround(to);
        if (onGround) {
            data.decrementBuffer("Spider", 0.3);
            return;
        }

        double deltaY = to.getY() - e.getFrom().getY();
        if (deltaY <= 0.005) {
            data.decrementBuffer("Spider", 0.2);
            return;
        }

        if (onGround || isClimbable(to) || isNearLiquid(to)) {
            data.decrementBuffer("Spider", 0.3);
            return;
        }


        double lastY = data.getLastMotion().getY();
        if (lastY < -0.1) {
            data.decrementBuffer("Spider", 0.5);
            return;
        }

        double hDist = Math.sqrt(Math.pow(to.getX() - e.getFrom().getX(), 2) + Math.pow(to.getZ() - e.getFrom().getZ(), 2));
        boolean isEva = data.getBuffer("Fly") > 2.0 || data.getBuffer("Speed") > 2.0;

        if (isEva && hDist > 0.15) {
            data.decrementBuffer("Spider", 0.4);
            return;
        }

        boolean spiderPattern = Math.abs(lastY - deltaY) < 0.05 && deltaY > 0.005;

        boolean nearWall = false;
        try {
            nearWall = to.clone().add(0, 0, 0.5).getBlock().getType().isSolid()
                    || to.clone().add(0, 0, -0.5).getBlock().getType().isSolid()
                    || to.clone().add(0.5, 0, 0).getBlock().getType().isSolid()
                    || to.clone().add(-0.5, 0, 0).getBlock().getType().isSolid()
                    || to.clone().add(0, 1, 0).getBlock().getType().isSolid();
        } catch (Exception ignored) {}

        if (spiderPattern && nearWall) {
            data.incrementBuffer("Spider", 3.0);
            if (data.getBuffer("Spider") >= 3.0) {
                plugin.sendAlert(p, "Spider", String.format("y=%.3f air=%d h=%.3f near=%b",
                        deltaY, data.getAirTicks(), hDist, nearWall), e);
                data.setBuffer("Spider", 1.0);
            }
        } else {
            data.decrementBuffer("Spider", 0.1);
        }
    }

    /**
     * Horizontal distance while airborne and rising, within two ground ticks. The limit is 0.42 +
     * 0.2 per 0.1 of attribute + 0.03 per jump boost level, so attribute 0.1 gives 0.62. Hits add
     * 3.0 and the second alerts.
     */
    private void handleLongJumpCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || p.isGliding() ||
                System.currentTimeMillis() - data.getLastGlideTime() < 3000 ||
                System.currentTimeMillis() - data.getLastFireworkBoost() < 5000 ||
                p.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return;
        }

        if (data.getGroundTicks() > 2 || data.getAirTicks() <= 0) {
            return;
        }

        double h = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        double baseSpeed = getMovementSpeedAttr(p);
        double speedBonus = (baseSpeed / 0.1) * 0.2;
        double jumpBoost = getJumpBoostBonus(p);
        double maxJump = 0.42 + speedBonus + (jumpBoost * 0.3);

        if (h > maxJump && v.getY() > 0) {
            data.incrementBuffer("LongJump", 3.0);
            if (data.getBuffer("LongJump") >= 4.0) {
                plugin.sendAlert(p, "LongJump", String.format("%.3f > %.3f", h, maxJump), e);
                data.setBuffer("LongJump", 2.0);
            }
        } else {
            data.decrementBuffer("LongJump", 0.2);
        }
    }

    /**
     * A single-move rise is judged against the jump height plus 0.1 per jump boost level, 0.025,
     * and 0.00025 per ms of ping over 80 (capped at 0.035). At 120 ms the limit is 0.42 + 0.025 +
     * 0.01 = 0.455. Exceeding it adds 4 + 10 × excess and alerts at once.
     */
    private void handleHighJumpCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || p.isGliding() || p.isInsideVehicle()) return;
        if (data.isMobile() || p.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // Velocity exemption within 10 ticks of the received velocity tick drains the buffer and
        // skips the check.
        if (data.isVelocityExempt() && Math.abs(data.getTickCount() - data.getVelocityReceivedTick()) < 10) {
            data.decrementBuffer("HighJump", 0.5);
            return;
        }

        if (data.getLastWindChargeTick() > 0 && Math.abs(data.getTickCount() - data.getLastWindChargeTick()) < 30) {
            data.decrementBuffer("HighJump", 0.5);
            return;
        }


        double yDiff = v.getY();
        if (yDiff <= 0.12) {
            data.decrementBuffer("HighJump", 0.02);
            return;
        }


        // Only moves right after ground, or within the first two air ticks, are judged.
        if (!data.wasLastOnGround() && data.getAirTicks() > 2) {
            data.decrementBuffer("HighJump", 0.4);
            return;
        }

        double maxJump = JUMP_Y;
        maxJump += getJumpBoostBonus(p);


        maxJump += 0.025 + Math.min(0.035, Math.max(0, data.getPing() - 80) * 0.00025);

        if (yDiff > maxJump) {
            data.incrementBuffer("HighJump", 4.0 + (yDiff - maxJump) * 10);
            if (data.getBuffer("HighJump") >= 2.0) {
                plugin.sendAlert(p, "HighJump", String.format("%.3f > %.3f", yDiff, maxJump), e);
                data.setBuffer("HighJump", 1.0);
            }
        } else if (data.getAirTicks() <= 4 && yDiff > 0.38 && data.getPrevYMotion() > 0.30 && yDiff >= data.getPrevYMotion() - 0.015) {
            data.incrementBuffer("HighJump", 1.6);
            if (data.getBuffer("HighJump") >= 2.5) {
                plugin.sendAlert(p, "HighJump", String.format("sustained-up (y=%.3f prev=%.3f)", yDiff, data.getPrevYMotion()), e);
                data.setBuffer("HighJump", 1.0);
            }
        } else {
            data.decrementBuffer("HighJump", 0.25);
        }
    }

    /**
     * Per-place checks, independent of movement: fast placing judged from the stored horizontal
     * distance, reach from the eyes to the block centre, and aim. Alerts carry a null event. Only
     * the reach alert may cancel the place, and only when rollback is enabled.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("movement", "scaffold")) return;
        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        PlayerData data = plugin.getData(p);
        if (data == null) return;

        double hSpeed = data.getLastHorizontalDistance();
        if (hSpeed > 0.22 && !data.isVelocityExempt()) {
            data.incrementBuffer("Scaffold", 2.0);
            if (data.getBuffer("Scaffold") >= 4.0) {
                plugin.sendAlert(p, "Scaffold", String.format("fast-bridge (h=%.2f)", hSpeed), null);
                data.setBuffer("Scaffold", 3.0);
            }
        }

        Location blockLoc = e.getBlockPlaced().getLocation();
        // Reach over 5.2 adds 1.5, so the third hit (4.5) alerts.
        double reach = p.getEyeLocation().distance(blockLoc.clone().add(0.5, 0.5, 0.5));
        double maxReach = 5.2;
        if (reach > maxReach && !data.isLagSpiking()) {
            data.incrementBuffer("BlockReach", 1.5);
            if (data.getBuffer("BlockReach") >= 4.0) {
                plugin.sendAlert(p, "BlockReach", String.format("%.2f > %.1f", reach, maxReach), null);
                if (plugin.isRollbackEnabled()) e.setCancelled(true);
                data.setBuffer("BlockReach", 0.5);
            }
        } else {
            data.decrementBuffer("BlockReach", 0.1);
        }

        org.bukkit.util.Vector toBlock = blockLoc.toVector().add(new org.bukkit.util.Vector(0.5, 0.5, 0.5))
                .subtract(p.getEyeLocation().toVector()).normalize();
        // Dot product of the look direction and the unit vector to the block centre. Below 0.15,
        // the block is more than about 81 degrees off the line of sight.
        double dot = p.getLocation().getDirection().dot(toBlock);

        if (dot < 0.15 && !data.isLagSpiking()) {
            data.incrementBuffer("Scaffold", 1.8);
            if (data.getBuffer("Scaffold") >= 6.0) {
                plugin.sendAlert(p, "Scaffold", "invalid-rotation (" + String.format("%.2f", dot) + ")", null);
                data.setBuffer("Scaffold", 5.0);
            }
        }
    }

    /**
     * Grounded sneaking speed. The prediction is last distance × friction, plus 0.3 × attribute
     * scaled by the friction factor, plus 0.045 (0.08 during lag). On ordinary ground at attribute
     * 0.1 that is 0.546 × last + 0.03 + 0.045.
     */
    private void handleSneakCheck(Player p, PlayerData data, double h, PlayerMoveEvent e) {
        if (!p.isSneaking() || data.isVelocityExempt() || data.getAirTicks() > 0) {
            data.decrementBuffer("Sneak", 0.15);
            return;
        }

        double baseSpeed = getMovementSpeedAttr(p) * 0.3;
        double friction = getSlipperiness(e.getFrom()) * 0.91;
        double accel = baseSpeed * (0.16277136 / (friction * friction * friction));
        double expected = data.getLastHorizontalDistance() * friction + accel + (data.isLagSpiking() ? 0.08 : 0.045);

        if (h > expected) {
            data.incrementBuffer("Sneak", 2.0 + (h - expected) * 5.0);
            if (data.getBuffer("Sneak") > 6.0) {
                plugin.sendAlert(p, "Sneak", String.format("%.3f > %.3f", h, expected), e);
                data.setBuffer("Sneak", 6.0);
            }
        } else {
            data.decrementBuffer("Sneak", 0.35);
        }
    }

    /**
     * Moves of 4 to about 63.2 blocks in one event (squared distance 16 to 4000). The weight is 2
     * + distSq/20, so 5 blocks gives 3.25, which alerts immediately above 2.5.
     */
    private void handleClickTPCheck(Player p, PlayerData data, Location from, Location to, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || p.isGliding() || p.isInsideVehicle() || p.isSleeping()) return;

        double distSq = from.distanceSquared(to);
        if (distSq > 16.0 && distSq < 4000.0) {
            data.incrementBuffer("ClickTP", 2.0 + distSq / 20.0);
            if (data.getBuffer("ClickTP") > 2.5) {
                plugin.sendAlert(p, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), e);
                data.setBuffer("ClickTP", 1.5);
            }
        } else {
            data.decrementBuffer("ClickTP", 0.05);
        }
    }

    /**
     * Counts riding ticks. Leaving a vehicle after riding records an exit and clears the boat,
     * horse and fly buffers. Riding ticks 1 to 4 are ignored. Rideable animals go to the horse
     * check; other vehicles score a rise between 0.05 and 2.0 after five air ticks.
     */
    private void handleBoatFlyCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!p.isInsideVehicle()) {
            if (data.getVehicleTicks() > 0) {
                data.markVehicleExit();
                data.setBuffer("BoatFly", 0);
                data.setBuffer("HorseFly", 0);
                data.setBuffer("Fly", 0);
                data.setBuffer("FlyBlatantSim", 0);
                data.resetSimulationState();
            }
            data.setVehicleTicks(0);
            data.setLastVehicleMotion(new org.bukkit.util.Vector(0, 0, 0));
            return;
        }

        data.setVehicleTicks(data.getVehicleTicks() + 1);
        if (data.getVehicleTicks() < 5) return;

        org.bukkit.entity.Entity vehicle = p.getVehicle();
        if (vehicle != null && isRideableAnimal(vehicle)) {
            handleHorseFlyCheck(p, data, vehicle, v, e);
            data.setLastVehicleMotion(v.clone());
            return;
        }

        double yDiff = v.getY();
        if (yDiff > 0.05 && yDiff < 2.0 && data.getAirTicks() > 5) {
            data.incrementBuffer("BoatFly", 1.5);
            if (data.getBuffer("BoatFly") > 5.0) {
                plugin.sendAlert(p, "BoatFly", String.format("y=%.2f", yDiff), e);
                data.setBuffer("BoatFly", 5.0);
            }
        } else {
            data.decrementBuffer("BoatFly", 0.1);
        }

        data.setLastVehicleMotion(v.clone());
    }

    /**
     * Scores a mount that has no support below it (no ground, no collision block 0.18 below, no
     * liquid). It scores for: rising above 0.08; floating flat after eight ticks; descending no
     * faster than last move; or moving over 0.90 horizontally without falling fast. Weights are
     * 1.7, 1.4 and 1.0, and the buffer alerts above 4.0.
     */
    private void handleHorseFlyCheck(Player p, PlayerData data, org.bukkit.entity.Entity vehicle, Vector v, PlayerMoveEvent e) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) {
            data.decrementBuffer("HorseFly", 0.3);
            return;
        }

        Location mountLoc = vehicle.getLocation();
        boolean mountSupported = isStandableGround(mountLoc)
                || isColliding(mountLoc.clone().add(0, -0.18, 0))
                || isLiquid(mountLoc)
                || isNearLiquid(mountLoc);
        if (mountSupported) {
            data.decrementBuffer("HorseFly", 0.35);
            return;
        }

        double yDiff = v.getY();
        double previousMountY = data.getLastVehicleMotion().getY();
        double hDist = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

        boolean jumpLift = yDiff > 0.080;
        boolean sustainedFloat = Math.abs(yDiff) < 0.025 && data.getVehicleTicks() > 8;
        boolean unnaturalDescent = yDiff > -0.045 && yDiff < 0.040 && previousMountY <= yDiff + 0.010 && data.getVehicleTicks() > 8;
        boolean unexpectedAirSpeed = hDist > 0.90 && yDiff > -0.12;

        if (!(jumpLift || sustainedFloat || unnaturalDescent || unexpectedAirSpeed)) {
            data.decrementBuffer("HorseFly", 0.25);
            return;
        }

        double inc = jumpLift ? 1.7 : (unexpectedAirSpeed ? 1.4 : 1.0);
        data.incrementBuffer("HorseFly", inc);
        if (data.getBuffer("HorseFly") > 4.0) {
            String type = jumpLift ? "climb" : (sustainedFloat ? "hover" : (unnaturalDescent ? "slow-fall" : "air-speed"));
            plugin.sendAlert(p, "HorseFly", String.format("%s (type=%s y=%.3f h=%.2f vt=%d)",
                    type, vehicle.getType().name(), yDiff, hDist, data.getVehicleTicks()), e);
            data.setBuffer("HorseFly", 2.0);
        }
    }

    /**
     * Substring match on the entity type name, so every type whose name contains one of these
     * words counts.
     */
    private boolean isRideableAnimal(org.bukkit.entity.Entity vehicle) {
        String t = vehicle.getType().name();
        return t.contains("HORSE") || t.contains("DONKEY") || t.contains("MULE") ||
                t.contains("LLAMA") || t.contains("CAMEL") || t.contains("PIG") ||
                t.contains("STRIDER");
    }

    /**
     * While riding, horizontal speed over 0.55 adds 2.0. The fourth hit passes 6.0 and alerts, and
     * the buffer then stays at 6.0, so each further hit alerts.
     */
    private void handleEntitySpeedCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!p.isInsideVehicle()) return;

        double hSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (hSpeed > 0.55 && !data.isVelocityExempt()) {
            data.incrementBuffer("EntitySpeed", 2.0);
            if (data.getBuffer("EntitySpeed") > 6.0) {
                plugin.sendAlert(p, "EntitySpeed", String.format("%.3f", hSpeed), e);
                data.setBuffer("EntitySpeed", 6.0);
            }
        } else {
            data.decrementBuffer("EntitySpeed", 0.2);
        }
    }

    /**
     * Edge jump: the previous position is standable but the point 0.4 ahead in the horizontal look
     * direction is not, on the first air tick, with the current location above from. The fourth
     * hit passes 4.5, and the buffer stays at 4.5 so each later edge jump alerts.
     */
    private void handleParkourCheck(Player p, PlayerData data, Location to, Location from, PlayerMoveEvent e) {
        boolean atEdge = isStandableGround(from) && !isStandableGround(from.clone().add(from.getDirection().setY(0).normalize().multiply(0.4)));
        if (atEdge && data.getAirTicks() == 1 && p.getLocation().getY() > from.getY()) {
            data.incrementBuffer("Parkour", 1.5);
            if (data.getBuffer("Parkour") > 4.5) {
                plugin.sendAlert(p, "Parkour", "Perfect jump edge", e);
                data.setBuffer("Parkour", 4.5);
            }
        } else {
            data.decrementBuffer("Parkour", 0.05);
        }
    }

    /**
     * Slipperiness above 0.60 (ice, packed ice, blue ice or slime) uses absolute caps: 0.68
     * sprinting or 0.52 walking, +0.08 per Speed level, and +0.08 on blue ice. On other blocks, a
     * ground move above 0.2 that exceeds 0.91 × last distance + 0.1 scores Slippy.
     */
    private void handleSlippyCheck(Player p, PlayerData data, double h, Location from, PlayerMoveEvent e) {
        float friction = getSlipperiness(from);
        if (friction > 0.60f) {
            if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                    || data.isMobile() || p.isInsideVehicle() || p.isGliding()) {
                data.decrementBuffer("IceSpeed", 0.25);
                return;
            }

            double maxIceSpeed = p.isSprinting() ? 0.68 : 0.52;
            if (p.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                maxIceSpeed += 0.08 * (amp + 1);
            }
            if (friction > 0.97f) maxIceSpeed += 0.08;

            boolean impossibleIceAcceleration = h > Math.max(maxIceSpeed, data.getLastHorizontalDistance() + 0.18);
            boolean sustainedImpossibleIceSpeed = h > maxIceSpeed && data.getGroundTicks() > 4;

            if (impossibleIceAcceleration || sustainedImpossibleIceSpeed) {
                double excess = Math.max(0.0, h - maxIceSpeed);
                data.incrementBuffer("IceSpeed", 1.0 + excess * 5.0);
                if (data.getBuffer("IceSpeed") > 4.0) {
                    plugin.sendAlert(p, "Speed", String.format("ice-speed (h=%.3f cap=%.3f slip=%.2f)", h, maxIceSpeed, friction), e);
                    data.setBuffer("IceSpeed", 1.8);
                }
            } else {
                data.decrementBuffer("IceSpeed", 0.2);
            }
            return;
        }

        double expectedSlip = data.getLastHorizontalDistance() * 0.91;
        if (h > expectedSlip + 0.1 && data.getAirTicks() == 0 && h > 0.2) {
            data.incrementBuffer("Slippy", 1.5);
            if (data.getBuffer("Slippy") > 6.0) {
                plugin.sendAlert(p, "Slippy", String.format("h=%.3f exp=%.3f", h, expectedSlip), e);
                data.setBuffer("Slippy", 6.0);
            }
        } else {
            data.decrementBuffer("Slippy", 0.1);
        }
    }

    /**
     * Three tests on the Anchor buffer: standing still on ground during a velocity exemption;
     * resting exactly on a block centre (0.5, 0.5 within 1e-9); and stopping dead at an edge after
     * moving faster than 0.2.
     */
    private void handleAnchorCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "anchor")) return;
        if (data.isTeleportExempt() || data.isLagSpiking() || data.isMobile()) return;

        if (data.isVelocityExempt() && v.length() < 0.001 && data.getGroundTicks() > 5) {
            data.incrementBuffer("Anchor", 1.0);
            if (data.getBuffer("Anchor") > 5.0) {
                plugin.sendAlert(p, "Anchor", "Velocity ignored", e);
                data.setBuffer("Anchor", 10.0);
            }
        } else {
            data.decrementBuffer("Anchor", 0.5);
        }

        double h = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (h < 0.001 && !p.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 3) {
            // Java's % keeps the sign of the coordinate, so negative fractions are shifted into 0
            // to 1; x = -3.5 gives -0.5, then 0.5.
            double blockX = e.getTo().getX() % 1.0;
            double blockZ = e.getTo().getZ() % 1.0;
            if (blockX < 0) blockX += 1.0;
            if (blockZ < 0) blockZ += 1.0;
            blockX = Math.abs(blockX);
            blockZ = Math.abs(blockZ);
            
            boolean perfectlyCentered = Math.abs(blockX - 0.5) < 0.000000001
                    && Math.abs(blockZ - 0.5) < 0.000000001;
            if (perfectlyCentered) {
                data.incrementBuffer("Anchor", 1.0);
                if (data.getBuffer("Anchor") > 6.0) {
                    plugin.sendAlert(p, "Anchor", "Center-snap detected", e);
                    data.setBuffer("Anchor", 6.0);
                }
            } else {
                data.decrementBuffer("Anchor", 0.2);
            }
        } else {
            data.decrementBuffer("Anchor", 0.1);
        }

        if (data.getLastHorizontalDistance() > 0.2 && h < 0.0001 && !p.isSneaking() && !data.isLagSpiking() && data.getGroundTicks() > 5) {
            Vector look = p.getLocation().getDirection().setY(0);
            if (look.lengthSquared() > 0.01) {
                look.normalize();
                boolean noBlockAhead = !isStandableGround(e.getTo().clone().add(look.multiply(0.4)));
                boolean isAtEdge = isNearComplexBlock(e.getTo());
                if (noBlockAhead && !isAtEdge) {
                    data.incrementBuffer("Anchor", 0.8);
                    if (data.getBuffer("Anchor") > 5.0) {
                        plugin.sendAlert(p, "Anchor", "Instant stop at edge", e);
                        data.setBuffer("Anchor", 5.0);
                    }
                } else {
                    data.decrementBuffer("Anchor", 0.3);
                }
            }
        }
    }

    /**
     * At an edge (standable here, but not 0.35 ahead in the look direction) and not sneaking,
     * ground speed above 1.5 × attribute + 0.04 (0.19 at 0.1) adds 1.5. The buffer alerts above
     * 6.0.
     */
    private void handleSafeWalkCheck(Player p, PlayerData data, Vector v, Location to, PlayerMoveEvent e) {
        if (p.isSneaking() || data.getAirTicks() > 0 || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking() || data.isMobile()) return;

        double h = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (h < 0.08) { data.decrementBuffer("SafeWalk", 0.2); return; }

        boolean edge = !isStandableGround(to.clone().add(p.getLocation().getDirection().setY(0).normalize().multiply(0.35)))
                && isStandableGround(to);
        if (!edge) { data.decrementBuffer("SafeWalk", 0.1); return; }

        double maxEdgeSpeed = (getMovementSpeedAttr(p) * 1.5) + 0.04;
        if (h > maxEdgeSpeed) {
            data.incrementBuffer("SafeWalk", 1.5);
            if (data.getBuffer("SafeWalk") > 6.0) {
                plugin.sendAlert(p, "SafeWalk", String.format("edge-speed (h=%.3f max=%.3f)", h, maxEdgeSpeed), e);
                data.setBuffer("SafeWalk", 3.0);
            }
        } else {
            data.decrementBuffer("SafeWalk", 0.2);
        }
    }

    /**
     * Rejects non-finite or out-of-range pitch, non-finite positions or yaw, and displacements
     * over 10 blocks (squared 100) outside exemptions. Alerts need the buffer strictly above 10,
     * so a bad pitch or position alerts on its second occurrence and the other cases on their
     * third.
     */
    private void handleBadPacketsCheck(Player p, PlayerData data, Location to, Location from, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;

        boolean inVehicle = p.isInsideVehicle() || p.getVehicle() != null;
        if (inVehicle) {
            data.setBuffer("BadPackets", 0);
            data.setBuffer("BadPackets (B)", 0);
            return;
        }

        float pitch = to.getPitch();
        float yaw = to.getYaw();

        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1f || pitch < -90.1f) {
            data.incrementBuffer("BadPackets", 10.0);
            if (data.getBuffer("BadPackets") > 10.0) {
                plugin.sendAlert(p, "BadPackets", String.format("invalid-pitch (%.2f)", pitch), e);
                data.setBuffer("BadPackets", 5.0);
            }
            return;
        }

        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ()) ||
                Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            data.incrementBuffer("BadPackets", 10.0);
            if (data.getBuffer("BadPackets") > 10.0) {
                plugin.sendAlert(p, "BadPackets", "nan-position", e);
                data.setBuffer("BadPackets", 5.0);
            }
            return;
        }

        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            data.incrementBuffer("BadPackets", 5.0);
            if (data.getBuffer("BadPackets") > 10.0) {
                plugin.sendAlert(p, "BadPackets", "nan-rotation", e);
                data.setBuffer("BadPackets", 5.0);
            }
            return;
        }

        boolean exempt = data.isTeleportExempt() || data.isVelocityExempt();
        double dist = exempt ? 0.0 : from.distanceSquared(to);
        if (!exempt && dist > 100.0) {
            data.incrementBuffer("BadPackets", 5.0);
            if (data.getBuffer("BadPackets") > 10.0) {
                plugin.sendAlert(p, "BadPackets", String.format("large-disp (%.1f blocks)", Math.sqrt(dist)), e);
                data.setBuffer("BadPackets", 5.0);
            }
        } else {
            data.decrementBuffer("BadPackets", 0.5);
        }
    }

    /**
     * Looks for burst patterns in recent packet intervals and displacement, and needs at least six
     * intervals. The signatures, in priority order with weights, are: a delay over 1 s with more
     * than six bursts under 8 ms and over 3.5 blocks moved (4.5); two gaps over 180 ms with five
     * bursts and over 2 blocks (3.5); a gap with seven bursts, total interval over 600 ms and over
     * 1.2 blocks (3.0); a last interval over 1.2 s with this move over 1.5 blocks (2.5).
     */
    private void handleBlinkCheck(Player p, PlayerData data, Location from, Location to, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "blink")) return;

        com.alpha.novaac.core.ProtocolVersionAdapter.ProtocolProfile profile =
                plugin.getProtocolVersionAdapter() != null
                        ? plugin.getProtocolVersionAdapter().getProfile(p, data) : null;

        if (data.isTeleportExempt() || data.isVelocityExempt()) return;

        if (profile != null) {
            if (profile.bedrock) return;
        } else if (data.isMobile()) {
            return;
        }

        List<Long> packetIntervals = data.getPacketIntervals();
        if (packetIntervals.size() < 6) return;

        long lastInterval = packetIntervals.get(packetIntervals.size() - 1);
        long now = System.currentTimeMillis();

        long severeGaps = packetIntervals.stream().filter(i -> i > 180).count();
        long rapidBursts = packetIntervals.stream().filter(i -> i > 0 && i < 8).count();
        long absurdDelays = packetIntervals.stream().filter(i -> i > 1000).count();
        long totalLatency = packetIntervals.stream().mapToLong(Long::longValue).sum();

        double recentMoveDist = 0.0;
        Location historyStepLoc = data.getRecentPosition(Math.min(5, data.getPositionHistory().size() - 1));
        if (historyStepLoc != null) {
            recentMoveDist = historyStepLoc.distance(to);
        }

        boolean signatureDetected = false;
        double baseWeight = 0.0;
        String signatureName = "unknown";

        if (absurdDelays >= 1 && rapidBursts > 6 && recentMoveDist > 3.5) {
            signatureDetected = true;
            signatureName = "choke-burst";
            baseWeight = 4.5;
        } else if (severeGaps >= 2 && rapidBursts >= 5 && recentMoveDist > 2.0) {
            signatureDetected = true;
            signatureName = "step-burst";
            baseWeight = 3.5;
        } else if (severeGaps >= 1 && rapidBursts >= 7 && totalLatency > 600 && recentMoveDist > 1.2) {
            signatureDetected = true;
            signatureName = "ping-spoof-burst";
            baseWeight = 3.0;
        } else if (lastInterval > 1200 && from.distance(to) > 1.5) {
            signatureDetected = true;
            signatureName = "delay-spike";
            baseWeight = 2.5;
        }

        if (signatureDetected) {
            double displacement = from.distance(to);
            // The score is the weight plus 0.15 × the larger displacement, added with a cap of
            // 5.0. It must exceed 3.0, and the last teleport must be more than 2 s ago. A
            // step-burst over 4 blocks scores 4.1, so two detections pass 6.0.
            double signalScore = baseWeight + (Math.max(displacement, recentMoveDist) * 0.15);

            if (signalScore > 3.0 && (now - data.getLastTeleportTime() > 2000) && !data.isLagSpiking()) {
                data.incrementBuffer("Blink", Math.min(5.0, signalScore));
                if (data.getBuffer("Blink") > 6.0) {
                    plugin.sendAlert(p, "Blink",
                            String.format("sig=%s gaps=%d bursts=%d dist=%.1f",
                                    signatureName, severeGaps, rapidBursts, displacement), e);
                    data.setBuffer("Blink", 4.0);
                }
            }
        } else {
            data.decrementBuffer("Blink", 0.6);
        }
    }

    /**
     * Counts stored packet timestamps from the last second. More than 45 adds 3.0, and the third
     * such move passes 8.0 and alerts.
     */
    private void handleAntiDisablerCheck(Player p, PlayerData data, long now, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "antidisabler")) return;
        if (data.isMobile() || data.isLagSpiking()) return;

        Queue<Long> timestamps = data.getPacketTimestamps();
        long cutoff = now - 1000;
        long count = timestamps.stream().filter(t -> t > cutoff).count();

        if (count > 45) {
            data.incrementBuffer("AntiDisabler", 3.0);
            if (data.getBuffer("AntiDisabler") > 8.0) {
                plugin.sendAlert(p, "AntiDisabler", String.format("rate=%d/s", count), e);
                data.setBuffer("AntiDisabler", 4.0);
            }
        } else {
            data.decrementBuffer("AntiDisabler", 0.5);
        }
    }

    /**
     * Reads the player's movement-speed attribute and falls back to 0.1 when the constant or the
     * instance is unavailable. Most speed limits in this class scale with this value.
     */
    private double getMovementSpeedAttr(Player p) {
        Attribute attr = getMovementSpeedAttribute();
        if (attr != null) {
            org.bukkit.attribute.AttributeInstance inst = p.getAttribute(attr);
            if (inst != null) return inst.getValue();
        }
        return 0.1;
    }

    /**
     * Looks the constant up by name, first MOVEMENT_SPEED and then GENERIC_MOVEMENT_SPEED. Any
     * failure of the first lookup moves on to the second, and failure of both returns null.
     */
    private org.bukkit.attribute.Attribute getMovementSpeedAttribute() {
        try {
            return org.bukkit.attribute.Attribute.valueOf("MOVEMENT_SPEED");
        } catch (Throwable ignored) {
            try {
                return org.bukkit.attribute.Attribute.valueOf("GENERIC_MOVEMENT_SPEED");
            } catch (Throwable inner) {
                return null;
            }
        }
    }

    /**
     * 0.1 per jump boost level; amplifier 0 (level I) gives 0.1.
     */
    private double getJumpBoostBonus(Player p) {
        if (p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amp = p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            return (amp + 1) * 0.1;
        }
        return 0;
    }

    public boolean isSolid(Location loc) {
        if (loc == null) return false;
        return BlockCache.getInstance().getBlock(loc).isSolid();
    }

    /**
     * Material-based. Water, seagrass, tall seagrass, kelp, bubble columns, and any material whose
     * name contains WATER or LAVA count.
     */
    public boolean isLiquid(Location loc) {
        if (loc == null) return false;
        Material type = BlockCache.getInstance().getBlock(loc);
        return type == Material.WATER || type == Material.SEAGRASS || type == Material.TALL_SEAGRASS
                || type == Material.KELP || type == Material.BUBBLE_COLUMN
                || type.name().contains("WATER") || type.name().contains("LAVA");
    }

    /**
     * Scans every block overlapping a box 0.9 wide and 2.0 tall, spanning from 0.1 below to 1.9
     * above the location; any water, lava or bubble column inside counts. At y 64.0 it covers
     * block rows 63, 64 and 65.
     */
    public boolean isNearLiquid(Location loc) {
        if (loc == null) return false;
        BoundingBox bb = BoundingBox.of(loc.toVector().add(new Vector(0, 0.9, 0)), 0.45, 1.0, 0.45);
        int minX = (int) Math.floor(bb.getMinX()), maxX = (int) Math.floor(bb.getMaxX());
        int minY = (int) Math.floor(bb.getMinY()), maxY = (int) Math.floor(bb.getMaxY());
        int minZ = (int) Math.floor(bb.getMinZ()), maxZ = (int) Math.floor(bb.getMaxZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material type = BlockCache.getInstance().getBlock(new Location(loc.getWorld(), x, y, z));
                    if (type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN
                            || type.name().contains("WATER") || type.name().contains("LAVA")) return true;
                }
            }
        }
        return false;
    }


    /**
     * True only for a player who is sprinting, not sneaking, on foot, not gliding and not
     * swimming, moving at least 0.16 horizontally with vertical motion at most 0.09, away from
     * liquid and climbables. Terrain must also lie within 1.25 below either end, or standable
     * ground 0.45 below either end.
     */
    private boolean isRunningDownhill(Player p, Location from, Location to, Vector v) {
        if (p == null || from == null || to == null || v == null) return false;
        if (!p.isSprinting() || p.isSneaking() || p.isInsideVehicle() || p.isGliding() || p.isSwimming()) return false;

        double horizontal = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
        if (horizontal < 0.16 || v.getY() > 0.09) return false;
        if (isLiquid(to) || isNearLiquid(to) || isClimbable(to)) return false;

        if (hasTerrainCloseBelow(to, 1.25) || hasTerrainCloseBelow(from, 1.25)) return true;

        return isStandableGround(to.clone().add(0, -0.45, 0)) || isStandableGround(from.clone().add(0, -0.45, 0));
    }

    /**
     * Probes downward at depths 0.12, 0.37, 0.62, 0.87 and 1.12 for a maxDepth of 1.25, stopping
     * at the first standable or collision hit.
     */
    private boolean hasTerrainCloseBelow(Location loc, double maxDepth) {
        for (double y = 0.12; y <= maxDepth; y += 0.25) {
            Location check = loc.clone().add(0, -y, 0);
            if (isStandableGround(check) || isColliding(check)) return true;
        }
        return false;
    }

    /**
     * Name-based: any material whose name contains LADDER, VINE, SCAFFOLD, WEEPING or TWISTING.
     */
    public boolean isClimbable(Location loc) {
        if (loc == null) return false;
        String name = BlockCache.getInstance().getBlock(loc).name();
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD") || name.contains("WEEPING") || name.contains("TWISTING");
    }

    /**
     * Tests a 0.6 × 1.8 box centred on the location, from 0.9 below to 0.9 above. It returns true
     * only when a stair, slab, ice, wall or fence block lies in the box; ordinary full blocks do
     * not count.
     */
    public boolean isColliding(Location loc) {
        return checkBoxCollision(loc, 0.3);
    }

    /**
     * Checks the eight horizontal neighbours in the rows one below, level with and one above the
     * location's block. It looks for a solid block that is not a slab, stair or carpet.
     */
    public boolean isNearWall(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        for (int dy = y - 1; dy <= y + 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    try {
                        Material type = world.getBlockAt(x + dx, dy, z + dz).getType();
                        if (type.isSolid() && !type.name().contains("SLAB") && !type.name().contains("STAIRS") && !type.name().contains("CARPET")) return true;
                    } catch (Exception ignored) {}
                }
            }
        }
        return false;
    }

    /**
     * The cache is one entry shared by every caller on this listener. A query made within 50 ms
     * in the same world whose block lies within 1 in x or z and 2 in y of the last queried block returns the stored
     * result without scanning again. Moving the cache fields or changing the tolerance changes
     * results for every check that calls this.
     */
    private boolean isNearComplexBlock(Location loc) {
        long currentTime = System.currentTimeMillis();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();

        // All three conditions must hold to reuse the result: the world matches, the entry is younger than
        // COMPLEX_BLOCK_CACHE_MS, and the block is within the ±1/±2/±1 neighbourhood. On the first
        // call lastComplexBlockResult is null, so a scan always runs.
        if (lastComplexBlockResult != null && loc.getWorld() == lastComplexBlockWorld && (currentTime - lastComplexBlockTime) < COMPLEX_BLOCK_CACHE_MS) {
            if (Math.abs(x - lastComplexBlockX) <= 1 && Math.abs(y - lastComplexBlockY) <= 2 && Math.abs(z - lastComplexBlockZ) <= 1) {
                return lastComplexBlockResult;
            }
        }

        // Scans the eight blocks around the location's column at heights 0, 1 and 2 (24 blocks),
        // skipping the column itself. Stairs, slabs, ice, walls, fences, doors, gates, carpets,
        // campfires and the materials accepted by BedrockCompatibility count.
        boolean result = false;
        outerLoop:
        for (int x1 = -1; x1 <= 1; x1++) {
            for (int y1 = 0; y1 <= 2; y1++) {
                for (int z1 = -1; z1 <= 1; z1++) {
                    if (x1 == 0 && z1 == 0) continue;
                    Location checkLoc = loc.clone().add(x1, y1, z1);
                    Material m = BlockCache.getInstance().getBlock(checkLoc);
                    String name = m.name();
                    if (name.contains("STAIR") || name.contains("SLAB") || name.contains("ICE") || name.contains("WALL") || name.contains("FENCE") || name.contains("DOOR") || name.contains("GATE") || name.contains("CARPET") || name.contains("CAMPFIRE") || com.alpha.novaac.core.BedrockCompatibility.isBedrockCollisionBlock(m)) {
                        result = true;
                        break outerLoop;
                    }
                }
            }
        }

        // The cache is refreshed after every scan with the queried block. Nearby queries chained
        // within 50 ms therefore keep returning this result.
        lastComplexBlockWorld = loc.getWorld();
        lastComplexBlockX = x;
        lastComplexBlockY = y;
        lastComplexBlockZ = z;
        lastComplexBlockResult = result;
        lastComplexBlockTime = currentTime;
        return result;
    }

    /**
     * Converts a box of half-width r and half-height 0.9 around the location into inclusive block
     * ranges. With r 0.3 at x 10.5 the box covers 10.2 to 10.8, only block 10; at x 10.9 it covers
     * 10.6 to 11.2, blocks 10 and 11.
     */
    private boolean checkBoxCollision(Location loc, double r) {
        BoundingBox boxAt = BoundingBox.of(loc.toVector(), r, 0.9, r);
        int minX = (int) Math.floor(boxAt.getMinX()), maxX = (int) Math.floor(boxAt.getMaxX());
        int minY = (int) Math.floor(boxAt.getMinY()), maxY = (int) Math.floor(boxAt.getMaxY());
        int minZ = (int) Math.floor(boxAt.getMinZ()), maxZ = (int) Math.floor(boxAt.getMaxZ());
        return scanComplexBlock(loc, minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Reads blocks directly from the world, not through BlockCache. Its name list is shorter than
     * in isNearComplexBlock: no doors, gates, carpets or campfires.
     */
    private boolean scanComplexBlock(Location loc, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material m = loc.getWorld().getBlockAt(x, y, z).getType();
                    String name = m.name();
                    if (name.contains("STAIR") || name.contains("SLAB") || name.contains("ICE") || name.contains("WALL") || name.contains("FENCE")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Slipperiness of the block one below the location: 0.989 for blue ice, 0.98 for ice and
     * packed ice, 0.8 for slime, and 0.6 for everything else. Callers multiply it by 0.91 to get
     * friction.
     */
    public float getSlipperiness(Location loc) {
        Material type = BlockCache.getInstance().getBlock(loc.clone().add(0, -1, 0));
        if (type == Material.BLUE_ICE) return 0.989f;
        if (type == Material.PACKED_ICE) return 0.98f;
        if (type == Material.ICE) return 0.98f;
        if (type == Material.SLIME_BLOCK) return 0.8f;
        return 0.6f;
    }

    /**
     * Walks down one block at a time, at most 64 steps and not below the world minimum height. It
     * returns the first position with a solid block under it and two non-solid blocks at and above
     * it, keeping the original yaw and pitch. It returns null when nothing qualifies or the
     * location has no world.
     */
    public Location findSafeGroundLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        Location check = loc.clone();
        int minHeight = loc.getWorld().getMinHeight();
        for (int i = 0; i < 64; i++) {
            check = check.clone().subtract(0, 1, 0);
            if (check.getBlockY() < minHeight) break;
            Material blockBelow = BlockCache.getInstance().getBlock(check);
            Material blockHere = BlockCache.getInstance().getBlock(check.clone().add(0, 1, 0));
            Material blockUp1 = BlockCache.getInstance().getBlock(check.clone().add(0, 2, 0));
            if (blockBelow.isSolid() && !blockHere.isSolid() && !blockUp1.isSolid()) {
                Location safe = check.clone().add(0, 1, 0);
                safe.setYaw(loc.getYaw());
                safe.setPitch(loc.getPitch());
                return safe;
            }
        }
        return null;
    }

    /**
     * Samples nine points 0.1 below the location, at x and z offsets of -0.3, 0 and 0.3. A point
     * counts when its block is solid (barrier and structure void excluded) and the top of that
     * block's collision box is within 0.1 of the location's y. Standing at y 64.0 on stone, the
     * probe at 63.9 hits block 63, whose box top is 64.0.
     */
    public boolean isStandableGround(Location loc) {
        if (loc == null) return false;

        double[] offsets = {-0.3, 0.0, 0.3};
        for (double x : offsets) {
            for (double z : offsets) {
                Location check = loc.clone().add(x, -0.1, z);
                Material type = BlockCache.getInstance().getBlock(check);

                if (type.isSolid() && type != Material.BARRIER && !type.name().equals("STRUCTURE_VOID")) {
                    if (isBlockStandable(check.getBlock(), loc.getY())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A block whose collision box is under 0.01 tall never counts as support.
     */
    private boolean isBlockStandable(org.bukkit.block.Block block, double playerY) {
        org.bukkit.util.BoundingBox box = block.getBoundingBox();
        if (box.getHeight() < 0.01) {
            return false;
        }
        if (Math.abs(playerY - box.getMaxY()) < 0.1) {
            return true;
        }
        return false;
    }


    /**
     * Compares horizontal movement in the first six ticks after server velocity with that velocity
     * decayed by ground friction, as effectiveness = actual / expected. Each ratio is recorded for
     * the running average, variance and EWMA that the later tests read. Several signals add to
     * Velocity, and an alert needs the buffer above 18.0.
     */
    private void handleVelocityCheck(Player p, PlayerData data, Vector v, PlayerMoveEvent e) {
        com.alpha.novaac.core.ProtocolVersionAdapter.ProtocolProfile profile =
                plugin.getProtocolVersionAdapter() != null
                        ? plugin.getProtocolVersionAdapter().getProfile(p, data) : null;
        if (data.isTeleportExempt() || p.isInsideVehicle() || p.isGliding() || isLiquid(p.getLocation()) || isNearLiquid(e.getTo()) || data.getTicksSinceVelocity() > 10) {
            data.decrementBuffer("Velocity", 0.05);
            return;
        }

        // Outside ticks 1 to 6 after the velocity, stored violations decay instead of being
        // judged.
        int ticks = data.getTicksSinceServerVelocity();
        if (ticks <= 0 || ticks > 6) {
            data.decrementBuffer("Velocity", 0.08);
            data.decayVelocityViolations();
            return;
        }

        org.bukkit.util.Vector serverVelocity = data.getLastServerVelocity();
        if (serverVelocity == null) return;

        // The expected magnitude decays by friction for each tick after the first. Server velocity
        // 0.4 at tick 3 on ordinary ground gives 0.4 × 0.546² ≈ 0.119.
        double friction = getSlipperiness(e.getFrom()) * 0.91;
        double factor = Math.pow(friction, Math.max(0, ticks - 1));
        double expectedMag = Math.sqrt(serverVelocity.getX() * serverVelocity.getX() + serverVelocity.getZ() * serverVelocity.getZ()) * factor;
        double actualMag = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

        isSolid(p.getEyeLocation().add(0, 0.5, 0));
        // Tolerance is the minimum share of the expected motion the player must show: 0.30 (0.12
        // for profiles marked bedrock) plus the ping allowance, reduced by 20% near complex
        // blocks. At 80 ms ping it is 0.40.
        double tolerance = (profile != null && profile.bedrock ? 0.12 : 0.30) + getPingToleranceVelocity(data.getPing());
        if (isNearComplexBlock(e.getTo())) tolerance *= 0.8;

        // Expected magnitudes of 0.05 or less count as full effectiveness, and NaN or infinite
        // ratios also become 1.0.
        double effectiveness = expectedMag > 0.05 ? (actualMag / expectedMag) : 1.0;
        if (Double.isNaN(effectiveness) || Double.isInfinite(effectiveness)) {
            effectiveness = 1.0;
        }

        data.recordVelocityResult(effectiveness, ticks);

        double ewma = data.getVelocityEWMA();
        double avg = data.getVelocityAverage();
        double variance = data.getVelocityVariance();

        // Almost none of the expected knockback taken, or clearly less than the tolerated share.
        if (effectiveness < 0.12 && expectedMag > 0.12 && ticks <= 3 && data.getPing() < 150) {
            data.incrementBuffer("Velocity", 2.5);
        } else if (expectedMag > 0.20 && actualMag < (expectedMag * tolerance)) {
            // The weight grows with the shortfall. Expected 0.5, tolerance 0.4 and actual 0.1 add
            // 1.0 + (0.2 - 0.1) × 1.5 = 1.15.
            data.incrementBuffer("Velocity", 1.0 + ((expectedMag * tolerance) - actualMag) * 1.5);
        } else {
            data.decrementBuffer("Velocity", 0.5);
        }

        // Consistently reduced knockback with very low spread across samples.
        boolean stableVariance = variance < 0.008 && data.getVelocitySampleCount() >= 5;
        boolean reducedAntiKb = avg < 0.85 && avg > 0.20 && stableVariance;
        if (reducedAntiKb && data.getVelocitySampleCount() >= 5) {
            if (!data.isMobile()) data.incrementBuffer("Velocity", 0.8);
        }

        // Low smoothed effectiveness over several consecutive violations.
        if (ewma < 0.55 + getPingToleranceVelocity(data.getPing()) && data.getVelocityConsecutiveViolations() >= 3) {
            double ewmaBuf = 0.6 + Math.max(0, (0.55 + getPingToleranceVelocity(data.getPing())) - ewma) * 0.8;
            data.incrementBuffer("Velocity", ewmaBuf);
        }

        // Moving toward the attacker right after being hit.
        Location attackerLoc = data.getLastAttackerLocation();
        if (attackerLoc != null && System.currentTimeMillis() - data.getLastAttackTime() < 600) {
            org.bukkit.util.Vector attackDir = p.getLocation().toVector().subtract(attackerLoc.toVector()).setY(0);
            if (attackDir.lengthSquared() > 0.01) {
                attackDir.normalize();
                org.bukkit.util.Vector motionDir = v.clone().setY(0);
                if (motionDir.lengthSquared() > 0.01) {
                    motionDir.normalize();
                    double dotProduct = attackDir.dot(motionDir);
                    if (dotProduct < -0.85 && actualMag > 0.08 && !data.isMobile()) {
                        data.incrementBuffer("Velocity", 2.0);
                    }
                }
            }
        }

        double currentBuf = data.getBuffer("Velocity");
        // After an alert the buffer drops to 8.0, and the flag is recorded under velocity-antikb.
        if (currentBuf > 18.0) {
            plugin.sendAlert(p, "Velocity", String.format("Anti-KB (H:%.2f/%.2f ratio:%.1f%% ewma:%.2f)",
                    actualMag, expectedMag, effectiveness * 100, ewma), e);
            data.setBuffer("Velocity", 8.0);
            data.recordCheckFlag("velocity-antikb");
        }
    }

    /**
     * Step table by ping: up to 50 ms gives 0.05, up to 100 ms 0.10, up to 150 ms 0.18, up to 200
     * ms 0.25, up to 300 ms 0.35, and anything higher 0.42.
     */
    private double getPingToleranceVelocity(int pingMs) {
        if (pingMs <= 50) return 0.05;
        if (pingMs <= 100) return 0.10;
        if (pingMs <= 150) return 0.18;
        if (pingMs <= 200) return 0.25;
        if (pingMs <= 300) return 0.35;
        return 0.42;
    }

    /**
     * Averages sixteen grounded samples of speed and per-move cap, to catch speed that stays just
     * under the single-move limits. Any exemption, including ice or slime (slipperiness above
     * 0.65), discards the window. Airborne moves are skipped without clearing it.
     */
    private void handleRollingSpeedCheck(Player p, PlayerData data, double hDist, boolean onGnd, PlayerMoveEvent e) {
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt() ||
                data.isMobile() || data.isLagSpiking() || p.isGliding() ||
                p.hasPotionEffect(PotionEffectType.LEVITATION) || p.isSwimming() ||
                isLiquid(p.getLocation()) || isNearLiquid(e.getTo()) || isNearLiquid(e.getFrom()) ||
                (data.getTickCount() - data.getLastLiquidTick()) < 20 ||
                System.currentTimeMillis() - data.getLastFireworkBoost() < 5000 ||
                p.isInsideVehicle() || getSlipperiness(e.getFrom()) > 0.65f) {
            rollingSpeedWindows.remove(p.getUniqueId());
            return;
        }

        if (!onGnd || data.getAirTicks() > 0) {
            return;
        }

        var window = rollingSpeedWindows.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        double baseCap = p.isSprinting() ? ROLLING_SPRINT_CAP : ROLLING_WALK_CAP;
        double pingAllowance = 0.0;
        int ping = data.getPing();
        // Ping adds (ping - 100)/3000, up to 0.04, and low TPS adds another 0.04. Speed adds 0.065
        // per level and Slowness removes 0.040 per level. Sprinting with Speed II at 250 ms gives
        // 0.300 + 0.13 + 0.04 = 0.470.
        if (ping > 100) pingAllowance += Math.min((ping - 100) / 3000.0, 0.04);
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) pingAllowance += 0.04;
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            baseCap += 0.065 * (amp + 1);
        }
        if (p.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            baseCap -= 0.040 * (amp + 1);
        }

        // Each sample stores its own cap, so changes in sprinting or effects are averaged across
        // the window rather than applied to older samples.
        window.addLast(new double[]{hDist, baseCap + pingAllowance});
        if (window.size() > ROLLING_WINDOW_SIZE) window.pollFirst();
        if (window.size() < ROLLING_WINDOW_SIZE) return;

        double avgSpeed = 0.0;
        double avgCap = 0.0;
        for (double[] sample : window) {
            avgSpeed += sample[0];
            avgCap += sample[1];
        }
        avgSpeed /= window.size();
        avgCap /= window.size();
        // A fixed 0.0025 margin is added to the averaged cap.
        avgCap += 0.0025;

        if (avgSpeed <= avgCap) {
            data.decrementBuffer("RollingSpeed", 0.15);
            return;
        }

        double excess = avgSpeed - avgCap;
        // The weight is 1.15 + 24 × excess; an excess of 0.01 adds 1.39, so two consecutive
        // over-cap moves reach 2.5. The window is then cleared and must refill to sixteen samples
        // before judging again.
        data.incrementBuffer("RollingSpeed", 1.15 + excess * 24.0);
        if (data.getBuffer("RollingSpeed") >= 2.5) {
            plugin.sendAlert(p, "Speed", String.format("sustained (avg=%.4f cap=%.4f excess=%.4f)", avgSpeed, avgCap, excess), e);
            data.setBuffer("RollingSpeed", 1.2);
            window.clear();
        }
    }

    /**
     * Removes the player's rolling window so the map does not keep entries for players who have
     * left.
     */
    @EventHandler
    public void onQuitMovement(org.bukkit.event.player.PlayerQuitEvent e) {
        rollingSpeedWindows.remove(e.getPlayer().getUniqueId());
    }
}
