/*
 * Watches move and melee-damage events from players that BedrockDetector accepts, and runs
 * per-move speed, jump, fall, fly, no-slow and step checks plus per-hit reach and hitbox checks
 * against them. Most move checks compute a ceiling from a base value, scale it by a tick allowance
 * taken from the time since the last velocity, and widen it with effects, blocks, ping and
 * InteractionTracker state. Each check then adds to a named violation buffer in PlayerData when
 * the ceiling is exceeded, or drains that buffer otherwise. A flag goes out through the plugin
 * only once the buffer passes that check's limit, with some checks also needing a minimum
 * overshoot, and a fixed amount is consumed afterwards. The reach and hitbox checks rewind the
 * target through its recorded position history at five 50 ms offsets and measure from the
 * attacker's eye to an expanded box.
 */
package com.alpha.novaac;

import java.util.Deque;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * BedrockEngineCheck — combined movement and combat checks for Bedrock players.
 *
 * <h3>Sub-checks</h3>
 * <ul>
 *   <li><b>Speed</b> — Horizontal displacement vs effect/environment ceiling</li>
 *   <li><b>Reach</b> — Distance from the eye to the target's rewound, expanded hitbox</li>
 *   <li><b>Hitbox</b> — Ray-trace of the look vector against the rewound, expanded hitbox</li>
 *   <li><b>Jump</b> — Upward movement ceiling with jump-boost accounting</li>
 *   <li><b>Fall</b> — Downward movement ceiling per move</li>
 *   <li><b>Fly</b> — Sustained hover/ascent in the air</li>
 *   <li><b>NoSlow</b> — Speed while using an item or blocking</li>
 *   <li><b>Step</b> — Vertical rise exceeding the step height</li>
 * </ul>
 */
public class BedrockEngineCheck extends Check implements org.bukkit.event.Listener {

    /**
     * Source of per-player data, config toggles, trackers, escalation and flag handling for every
     * check below.
     */
    private final com.alpha.novaac.Main plugin;
    /**
     * Built once per check instance in the constructor and consulted only by isExempt.
     */
    private final com.alpha.novaac.movement.MovementExemptionManager exemptionManager;

    // ── Violation thresholds ───────────────────────────────────────────────────
    private static final double SPEED_VL_LIMIT      = 14.0;
    // Base reach before hit-count, sprint and tracker allowances are added.
    private static final double BASE_REACH           = 4.5;
    /**
     * BedrockReach adds the overshoot plus 1.0 per hit, so steady 0.5-block overshoots give 1.5
     * per hit and, without draining, the eleventh hit passes 15 (16.5).
     */
    private static final double REACH_VL_LIMIT      = 15.0;
    /**
     * Each over-limit fall adds a flat 1.0, so the fifth in a row flags; after consuming 2.0 the
     * buffer sits at 3.0 and needs two more excesses to flag again.
     */
    private static final double FALL_VL_LIMIT        = 4.0;
    private static final double HITBOX_VL_LIMIT     = 8.0;
    private static final double HITBOX_PENALTY      = 3.0;
    /**
     * Jump adds between 0.70 and 1.80 per excess, so ten small overshoots or five large ones are
     * needed before this limit is passed.
     */
    private static final double JUMP_VL_LIMIT        = 9.0;
    private static final double JUMP_PENALTY        = 3.0;
    private static final double REACH_PENALTY       = 4.0;
    private static final double FALL_PENALTY         = 2.0;

    // ── Fly / NoSlow / Step thresholds ───────────────────────────────────────
    private static final double FLY_VL_LIMIT        = 6.0;
    private static final double FLY_PENALTY         = 3.0;
    /**
     * NoSlow adds 0.60 per fast move, so roughly twenty consecutive over-limit moves are needed to
     * pass 12.
     */
    private static final double NOSLOW_VL_LIMIT     = 12.0;
    private static final double NOSLOW_PENALTY      = 4.0;
    /**
     * Step adds 2.0 per excess into open space, so the third one flags.
     */
    private static final double STEP_VL_LIMIT       = 4.0;
    private static final double STEP_PENALTY        = 2.0;

    public BedrockEngineCheck(com.alpha.novaac.Main plugin) {
        this.plugin = plugin;
        this.exemptionManager = new com.alpha.novaac.movement.MovementExemptionManager(plugin);
    }

    /**
     * Every flag from this class goes through here, always with null as the final handleFlag
     * argument.
     */
    private void sendFlag(Player player, String checkName, String details) {
        plugin.handleFlag(player, checkName, details, null);
    }

    @Override
    public String getCheckName() { return "BedrockEngine"; }

    @Override
    public String getDescription() {
        return "bedrock";
    }

    // ── Events ────────────────────────────────────────────────────────────────
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(org.bukkit.event.player.PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        // runCheck repeats this detector test, so the restriction to detected players still holds
        // when runCheck is reached without this handler.
        if (!BedrockDetector.isBedrockPlayerWithData(player, data)) return;
        runCheck(player, data, event);
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        org.bukkit.entity.Entity damager = event.getDamager();
        // Only direct player damagers pass; for hits where the damager entity is not a Player,
        // nothing runs.
        if (!(damager instanceof Player player)) return;
        PlayerData data = plugin.getPlayerData(player);
        if (!BedrockDetector.isBedrockPlayerWithData(player, data)) return;
        runCheck(player, data, event);
    }

