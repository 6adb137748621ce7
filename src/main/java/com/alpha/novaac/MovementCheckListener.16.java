package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Each check keeps a named violation level in PlayerData. It adds weight on a suspicious move,
 * decays otherwise, and calls plugin.handleFlag once a threshold is passed. After a flag the level
 * is set to a lower value, so a repeat flag needs fresh hits.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private final MovementExemptionManager exemptionManager;

    private static final double GRAVITY = 0.08;
    private static final double JUMP_VELOCITY = 0.41999998688697815;
    private static final int HISTORY_SIZE = 10;

    private static final long SHORT_WINDOW_MS = 2500;
    private static final long LONG_WINDOW_MS = 5000;
    private static final long MEDIUM_WINDOW_MS = 4000;

    private final ConcurrentHashMap lastFlagTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap groundCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap airTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastInteractTimes = new ConcurrentHashMap<>();

    private static final int MAX_SAMPLES = 8;

    private void checkBoatFly(Player p, PlayerData d, Vector dir, PlayerMoveEvent e) {
        if (!p.isInsideVehicle()) {
            // Vehicle levels and alert state are cleared only on the first move after dismounting,
            // while vehicle ticks are still above zero. This keeps mounted violations out of later
            // checks.
            if (d.getVehicleTicks() > 0) {
                d.clearVehicleFlags();
                d.setViolation("BoatFly", 0);
                d.setViolation("HorseFly", 0);
                d.setViolation("Fly", 0);
                d.setViolation("FlyBlatantSim", 0);
                d.clearAlertState();
            }
            d.setVehicleTicks(0);
            // Zeroing this makes the first mounted sample compare against a horizontal speed of
            // zero.
            d.setLastVelocity(new Vector(0, 0, 0));
            return;
        }
        d.setVehicleTicks(d.getVehicleTicks() + 1);
        // Give the first few ticks after mounting time to settle
        if (d.getVehicleTicks() < 5) return;

        Entity vehicle = p.getVehicle();

        // Rideable mounts are routed before the boat test. They are not boats and would otherwise
        // only decay BoatFly.
        if (vehicle != null && isRideableMount(vehicle)) {
            checkHorseFly(p, d, vehicle, dir, e);
            d.setLastVelocity(dir.clone());
            return;
        }

        if (vehicle == null || !isBoat(vehicle)) {
            d.decayViolation("BoatFly", 0.2);
            d.setLastVelocity(dir.clone());
            return;
        }
        if (d.isTeleporting() || d.hasRecentTeleport() || d.violationLevels() || d.isExemptFromMovement()) {
            d.decayViolation("BoatFly", 0.3);
            d.setLastVelocity(dir.clone());
            return;
        }

        double y = dir.getY();
        double horiz = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
        double lastHoriz = Math.sqrt(d.getLastVelocity().getX() * d.getLastVelocity().getX() + d.getLastVelocity().getZ() * d.getLastVelocity().getZ());
        Vector vv = vehicle.getVelocity();
        double entHoriz = Math.sqrt(vv.getX() * vv.getX() + vv.getZ() * vv.getZ());
        double maxHoriz = Math.max(horiz, entHoriz);
        double vvY = vv.getY();

        // A real descent in either the player's move or the vehicle's velocity clears suspicion
        // for this move.
        if (y < -0.22 || vvY < -0.22) {
            d.decayViolation("BoatFly", 0.45);
            d.decayViolation("VehicleControl", 0.45);
            d.setLastVelocity(dir.clone());
            return;
        }

        boolean groundContact = hasGroundContact(vehicle.getLocation());
        boolean nearCollision = isCollidingWithSolid(vehicle.getLocation()) || isInWaterFoliage(vehicle.getLocation());
        // At ping 80 or less the limit is 0.18. At ping 180 it is 0.18 + 0.05 = 0.23. The 0.08 cap
        // is reached at ping 240, giving 0.26.
        double horizLimit = 0.18 + Math.min(0.08, Math.max(0, d.getPingEstimate() - 80) * 0.0005);
        if (plugin.instance() != null && plugin.instance().getTps() < 19.0) horizLimit += 0.06;

        // The first three patterns apply only when hasGroundContact is true. nearGround ignores it
        // but is skipped on ice or near collisions.
        boolean boatVertical = groundContact && y > 0.05 && y < 2.0;
        boolean horizontalAir = groundContact && maxHoriz > horizLimit && y > -0.14 && y < 0.14 && (lastHoriz > 0.06 || entHoriz > 0.06);
        boolean horizontalVery = groundContact && maxHoriz > horizLimit + 0.12 && y > -0.14;
        boolean nearGround = !nearCollision && !isOnIce2(vehicle.getLocation()) && maxHoriz > 0.78 && Math.abs(y) < 0.25;

        boolean boatBad = boatVertical || horizontalAir || horizontalVery || nearGround;

        // Tick 5 gets past the earlier guard but fails this test, so hits start at tick 6.
        if (boatBad && d.getVehicleTicks() > 5) {
            // Four 1.5 hits (6.0) pass the 5.0 threshold, while three (4.5) do not. After the
            // reset to 2.5, two 1.7 hits (5.9) flag again.
            d.addViolation("BoatFly", boatVertical ? 1.5 : horizontalVery || nearGround ? 1.7 : 1.2);
            if (d.getViolation("BoatFly") > 5.0) {
                String type = boatVertical ? "air-y" : nearGround ? "ground-horizontal" : "air-horizontal";
                plugin.handleFlag(p, "BoatFly", String.format("%s h=%.3f y=%.3f", type, maxHoriz, y), e);
                d.setViolation("BoatFly", 2.5);
            }
        } else {
            d.decayViolation("BoatFly", groundContact ? 0.05 : 0.25);
        }

        d.setLastVelocity(dir.clone());
    }

    /**
     * lastH reads the velocity that checkBoatFly stores. Whether it holds the previous move or
     * this one depends on which check runs first.
     */
    private void checkVehicleControl(Player p, PlayerData d, Vector dir, PlayerMoveEvent e) {
        if (!p.isInsideVehicle() || d.isTeleporting() || d.hasRecentTeleport() || d.violationLevels() || d.isExemptFromMovement()) return;
        Entity vehicle = p.getVehicle();
        if (vehicle == null || !isBoat(vehicle)) return;
        if (d.getVehicleTicks() < 5) return;

        Vector vv = vehicle.getVelocity();
        double playerH = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
        double entityH = Math.sqrt(vv.getX() * vv.getX() + vv.getZ() * vv.getZ());
        double h = Math.max(playerH, entityH);

        if (dir.getY() < -0.22 || vv.getY() < -0.22) {
            d.decayViolation("VehicleControl", 0.45);
            d.decayViolation("BoatFly", 0.35);
            return;
        }

        double lastH = Math.sqrt(d.getLastVelocity().getX() * d.getLastVelocity().getX() + d.getLastVelocity().getZ() * d.getLastVelocity().getZ());
        boolean groundContact = hasGroundContact(vehicle.getLocation());
        double accel = h - lastH;
        // At ping 80 the limit is 0.11. The 0.06 cap is reached at ping 230, giving 0.17.
        double airLimit = 0.11 + Math.min(0.06, Math.max(0, d.getPingEstimate() - 80) * 0.0004);
        boolean nearCollision = isCollidingWithSolid(vehicle.getLocation()) || isInWaterFoliage(vehicle.getLocation());
        boolean suspicious = groundContact && h > airLimit && dir.getY() > -0.16 && dir.getY() < 0.22;
        boolean quickAccel = groundContact && accel > 0.08 && h > 0.16 && dir.getY() > -0.16;
        boolean nearGround = !nearCollision && !isOnIce2(vehicle.getLocation()) && h > 0.78 && Math.abs(dir.getY()) < 0.25;

        if (suspicious || quickAccel || nearGround) {
            d.addViolation("VehicleControl", quickAccel || nearGround ? 1.7 : 1.2);
            // Each hit here also raises BoatFly, so both levels climb together.
            d.addViolation("BoatFly", nearGround ? 1.2 : 0.8);
            if (d.getViolation("VehicleControl") > 4.0) {
                plugin.handleFlag(p, "VehicleControl", String.format("boat-air-control h=%.3f accel=%.3f", h, accel), e);
                d.setViolation("VehicleControl", 2.0);
            }
        } else {
            d.decayViolation("VehicleControl", groundContact ? 0.08 : 0.35);
        }
    }

    private void checkHorseFly(Player p, PlayerData d, Entity vehicle, Vector dir, PlayerMoveEvent e) {
        if (d.isTeleporting() || d.hasRecentTeleport() || d.violationLevels() || d.isExemptFromMovement()) {
            d.decayViolation("HorseFly", 0.3);
            return;
        }
        Location loc = vehicle.getLocation();
        // Any ground contact, including a probe 0.18 below the mount, decays the level and ends
        // the check. Only airborne moves are judged.
        boolean groundContact = hasSolidBelow(loc) || isNearSolid(loc.clone().add(0, -0.18, 0)) || isInWaterFoliage(loc) || isCollidingWithSolid(loc);
        if (groundContact) {
            d.decayViolation("HorseFly", 0.35);
            return;
        }

        double y = dir.getY();
        double lastY = d.getLastVelocity().getY();
        double horiz = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());

        boolean climbing = y > 0.08;
        // hovering and slowFalling need more than 8 vehicle ticks. Ticks 5 to 8 are judged only on
        // climbing and fastHorizontal.
        boolean hovering = Math.abs(y) < 0.025 && d.getVehicleTicks() > 8;
        // This also requires the fall not to speed up by more than 0.01 compared with the previous
        // move.
        boolean slowFalling = y > -0.045 && y < 0.04 && lastY <= y + 0.01 && d.getVehicleTicks() > 8;
        boolean fastHorizontal = horiz > 0.9 && y > -0.12;

        boolean suspicious = climbing || hovering || slowFalling || fastHorizontal;

        if (suspicious) {
            d.addViolation("HorseFly", climbing ? 1.7 : fastHorizontal ? 1.4 : 1.0);
            if (d.getViolation("HorseFly") > 4.0) {
                String type = climbing ? "climb" : hovering ? "hover" : slowFalling ? "slow-fall" : "air-speed";
                plugin.handleFlag(p, "HorseFly", String.format("%s (type=%s y=%.3f h=%.2f vt=%d)", type, vehicle.getType().name(), y, horiz, d.getVehicleTicks()), e);
                d.setViolation("HorseFly", 2.0);
            }
        } else {
            d.decayViolation("HorseFly", 0.25);
        }
    }

    /**
     * Matching substrings of the entity type name takes in every type whose name contains one of
     * these words.
     */
    private boolean isRideableMount(Entity vehicle) {
        String type = vehicle.getType().name();
        return type.contains("HORSE") || type.contains("DONKEY") || type.contains("MULE") ||
               type.contains("LLAMA") || type.contains("CAMEL") || type.contains("PIG") ||
               type.contains("STRIDER");
    }

    private void checkEntitySpeed(Player p, PlayerData d, Vector dir, PlayerMoveEvent e) {
         if (!p.isInsideVehicle()) return;
         if (d.hasRecentTeleport() || d.isTeleporting() || d.violationLevels() || d.isExemptFromMovement()) return;
         Entity v = p.getVehicle();
         if (v == null) return;

         String type = v.getType().name();
         double speed = Math.sqrt(dir.getX()*dir.getX() + dir.getZ()*dir.getZ());
         double limit = 0.55;

         // The first matching substring decides the limit.
         if (type.contains("HORSE") || type.contains("DONKEY") || type.contains("MULE") || type.contains("CAMEL") || type.contains("LLAMA")) {
             limit = 0.75;
             if (p.isSprinting()) limit = 0.85;
         } else if (type.contains("PIG")) {
             limit = 0.55;
         } else if (type.contains("STRIDER")) {
             limit = 0.70;
         } else if (type.contains("BOAT")) {
             Location l = v.getLocation();
             Material under = l.clone().subtract(0, 0.1, 0).getBlock().getType();
             String uName = under.name();
             if (uName.contains("BLUE_ICE") || uName.contains("PACKED_ICE")) {
                 limit = 1.1;
             } else {
                 limit = 0.85;
             }
         } else if (type.contains("MINECART")) {
             limit = 1.2;
         }

         int ping = d.getPingEstimate();
         // At ping 250 this adds 0.10; the 0.15 cap is reached at ping 300.
         if (ping > 150) limit += Math.min(0.15, (ping - 150) / 1000.0);
         if (plugin.instance() != null && plugin.instance().getTps() < 19.0) limit += 0.08;

         if (speed > limit) {
             // Being 0.1 over the limit adds 0.8 + 0.4 = 1.2. The weight is capped at 2.8 once
             // speed is 0.5 over.
             d.addViolation("EntitySpeed", 0.8 + Math.min(2.0, (speed - limit) * 4.0));
             if (d.getViolation("EntitySpeed") > 6.0) {
                 plugin.handleFlag(p, "EntitySpeed", String.format("speed=%.3f max=%.3f type=%s", speed, limit, type), e);
                 d.setViolation("EntitySpeed", 3.0);
             }
         } else {
             d.decayViolation("EntitySpeed", 0.4);
         }
    }

    private void checkParkour(Player p, PlayerData d, Location from, Location to, PlayerMoveEvent e) {
        // The edge probe looks 0.4 blocks ahead along the horizontal look direction.
        boolean atEdge = hasSolidBelow(to) && !hasSolidBelow(to.clone().add(to.getDirection().setY(0).normalize().multiply(0.4)));
        if (atEdge && d.getGroundStreak() == 1 && p.getLocation().getY() > to.getY()) {
            d.addViolation("Parkour", 1.5);
            if (d.getViolation("Parkour") > 4.5) {
                plugin.handleFlag(p, "Parkour", "Perfect jump edge", e);
                // Holding the level at 4.5 means each further 1.5 hit (6.0) flags again.
                d.setViolation("Parkour", 4.5);
            }
        } else {
            d.decayViolation("Parkour", 0.05);
        }
    }

    private void checkIceSpeed(Player p, PlayerData d, double horizontalMove, Location to, PlayerMoveEvent e) {
        long now = System.currentTimeMillis();
        // This local 4000 ms teleport window applies on top of hasRecentTeleport.
        boolean recentTeleport = (now - d.getLastTeleportTime()) < 4000;
        if (d.hasRecentTeleport() || d.isTeleporting() || d.violationLevels() || d.isExemptFromMovement() || p.isInsideVehicle() || p.isGliding() || recentTeleport) {
            d.decayViolation("IceSpeed", 0.25);
            d.decayViolation("Slippy", 0.25);
            return;
        }

        float friction = getGroundFriction(to);
        // Friction of 0.65 or less counts as off ice. With a previous speed of 0.5, maxSlip is
        // 0.455, and only an airborne move above 0.555 adds a hit.
        if (friction <= 0.65f) {
            // Off ice: horizontal speed should only decay by ground friction
            double prev = d.getPrevHorizontal();
            double maxSlip = prev * 0.91f;
            if (horizontalMove > maxSlip + 0.1 && d.getGroundStreak() == 0 && horizontalMove > 0.2) {
                d.addViolation("Slippy", 1.5);
                if (d.getViolation("Slippy") > 6.0) {
                    plugin.handleFlag(p, "Slippy", String.format("h=%.3f exp=%.3f", horizontalMove, maxSlip), e);
                    // Holding the level at the 6.0 threshold means the next 1.5 hit flags again.
                    d.setViolation("Slippy", 6.0);
                }
            } else {
                d.decayViolation("Slippy", 0.1);
            }
            return;
        }

        // Sprinting with Speed II (amplifier 1) gives 0.68 + 0.16 = 0.84. Friction above 0.97 adds
        // another 0.08, for 0.92.
        double maxIceSpeed = p.isSprinting() ? 0.68 : 0.52;
        if (p.hasPotionEffect(PotionEffectType.SPEED)) maxIceSpeed += 0.08 * (p.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        if (friction > 0.97f) maxIceSpeed += 0.08;

        boolean abnormalSpeed = horizontalMove > Math.max(maxIceSpeed, d.getPrevHorizontal() + 0.18);
        boolean sustainedFast = horizontalMove > maxIceSpeed && d.getStableTicks() > 4;
        boolean recentlyExempt = d.hasSpeedExemption() || (System.currentTimeMillis() - d.getLastIceContact()) < 5000 || (System.currentTimeMillis() - d.getLastSlipTime()) < 3000;
        if ((abnormalSpeed || sustainedFast) && !recentlyExempt) {
            double over = horizontalMove - maxIceSpeed;
            // At 0.2 over the cap this adds 1.2 + 1.2 = 2.4, then ×1.5 = 3.6. It is reported as
            // "Speed" but stored as IceSpeed.
            double inc = 1.2 + Math.max(0, over) * 6.0;
            if (over > 0.15) inc *= 1.5;
            d.addViolation("IceSpeed", inc);
            if (d.getViolation("IceSpeed") > 5.0) {
                plugin.handleFlag(p, "Speed", String.format("ice-speed (h=%.3f cap=%.3f slip=%.2f)", horizontalMove, maxIceSpeed, friction), e);
                d.setViolation("IceSpeed", 2.0);
            }
        } else {
            d.decayViolation("IceSpeed", 0.15);
        }
    }

    /**
     * Three sub-checks share the "Anchor" level, so a single move can add to it or decay it up to
     * three times.
     */
    private void checkAnchor(Player p, PlayerData d, Vector dir, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "anchor")) return;
        if (d.isTeleporting() || d.violationLevels() || d.isExemptFromMovement()) return;

        long now = System.currentTimeMillis();
        long push = Math.max(d.getLastPushTime(), d.getLastImpulseTime());
        // A push time of 0 means none was recorded. Any push or impulse in the last 700 ms
        // suspends the check.
        if (push > 0 && now - push < 700) {
            d.decayViolation("Anchor", 0.6);
            return;
        }

        double hz = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());

        Vector lastVel = d.getRecentVelocity();
        double lastH = lastVel != null ? Math.sqrt(lastVel.getX() * lastVel.getX() + lastVel.getZ() * lastVel.getZ()) : 0;
        double lastV = lastVel != null ? Math.abs(lastVel.getY()) : 0;
        boolean expectedMotion = d.getStillTicks() >= 2 && d.getStillTicks() <= 12 && (lastH > 0.28 || lastV > 0.28);

        boolean realStop = d.getGroundStreak() > 0 || d.getStableTicks() < 8 || p.isSprinting() || p.isSneaking() || hz > 0.015 || Math.abs(dir.getY()) > 0.015 || d.getPrevHorizontal() > 0.05 || AttackWindowListener.wasHit(p);

        boolean ignoredVelocity = d.hasRecentTeleport() && expectedMotion && dir.length() < 0.001 && d.getStableTicks() > 8;

        if (ignoredVelocity && !realStop) {
            d.addViolation("Anchor", 0.75);
            if (d.getViolation("Anchor") > 7.0) {
                plugin.handleFlag(p, "Anchor", "Velocity ignored", e);
                d.setViolation("Anchor", 3.0);
            }
        } else {
            d.decayViolation("Anchor", realStop ? 0.9 : 0.5);
        }

        // Standing exactly on a block center is a sign of position snapping
        if (hz < 0.001 && !p.isSneaking() && !d.violationLevels() && d.getStableTicks() > 3) {
            // Java's % keeps the sign of the dividend, so negative coordinates give a negative
            // remainder. Adding 1.0 maps it into [0, 1); for example x = -2.5 gives -0.5, then
            // 0.5.
            double x = e.getTo().getX() % 1.0;
            double z = e.getTo().getZ() % 1.0;
            double ax = Math.abs(x < 0 ? x + 1.0 : x);
            double az = Math.abs(z < 0 ? z + 1.0 : z);
            // The 1e-9 tolerance means only an exact block center matches, not a near one.
            boolean centerSnap = Math.abs(ax - 0.5) < 1e-9 && Math.abs(az - 0.5) < 1e-9;
            if (centerSnap) {
                d.addViolation("Anchor", 1.0);
                if (d.getViolation("Anchor") > 6.0) {
                    plugin.handleFlag(p, "Anchor", "Center-snap detected", e);
                    // Holding the level at the 6.0 threshold means every further center-snap hit
                    // flags again.
                    d.setViolation("Anchor", 6.0);
                }
            } else {
                d.decayViolation("Anchor", 0.2);
            }
        } else {
            d.decayViolation("Anchor", 0.1);
        }

        double prevHoriz = d.getPrevHorizontal();
        if (prevHoriz > 0.2 && hz < 0.0001 && !p.isSneaking() && !d.violationLevels() && d.getStableTicks() > 5) {
            Vector eyeDir = p.getLocation().getDirection().setY(0);
            // A look direction straight up or down has almost no horizontal part. Skipping it
            // avoids normalizing a near-zero vector.
            if (eyeDir.lengthSquared() > 0.01) {
                eyeDir.normalize();
                boolean edgeAhead = !hasSolidBelow(e.getTo().clone().add(eyeDir.multiply(0.4)));
                boolean safe = isNearSpecialBlock(e.getTo());
                if (edgeAhead && !safe) {
                    d.addViolation("Anchor", 0.8);
                    if (d.getViolation("Anchor") > 5.0) {
                        plugin.handleFlag(p, "Anchor", "Instant stop at edge", e);
                        d.setViolation("Anchor", 5.0);
                    }
                } else {
                    d.decayViolation("Anchor", 0.3);
                }
            }
        }
    }

    /**
     * The check runs only with sneaking off, no ground streak, and at least 1400 ms since ground.
     * It also waits 1000 ms after any push.
     */
    private void checkSafeWalk(Player p, PlayerData d, Vector dir, Location to, PlayerMoveEvent e) {
        if (p.isSneaking() || d.getGroundStreak() > 0 || d.hasRecentTeleport() || d.isTeleporting() || d.violationLevels() || d.isExemptFromMovement()) return;
        if (System.currentTimeMillis() - d.getLastGroundTime() < 1400) return;
        if (System.currentTimeMillis() - Math.max(d.getLastPushTime(), d.getLastImpulseTime()) < 1000) return;

        double hz = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
        if (hz < 0.08) {
            d.decayViolation("SafeWalk", 0.2);
            return;
        }

        Vector eyeDir = p.getLocation().getDirection().setY(0).normalize();
        // The probe looks 0.35 blocks ahead; it counts as an edge when there is solid below the
        // destination but not below the probe.
        Location probe = to.clone().add(eyeDir.multiply(0.35));
        boolean nearVoid = !hasSolidBelow(probe) && hasSolidBelow(to);
        if (!nearVoid) {
            d.decayViolation("SafeWalk", 0.1);
            return;
        }

        // With a movement speed of 0.1 and ping 100, max is 0.235 + 0.12 + 0.02 = 0.375. The ping
        // part caps at 0.05, reached at ping 250.
        double max = getMovementSpeed(p) * 2.35 + 0.12 + Math.min(0.05, d.getPingEstimate() * 0.0002);
        boolean fast = hz > max;
        if (fast) {
            d.addViolation("SafeWalk", 0.55 + Math.max(0, hz - max) * 2.0);
            if (d.getViolation("SafeWalk") > 16.0) {
                plugin.handleFlag(p, "SafeWalk", String.format("edge-speed (h=%.3f max=%.3f)", hz, max), e);
                d.setViolation("SafeWalk", 5.0);
            }
        } else {
            d.decayViolation("SafeWalk", 0.45);
        }
    }

    private void checkBadPackets(Player p, PlayerData d, Location to, Location from, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "badpackets")) return;
        // Both BadPackets levels are reset while riding.
        if (p.isInsideVehicle() || p.getVehicle() != null) {
            d.setViolation("BadPackets", 0);
            d.setViolation("BadPackets (B)", 0);
            return;
        }

        float pitch = to.getPitch();
        float yaw = to.getYaw();

        // These checks run in order and each returns after a hit, so one move adds at most one
        // weight. The decay at the end runs only when no branch matched.
        if (Float.isNaN(pitch) || Float.isInfinite(pitch) || pitch > 90.1f || pitch < -90.1f) {
            // A single 10.0 hit does not pass the strict > 10.0 test from zero. The second hit
            // reaches 20 and flags, then the level resets to 5, so every later hit (15) flags at
            // once.
            d.addViolation("BadPackets", 10.0);
            if (d.getViolation("BadPackets") > 10.0) {
                plugin.handleFlag(p, "BadPackets", String.format("invalid-pitch (%.2f)", pitch), e);
                d.setViolation("BadPackets", 5.0);
            }
            return;
        }

        if (Double.isNaN(to.getX()) || Double.isNaN(to.getY()) || Double.isNaN(to.getZ()) ||
            Double.isInfinite(to.getX()) || Double.isInfinite(to.getY()) || Double.isInfinite(to.getZ())) {
            d.addViolation("BadPackets", 10.0);
            if (d.getViolation("BadPackets") > 10.0) {
                plugin.handleFlag(p, "BadPackets", "nan-position", e);
                d.setViolation("BadPackets", 5.0);
            }
            return;
        }

        // Coordinates beyond the world border limits
        if (Math.abs(to.getX()) > 29999999 || Math.abs(to.getZ()) > 29999999 || Math.abs(to.getY()) > 2147483647) {
            d.addViolation("BadPackets", 25.0);
            e.setCancelled(true);
            if (d.getViolation("BadPackets") > 10.0) {
                plugin.handleFlag(p, "BadPackets", String.format("world-border (x=%.0f y=%.0f z=%.0f)", to.getX(), to.getY(), to.getZ()), e);
                d.setViolation("BadPackets", 5.0);
            }
            return;
        }

        if (Float.isNaN(yaw) || Float.isInfinite(yaw)) {
            d.addViolation("BadPackets", 5.0);
            if (d.getViolation("BadPackets") > 10.0) {
                plugin.handleFlag(p, "BadPackets", "nan-rotation", e);
                d.setViolation("BadPackets", 5.0);
            }
            return;
        }

        // The displacement test is skipped during or just after a teleport.
        if (!d.isTeleporting() && !d.hasRecentTeleport()) {
            double distSq = from.distanceSquared(to);
            // 100.0 is 10 blocks squared, so this tests a jump of more than 10 blocks in one move.
            if (distSq > 100.0) {
                d.addViolation("BadPackets", 5.0);
                if (d.getViolation("BadPackets") > 10.0) {
                    plugin.handleFlag(p, "BadPackets", String.format("large-disp (%.1f blocks)", Math.sqrt(distSq)), e);
                    d.setViolation("BadPackets", 5.0);
                }
                return;
            }
        }
        d.decayViolation("BadPackets", 0.5);
    }
}
