/*
 * Judges each player move against a gravity-and-drag prediction of vertical speed, and against a
 * window of recent deltas that reveals long, unnaturally steady descents. onPlayerMove drops moves
 * made in states or surroundings that change motion legitimately. It hands the rest to trackFall,
 * which keeps a per-player FallState and raises a Fly flag once too-slow falls build up a score.
 * Moves with three or more air ticks also feed a per-player GlideSamples window. Its budget,
 * filled by isConstantFallPattern matches, raises Glide and Speed flags. The remaining private
 * methods probe blocks and entities near a Location.
 */
package com.alpha.novaac;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementCheck implements Listener {

    private final Main plugin;

    /**
     * Per-player glide windows, created on the first move with three or more air ticks.
     */
    private final Map<UUID, GlideSamples> glideTrackers = new ConcurrentHashMap<>();

    /**
     * Per-player fall state, created on the first move that reaches trackFall.
     */
    private final Map<UUID, FallState> fallStates = new ConcurrentHashMap<>();

    private static final double VERTICAL_ACCEL = -0.16;

    private static final int    MIN_HOVER_SAMPLES = 3;
    private static final int    SAMPLE_WINDOW     = 6;
    private static final double SPEED_EPSILON     = 0.025;
    /**
     * Average horizontal speed above which a constant fall also counts as a speed glide; it is
     * also the budget left after a Glide flag.
     */
    private static final double GLIDE_SPEED_LIMIT = 0.50;

    /**
     * Gravity taken off the predicted vertical speed on each tracked move, before DRAG_FACTOR
     * multiplies it.
     */
    private static final double FALL_STEP           = 0.08;

    private static final double DRAG_FACTOR         = 0.98;

    /**
     * Slower-than-predicted margin that makes a move abnormal; it is also the unit that divides
     * the deviation when the score grows.
     */
    private static final double JUMP_TOLERANCE      = 0.04;

    private static final double DEVIATION_LARGE     = 0.35;
    /**
     * Deviations above this are spikes; three in a row are accepted as a real velocity change.
     */
    private static final double DEVIATION_MEDIUM    = 0.55;

    private static final double RATIO_LOW           = 0.40;

    private static final double BLEND_HIGH          = 0.22;

    private static final int HOP_MIN_AIR = 3;

    private static final int HOP_MIN_COUNT = 4;

    private static final int HOP_MIN_AIR_LONG = 8;

    private static final double HOVER_EPSILON = 0.03;

    /**
     * Rising faster than this re-seeds the prediction; a previous move falling faster than this
     * enables the accelerating-fall pass.
     */
    private static final double RISE_EPSILON = 0.02;

    private static final double HOP_BASE_BOOST = 1.0;

    private static final double DECAY_STEP = 0.2;

    /**
     * Score that raises a Fly flag; afterwards the score restarts at 40% of it, 0.8.
     */
    private static final double HOP_ALERT_LEVEL = 2.0;

    private static final int RESET_SAMPLES = 30;

    private static final double GROUND_MARGIN = 0.12;

    private static final double STEP_HEIGHT = 0.3;

    /**
     * Shared by two checks: glide strikes before the samples are dropped, and consecutive spikes
     * before the prediction resyncs.
     */
    private static final int MIN_STRIKES = 3;

    public MovementCheck(Main plugin) { this.plugin = plugin; }

    /**
     * MONITOR priority with ignoreCancelled means only moves that no earlier handler cancelled are
     * seen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("movement", "fly")) return;
        
        Player player = event.getPlayer();

        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;
        if (player.isFlying()) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        if (player.isGliding())   return;
        if (player.isSwimming())  return;
        if (player.isRiptiding()) return;

        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null) return;

        // Rotation-only updates are ignored so they add no zero samples.
        boolean moved = (from.getX() != to.getX()
                || from.getY() != to.getY()
                || from.getZ() != to.getZ());
        if (!moved) return;

        // Exemptions, climbables, boats and the 40 ticks after the last boat contact end the move
        // here. Fall tracking stops, so the next judged move re-seeds the prediction.
        if (isExempt(player, data)
                || nearClimbable(from) || nearClimbable(to)
                || player.isClimbing()
                || nearBoat(player, from) || nearBoat(player, to)
                || data.getTickCount() - data.getLastBoatTick() < 40) {
            // Boat contact restarts the post-boat grace window
            if (nearBoat(player, to) || nearBoat(player, from)) {
                data.setLastBoatTick(data.getTickCount());
            }
            clearFallState(player);
            return;
        }

        double deltaY  = to.getY() - from.getY();
        double deltaX  = to.getX() - from.getX();
        double deltaZ  = to.getZ() - from.getZ();
        double deltaXZ = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        int     airTicks       = data.getAirTicks();
        // True only when the player data says airborne and neither end of the move is within the
        // ground margin; trackFall receives it as grounded.
        boolean graceGround    = !data.isOnGround()
                && !nearGround(to) && !nearGround(from);
        boolean standingOnSolid = standingOn(to) || standingOn(from);
        // Solid footing under either end also counts as partial-block contact, which pauses the
        // fall model.
        boolean nearPartial    = standingOnSolid
                || nearPartialBlock(to) || nearPartialBlock(from);
        boolean nearWall       = touchesWall(from) || touchesWall(to);

        if (nearWall) {
            clearFallState(player);
        } else {
            trackFall(player, graceGround, deltaY, nearPartial, airTicks, event);
        }

        // Short-air moves add no glide samples. From the third consecutive near-ground one, each
        // empties the window, so a later descent must refill six samples. Each also drains 0.60 of
        // budget.
        if (airTicks < HOVER_EPSILON_MIN_AIR) {
            GlideSamples tracker = glideTrackers.get(player.getUniqueId());
            if (tracker != null) {
                if (!graceGround) {
                    tracker.strikes++;
                    if (tracker.strikes >= MIN_STRIKES) {
                        tracker.clearSamples();
                    }
                } else {
                    tracker.strikes = 0;
                }
                tracker.consumeGlideBudget(0.60);
            }
            return;
        }

        GlideSamples tracker = glideTrackers.computeIfAbsent(
                player.getUniqueId(), uuid -> new GlideSamples());

        tracker.strikes = 0;

        tracker.addSample(deltaY, deltaXZ);

        if (tracker.verticalDeltas.size() < SAMPLE_WINDOW) return;

        // Each match adds 1.5, or 3.0 when the average horizontal speed exceeds 0.50; each
        // non-match drains 0.40. From zero, a slow glide flags on its second straight match (1.5,
        // then 3.0), and a fast one on its first.
        if (isConstantFallPattern(tracker, airTicks)) {
            tracker.addGlideBudget();

            double avgHorizontal = tracker.averageHorizontal();
            if (avgHorizontal > GLIDE_SPEED_LIMIT) {
                tracker.addGlideBudget();
            }

            if (tracker.getGlideBudget() >= 2.0) {
                double avgVertical = tracker.averageVertical();
                String label = avgHorizontal > GLIDE_SPEED_LIMIT
                        ? "fake-glide-speed" : "constant-fall";

                plugin.handleFlag(player, "Glide",
                        String.format("%s (y=%.4f h=%.4f air=%d samples=%d)",
                                label, avgVertical, avgHorizontal,
                                airTicks, tracker.verticalDeltas.size()),
                        event);
                // One more match then reaches 2.0 (0.50 + 1.5) and flags again.
                tracker.setGlideBudget(GLIDE_SPEED_LIMIT);

                if (avgHorizontal > GLIDE_SPEED_LIMIT) {
                    plugin.handleFlag(player, "Speed",
                            String.format("glide-mimic (h=%.4f > %.4f)",
                                    avgHorizontal, GLIDE_SPEED_LIMIT), event);
                }
            }
        } else {
            tracker.consumeGlideBudget(0.40);
        }
    }

    /**
     * Predicts each airborne move's vertical speed and scores moves that fall too slowly for long
     * enough. Its grounded argument is true when the player is clear of the ground; when it is
     * false the model pauses and decays. Every branch except the final judging path returns early
     * after re-seeding, advancing or resetting the prediction.
     */
    private void trackFall(Player player, boolean grounded, double deltaY, boolean nearPartial,
                           int airTicks, PlayerMoveEvent event) {
        UUID playerId = player.getUniqueId();
        FallState state = fallStates.computeIfAbsent(playerId, id -> new FallState());

        // Near-ground moves: tracking stops from the third in a row, and the score is zeroed at
        // thirty.
        if (!grounded) {
            state.noFallTicks++;
            state.lastY = 0.0;

            if (state.noFallTicks >= 3) {
                state.tracking = false;
                state.spikeCount = 0;
                state.hopStreak = 0;
            }

            if (state.noFallTicks >= RESET_SAMPLES) {
                state.violationScore = 0.0;
                return;
            }
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        if (nearPartial) {
            state.tracking = false;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.lastY = deltaY;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        // Read before noFallTicks is reset. One or two near-ground moves followed by a move rising
        // less than 0.20 let an active track survive the short-air check.
        boolean hovering = state.noFallTicks > 0 && state.noFallTicks < 3 && deltaY < 0.20;
        state.noFallTicks = 0;

        if (airTicks < HOP_MIN_AIR && !(hovering && state.tracking)) {
            state.tracking = false;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.lastY = deltaY;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        // The first judged move seeds the prediction with its own speed and is never scored.
        if (!state.tracking) {
            state.expectedY = deltaY;
            state.lastY = deltaY;
            state.tracking = true;
            state.spikeCount = 0;
            state.hopStreak = 0;
            return;
        }

        // Next vertical speed under gravity and drag, capped at terminal velocity
        double expected = Math.max((state.expectedY - FALL_STEP) * DRAG_FACTOR, -3.92);

        // The prediction above runs 0.0, -0.0784, -0.1552 and onward for a fall from rest. A move
        // that falls at least 0.003 faster than an already falling previous move is accepted and
        // only advances it.
        if (state.lastY < -RISE_EPSILON && deltaY <= state.lastY - 0.003) {
            state.expectedY = expected;
            state.lastY = deltaY;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }
        // A drop that slows to 40-85% of a previous drop over 0.18 re-seeds the prediction. A last
        // move of -0.50 and a current one of -0.30 qualify, as 0.30 lies between 0.20 and 0.425.
        double lastDrop = -state.lastY;
        double currentDrop = -deltaY;
        if (lastDrop > 0.18 && currentDrop > 0.10
                && currentDrop < lastDrop
                && currentDrop > lastDrop * RATIO_LOW
                && currentDrop < lastDrop * 0.85) {
            state.expectedY = deltaY;
            state.lastY = deltaY;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        // Near the top of an arc the prediction is almost zero, and nothing is judged.
        if (expected >= -HOVER_EPSILON) {
            state.expectedY = expected;
            state.lastY = deltaY;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        if (deltaY > RISE_EPSILON) {
            state.expectedY = deltaY;
            state.lastY = deltaY;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
            return;
        }

        // Positive deviation means a slower fall than predicted; falling faster is never abnormal.
        double deviation = deltaY - expected;
        boolean abnormalDeviation = deviation > JUMP_TOLERANCE;

        if (abnormalDeviation && deviation > DEVIATION_MEDIUM) {
            state.spikeCount++;
        } else {
            state.spikeCount = 0;
        }

        // Repeated large spikes are treated as a legitimate velocity change
        if (state.spikeCount >= MIN_STRIKES && abnormalDeviation) {
            state.expectedY = deltaY;
            state.lastY = deltaY;
            state.spikeCount = 0;
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP * 2);
            return;
        }

        // Abnormal moves blend the prediction toward the observation. Expected -0.30 and deltaY
        // -0.10 give deviation 0.20 and expectedY -0.18 - 0.04 = -0.22; above 0.35 the weights are
        // 0.78 and 0.22.
        if (abnormalDeviation && deviation <= DEVIATION_LARGE) {
            state.expectedY = expected * 0.6 + (deltaY * 0.4);
        } else if (abnormalDeviation) {
            state.expectedY = expected * 0.78 + (deltaY * BLEND_HIGH);
        } else {
            state.expectedY = expected;
        }

        // From the fourth consecutive abnormal move past eight air ticks, each adds deviation/0.04
        // clamped to 1.0..2.5. From a zero score, deviations of 0.06 add 1.5 and flag on the fifth
        // move; 0.08 or more flags on the fourth.
        if (abnormalDeviation && airTicks >= HOP_MIN_AIR_LONG) {
            state.hopStreak++;
            if (state.hopStreak >= HOP_MIN_COUNT) {
                double increase = HOP_BASE_BOOST * Math.min(2.5, Math.max(1.0, deviation / JUMP_TOLERANCE));
                state.violationScore += increase;
                if (state.violationScore >= HOP_ALERT_LEVEL) {
                    plugin.handleFlag(player, "Fly",
                            String.format("gravity-suppressed-hop (y=%.4f expected=%.4f dev=%.4f)",
                                    deltaY, expected, deviation), event);
                    state.violationScore = HOP_ALERT_LEVEL * 0.4;
                }
            }
        } else {
            state.hopStreak = 0;
            state.violationScore = Math.max(0.0, state.violationScore - DECAY_STEP);
        }

        // The accelerating and slowing-drop checks on the next move compare against this value.
        state.lastY = deltaY;
    }

    /**
     * Probes 0.36 blocks out along each horizontal axis, at 0.05, 0.75 and 1.35 above the feet,
     * through BlockMaterialCache; any solid material is a wall.
     */
    private boolean touchesWall(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] heights = {0.05, 0.75, 1.35};
        for (double y : heights) {
            if (BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0.36, y, 0.0)).isSolid()
                    || BlockMaterialCache.getInstance().getMaterial(loc.clone().add(-0.36, y, 0.0)).isSolid()
                    || BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0.0, y, 0.36)).isSolid()
                    || BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0.0, y, -0.36)).isSolid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only stops tracking; the score, streaks and noFallTicks survive.
     */
    private void clearFallState(Player player) {
        FallState state = fallStates.get(player.getUniqueId());
        if (state != null) {
            state.tracking = false;
        }
    }

    /**
     * Checks a 3 by 3 grid spaced 0.25 apart, 0.1 below the feet. A solid block whose top is 64.0
     * counts for feet from 63.95 to just under 64.12.
     */
    private boolean nearGround(Location loc) {
        for (double dx = -0.25; dx <= 0.25; dx += 0.25) {
            for (double dz = -0.25; dz <= 0.25; dz += 0.25) {
                org.bukkit.block.Block block = loc.clone().add(dx, -0.1, dz).getBlock();
                if (block.getType().isSolid()) {
                    double blockTop = block.getBoundingBox().getMaxY();
                    double gap = loc.getY() - blockTop;
                    if (gap < GROUND_MARGIN && loc.getY() >= blockTop - 0.05) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same grid, probed 0.05 below; feet count from 0.05 below a solid top to 0.3 above it.
     */
    private boolean standingOn(Location loc) {
        for (double dx = -0.25; dx <= 0.25; dx += 0.25) {
            for (double dz = -0.25; dz <= 0.25; dz += 0.25) {
                org.bukkit.block.Block block = loc.clone().add(dx, -0.05, dz).getBlock();
                if (block.getType().isSolid()) {
                    double blockTop = block.getBoundingBox().getMaxY();
                    double gap = loc.getY() - blockTop;
                    if (gap >= -0.05 && gap <= STEP_HEIGHT) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans a 3 by 3 grid spaced 0.3 apart, from 0.6 below to about 0.1 above the feet. A solid
     * block is partial when isSlabLike matches or its shortest collision box is under 0.95 tall.
     */
    private boolean nearPartialBlock(Location loc) {
        for (double dx = -0.3; dx <= 0.3; dx += 0.3) {
            for (double dz = -0.3; dz <= 0.3; dz += 0.3) {
                for (double dy = -0.6; dy <= 0.1; dy += 0.1) {
                    org.bukkit.block.Block block = loc.clone().add(dx, dy, dz).getBlock();
                    Material type = block.getType();
                    if (type.isSolid()) {
                        if (isSlabLike(type)) return true;
                        double height = collisionHeight(block);
                        if (height < 0.95) return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isSlabLike(Material type) {
        String name = type.name();
        return name.endsWith("_STAIRS")
                || name.endsWith("_SLAB")
                || name.endsWith("_WALL")
                || name.endsWith("_CARPET")
                || name.endsWith("_PRESSURE_PLATE")
                || name.endsWith("_TRAPDOOR")
                || name.equals("SNOW")
                || name.equals("FARMLAND")
                || name.equals("SOUL_SAND")
                || name.equals("SCAFFOLDING")
                || name.equals("LILY_PAD")
                || name.equals("DIRT_PATH");
    }

    /**
     * An empty shape or any exception counts as a full 1.0 block, so it never reads as partial.
     */
    private double collisionHeight(org.bukkit.block.Block block) {
        try {
            Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
            if (boxes.isEmpty()) return 1.0;
            double minHeight = Double.MAX_VALUE;
            for (BoundingBox box : boxes) {
                double height = box.getHeight();
                if (height < minHeight) {
                    minHeight = height;
                }
            }
            return minHeight;
        } catch (Exception ignored) {
            return 1.0;
        }
    }

    /**
     * Time windows: 2 s after a teleport, 2.5 s after the last velocity time, 0.5 s after damage,
     * 5 s after elytra use, and 40 ticks after boat contact.
     */
    private boolean isExempt(Player player, PlayerData data) {
        if (data.isCheckBypassed() || data.isTemporarilyExempt()) return true;
        if (data.isTeleportPending()) return true;
        long now = System.currentTimeMillis();
        if (now - data.getLastTeleportTime() < 2000)   return true;
        if (now - data.getLastVelocityTime() < 2500)  return true;
        if (now - data.getLastDamageTime() < 500)   return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING))  return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION))    return true;
        if (player.getVehicle() != null)  return true;
        if (now - data.getLastElytraTime() < 5000)  return true;
        if (data.getTickCount() - data.getLastBoatTick() < 40) return true;
        if (player.isClimbing()) return true;
        Location loc = player.getLocation();
        if (inLiquid(loc)) return true;
        if (nearClimbable(loc)) return true;
        if (BlockClassifier.intersectsCobweb(loc)) return true;
        return false;
    }

    /**
     * Entities are gathered around the player, not around loc. Boat or raft types get their box
     * grown by 0.35 sideways and 0.45 vertically. The box is then tested against loc, a point 0.4
     * below it, and a 1.0 by 1.4 by 1.0 box centred 0.4 above it. A runtime exception yields
     * false.
     */
    private boolean nearBoat(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            for (Entity entity : player.getNearbyEntities(1.8, 1.5, 1.8)) {
                String type = entity.getType().name();
                if (!(type.contains("BOAT") || type.contains("CHEST_BOAT") || type.contains("RAFT"))) {
                    continue;
                }
                BoundingBox box = entity.getBoundingBox().expand(0.35, 0.45, 0.35);
                if (box.contains(loc.getX(), loc.getY(), loc.getZ())
                        || box.contains(loc.getX(), loc.getY() - 0.4, loc.getZ())
                        || box.overlaps(BoundingBox.of(loc.toVector().add(new Vector(0, 0.4, 0)), 0.5, 0.7, 0.5))) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Tests 27 points, at 0.5 below, level with and 0.9 above the location, for any material whose
     * name contains WATER or LAVA.
     */
    private boolean inLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] offsets = {-0.3, 0.0, 0.3};
        double[] heights = {-0.5, 0.0, 0.9};
        for (double dx : offsets) {
            for (double dz : offsets) {
                for (double dy : heights) {
                    Material mat = loc.clone().add(dx, dy, dz).getBlock().getType();
                    if (mat.name().contains("WATER") || mat.name().contains("LAVA")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Covers columns 0.45 apart from 0.35 below to about 1.75 above the feet, so climbables beside
     * or overhead count.
     */
    private boolean nearClimbable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
            for (double dy = -0.35; dy <= 1.75; dy += 0.35) {
                for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
                    Material type = loc.clone().add(dx, dy, dz).getBlock().getType();
                    if (isClimbableMaterial(type)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The name test also catches any other material containing SCAFFOLD, LADDER or VINE.
     */
    private boolean isClimbableMaterial(Material type) {
        if (type == null || type.isAir()) return false;
        if (type == Material.LADDER
                || type == Material.VINE
                || type == Material.SCAFFOLDING
                || type == Material.TWISTING_VINES
                || type == Material.TWISTING_VINES_PLANT
                || type == Material.WEEPING_VINES
                || type == Material.WEEPING_VINES_PLANT
                || type == Material.CAVE_VINES
                || type == Material.CAVE_VINES_PLANT) {
            return true;
        }
        String name = type.name();
        return name.contains("SCAFFOLD")
                || name.contains("LADDER")
                || name.contains("VINE");
    }

    // A steady, narrow-band descent over the sample window indicates a fake glide
    private boolean isConstantFallPattern(GlideSamples t, int airTicks) {
        // A fall that follows trackFall's prediction from rest (-0.078, -0.155, -0.231, -0.304,
        // -0.377, -0.447) spans about 0.37 and fails the 0.06 band. Samples held near -0.10 with
        // more than eight air ticks pass.
        if (airTicks < HOVER_EPSILON_MIN_AIR) return false;
        double avg = t.averageVertical();
        if (avg >= -0.05) return false;
        if (avg < -1.2) return false;
        double maxV = t.maxVertical();
        double minV = t.minVertical();
        if (maxV - minV > 0.06) return false;
        boolean consistent = true;
        for (double delta : t.verticalDeltas) {
            if (Math.abs(delta - avg) > 0.04) { consistent = false; break; }
        }
        return consistent && avg < -0.08 && airTicks > 8;
    }

    /**
     * Minimum air ticks for a move to enter the glide window or match a constant fall.
     */
    private static final int HOVER_EPSILON_MIN_AIR = 3;

}