    @Override
    public void runCheck(Player player, PlayerData data, Object event) {
        // A missing PlayerData ends the check before the detector is asked.
        if (data == null) return;
        if (!BedrockDetector.isBedrockPlayerWithData(player, data)) return;

        if (event instanceof org.bukkit.event.player.PlayerMoveEvent moveEvent) {
            long now = System.currentTimeMillis();
            long lastKb = data.getLastVelocityTime();
            int ticks = 1;
            // A zero timestamp means no velocity has been recorded, so the allowance stays at 1; a
            // timestamp later than now gives a negative difference and the maximum of 3.
            if (lastKb > 0) {
                long msDiff = now - lastKb;
                // Time since the last velocity is rounded to 50 ms ticks; the allowance starts at 3
                // and drops by one per tick down to 1, so 20 ms gives 3 and 130 ms gives 1. Every
                // per-move ceiling that takes ticks scales with this value.
                long tickDiff = Math.round((double) msDiff / 50.0);
                ticks = (int) Math.max(1, Math.min(3, 3 - tickDiff));
            }

            // Each sub-check has its own toggle under the bedrock section; fly is the only one
            // that ignores the tick allowance.
            if (plugin.isCheckEnabled("bedrock", "speed"))  checkSpeed(player, data, moveEvent, ticks);
            if (plugin.isCheckEnabled("bedrock", "jump"))   checkJump(player, data, moveEvent, ticks);
            if (plugin.isCheckEnabled("bedrock", "fall"))   checkFall(player, data, moveEvent, ticks);
            if (plugin.isCheckEnabled("bedrock", "fly"))    checkFly(player, data, moveEvent);
            if (plugin.isCheckEnabled("bedrock", "noslow")) checkNoSlow(player, data, moveEvent, ticks);
            if (plugin.isCheckEnabled("bedrock", "step"))   checkStep(player, data, moveEvent, ticks);
            
            // Stamped after the move checks even when every toggle is off.
            data.updateLastCheckTime(now);
        } else if (event instanceof org.bukkit.event.entity.EntityDamageByEntityEvent damageEvent) {
            // One call serves both toggles; checkReach then tests each toggle separately before
            // touching its buffer.
            if (plugin.isCheckEnabled("bedrock", "reach") || plugin.isCheckEnabled("bedrock", "hitbox")) {
                checkReach(player, data, damageEvent);
            }
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  SPEED
    // ═════════════════════════════════════════════════════════════════════════

    private void checkSpeed(Player player, PlayerData data, PlayerMoveEvent event, int ticks) {
        // Exempt moves return without draining the speed buffer.
        if (isExempt(player, data)) return;

        Location from = event.getFrom();
        Location to   = event.getTo();

        // Raw displacement of this move; replaced by the cached velocity when that is fresh and
        // plausible.
        Vector velocity = to.toVector().subtract(from.toVector());
        // Prefer the cached velocity when the last move is within 150 ms and the vector is sane
        if (data.getLastMoveTimestamp() > 0 && System.currentTimeMillis() - data.getLastMoveTimestamp() <= 150) {
            Vector cached = data.getVelocityCopy();
            // The cached vector must be finite on every axis and shorter than 10 blocks (length
            // squared under 100) to replace the raw displacement.
            if (Double.isFinite(cached.getX()) && Double.isFinite(cached.getY())
                    && Double.isFinite(cached.getZ()) && cached.lengthSquared() < 100.0) {
                velocity = cached;
            }
        }
        // Only horizontal motion is measured; Y is ignored.
        double h = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        // A null context simply skips the speed multiplier below.
        MovementContext ctx = (plugin.getMovementContextProvider() != null)
            ? plugin.getMovementContextProvider().resolve(player, data)
            : null;

        // Effect-aware speed ceiling
        double base = data.isGrounded() ? 0.65 : 0.75;
        base += BedrockDetector.blockLeniency(from, to);
        double maxAllowed = base * ticks;

        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) maxAllowed += (speed.getAmplifier() + 1) * 0.07;

        // The block under the start position also drives the soul sand branch further down.
        Material below = BlockMaterialCache.getInstance().getMaterial(from.clone().add(0, -1, 0));
        // Matches every material whose enum name contains ICE.
        if (below.name().contains("ICE")) maxAllowed += 0.30;
        // The multiplier is capped at 1.4 and scales only what has been added so far; tracker
        // allowances come later and are not multiplied.
        if (ctx != null) maxAllowed *= Math.min(1.4, ctx.speedMultiplier);

        // Widen the ceiling by the tracker's interval jitter and current penalty.
        InteractionTracker tracker = plugin.getInteractionTracker() != null
                ? plugin.getInteractionTracker().getTrackerFor(player)
                : null;
        if (tracker != null) {
            long now = System.currentTimeMillis();
            double intervalDeviation = tracker.getIntervalDeviation();
            // The allowance jumps at a deviation of 8: exactly 8 gives 0.005, 8.1 gives about
            // 0.0166, and 60 or more reaches the 0.08 cap.
            double jitterAllowance = intervalDeviation <= 8.0
                    ? intervalDeviation / 1600.0
                    : Math.min(0.08, 0.005 + intervalDeviation / 700.0);
            maxAllowed += jitterAllowance;
            maxAllowed += tracker.getPenalty(now);
            // The debt buffer is only filled or drained here and is never flagged by this method.
            if (plugin.isCheckEnabled("bedrock", "ackdebt") && tracker.isSuspicious(now)) {
                data.addViolation("BedrockSpeedDebt", 0.35);
            } else {
                data.reduceViolation("BedrockSpeedDebt", 0.08);
            }

            // A recent location or entity interaction drains the speed buffer and ends the move
            // check before liquids, gliding or flagging are considered.
            if (tracker.hasRecentLocation(now) || tracker.hasRecentEntity(now)) {
                data.reduceViolation("BedrockSpeed", 0.40);
                return;
            }
        }

        // Liquids replace the ceiling with a fixed swimming limit.
        Material fromBlock = BlockMaterialCache.getInstance().getMaterial(from);
        Material toBlock = BlockMaterialCache.getInstance().getMaterial(to);
        boolean inWater = fromBlock.name().contains("WATER") || toBlock.name().contains("WATER");
        boolean inLava = fromBlock.name().contains("LAVA") || toBlock.name().contains("LAVA");
        if (inWater) {
            int depthStrider = 0;
            ItemStack boots = player.getInventory().getBoots();
            // Items without meta are read as level 0; a failed read is logged at fine level and
            // also leaves the level at 0.
            if (boots != null && boots.hasItemMeta()) {
                try {
                    depthStrider = boots.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.DEPTH_STRIDER);
                } catch (RuntimeException exception) {
                    plugin.getLogger().fine("Unable to read Depth Strider for "
                        + player.getUniqueId() + ": " + exception.getMessage());
                }
            }
            // Worked values: no Depth Strider and not sprinting gives 0.02 + 0 + 0.08 = 0.10;
            // Depth Strider III gives a modifier of 1.0 and 0.19, plus 0.07 when sprinting or
            // swimming.
            double modifier = depthStrider > 0 ? 0.33333334 + 0.33333334 * (depthStrider - 1) : 0.0;
            if (!player.isOnGround() && player.isSwimming()) modifier *= 0.5;
            maxAllowed = 0.02 + modifier * 0.09 + 0.08;
            if (player.isSprinting() || player.isSwimming()) maxAllowed += 0.07;
        } else if (inLava) {
            maxAllowed = 0.064;
        }

        // Riptide adds on top of whatever ceiling is current, including the liquid one.
        if (player.isRiptiding()) {
            maxAllowed = maxAllowed + 1.8D + (player.isOnGround() ? 0.08D : 0.008D);
        }

        // Gliding uses its own ceiling, raised by the horizontal part of the look direction.
        if (player.isGliding()) {
            // Gliding replaces every earlier ceiling, riptide included, with 1.9 plus up to 0.4
            // when looking level.
            maxAllowed = 1.9D;
            Vector look = player.getLocation().getDirection();
            double horizontalLook = Math.sqrt(look.getX() * look.getX()
                + look.getZ() * look.getZ());
            if (horizontalLook > 0.0D) maxAllowed += horizontalLook * 0.4D;
        }

        if (below.name().contains("SOUL_SAND")) {
            int soulSpeed = 0;
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta()) {
                try {
                    soulSpeed = boots.getEnchantmentLevel(
                        org.bukkit.enchantments.Enchantment.SOUL_SPEED);
                } catch (RuntimeException exception) {
                    plugin.getLogger().fine("Unable to read Soul Speed for "
                        + player.getUniqueId() + ": " + exception.getMessage());
                }
            }
            // Applied after the gliding override, so it scales that too: without Soul Speed, a
            // 0.65 ceiling becomes 0.3425; Soul Speed III adds 0.36 instead.
            maxAllowed = soulSpeed == 0 ? maxAllowed * 0.45D + 0.05D
                : maxAllowed + soulSpeed * 0.12D;
        }

