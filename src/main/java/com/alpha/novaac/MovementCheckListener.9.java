package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Move-event checks that keep per-player scores on PlayerData under string keys. Suspicious ticks
 * add to a score and clean ticks decay it. Crossing a threshold calls handleFlag and resets the
 * score to a nonzero value, so a repeat needs fewer ticks.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;
    private static final double AIR_DRAG = 0.9800000190734863;
    private static final double JUMP_VELOCITY = 0.41999998688697815;
    private static final int HISTORY_SIZE = 10;
    private static final long SHORT_WINDOW_MS = 2_500L;
    private static final long LONG_WINDOW_MS = 5_000L;

    private final ConcurrentHashMap jumpTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap blinkStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap biasStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap consumeTimes = new ConcurrentHashMap<>();

    private void checkFastClimb(Player player, PlayerData data, Location to, Vector velocity, PlayerMoveEvent event) {
        Location from = event.getFrom();
        boolean climbNow = isClimbable(to) || isClimbable(from);
        boolean directClimb = climbNow;
        if (!climbNow) {
            // Also accept climbable blocks in the area around the player.
            outer:
            for (double dx = -0.5; dx <= 0.5; dx += 0.5) {
                for (double dz = -0.5; dz <= 0.5; dz += 0.5) {
                    for (double dy = -0.5; dy <= 1.5; dy += 0.5) {
                        if (isClimbable(to.clone().add(dx, dy, dz))) {
                            climbNow = true;
                            break outer;
                        }
                    }
                }
            }
        }
        if (!climbNow) {
            data.decayViolation("FastClimb", 0.5);
            return;
        }

        double actualY = velocity.getY();

        // With wall contact or an existing Spider score above 2, upward motion above 0.04 is not
        // scored here; the score only decays.
        boolean spiderLikely = data.getViolation("Spider") > 2.0
                || isTouchingWall(to) || isTouchingWall(from)
                || hasAdjacentSolid(to) || hasAdjacentSolid(from);
        boolean nearVerticalClimb = spiderLikely && (hasClimbableNearby(to) || hasClimbableNearby(from));

        if ((!directClimb && spiderLikely) || (nearVerticalClimb && !player.isClimbing())) {
            if (actualY > 0.04) {
                data.decayViolation("FastClimb", 1.0);
                return;
            }
        }

        boolean climbPreviously = isClimbable(from) || isNearClimbable(from);

        // Dropping faster than -0.15 without having climbed, during a speed streak, or after a
        // previous Y below -0.18 is treated as falling, not climbing.
        boolean fastDescent = actualY < -0.15
                && (!climbPreviously || data.getSpeedStreak() > 2 || data.getVelocity().getY() < -0.18);
        if (fastDescent) {
            data.decayViolation("FastClimb", 0.8);
            return;
        }

        BlockAccess.getInstance().getMaterial(to).name().contains("SCAFFOLD");

        // Worked limits: climb 0.1176 (0.1976 sprinting), with a further 0.02 tolerance below.
        // Speed II (amplifier 1) adds 0.04, so a sprinting climb flags only above 0.2576. Descent
        // flags below -0.17 (-0.27 sprinting).
        double maxClimb = 0.11760000288486482;
        double maxDescend = -0.15;

        if (data.isSprinting()) {
            maxClimb = 0.19760000288486482;
            maxDescend = -0.25;
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            maxClimb += 0.02 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }

        boolean isFastClimb = false;
        String reason = "";

        if (actualY > maxClimb + 0.02) {
            isFastClimb = true;
            reason = String.format("climb %.3f > %.3f", actualY, maxClimb);
        } else if (actualY < maxDescend - 0.02) {
            isFastClimb = true;
            reason = String.format("descend %.3f < %.3f", actualY, maxDescend);
        }

        // One fast tick adds 3.5, which already reaches the 3.0 threshold from zero. After a flag
        // the score restarts at 1.5, so the next fast tick flags again.
        if (isFastClimb && !data.hasRecentTeleport() && !data.isRecentlyFlagged() && data.getFallDistance() < 80.0) {
            data.addViolation("FastClimb", 3.5);
            if (data.getViolation("FastClimb") >= 3.0) {
                plugin.handleFlag(player, "FastClimb", reason, event);
                data.setViolation("FastClimb", 1.5);
            }
        } else {
            data.decayViolation("FastClimb", 0.4);
        }
    }

    /**
     * Step order matters. Grace windows and sub-checks return early, and any step that returns
     * skips all later scoring for the tick.
     */
    private void checkJesus(Player player, PlayerData data, Location to, Location from, Vector velocity, PlayerMoveEvent event, boolean suppressed) {
        double actualY = velocity.getY();
        double horizontalSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        if (!plugin.isCheckEnabled("movement", "jesus")) return;
        if (data.isTeleporting() || data.hasRecentTeleport() || data.isRecentlyFlagged()) return;

        // Within 1500 ms of the last liquid time the score only decays.
        long sinceLastEnvelope = System.currentTimeMillis() - data.getLastLiquidTime();
        if (sinceLastEnvelope < 1500L) {
            // Short grace period after the last liquid timestamp.
            data.decayViolation("Jesus", 1.0);
            return;
        }

        double surfaceOffset = Math.max(getFluidSurfaceOffset(to), getFluidSurfaceOffset(from));
        boolean inFoliage = isInWaterFoliage(to) || isInWaterFoliage(from);

        // Offsets strictly between 0 and 0.08 count as shallow, and 0.08 or more as deep. An
        // offset of zero is neither unless foliage is present.
        boolean shallowWater = surfaceOffset > 0.0 && surfaceOffset < 0.08;
        boolean deepLiquid = surfaceOffset >= 0.08 || (inFoliage && surfaceOffset >= 0.08);

        // WaterTicks counts consecutive ticks in contact with liquid or foliage and drops to zero
        // on the first tick without it.
        if (inFoliage || surfaceOffset > 0.0) {
            data.addViolation("WaterTicks", 1.0);
        } else {
            data.setViolation("WaterTicks", 0.0);
        }

        boolean onLiquidSurface = (hasSupportBelow(to, 4.0) || hasSupportBelow(from, 4.0)
                || shallowWater || (inFoliage && surfaceOffset < 0.08));
        if (onLiquidSurface && !deepLiquid) {
            this.plugin.getLogger().fine(String.format(
                    "Jesus debug: actualY=%.4f onLiquid=%b inLiquid=%b shallow=%b pen=%.4f clientGround=%b",
                    actualY, onLiquidSurface, deepLiquid, shallowWater, surfaceOffset, data.isClientGround()));
        }
        boolean hasBoatSupport = hasBoatSupport(player, to) || hasBoatSupport(player, from);

        // Boat support or a recent liquid tick resets all liquid state.
        if (hasBoatSupport || data.getTickCount() - data.getLastLiquidTick() < 20) {
            if (hasBoatSupport) data.setLastLiquidTick(data.getTickCount());
            data.setViolation("Jesus", 0.0);
            data.setViolation("LiquidSurfacePattern", 0.0);
            data.setViolation("LiquidBounce", 0.0);
            data.setViolation("LiquidMicroHover", 0.0);
            data.setViolation("LiquidImpulse", 0.0);
            data.setViolation("LiquidImpulseStable", 0.0);
            data.decayViolation("LiquidRecovery", 1.0);
            return;
        }

        // The impulse check runs before the jump window because the window requires LiquidImpulse
        // and LiquidImpulseStable below 1; reordering would let impulse ticks open a jump grace.
        if (checkLiquidImpulse(player, data, actualY, horizontalSpeed, deepLiquid, onLiquidSurface, to, from, event, suppressed)) {
            return;
        }

        // Jump Boost II (amplifier 1) gives 0.42 + 0.2 = 0.62.
        double normalJump = 0.42;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            normalJump += 0.1 * (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1);
        }

        boolean liquidJumpWindow = deepLiquid && actualY > 0.08 && actualY <= normalJump
                && data.getSpeedStreak() <= 6 && data.getHorizontalDelta() <= 0.05
                && data.getViolation("LiquidImpulse") < 1.0
                && data.getViolation("LiquidImpulseStable") < 1.0;
        // The grace only opens once the previous one is used up. It is set to 5 and drops by 1 per
        // tick below, so surface checks pause for about five ticks per legitimate jump.
        if (liquidJumpWindow && data.getViolation("LiquidJumpGrace") <= 0.0) {
            data.setViolation("LiquidJumpGrace", 5.0);
            data.setViolation("LiquidHop", 0.0);
            data.setViolation("LiquidBounce", 0.0);
            data.setViolation("LiquidSurfacePattern", 0.0);
            data.setViolation("LiquidMicroHover", 0.0);
            data.decayViolation("Jesus", 1.0);
            return;
        }

        if (data.getViolation("LiquidJumpGrace") > 0.0) {
            data.decayViolation("LiquidJumpGrace", 1.0);
            data.decayViolation("Jesus", 0.8);
            data.decayViolation("LiquidHop", 0.8);
            data.decayViolation("LiquidBounce", 0.8);
            data.decayViolation("LiquidSurfacePattern", 0.8);
            data.decayViolation("LiquidMicroHover", 0.8);
            return;
        }

        boolean bounceHandled = checkLiquidBounce(player, data, actualY, horizontalSpeed, deepLiquid, onLiquidSurface, to, from, event, suppressed);
        boolean hopHandled = checkLiquidHop(player, data, actualY, horizontalSpeed, deepLiquid,
                onLiquidSurface, to, from, event, suppressed);
        // Sinking in deep liquid while a surface pattern is pending, and with bounce and hop not
        // handled, counts as recovery. This clears the scores and starts an 8-tick window in which
        // Jesus only decays.
        if (deepLiquid && actualY < -0.045 && data.getViolation("LiquidSurfacePattern") > 0.0
                && !bounceHandled && !hopHandled) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            data.setViolation("LiquidRecovery", 8.0);
            data.setViolation("Jesus", 0.0);
            data.setViolation("LiquidMicroHover", 0.0);
        }
        if (data.getViolation("LiquidRecovery") > 0.0) {
            data.decayViolation("LiquidRecovery", 1.0);
            data.decayViolation("Jesus", 1.0);
            return;
        }

        boolean swimming = false;
        // If the server API lacks these methods, swimming stays false and the check continues.
        try {
            swimming = player.isSwimming() || player.isGliding() || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (LinkageError e) {
            plugin.getLogger().fine("Swimming state API unavailable: " + e.getMessage());
        }

        if (swimming || player.isFlying() || player.isInsideVehicle()) {
            data.decayViolation("Jesus", 0.5);
            data.setViolation("LiquidMicroHover", 0.0);
            return;
        }

        checkLiquidSurface(player, data, velocity, actualY, horizontalSpeed,
                deepLiquid, onLiquidSurface, to, from, event, suppressed);

        if (swimming || player.isFlying() || player.isInsideVehicle() || data.isExemptFromMovement()) {
            data.decayViolation("Jesus", 0.5);
            data.setViolation("LiquidMicroHover", 0.0);
            return;
        }

        if (!deepLiquid && !onLiquidSurface) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            data.decayViolation("Jesus", 1.0);
            data.setViolation("LiquidMicroHover", 0.0);
            return;
        }

        if (!suppressed) {
            try {
                // A 0.6-wide box centred on the feet, and another 1.5 higher for the head. Each
                // spans at most two blocks per axis, so there are at most eight lookups per box.
                BoundingBox bb = BoundingBox.of(to.clone(), 0.3, 0.3, 0.3);
                boolean touchingWater = false;
                outer:
                for (int x = (int) Math.floor(bb.getMinX()); x <= Math.floor(bb.getMaxX()); x++) {
                    for (int y = (int) Math.floor(bb.getMinY()); y <= Math.floor(bb.getMaxY()); y++) {
                        for (int z = (int) Math.floor(bb.getMinZ()); z <= Math.floor(bb.getMaxZ()); z++) {
                            Material mat = BlockAccess.getInstance().getMaterial(new Location(to.getWorld(), x, y, z));
                            if (mat.name().contains("WATER") || mat.name().contains("LAVA")) {
                                Block block = new Location(to.getWorld(), x, y, z).getBlock();
                                if (bb.overlaps(BoundingBox.of(block))) { touchingWater = true; break outer; }
                            }
                        }
                    }
                }
                BoundingBox headBB = BoundingBox.of(to.clone().add(0, 1.5, 0), 0.3, 0.3, 0.3);
                boolean headInWater = false;
                outer:
                for (int x = (int) Math.floor(headBB.getMinX()); x <= Math.floor(headBB.getMaxX()); x++) {
                    for (int y = (int) Math.floor(headBB.getMinY()); y <= Math.floor(headBB.getMaxY()); y++) {
                        for (int z = (int) Math.floor(headBB.getMinZ()); z <= Math.floor(headBB.getMaxZ()); z++) {
                            Material mat = BlockAccess.getInstance().getMaterial(new Location(to.getWorld(), x, y, z));
                            if (mat.name().contains("WATER") || mat.name().contains("LAVA")) {
                                Block block = new Location(to.getWorld(), x, y, z).getBlock();
                                if (headBB.overlaps(BoundingBox.of(block))) { headInWater = true; break outer; }
                            }
                        }
                    }
                }
                // With the head submerged the player is swimming, not standing on the surface.
                if (headInWater) {
                    data.decayViolation("Jesus", 0.3);
                    return;
                }
                // A Y change under 0.001 while touching liquid without a ground claim adds 0.8, so
                // four such ticks from zero reach 3.2.
                if (touchingWater && Math.abs(actualY) < 0.001 && !data.isClientGround()) {
                    data.addViolation("Jesus", 0.8);
                    if (data.getViolation("Jesus") >= 3.2) {
                        plugin.handleFlag(player, "Jesus", "strict-aabb-suspend", event);
                        data.setViolation("Jesus", 1.0);
                    }
                }
            } catch (RuntimeException e) {
                plugin.getLogger().fine("Unable to evaluate liquid movement for " + player.getUniqueId() + ": " + e.getMessage());
            }
        }

        double horiz = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double actualYAbs = Math.abs(velocity.getY());
        boolean solidSupport = SupportUtil.hasSupportBelow(to) || SupportUtil.hasSupportBelow(from);
        boolean foliageAbove = isInWaterFoliage(to.clone().add(0, 0.25, 0))
                || isInWaterFoliage(from.clone().add(0, 0.25, 0))
                || isInWaterFoliage(to.clone().add(0, 0.65, 0))
                || isInWaterFoliage(from.clone().add(0, 0.65, 0));
        boolean soft = SupportUtil.isSoftBlockAt(to)
                || SupportUtil.isSoftBlockAt(from)
                || SupportUtil.isSoftBlockAt(to.clone().add(0, -0.05, 0))
                || SupportUtil.isSoftBlockAt(from.clone().add(0, -0.05, 0));
        boolean shallowishLiquid = (surfaceOffset >= 0.002)
                || isInWaterFoliage(to)
                || isInWaterFoliage(from)
                || isInWaterFoliage(to.clone().add(0, -0.12, 0))
                || isInWaterFoliage(from.clone().add(0, -0.12, 0));
        // The ground-spoof and pattern scoring apply only to shallow liquid with no foliage above,
        // no soft, solid or collidable blocks nearby, and no hop or bounce already scored.
        boolean hardGuard = shallowishLiquid && !deepLiquid && !foliageAbove && !soft
                && !isNearSolid(to.clone().add(0, -0.10, 0))
                && !isNearCollidable(to) && !isNearCollidable(from)
                && !hopHandled && !bounceHandled;

        if (hardGuard) {
            // Client ground claim, or a perfectly still Y, over liquid without solid support below.
            boolean cancelledPhantomSurface = data.isClientGround() && !solidSupport && actualY > -0.09;
            boolean restoredPhantomGravity = !data.isClientGround() && !solidSupport
                    && Math.abs(actualY) < 0.001;
            if (cancelledPhantomSurface || restoredPhantomGravity) {
                data.addViolation("GroundSpoofStreak", 1.0);
                // Jesus rises only from the second consecutive matching tick; any other tick
                // resets the streak.
                if (data.getViolation("GroundSpoofStreak") >= 2.0) {
                    data.addViolation("Jesus", 1.5);
                    if (data.getViolation("Jesus") >= 3.2) {
                        plugin.handleFlag(player, "Jesus", "ground-spoof on water", event);
                        data.setViolation("Jesus", 1.0);
                    }
                }
            } else {
                data.setViolation("GroundSpoofStreak", 0.0);
                data.decayViolation("Jesus", 0.05);
            }

            // Surface movement shapes: flat Y at speed, client ground without support, or tiny Y clamps.
            boolean wallClimbShape = surfaceOffset >= 0.002
                    && Math.abs(actualY) < 0.012
                    && horizontalSpeed > 0.16;
            boolean ghostSurfaceShape = data.isClientGround()
                    && !solidSupport
                    && actualY > -0.08
                    && actualY < 0.12;
            boolean microClampShape = surfaceOffset >= 0.002 && Math.abs(actualY) > 0.0004
                    && Math.abs(actualY) < 0.0025 && horizontalSpeed > 0.10;
            if (wallClimbShape || ghostSurfaceShape || microClampShape) {
                // Ghost-surface ticks weigh 2.4, so two of them (4.8) flag. With no other
                // additions, wall-shape ticks reach the pattern limit on the third tick (4.2).
                data.addViolation("Jesus", ghostSurfaceShape ? 2.4 : (microClampShape ? 0.9 : 0.7));
                data.addViolation("LiquidSurfacePattern", microClampShape ? 1.8 : 1.4);
                if (data.getViolation("Jesus") >= 2.8
                        || data.getViolation("LiquidSurfacePattern") >= 4.0) {
                    plugin.handleFlag(player, "Jesus",
                            String.format("ncp-surface spd=%.2f y=%.4f cg=%b pen=%.3f",
                                    horizontalSpeed, actualY, data.isClientGround(), surfaceOffset), event);
                    data.setViolation("Jesus", 1.0);
                    data.setViolation("LiquidSurfacePattern", 1.5);
                }
            } else {
                data.decayViolation("Jesus", 0.05);
                data.decayViolation("LiquidSurfacePattern", 0.25);
            }

            // Scan the last twelve velocity samples for flat runs, tiny Y offsets and Y sign flips.
            List<Vector> recent = data.getRecentVelocities();
            int absurdYTicks = 0;
            int alternations = 0;
            int horizontalTicks = 0;
            int lastSign = 0;
            // Only the first twelve entries are read. Y between -0.015 and 0.015 has sign 0 and
            // leaves lastSign unchanged, so the sequence up, flat, down still counts as one
            // alternation.
            for (int i = 0; i < Math.min(12, recent.size()); i++) {
                Vector v = recent.get(i);
                double vy = v.getY();
                double vx = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
                if (Math.abs(vy) < 0.07 && vx > 0.08) absurdYTicks++;
                if (vx > 0.05 && Math.abs(vy) > 0.0002 && Math.abs(vy) < 0.0035) horizontalTicks++;
                int sign = vy > 0.015 ? 1 : (vy < -0.015 ? -1 : 0);
                if (sign != 0 && lastSign != 0 && sign != lastSign) alternations++;
                if (sign != 0) lastSign = sign;
            }
            // Jesus gains 1.8 per tick here, so two such ticks (3.6) pass 2.8.
            if (horizontalTicks >= 3 && horizontalSpeed > 0.06) {
                // Horizontal movement with barely any Y.
                data.addViolation("Jesus", 1.8);
                data.addViolation("LiquidBounce", 2.0);
                if (data.getViolation("LiquidBounce") >= 3.5 || data.getViolation("Jesus") >= 2.8) {
                    plugin.handleFlag(player, "Jesus",
                            String.format("ncp-packet-offset samples=%d spd=%.2f", horizontalTicks, horizontalSpeed), event);
                    data.setViolation("LiquidBounce", 1.2);
                    data.setViolation("Jesus", 1.0);
                }
            } else {
                data.decayViolation("LiquidBounce", 0.2);
            }
            // Five flat ticks at speed plus two sign flips are required. MicroHover gains 1.5 per
            // tick and reaches 5.0 on the fourth tick (6.0).
            if (absurdYTicks >= 5 && alternations >= 2 && horizontalSpeed > 0.08) {
                data.addViolation("Jesus", 0.8);
                data.addViolation("LiquidMicroHover", 1.5);
                if (data.getViolation("LiquidMicroHover") >= 5.0) {
                    plugin.handleFlag(player, "Jesus", "micro-hover-jitter", event);
                    data.setViolation("LiquidMicroHover", 2.0);
                }
            } else {
                data.decayViolation("LiquidMicroHover", 0.4);
            }
        }

        if (deepLiquid && !suppressed) {
            boolean clearAbove = !isInWaterFoliage(to.clone().add(0, 1.6, 0));
            boolean belowWaterContact = isInWaterFoliage(to) || isInWaterFoliage(to.clone().add(0, -0.2, 0));
            // Rising 0.04 to 0.12 at a horizontal speed above 0.18, with water at or just below
            // the feet but none at head height.
            if (clearAbove && belowWaterContact && horizontalSpeed > 0.18 && actualY > 0.04 && actualY < 0.12) {
                data.addViolation("Jesus", 1.1);
                if (data.getViolation("Jesus") >= 3.5) {
                    plugin.handleFlag(player, "Jesus", String.format("ncp-liquid-bob y=%.4f h=%.3f", actualY, horizontalSpeed), event);
                    data.setViolation("Jesus", 1.4);
                }
            }
        }

        if (deepLiquid) {
            // Worked limit for a sprint with WaterTicks 6 or more and no effects: 0.20 + 0.30 =
            // 0.50. Early ticks add 0.16 * (6 - w) / 4, which is 0.20 at w = 1 and 0.04 at w = 5.
            double maxHSpeed = 0.20;
            if (data.isSprinting()) maxHSpeed += 0.30;

            double waterTicks = data.getViolation("WaterTicks");
            if (waterTicks < 6.0) maxHSpeed += Math.max(0, 0.16 * (6 - waterTicks) / 4.0);

            try {
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                    maxHSpeed += 1.5;
                }
            } catch (LinkageError e) {
                plugin.getLogger().fine("Dolphin's Grace API unavailable: " + e.getMessage());
            }

            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta() && boots.containsEnchantment(Enchantment.DEPTH_STRIDER)) {
                maxHSpeed += 0.25 * boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
            }

            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                maxHSpeed += 0.15 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
            }
            if (player.isSwimming()) maxHSpeed += 0.08;

            if (isInWaterSurface(to) || isInWaterSurface(from)) maxHSpeed += 0.11;

            if (horizontalSpeed > maxHSpeed && !player.isGliding() && !player.isFlying()) {
                // WaterTicks was already raised this tick, so a value below 2 means the first tick
                // in liquid. Momentum carried in from land only decays the score here.
                if (data.getViolation("WaterTicks") < 2.0) {
                    data.decayViolation("Jesus", 0.15);
                    return;
                }
                // From zero the second over-limit tick (4.4) flags. The reset to 2.5 means one
                // more over-limit tick flags again.
                data.addViolation("Jesus", 2.2);
                if (data.getViolation("Jesus") > 3.0) {
                    plugin.handleFlag(player, "Jesus",
                            String.format("fast-water spd=%.2f max=%.2f", horizontalSpeed, maxHSpeed), event);
                    data.setViolation("Jesus", 2.5);
                }
            } else {
                data.decayViolation("Jesus", 0.15);
            }
        }
    }

}
