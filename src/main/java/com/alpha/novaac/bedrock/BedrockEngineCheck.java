/*
 * Runs Bedrock-only movement and combat checks from Bukkit move and attack events, each feeding a
 * named violation buffer in PlayerData that rises on a breach, decays otherwise, alerts past a
 * threshold and is then reset to a lower value. A move event passes through the speed, jump, fall,
 * fly, no-slow and step checks in that order, and an attack event goes to the reach check. Most
 * movement checks share the shouldSkipMovement exemptions, and several loosen or skip their limit
 * using the protocol profile and the player's Bedrock session (teleport, combat and item-use
 * grace, movement jitter). Reach rewinds the victim's position history by the transaction ping,
 * samples five 50 ms steps around that point, and combines a box-distance estimate with a raycast
 * sample.
 */
package com.alpha.novaac.bedrock;

import com.alpha.novaac.BaseCheck;
import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.core.BedrockCompatibility;
import com.alpha.novaac.core.ProtocolVersionAdapter;

import java.util.Deque;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class BedrockEngineCheck implements BaseCheck, Listener {

    /**
     * Source of per-player data, alerts, protocol profiles, Bedrock sessions and rollback; every
     * check reaches shared state through it.
     */
    private final Main plugin;

    public BedrockEngineCheck(Main plugin) {
        this.plugin = plugin;
    }

    private void emitAlert(Player player, String checkName, String debug) {
        // Every alert from this class goes through here, always with null as the final argument.
        plugin.sendAlert(player, checkName, debug, null);
    }

    @Override
    public String getCheckName() {
        return "BedrockEngine";
    }

    @Override
    public String getCategory() {
        return "bedrock";
    }

    /**
     * MONITOR priority with ignoreCancelled means the move is judged as the other listeners left
     * it, and cancelled moves are never checked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        if (!BedrockCompatibility.isBedrockPlayer(player, data)) {
            return;
        }
        handleCheck(player, data, event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // Only player damagers are checked, so hits whose damager is a projectile or another
        // entity are ignored.
        if (!(damager instanceof Player)) {
            return;
        }
        Player player = (Player) damager;
        PlayerData data = plugin.getData(player);
        if (!BedrockCompatibility.isBedrockPlayer(player, data)) {
            return;
        }
        handleCheck(player, data, event);
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        // handleCheck is public, so it repeats the null-data and Bedrock guard that both listeners
        // already apply.
        if (data == null || !BedrockCompatibility.isBedrockPlayer(player, data)) return;
        if (event instanceof PlayerMoveEvent) {
            // Each movement check keeps its own buffer and returns on its own, so one check
            // exiting early does not stop the ones after it.
            handleBedrockMovement(player, data, (PlayerMoveEvent) event);
            handleBedrockJump(player, data, (PlayerMoveEvent) event);
            handleBedrockFall(player, data, (PlayerMoveEvent) event);
            handleBedrockFly(player, data, (PlayerMoveEvent) event);
            handleBedrockNoSlow(player, data, (PlayerMoveEvent) event);
            handleBedrockStep(player, data, (PlayerMoveEvent) event);
        } else if (event instanceof EntityDamageByEntityEvent) {
            handleBedrockReach(player, data, (EntityDamageByEntityEvent) event);
        }
    }

    private void handleBedrockMovement(Player player, PlayerData data, PlayerMoveEvent event) {
        if (shouldSkipMovement(player, data)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        Vector diff = to.toVector().subtract(from.toVector());
        // Only horizontal distance is judged here; vertical motion is left to the jump, fall and
        // fly checks.
        double horizontalDist = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());

        // A missing adapter yields a null profile, which simply skips the tolerance multiplier
        // below.
        ProtocolVersionAdapter.ProtocolProfile protocolProfile = plugin.getProtocolVersionAdapter() == null ? null : plugin.getProtocolVersionAdapter().getProfile(player, data);
        // Bedrock movement tolerance profile.
        double maxSpeed = data.isServerOnGround() ? 0.65 : 0.75;
        // Added before the potion and ice bonuses, so the profile multiplier further down scales
        // this bonus too.
        maxSpeed += BedrockCompatibility.collisionMovementBonus(from, to);

        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) {
            // Speed II has amplifier 1, so it adds (1 + 1) * 0.07 = 0.14.
            maxSpeed += ((speed.getAmplifier() + 1) * 0.07);
        }

        Material belowType = from.clone().add(0, -1, 0).getBlock().getType();
        // Any material whose name contains ICE beneath the starting position adds 0.3.
        if (belowType.name().contains("ICE")) maxSpeed += 0.3;
        if (protocolProfile != null) {
            // The profile's movementTolerance scales the whole sum so far, capped at 1.4; a
            // tolerance below 1 tightens the limit instead.
            maxSpeed *= Math.min(1.4, protocolProfile.movementTolerance);
        }
        BedrockSessionTracker.Session bedrockSession = plugin.getBedrockSessionTracker() == null ? null : plugin.getBedrockSessionTracker().get(player);
        if (bedrockSession != null) {
            // Jitter adds jitter / 700, so 35 gives 0.05, and the bonus stops growing at 0.08 once
            // jitter reaches 56.
            maxSpeed += Math.min(0.08, bedrockSession.getMoveJitter() / 700.0);
            // During teleport or combat grace the move is not judged and the buffer decays at 0.4,
            // twice the normal 0.2.
            if (bedrockSession.isTeleportGrace(System.currentTimeMillis()) || bedrockSession.isCombatGrace(System.currentTimeMillis())) {
                data.decrementBuffer("BedrockSpeed", 0.4);
                return;
            }
        }

        // Liquid is detected by block name at either end of the move, so any material whose name
        // contains WATER or LAVA counts.
        boolean inWater = from.getBlock().getType().name().contains("WATER") || to.getBlock().getType().name().contains("WATER");
        boolean inLava = from.getBlock().getType().name().contains("LAVA") || to.getBlock().getType().name().contains("LAVA");

        // Water and lava replace the limit rather than add to it, discarding the ground, ice,
        // potion, profile and jitter bonuses built above.
        if (inWater) {
            int ds = 0;
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta()) {
                try {
                    // Any error reading the level leaves ds at 0, which is treated as no Depth
                    // Strider.
                    ds = boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
                } catch (Throwable ignored) {}
            }
            double speedFactor = 0.0;
            if (ds > 0) {
                // Each level adds a third, so Depth Strider III gives about 1.0, baseWater 0.11, a
                // limit of 0.19, and 0.26 while sprinting or swimming.
                speedFactor = 0.33333334 + (0.33333334 * (ds - 1));
            }
            if (!player.isOnGround() && player.isSwimming()) {
                speedFactor *= 0.5;
            }
            double baseWater = 0.02 + speedFactor * 0.09;
            maxSpeed = baseWater + 0.08;
            if (player.isSprinting() || player.isSwimming()) {
                maxSpeed += 0.07;
            }
        } else if (inLava) {
            maxSpeed = 0.064;
        }

        if (player.isRiptiding()) {
            // Trident riptide allowance.
            double riptideBonus = player.isOnGround() ? 0.08 : 0.008;
            maxSpeed = maxSpeed + 1.8 + riptideBonus;
        }
        if (player.isGliding()) {
            // Elytra/gliding allowance.
            maxSpeed = 1.9;
            Vector dir = player.getLocation().getDirection();
            double dirLen = Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ());
            if (dirLen > 0) maxSpeed += dirLen * 0.4;
        }

        if (belowType.name().contains("SOUL_SAND")) {
            int ss = 0;
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta()) {
                try { ss = boots.getEnchantmentLevel(Enchantment.SOUL_SPEED); } catch (Throwable ignored) {}
            }
            // Without Soul Speed a 0.65 limit drops to 0.65 * 0.45 + 0.05 = 0.3425; Soul Speed III
            // instead adds 0.36.
            if (ss == 0) {
                maxSpeed = maxSpeed * 0.45 + 0.05;
            } else {
                maxSpeed += ss * 0.12;
            }
        }

        // Extra allowance when a solid block is close around the player.
        boolean nearBouncySolid = false;
        // Samples a 3x3 grid of points 0.3 blocks apart, half a block above the start position; a
        // solid block at any of them grants the 0.1 bonus.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (from.clone().add(x * 0.3, 0.5, z * 0.3).getBlock().getType().isSolid()) {
                    nearBouncySolid = true;
                    break;
                }
            }
        }
        if (nearBouncySolid) {
            maxSpeed += 0.1;
        }

        if (horizontalDist > maxSpeed) {
            // The excess plus 1.0 is added, so h = 0.9 against a 0.65 limit adds 1.25.
            data.incrementBuffer("BedrockSpeed", horizontalDist - maxSpeed + 1.0);
            if (data.getBuffer("BedrockSpeed") > 8.0) {
                emitAlert(player, "BedrockSpeed", String.format("h=%.3f max=%.3f", horizontalDist, maxSpeed));
                // Resetting to 3.0 rather than 0 lets a sustained breach alert again after fewer
                // moves.
                data.setBuffer("BedrockSpeed", 3.0);
                // Rollback is applied only at alert time and only when a rollback manager exists.
                if (plugin.getRollbackManager() != null) plugin.getRollbackManager().applyMovementRollback(player, data, event);
            }
        } else {
            data.decrementBuffer("BedrockSpeed", 0.2);
        }
    }

    private void handleBedrockReach(Player attacker, PlayerData data, EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        // Only player victims are checked, because the rewind below needs the victim's own
        // PlayerData position history.
        if (!(victim instanceof Player)) return;
        Player target = (Player) victim;
        if (attacker.getGameMode() == GameMode.CREATIVE) return;
        // Refers to the same entity as victim and target.
        Entity damaged = event.getEntity();
        PlayerData targetData = plugin.getData(target);
        if (targetData == null) return;

        // FOV check against the direction to the target
        Location eyeLoc = attacker.getEyeLocation();
        Vector targetDir = damaged.getLocation().toVector().subtract(eyeLoc.toVector());
        // atan2(-x, z) follows the Bukkit yaw convention where 0 faces +Z; a target due +X gives
        // -90.
        double yawToTarget = Math.toDegrees(Math.atan2(-targetDir.getX(), targetDir.getZ()));
        // The attacker's yaw can lie outside -180..180, so the gap is reduced modulo 360 and
        // folded to 0..180; yaw 170 against -170 gives 340, folded to 20.
        double yawDiff = Math.abs(attacker.getLocation().getYaw() - yawToTarget) % 360.0;
        if (yawDiff > 180.0) yawDiff = 360.0 - yawDiff;
        // A hit more than 110 degrees off the view direction is cancelled and alerted at once,
        // with no buffer.
        if (yawDiff > 110.0) {
            event.setCancelled(true);
            emitAlert(attacker, "BedrockReach", String.format("FOV limit exceeded %.2f", yawDiff));
            return;
        }

        ProtocolVersionAdapter.ProtocolProfile protocolProfile = plugin.getProtocolVersionAdapter() == null ? null : plugin.getProtocolVersionAdapter().getProfile(attacker, data);
        // Bedrock reach tolerance profile using measured transaction RTT.
        int ping = data.getTransactionPing();
        double jitter = data.getPingVariance();
        // Base reach 4.5 grows by 0.003 per ms of ping, so 100 ms gives 4.8.
        double maxLimit = 4.5 + (ping * 0.003);
        if (protocolProfile != null) {
            maxLimit += protocolProfile.reachBonus;
        }
        if (attacker.isSprinting() || data.getLastHorizontalDistance() > 0.22) {
            maxLimit += 0.4;
        }
        BedrockSessionTracker.Session bedrockSession = plugin.getBedrockSessionTracker() == null ? null : plugin.getBedrockSessionTracker().get(attacker);
        if (bedrockSession != null) {
            // Teleport grace ends the check before either distance is computed and decays only the
            // reach buffer; the FOV check above still applies.
            if (bedrockSession.isTeleportGrace(System.currentTimeMillis())) {
                data.decrementBuffer("BedrockReach", 0.4);
                return;
            }
            // The history bonus is asked for this particular victim at the current time.
            maxLimit += bedrockSession.getReachHistoryBonus(damaged, System.currentTimeMillis());
        }

        double historicalReach = calculateCompensatedReach(attacker, damaged, targetData, ping, jitter);
        // A missing rewind result or one above 10 ends the hit without touching either buffer.
        if (historicalReach == Double.MAX_VALUE || historicalReach > 10.0) return;
        BedrockCombatResult bestCombatSample = calculateOomphStyleBedrockCombat(attacker, damaged, targetData, ping, jitter);
        if (bestCombatSample.valid()) {
            // Taking the smaller value means the raycast sample can only lower the reach estimate,
            // never raise it.
            historicalReach = Math.min(historicalReach, bestCombatSample.bestDistance);
        }
        // The hitbox buffer grows only when no clear ray hit the sampled box, the best distance is
        // over the limit, and neither player is near Bedrock collision.
        if (bestCombatSample.valid() && !bestCombatSample.raycastHit
            && bestCombatSample.bestDistance > maxLimit
            && (!BedrockCompatibility.isNearBedrockCollision(attacker.getLocation()) && !BedrockCompatibility.isNearBedrockCollision(damaged.getLocation()))) {
            // Excess is capped at 1.2, so each hit adds 0.9 to 2.1; a 5.5 distance against 4.8
            // adds 1.6.
            data.incrementBuffer("BedrockHitbox", 0.9 + Math.min(1.2, bestCombatSample.bestDistance - maxLimit));
            if (data.getBuffer("BedrockHitbox") > 8.0) {
                emitAlert(attacker, "BedrockHitbox", String.format("raw=%.2f max=%.2f", bestCombatSample.bestDistance, maxLimit));
                data.setBuffer("BedrockHitbox", 3.0);
            }
        } else {
            data.decrementBuffer("BedrockHitbox", 0.15);
        }

        if (historicalReach > maxLimit) {
            // Reach 5.2 against a 4.8 limit adds 1.4; the event is cancelled only on the hit that
            // crosses the 15.0 threshold.
            data.incrementBuffer("BedrockReach", historicalReach - maxLimit + 1.0);
            if (data.getBuffer("BedrockReach") > 15.0) {
                emitAlert(attacker, "BedrockReach", String.format("reach=%.2f max=%.2f", historicalReach, maxLimit));
                data.setBuffer("BedrockReach", 4.0);
                event.setCancelled(true);
            }
        } else {
            data.decrementBuffer("BedrockReach", 0.25);
        }
    }

    private void handleBedrockJump(Player player, PlayerData data, PlayerMoveEvent event) {
        if (shouldSkipMovement(player, data)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        // Only rising moves are judged; level or falling moves return without decaying the buffer.
        if (to.getY() <= from.getY()) return;

        double upward = to.getY() - from.getY();
        double max = 0.65;

        PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jump != null) {
            // Jump Boost II (amplifier 1) raises the 0.65 limit to 0.95.
            max += (jump.getAmplifier() + 1) * 0.15;
        }

        if (BedrockCompatibility.isNearBedrockCollision(to)) {
            max += 0.2;
        }

        if (upward > max) {
            // The weight is a fixed 1.5 regardless of how far the rise exceeds the limit.
            data.incrementBuffer("BedrockJump", 1.5);
            if (data.getBuffer("BedrockJump") > 5.0) {
                emitAlert(player, "BedrockJump", String.format("jump=%.3f max=%.3f", upward, max));
                data.setBuffer("BedrockJump", 2.0);
            }
        } else {
            data.decrementBuffer("BedrockJump", 0.1);
        }
    }

    private void handleBedrockFall(Player player, PlayerData data, PlayerMoveEvent event) {
        if (shouldSkipMovement(player, data)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        // Only descending moves are judged, with a per-move drop limit of 4.2, raised to 5.2 near
        // Bedrock collision.
        if (to.getY() >= from.getY()) return;

        double fall = from.getY() - to.getY();
        double maxFall = 4.2;

        if (BedrockCompatibility.isNearBedrockCollision(to)) {
            maxFall = 5.2;
        }

        if (fall > maxFall) {
            data.incrementBuffer("BedrockFall", 1.0);
            if (data.getBuffer("BedrockFall") > 4.0) {
                emitAlert(player, "BedrockFall", String.format("fall=%.3f max=%.3f", fall, maxFall));
                data.setBuffer("BedrockFall", 2.0);
            }
        } else {
            data.decrementBuffer("BedrockFall", 0.1);
        }
    }

    private void handleBedrockFly(Player player, PlayerData data, PlayerMoveEvent event) {
        if (shouldSkipMovement(player, data)) {
            return;
        }
        // Swimming or ending in cobweb returns before any buffer change, as does levitation below.
        if (player.isSwimming() || event.getTo().getBlock().getType() == Material.COBWEB) return;
        
        // Bedrock levitation checks
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // Ground on this or the previous tick decays the buffer by 0.5 and skips the air-time
        // test.
        if (data.isServerOnGround() || data.wasOnGround()) {
            data.decrementBuffer("BedrockFly", 0.5);
            return;
        }

        int airTicks = data.getAirTicks();
        Vector diff = event.getTo().toVector().subtract(event.getFrom().toVector());
        BedrockSessionTracker.Session bedrockSession = plugin.getBedrockSessionTracker() == null ? null : plugin.getBedrockSessionTracker().get(player);
        if (bedrockSession != null && bedrockSession.isTeleportGrace(System.currentTimeMillis())) {
            data.decrementBuffer("BedrockFly", 0.3);
            return;
        }

        // Allows 20 air ticks, or 30 with Jump Boost at any level.
        int maxAirTicks = 20;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) maxAirTicks += 10;
        
        // Only moves that hold height or sink by at most 0.02 count as hovering; a real descent
        // decays the buffer by 0.25 whatever the air time.
        if (diff.getY() >= -0.02) { 
            if (airTicks > maxAirTicks) {
                data.incrementBuffer("BedrockFly", 1.0);
                if (data.getBuffer("BedrockFly") > 6.0) {
                    emitAlert(player, "BedrockFly", String.format("airTicks=%d y=%.3f", airTicks, diff.getY()));
                    data.setBuffer("BedrockFly", 3.0);
                    if (plugin.getRollbackManager() != null) plugin.getRollbackManager().applyMovementRollback(player, data, event);
                }
            } else {
                data.decrementBuffer("BedrockFly", 0.1);
            }
        } else {
            data.decrementBuffer("BedrockFly", 0.25);
        }
    }

    /**
     * Does not use shouldSkipMovement, so creative, teleports and climbing are still judged here.
     * Only flight, vehicles and velocity are excused, in the conditions below.
     */
    private void handleBedrockNoSlow(Player player, PlayerData data, PlayerMoveEvent event) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean isBlocking = player.isBlocking();
        boolean isSneaking = player.isSneaking();
        // An edible item in the main hand counts as eating only while the hand is raised.
        boolean isEating = hand != null && hand.getType().isEdible() && player.isHandRaised();

        // The check applies only while blocking, sneaking or eating; otherwise the buffer is left
        // unchanged.
        if (!isBlocking && !isSneaking && !isEating) return;
        if (player.isInsideVehicle() || data.isVelocityExempt()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        Vector diff = to.toVector().subtract(from.toVector());
        double horizontalDist = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());

        double maxSpeed = 0.25; 
        // A use item recognised by isSlowingUseItem raises the base to 0.29, and recent use adds
        // 0.04 more.
        if (BedrockCompatibility.isSlowingUseItem(hand)) maxSpeed = 0.29;
        BedrockSessionTracker.Session bedrockSession = plugin.getBedrockSessionTracker() == null ? null : plugin.getBedrockSessionTracker().get(player);
        if (bedrockSession != null) {
            if (bedrockSession.isRecentlyUsing(System.currentTimeMillis())) maxSpeed += 0.04;
            // An open inventory skips the check and decays the buffer by 0.3.
            if (bedrockSession.isInventoryOpen()) {
                data.decrementBuffer("BedrockNoSlow", 0.3);
                return;
            }
        }

        // The multipliers compound, so blocking while sneaking from 0.25 gives 0.25 * 0.6 * 0.3 =
        // 0.045.
        if (isBlocking) maxSpeed *= 0.6; 
        if (isSneaking) maxSpeed *= 0.3; 

        // Flying moves never add to the buffer and decay it instead.
        if (horizontalDist > maxSpeed && !player.isFlying()) {
            data.incrementBuffer("BedrockNoSlow", 1.5);
            if (data.getBuffer("BedrockNoSlow") > 4.0) {
                emitAlert(player, "BedrockNoSlow", String.format("speed=%.3f max=%.3f", horizontalDist, maxSpeed));
                data.setBuffer("BedrockNoSlow", 2.0);
            }
        } else {
            data.decrementBuffer("BedrockNoSlow", 0.1);
        }
    }

    private void handleBedrockStep(Player player, PlayerData data, PlayerMoveEvent event) {
        if (shouldSkipMovement(player, data)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        // Needs at least one ground tick and a rising move; anything else returns without a buffer
        // change.
        if (data.getGroundTicks() <= 0 || to.getY() <= from.getY()) {
            return;
        }
        double step = to.getY() - from.getY();
        double maxStep = 0.6;
        if (BedrockCompatibility.isNearBedrockCollision(to)) {
            // Near Bedrock collision the limit becomes 0.78.
            maxStep += 0.18;
        }
        if (step <= maxStep) {
            data.decrementBuffer("BedrockStep", 0.1);
            return;
        }
        Block above = to.clone().add(0, 1, 0).getBlock();
        Block front = to.getBlock();
        // A rise that ends with a solid block at feet or head level is excused, and the buffer
        // decays by 0.2.
        if (above.getType().isSolid() || front.getType().isSolid()) {
            data.decrementBuffer("BedrockStep", 0.2);
            return;
        }
        // Each excused-free breach adds 2.0, so the 4.0 threshold is passed on the third unless
        // decay intervenes.
        data.incrementBuffer("BedrockStep", 2.0);
        if (data.getBuffer("BedrockStep") > 4.0) {
            emitAlert(player, "BedrockStep", String.format("step=%.3f max=%.3f", step, maxStep));
            data.setBuffer("BedrockStep", 2.0);
        }
    }

    private boolean isClimbable(Block b) {
        if (b == null) return false;
        Material type = b.getType();
        // Only ladders, vines and scaffolding count as climbable; a null block is not.
        return type == Material.LADDER || type == Material.VINE || type == Material.SCAFFOLDING;
    }

    /**
     * Shared exemption for every movement check except no-slow: creative or spectator, flight or
     * allowed flight, vehicles, velocity or teleport exemption, and cobweb or a climbable block at
     * the player's feet or one block above.
     */
    private boolean shouldSkipMovement(Player player, PlayerData data) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (player.isFlying() || player.isInsideVehicle() || player.getAllowFlight()) return true;
        if (data.isVelocityExempt() || data.isTeleportExempt()) return true;

        Location loc = player.getLocation();
        if (loc.getBlock().getType() == Material.COBWEB || loc.clone().add(0, 1, 0).getBlock().getType() == Material.COBWEB) return true;
        if (isClimbable(loc.getBlock()) || isClimbable(loc.clone().add(0, 1, 0).getBlock())) return true;

        return false;
    }

    private double calculateCompensatedReach(Player player, Entity entity, PlayerData targetData, int ping, double jitterMs) {
        Deque<PlayerData.PastPosition> entityHistory = targetData.getPositionHistory();
        // Fewer than two history entries cannot bracket a sample, so Double.MAX_VALUE signals no
        // result.
        if (entityHistory.size() < 2) return Double.MAX_VALUE;

        Location eyeLoc = player.getEyeLocation();
        double minDistance = Double.MAX_VALUE;
        long nowMs = System.currentTimeMillis();
        long rewindMs = nowMs - ping;

        // Samples five times around the rewound moment, from 100 ms before to 100 ms after, and
        // keeps the nearest.
        for (int offset = -2; offset <= 2; offset++) {
            long sampleTimeMs = rewindMs + (offset * 50L);
            PlayerData.PastPosition nextState = null;
            PlayerData.PastPosition prevState = null;

            for (PlayerData.PastPosition state : entityHistory) {
                // tick * 50 is compared with millisecond wall-clock times, so ticks must count 50
                // ms units on that clock; the first entry at or before the sample is nextState and
                // the entry seen just before it is prevState.
                if (state.tick * 50L <= sampleTimeMs) {
                    nextState = state;
                    break;
                }
                prevState = state;
            }

            // A sample older than every entry, or at or after the first entry, has no bracketing
            // pair and is skipped.
            if (nextState == null || prevState == null) continue;

            // The fraction of 50 ms past nextState, unclamped here; a sample 30 ms after nextState
            // gives 0.6.
            double interp = (sampleTimeMs - (nextState.tick * 50L)) / 50.0;
            Location reconstructedLoc = PlayerData.PastPosition.getInterpolated(nextState, prevState, interp);

            // The box uses the entity's current size, taking half its X width for both X and Z,
            // then grows by 0.4 on every side.
            BoundingBox origBox = entity.getBoundingBox();
            double width = origBox.getWidthX() / 2.0;
            double height = origBox.getHeight();
            BoundingBox interpolatedBox = new BoundingBox(
                reconstructedLoc.getX() - width, reconstructedLoc.getY(), reconstructedLoc.getZ() - width,
                reconstructedLoc.getX() + width, reconstructedLoc.getY() + height, reconstructedLoc.getZ() + width
            ).expand(0.4);

            // Per-axis gap from the eye to the box, zero on an axis where the eye lies within the
            // box's span; an eye at x 0 against minX 3 gives dx 3.
            double dx = Math.max(Math.max(interpolatedBox.getMinX() - eyeLoc.getX(), 0), eyeLoc.getX() - interpolatedBox.getMaxX());
            double dy = Math.max(Math.max(interpolatedBox.getMinY() - eyeLoc.getY(), 0), eyeLoc.getY() - interpolatedBox.getMaxY());
            double dz = Math.max(Math.max(interpolatedBox.getMinZ() - eyeLoc.getZ(), 0), eyeLoc.getZ() - interpolatedBox.getMaxZ());
            
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < minDistance) {
                minDistance = distance;
            }
        }

        // Stays Double.MAX_VALUE when no sample was bracketed, which the caller treats as no
        // result.
        return minDistance;
    }

    private BedrockCombatResult calculateOomphStyleBedrockCombat(Player player, Entity entity, PlayerData targetData, int ping, double jitterMs) {
        Deque<PlayerData.PastPosition> entityHistory = targetData.getPositionHistory();
        if (entityHistory.size() < 2) return BedrockCombatResult.invalid();
        Location eyeLoc = player.getEyeLocation();
        Vector rayDir = eyeLoc.getDirection().normalize();
        long rewindMs = System.currentTimeMillis() - ping;
        // The box is expanded by an amount hitboxExpansion derives from the attacker, ping and
        // jitter.
        double raySize = BedrockCompatibility.hitboxExpansion(player, ping, jitterMs);
        double bestDistance = Double.MAX_VALUE;
        boolean bestRaycastHit = false;
        for (int offset = -2; offset <= 2; offset++) {
            long sampleTimeMs = rewindMs + (offset * 50L);
            Location interpolatedEntity = interpolatePosition(entityHistory, sampleTimeMs);
            if (interpolatedEntity == null) continue;
            BoundingBox sampledBox = buildSampledBox(entity, interpolatedEntity).expand(raySize);
            // Casts the view ray up to 7 blocks against each sampled box.
            RayTraceResult trace = sampledBox.rayTrace(eyeLoc.toVector(), rayDir, 7.0);
            if (trace != null) {
                double hitDistance = trace.getHitPosition().distance(eyeLoc.toVector());
                // A box hit counts only if no blocking block lies between the eye and the hit
                // point.
                if (hasClearBedrockCombatRay(eyeLoc, trace.getHitPosition().toLocation(player.getWorld()))) {
                    bestRaycastHit = true;
                    bestDistance = Math.min(bestDistance, hitDistance);
                }
            }
            // A ray hit on the box surface is never nearer than the box's closest point, so
            // bestDistance ends as the box distance and the ray mainly sets raycastHit.
            bestDistance = Math.min(bestDistance, closestDistanceToBox(eyeLoc, sampledBox));
        }
        // Invalid only when no sample could be interpolated.
        if (bestDistance == Double.MAX_VALUE) return BedrockCombatResult.invalid();
        return new BedrockCombatResult(bestDistance, bestRaycastHit);
    }

    private Location interpolatePosition(Deque<PlayerData.PastPosition> entityHistory, long sampleTimeMs) {
        PlayerData.PastPosition nextState = null;
        PlayerData.PastPosition prevState = null;
        for (PlayerData.PastPosition state : entityHistory) {
            if (state.tick * 50L <= sampleTimeMs) {
                nextState = state;
                break;
            }
            prevState = state;
        }
        if (nextState == null || prevState == null) return null;
        // Uses the same bracketing as the rewind above, but clamps the fraction to 0..1 so the
        // result stays between the two entries.
        double interp = Math.max(0.0, Math.min(1.0, (sampleTimeMs - (nextState.tick * 50L)) / 50.0));
        return PlayerData.PastPosition.getInterpolated(nextState, prevState, interp);
    }

    /**
     * Keeps X and Z half widths separate and adds no margin; the caller expands the box.
     */
    private BoundingBox buildSampledBox(Entity entity, Location sampledLocation) {
        BoundingBox origBox = entity.getBoundingBox();
        double width = origBox.getWidthX() / 2.0;
        double depth = origBox.getWidthZ() / 2.0;
        double height = origBox.getHeight();
        return new BoundingBox(
            sampledLocation.getX() - width, sampledLocation.getY(), sampledLocation.getZ() - depth,
            sampledLocation.getX() + width, sampledLocation.getY() + height, sampledLocation.getZ() + depth
        );
    }

    /**
     * Returns 0 when the eye is inside the box, otherwise the straight-line distance to its
     * nearest point.
     */
    private double closestDistanceToBox(Location eyeLoc, BoundingBox box) {
        double dx = Math.max(Math.max(box.getMinX() - eyeLoc.getX(), 0), eyeLoc.getX() - box.getMaxX());
        double dy = Math.max(Math.max(box.getMinY() - eyeLoc.getY(), 0), eyeLoc.getY() - box.getMaxY());
        double dz = Math.max(Math.max(box.getMinZ() - eyeLoc.getZ(), 0), eyeLoc.getZ() - box.getMaxZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private boolean hasClearBedrockCombatRay(Location eyeLoc, Location hitLoc) {
        Vector delta = hitLoc.toVector().subtract(eyeLoc.toVector());
        double distance = delta.length();
        // A hit point at the eye counts as clear without tracing.
        if (distance <= 0.001) return true;
        // Fluids are never hit, and the final true ignores passable blocks.
        RayTraceResult blockTrace = eyeLoc.getWorld().rayTraceBlocks(eyeLoc, delta.normalize(), distance, FluidCollisionMode.NEVER, true);
        if (blockTrace == null || blockTrace.getHitBlock() == null) return true;
        Material hitType = blockTrace.getHitBlock().getType();
        // Air, transparent blocks, cobweb and any material named with GLASS do not block the ray.
        return hitType.isAir() || hitType.isTransparent() || hitType == Material.COBWEB || hitType.name().contains("GLASS");
    }
}