        // Sample a 3x3 grid around the body for nearby solid blocks.
        boolean nearCollision = false;
        // Nine sample points sit 0.3 blocks apart around the start position at half a block up;
        // the first solid one sets the flag.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (BlockMaterialCache.getInstance()
                        .getMaterial(from.clone().add(dx * 0.3D, 0.5D, dz * 0.3D)).isSolid()) {
                    nearCollision = true;
                    break;
                }
            }
        }
        if (nearCollision) {
            // Without a tracker, or with a deviation of 20 or less, the smaller 0.04 is added.
            maxAllowed += tracker != null && tracker.getIntervalDeviation() > 20.0 ? 0.10 : 0.04;
        }

        if (h > maxAllowed) {
            double magnitude = h - maxAllowed;
            // Worked buffer: an overshoot of 0.2 adds 0.55 + 0.44 = 0.99, or about 0.71 with ping
            // over 120; the 1.4 cap is reached at an overshoot of about 0.64.
            double buffered = 0.55 + Math.min(1.4, magnitude * 2.2);
            if (data.getPingEstimate() > 120) buffered *= 0.72;
            if (data.getHorizontalSpeedLevel() > 35.0) buffered *= 0.78;
            data.addViolation("BedrockSpeed", buffered);
            // Small overshoots still fill the buffer but can never flag on their own; the move
            // itself must exceed the ceiling by more than 0.045.
            if (data.getViolation("BedrockSpeed") > SPEED_VL_LIMIT && magnitude > 0.045) {
                sendFlag(player, "BedrockSpeed",
                    String.format("h=%.3f max=%.3f", h, maxAllowed));
                data.consumeViolation("BedrockSpeed", 4.5);
                // Escalation runs only when rollback is enabled and an escalation check exists,
                // and it receives the same move event.
                if (plugin.isRollbackEnabled() && plugin.getEscalationCheck() != null) {
                    plugin.getEscalationCheck().runCheck(player, data, event);
                }
            }
        } else {
            data.reduceViolation("BedrockSpeed", 0.45);
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  REACH
    // ═════════════════════════════════════════════════════════════════════════

    private void checkReach(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        Entity target = event.getEntity();
        // Only player targets are checked, since the target's PlayerData supplies the position
        // history.
        if (!(target instanceof Player targetPlayer)) return;

        // Creative mode has unlimited reach; skip.
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) return;

        boolean reachEnabled = plugin.isCheckEnabled("bedrock", "reach");
        boolean hitboxEnabled = plugin.isCheckEnabled("bedrock", "hitbox");
        Entity entity = event.getEntity();
        PlayerData targetData = plugin.getPlayerData(targetPlayer);
        if (targetData == null) return;

        MovementContext ctx = (plugin.getMovementContextProvider() != null)
            ? plugin.getMovementContextProvider().resolve(player, data)
            : null;
        // The recent hit count serves twice: as a reach bonus (50 hits add 0.15, capped at 0.6
        // from 200 hits) and as a millisecond rewind offset in the helpers.
        int updateId = data.getRecentHitCount();
        double maxReach = BASE_REACH + Math.min(0.6, updateId * 0.003);
        if (ctx != null) maxReach += ctx.reachBonus;
        // With full hit bonus and sprint, the ceiling is 5.5 before context and tracker additions.
        if (player.isSprinting() || data.getHorizontalVelocity() > 0.22) maxReach += 0.40;

        InteractionTracker tracker = plugin.getInteractionTracker() != null
            ? plugin.getInteractionTracker().getTrackerFor(player) : null;
        if (tracker != null) {
            long now = System.currentTimeMillis();
            // A recent location interaction skips both the reach and hitbox decisions for this
            // hit.
            if (tracker.hasRecentLocation(now)) {
                data.reduceViolation("BedrockReach", 0.4);
                return;
            }
            maxReach += tracker.getVelocityBonus(entity, now);
            // Only 85% of the tracker penalty widens reach, unlike the full penalty used by speed.
            maxReach += tracker.getPenalty(now) * 0.85D;
            if (plugin.isCheckEnabled("bedrock", "ackdebt") && tracker.isSuspicious(now)) {
                data.addViolation("BedrockReachDebt", 0.25);
            } else {
                data.reduceViolation("BedrockReachDebt", 0.08);
            }
        }

        // verticalDistance holds the smallest full 3D distance from the eye to the expanded,
        // rewound target box over all five offsets.
        double verticalDistance = getMinReachDistance(player, data, entity, targetData, updateId, data.getHorizontalSpeedLevel());
        
        // No usable history or a distance over 10 ends the check without draining or filling
        // either buffer.
        if (verticalDistance == Double.MAX_VALUE || verticalDistance > 10.0) return;

        ScoreResult hitboxResult = getHitboxResult(player, data, entity, targetData, updateId, data.getHorizontalSpeedLevel());
        // Since getHitboxResult also folds in face distances, its score can only lower the
        // distance estimate, never raise it.
        if (hitboxResult.isValid()) {
            // Use the closer of the two distance estimates.
            verticalDistance = Math.min(verticalDistance, hitboxResult.score);
        }

        // ── Hitbox detection (attack-vector alignment) ────────────────────────
        if (hitboxEnabled && hitboxResult.isValid() && !hitboxResult.reliable && hitboxResult.score > maxReach
                && !BedrockDetector.isNearSpecialBlock(player.getLocation())
                && !BedrockDetector.isNearSpecialBlock(entity.getLocation())) {
            // Worked example: score 5.8 against maxReach 5.3 adds 1.4, so the sixth such hit
            // passes 8 (8.4); the addition caps at 2.1 once the overshoot reaches 1.2.
            data.addViolation("BedrockHitbox", 0.90 + Math.min(1.20, hitboxResult.score - maxReach));
            if (data.getViolation("BedrockHitbox") > HITBOX_VL_LIMIT) {
                sendFlag(player, "BedrockHitbox",
                    String.format("raw=%.2f max=%.2f", hitboxResult.score, maxReach));
                data.consumeViolation("BedrockHitbox", 3.0);
            }
        } else {
            // Also drains when hitbox is disabled or the ray hit, so a disabled check decays its
            // buffer.
            data.reduceViolation("BedrockHitbox", 0.15);
        }

        // ── Reach detection ───────────────────────────────────────────────────
        if (reachEnabled && verticalDistance > maxReach) {
            data.addViolation("BedrockReach", verticalDistance - maxReach + 1.0);
            if (data.getViolation("BedrockReach") > REACH_VL_LIMIT) {
                sendFlag(player, "BedrockReach",
                    String.format("reach=%.2f max=%.2f", verticalDistance, maxReach));
                data.consumeViolation("BedrockReach", 4.0);
                // Only the hit that triggers the flag is cancelled; earlier over-limit hits still
                // land.
                event.setCancelled(true);
            }
        } else {
            // Also reached when reach is disabled, so its buffer decays while off.
            data.reduceViolation("BedrockReach", 0.25);
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  JUMP
    // ═════════════════════════════════════════════════════════════════════════

    private void checkJump(Player player, PlayerData data, PlayerMoveEvent event, int ticks) {
        if (isExempt(player, data)) return;

        Location from = event.getFrom();
        Location to   = event.getTo();
        // Only rising moves are measured; flat or falling moves leave the jump buffer untouched.
        if (to.getY() <= from.getY()) return; // not moving upward

        double dy = to.getY() - from.getY();
        // Worked ceiling: ticks 1 with Jump Boost II gives 0.82 + 0.36 = 1.18; ping 200 adds 0.15,
        // and the 0.25 ping cap is reached at about 267.
        double maxJump = 0.82 * ticks;

        PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpBoost != null) maxJump += (jumpBoost.getAmplifier() + 1) * 0.18;

        if (BedrockDetector.isNearSpecialBlock(to)) maxJump += 0.32;
        if (data.getPingEstimate() > 100) maxJump += Math.min(0.25, (data.getPingEstimate() - 100) * 0.0015);
        if (data.getHorizontalSpeedLevel() > 30.0) {
            maxJump += 0.12;
        }

        if (dy > maxJump) {
            double magnitude = dy - maxJump;
            // An overshoot of 0.1 adds 0.95; the 1.80 maximum applies from an overshoot of 0.44.
            data.addViolation("BedrockJump", 0.70 + Math.min(1.10, magnitude * 2.5));
            // Besides the buffer limit, the flagging move must overshoot by more than 0.08.
            if (data.getViolation("BedrockJump") > JUMP_VL_LIMIT && magnitude > 0.08) {
                sendFlag(player, "BedrockJump",
                    String.format("jump=%.3f max=%.3f", dy, maxJump));
                data.consumeViolation("BedrockJump", JUMP_PENALTY);
            }
        } else {
            data.reduceViolation("BedrockJump", 0.35);
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  FALL
    // ═════════════════════════════════════════════════════════════════════════

    private void checkFall(Player player, PlayerData data, PlayerMoveEvent event, int ticks) {
        if (isExempt(player, data)) return;

        Location from = event.getFrom();
        Location to   = event.getTo();
        // Only falling moves are measured; others leave the fall buffer untouched.
        if (to.getY() >= from.getY()) return; // not falling

        double dy = from.getY() - to.getY();
        // The ceiling ranges from 4.2 to 12.6 with the tick allowance, and an excess of any size
        // adds the same 1.0.
        double maxFall = 4.2 * ticks;

        // Extra allowance near special blocks
        if (BedrockDetector.isNearSpecialBlock(to)) maxFall += 1.0;

        if (dy > maxFall) {
            data.addViolation("BedrockFall", 1.0);
            if (data.getViolation("BedrockFall") > FALL_VL_LIMIT) {
                sendFlag(player, "BedrockFall",
                    String.format("fall=%.3f max=%.3f", dy, maxFall));
                data.consumeViolation("BedrockFall", FALL_PENALTY);
            }
        } else {
            data.reduceViolation("BedrockFall", 0.10);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  FLY
    // ═════════════════════════════════════════════════════════════════════════

    private void checkFly(Player player, PlayerData data, PlayerMoveEvent event) {
        // Exempt or recently hit players drain fly violations faster than grounded ones.
        if (isExempt(player, data) || AttackWindowListener.wasHit(player)) {
            data.reduceViolation("BedrockFly", 0.8);
            return;
        }
        // Swimming, cobweb and levitation return without draining the buffer.
        if (player.isSwimming()) return;

        // Ignore cobweb
        Material mat = BlockMaterialCache.getInstance().getMaterial(event.getTo());
        if (mat == Material.COBWEB) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // Ground or liquid resets nothing here beyond draining; the air tick count itself comes
        // from PlayerData.
        if (data.isGrounded() || data.isInLiquid()) {
            data.reduceViolation("BedrockFly", 0.5);
            return;
        }

        int airTicks = data.getAirTicks();
        int allowedAir = 35; // ~1.75s
        int ping = data.getPingEstimate();
        // Integer division: ping 100 adds 6 ticks, and the cap of 15 is reached at ping 225, so
        // with Jump Boost the allowance tops out at 65 ticks.
        allowedAir += Math.min(15, ping / 15);

        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) allowedAir += 15;

        Vector velocity = event.getTo().toVector().subtract(event.getFrom().toVector());

        InteractionTracker it = plugin.getInteractionTracker() != null
            ? plugin.getInteractionTracker().getTrackerFor(player) : null;
        if (it != null) {
            long now = System.currentTimeMillis();
            // A recent location interaction drains the buffer and skips the hover test.
            if (it.hasRecentLocation(now)) {
                data.reduceViolation("BedrockFly", 0.30);
                return;
            }
            if (plugin.isCheckEnabled("bedrock", "ackdebt") && it.isSuspicious(now)) {
                data.addViolation("BedrockFlyDebt", 0.25);
                // When the tracker is suspicious, four air ticks are forgiven for this move while
                // the separate debt buffer grows.
                airTicks = Math.max(0, airTicks - 4);
            } else data.reduceViolation("BedrockFlyDebt", 0.06);
        }

        // Hovering or climbing while in the air
        if (velocity.getY() >= -0.02) {
            if (airTicks > allowedAir) {
                data.addViolation("BedrockFly", 1.0);
                if (data.getViolation("BedrockFly") > FLY_VL_LIMIT) {
                    sendFlag(player, "BedrockFly",
                        String.format("airTicks=%d y=%.3f", airTicks, velocity.getY()));
                    data.consumeViolation("BedrockFly", FLY_PENALTY);
                    if (plugin.isRollbackEnabled() && plugin.getEscalationCheck() != null) {
                        plugin.getEscalationCheck().runCheck(player, data, event);
                    }
                }
            } else {
                data.reduceViolation("BedrockFly", 0.10);
            }
        } else {
            // Any clear descent drains faster than an in-allowance hover.
            data.reduceViolation("BedrockFly", 0.25);
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  NOSLOW
    // ═════════════════════════════════════════════════════════════════════════

    private void checkNoSlow(Player player, PlayerData data, PlayerMoveEvent event, int ticks) {
        // Exempt or recently hit players drain no-slow violations and skip the speed test.
        if (isExempt(player, data) || AttackWindowListener.wasHit(player)) {
            data.reduceViolation("BedrockNoSlow", 0.8);
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean isBlocking = player.isBlocking();
        long now = System.currentTimeMillis();
        InteractionTracker it = plugin.getInteractionTracker() != null
            ? plugin.getInteractionTracker().getTrackerFor(player) : null;
        // Item use counts only with a tracker that saw a recent block interaction on the same
        // material as the usable item now held; without a tracker only blocking is checked.
        boolean usingItem = it != null && it.hasRecentBlock(now)
            && BedrockDetector.isUsableItem(hand)
            && it.getMaterial() == hand.getType();
        if (!isBlocking && !usingItem) {
            data.reduceViolation("BedrockNoSlow", 0.45);
            return;
        }

        // Calculate horizontal speed
        Location from = event.getFrom();
        Location to   = event.getTo();
        Vector vel = to.toVector().subtract(from.toVector());
        // Uses the raw event displacement, not the cached velocity that the speed check may
        // prefer.
        double h = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());

        // Worked ceiling: using an item, ticks 1, deviation 30 and penalty 0.05 give 0.26 + 0.06 +
        // 0.05 = 0.37, and 0.47 when airborne.
        double maxSlow = isBlocking ? 0.32 : 0.26;
        maxSlow *= ticks;

        if (it != null) {
            // A flagged tracker drains this buffer and ends the check.
            if (it.isFlagged()) {
                data.reduceViolation("BedrockNoSlow", 0.30);
                return;
            }
            maxSlow += Math.min(0.12, it.getIntervalDeviation() / 500.0);
            maxSlow += Math.min(0.10, it.getPenalty(now));
        }
        maxSlow += BedrockDetector.blockLeniency(from, to);
        if (!data.isGrounded()) maxSlow += 0.10; // jump/air movement

        // Flying players never add no-slow violations.
        if (h > maxSlow && !player.isFlying()) {
            data.addViolation("BedrockNoSlow", 0.60);
            if (data.getViolation("BedrockNoSlow") > NOSLOW_VL_LIMIT) {
                sendFlag(player, "BedrockNoSlow",
                    String.format("speed=%.3f max=%.3f", h, maxSlow));
                data.consumeViolation("BedrockNoSlow", NOSLOW_PENALTY);
            }
        } else {
            data.reduceViolation("BedrockNoSlow", 0.35);
        }
    }


    // ═════════════════════════════════════════════════════════════════════════
    //  STEP
    // ═════════════════════════════════════════════════════════════════════════

    private void checkStep(Player player, PlayerData data, PlayerMoveEvent event, int ticks) {
        if (isExempt(player, data)) return;

        Location from = event.getFrom();
        Location to   = event.getTo();
        // Only rising moves made while PlayerData reports the player in liquid are measured; every
        // other move returns without touching the buffer.
        if (!data.isInLiquid() || to.getY() <= from.getY()) return;

        double dy = to.getY() - from.getY();
        double maxStep = 0.60; // base step height
        if (BedrockDetector.isNearSpecialBlock(to)) maxStep += 0.18;

        // Worked ceiling: near a special block with ticks 2 gives (0.60 + 0.18) × 2 = 1.56.
        maxStep *= ticks;

        if (dy > maxStep) {
            // Flag only when neither the feet nor the head block is solid
            Material aboveAt = BlockMaterialCache.getInstance().getMaterial(to.clone().add(0, 1, 0));
            Material footAt  = BlockMaterialCache.getInstance().getMaterial(to);
            if (!aboveAt.isSolid() && !footAt.isSolid()) {
                data.addViolation("BedrockStep", 2.0);
                if (data.getViolation("BedrockStep") > STEP_VL_LIMIT) {
                    sendFlag(player, "BedrockStep",
                        String.format("step=%.3f max=%.3f", dy, maxStep));
                    data.consumeViolation("BedrockStep", STEP_PENALTY);
                }
            } else {
                data.reduceViolation("BedrockStep", 0.20);
            }
        } else {
            data.reduceViolation("BedrockStep", 0.10);
        }
    }

    /**
     * Null-safe; only ladders, vines and scaffolding count.
     */
    private boolean isClimbable(Material m) {
        if (m == null) return false;
        return (m == org.bukkit.Material.LADDER ||
                m == org.bukkit.Material.VINE ||
                m == org.bukkit.Material.SCAFFOLDING);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  EXEMPTION
    // ═════════════════════════════════════════════════════════════════════════

    private boolean isExempt(Player player, PlayerData data) {
        // These states exempt every move check that calls this method, regardless of movement.
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.isFlying()
                || player.isInsideVehicle()
                || player.getAllowFlight()) return true;

        // The current location is passed as both ends of the move.
        if (exemptionManager.evaluateExemption(player, data, player.getLocation(), player.getLocation()).isExempt()) return true;

        // Skip when the last recorded move is older than 250 ms.
        if (data.getLastMoveTimestamp() > 0
                && System.currentTimeMillis() - data.getLastMoveTimestamp() > 250) return true;

        // Cobweb and climbable blocks at the feet or head are exempt.
        Location loc = player.getLocation();
        // Feet block at the player location, head block one above.
        Material m1 = BlockMaterialCache.getInstance().getMaterial(loc);
        Material m2 = BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0, 1, 0));
        if (m1 == org.bukkit.Material.COBWEB || m2 == org.bukkit.Material.COBWEB) return true;
        if (isClimbable(m1) || isClimbable(m2)) return true;

        return false;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  RAY-TRACE HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    private double getMinReachDistance(Player player, PlayerData data,
                                       Entity entity, PlayerData targetData, int updateId, double speedLevel) {
        // Fewer than two samples returns MAX_VALUE, which checkReach treats as a reason to skip.
        Deque<PositionSample> history = targetData.getTeleportHistory();
        if (history.size() < 2) return Double.MAX_VALUE;

        Location eyeLoc = player.getEyeLocation();
        long nowMs = System.currentTimeMillis();
        // Rewind the target and sample its history at five 50 ms offsets.
        long targetTimeMs = nowMs - updateId;

        double tolerance = BedrockDetector.calculateTolerance(player, data, updateId, speedLevel);
        double best = Double.MAX_VALUE;

        for (int offset = -2; offset <= 2; offset++) {
            long candidateMs = targetTimeMs + offset * 50L;

            PositionSample older = null;
            PositionSample newer = null;

            // The scan expects iteration from newest to oldest: the first sample at or before
            // candidateMs becomes older and the one seen just before it newer, with tick scaled by
            // 50 into milliseconds.
            for (PositionSample s : history) {
                long t = s.tick * 50L;
                if (t <= candidateMs) { older = s; break; }
                newer = s;
            }

            // A candidate newer than the latest sample leaves newer null, and one older than every
            // sample leaves older null; both are skipped.
            if (older == null || newer == null) continue;

            // Sample at 1000 ms with candidate 1030 ms gives alpha 0.6; unlike interpolateLocation
            // this is not clamped, so a gap over 50 ms gives alpha above 1.
            double alpha = (candidateMs - (older.tick * 50L)) / 50.0;
            Location target = PositionSample.interpolate(older, newer, alpha);

            BoundingBox origBox = entity.getBoundingBox();
            // The X width is used for both horizontal half-extents here, while createEntityBox
            // uses the Z width for Z.
            double halfW = origBox.getWidthX() / 2.0;
            double h    = origBox.getHeight();

            BoundingBox box = new BoundingBox(
                target.getX() - halfW, target.getY(),     target.getZ() - halfW,
                target.getX() + halfW, target.getY() + h, target.getZ() + halfW
            );
            // Tolerance grows the box on every side, shortening the measured distance by up to
            // that amount.
            box.expand(tolerance);

            // Each axis gap is zero when the eye lies within the box span on that axis, so an eye
            // inside the box gives distance 0.
            double dx = Math.max(Math.max(box.getMinX() - eyeLoc.getX(), 0), eyeLoc.getX() - box.getMaxX());
            double dy = Math.max(Math.max(box.getMinY() - eyeLoc.getY(), 0), eyeLoc.getY() - box.getMaxY());
            double dz = Math.max(Math.max(box.getMinZ() - eyeLoc.getZ(), 0), eyeLoc.getZ() - box.getMaxZ());
            double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

            if (dist < best) best = dist;
        }

        return best;
    }

    private ScoreResult getHitboxResult(Player player, PlayerData data,
                                        Entity entity, PlayerData targetData, int updateId, double speedLevel) {
        Deque<PositionSample> history = targetData.getTeleportHistory();
        // Without two samples the result is invalid, and checkReach then ignores it for both
        // min-distance and hitbox.
        if (history.size() < 2) return ScoreResult.invalid();

        Location eyeLoc = player.getEyeLocation();
        Vector dir      = eyeLoc.getDirection().normalize();
        long   nowMs    = System.currentTimeMillis();
        long   targetMs = nowMs - updateId;

        double tolerance = BedrockDetector.calculateTolerance(player, data, updateId, speedLevel);

        double minRaw = Double.MAX_VALUE;
        boolean rayHit = false;

        for (int offset = -2; offset <= 2; offset++) {
            long candidateMs = targetMs + offset * 50L;

            Location target = interpolateLocation(history, candidateMs);
            if (target == null) continue;

            BoundingBox box = createEntityBox(entity, target).expand(tolerance);
            
            // The look ray is tested against the expanded box up to 7 blocks out.
            RayTraceResult result = box.rayTrace(eyeLoc.toVector(), dir, 7.0);
            
            if (result != null) {
                double dist = result.getHitPosition().distance(eyeLoc.toVector());
                // A ray hit counts only when the block ray from eye to hit point passes
                // hasLineOfSight.
                if (hasLineOfSight(eyeLoc, result.getHitPosition().toLocation(player.getWorld()))) {
                    rayHit = true;
                    minRaw = Math.min(minRaw, dist);
                }
            }

            // Face distance is folded in for every interpolated candidate, so the score never
            // exceeds the nearest-point distance and is valid whenever any candidate interpolated.
            double distToFace = distanceToBox(eyeLoc, box);
            minRaw = Math.min(minRaw, distToFace);
        }

        if (minRaw == Double.MAX_VALUE) return ScoreResult.invalid();
        return new ScoreResult(minRaw, rayHit);
    }

    /**
     * Same newest-first scan as getMinReachDistance, returning null when the time is not
     * bracketed.
     */
    private Location interpolateLocation(Deque<PositionSample> history, long targetMs) {
        PositionSample older = null, newer = null;

        for (PositionSample s : history) {
            long t = s.tick * 50L;
            if (t <= targetMs) { older = s; break; }
            newer = s;
        }

        if (older == null || newer == null) return null;
        // Alpha is clamped to 0..1, so a candidate 80 ms past older gives 1.6, clamped to 1, which
        // yields the newer position.
        double alpha = Math.max(0, Math.min(1, (targetMs - (older.tick * 50L)) / 50.0));
        return PositionSample.interpolate(older, newer, alpha);
    }

    /**
     * Builds a box with loc as its bottom centre, using the entity's current width, depth and
     * height.
     */
    private BoundingBox createEntityBox(Entity entity, Location loc) {
        BoundingBox orig = entity.getBoundingBox();
        double halfW = orig.getWidthX() / 2.0;
        double halfD = orig.getWidthZ() / 2.0;
        return new BoundingBox(
            loc.getX() - halfW, loc.getY(), loc.getZ() - halfD,
            loc.getX() + halfW, loc.getY() + orig.getHeight(), loc.getZ() + halfD
        );
    }

    /**
     * Example: eye at x 0 and box minX 3, with both other axes inside the span, gives 3.0.
     */
    private double distanceToBox(Location loc, BoundingBox box) {
        double dx = Math.max(Math.max(box.getMinX() - loc.getX(), 0), loc.getX() - box.getMaxX());
        double dy = Math.max(Math.max(box.getMinY() - loc.getY(), 0), loc.getY() - box.getMaxY());
        double dz = Math.max(Math.max(box.getMinZ() - loc.getZ(), 0), loc.getZ() - box.getMaxZ());
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /**
     * The ray stops at the hit point, so blocks behind the target never block sight.
     */
    private boolean hasLineOfSight(Location eye, Location target) {
        Vector diff = target.toVector().subtract(eye.toVector());
        double len = diff.length();
        // Points within 0.001 of the eye count as visible without a ray trace.
        if (len <= 0.001) return true;
        // Fluids are never hit, and the final true skips passable blocks.
        org.bukkit.util.RayTraceResult result = eye.getWorld().rayTraceBlocks(eye, diff.normalize(), len,
                org.bukkit.FluidCollisionMode.NEVER, true);
        if (result == null || result.getHitBlock() == null) return true;
        org.bukkit.Material type = result.getHitBlock().getType();
        // Air, transparent materials, cobweb and any material named with GLASS are treated as
        // see-through; every other block hit blocks sight.
        return type.isAir() || type.isTransparent() || type == org.bukkit.Material.COBWEB
                || type.name().contains("GLASS");
    }
}
