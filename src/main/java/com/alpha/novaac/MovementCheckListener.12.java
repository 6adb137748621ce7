package com.alpha.novaac;

import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement checks.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;

    private static final long SHORT_WINDOW_MS = 2_500L;
    private static final long LONG_WINDOW_MS = 5_000L;

    private static final long ELYTRA_GRACE_MS = 5_000L;

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();

    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();

    private static final long CACHE_TTL_MS = 250L;
    private static final int MAX_SAMPLES = 8;

    private void checkNoSlowAndNoWeb(Player player, PlayerData data, Vector hVel, PlayerMoveEvent event) {
        boolean noSlowEnabled = plugin.isCheckEnabled("movement", "noslow");
        boolean noWebEnabled = plugin.isCheckEnabled("movement", "noweb");
        if (!noSlowEnabled && !noWebEnabled) return;

        // A recent hit skips all web bookkeeping as well, so WebTicks and WebContext keep their
        // values.
        if (AttackWindowListener.wasHit(player)) {
            data.reduceBuffer("NoSlow", 0.8);
            data.reduceBuffer("NoWeb", 0.8);
            return;
        }

        // Skip players with movement exemption
        if (NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT)) {
            data.reduceBuffer("NoSlow", 0.8);
            data.reduceBuffer("NoWeb", 0.8);
            return;
        }

        // Measured from the last item use, not from a hit; use or blocking reported within 1500 ms
        // counts even with fewer than 3 use ticks.
        long sinceHit = System.currentTimeMillis() - data.getLastItemUseTime();
        boolean postHitGrace = sinceHit <= 1500L;
        boolean noRecentTick = data.getItemUseTicks() < 3 && !postHitGrace;
        // Client-reported use or blocking is ignored when it has lasted under 3 ticks outside that
        // grace.
        boolean ciUseItem = (data.isUsingItem() || data.isClientBlocking()) && !noRecentTick;
        boolean ciBlocking = (player.isBlocking() || data.isClientBlocking()) && !noRecentTick;
        boolean ciSneaking = player.isSneaking();

        // Drop the item-use state when neither hand holds something that can be used,
        // or when a consumable has been held in use for too long.
        {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            ItemStack offHand = player.getInventory().getItemInOffHand();
            boolean hasUsableItem = (mainHand != null && mainHand.getType() != Material.AIR)
                    || (offHand != null && offHand.getType() != Material.AIR);
            if (ciUseItem) {
                if (!hasUsableItem) {
                    ciUseItem = false;
                    data.setUsingItem(false);
                }
                else if (!ciBlocking) {
                    boolean hasEdible = (mainHand != null && mainHand.getType().isEdible()) || (offHand != null && offHand.getType().isEdible());
                    boolean hasBow = (mainHand != null && mainHand.getType().name().contains("BOW")) || (offHand != null && offHand.getType().name().contains("BOW"));
                    boolean hasTrident = (mainHand != null && mainHand.getType().name().contains("TRIDENT")) || (offHand != null && offHand.getType().name().contains("TRIDENT"));

                    if (!(hasEdible || hasBow || hasTrident)) {
                        ciUseItem = false;
                    }
                    else if (hasEdible && System.currentTimeMillis() - data.getLastItemUseTime() > 1500L) {
                        ciUseItem = false;
                        data.setUsingItem(false);
                    }
                }
            }
        }

        boolean latestInFoliage = isInFluid(event.getTo());
        boolean inWeb = latestInFoliage || ClimbUtil.intersectsCobweb(event.getTo());
        boolean fromInFoliage = isInFluid(event.getFrom()) || ClimbUtil.intersectsCobweb(event.getFrom());
        boolean playerInFoliage = isInFluid(player.getLocation()) || ClimbUtil.intersectsCobweb(player.getLocation());
        boolean contextualWeb = inWeb || fromInFoliage || playerInFoliage;
        boolean exitingWeb = (fromInFoliage || playerInFoliage) && !inWeb;
        // Leaving a web or fluid resets the in-web counters and opens a 3-move exit grace.
        if (exitingWeb) {
            data.setBuffer("WebContext", 8.0);
            data.setBuffer("WebExitGrace", 3.0);
            data.setBuffer("WebTicks", 0.0);
            data.setBuffer("WebOverspeedTicks", 0.0);
            data.setBuffer("WebRedirectTicks", 0.0);
            data.setBuffer("WebPrevHSpeed", 0.0);
            data.reduceBuffer("NoWeb", 0.8);
        } else if (contextualWeb) {
            // WebContext decays by 1 on each move outside (see below), so exit evidence is only
            // gathered for about 12 moves after leaving, or 8 after an exit move.
            data.setBuffer("WebContext", 12.0);
            data.setBuffer("GuiMove", 0.0);
            data.setGuiMoving(false);
            data.addBuffer("WebTicks", 1.0);
            long now = System.currentTimeMillis();
            // Foliage gets a looser horizontal cap than a plain web.
            boolean inWaterFoliage = isInWaterFoliage(event.getFrom()) || isInWaterFoliage(event.getTo()) || isInWaterFoliage(player.getLocation());

            // Any of these exemptions stops NoWeb judging but still keeps the web context counters
            // running.
            boolean suppressCobwebExhausted = data.hasFlightExemption()
                    || data.hasMovementGrace() || data.hasTeleportExemption() || player.isInsideVehicle() || player.getVehicle() != null
                    || player.isGliding()
                    || data.getBuffer("WebExitGrace") > 0.0;

            if (noWebEnabled && !suppressCobwebExhausted) {
                // Exhaustion drains NoWeb and disables the speed, redirect and climb judgements
                // below.
                boolean cobwebExhausted = data.isExempt()
                        || data.getTicksExisted() < 12
                        || data.getTicksSinceRespawn() < 12;
                if (cobwebExhausted) {
                    data.reduceBuffer("NoWeb", 0.35);
                }

                double h = Math.sqrt(hVel.getX() * hVel.getX() + hVel.getZ() * hVel.getZ());
                double y = hVel.getY();
                double webTicks = data.getBuffer("WebTicks");
                // WebTicks is already incremented above, so the first two moves in a web are never
                // judged for speed, redirect or climb.
                boolean established = webTicks >= 3.0;

                // ── Cobweb horizontal policy ──────────────────────────────
                // The cap tightens the longer the player stays inside the web.
                double horizontalCap;
                if (webTicks < 2.0) {
                    horizontalCap = 0.095;
                } else if (y > 0.008) {
                    horizontalCap = player.isSprinting() ? 0.095 : 0.070;
                } else if (webTicks < 3.0) {
                    horizontalCap = player.isSprinting() ? 0.055 : 0.045;
                } else if (webTicks < 5.0) {
                    horizontalCap = player.isSprinting() ? 0.045 : 0.038;
                } else {
                    horizontalCap = player.isSprinting() ? 0.040 : 0.034;
                }

                // 0.2 is the default walk speed; the cap is only ever raised, never lowered.
                // Example: walk speed 0.3 gives ×1.5, so 0.034 becomes 0.051.
                float walkMultiplier = player.getWalkSpeed() / 0.2f;
                if (walkMultiplier > 1.0f) horizontalCap *= walkMultiplier;
                if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                    // Speed II (amplifier 1) adds 0.024.
                    horizontalCap += 0.012 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
                }

                if (inWaterFoliage) horizontalCap += 0.035;

                // (ping − 50) × 0.0001, clamped to 0–0.012; ping 150 adds 0.010, ping 170 or more
                // adds the full 0.012.
                double adaptiveMs = Math.min(0.012, Math.max(0.0, (data.getPing() - 50) * 0.0001));
                double maxWebHorizontal = horizontalCap + adaptiveMs;

                if (established && h > maxWebHorizontal && !cobwebExhausted) {
                    double excess = h - maxWebHorizontal;
                    // Example: h = 0.100 against max 0.040 gives 1 + 0.06 × 18 = 2.08, plus 0.8
                    // and 1.2 for the speed tiers, so 4.08 (4.68 once webTicks ≥ 4).
                    double severity = 1.0 + excess * 18.0;
                    if (h >= 0.055) severity += 0.8;
                    if (h >= 0.100) severity += 1.2;
                    if (h >= 0.180) severity += 1.8;
                    if (h >= 0.240) severity += 2.5;
                    if (webTicks >= 4.0) severity += 0.6;
                    data.addBuffer("NoWeb", severity);

                    data.addBuffer("WebOverspeedTicks", 1.0);
                    // A flag needs both enough buffer and three overspeed moves; the reset values
                    // leave some evidence, so a repeat flag comes sooner.
                    if (data.getBuffer("NoWeb") > 3.0 && data.getBuffer("WebOverspeedTicks") >= 3.0) {
                        String mode;
                        if (h >= 0.200) mode = "air-fullspeed";
                        else if (h >= 0.100) mode = "strafe-fast";
                        else if (h >= 0.048) mode = "strafe-boost";
                        else mode = "cobweb-speed";

                        plugin.handleFlag(player, "NoWeb",
                                String.format("%s h=%.3f max=%.3f ticks=%.0f over=%.0f", mode, h, maxWebHorizontal, webTicks, data.getBuffer("WebOverspeedTicks")),
                                event);
                        data.setBuffer("NoWeb", 1.2);
                        data.setBuffer("WebOverspeedTicks", 1.0);
                    }
                } else {
                    // Also reached while not yet established or while exhausted.
                    data.reduceBuffer("NoWeb", 0.35);
                    data.reduceBuffer("WebOverspeedTicks", 0.50);
                }

                // ── Strafe -> forward redirection ────────────────────────
                double prevHSpeed = data.getBuffer("WebPrevHSpeed");
                double prevDirX = data.getBuffer("WebPrevDirX");
                double prevDirZ = data.getBuffer("WebPrevDirZ");
                // Both speeds above 0.035 keep the division by h well away from zero and make the
                // stored direction meaningful.
                if (established && !cobwebExhausted && h > 0.035 && prevHSpeed > 0.035) {
                    double dot = (hVel.getX() / h) * prevDirX + (hVel.getZ() / h) * prevDirZ;
                    // Rounding can push the dot product of two unit vectors slightly past ±1, and
                    // acos would then return NaN.
                    dot = Math.max(-1.0, Math.min(1.0, dot));
                    double angle = Math.toDegrees(Math.acos(dot));
                    if (angle > 65.0 && h > 0.045) {
                        data.addBuffer("WebRedirectTicks", 1.0);
                        // Example: a 125° turn adds 0.60 + min(1.20, 60 × 0.015) = 1.50.
                        data.addBuffer("NoWeb", 0.60 + Math.min(1.20, (angle - 65.0) * 0.015));
                        if (data.getBuffer("NoWeb") > 2.2 || data.getBuffer("WebRedirectTicks") >= 4.0) {
                            plugin.handleFlag(player, "NoWeb",
                                    String.format("strafe-redirect angle=%.1f h=%.3f prevH=%.3f ticks=%.0f", angle, h, prevHSpeed, webTicks),
                                    event);
                            data.setBuffer("NoWeb", 0.8);
                            data.setBuffer("WebRedirectTicks", 1.0);
                        }
                    } else {
                        data.reduceBuffer("WebRedirectTicks", 0.50);
                    }
                } else {
                    data.reduceBuffer("WebRedirectTicks", 0.40);
                }
                // A near-still move stores speed 0, which blocks the redirect comparison on the
                // next move.
                if (h > 0.020) {
                    data.setBuffer("WebPrevDirX", hVel.getX() / h);
                    data.setBuffer("WebPrevDirZ", hVel.getZ() / h);
                    data.setBuffer("WebPrevHSpeed", h);
                } else {
                    data.setBuffer("WebPrevHSpeed", 0.0);
                }

                // ── Cobweb vertical climbing ──────────────────────────────
                boolean vanillaVerticalSupport = player.isOnGround()
                        || isOnSolidSurface(event.getTo(), 0.15)
                        || isCollidingWithBox(data, event.getTo())
                        || isStandingInBox(event.getTo());

                if (established && !cobwebExhausted) {
                    // Ping 150 raises the cap from 0.050 to 0.070; the ping share is capped at
                    // 0.020.
                    double verticalCap = 0.050 + Math.min(0.020, Math.max(0.0, (data.getPing() - 50) * 0.0002));
                    if (y > verticalCap && y < 0.420) {
                        data.addBuffer("NoWeb", 1.0 + (y - verticalCap) * 14.0);
                        if (data.getBuffer("NoWeb") > 2.0) {
                            plugin.handleFlag(player, "NoWeb",
                                    String.format("cobweb-vertical=%.3f max=%.3f", y, verticalCap),
                                    event);
                            data.setBuffer("NoWeb", 0.8);
                        }
                    }

                    // Unsupported upward motion accumulates; falling drains at least 0.12 per
                    // move, so slow repeated rises are what push WebClimb past 0.280.
                    if (vanillaVerticalSupport) {
                        data.setBuffer("WebClimb", 0.0);
                    } else if (y > 0.0) {
                        data.addBuffer("WebClimb", y);
                    } else {
                        data.reduceBuffer("WebClimb", Math.max(0.12, Math.abs(y) * 2.0));
                    }
                    if (data.getBuffer("WebClimb") > 0.280) {
                        plugin.handleFlag(player, "NoWeb",
                                String.format("cobweb-cumulative-climb=%.3f", data.getBuffer("WebClimb")),
                                event);
                        data.setBuffer("NoWeb", 0.8);
                        data.setBuffer("WebClimb", 0.0);
                    }
                } else if (!established || vanillaVerticalSupport) {
                    data.setBuffer("WebClimb", 0.0);
                }
            } else {
                data.reduceBuffer("NoWeb", 0.50);
                data.setBuffer("WebClimb", 0.0);
                data.setBuffer("WebPrevHSpeed", 0.0);
            }

            // Every move in or beside a web or fluid ends here, so NoSlow is never judged there
            // and its buffers do not decay.
            return;
        }
        boolean noWebContext = data.getBuffer("WebContext") > 0.0;
        // Despite its name, this is a jump within the last 250 ms; such a jump skips the
        // upward-exit check.
        boolean webExitGrace = System.currentTimeMillis() - data.getLastJumpTime() < 250L;

        // A sudden upward impulse right after leaving a web builds NoWeb evidence.
        if (noWebContext && noWebEnabled && !data.isExempt() && !data.hasFlightExemption()
                && !data.hasMovementGrace() && !data.hasTeleportExemption() && !player.isInsideVehicle()
                && player.getVehicle() == null && !player.isGliding()
                && !webExitGrace
                && hVel.getY() > 0.15) {
            data.addBuffer("NoWeb", 1.5);
            if (data.getBuffer("NoWeb") > 2.8) {
                plugin.handleFlag(player, "NoWeb", String.format("illegal-web-exit-y=%.3f", hVel.getY()), event);
                data.setBuffer("NoWeb", 1.2);
            }
        }

        data.reduceBuffer("WebContext", 1.0);
        data.reduceBuffer("WebExitGrace", 1.0);
        data.reduceBuffer("NoWeb", 0.50);
        data.setBuffer("WebTicks", 0.0);
        data.setBuffer("WebClimb", 0.0);
        data.setBuffer("WebJumpExemptAt", 0.0);
        data.setBuffer("WebOverspeedTicks", 0.0);
        data.setBuffer("WebRedirectTicks", 0.0);
        data.setBuffer("WebPrevHSpeed", 0.0);

        if (!noSlowEnabled) return;
        if (!ciBlocking && !ciSneaking && !ciUseItem) {
            data.reduceBuffer("NoSlow", 0.25);
            return;
        }
        // Knockback within 2 s, a lag score above 55 or a teleport exemption drains both buffers
        // instead of judging.
        if (data.isExempt() || player.isInsideVehicle() || player.isFlying()
                || data.hasMovementGrace()
                || System.currentTimeMillis() - data.getLastVelocityTime() < 2000L
                || data.getLagScore() > 55.0
                || data.hasTeleportExemption()) {
            data.reduceBuffer("NoSlow", 0.5);
            data.reduceBuffer("NoSlowPulse", 0.5);
            return;
        }

        double h = Math.sqrt(hVel.getX() * hVel.getX() + hVel.getZ() * hVel.getZ());
        double speedAttr = getMovementSpeed(player);
        // Speed adds 20% per level and Slowness removes 15% per level; from Slowness amplifier 6
        // the product turns negative, hence the clamp to 0.
        if (player.hasPotionEffect(PotionEffectType.SPEED))
            speedAttr *= (1.0 + 0.2 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1));
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS))
            speedAttr *= (1.0 - 0.15 * (player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1));
        speedAttr = Math.max(0, speedAttr);

        double base;
        // Plain sneaking uses 0.3 of the attribute; any item use or blocking uses 0.2 even while
        // sneaking.
        if (ciSneaking && !ciUseItem && !ciBlocking) base = speedAttr * 0.3;
        else base = speedAttr * 0.2;

        float friction = getGroundFriction(event.getTo());
        double multiplier2 = friction * (double) 0.91f;
        double lastH = data.getLastHorizontalSpeed();

        double expected;
        if (data.getAirTicks() > 0) {
            // In air, friction is not applied; only the 0.91 air drag and a 0.02 push.
            expected = lastH * 0.91f + 0.02;
        } else {
            // With ground friction 0.6 the multiplier is 0.546 and 0.546³ ≈ 0.16277, so
            // baseMovement equals base on ordinary blocks; slipperier blocks raise multiplier2 and
            // shrink the per-tick push.
            double baseMovement = base * (0.16277136 / (multiplier2 * multiplier2 * multiplier2));
            expected = lastH * multiplier2 + baseMovement;
        }

        double realicticMargin = 0.04;
        // (ping − 80) × 0.0002, capped at 0.04; ping 180 adds 0.02, ping 280 or more adds the full
        // 0.04.
        realicticMargin += Math.min(0.04, Math.max(0, data.getPing() - 80) * 0.0002);
        if (isNearSpecialBlock(event.getTo()) || isNearSpecialBlock(event.getFrom())) {
            realicticMargin += 0.04;
        }
        if ((ciUseItem || ciBlocking) && player.hasPotionEffect(PotionEffectType.SPEED)) {
            realicticMargin += 0.08 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }

        double targetMax = expected + realicticMargin;

        if (ciUseItem || ciBlocking) {
            double itemMax = speedAttr * 1.6 + (data.getAirTicks() > 0 ? 0.10 : 0.07);
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                itemMax += 0.35 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
            }
            if (player.isSprinting()) itemMax += 0.08;
            // The item and sneak limits can only lower the target, never raise it.
            targetMax = Math.min(targetMax, itemMax);
        } else if (ciSneaking) {
            double sneakMax = speedAttr * 1.75 + 0.055;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                sneakMax += 0.20 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
            }
            targetMax = Math.min(targetMax, sneakMax);
        }

        if (h > targetMax) {
            double extra = h - targetMax;
            double tolerance = (ciUseItem || ciBlocking) ? 0.14 : 0.08;
            boolean exceeded = extra > tolerance;

            long timeSinceHit = System.currentTimeMillis() - data.getLastHitTime();
            // A negative difference is not counted as a recent hit.
            boolean recentHit = ciUseItem && timeSinceHit >= 0L && timeSinceHit < 180L;

            // Small overshoots without a recent hit only build pulse evidence.
            if (!exceeded && !recentHit) {
                data.addBuffer("NoSlowPulse", 0.35);
                data.reduceBuffer("NoSlow", 0.10);
                return;
            }

            data.addBuffer("NoSlowPulse", recentHit ? 1.2 : 0.8);
            // From zero, three plain exceedances (0.8 each) reach exactly 2.4 and add nothing;
            // NoSlow only grows from the fourth.
            if (data.getBuffer("NoSlowPulse") > 2.4) {
                double severity = (ciUseItem || ciBlocking)
                        ? 0.55 + extra * 3.8
                        : 0.90 + extra * 6.0;
                if (recentHit) severity += 0.90;
                data.addBuffer("NoSlow", severity);
            }
            // After a flag the buffer restarts at 5.0, so a repeat flag needs more than 6 further
            // points.
            if (data.getBuffer("NoSlow") > 11.0) {
                plugin.handleFlag(player, "NoSlow", String.format("speed=%.3f max=%.3f item=%s block=%b sneak=%b",
                        h, targetMax, ciUseItem, ciBlocking, ciSneaking), event);
                data.setBuffer("NoSlow", 5.0);
                data.setBuffer("NoSlowPulse", 1.2);
            }
        } else {
            data.reduceBuffer("NoSlow", 0.40);
            data.reduceBuffer("NoSlowPulse", 0.35);
        }
    }

    /**
     * True when the player stands near the block centre of the last teleport, soon after it and
     * without fast motion. The window is min(1600, 850 + 3 × ping) ms: ping 150 gives 1300 ms,
     * ping 250 or more gives 1600 ms. A negative elapsed time returns false.
     */
    private boolean isNearRecentTeleport(Player player, PlayerData data, Location to) {
        long now = System.currentTimeMillis();
        long elapsed = now - data.getLastTeleportTime();
        if (elapsed < 0 || elapsed > Math.min(1600L, 850L + data.getPing() * 3L)) return false;

        Location tpAt = data.getLastTeleportLocation();
        if (tpAt == null || to == null || tpAt.getWorld() == null || to.getWorld() == null) return false;
        if (!tpAt.getWorld().equals(to.getWorld())) return false;

        double dx = (tpAt.getBlockX() + 0.5) - player.getLocation().getX();
        double dz = (tpAt.getBlockZ() + 0.5) - player.getLocation().getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The player's Y is floored, so dy compares the teleport height with the block the player
        // is in.
        double dy = tpAt.getY() - Math.floor(player.getLocation().getY());

        boolean nearDestination = horiz <= 3.35 && dy >= -1.75 && dy <= 0.9;
        boolean settledEnough = data.getAirTicks() <= 18 || data.getLastVerticalSpeed() > -0.18;
        boolean velocityCompatible = data.getLastHorizontalSpeed() <= 0.86 + Math.min(0.20, data.getPing() / 1500.0);
        return nearDestination && settledEnough && velocityCompatible;
    }

    /**
     * Whether the given block location lies close around or below the player while the
     * player's motion is calm enough.
     */
    private boolean isNearClimbableBlock(Player player, PlayerData data, Location to) {
        if (to == null || to.getWorld() == null) return false;
        Location p = player.getLocation();
        if (p.getWorld() == null || !p.getWorld().equals(to.getWorld())) return false;

        double dx = (to.getBlockX() + 0.5) - p.getX();
        double dz = (to.getBlockZ() + 0.5) - p.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double dy = to.getY() - Math.floor(p.getY());

        // Outside this box nothing below can match, so it returns early.
        if (horizontalDistance > 3.55 || dy < -1.65 || dy > 0.85) return false;
        boolean nearCylinder = horizontalDistance <= 1.55 && dy >= -1.25 && dy <= 0.35;
        boolean centeredAbove = horizontalDistance <= 2.35 && dy >= -1.45 && dy <= 0.55;
        boolean lookingDown = p.getPitch() >= 28.0f;
        boolean velocityCompatible = data.isOnGround() || data.getAirTicks() <= 12 || (data.getGroundTicks() > 0 && data.getAirTicks() <= 18);
        // Fast motion or pending velocity rules the block out whatever the distance.
        boolean moderateSpeed = !(data.getLastHorizontalSpeed() > 0.92 + Math.min(0.22, data.getPing() / 1400.0)) && !data.hasPendingVelocity();
        if (!moderateSpeed) return false;
        return (nearCylinder && velocityCompatible)
                || (centeredAbove && (lookingDown || velocityCompatible))
                || (lookingDown && p.getPitch() >= 42.0f && centeredAbove);
    }

    /**
     * MONITOR with ignoreCancelled only sees explosion damage that actually went through; it opens
     * a 90-tick grace and clears air state and flight buffers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        var cause = event.getCause();
        if (cause != org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && cause != org.bukkit.event.entity.EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        data.setLastExplosionTime(System.currentTimeMillis());
        data.setExplosionGraceTicks(90);
        data.setLastExplosionTick(data.getCurrentTick());
        data.resetAirState();
        data.setBuffer("Fly", 0.0);
        data.setBuffer("HighJump", 0.0);
        data.setBuffer("ExplosionFly", 0.0);
        data.setBuffer("AirJump", 0.0);
    }

    /**
     * Rising while within 5 blocks of the world's minimum height adds 4; two such moves in a row
     * reach 8 and flag, and the reset to 4 makes each further one flag again.
     */
    private void checkVoidFall(Player player, PlayerData data, Location to, Vector vel, PlayerMoveEvent event) {
        if (to == null || to.getWorld() == null) return;
        // Gliding within 5 s, velocity within 60 ticks, Levitation or Slow Falling explain upward
        // motion and only drain the buffer.
        if (player.isGliding() || System.currentTimeMillis() - data.getLastGlideTime() < 5000L
                || data.getCurrentTick() - data.getLastVelocityTick() < 60
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.isExempt()
                || data.hasFlightExemption()) {
            data.reduceBuffer("AntiVoid", 0.5);
            return;
        }
        double minY = to.getWorld().getMinHeight();
        if (to.getY() < minY + 5 && vel.getY() > 0) {
            data.addBuffer("AntiVoid", 4.0);
            if (data.getBuffer("AntiVoid") >= 8.0) {
                plugin.handleFlag(player, "AntiVoid", String.format("y=%.1f", to.getY()), event);
                data.setBuffer("AntiVoid", 4.0);
            }
        } else {
            data.reduceBuffer("AntiVoid", 0.5);
        }
    }

}
