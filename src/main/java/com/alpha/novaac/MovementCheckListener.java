package com.alpha.novaac;
import com.alpha.novaac.api.NovaACAPI;
import com.alpha.novaac.api.NovaACAPI.ExemptionType;
import com.alpha.novaac.movement.MovementExemptionManager;
import com.alpha.novaac.predict.MovementPredictor;
import com.alpha.novaac.simulation.SimPhysVehicle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Listens for knockback, damage, teleports, item use, elytra and vehicle events, and adjusts
 * per-player grace ticks and check buffers so movement checks skip motion the server itself
 * caused.
 */
public class MovementCheckListener implements Listener {

    private final Main plugin;
    private final DataStore dataStore;

    private final MovementExemptionManager exemptionManager;

    /** Standard gravity acceleration (blocks/tick²) applied when airborne. */
    /**
     * Vanilla vertical motion per air tick is v' = (v - GRAVITY) * AIR_DRAG, and a plain jump
     * starts at JUMP_VELOCITY.
     */
    private static final double GRAVITY = 0.08D;
    /**
     * This float literal widens to 0.9800000190734863 as a double, not 0.98 exactly.
     */
    /** Standard air drag multiplier applied each tick when airborne. */
    /**
     * Float literals widened to double are not exact: 0.98f becomes about 0.9800000190734863 and
     * 0.42f about 0.41999998688697815.
     */
    /**
     * These float literals are widened to double, so the fields hold the float value and not
     * exactly 0.98 or 0.42.
     */
    /**
     * The float literals here and on the next line are widened to double, so these hold the float
     * approximations (about 0.98000002 and 0.41999998), not the exact decimals.
     */
    /**
     * Float literals widen to their float value, so this is about 0.9800000190734863, not 0.98;
     * line 71 uses the same widened form of 0.91f.
     */
    /**
     * These are the float values 0.98f and 0.42f widened to double, so they match float-computed
     * motion exactly.
     */
    /**
     * This float literal is widened to double, so 0.98F is 0.9800000190734863, not 0.98.
     */
    private static final double AIR_DRAG = 0.9800000190734863D;
    /**
     * This float literal widens to 0.41999998688697815 as a double.
     */
    /**
     * Also a float literal, so 0.42f widens to slightly less than 0.42.
     */
    /** Standard jump initial vertical velocity (blocks/tick). */
    /**
     * Widened from float, 0.42F is 0.41999998688697815.
     */
    private static final double JUMP_VELOCITY = 0.41999998688697815D;
    private static final double ELYTRA_DRAG = 0.3613D;
    private static final int HISTORY_SIZE = 10;
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long LONG_WINDOW_MS = 5000L;
    private static final long MEDIUM_WINDOW_MS = 4000L;
    private static final long ELYTRA_GRACE_MS = 5000L;
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> bounceTrackers = new java.util.concurrent.ConcurrentHashMap<>();

    private static final int SUSTAINED_TICKS = 20;

    private final java.util.concurrent.ConcurrentHashMap<Long, CacheEntry> solidCache = new java.util.concurrent.ConcurrentHashMap<>();

    private static final long TOGGLE_WINDOW_MS = 250L;
    private static final int MAX_CACHE_ENTRIES = 2048;
    private static final int MIN_SAMPLE_COUNT = 8;
    private static final double SPRINT_SPEED_BASE = 0.31D;
    private static final double WALK_SPEED_BASE = 0.25D;
    private static final double SPRINT_JUMP_SPEED = 0.405D;
    private static final double AIR_SPEED_LIMIT = 0.38D;
    private static final int SPEED_BUFFER_MAX = 40;
    private static final int SPEED_VIOLATION_THRESHOLD = 5;
    private static final long LANDING_GRACE_MS = 650L;
    private static final int MIN_AIR_TICKS = 14;
    private static final int MAX_AIR_TICKS = 18;
    private static final int HOVER_TICK_LIMIT = 70;
    private static final double SPEED_TOLERANCE = 1.09D;
    private static final double SPEED_EPSILON = 0.025D;
    private static final double DRIFT_ANGLE_MIN = 22.0D;
    private static final double DRIFT_ANGLE_MAX = 58.0D;
    private static final double DRIFT_BUFFER_STEP = 2.0D;
    private static final double DRIFT_BUFFER_LIMIT = 3.0D;
    private static final int DRIFT_SAMPLE_COUNT = 40;
    private static final int DRIFT_MIN_SAMPLES = 12;
    private static final double DRIFT_RATIO_LIMIT = 0.9D;
    private static final double DRIFT_MIN_SPEED = 0.55D;
    private static final int BIAS_SAMPLE_LIMIT = 160;
    private static final int BIAS_MIN_STREAK = 3;
    private static final double BIAS_TOLERANCE = 0.04D;
    private static final int BIAS_MIN_SAMPLES = 8;
    private static final double BIAS_EPSILON = 0.012D;
    private static final double FALL_SPEED_MIN = -0.2D;
    private static final double FALL_SPEED_MAX = -0.03D;
    private static final int GLIDE_TICK_LIMIT = 35;
    private static final int GLIDE_MIN_TICKS = 6;
    private static final double GLIDE_SPEED_LIMIT = 0.4D;
    private static final int[] SAMPLE_OFFSETS = {1, 2, 3, 4, 7, 9, 11};
    private static final int MAX_SAMPLE_TICKS = 400;

    public MovementCheckListener(Main plugin) {
        this.plugin = plugin;
        this.dataStore = plugin.getDataStore();
        this.exemptionManager = new MovementExemptionManager(plugin);
    }

    /**
     * Ping and low TPS raise the limit step by step. A base of 0.31 at 300 ms ping gets 0.31 +
     * min(200/2000, 0.12) + 0.10 = 0.51 before the effect multiplier.
     */
    private double getSpeedLimit(PlayerData pd, double baseLimit) {
        double limit = baseLimit;

        int ping = pd.getPing();
        if (ping > 100) {
            // The ping bonus stops growing at 340 ms, where (340 - 100) / 2000 = 0.12.
            double pingBonus = Math.min((ping - 100) / 2000.0, 0.12D);
            limit += pingBonus;
        }
        if (ping > 250) limit += 0.10D;

        if (plugin.getTpsMonitor() != null) {
            double tps = plugin.getTpsMonitor().getTPS();
            // The TPS steps add up: at 14 TPS all three apply, for +0.31.
            if (tps < 19.0D) limit += 0.06D;
            if (tps < 17.0D) limit += 0.10D;
            if (tps < 15.0D) limit += 0.15D;
        }

        if (pd.isConnectionUnstable()) limit += 0.08D;

        if (pd.hasRecentSpeedBoost()) limit += 0.10D;

        if (pd.getPingVariance() > 60.0D) limit += 0.08D;

        double decay = pd.getDecay();
        if (decay < 0.30D) limit -= 0.03D;
        if (decay > 0.80D) limit += 0.03D;

        Player player = pd.getPlayer();
        double effectBonus = (player != null) ? plugin.getSpeedMultiplier(player) : 1.0D;

        // A low decay can lower the limit, but never below 60% of the base (0.186 for a 0.31
        // base). The effect multiplier is applied after this floor, so slowness can still take the
        // limit below it.
        limit = Math.max(baseLimit * 0.60D, limit);

        return limit * effectBonus;
    }

    private boolean isServerLagging() {
        if (plugin.isUnderHeavyLoad())
            return true;

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 18.0D)
            return true;
        return false;
    }

    /**
     * This only runs in survival and adventure. It clears movement violations and their buffers
     * once the newest track start or the last sample is more than 12 s old. With no tracks,
     * lastMoveTs stays 0 and only the sample age counts.
     */
    private void resetStaleFlags(Player player, PlayerData pd, long now) {
        if (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE) {
            return;
        }

        long lastMoveTs = 0L;
        for (MovementTrack track : pd.getMovementTracks()) {
            lastMoveTs = Math.max(lastMoveTs, track.startTime);
        }

        boolean staleMove = (lastMoveTs > 0L) && (now - lastMoveTs > 12000L);
        boolean staleSample = (pd.getLastSampleTime() > 0L) && (now - pd.getLastSampleTime() > 12000L);

        if ((staleMove || staleSample) && pd.hasMovementViolations()) {
            pd.resetMovementViolations();

            pd.setBuffer("Fly", 0);
            pd.setBuffer("Speed", 0);
            pd.setBuffer("Spider", 0);
            pd.setBuffer("NoSlow", 0);
        }
    }

    @EventHandler
    public void onPlayerVelocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();

        PlayerData pd = plugin.getPlayerData(player);
        if (pd == null)
            return;

        Vector newVelocity = event.getVelocity();

        // A duplicate velocity drops any pending velocity and grants no grace, so a repeated
        // packet cannot extend exemptions.
        if (isVelocityExempt(player, pd, newVelocity)) {
            pd.setVelocityPending(false);
            pd.setPendingVelocity(null);
            return;
        }

        if (player.isGliding()) {
            pd.setLastElytraBoostTime(System.currentTimeMillis());
        }

        if (!plugin.shouldTrackVelocity())
            pd.recordVelocity(newVelocity);

        double horizontal = Math.sqrt((newVelocity.getX() * newVelocity.getX()) + (newVelocity.getZ() * newVelocity.getZ()));
        // Vertical push is tested before horizontal. A velocity of y 0.5 with horizontal 0.8 gets
        // 40 ticks, not 55, because the first matching branch wins.
        int baseGrace = 15;
        if (newVelocity.getY() > 0.42D)
            baseGrace = 40;
        else if (newVelocity.getY() > 0.12D)
            baseGrace = 25;
        else if (horizontal > 0.70D)
            baseGrace = 55;
        else if (horizontal > 0.40D)
            baseGrace = 40;
        else if (horizontal > 0.20D) {
            baseGrace = 25;
        }

        // Velocity within 2 ticks of leaving a vehicle only refreshes the dismount tick and
        // returns early. It records no grace and no pending velocity.
        boolean justDismounted = pd.getDismountTick() >= 0 && pd.getCurrentTick() - pd.getDismountTick() <= 2 && player.getVehicle() == null;

        if (justDismounted) {
            pd.markDismountTick(pd.getCurrentTick());
            return;
        }

        boolean holdingSpear = isHoldingSpear(player.getInventory().getItemInMainHand())
                || isHoldingSpear(player.getInventory().getItemInOffHand());

        if (holdingSpear) {
            // Spear or trident holders get at least 45 ticks for a horizontal push above 0.35,
            // otherwise at least 25.
            pd.setGraceTicks(Math.max(baseGrace, horizontal > 0.35D ? 45 : 25));
            pd.setBuffer("Fly", 0);
            pd.setBuffer("Speed", 0);
            pd.setBuffer("RollingSpeed", 0);
        } else {
            if (isInWaterFoliage(player.getLocation()) || isCollidingWithSolid(player.getLocation())) {
                pd.setLastCollisionVelocityTime(System.currentTimeMillis());
            }

            // Horizontal knockback above 0.35 keeps at least 35 ticks, even when the tier above
            // chose 25.
            if (horizontal > 0.35D)
                baseGrace = Math.max(baseGrace, 35);

            pd.setGraceTicks(baseGrace);

            if (newVelocity.getY() > 0.42D || horizontal > 0.35D) {
                // Strong knockback clears motion history and jump and speed buffers, because the
                // predicted motion no longer matches what the player will do.
                pd.resetMotionHistory();
                pd.setBuffer("Fly", 0);
                pd.setBuffer("Speed", 0);
                pd.setBuffer("LongJump", 0);
                pd.setBuffer("HighJump", 0);
                pd.setBuffer("RollingSpeed", 0);
            }
        }

        pd.setLastVelocity(newVelocity);
        pd.setLastVelocityTime(System.currentTimeMillis());
        // The pending copy is cloned, so later changes to the event's vector do not alter what the
        // movement checks compare against.
        pd.setPendingVelocity(newVelocity.clone());
        pd.setVelocityPending(true);
        pd.setVelocityTicks(0);
    }

    /**
     * Matches by material name first, then by the display name with colour codes stripped.
     * Locale.ROOT keeps lowercasing independent of the server's default locale.
     */
    private boolean isHoldingSpear(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return false;
        }
        String typeName = stack.getType().name();
        if (typeName.contains("SPEAR") || typeName.contains("TRIDENT")) {
            return true;
        }
        if (stack.hasItemMeta() && stack.getItemMeta() != null && stack.getItemMeta().hasDisplayName()) {
            String displayName = ChatColor.stripColor(stack.getItemMeta().getDisplayName());
            if (displayName != null) {
                String lower = displayName.toLowerCase(Locale.ROOT);
                return lower.contains("spear") || lower.contains("lunge") || lower.contains("lancia");
            }
        }
        return false;
    }

    /**
     * MONITOR with ignoreCancelled means only fall damage that actually landed is recorded. That
     * timestamp opens the 700 ms bounce window in isVelocityExempt.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL || !(event.getEntity() instanceof Player player))
            return;
        bounceTrackers.put(player.getUniqueId(), System.currentTimeMillis());
        PlayerData pd = plugin.getPlayerData(player);
        if (pd != null) {
            pd.setLastDamage(event.getFinalDamage());
            pd.markFallDamage();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnvironmentalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        boolean environmental = cause == EntityDamageEvent.DamageCause.FIRE
                || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == EntityDamageEvent.DamageCause.LAVA
                || cause == EntityDamageEvent.DamageCause.HOT_FLOOR
                || cause == EntityDamageEvent.DamageCause.FREEZE
                || cause == EntityDamageEvent.DamageCause.CONTACT;
        if (!environmental)
            return;
        PlayerData pd = plugin.getPlayerData(player);
        if (pd == null)
            return;
        pd.markEnvironmentalDamage();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        PlayerData pd = plugin.getPlayerData(player);
        if (pd == null)
            return;
        long now = System.currentTimeMillis();
        pd.setLastDamage(event.getFinalDamage());
        String damagerType = event.getDamager().getType().name();
        boolean heavyHitter = damagerType.equals("IRON_GOLEM") || damagerType.equals("RAVAGER")
                || damagerType.equals("WARDEN") || damagerType.equals("ENDER_DRAGON");
        // Heavy mobs get 60 ticks, hits taken while in combat 40, other hits 25.
        int grace = heavyHitter ? 60 : pd.isInCombat() ? 40 : 25;
        pd.setGraceTicks(grace);
        pd.setLastDamageTick(pd.getCurrentTick());
        pd.setLastDamageTime(now);
        pd.setLastKnockbackTime(now);
        pd.setLastVelocityTime(now);
        boolean frequentHits = pd.getRecentHitCount(now) > 4;
        boolean recentSwing = now - pd.getLastSwingTime() < 800L;

        // Isolated or heavy hits clear the flight buffers; rapid exchanges only decay them
        if (!recentSwing && !frequentHits || heavyHitter) {
            pd.setBuffer("Fly", 0);
            pd.setBuffer("FlyBlatantSim", 0);
            pd.setBuffer("VanillaFly", 0);
            pd.setBuffer("LiquidFly", 0);
            pd.setBuffer("JetpackFly", 0);
            pd.setBuffer("HighJump", 0);
            pd.setBuffer("LongJump", 0);
            pd.setBuffer("AirJump", 0);
            pd.setBuffer("GuiMove", 0);
            pd.resetMotionHistory();
            pd.setLastMotionResetTime(now);
        } else {
            pd.decayBuffer("Fly", 0.6D);
            pd.decayBuffer("FlyBlatantSim", 0.6D);
            pd.decayBuffer("VanillaFly", 0.6D);
            pd.decayBuffer("LiquidFly", 0.6D);
        }

        // Dropping the jump tracker keeps a knockback arc from being scored as a jump.
        jumpTrackers.remove(player.getUniqueId());

        if (isInCobweb(player.getLocation())) {
            pd.setGraceTicks(Math.max(grace, 55));
            pd.setBuffer("NoWeb", 0);
        }
    }

    /**
     * A velocity is exempt only if it duplicates a recent one and no jump happened in the last 900
     * ms. While a bounce window is open, the jump window is ignored.
     */
    private boolean isVelocityExempt(Player player, PlayerData pd, Vector velocity) {
        UUID playerId = player.getUniqueId();
        Long bounceTime = bounceTrackers.get(playerId);
        boolean bounceWindow = bounceTime != null && System.currentTimeMillis() - bounceTime < 700L;
        if (bounceTime != null && !bounceWindow) {
            // The two-argument remove drops the entry only if it still holds this stale time, so a
            // newer fall timestamp written meanwhile survives.
            bounceTrackers.remove(playerId, bounceTime);
        }

        boolean jumpWindow = !bounceWindow && System.currentTimeMillis() - pd.getLastJumpTime() < 900L;

        return !jumpWindow && pd.isDuplicateVelocity(velocity);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWindChargeHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        String dmgType = event.getDamager().getType().name();
        // Any damager type whose name contains WIND_CHARGE counts, so every wind charge variant is
        // treated alike.
        if (!dmgType.contains("WIND_CHARGE")) return;
        PlayerData pd = plugin.getPlayerData(target);
        if (pd == null) return;

        pd.setWindChargeTick(pd.getCurrentTick());
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerData pd = plugin.getPlayerData(event.getPlayer());
        if (pd == null)
            return;
        // Default teleport grace is 45 ticks, ender pearls 55, and the listed plugin, portal and
        // similar causes 60.
        int grace = 45;
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL)
            grace = 55;
        else if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN || cause == PlayerTeleportEvent.TeleportCause.COMMAND
                || cause == PlayerTeleportEvent.TeleportCause.UNKNOWN
                || cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.SPECTATE
                || cause == PlayerTeleportEvent.TeleportCause.EXIT_BED
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT)
            grace = 60;

        Location to = event.getTo();
        Location from = event.getFrom();
        if (to != null && from != null) {
            double dx = to.getX() - from.getX();
            double dy = to.getY() - from.getY();
            double dz = to.getZ() - from.getZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Jumps longer than 8 blocks raise grace to at least 70 ticks.
            if (dist > 8.0D) {
                grace = Math.max(grace, 70);
            }
        }

        if (to != null) {
            org.bukkit.World world = to.getWorld();
            BlockMaterialCache cache = BlockMaterialCache.getInstance();
            if (world != null) {
                Material below = cache.getMaterialAt(world, to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
                Material feet = cache.getMaterialAt(world, to.getBlockX(), to.getBlockY(), to.getBlockZ());
                // Landing in air above a non-solid block means the player will fall straight after
                // the teleport, so grace is at least 55.
                if (feet == Material.AIR && below != null && !below.isSolid()) {
                    grace = Math.max(grace, 55);
                }
            }
        }

        pd.setTeleportGraceTicks(grace);
        pd.setLastTeleportTime(System.currentTimeMillis());
        pd.setBuffer("Fly", 0);
        pd.setBuffer("FlyBlatantSim", 0);
        pd.setBuffer("VanillaFly", 0);
        pd.setBuffer("Speed", 0);
        pd.setBuffer("BlatantMove", 0);
        pd.setBuffer("BlatantSpeedPulse", 0);
        pd.setBuffer("SpeedSustained", 0);
        pd.setBuffer("LiquidFly", 0);
        pd.resetMotionHistory();

        if (pd.getVehicleTicks() > 0 || event.getPlayer().getVehicle() != null) {
            pd.resetVehicleState();
        }

        pd.resetRollingSpeed();
        pd.resetTeleportState();
    }

    @EventHandler
    public void onRightClick(PlayerInteractEvent event) {
        // The name check covers both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
        if (!event.getAction().name().contains("RIGHT_CLICK"))
            return;
        ItemStack item = event.getItem();
        PlayerData pd = plugin.getPlayerData(event.getPlayer());
        if (item != null && pd != null) {
            pd.setLastInteractTime(System.currentTimeMillis());
            if (item.hasItemMeta()) {
                // Any item with meta gives 180 ticks of grace and clears simulation buffers,
                // because such items may move the player in ways the checks cannot predict.
                pd.setGraceTicks(180);
                pd.resetMotionHistory();

                pd.setBuffer("Simulation", 0);
                pd.setBuffer("Fly", 0);
                pd.setBuffer("Speed", 0);
                pd.setBuffer("LongJump", 0);
                pd.setBuffer("HighJump", 0);
            }
        }

        if (item != null && item.getType().name().contains("WIND_CHARGE") && pd != null) {
            pd.setWindChargeTick(pd.getCurrentTick());
        }
    }

    @EventHandler
    public void onFireworkSpawn(EntitySpawnEvent event) {
        if (event.getEntity() instanceof Firework firework) {
            // Only fireworks attached to a player, as when boosting an elytra, count here.
            // Fireworks launched from the ground have no attached entity.
            org.bukkit.entity.LivingEntity attached = firework.getAttachedTo();
            if (attached instanceof Player player) {
                PlayerData pd = plugin.getPlayerData(player);
                if (pd != null) {
                    long now = System.currentTimeMillis();
                    pd.setLastFireworkTime(now);
                    pd.setLastElytraBoostTime(now);
                    GlideTracker.getInstance().onGlideRecover(player, pd);
                }
            }
        }
    }

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();

        long cooldown = 250L;
        long toggleSince = currentTime - data.getLastGlideToggleTime();
        boolean onGround = GlideUtil.isStandingOnSolid(player);

        // Each toggle within 250 ms of the previous one adds to the count; a slower toggle
        // restarts it at 1. The fifth rapid toggle in a row is the first to flag.
        if (toggleSince < cooldown) {
            int toggles = data.getGlideToggleCount() + 1;
            data.setGlideToggleCount(toggles);
            if (toggles > 4) {
                plugin.handleFlag(player, "Elytra", String.format("durability-exploit (toggles=%d)", toggles), null);
            }
        } else {
            data.setGlideToggleCount(1);
        }
        data.setLastGlideToggleTime(currentTime);

        if (!event.isGliding()) {
            data.setLastGlideStopTime(currentTime);
            data.setElytraLandingTime(currentTime);
        }

        // This counts glide starts made while standing on solid ground within a 4 s cycle.
        if (event.isGliding() && onGround
                && player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR) {
            long window = currentTime - data.getGlideCycleStart();
            if (window > 4000L) {
                data.setGlideCycleStart(currentTime);
                data.setGlideRestarts(1);
            } else {
                int restarts = data.getGlideRestarts() + 1;
                data.setGlideRestarts(restarts);
                if (restarts >= 5) {
                    plugin.handleFlag(player, "Elytra", String.format("ground-cycle (restarts=%d)", restarts), null);
                    // After a flag the count drops to 2, not 1, so continued cycling flags again
                    // after three more restarts.
                    data.setGlideRestarts(2);
                    data.setGlideCycleStart(currentTime);
                }
            }
        }
    }

    @EventHandler
    public void onRiptide(PlayerRiptideEvent event) {
        PlayerData pd = plugin.getPlayerData(event.getPlayer());
        if (pd == null)
            return;
        pd.setLastRiptideTime(System.currentTimeMillis());
        pd.setRiptideTick(pd.getCurrentTick());
        pd.setBuffer("Fly", 0);
        pd.setBuffer("Speed", 0);
        pd.setGraceTicks(35);
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        PlayerData pd = plugin.getPlayerData(event.getPlayer());
        if (pd != null) {
            // Finishing a consume ends item use, so slowdown checks stop treating the player as
            // eating or drinking.
            pd.setUsingItem(false);
        }
    }

    /**
     * Looks for a yaw snap away from a base yaw that returns within 40 to 250 ms. The snap state
     * is cleared once read, so each snap is judged only once.
     */
    private void checkScaffoldRotation(Player player, PlayerData pd, float newYaw, Cancellable event) {
        if (!pd.isTrackingRotationSnap()) {
            return;
        }

        long lastTime = pd.getSnapStartTime();
        long timeSince = System.currentTimeMillis() - lastTime;

        if (timeSince < 40) {
            return;
        }

        if (timeSince > 250) {
            pd.clearRotationSnap();
            return;
        }

        float baseYaw = pd.getSnapBaseYaw();
        float snapYaw = pd.getSnapYaw();

        pd.clearRotationSnap();

        // Sneak bridging at moderate speed, with a steep downward pitch, only decays the buffer,
        // since looking back while placing blocks is legitimate.
        boolean sneakBridging = (player.isSneaking() || pd.wasSneaking())
            && pd.getHorizontalSpeed() > 0.12D && pd.getHorizontalSpeed() <= 0.55D
            && pd.getAirTicks() < 4
            && player.getLocation().getPitch() > 45.0f;

        if (sneakBridging) {
            pd.decayBuffer("Scaffold-RotSnap", 0.5D);
            return;
        }

        // A large yaw snap followed by a return close to the base yaw
        float prevDelta = snapYaw - baseYaw;
        while (prevDelta > 180) prevDelta -= 360;
        while (prevDelta < -180) prevDelta += 360;
        // Wrapping into [-180, 180] measures the short way round. A base of 10 and a snap of 200
        // gives 190, which wraps to -170, a magnitude of 170.
        float prevDeltaMag = Math.abs(prevDelta);

        float newDelta = newYaw - baseYaw;
        while (newDelta > 180) newDelta -= 360;
        while (newDelta < -180) newDelta += 360;
        float newDeltaMag = Math.abs(newDelta);

        if (prevDeltaMag > 18.0f && newDeltaMag < 8.0f) {
            // Starting from zero with no decay in between, the third qualifying revert reaches 6.6
            // and flags. The buffer then restarts at 2.5, above the 3.5 step only after one more
            // hit.
            pd.addBuffer("Scaffold-RotSnap", 2.2D);
            if (pd.getBuffer("Scaffold-RotSnap") > 6.5D) {
                plugin.handleFlag(player, "Scaffold",
                    String.format("rotation-snap-revert (snap=%.1f revert=%.1f)", prevDeltaMag, newDeltaMag), event);
                pd.setBuffer("Scaffold-RotSnap", 2.5D);
            }
            // From the second revert (4.4) onward, each hit also feeds the general Scaffold
            // buffer.
            if (pd.getBuffer("Scaffold-RotSnap") > 3.5D) {
                pd.addBuffer("Scaffold", 1.0D);
            }
        } else {
            pd.decayBuffer("Scaffold-RotSnap", 0.3D);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        if (event.getExited() instanceof Player player) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            // Both exit events can fire for one dismount. The reset only clears state, so running
            // it twice leaves the same result.
            resetMovementState(data);
            data.setInVehicle(false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        if (event.getEntity() instanceof Player player
                && event.getDismounted() instanceof org.bukkit.entity.Vehicle) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null) return;
            resetMovementState(data);
            data.setInVehicle(false);
        }
    }

    private void resetMovementState(PlayerData data) {
        data.resetVehicleState();
        // The dismount tick recorded here is what onPlayerVelocity uses to ignore velocity in the
        // next 2 ticks.
        data.markDismountTick(data.getCurrentTick());
        data.setBuffer("Speed", 0);
        data.setBuffer("BlatantSpeedPulse", 0);
        data.setBuffer("SpeedSustained", 0);
        data.setBuffer("BlatantMove", 0);
        data.setBuffer("Fly", 0);
        data.setBuffer("FlyBlatantSim", 0);
        data.setBuffer("VanillaFly", 0);
        data.setBuffer("LiquidFly", 0);
        data.setBuffer("BoatFly", 0);
        data.setBuffer("HorseFly", 0);
        data.resetMotionHistory();
    }

    // ---- move-event dispatcher (onPlayerMove) ----
    private static final int    HISTORY_LIMIT = 10;

    private static final long EXTENDED_WINDOW_MS = 5000L;

    private final ConcurrentHashMap<UUID, Long>   lastWebTimes       = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Double> jesusMotionHistory = new ConcurrentHashMap<>();

    private static final int SAMPLE_LIMIT = 8;

    /**
     * At HIGHEST priority, cancellations by listeners at lower priorities are already visible. The
     * handler does not ignore cancelled events by annotation, so the check below does it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) return;

        Player player = event.getPlayer();

        if (event.isCancelled()) return;

        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || (player.isFlying() && player.getAllowFlight())) return;

        PlayerData data;
        // Without player data, no check or state update runs.
        if ((data = plugin.getPlayerData(player)) == null) return;

        // Skip movement checks for recent joins
        if (data.isRecentlyJoined(2000)) return;

        data.setSwimming(player.isSwimming());

        boolean nowInVehicle = player.isInsideVehicle() || player.getVehicle() != null;

        // Reset movement state when leaving a vehicle
        if ((data.isVehicleTracked() || data.getVehicleTicks() > 0) && !nowInVehicle) {
            resetMovementState(data);
        }

        data.setInVehicle(nowInVehicle);

        // With the packet pipeline on, PacketListenerImpl records each move packet itself.
        if (!plugin.isUsingPacketEvents()) {
            PacketIntervalTracker.recordPacket(data);
        }

        // Check if player is bypassing checks
        if (data.isBypassing()) {
            data.addViolation("Speed",      0.3);
            data.addViolation("Fly",        0.3);
            data.addViolation("Velocity",   0.5);
            data.addViolation("NoSlow",     0.3);
            data.addViolation("Scaffold",   0.5);
            return;
        }

        long now = System.currentTimeMillis();
        data.tickFlags();
        resetStaleFlags(player, data, now);

        // Track when player is gliding
        if (player.isGliding()) {
            data.markGliding(now);
        }

        // Get from and to locations
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        // Use the stored location pair if one exists
        AttackSample pair = data.pairFor(to);
        if (pair != null) {
            from = pair.getFrom().clone();
            to = pair.getTo().clone();
        }

        if (player.isGliding()) {
            data.resetGlideWindow();
            double dy = to.getY() - from.getY();
            boolean gentleDescent = dy < 0.05 && dy > -1.2;

            // A jump counts as recent with more than 3 air ticks and the last air time within 2
            // seconds.
            boolean recentJump = data.getAirStreak() > 3 && (now - data.getLastAirTime()) < 2000L;

            // The glide start is set only after at least 10 phase moves, and only during a gentle
            // descent that does not follow a jump.
            if (data.getPhaseCount() >= 10) {
                if (gentleDescent && !recentJump) {
                    data.setGlideStart(now);
                }
            }
        } else {
            // Any non-gliding move resets the phase count. The air time is updated only if the
            // count was above zero.
            if (data.getPhaseCount() > 0) {
                data.updateAirTime(now);
            }
            data.setPhaseCount(0);
        }

        data.addRotationHistory(to.getYaw(), to.getPitch());

        // Exactly equal coordinates mean a rotation-only move. Only rotation, scaffold rotation,
        // history and the fly check run for it, and none of the position checks below do.
        boolean positionChanged = !(from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ());
        if (!positionChanged) {
            data.setRotation(to.getYaw(), to.getPitch());
            checkScaffoldRotation(player, data, to.getYaw(), event);
            data.recordLocation(to.clone());
            data.tickFlags();
            checkFly(player, data, to, event, now);
            return;
        }

        boolean serverTpsLagging = isServerLagging();

        // The simulation registries run only when a stored location pair exists and the server is
        // not lagging.
        if (pair != null && !serverTpsLagging && plugin.isCheckEnabled("movement", "simulation")) {
            CheckStateRegistry.check(player, data, from, to);
            MovementStateRegistry.check(player, data, from, to);
            LiquidMovementCheck.checkLiquid(player, data, from, to);
            SimPhysVehicle.checkMovement(player, data, from, to);
        }

        if (plugin.getStatisticalAnomalyCheck() != null && !serverTpsLagging
                && data.addMetricSample("movement-statistics", now, 100L, 50L, 250L)) {
            double d0 = to.getX() - from.getX();
            double d1 = to.getY() - from.getY();
            double d2 = to.getZ() - from.getZ();
            plugin.getStatisticalAnomalyCheck().recordMetric(player, "horizontal_speed",
                    Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2));
        }

        // Any one of these is enough to count as on ground: a box probe at either endpoint, ground
        // just below the destination, or the client's ground claim with support under the player.
        boolean onGround = isCollidingWithBox(data, to) || isCollidingWithBox(data, from)
                || hasGroundBelow(to, 0.15)
                || isOnSolidGround(player);
        if (!onGround) {
            data.updateGroundState();
        }
        data.setOnGround(onGround);

        data.setLastPosition(to);
        data.recordMoveSample(to, onGround);

        if (data.hasPendingVelocity() && !data.isAirborneBoost()) {
            Vector pv = data.getPendingVelocity();
            if (pv == null || Math.abs(pv.getY()) <= 0.01) {
                data.setVelocityActive(false);
            } else {
                data.consumeVelocity();
                double dy = to.getY() - from.getY();
                // A rise that matches the pending vertical velocity within 0.005 counts as the
                // knockback being taken, so tracking ends here.
                if (dy > 0.0 && Math.abs(dy - pv.getY()) <= 0.005) {
                    data.addViolation("Velocity", 1.0);
                    data.setVelocityActive(false);
                } else {
                    int ticks3 = data.getVelocityTicks();
                    // The velocity window grows with ping in whole 40 ms steps and never drops
                    // below 28 ticks: a ping of 80 gives 80/40+26 = 28, and a ping of 200 gives
                    // 31.
                    int maxVelTicks = Math.max(28, data.getPingEstimate() / 40 + 26);
                    if (ticks3 > maxVelTicks) {
                        int checkNear = isNearSolid(to.clone().add(0,2,0)) || isNearSolid(from.clone().add(0,2,0)) ? 1 : 0;
                        int lowVel = Math.abs(pv.getY()) < 0.32 ? 1 : 0;
                        int budget = data.getPingEstimate() > 120 ? 1 : 0;
                        int offTrack = data.getFallDistance() > 35.0 ? 1 : 0;
                        int hasData = data.hasAlerts() ? 1 : 0;
                        // If any mitigating condition holds, the miss is recorded without a flag.
                        // These conditions are a ceiling within two blocks above either endpoint,
                        // knockback weaker than 0.32, ping over 120, fall distance over 35, or
                        // existing alerts.
                        if (budget != 0 || offTrack != 0 || hasData != 0 || checkNear != 0 || lowVel != 0) {
                            data.addViolation("Velocity", 0.8);
                        } else {
                            data.raiseViolation("Velocity", 0.8);
                            if (data.getViolation("Velocity") > 5.0) {
                                plugin.handleFlag(player, "Velocity",
                                        String.format("transaction-confirm (missed expected=%.3f, ticks=%d)",
                                                pv.getY(), ticks3),
                                        event);
                            }
                        }
                        // Velocity tracking ends after the window expires, whether or not a flag
                        // was raised.
                        data.setVelocityActive(false);
                    }
                }
            }
        }

        boolean wasOnGround = data.updateGroundState();

        Vector delta = to.toVector().subtract(from.toVector());
        data.addMotionHistory(delta);
        double distance = Math.sqrt(delta.getX() * delta.getX()
                + delta.getY() * delta.getY()
                + delta.getZ() * delta.getZ());

        // A move longer than 10 blocks is handled like a teleport: fly checks cool down and the
        // last move time is dropped. With a recent flag or teleport, the cooldown is the velocity
        // budget but at least 40, and FlyBlatantSim is kept.
        if (distance > 10.0) {
            long now2 = System.currentTimeMillis();
            boolean recentFlag = (data.isTeleporting() || now2 - data.getLastFlagTime() < 3000L);
            if (!recentFlag) {
                data.setFlyCooldown(50);
                data.setViolation("Fly", 0.0);
                data.setViolation("FlyBlatantSim", 0.0);
                lastMoveTimes.remove(player.getUniqueId());
            } else {
                data.setFlyCooldown(Math.max(data.getVelocityBudget(), 40));
                data.setViolation("Fly", 0.0);
                lastMoveTimes.remove(player.getUniqueId());
            }
        } else if (distance > 8.0) {
            double vertDist = Math.abs(delta.getY());
            boolean isVertical = vertDist > distance * 0.75 && vertDist > 1.2;
            int vt = data.getStillTicks();
            boolean isCalm = vt >= 20 && !data.isTeleporting() && !data.hasRecentTeleport()
                    && !data.isSpectating()
                    && System.currentTimeMillis() - data.getLastFlagTime() >= 3000L
                    && !player.isGliding();
            if (!isVertical || !isCalm) {
                data.setFlyCooldown(Math.max(data.getVelocityBudget(), 25));
                lastMoveTimes.remove(player.getUniqueId());
            }
        }

        // Leaving the ground without support: look for water walking or spoofed ground
        if (wasOnGround && !onGround && !data.hasRecentTeleport() && !data.isTeleporting()) {
            boolean onGroundBox = isCollidingWithBox(data, to) || isCollidingWithBox(data, from);
            if (!onGroundBox && !hasEntitySupport(player, to) && !hasEntitySupport(player, from)) {
                if (!isNearSpecialBlock(to) && !isNearSpecialBlock(from)) {

                    boolean recentSteer = System.currentTimeMillis() - data.getLastSteerTime() < 1200L;
                    boolean isWater = isInWaterColumn(to);
                    boolean nearGround = isNearSpecialBlock(to) || isNearSpecialBlock(from);
                    // This reads the player's current pitch, not the event's destination rotation.
                    boolean isElytra = player.getLocation().getPitch() > 48f;
                    boolean hasEdgeJump = isElytra && data.getAirTicksCount() < 18 && data.getFallDistance() < 90.0;
                    boolean scaffoldSpeed = data.getAirTicksCount() > 0;
                    boolean isSwim = data.getAirTicksCount() <= 8 && delta.getY() > 0.0;

                    if (isWater) {
                        data.markWaterContact();
                        boolean nearSolidGnd = hasSolidBlockBelow(from) || hasSolidBlockBelow(to);
                        double vertSpd = Math.abs(delta.getY());
                        double horizSpd = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
                        boolean notInWater = vertSpd < 0.08 && !player.isSwimming() && !player.isInWater();
                        // Water walking means all of the following: a water column below, no solid
                        // block nearby, vertical speed under 0.08, neither swimming nor in water
                        // by the server's view, and horizontal speed over 0.02.
                        if (isWater && !nearSolidGnd && notInWater && horizSpd > 0.02) {
                            data.raiseViolation("Jesus", 1.5);
                            if (data.getScaffoldTicks() >= 3) {
                                data.raiseViolation("Jesus", 1.5);
                            }
                            // After a flag the score is set back to 2.0 rather than zero, so a
                            // continuing pattern flags again sooner.
                            if (data.getViolation("Jesus") >= 5.0) {
                                plugin.handleFlag(player, "Jesus", "water-walk (spoof)", event);
                                data.setViolation("Jesus", 2.0);
                            }
                        } else if (!nearGround && !recentSteer && !hasEdgeJump && (!isElytra || scaffoldSpeed)) {
                            if (data.getScaffoldTicks() > 12) {
                                data.addViolation("Scaffold", 1.0);
                                data.resetScaffold();
                            }
                        } else if (data.getScaffoldTicks() > 12) {
                            data.addViolation("Scaffold", 2.0);
                            data.resetScaffold();
                        }
                    } else if (!nearGround && !recentSteer && !hasEdgeJump && (!isElytra || scaffoldSpeed)) {
                        if (isElytra) {
                            data.markWaterContact();
                            if (data.getScaffoldTicks() > 10) {
                                data.addViolation("Scaffold", 1.0);
                                if (data.getScaffoldTicks() > 16) data.resetScaffold();
                            }
                        } else if (!scaffoldSpeed && !isSwim) {
                            data.markWaterContact();
                            if (data.getScaffoldTicks() > 4) {
                                boolean nearGnd2 = hasSolidBlockBelow(from);
                                if (isInWaterColumn(to) && !nearGnd2) {
                                    data.raiseViolation("Jesus", 2.0);
                                    if (data.getViolation("Jesus") >= 5.0) {
                                        plugin.handleFlag(player, "Jesus", "water-walk (spoof)", event);
                                        data.setViolation("Jesus", 2.0);
                                    }
                                } else {
                                    data.raiseViolation("Scaffold", 2.0);
                                    if (data.getViolation("Scaffold") > 5.0) {
                                        plugin.handleFlag(player, "Scaffold", "invalid-ground (spoofing)", event);
                                        data.setViolation("Scaffold", 3.0);
                                    }
                                }
                            }
                        } else {
                            if (data.getScaffoldTicks() > 0) data.addViolation("Scaffold", 1.5);
                            data.resetScaffold();
                        }
                    } else {
                        data.markWaterContact();
                        if (data.getScaffoldTicks() > 12) {
                            data.addViolation("Scaffold", 2.0);
                            data.resetScaffold();
                        }
                    }
                } else {
                    data.resetScaffold();
                    data.addViolation("Scaffold", 0.2);
                    data.addViolation("Jesus", 0.2);
                }
            } else {
                // Support from the ground box or an entity restores the ground distance to the
                // last safe height.
                data.setGroundDistance(data.getLastSafeHeight());
                data.resetScaffold();
                data.addViolation("Scaffold", 1.0);
                data.addViolation("Jesus", 0.5);
            }
        } else {
            data.resetScaffold();
            data.addViolation("Scaffold", 0.1);
        }

        data.setLastMoveTime(now);
        data.setRotation(to.getYaw(), to.getPitch());
        checkScaffoldRotation(player, data, to.getYaw(), event);

        // Only descents faster than 0.03 per move update the fall speed.
        if (delta.getY() < -0.03) data.setFallSpeed(delta.getY());

        double speed = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        data.setVelocity(delta);
        data.setHorizontalSpeed(speed);
        data.setVerticalSpeed(delta.getY());

        // Location equality compares world, coordinates, yaw and pitch, so only fully identical
        // destinations count as repeats. More than 5 in a row raise Packet, and a flag is raised
        // at 6.0.
        if (data.getLastTo() != null && data.getLastTo().equals(to)) {
            data.setRepeatCount(data.getRepeatCount() + 1);
            if (data.getRepeatCount() > 5) {
                data.raiseViolation("Packet", 2.0);
                if (data.getViolation("Packet") >= 6.0) {
                    plugin.handleFlag(player, "Packet", "Duplicate", event);
                }
            }
        } else {
            data.setRepeatCount(0);
            data.addViolation("Packet", 0.3);
        }

        data.recordLocation(to.clone());

        // If any of these eight scores is over 1.0, the ground bookkeeping below is skipped even
        // when the player is on ground.
        boolean isFlagged = data.getViolation("Fly") > 1.0
                || data.getViolation("Speed") > 1.0
                || data.getViolation("Step") > 1.0
                || data.getViolation("AirJump") > 1.0
                || data.getViolation("LongJump") > 1.0
                || data.getViolation("HighJump") > 1.0
                || data.getViolation("Jesus") > 1.0
                || data.getViolation("Spider") > 1.0;
        boolean teleported = data.isTeleporting();

        if (!teleported) {
            if (onGround && !isFlagged) {
                if (hasSolidBlockBelow(from)) {
                    data.recordWaterContact(from);
                }
                data.incrementPhaseCountSafe();
                data.resetAirCounters();
            } else {
                data.resetAirJumps();
                data.clearGroundStreak();
            }
        }

        boolean hasCollision = isCollidingWithSolid(to);
        boolean hasLiquid = isCollidingWithSolid(from) || isInWaterFoliage(from) || isInWaterFoliage(to);
        boolean hasClimbable = isNearClimbable(to) || isNearClimbable(from);

        // Touching a solid block or liquid restores the air budget to the last safe height.
        if (hasCollision || hasLiquid) data.setAirBudget(data.getLastSafeHeight());

        if (hasBoatSupport(player, to) || hasBoatSupport(player, from))
            data.setGroundDistance(data.getLastSafeHeight());

        if (hasLiquid && !hasCollision) data.setStepHeight(6);

        double maxSpeed = calculateUncertainty(player, data, from, to, hasLiquid, hasCollision);
        MovementFlags ctx = MovementFlags.build(
                player, data, now,
                hasClimbable,
                isNearSpecialBlock(from) || isNearSpecialBlock(to),
                serverTpsLagging);

        // This default is replaced by the simulator's result whenever the simulation runs.
        double hBuffer = data.isAirborneBoost() ? 0.06 : 0.0001;
        double vBuffer = 0.0;

        // The coyote window clears the other windows and the Simulation score before the exemption
        // test below, which it also triggers.
        if (ctx.isCoyoteWindow()) {
            data.setGlideActive(false);
            data.resetJumpWindow();
            data.resetVehicleWindow();
            data.resetTeleportWindow();
            data.setViolation("Simulation", 0.0);
        }

        // Any lag, a disabled simulation, an exemption or an open window skips the simulator, so
        // hBuffer keeps its default and vBuffer stays 0.
        if (serverTpsLagging || !plugin.isCheckEnabled("movement", "simulation")
                || data.isExemptFromMovement()
                || ctx.isJumpWindow()
                || ctx.isVehicleWindow()
                || ctx.isTeleportWindow()
                || ctx.isCoyoteWindow()) {
            data.setGlideActive(false);
            data.resetJumpWindow();
            data.resetVehicleWindow();

            if (ctx.isSomeWindow() || ctx.isJumpWindow()
                    || ctx.isVehicleWindow() || ctx.isTeleportWindow()
                    || ctx.isCoyoteWindow()) {
                data.addViolation("Simulation", 0.3);
            }
            if (ctx.isLowVelocity()) {
                data.addViolation("Simulation", 0.15);
            }
        } else {
            checkTimer(player, data, event);

            SimulationOutput r = plugin.getSimulationEngine().simulate(
                    player, from, to, data, ctx);

            hBuffer = r.getHorizontal();
            vBuffer = r.getVertical();

            data.setPredictedH(hBuffer);

            // The deviation score is evaluated only after more than 15 consecutive simulated
            // moves.
            if (data.getConsecutive() > 15) {
                double ewma = data.getEwma();
                int consecutive = data.getConsecutiveCount();

                // Threshold example: with maxSpeed 0.3 and no airborne boost, the high threshold
                // is 0.31 and the low one is 0.3*0.65+0.005 = 0.2. With the boost they are 0.42
                // and 0.265.
                double threshHigh = maxSpeed + (data.isAirborneBoost() ? 0.12 : 0.01);
                double threshLow = maxSpeed * 0.65 + (data.isAirborneBoost() ? 0.07 : 0.005);

                // The simulation flags only when both its world and uncertainty scores are low
                // enough to trust the prediction.
                boolean worldKnown = data.getViolation("SimWorldUnknown") < 0.50
                        && data.getViolation("SimUncertainty") < 0.65;
                double score = ThreatScores.speedScore(data, hBuffer, Math.max(0.01, vBuffer), data.getViolation("SimUncertainty"));
                if (worldKnown && consecutive >= 7 && score >= 0.58
                        && (ewma > threshHigh || (consecutive >= 12 && ewma > threshLow))) {
                    data.raiseViolation("Simulation", 1.2 + score * 0.9);
                    data.addSimulationDecay(0.025);
                    // After a flag the score drops to 1.8 rather than zero, so a continuing
                    // deviation can flag again after fewer moves.
                    if (data.getViolation("Simulation") >= 3.2) {
                        plugin.handleFlag(player, "Simulation",
                                String.format("phys-dev (ewma=%.4f consec=%d conf=%.2f)", ewma, consecutive, score), event);
                        data.setViolation("Simulation", 1.8);
                    }
                } else {
                    data.addViolation("Simulation", 0.22);
                    data.applySimDecay(0.015);
                }
            }
        }

        if (!data.isExemptFromMovement() && !ctx.isSomeWindow()
                && !ctx.isJumpWindow() && !ctx.isVehicleWindow()
                && !ctx.isTeleportWindow() && !ctx.isCoyoteWindow()
                && !ctx.isFrozen()) {
            // The horizontal error is clamped at zero when the vertical buffer exceeds the
            // horizontal one.
            double errH = Math.max(0.0, hBuffer - vBuffer);
            data.setLastMovementPredResult(new MovementPredictor.PredResult(hBuffer, errH, data.getEwma()));
        } else {
            data.setLastMovementPredResult(MovementPredictor.PredResult.clean());
        }

        boolean hasJumped = data.isAirborneBoost();
        boolean recentHit = AttackWindowListener.wasHit(player);
        // A recent hit or an API movement exemption skips every check below. Instead, the else
        // branch clears the movement scores and still records the locations.
        boolean skipCheck = recentHit || NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT);

        if (!skipCheck) {
            if (plugin.isCheckEnabled("movement", "jesus")) checkJesus(player, data, to, from, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "bounce") && !serverTpsLagging)
                checkBounce(player, data, delta, from, event);
            if (plugin.isCheckEnabled("movement", "highjump") && !serverTpsLagging)
                checkHighJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "vulcanjump") && !serverTpsLagging)
                checkVulcanJump(player, data, delta, to, from, event);
            if (plugin.isCheckEnabled("movement", "fly")) checkFlight(player, data, delta, to, from, event, hBuffer, hasJumped);
            if (plugin.isCheckEnabled("movement", "airjump") && !serverTpsLagging)
                checkAirJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "speed")) checkSpeed(player, data, delta, speed, from, to, onGround, event);
            if (plugin.isCheckEnabled("movement", "groundspoof"))
                checkGroundSpoof(player, data, to, from, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "phase") || plugin.isCheckEnabled("movement", "noclip"))
                checkPhase(player, data, from, to, delta, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "clicktp")) checkClickTeleport(player, data, from, to, event);
            if (plugin.isCheckEnabled("movement", "step")) checkStep(player, data, delta, to, event);
            if (plugin.isCheckEnabled("movement", "nofall") || plugin.isCheckEnabled("damage", "nofall"))
                checkNoFall(player, data, to, event);
            if (plugin.isCheckEnabled("movement", "fastclimb")) checkFastClimb(player, data, to, delta, event);
            if (plugin.isCheckEnabled("movement", "blatantmove") && !serverTpsLagging)
                checkBlatantMove(player, data, delta, event);
            if (!serverTpsLagging) {
                GlideUtil.checkElytraFly(player, data, from, to, plugin);
                BoatFlyCheck.check(player, data, from, to, plugin);
            }
            if (plugin.isCheckEnabled("movement", "elytra")
                    || plugin.isCheckEnabled("movement", "elytrafly")
                    || plugin.isCheckEnabled("movement", "extraelytra"))
                checkElytraFlight(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "noslow") || plugin.isCheckEnabled("movement", "noweb"))
                checkNoSlowAndNoWeb(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "antivoid") && !serverTpsLagging)
                checkVoidFall(player, data, to, delta, event);
            if (plugin.isCheckEnabled("movement", "guimove") && !serverTpsLagging)
                checkGuiMove(player, data, delta, event);
            if (!serverTpsLagging && (plugin.isCheckEnabled("movement", "scaffold")
                    || plugin.isCheckEnabled("block", "scaffold")))
                checkScaffold(player, data, delta, to, event, hasJumped);
            if (plugin.isCheckEnabled("movement", "spider")) checkSpider(player, data, to, from, delta, event);
            if (plugin.isCheckEnabled("movement", "longjump") && !serverTpsLagging)
                checkLongJump(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "sneak") && !serverTpsLagging)
                checkSneak(player, data, speed, event);
            if (plugin.isCheckEnabled("movement", "boatfly") && !serverTpsLagging)
                checkBoatFly(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "vehiclecontrol") && !serverTpsLagging)
                checkVehicleControl(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "entityspeed") && !serverTpsLagging)
                checkEntitySpeed(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "parkour") && !serverTpsLagging)
                checkParkour(player, data, to, from, event);
            if (plugin.isCheckEnabled("movement", "slippy") && !serverTpsLagging)
                checkIceSpeed(player, data, speed, from, event);
            if (plugin.isCheckEnabled("movement", "anchor") && !serverTpsLagging)
                checkAnchor(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "safewalk") && !serverTpsLagging)
                checkSafeWalk(player, data, delta, to, event);
            if (plugin.isCheckEnabled("movement", "strafe")) checkStrafe(player, data, delta, speed, event);
            if (plugin.isCheckEnabled("movement", "invalidsprint") && !serverTpsLagging) {
                checkInvalidSprint(player, data, delta, speed, event);
                checkSprintOmniRotational(player, data, delta, speed, event);
            }
            if (plugin.isCheckEnabled("movement", "badpackets")) checkBadPackets(player, data, to, from, event);
            if (plugin.isCheckEnabled("movement", "blink")) checkBlink(player, data, from, to, event);
            if (plugin.isCheckEnabled("movement", "antidisabler")) checkAntiDisabler(player, data, now, event);
            if (plugin.isCheckEnabled("combat", "velocity") || plugin.isCheckEnabled("movement", "velocity"))
                checkVelocity(player, data, delta, event);
            if (plugin.isCheckEnabled("movement", "speed"))
                checkRollingSpeed(player, data, speed, onGround, event);
            // This is captured before the grounded and airborne branches below change the counter,
            // because the low-hop record needs the value from before takeoff.
            int prevAirJumps = data.getAirJumps();
            // Stored locations and the grounded flag are updated only after every check above has
            // run, so those checks still see the previous move's stored state.
            data.setLocations(from, to);
            data.setGroundedFlag(onGround);
            data.setSneaking(player.isSneaking());
            if (onGround) {
                int airTicksCount = data.getAirTicksCount();
                if (airTicksCount > 0) {
                    // A landing counts as coyote only after at least 2 air ticks with a minimum
                    // descent of 0.10 or more.
                    if (airTicksCount >= 2 && data.getMinDescent() >= 0.10) {
                        data.setCoyote(true);
                    } else {
                        data.setCoyote(false);
                    }
                    data.setFallDistanceValue(0.0);
                }
                data.setAirJumps(data.getAirJumps() + 1);
                data.setAirTicksCount(0);
                data.resetAirJumpStreak();
                // An air time of 1 to 8 ticks raises FlightCoyote to at least the air ticks plus
                // 2, so 5 ticks gives 7.0. Longer air times or repeated grounded moves lower it by
                // 1.0 per move, never below zero.
                if (airTicksCount > 0 && airTicksCount <= 8) {
                    data.setViolation("FlightCoyote",
                            Math.max(data.getViolation("FlightCoyote"), airTicksCount + 2.0));
                } else if (data.getViolation("FlightCoyote") > 0) {
                    data.setViolation("FlightCoyote",
                            Math.max(0.0, data.getViolation("FlightCoyote") - 1.0));
                }
                // FlightCoyote and AirJumpStreak are cleared only after more than 5 grounded moves
                // in a row with FlightCoyote already below 2.5.
                if (data.getAirJumps() > 5 && data.getViolation("FlightCoyote") < 2.5) {
                    data.setViolation("FlightCoyote", 0.0);
                    data.setViolation("AirJumpStreak", 0.0);
                }
                data.setViolation("AirWalk", 0.0);
            } else {
                double fallDist = to.getY() - from.getY();
                if (fallDist > data.getMinDescent()) data.setFallDistanceValue(fallDist);
                data.setAirTicksCount(data.getAirTicksCount() + 1);
                data.setAirJumps(0);
                data.incrementAirJumpStreak();
                data.setViolation("FlightCoyote", 0.0);
                checkAirWalk(player, data, delta.getY(), speed, from, to, event, onGround);
            }

            // This block runs on the first airborne move with upward motion, which is the takeoff
            // tick.
            if (!onGround && data.getAirTicksCount() == 1 && delta.getY() > 0.0) {
                boolean exempt = data.isExemptFromMovement() || data.hasRecentTeleport()
                        || data.isTeleporting() || data.isAirborneBoost() || data.hasAlerts()
                        || player.isInsideVehicle() || player.isGliding()
                        || player.hasPotionEffect(PotionEffectType.LEVITATION)
                        || isOnGround(data, to, from)
                        || isNearClimbable(to) || isNearClimbable(from);
                if (!exempt) {
                    // The air-jump counter rises once per grounded move and is zeroed in the air,
                    // so this is the number of grounded moves before the lift, minus one. For
                    // example, a previous value of 3 gives 2.
                    int airJumpsBeforeLift = Math.max(0, prevAirJumps - 1);
                    double simBestHRaw = data.getViolation("SimBestHRaw");
                    Deque<double[]> history = data.getLowHopHistory();
                    history.addLast(new double[]{ speed, airJumpsBeforeLift,
                            System.currentTimeMillis(), simBestHRaw});
                    while (history.size() > 10) history.pollFirst();
                    findBestVelocityRecord(data);
                    boolean noJumpBoost = !player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
                    double liftY = delta.getY();
                    // A takeoff between 0.28 and 0.38 is below JUMP_VELOCITY. Combined with
                    // horizontal speed over 0.22 and at most one grounded move before it, this
                    // counts as an anomalous lift unless jump boost is active.
                    boolean anomalousLift = noJumpBoost
                            && liftY > 0.28 && liftY < 0.38
                            && speed > 0.22
                            && airJumpsBeforeLift <= 1;
                    if (anomalousLift) {
                        data.raiseViolation("LowHop", 1.2);
                        if (data.getViolation("LowHop") >= 6.0) {
                            plugin.handleFlag(player, "Speed",
                                    String.format("low-hop (y=%.3f h=%.3f)", liftY, speed), event);
                            data.setViolation("LowHop", 2.0);
                        }
                    } else {
                        data.addViolation("LowHop", 0.4);
                    }
                }
            }
            data.clearTickState();
        } else {
            // These scores are cleared so that the exempt period cannot leave them high when
            // checks resume.
            data.setViolation("Fly", 0.0);
            data.setViolation("Speed", 0.0);
            data.setViolation("RollingSpeed", 0.0);
            data.setViolation("FlyBlatantSim", 0.0);
            data.setViolation("VanillaFly", 0.0);
            data.setViolation("LiquidFly", 0.0);
            data.setViolation("NoSlow", 0.0);
            data.setViolation("NoWeb", 0.0);
            lastMoveTimes.remove(player.getUniqueId());
            data.resetTeleportWindow();
            data.setLocations(from, to);
        }
    }

    // ---- fly, speed, tick-bias and timer checks ----
    /*
     * Movement checks run per move event, each gated by its own config toggle and scored through
     * PlayerData violation counters before reporting via plugin.handleFlag.
     */
    /**
     * Per-player count of consecutive airborne moves in checkFly; removed whenever the player is
     * exempt or touches stable ground.
     */
    private final ConcurrentHashMap<UUID, Integer> driftStates = new ConcurrentHashMap<>();
    
    private static final int MAX_HISTORY = 2048;
    private static final double FRICTION = 0.4;
    private static final int[] ALLOWED_MATERIAL_IDS = {1, 2, 3, 4, 7, 9, 11};
    
    private void checkFly(Player player, PlayerData data, Location currentLoc, PlayerMoveEvent event, long now) {
        if (!this.plugin.isCheckEnabled("movement", "fly")) return;

        // Skip while exempt, in special movement states or shortly after certain events
        boolean lagComp = data.hasRecentTeleport();

        if (data.isExemptFromMovement() || lagComp || data.isTeleporting()
                || data.hasMovementBypass() || data.isMovementSuspended() || player.isInsideVehicle()
                || player.isGliding() || player.isRiptiding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastVelocityTime() < 3000L
                || now - data.getLastDamageTime() < 2500L
                || now - data.getLastSetbackTime() < 1500L
                || now - data.getLastElytraTime() < 5000L
                || now - data.getLastTeleportTime() < 3000L
                || isInWaterFoliage(currentLoc) || isCollidingWithSolid(currentLoc)
                || isClimbable(currentLoc) || isNearClimbable(currentLoc)
                || isInCobweb(currentLoc) || isInCobweb(event.getFrom())) {
            // Clearing the streak here means an exemption breaks the hover run, so counting
            // restarts from 1 afterwards.
            driftStates.remove(player.getUniqueId());
            return;
        }

        boolean stableGround = isCollidingWithBox(data, currentLoc) || isOnSolidSurface(currentLoc, 0.15) || isStandingInBox(currentLoc);
        data.setStableGround(stableGround);
        if (stableGround) {
            driftStates.remove(player.getUniqueId());
            data.setAirTicks(0);
            return;
        }
        data.setAirTicks(data.getAirTicks() + 1);

        // --- Hovering Check (static hover detection) ---
        int stillTicks = driftStates.merge(player.getUniqueId(), 1, Integer::sum);
        // Both the streak and the air tick counter must pass 20, so a reset of either one delays
        // flagging.
        if (stillTicks > 20 && data.getAirTicks() > 20) {
            data.addViolation("Fly", 1.2);
            if (data.getViolation("Fly") > 3.0) {
                this.plugin.handleFlag(player, "Fly", String.format("static-hover (stillTicks=%d air=%d)", stillTicks, data.getAirTicks()), event);
                // Taking back only the added 1.2 leaves the score above 3.0 after a flag (e.g. 3.6
                // to 2.4), so every further qualifying move flags again.
                data.reduceViolation("Fly", 1.2);
            }
        }
    }
    
    private void checkSpeed(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!this.plugin.isCheckEnabled("movement", "speed")) {
            return;
        }
        if (data.hasMovementBypass() || data.isExemptFromMovement() || data.hasRecentTeleport() || data.isTeleporting() || data.isMovementSuspended() || player.isInsideVehicle() || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return;
        }
        Deque<double[]> dq = data.getBhopSamples();
        // Fewer than 8 samples gives too little data; bhopAutoJump needs 9 and bhopLowProfile
        // needs 10, so they stay off until the deque is that long.
        if (dq.size() < 8) {
            return;
        }
        List<double[]> recent = new ArrayList<>(dq);
        int window = Math.min(10, recent.size());
        List<double[]> last = recent.subList(recent.size() - window, recent.size());
        
        double avgSpeed = 0.0;
        for (double[] e : last) {
            avgSpeed += e[0];
        }
        avgSpeed /= (double)last.size();
        double variance = 0.0;
        for (double[] e : last) {
            double d = e[0] - avgSpeed;
            variance += d * d;
        }
        variance /= (double)last.size();
        double stdDev = Math.sqrt(variance);
        
        int groundTickCount = 0;
        int airborneTickCount = 0;
        double avgVDelta = 0.0;
        for (double[] e : last) {
            double vDelta = e[1];
            avgVDelta += vDelta;
            // A zero vertical delta counts as both a ground tick and an airborne tick, so a fully
            // flat window can satisfy every pattern at once.
            if (vDelta == 0.0) {
                ++groundTickCount;
                ++airborneTickCount;
                continue;
            }
            if (!(vDelta <= 1.0)) continue;
            ++airborneTickCount;
        }
        avgVDelta /= (double)last.size();
        
        boolean suspiciousConsistency = stdDev < 0.0025 && groundTickCount >= window && avgSpeed > 0.34 && avgVDelta < 0.05;
        boolean bhopAutoJump = groundTickCount >= window && avgVDelta < 0.05 && avgSpeed > 0.36 && stdDev < 0.008 && window >= 9;
        boolean bhopLowProfile = airborneTickCount >= window && avgVDelta <= 0.15 && stdDev < 0.006 && avgSpeed > 0.36 && window >= 10;
        boolean suspiciousBias = false;
        double avgBias = 0.0;
        double biasStdDev = 0.0;
        int ping = data.getPingEstimate();
        if (this.plugin.isCheckEnabled("movement", "hopbias") && ping <= 200) {
            double biasSum = 0.0;
            double speedSum = 0.0;
            for (double[] e : last) {
                biasSum += e.length > 3 ? e[3] : 0.0;
                speedSum += e[0];
            }
            avgBias = biasSum / (double)last.size();
            double avgSpeedLocal = speedSum / (double)last.size();
            double biasVariance = 0.0;
            for (double[] e : last) {
                double rawBias = e.length > 3 ? e[3] : 0.0;
                double delta = rawBias - avgBias;
                biasVariance += delta * delta;
            }
            biasVariance /= (double)last.size();
            biasStdDev = Math.sqrt(biasVariance);
            // At 100 ms ping this gives 0.23, so the 0.26 floor wins, and the stddev limit becomes
            // max(0.012, 0.0805) = 0.0805.
            double baseBiasThreshold = 0.14 + (double)ping * 0.0009;
            boolean veryStable = biasStdDev < 1.0E-5;
            // Bias that barely varies and stays under 0.28 is treated as normal, which keeps
            // steady low values out of suspiciousBias.
            boolean originLike = veryStable && avgBias < 0.28;
            boolean positiveBiasWindow = avgBias > Math.max(baseBiasThreshold, 0.26) && biasStdDev < Math.max(0.012, baseBiasThreshold * 0.35) && biasStdDev > 1.0E-5 && avgBias < 0.5;
            boolean quantizedBias = veryStable && avgBias > 0.34 && avgBias < 0.55;
            suspiciousBias = !originLike && avgSpeedLocal > 0.36 && (positiveBiasWindow || quantizedBias);
        }
        if (!suspiciousConsistency && !bhopAutoJump && !bhopLowProfile && !suspiciousBias) {
            data.resetBhopStreak();
            return;
        }
        data.incrementBhopStreak();
        // Auto-jump needs 4 streak hits, bias-only windows need 8, and all other patterns need 6;
        // the message choice below uses the same order.
        int requiredFlags = bhopAutoJump ? 4 : (!suspiciousConsistency && !bhopLowProfile ? (suspiciousBias ? 8 : 6) : 6);
        if (data.getBhopStreak() >= requiredFlags) {
            Object banMsg = bhopAutoJump ? String.format("bhop-autojump (perfect=%d/%d meanGT=%.2f spd=%.3f)", groundTickCount, window, avgVDelta, avgSpeed) : (!suspiciousConsistency && !bhopLowProfile ? String.format("bhop-bias (bias=%.5f stddev=%.5f)", avgBias, biasStdDev) : String.format("bhop-consistency (stddev=%.5f perfect=%d/%d)", stdDev, groundTickCount, window));
            this.plugin.handleFlag(player, "Speed", (String)banMsg, event);
            data.resetBhopStreak();
            // Keep only the newest sample after flagging
            double[] newestEntry = dq.peekLast();
            dq.clear();
            if (newestEntry != null) {
                dq.addLast(newestEntry);
            }
        }
    }

    private void checkTickBias(Player player, PlayerData data, PlayerMoveEvent event, Location to, Location from) {
        if (!this.plugin.isCheckEnabled("movement", "speed") || !this.plugin.isCheckEnabled("movement", "hopbias")) {
            return;
        }

        if (data.hasMovementBypass() || data.isExemptFromMovement() || data.hasRecentTeleport() || data.isTeleporting()
                || data.isMovementSuspended() || player.isInsideVehicle() || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || isOnGround(data, from, to) || isNearClimbable(from) || isNearClimbable(to)) {
            return;
        }

        // Only evaluated under low ping and low jitter
        int ping = data.getPingEstimate();
        if (ping > 180) return;

        double jitter = data.getPingJitter();
        if (jitter > 55.0) return;

        // Samples and violations are kept per offset value, so each allowed offset builds its own
        // 12-sample window and its own score.
        int blockId = data.getTickOffset();
        boolean allowedSurface = false;
        for (int allowed : ALLOWED_MATERIAL_IDS) {
            if (allowed == blockId) { allowedSurface = true; break; }
        }
        if (!allowedSurface) return;

        data.addTickBiasSample(blockId, Math.abs(data.getViolation("SimBestHRaw")), Math.abs(data.getViolation("SimBestVRaw")));
        Deque<double[]> dq = data.getTickBiasSamples(blockId);
        if (dq.size() < 12) return;

        double avgH = 0.0;
        double avgV = 0.0;
        for (double[] e : dq) {
            avgH += e[0];
            avgV += e[1];
        }
        int count = dq.size();
        avgH /= (double) count;
        avgV /= (double) count;

        double varianceH = 0.0;
        double varianceV = 0.0;
        for (double[] e : dq) {
            double dh = e[0] - avgH;
            double dv = e[1] - avgV;
            varianceH += dh * dh;
            varianceV += dv * dv;
        }
        varianceH /= (double) count;
        varianceV /= (double) count;
        double stdDevH = Math.sqrt(varianceH);
        double stdDevV = Math.sqrt(varianceV);

        double uncertainty = data.getViolation("SimUncertainty");
        // Example: ping 60, jitter 20, uncertainty 0 gives 1 + 0.5 + 0.25 = 1.75, so
        // biasThresholdH = (0.012 + 0.066) * 1.75 = 0.1365.
        double adaptiveScale = 1.0 + ((double) ping / 120.0) + (jitter / 80.0) + (uncertainty * 0.85);
        double biasThresholdH = (0.012 + ((double) ping * 0.0011)) * adaptiveScale;
        double biasThresholdV = (0.028 + ((double) ping * 0.0014)) * adaptiveScale;

        // The mean must beat the threshold and stay at least four standard deviations above zero,
        // so only steady offsets count.
        boolean horizontalBias = avgH > biasThresholdH
                && stdDevH < (avgH * 0.45)
                && avgH > (stdDevH * 4.0)
                && avgH > 0.018;
        boolean verticalBias = avgV > biasThresholdV
                && stdDevV < (avgV * 0.45)
                && avgV > (stdDevV * 4.0)
                && avgV > 0.035;

        double biasScore = 0.0;
        // The score is clamped to 0..1 and reaches 1.0 once the mean hits 2.2 times its threshold.
        if (horizontalBias) biasScore = Math.max(biasScore, Math.max(0.0, Math.min(1.0, avgH / (biasThresholdH * 2.2))));
        if (verticalBias) biasScore = Math.max(biasScore, Math.max(0.0, Math.min(1.0, avgV / (biasThresholdV * 2.2))));

        double threatScore = ThreatScores.movementScore(data, biasScore, avgH, avgV, stdDevH, stdDevV, ping, uncertainty);
        String ticks = "SpeedHopTickBias_" + blockId;
        if ((!horizontalBias && !verticalBias) || !(threatScore >= 0.62)) {
            data.decayViolation(ticks, 0.35);
            return;
        }

        // Each hit adds 1.098 to 1.25, so reaching 5.5 takes 5 to 6 consecutive hits when no decay
        // happens in between.
        data.addViolation(ticks, 0.85 + (threatScore * 0.4));
        if (data.getViolation(ticks) >= 5.5) {
            String details = horizontalBias && avgH >= avgV
                    ? String.format("tick-bias (offset=%d h-bias=%.5f stddev=%.5f conf=%.2f ping=%d)", blockId, avgH, stdDevH, threatScore, ping)
                    : String.format("tick-bias (offset=%d v-bias=%.5f stddev=%.5f conf=%.2f ping=%d)", blockId, avgV, stdDevV, threatScore, ping);
            this.plugin.handleFlag(player, "Speed", details, event);
            data.reduceViolation(ticks, 1.5);
            // Clearing the window forces 12 fresh samples before this offset can flag again.
            dq.clear();
        }
    }
    
    private void checkTimer(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!this.plugin.isCheckEnabled("movement", "timer")) {
            return;
        }
        if (data.isMovementSuspended() || data.isTeleporting() || player.isInsideVehicle() || player.getGameMode() != GameMode.SURVIVAL) {
            // Reseeding the timestamp keeps the suspended gap from being measured as one long move
            // once checks resume.
            data.setTimerBalance(0L);
            data.setLastTimerNanos(System.nanoTime());
            data.decayViolation("Timer", 1.0);
            data.setTimerSampleCount(Math.max(0, data.getTimerSampleCount() - 4));
            data.decayViolation("TimerDrift", 0.5);
            return;
        }
        long lastTime;
        long now = System.nanoTime();
        // Zero means no previous move has been recorded, so the first call only seeds the
        // timestamp.
        if ((lastTime = data.getLastTimerNanos()) == 0L) {
            data.setLastTimerNanos(now);
            return;
        }
        long diff = now - lastTime;
        // Moving average of the elapsed time between moves
        if (diff >= 5000000L && diff <= 500000000L) {
            int samples = data.getTimerSampleCount();
            double elapsedMs = diff / 1000000.0;
            double avg = samples == 0 ? elapsedMs : data.getAverageElapsedMs() * 0.95 + elapsedMs * 0.05;
            data.setAverageElapsedMs(avg);
            data.setTimerSampleCount(Math.min(samples + 1, 100000));
            if (data.getTimerSampleCount() > 80 && avg < 42.0) {
                // Example: an average of 40 ms adds 0.3 + 2 * 0.4 = 1.1 per move, so 20 is reached
                // after about 19 moves.
                data.addViolation("TimerDrift", 0.3 + (42.0 - avg) * 0.4);
                if (data.getViolation("TimerDrift") >= 20.0) {
                    this.plugin.handleFlag(player, "Timer", String.format("sustained-fast (avgElapsed=%.2fms samples=%d)", avg, data.getTimerSampleCount()), event);
                    data.reduceViolation("TimerDrift", 8.0);
                    // Resetting the average to the nominal 50 ms stops a single flag from
                    // triggering again on the very next move.
                    data.setAverageElapsedMs(50.0);
                }
            } else {
                data.decayViolation("TimerDrift", 0.08);
            }
        }
        // Gaps outside 25 to 120 ms are treated as lag or bursts; the balance is left out of the
        // sum and capped at 120 ms.
        if (diff < 25000000L || diff > 120000000L) {
            data.setLastTimerNanos(now);
            data.setTimerBalance(Math.max(-150000000L, Math.min(data.getTimerBalance(), 120000000L)));
            data.decayViolation("Timer", 0.35);
            return;
        }
        long expectedNs = 50000000L;
        // A move 40 ms after the previous one adds +10 ms of balance; a 60 ms gap subtracts 10 ms.
        long deltaFromExpected = expectedNs - diff;
        data.addTimerBalance(deltaFromExpected);
        data.setLastTimerNanos(now);
        // The lower clamp stops a long slow period from storing credit that later fast moves could
        // use up.
        if (data.getTimerBalance() < -150000000L) {
            data.setTimerBalance(-150000000L);
        }
        long balance = data.getTimerBalance();
        if (balance > 650000000L && data.getPingJitter() < 60.0 && !data.hasRecentTeleport()) {
            data.addViolation("Timer", 0.65);
            // At 0.65 per move, about 37 moves above 650 ms are needed to reach 24 when nothing
            // decays in between.
            if (data.getViolation("Timer") >= 24.0) {
                this.plugin.handleFlag(player, "Timer", String.format("balance-nanos (ahead=%dms)", balance / 1000000L), event);
                data.addTimerBalance(-350000000L);
                data.reduceViolation("Timer", 10.0);
            }
        } else {
            data.decayViolation("Timer", 0.08);
            if (balance > 250000000L) {
                // Balance between 250 and 650 ms slowly drains by 10 ms per move so that brief
                // bursts fade.
                data.addTimerBalance(-10000000L);
            }
        }
    }

    // ---- flight check ----
    /*
     * Bukkit listener that runs the flight checks. Each check keeps a named per-player buffer in
     * PlayerData that grows on suspicious moves and flags once it passes a threshold. After a flag the
     * buffer is set back to a nonzero value, so a repeat flag needs fewer moves than the first one.
     */
    // =========================================================================
    // MOVEMENT PHYSICS CONSTANTS
    // =========================================================================

    private static final int MAX_SAMPLES = 8;

    /**
     * Runs once per move. expectedTotalVel is the simulation deviation and is the value reported
     * as "dev" in flag messages. The early returns are ordered so that each exemption (join grace,
     * API exemption, riptide, boost, recent air, recent use, swing, climbable) skips every check
     * below it. Moving one of them changes which checks run for that case.
     */
    private void checkFlight(Player player, PlayerData data, Vector vel, Location from, Location to, PlayerMoveEvent event, double expectedTotalVel, boolean isCreative) {

        // Join grace period: no movement checks for the first 60 ticks
        if (data.getTickCount() - data.getJoinTick() < 60) {
            return;
        }
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetFlightTracking();
            return;
        }
        double y = vel.getY();
        double horizontal = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        long now = System.currentTimeMillis();

        boolean hasLevitation = player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.getPotionEffectCache().containsKey(PotionEffectType.LEVITATION);
        if (hasLevitation) {
            data.setLevitationTime(now);
        }

        boolean wasLanded = !hasLevitation && now - data.getLastUseTime() < 2000;
        boolean wasSwinging = now - data.getLastSwingTime() < 5000;
        boolean isNearClimbablePlayer = isNearClimbable(from) || isNearClimbable(to)
                || isTouchingWall(from) || isTouchingWall(to)
                || hasAdjacentSolid(from) || hasAdjacentSolid(to);
        boolean riptideTrident = player.isRiptiding()
                || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;

        if (riptideTrident) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.resetFlightTracking();
            return;
        }
        // The boost window clears the buffers but, unlike the riptide case, keeps flight tracking
        // intact.
        if (System.currentTimeMillis() - data.getLastBoostTime() < 1200) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            return;
        }
        boolean recentlyLanded = data.getLastAirTime() > 0
                && System.currentTimeMillis() - data.getLastAirTime() < 1500
                && data.getTicksSinceGround() > 0 && data.getTicksSinceGround() < 40;
        // A move of more than 1.45 horizontal after at least 12 air ticks cancels the sustainedAir
        // skip below, so fast airborne movement still reaches the checks.
        boolean stuckAirborne = data.getAirTicks() >= 12 && (horizontal > 1.45);
        // While fewer than 35 air ticks have passed, or a teleport or landing is recent, only the
        // liquid check runs before returning. Because of that return, checkLiquidFly runs at most
        // once per call.
        boolean sustainedAir = !stuckAirborne && (data.hasRecentTeleport() || data.getAirTicks() < 35
                || recentlyLanded);
        if (sustainedAir) {
            checkLiquidFly(player, data, vel.getY(), horizontal, from, to, event, isCreative);
            data.raiseBuffer("Fly", 0.9);
            data.raiseBuffer("FlyBlatantSim", 0.7);
            data.raiseBuffer("VanillaFly", 0.5);
            data.resetFlightTracking();
            return;
        }
        if (wasLanded) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.setBuffer("AntiLevitation", 0.0);
            data.setBuffer("AirJump", 0.0);
            data.resetFlightTracking();
            return;
        }
        if (wasSwinging) {
            data.setBuffer("Fly", 0.0);
            data.setBuffer("FlyBlatantSim", 0.0);
            data.setBuffer("VanillaFly", 0.0);
            data.setBuffer("LiquidFly", 0.0);
            data.resetFlightTracking();
            return;
        }

        checkLiquidFly(player, data, y, horizontal, from, to, event, isCreative);

        // Near climbable or wall-adjacent blocks: relax the flight buffers and
        // skip the remaining checks for this move.
        if (isNearClimbablePlayer && y > -0.24 && y < 0.42 && horizontal < 0.42) {
            data.setBuffer("HoverExempt", 0);
            data.raiseBuffer("Fly", 0.45);
            data.raiseBuffer("FlyBlatantSim", 0.45);
            data.raiseBuffer("VanillaFly", 0.35);
            data.raiseBuffer("Simulation", 0.35);
            data.resetHoverCounters();
            data.resetMovementBuffers();
            return;
        }

        checkVanillaFly(player, data, y, horizontal, from, to, event, isCreative);
        checkAirWalk(player, data, y, horizontal, from, to, event, isCreative);
        checkTeleportCycleFly(player, data, y, horizontal, from, to, event, isCreative);
        checkVelocityFly(player, data, y, horizontal, from, to, event, isCreative);
        if (plugin.isCheckEnabled("movement", "antilevitation"))
            checkAntiLevitation(player, data, y, horizontal, from, to, event, isCreative);
        checkExplosionFlight(player, data, y, horizontal, from, to, event, isCreative);

        if (data.getSuppressionTicks() > 0) {
            data.setBuffer("Fly", 0);
            data.setBuffer("FlyBlatantSim", 0);
            data.setBuffer("HoverExempt", 0);
            data.setBuffer("VanillaFly", 0);
            data.setBuffer("LiquidFly", 0);
            data.resetFlightTracking();
            return;
        }

        boolean supportedByBoatNow = hasBoatSupport(player, from) || hasBoatSupport(player, to);
        if (supportedByBoatNow)
            data.setLastHoverTick(data.getTickCount());
        // Hover checks during knockback or teleport velocity. They run only after more than 5
        // ticks off ground, outside creative and away from climbables.
        if (data.hasRecentTeleport() && data.getTicksSinceGround() > 5 && !isCreative && !isNearClimbablePlayer) {
            double yDiff = Math.abs(y - data.getPreviousLocation().getY());
            boolean nearSolidGround = hasSolidBelow(from) || hasSolidBelow(to)
                    || isNearSolid(from.clone().add(0, -0.12, 0));
            boolean settlingAfterFall = data.getAirTicks() < 24 && !data.hasPendingLanding();
            boolean longVanillaGravity = settlingAfterFall || data.getTicksSinceGround() < 24 || y < 0.12;
            // Rising between 0.12 and 0.42 after more than 24 ticks off ground, away from solid
            // ground, with almost no change from the previous Y or a small rise above it, counts
            // as one jetpack pulse.
            boolean jetpackHoverCycle = !nearSolidGround && !longVanillaGravity
                    && data.getTicksSinceGround() > 24
                    && y > 0.12 && y < 0.42 && horizontal > 0.05
                    && (yDiff < 0.010 || y > data.getPreviousLocation().getY() + 0.018);

            if (jetpackHoverCycle) {
                double buf = data.getBuffer("HoverExempt") + 0.9;
                data.setBuffer("HoverExempt", buf);
                data.addBuffer("Fly", 0.45);
                // HoverExempt grows 0.9 per pulse, so from 0 the fourth pulse reaches 3.6 and
                // passes 3.4. After a flag it restarts at 1.2, so three more pulses (3.9) are
                // enough. Fly must also be at least 2.8.
                if (buf >= 3.4 && data.getBuffer("Fly") >= 2.8) {
                    plugin.handleFlag(player, "Fly",
                            String.format("jetpack-pulse during velocity (y=%.4f h=%.3f air=%d)",
                                    y, horizontal, data.getTicksSinceGround()),
                            event);
                    data.setBuffer("HoverExempt", 1.2);
                    data.setBuffer("Fly", 1.2);
                }
            } else if (yDiff < 0.005 && y > -0.08) {
                // The buffer is read before the increment, so the flag depends on the value from
                // the previous move being above 3.2.
                double buf = data.getBuffer("HoverExempt");
                data.setBuffer("HoverExempt", buf + (longVanillaGravity ? 0.15 : 0.65));
                if (!longVanillaGravity && buf > 3.2) {
                    plugin.handleFlag(player, "Fly", "glide/hover during velocity (exempt abuse)", event);
                }
            } else {
                data.setBuffer("HoverExempt", Math.max(0, data.getBuffer("HoverExempt") - 0.2));
            }
        }

        // =========================================================
        // SIMULATION CHECK PIPELINE
        // =========================================================

        if (!data.isExemptFromMovement() && !player.isInsideVehicle() && !player.isGliding()
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.hasPotionEffect(PotionEffectType.SLOWNESS)
                && !player.isSwimming() && !isInWaterFoliage(player.getLocation())
                && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)
                && data.getTickCount() - data.getLastHitTick() >= 20
                && data.getTickCount() - data.getLastDamageTick() >= 60
                && System.currentTimeMillis() - data.getLastHurtTime() >= 5000
                && !supportedByBoatNow
                && data.getTickCount() - data.getLastBlockTick() >= 20
                && System.currentTimeMillis() - data.getLastSprintTime() >= 400) {

            boolean sneakingAir = player.isSprinting() && data.getTicksSinceGround() <= 14 && horizontal <= 0.78
                    && y > -0.34
                    && (data.getGroundTicks() < 4 || hasSolidBelow(to)
                            || hasSolidBelow(from.clone().add(0, -0.55, 0)));
            boolean lowHealthSlow = data.getTicksSinceGround() <= 6 && y > -0.18 && horizontal <= 0.72
                    && (hasSolidBelow(to) || hasSolidBelow(from.clone().add(0, -0.65, 0)));
            boolean intentionalSlow = (sneakingAir || lowHealthSlow) && !data.isInWater()
                    && !data.hasRecentTeleport() && !data.isTeleporting();
            boolean grounded = player.isSprinting() && data.getTicksSinceGround() <= 24 && horizontal <= 0.90
                    && y > -0.62
                    && !data.isInWater() && !data.hasRecentTeleport() && !data.isTeleporting()
                    && (data.getGroundTicks() < 5 || hasSolidBelow(to)
                            || hasSolidBelow(from.clone().add(0, -0.85, 0))
                            || isSprintStuck(player, to, from, vel));
            // Sprint-jump and near-ground shapes accept deviations up to 2.1 or 2.6 before
            // counting them.
            if ((intentionalSlow && expectedTotalVel < 2.1) || (grounded && expectedTotalVel < 2.6)) {
                data.setBuffer("FlyBlatantSim", 0);
                data.raiseBuffer("Fly", grounded ? 0.55 : 0.35);
                data.raiseBuffer("Simulation", 0.25);
                dataStore.markLegitimate(player, "Fly");
            } else if (expectedTotalVel > 0.10) {
                // Reports "Speed" when the horizontal deviation buffer exceeds 1.5 times the
                // vertical one, otherwise "Fly".
                String type = data.getBuffer("SimHDev") > data.getBuffer("SimVDev") * 1.5 ? "Speed" : "Fly";

                boolean oddHeavyButClean = false;
                if (type.equals("Fly") && data.getTicksSinceGround() <= 18
                        && horizontal <= 0.82 && y > -0.42
                        && (player.isSprinting() || data.getGroundTicks() < 4)) {
                    if (expectedTotalVel < 2.2) {
                        oddHeavyButClean = true;
                        data.setBuffer("FlyBlatantSim", 0);
                        data.raiseBuffer("Fly", 0.25);
                        dataStore.markLegitimate(player, "Fly");
                    }
                }

                if (!oddHeavyButClean) {

                    if (expectedTotalVel > 0.25) {
                        // The int cast truncates fractional values left by other calls, for
                        // example 0.7 becomes 0. The value is read before the increment, so with
                        // readings 0, 1 and 2 the third consecutive move above 0.25 flags.
                        int bs = (int) data.getBuffer("FlyBlatantSim");
                        data.setBuffer("FlyBlatantSim", bs + 1);
                        if (bs >= 2) {
                            plugin.handleFlag(player, type,
                                    String.format("BLATANT SIM (dev=%.4f)", expectedTotalVel), event);
                            data.setBuffer("FlyBlatantSim", 0);
                            data.setBuffer("Fly", 0.5);
                        }
                    } else {
                        data.setBuffer("FlyBlatantSim", 0);
                    }
                }

                double flagThreshold = 3.4;
                // A deviation above 1.6 adds 1.2. From 0 that gives 1.2, 2.4, then 3.6, so the
                // third such move passes 3.4.
                data.addBuffer("Fly", expectedTotalVel > 1.6 ? 1.2 : 0.6);

                if (data.getBuffer("Fly") > flagThreshold) {
                    FilterResult fr = dataStore.evaluate(player, type, expectedTotalVel,
                            String.format("sim (dev=%.4f)", expectedTotalVel));
                    if (!fr.filtered) {
                        plugin.handleFlag(player, type,
                                String.format("sim (dev=%.4f, fpf=%.2f)", expectedTotalVel, fr.confidence),
                                event);
                    }
                    // The buffer is reset to 1.0 whether or not the filter suppressed the flag.
                    data.setBuffer("Fly", 1.0);
                }
            } else {
                data.setBuffer("FlyBlatantSim", 0);
                data.raiseBuffer("Fly", 0.05);
                dataStore.markLegitimate(player, "Fly");
            }

            boolean recentSprint = now - data.getLastSprintTime() < 1000;
            boolean vanillaTrapdoorLaunch = now - data.getLastSprintTime() < 1000
                    && player.getLocation().getPitch() > 60.0f;
            boolean bouncedOffSlime = now - data.getLastSprintTime() < 1000
                    && y > 0 && horizontal < 0.30;

            double expectedJumpVelocity = JUMP_VELOCITY;
            org.bukkit.potion.PotionEffect jumpBoostEffect = player
                    .getPotionEffect(org.bukkit.potion.PotionEffectType.JUMP_BOOST);
            if (jumpBoostEffect != null) {
                // Each Jump Boost level adds 0.1. For example, amplifier 1 gives 0.42 + 2 * 0.1 =
                // 0.62.
                expectedJumpVelocity += (jumpBoostEffect.getAmplifier() + 1) * 0.1;
            }
            boolean isInitialJumpVelocity = Math.abs(y - expectedJumpVelocity) < 0.1
                    && data.getTicksSinceGround() <= 3;
            boolean isAirJump = now - data.getLastSprintTime() >= 1000 && isInitialJumpVelocity;
            boolean isSprintJump = now - data.getLastSprintTime() < 1000 && isInitialJumpVelocity;

            boolean exceedsMaxUpwardVel = y > 0.3 && y < 0.6
                    && now - data.getLastSprintTime() >= 1000
                    && data.getTicksSinceGround() <= 5;
            boolean notFalling = data.getGroundTicks() < 3
                    && y > 0.2
                    && data.getTicksSinceGround() <= 5;

            // This return comes before the isSimulationPaused check, so sprint jumps raise Fly
            // even while simulation is paused.
            if (isSprintJump) {
                data.raiseBuffer("Fly", 0.3);
                return;
            }

            if (data.isSimulationPaused()) return;

            if (bouncedOffSlime) {
                data.raiseBuffer("Fly", 0.25);
                return;
            }

            if (vanillaTrapdoorLaunch) {
                data.raiseBuffer("Fly", 0.2);
                return;
            }

            if (isAirJump || exceedsMaxUpwardVel || notFalling) {
                data.raiseBuffer("Fly", 0.2);
            }

            checkJetpackFly(player, data, y, horizontal, from, to, event, isCreative);

            boolean wasGrounded = data.wasGrounded();
            boolean isCollidedVertically = isCollidingWithBox(data, from) || isCollidingWithBox(data, to);
            boolean currentlyGrounded = isCollidedVertically || hasSolidBelow(from) || hasSolidBelow(to)
                    || isNearSolid(from.clone().add(0, -0.1, 0));
            // The ground-spoof check runs only on the move where the player changes from grounded
            // to not grounded, and only while hasBuffers is false and the player is not in
            // creative.
            if (wasGrounded && !currentlyGrounded && !data.hasBuffers() && !isCreative) {

                int lowVelocityCount = countLowVelocitySamples(data, 0.035, 7);
                boolean suspiciousVelocityPattern = lowVelocityCount >= 5;
                boolean nearSprintFallWindow = System.currentTimeMillis() - data.getLastSprintTime() < 1200;

                // One tick of gravity then drag. For example, a last vertical velocity of 0.42
                // gives (0.42 - 0.08) * 0.98 ≈ 0.333.
                double predictedGravity = (data.getLastVerticalVelocity() - 0.08) * AIR_DRAG;
                boolean opposesPredictedGravity = y > 0 && data.getLastVerticalVelocity() > y
                        && Math.abs(y - predictedGravity) < 0.035;
                boolean stagnantAfterTrace = Math.abs(y) < 0.04 && horizontal > 0.09
                        && data.getTicksSinceGround() > 6 && data.getStableTicks() > 6
                        && suspiciousVelocityPattern && !nearSprintFallWindow;

                if ((!opposesPredictedGravity && vel.getY() >= 0) || stagnantAfterTrace) {
                    double increment = stagnantAfterTrace ? 1.2 : 0.8;
                    // These reductions soften low, early stagnant moves. 1.2 * 0.4 gives 0.48 and
                    // 1.2 * 0.55 gives 0.66.
                    if (stagnantAfterTrace && horizontal < 0.25 && data.getTicksSinceGround() < 15) {
                        increment *= 0.4;
                    } else if (stagnantAfterTrace && horizontal < 0.30 && data.getTicksSinceGround() < 20) {
                        increment *= 0.55;
                    }

                    boolean nearMovementRisk = isInWaterFoliage(from) || isInWaterFoliage(to)
                            || isCollidingWithSolid(from) || isCollidingWithSolid(to);
                    if (nearMovementRisk) {
                        data.raiseBuffer("Fly", 0.5);
                    } else {
                        data.addBuffer("Fly", increment);
                        // Stagnant air-walking needs a buffer above 3.5 to flag, while plain
                        // ground-spoof needs above 3.0.
                        if (data.getBuffer("Fly") > (stagnantAfterTrace ? 3.5 : 3.0)) {
                            plugin.handleFlag(player, "Fly",
                                    stagnantAfterTrace
                                    ? String.format("air-walk-spoof (h=%.3f y=%.4f)", horizontal, y)
                                    : "ground-spoof", event);
                            data.setBuffer("Fly", 1.5);
                        }
                    }
                }
            }

            boolean jumpOnSlime = hasAdjacentSolid(from) && y > 0;
            if (jumpOnSlime) {
                data.raiseBuffer("Fly", 0.05);
            }

            boolean isGrounded = data.getTicksSinceGround() > 0;
            // This return and the others down to the glide check also skip the anti-kb and air-h
            // checks further below.
            if (!isGrounded) {
                data.raiseBuffer("Fly", 0.05);
                return;
            }
            if (isInWaterFoliage(from) || isInWaterFoliage(to)
                    || isClimbable(from) || isCollidingWithSolid(from) || isCollidingWithSolid(to) || player.isGliding()
                    || now - data.getLastTeleportTime() < 3000 || now - data.getLastHurtTime() < 5000) {
                data.raiseBuffer("Fly", 0.1);
                return;
            }

            double expectedVy = (data.getPreviousLocation().getY() - 0.08) * AIR_DRAG;
            // Expected values within 0.005 of zero are snapped to exactly 0.
            if (Math.abs(expectedVy) < 0.005) expectedVy = 0;

            double jumpVel = JUMP_VELOCITY;
            org.bukkit.potion.PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (jumpBoost != null) {
                jumpVel += (jumpBoost.getAmplifier() + 1) * 0.1;
            }

            boolean tickOneJump = data.getTicksSinceGround() <= 2 && Math.abs(y - jumpVel) < 0.05;
            boolean specialBlockNearby = isNearSpecialBlock(from) || isNearSpecialBlock(to) ||
                    hasAdjacentSolid(from) || hasAdjacentSolid(to) ||
                    isTouchingWall(from) || isTouchingWall(to) ||
                    isNearSolid(from.clone().add(0, 1.8, 0)) || // head clearance
                    isNearSolid(from.clone().add(0, -0.1, 0)); // under feet
            boolean isInStuckState = isSprintStuck(player, to, from, vel);

            // Tolerance stacks on the base: +0.04 near special blocks, +0.10 after a recent sprint
            // and +0.12 when stuck. All three together add 0.26.
            double baseSpeedThreshold = getSpeedLimit(data, isCreative ? 0.10 : 0.06);
            if (specialBlockNearby) {
                baseSpeedThreshold += 0.04;
            }
            if (recentSprint) {
                baseSpeedThreshold += 0.10;
            }
            if (isInStuckState) baseSpeedThreshold += 0.12;

            int recentZeroVelCount = 0;
            // Counting stops at 4. That count is enough for inSuspendedAir, and groundClipExempt
            // needs only 2.
            for (Vector vec : data.getRecentVectors()) {
                if (Math.abs(vec.getY()) < 0.003) {
                    recentZeroVelCount++;
                }
                if (recentZeroVelCount >= 4) break;
            }
            boolean inSuspendedAir = recentZeroVelCount >= 4;
            boolean velMatch = !(Math.abs(y - expectedVy) < baseSpeedThreshold)
                    && !tickOneJump && !isSprintJump && !isAirJump && !exceedsMaxUpwardVel
                    && !notFalling;
            // The first two ticks off ground are never judged here, since jump velocity is still
            // being applied.
            if (data.getTicksSinceGround() <= 2) {
                data.raiseBuffer("Fly", 0.1);
                return;
            } else if (isInStuckState && y <= 0.08 && y >= -0.36) {
                data.raiseBuffer("Fly", 0.35);
                data.resetFlightTracking();
                return;
            } else {

                boolean nearGroundIdleHover = specialBlockNearby
                        && data.getTicksSinceGround() <= 22
                        && y < 0 && y > -0.28
                        && horizontal < 0.45;

                if (nearGroundIdleHover) {
                    data.raiseBuffer("Fly", 0.45);
                    data.raiseBuffer("FlyBlatantSim", 0.50);
                    data.raiseBuffer("VanillaFly", 0.25);
                    data.resetFlightTracking();
                    return;
                }

                boolean groundClipExempt = data.getTicksSinceGround() > 4
                        && Math.abs(y) < 0.006 && expectedVy < -0.02
                        && recentZeroVelCount >= 2;
                // This excludes normal jump arcs (y between 0.25 and 0.55 within 10 ticks) and
                // rises near special blocks unless y exceeds 0.50.
                boolean velColliding = data.getTicksSinceGround() > 5
                        && Math.abs(y - expectedVy) > baseSpeedThreshold + 0.08
                        && y > expectedVy + 0.06
                        && (!specialBlockNearby || y > 0.50)
                        && !isInStuckState && !(y > 0.25 && y < 0.55 && data.getTicksSinceGround() <= 10);

                boolean isGlidingCheck = isNearGroundStable(player, data, y, horizontal);
                if (isGlidingCheck) {
                    data.raiseBuffer("Fly", 0.35);
                    data.raiseBuffer("FlyBlatantSim", 0.50);
                    data.raiseBuffer("VanillaFly", 0.25);
                    data.resetFlightTracking();
                    return;
                }

                if (velMatch && !isCreative && y >= -0.5 && expectedVy >= -0.5
                        && (groundClipExempt || velColliding)) {
                    // Adds 1.5 per move, or 0.4 near special blocks, halved to 0.75 or 0.2 before
                    // tick 6. Rising after tick 3 adds another 0.3. The flag fires above 4.5.
                    double buf = specialBlockNearby ? 0.4 : 1.5;

                    if (data.getTicksSinceGround() < 6) {
                        buf *= 0.5;
                    }
                    data.addBuffer("Fly", buf);
                    if (vel.getY() > 0 && !tickOneJump && data.getTicksSinceGround() > 3) {
                        data.addBuffer("Fly", 0.3);
                    }
                    if (data.getBuffer("Fly") > 4.5) {
                        plugin.handleFlag(player, "Fly",
                                String.format("vertical (y=%.4f exp=%.4f air=%d)",
                                        y, expectedVy, data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.5);
                    }
                } else if (Math.abs(vel.getY()) < 0.0008 && data.getTicksSinceGround() > 12 && inSuspendedAir && !specialBlockNearby && !isInStuckState && !isCreative) {
                    {
                        data.addBuffer("Fly", 1.5);
                        if (data.getBuffer("Fly") > 1.8) {
                            plugin.handleFlag(player, "Fly",
                                    String.format("hover (y=%.5f air=%d)", vel.getY(), data.getTicksSinceGround()),
                                    event);
                            data.setBuffer("Fly", 0.8);
                        }
                    }
                } else {
                    data.raiseBuffer("Fly", 0.08);
                }
            }

            // Catches a near-zero vertical value right after a clearly falling previous value.
            // Each hit adds 1.2, so the third consecutive hit (3.6) passes 3.5.
            if (data.getTicksSinceGround() > 6 && y > -0.02 && y < 0.0
                    && data.getPreviousLocation().getY() < -0.04
                    && !isCreative && !data.isInWater()) {
                boolean nearClimbableAntiKb = isInWaterFoliage(from) || isInWaterFoliage(to)
                        || isCollidingWithSolid(from) || isCollidingWithSolid(to);
                boolean nearEnvDecelerator = isNearSpecialBlock(from) || isNearSpecialBlock(to);
                if (!nearClimbableAntiKb && !nearEnvDecelerator) {
                    data.addBuffer("Fly", 1.2);
                    if (data.getBuffer("Fly") > 3.5) {
                        plugin.handleFlag(player, "Fly",
                                String.format("anti-kb (y=%.4f last=%.4f air=%d)", y, data.getPreviousLocation().getY(), data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.5);
                    }
                } else {
                    data.raiseBuffer("Fly", 0.5);
                }
            }

            // Checks horizontal speed while airborne. Because of sprintJumpWindow, sprinting
            // players are checked only after 16 ticks off ground.
            if (data.getTicksSinceGround() > 8 && !isCreative) {

                double speedAttr = getMovementSpeed(player);
                double maxAirH = player.isSprinting() ? 0.55 : 0.42;

                // A speed attribute of 0.10 adds nothing, and every 0.10 above it adds 0.08. Ping
                // adds 0.0004 per millisecond over 80, capped at 0.08, which is reached at 280.
                maxAirH += ((speedAttr - 0.10) / 0.10) * 0.08;
                maxAirH += Math.min(0.08, Math.max(0, data.getPingEstimate() - 80) * 0.0004);

                // For example, sprinting with speed 0.13 and ping 180 within 30 ticks gives 0.55 +
                // 0.024 + 0.04 + 0.08 + 0.04 = 0.734.
                if (data.getTicksSinceGround() <= 30) {
                    maxAirH += 0.08;
                }

                if (player.isSprinting()) {
                    maxAirH += 0.04;
                }

                boolean sprintJumpWindow = player.isSprinting() && data.getTicksSinceGround() <= 16;

                if (horizontal - maxAirH > 0.06 && y > -0.10 && !sprintJumpWindow) {
                    // The increment grows with the excess. For example, h = 0.85 against 0.734
                    // adds 0.8 + 0.116 * 4 = 1.264.
                    data.addBuffer("Fly", 0.8 + (horizontal - maxAirH) * 4.0);
                    if (data.getBuffer("Fly") > 3.2) {
                        plugin.handleFlag(player, "Fly",
                                String.format("air-h (h=%.3f max=%.3f air=%d)", horizontal, maxAirH, data.getTicksSinceGround()),
                                event);
                        data.setBuffer("Fly", 1.2);
                    }
                }
            }
        } else {
            // Near climbables the method returns here, before the elytra and teleport handling
            // below.
            if (isNearClimbablePlayer && y > -0.12 && y < 0.42) {
                data.setBuffer("HoverExempt", 0);
                data.raiseBuffer("Fly", 0.35);
                data.raiseBuffer("FlyBlatantSim", 0.35);
                data.raiseBuffer("VanillaFly", 0.25);
                return;
            } else if (supportedByBoatNow) {
                data.setBuffer("Fly", 0);
                data.setBuffer("FlyBlatantSim", 0);
                data.setBuffer("VanillaFly", 0);
                data.setBuffer("LiquidFly", 0);
                data.resetFlightTracking();
            }
            boolean isGlidingExempt = isElytraExempt(player, data);
            if (isGlidingExempt) {
                data.setBuffer("HoverExempt", 0);
                data.raiseBuffer("Fly", 0.2);
            } else {
                data.setBuffer("HoverExempt", 0);
            }
            data.raiseBuffer("Fly", 0.1);

            // Flight tracking is cleared while teleporting or in water so stale samples don't
            // carry into the next checked move.
            if (data.isTeleporting() || data.hasRecentTeleport() || data.isInWater()) {
                data.resetFlightTracking();
            }
        }
    }

    // ---- vanilla-fly, levitation, hover, air-walk and velocity-fly checks ----
    /*
     * Movement detection: analyzes player movement patterns to detect movement-based cheats.
     */
    // =========================================================================
    // Vanilla Minecraft physics constants
    // =========================================================================

    /**
     * Vanilla Fly preset: flags fixed vertical boosts in the air, sustained glides
     * and unnatural horizontal speed.
     */
    private void checkVanillaFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                 Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {

        long currentTime = System.currentTimeMillis();

        // Grace for recent teleport
        boolean recentlyTeleported = data.hasRecentTeleport();
        // Ticks 12 to 89 after a teleport count as the post-teleport fall. Inside that window a
        // recent teleport no longer exempts horizontal speed above 1.35, so a fast launch out of a
        // teleport is still checked.
        boolean inPostTeleportFall = data.getTicksSinceTeleport() >= 12 && data.getTicksSinceTeleport() < 90;

        // Basic safety exemptions
        if (adjacentToGround || data.isExemptFromMovement() || data.isTeleporting() ||
            (recentlyTeleported && (!inPostTeleportFall || horizontalSpeed <= 1.35)) ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() ||
            player.hasPotionEffect(PotionEffectType.LEVITATION) ||
            player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming() ||
            isOnGround(data, from, to) || isClimbable(from) || isClimbable(to) ||
            (currentTime - data.getLastGroundTime()) < 900 ||
            (data.getTickCount() - data.getJoinTick()) < 60) {
            // Exempt ticks drain the buffer gradually instead of clearing it, so evidence fades
            // over several clean ticks.
            data.decreaseBuffer("VanillaFly", 0.35);
            return;
        }

        boolean solidBelow = hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0));
        // At least 3 air ticks are needed, so the first ticks after leaving support never add
        // evidence.
        if (solidBelow || data.getAirTicks() < 3) {
            data.decreaseBuffer("VanillaFly", 0.25);
            return;
        }

        // The band starts at 0.43, just above JUMP_VELOCITY (about 0.42), so an ordinary jump
        // never counts as a fixed boost.
        boolean fixedVerticalBoost = (deltaY > 0.43 && deltaY < 0.57 && data.getAirTicks() > 3);
        boolean sustainedGlide = (deltaY < -0.16 && deltaY > -0.26 && data.getAirTicks() > 6 && Math.abs(deltaY - data.getFromLocation().getY()) < 0.035);
        boolean unnaturalHorizontal = (horizontalSpeed > 1.15 && data.getAirTicks() > 2);
        // Strong evidence alone is enough to score; it does not need matching history samples.
        boolean strongEvidence = (horizontalSpeed > 2.2 || (inPostTeleportFall && horizontalSpeed > 1.55));

        // Count recent motion samples that match any of the indicators
        int preFlags = 0;
        List<Vector> history = data.getMotionHistory();
        // At most 8 samples are read. A sample matching several bands still counts once.
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            double y = history.get(i).getY();
            double h = Math.sqrt(history.get(i).getX() * history.get(i).getX() + history.get(i).getZ() * history.get(i).getZ());
            if ((y > 0.43 && y < 0.57) || (y < -0.16 && y > -0.26) || h > 1.15) preFlags++;
        }

        // Unnatural horizontal speed scores only if at least 2 history samples also match. The
        // other indicators score on their own.
        if (!strongEvidence && !fixedVerticalBoost && !sustainedGlide && (!unnaturalHorizontal || preFlags < 2)) {
            data.decreaseBuffer("VanillaFly", 0.25);
            return;
        }

        // The weights are sized against the 3.2 threshold. Strong evidence (3.5, or 4.0 with a
        // vertical indicator) crosses it in one step from zero. 2.4, or 1.6 + 0.5 = 2.1, takes two
        // steps.
        double weight = strongEvidence ? 3.5 : unnaturalHorizontal ? 2.4 : 1.6;
        if (fixedVerticalBoost || sustainedGlide) weight += 0.5;

        data.increaseBuffer("VanillaFly", weight);
        // The shared Fly buffer grows alongside the preset buffer even when this preset does not
        // flag.
        data.increaseBuffer("Fly", strongEvidence ? 1.8 : 0.9);

        if (data.getBuffer("VanillaFly") >= 3.2) {
            String desc = strongEvidence ? "extreme-horizontal" :
                          fixedVerticalBoost ? "vertical-boost" :
                          sustainedGlide ? "fixed-glide" : "air-speed";
            plugin.handleFlag(player, "Fly", String.format("vanilla-preset-%s (y=%.3f h=%.2f air=%d samples=%d)", desc, deltaY, horizontalSpeed, data.getAirTicks(), preFlags), event);
            // After a flag the buffer drops to 1.4, not zero. With weight 2.4 the next qualifying
            // tick reaches 3.8 and flags again.
            data.setBuffer("VanillaFly", 1.4);
            // The Fly buffer is only raised here, never lowered.
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 2.0));
        }
    }

    /**
     * Anti Levitation: flags upward motion below the expected levitation trajectory,
     * holding in the air or negating the rise while a levitation effect is active.
     * Without a known levitation effect it falls back to the hover check.
     */
    private void checkAntiLevitation(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                     Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        long currentTime = System.currentTimeMillis();

        // Recent liquid contact exempts
        boolean inLiquid = currentTime - data.getLastLiquidTime() < 5000 || data.isInLiquid();
        // Leaving liquid grants 1.5 s and entering grants 1.2 s, on top of the 5 s since the last
        // liquid contact.
        boolean liquidAction = currentTime - data.getLastLiquidExitTime() < 1500 || currentTime - data.getLastLiquidEnterTime() < 1200;

        // Exemption gates
        if (adjacentToGround || data.isTeleporting() || data.hasRecentTeleport() ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() || player.isFlying() ||
            player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || isOnGround(data, from, to) ||
            isClimbable(from) || isClimbable(to) || isInCobweb(from) || isInCobweb(to) ||
            data.getTicksSinceTeleport() < 55 ||
            System.currentTimeMillis() - Math.max(data.getLastEffectGainTime(), data.getLastEffectLossTime()) < 1200 ||
            inLiquid || liquidAction ||
            (data.getTickCount() - data.getJoinTick()) < 80 ||
            (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000) {
            data.decreaseBuffer("AntiLevitation", 0.35);
            return;
        }

        // Require clear open space above before any hover/negate suspicion
        if (isSolidBlock(from.clone().add(0, 1.85, 0)) ||
            isSolidBlock(from.clone().add(0, 2.05, 0))) {
            data.decreaseBuffer("AntiLevitation", 0.5);
            return;
        }

        // Recent teleport exempt
        if (isNearRecentTeleport(player, data, from) || isNearRecentTeleport(player, data, to)) {
            // Moving near a recent teleport point also drains the AirJump and Fly buffers, not
            // only this one.
            data.decreaseBuffer("AntiLevitation", 1.2);
            data.decreaseBuffer("AirJump", 0.8);
            data.decreaseBuffer("Fly", 0.4);
            return;
        }

        PotionEffect levEffect = player.getPotionEffect(PotionEffectType.LEVITATION);
        Integer knownAmp = data.getKnownPotionAmplifiers().get(PotionEffectType.LEVITATION);
        boolean officRising = levEffect != null;
        // A remembered amplifier is enough to run the levitation path even when the live effect is
        // gone. The live effect's amplifier takes precedence.
        boolean knownEffect = knownAmp != null;

        // Ping-aware tolerance (higher latency = looser bounds)
        double pingTolerance = 0.025 + Math.min(0.04, Math.max(0, data.getPingEstimate() - 80) * 0.00025);

        // With neither a live nor a known effect, the hover check receives both flags false, so
        // its mid-air ascend branch can apply.
        if (!officRising && !knownEffect) {
            // No levitation potion — fall back to hover / unnatural rise
            checkHoverFly(player, data, deltaY, horizontalSpeed, from, event, officRising, knownEffect);
            return;
        }

        int level = officRising ? levEffect.getAmplifier() + 1 : knownAmp + 1;
        // The amplifier is 0-based, hence the +1. Level 1 expects 0.085 per tick, level 2 expects
        // 0.13, and from level 6 on (0.04 + 0.27 = 0.31) the 0.28 cap applies.
        double expectedRise = Math.min(0.28, 0.04 + level * 0.045);

        // Not just off a block with solid ground below
        boolean airborne = data.getAirTicks() > 2 || !hasSolidBelow(from);
        // The ping tolerance is 0.025 plus 0.00025 per ms above 80, capped at +0.04. A ping of 200
        // gives 0.055; 240 or more gives 0.065.
        boolean lowRiseSuspicious = airborne && deltaY < expectedRise - pingTolerance;
        boolean heldMid = airborne && Math.abs(deltaY) < 0.014 && data.getFromLocation().getY() < expectedRise - pingTolerance;
        // Negation does not depend on the expected rise, only on two non-rising ticks after 4 air
        // ticks.
        boolean negationSuspicious = airborne && data.getAirTicks() > 4 && deltaY <= 0 && data.getLastDeltaY() <= 0.02;

        if (!lowRiseSuspicious && !heldMid && !negationSuspicious) {
            data.decreaseBuffer("AntiLevitation", 0.4);
            return;
        }

        // Long air time decays instead of building up
        if (data.getAirTicks() > 40 && deltaY < 0.15) {
            data.decreaseBuffer("AntiLevitation", 1.5);
            return;
        }
        // Together with the check above, the buffer can only grow while air ticks are at most 20.
        if (data.getAirTicks() > 20) {
            data.decreaseBuffer("AntiLevitation", 0.8);
            return;
        }

        // Suppression weight grows with the shortfall. With an expected rise of 0.13 and a deltaY
        // of 0.03, it is 1.2 + 0.1 * 4 = 1.6.
        double weight = heldMid ? 1.6 : negationSuspicious ? 1.4 : 1.2 + Math.max(0, expectedRise - deltaY) * 4.0;
        data.increaseBuffer("AntiLevitation", weight);

        if (data.getBuffer("AntiLevitation") >= 3.2) {
            // The label checks negate before hold, while the weight checks hold first. A tick
            // matching both is weighted 1.6 but labelled "negate".
            String mode = negationSuspicious ? "negate" : heldMid ? "hold" : "suppress";
            plugin.handleFlag(player, "AntiLevitation",
                String.format("%s (y=%.4f exp=%.4f amp=%d air=%d)", mode, deltaY, expectedRise, level, data.getAirTicks()),
                event);
            data.setBuffer("AntiLevitation", 1.4);
        }
    }

    /**
     * Hover / Unnatural Rise detector.
     * - Hover: near-static Y in the air without support.
     * - Unnatural rise: sustained small upward Y deltas without support.
     * Rising faster than the previous tick without a levitation effect is flagged as AirJump.
     */
    private void checkHoverFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                               Location from, PlayerMoveEvent event, boolean levitationActive, boolean effectPotionExists) {
        // When the check is disabled, the buffer is left untouched rather than decayed.
        if (!plugin.isCheckEnabled("movement", "hoverfly")) return;

        // Fewer than 6 air ticks only decays the buffer, so jump apexes never reach the sample
        // analysis.
        if (data.getAirTicks() < 6) {
            data.decreaseBuffer("HoverFly", 0.2);
            return;
        }

        int hoverSamples = 0;
        int stableY = 0;
        List<Vector> history = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            double dy = history.get(i).getY();
            // Rise samples sit between 0.025 and 0.34. Stable samples are within 0.013 of zero. At
            // most 8 samples are read.
            if (dy > 0.025 && dy < 0.34) hoverSamples++;
            if (Math.abs(dy) < 0.013) stableY++;
        }
        boolean supported = isCollidingWithBox(data, from) || isOnSolidSurface(from, 0.15) ||
            isNearSolid(from.clone().add(0, -0.12, 0));

        boolean highHorizontal = horizontalSpeed > 0.30;
        boolean sustainedSamples = hoverSamples >= 5 && data.getFromLocation().getY() > 0.025 && data.getLastDeltaY() > 0.015;

        // Above 0.30 horizontal speed, an ascend needs at least 7 of the 8 samples rising, not 5.
        boolean sustainedUnnatural = deltaY > 0.04 && deltaY < 0.30 && sustainedSamples &&
            data.getAirTicks() > 11 && (!highHorizontal || hoverSamples >= 7) && !supported;  // unnatural rise: sustained upward motion
        boolean hover = Math.abs(deltaY) < 0.016 && stableY >= 4 && data.getAirTicks() > 10 &&
            horizontalSpeed < 0.42 && !supported;  // hover: near-static in air

        boolean illegalRise = data.getAirTicks() > 13 && deltaY > 0.075 && deltaY < 0.28
            && data.getFromLocation().getY() > 0.045 && data.getLastDeltaY() > 0.035
            && (!highHorizontal || hoverSamples >= 7);

        // Mid-air ascend: rising faster than the previous tick without a levitation effect
        boolean midAirAscend = !levitationActive && !effectPotionExists &&
            data.getAirTicks() > 6 && deltaY > 0.06 && deltaY > data.getLastDeltaY() + 0.05 &&
            horizontalSpeed > 0.08;

        // Mid-air ascend is only considered when one of the hover patterns already holds.
        if (sustainedUnnatural || hover || illegalRise) {
            // An ascend reclassifies the evidence as AirJump and drains HoverFly, so one tick
            // never builds both.
            if (midAirAscend) {
                data.decreaseBuffer("HoverFly", 0.6);
                data.increaseBuffer("AirJump", 1.1);
                if (data.getBuffer("AirJump") >= 3.2) {
                    plugin.handleFlag(player, "AirJump",
                        String.format("mid-air-ascend (y=%.3f prev=%.3f air=%d h=%.3f)", deltaY, data.getLastDeltaY(), data.getAirTicks(), horizontalSpeed),
                        event);
                    data.setBuffer("AirJump", 1.0);
                    // The streak is at least 1.0 after any flag and grows by 0.5 per flag.
                    data.setBuffer("AirJumpStreak", Math.max(1.0, data.getBuffer("AirJumpStreak") + 0.5));
                }
                return;
            }
            // Unnatural motion evidence builds up
            double weight = hover ? 1.5 : sustainedUnnatural ? 1.3 : 1.1;
            data.increaseBuffer("HoverFly", weight);
            // Hover at 1.5 per tick needs three ticks from zero (4.5), since two give only 3.0.
            if (data.getBuffer("HoverFly") >= 3.4) {
                String type = hover ? "hover" : sustainedUnnatural ? "ascend" : "illegal-rise";
                plugin.handleFlag(player, "HoverFly",
                    String.format("%s (y=%.4f h=%.3f air=%d rise=%d hover=%d)",
                        type, deltaY, horizontalSpeed, data.getAirTicks(), hoverSamples, stableY),
                    event);
                data.setBuffer("HoverFly", 1.4);
            }
        } else {
            data.decreaseBuffer("HoverFly", 0.3);
        }
    }

    /**
     * Air Walk / Ground Spoof preset.
     * Detects horizontal movement at near-zero Y motion while in the air.
     */
    private void checkAirWalk(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                              Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        long currentTime = System.currentTimeMillis();

        // Recent liquid contact exempts
        boolean inLiquid = currentTime - data.getLastLiquidTime() < 5000 || data.isInLiquid();
        boolean liquidAction = currentTime - data.getLastLiquidExitTime() < 1500 || currentTime - data.getLastLiquidEnterTime() < 1200;

        // Exemption gates
        if (adjacentToGround || data.isExemptFromMovement() || data.isTeleporting() || data.hasRecentTeleport() ||
            data.isFlyExempt() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() ||
            isOnGround(data, from, to) || isClimbable(from) || isClimbable(to) ||
            inLiquid || liquidAction || (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000) {
            data.decreaseBuffer("AirWalk", 0.2);
            return;
        }

        // Recent teleport grace
        if (isNearRecentTeleport(player, data, from)) {
            // The GroundSpoof buffer is drained here too.
            data.decreaseBuffer("AirWalk", 0.8);
            data.decreaseBuffer("GroundSpoof", 0.8);
            return;
        }

        boolean inPostFall = data.isInPostFall();
        // Also check strict support (solid below)
        boolean solidBelow = hasSolidBelow(from) || isNearSolid(from.clone().add(0, -0.12, 0));
        // Only post-fall movement with nothing solid within 0.12 below is examined.
        if (!inPostFall || solidBelow) {
            data.decreaseBuffer("AirWalk", 0.25);
            return;
        }

        // Require genuine air time
        if (data.getAirTicks() < 4) {
            // Fewer than 4 air ticks is treated as not yet airborne.
            data.decreaseBuffer("AirWalk", 0.15);
            return;
        }

        // Core signature: near-zero Y delta with horizontal movement
        boolean nearZeroY = Math.abs(deltaY) < 0.035;
        boolean normalSpeed = horizontalSpeed > 0.06 && horizontalSpeed < 0.58;
        // Sprinting widens the accepted speed band to 0.1 through 0.75.
        boolean sprintSpeed = player.isSprinting() && horizontalSpeed > 0.1 && horizontalSpeed < 0.75;

        int consistentFlatSamples = 0;
        int sustainedSpeedSamples = 0;
        // Unlike the other checks, this loop reads the whole motion history, not just 8 samples.
        for (Vector sample : data.getMotionHistory()) {
            double sy = sample.getY();
            if (Math.abs(sy) < 0.032) consistentFlatSamples++;
            double shx = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (shx > 0.06 && shx < 0.58) {
                sustainedSpeedSamples++;
            }
        }

        boolean suspicious = nearZeroY && (normalSpeed || sprintSpeed)
            && consistentFlatSamples >= 3
            && sustainedSpeedSamples >= 3;

        if (!suspicious) {
            data.decreaseBuffer("AirWalk", 0.35);
            return;
        }

        // Without ground spoof evidence, slow movement decays until air time is long enough
        if (data.getGroundSpoofStreak() <= 0 && horizontalSpeed < 0.3 && data.getAirTicks() < 45) {
            // With no ground-spoof streak, slow movement keeps decaying until 45 air ticks.
            data.decreaseBuffer("AirWalk", 0.35);
            return;
        }

        double airWalkWeight = sprintSpeed ? 1.4 : 1.1;
        if (data.getGroundSpoofStreak() > 4) airWalkWeight += 0.35;

        // Reduced growth for short air time at low speed
        if (data.getAirTicks() < 12 && horizontalSpeed < 0.3) {
            // Sprint weight 1.4 halves to 0.7 here. Walking 1.1 becomes 0.55.
            airWalkWeight *= 0.5;
        } else if (data.getAirTicks() < 18 && horizontalSpeed < 0.32) {
            airWalkWeight *= 0.65;
        }
        // Higher threshold when there is no ground spoof evidence and speed is low
        double airWalkThreshold = (data.getGroundSpoofStreak() <= 0 && horizontalSpeed < 0.32) ? 6.0 : 4.2;

        // Against the 6.0 threshold, 0.55 per tick needs 11 suspicious ticks from zero.
        data.increaseBuffer("AirWalk", airWalkWeight);

        if (data.getBuffer("AirWalk") >= airWalkThreshold) {
            // The flag is reported as Fly, while the evidence lives in the AirWalk buffer.
            plugin.handleFlag(player, "Fly", String.format("air-walk (y=%.4f h=%.3f air=%d spoof=%d)",
                deltaY, horizontalSpeed, data.getAirTicks(), data.getGroundSpoofStreak()), event);
            data.setBuffer("AirWalk", 1.5);
        }
    }

    /**
     * Velocity Fly: detects sustained air movement after a recent teleport that is not
     * explained by a freshly tagged velocity.
     */
    private void checkVelocityFly(Player player, PlayerData data, double deltaY, double horizontalSpeed,
                                  Location from, Location to, PlayerMoveEvent event, boolean adjacentToGround) {
        // An API movement exemption drains faster than the regular gates.
        if (NovaACAPI.hasExemption(player, NovaACAPI.ExemptionType.MOVEMENT)) {
            data.decreaseBuffer("VelocityFly", 1.0);
            return;
        }

        // This check runs only during a recent teleport, the opposite of the other presets. Any
        // velocity within 3 s exempts it.
        if (!data.hasRecentTeleport() || adjacentToGround || data.isFlyExempt() ||
            data.isTeleporting() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() ||
            player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) ||
            isOnGround(data, from, to) || isNearSolid(from) || isNearSolid(to) ||
            (data.getTickCount() - data.getJoinTick()) < 60 || (System.currentTimeMillis() - data.getLastRespawnTime()) < 5000 ||
            (System.currentTimeMillis() - data.getLastVelocityTime()) < 3000) {
            data.decreaseBuffer("VelocityFly", 0.5);
            return;
        }

        boolean collidingOrSolid = isCollidingWithBox(data, from) || isCollidingWithBox(data, to) ||
            hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0));
        // A tagged velocity explains motion for 700 ms and only until it is marked handled.
        boolean hasTaggedVelocity = data.getTaggedVelocity() != null && (System.currentTimeMillis() - data.getTaggedVelocityTime() < 700) && !data.isTaggedVelocityHandled();

        if (!collidingOrSolid && data.getAirTicks() >= 9 && !hasTaggedVelocity) {
            int sustainedHorizontal = 0;
            int sustainedVertical = 0;
            int riseSamples = 0;
            for (Vector sample : data.getMotionHistory()) {
                double hx = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
                if (hx > 0.18 && hx < 0.85 && sample.getY() > -0.055) sustainedHorizontal++;
                if (hx > 0.16 && sample.getY() > -0.035) sustainedVertical++;
                if (hx > 0.46 && sample.getY() > -0.5) riseSamples++;
                // Counting stops once every threshold is met, so the counts are only meaningful up
                // to those thresholds.
                if (sustainedHorizontal >= 5 && sustainedVertical >= 4 && riseSamples >= 3) break;
            }
            boolean horizontalFly = horizontalSpeed > 0.2 && horizontalSpeed < 0.85 && deltaY > -0.055
                && sustainedHorizontal >= 5 && sustainedVertical >= 4;
            boolean glideFly = horizontalSpeed > 0.46 + (player.hasPotionEffect(PotionEffectType.SPEED) ? (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.07 : 0)
                && deltaY > -0.5 && riseSamples >= 3;
            // The glide threshold is 0.46 plus 0.07 per Speed level. Speed II makes it 0.60.
            if (!horizontalFly && !glideFly) {
                data.decreaseBuffer("VelocityFly", 0.25);
                return;
            }
            // From zero, glide at 1.5 needs three steps to reach 3.5 (4.5); horizontal at 1.0
            // needs four.
            double weight = glideFly ? 1.5 : 1.0;
            data.increaseBuffer("VelocityFly", weight);
            if (data.getBuffer("VelocityFly") >= 3.5) {
                String type = glideFly ? "velocity-exempt-air-speed" : "velocity-exempt-air-control";
                plugin.handleFlag(player, "Fly", String.format("%s (h=%.3f y=%.4f air=%d)",
                    type, horizontalSpeed, deltaY, data.getAirTicks()), event);
                data.setBuffer("VelocityFly", 1.2);
                // The Fly buffer is raised to at least 1.2 and never lowered here.
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.2));
            }
        } else {
            data.decreaseBuffer("VelocityFly", 0.35); // collision gate / tagged velocity
        }
    }

    // ---- liquid-fly, jetpack-fly and teleport-cycle-fly checks ----
    /*
     * Heuristic movement checks. These are probabilistic patterns, not proofs.
     *
     * Each check accumulates a per-player buffer and only flags once the buffer
     * crosses a threshold.
     */
    /**
     * Scores several hover and glide profiles into the LiquidFly buffer and reports them under
     * "Fly". Every exemption returns early after only decaying the buffer, so nothing is added
     * while one applies.
     */
    private void checkLiquidFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        if (transitionAllowed) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        // Exemptions run before any block lookups; each one decays LiquidFly by 0.35 and ends the
        // check.
        if (data.isExemptFromMovement() || data.isTeleporting() || data.violationLevels()) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastLiquidExemptTime() < 5000L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastTeleportTime() < 3000L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }
        if (now - data.getLastBriefExemptTime() < 900L) {
            data.decreaseBuffer("LiquidFly", 0.35);
            return;
        }

        // All three positions are tested, so water at the current location alone also counts as in
        // water.
        boolean inWater = isInWaterFoliage(to) || isInWaterFoliage(from) || isInWaterFoliage(player.getLocation());
        // Airborne also needs at least 8 ticks since the last contact tick, not just clear blocks
        // at both ends.
        boolean airborne = !inWater && !isCollidingWithSolid(to) && !isCollidingWithSolid(from) && data.getTickCount() - data.getLastContactTick() >= 8;
        boolean floatingAboveLiquid = !inWater && (isInWaterFoliage(to.clone().add(0, -0.1, 0)) || isInWaterFoliage(from.clone().add(0, -0.1, 0)));
        boolean solidContact = isCollidingWithBox(data, to) || isCollidingWithBox(data, from) || hasSolidBelow(to) || hasSolidBelow(from) || isNearSolid(to.clone().add(0, -0.12, 0));
        boolean nearSolidSurface = isOnSolidSurface(to, 0.08) || isOnSolidSurface(from, 0.08) || isNearSolid(to.clone().add(0, -0.02, 0));
        boolean nearSupportingSolid = !nearSolidSurface && (hasSupportBelow(to) || hasSupportBelow(from));

        // In water or supported, LiquidFly decays by a full 1.0 and Fly by 0.35.
        if (inWater || (!airborne && !floatingAboveLiquid) || (!airborne && (player.isSwimming() || solidContact))) {
            data.decreaseBuffer("LiquidFly", 1.0);
            data.decreaseBuffer("Fly", 0.35);
            return;
        }

        if (BlockClassifier.intersectsCobweb(to) || BlockClassifier.intersectsCobweb(from)) {
            data.decreaseBuffer("LiquidFly", 0.6);
            data.decreaseBuffer("Fly", 0.25);
            return;
        }

        boolean boosted = data.hasMovementBoost() && !solidContact;

        // This early exit also decays both Sentinel pulse buffers, because they are otherwise only
        // touched further down.
        if (solidContact && !boosted && !nearSupportingSolid && data.getAirTicks() < 2) {
            data.decreaseBuffer("LiquidFly", 0.25);
            data.decreaseBuffer("SentinelPulse", 0.5);
            data.decreaseBuffer("Sentinel10Pulse", 0.5);
            return;
        }

        // This branch does not return, so the move is still scored after the small decay.
        if (data.getAirTicks() < 2 && !boosted && !nearSupportingSolid && !solidContact) {
            data.decreaseBuffer("LiquidFly", 0.15);
        }

        Vector motion = to.toVector().subtract(from.toVector());
        boolean sprintStuck = isSprintStuck(player, from, to, motion);
        if (sprintStuck) {
            data.decreaseBuffer("LiquidFly", 0.3);
            data.decreaseBuffer("Fly", 0.2);
            return;
        }

        boolean stableY = Math.abs(yDiff) < 0.028;
        boolean gentleDrift = yDiff > -0.06 && yDiff < 0.09;
        boolean airHover = airborne && data.getAirTicks() > 9 && gentleDrift && data.getFromLocation().getY() <= yDiff + 0.006;
        boolean fakeFloat = airborne && data.getAirTicks() > 4 && stableY && horizontalDist > (boosted ? 0.08 : 0.14) && !player.isSwimming();
        boolean levitationSim = floatingAboveLiquid && !player.isSwimming() && !solidContact && horizontalDist > 0.12 && Math.abs(yDiff) < 0.035;

        int stableSamples = 0;
        java.util.List<Vector> vSamples = data.getVelocityHistory();
        for (int i = 0; i < Math.min(6, vSamples.size()); i++) {
            Vector v = vSamples.get(i);
            if (Math.abs(v.getY()) < 0.025) stableSamples++;
        }

        // Simulated glide: sustained near-flat Y while moving at moderate planar speed.
        int slowSamples = 0;
        for (int i = 0; i < Math.min(8, vSamples.size()); i++) {
            Vector v = vSamples.get(i);
            double speed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
            if (speed > 0.24 && speed < 0.48 && v.getY() > -0.08 && v.getY() < 0.11) slowSamples++;
        }

        // Controlled glide: steady descent with forward progress.
        int steadyAirDescent = 0;
        int descentSlotHits = 0;
        double lastDescentY = Double.NaN;
        // Only qualifying samples are compared, each with the previous qualifying one, even if
        // other samples lie between them. For example, -0.10 followed by -0.15 differs by 0.05 and
        // counts as a slot hit.
        for (int i = 0; i < Math.min(10, vSamples.size()); i++) {
            double y = vSamples.get(i).getY();
            double planar = Math.sqrt(vSamples.get(i).getX() * vSamples.get(i).getX() + vSamples.get(i).getZ() * vSamples.get(i).getZ());
            if (y >= -0.18 && y <= -0.08 && planar > 0.08) {
                steadyAirDescent++;
                if (!Double.isNaN(lastDescentY) && Math.abs(y - lastDescentY) >= 0.035 && Math.abs(y - lastDescentY) <= 0.08) {
                    descentSlotHits++;
                }
                lastDescentY = y;
            }
        }
        boolean controlledAirglide = airborne && !solidContact && data.getAirTicks() > 8 && horizontalDist > 0.24
                && horizontalDist < 0.50 && gentleDrift && slowSamples >= 4
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        // Low-altitude glide: stable small Y near ground with surface proximity.
        double airborneY = data.getFromLocation().getY();
        boolean lowAltitudeGlide = airborne && nearSupportingSolid && data.getAirTicks() <= 18 && horizontalDist > 0.24
                && horizontalDist < 0.75 && Math.abs(yDiff) < 0.055 && Math.abs(yDiff - airborneY) < 0.045
                && stableSamples >= 4
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        boolean vulcanV277GlideBase = airborne && nearSupportingSolid && yDiff >= -0.18 && yDiff <= -0.08
                && horizontalDist > 0.08 && horizontalDist < 0.75 && steadyAirDescent >= 4 && descentSlotHits >= 2
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from)
                && !isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()));

        // Simulated horizontal glide with a flat Y envelope.
        boolean vulcan286Profile = airborne && !solidContact && data.getAirTicks() > 6
                && horizontalDist > 0.28 && horizontalDist < 0.55 && gentleDrift
                && stableSamples >= 4 && slowSamples >= 5 && data.getSustainedAirScore() > 15.0
                && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);

        // Discrete Y velocity slots (0.42/0.2/-0.4) repeated without gravity decay.
        int sentinelDiscreteHits = 0;
        int sentinelPlateauSamples = 0;
        int sentinel10ConstantHits = 0;
        int prevYSlot = -1;
        double prevYValue = Double.NaN;
        // The three slots are 0.42, 0.2 and -0.4, each within 0.05, so they cannot overlap. A
        // sample outside every slot sets prevYSlot to -1, which breaks a run. For example, 0.42
        // then 0.43 is one hit, but 0.42, 0.30, 0.42 gives none.
        for (int i = 0; i < Math.min(20, vSamples.size()); i++) {
            double y = vSamples.get(i).getY();
            double planar = Math.sqrt(vSamples.get(i).getX() * vSamples.get(i).getX() + vSamples.get(i).getZ() * vSamples.get(i).getZ());
            int slot = -1;
            if (Math.abs(y - 0.42) < 0.05) slot = 0;
            else if (Math.abs(y - 0.2) < 0.05) slot = 1;
            else if (Math.abs(y + 0.4) < 0.05) slot = 2;
            boolean constantFlat = slot >= 0 && slot == prevYSlot && !Double.isNaN(prevYValue) && Math.abs(y - prevYValue) < 0.02;
            if (constantFlat && planar > 0.18 && planar < 0.50) sentinelDiscreteHits++;
            // Plateau samples count planar speed only, whatever the Y slot.
            if (planar > 0.22 && planar < 0.45) sentinelPlateauSamples++;
            if (slot == 0 && constantFlat && planar > 0.22 && planar < 0.48) sentinel10ConstantHits++;
            prevYSlot = slot;
            prevYValue = y;
        }
        int currentSlot = -1;
        if (Math.abs(yDiff - 0.42) < 0.05) currentSlot = 0;
        else if (Math.abs(yDiff - 0.2) < 0.05) currentSlot = 1;
        else if (Math.abs(yDiff + 0.4) < 0.05) currentSlot = 2;
        int fromSlot = -1;
        if (Math.abs(airborneY - 0.42) < 0.05) fromSlot = 0;
        else if (Math.abs(airborneY - 0.2) < 0.05) fromSlot = 1;
        else if (Math.abs(airborneY + 0.4) < 0.05) fromSlot = 2;
        // The current move only counts as constant if it falls in the same slot as the stored from
        // Y and stays within 0.02 of it.
        boolean sentinelConstantVelocity = currentSlot >= 0 && currentSlot == fromSlot && Math.abs(yDiff - airborneY) < 0.02;
        if (sentinelConstantVelocity && horizontalDist > 0.18 && horizontalDist < 0.50) {
            sentinelDiscreteHits++;
            data.increaseBuffer("SentinelPulse", 1.0);
        } else {
            data.decreaseBuffer("SentinelPulse", 0.15);
        }
        if (currentSlot == 0 && sentinelConstantVelocity && horizontalDist > 0.22 && horizontalDist < 0.48) {
            sentinel10ConstantHits++;
            data.increaseBuffer("Sentinel10Pulse", 1.0);
        } else if (!boosted || !(horizontalDist > 0.22) || !(horizontalDist < 0.48)) {
            data.decreaseBuffer("Sentinel10Pulse", 0.12);
        }
        if (boosted && horizontalDist > 0.22 && horizontalDist < 0.48 && airborne) {
            data.increaseBuffer("Sentinel10Pulse", 0.45);
        }

        // Near a surface, the Sentinel profiles are trusted only when boosted or after more than 2
        // air ticks.
        boolean sentinelReliable = !nearSolidSurface || boosted || data.getAirTicks() > 2;
        boolean sentinelMarBoostfly = airborne && sentinelReliable && (data.getAirTicks() > 4 || boosted)
                && (sentinelDiscreteHits > 0 || data.getBuffer("SentinelPulse") >= 2.5)
                && (sentinelPlateauSamples >= 2 || horizontalDist > 0.22) && horizontalDist > 0.18 && horizontalDist < 0.50
                && (sentinelConstantVelocity || data.getBuffer("SentinelPulse") >= 3.0);

        boolean sentinel10Marboost = airborne && sentinelReliable && (data.getAirTicks() > 3 || boosted)
                && (sentinel10ConstantHits > 0 || data.getBuffer("Sentinel10Pulse") >= 2.0)
                && horizontalDist > 0.20 && horizontalDist < 0.50 && (boosted || Math.abs(yDiff - 0.42) < 0.06 || data.getBuffer("Sentinel10Pulse") >= 2.5);

        // Flat-Y + high horizontal speed profiles.
        boolean vulcanFlatSpeedBoost = airborne && !solidContact && data.getAirTicks() > 6 && data.getActiveTicks() >= 12 && data.getActiveTicks() < 80
                && horizontalDist > 1.45 && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);
        boolean vulcanHoldSpeedBoost = airborne && !solidContact && data.getAirTicks() > 10 && data.getActiveTicks() >= 8
                && Math.abs(yDiff) < 0.05 && horizontalDist > 0.85 && !isNearSpecialBlock(to) && !isNearSpecialBlock(from);

        if ((fakeFloat && stableSamples >= 3) || (levitationSim && stableSamples >= 2)
                || airHover || controlledAirglide || lowAltitudeGlide || vulcanV277GlideBase || vulcan286Profile
                || sentinelMarBoostfly || sentinel10Marboost || vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
            // The base is picked by precedence, then each matching profile adds its own amount.
            // For example, lowAltitudeGlide alone gives 1.25 + 0.45 = 1.70.
            double bump = vulcanV277GlideBase ? 1.45 : lowAltitudeGlide ? 1.25 : !airborne ? 1.35 : 1.1;
            if (airHover) bump += 0.5;
            if (controlledAirglide) bump += 0.65;
            if (lowAltitudeGlide) bump += 0.45;
            if (vulcanV277GlideBase) bump += 0.55;
            if (vulcan286Profile) bump += 0.85;
            if (sentinelMarBoostfly) bump += 1.35;
            if (sentinel10Marboost) bump += 1.45;
            if (vulcanFlatSpeedBoost) bump += 2.2;
            if (vulcanHoldSpeedBoost) bump += 1.6;
            data.increaseBuffer("LiquidFly", bump);
            if (!levitationSim) {
                data.increaseBuffer("Fly", !airborne ? 0.65 : 0.45);
            }
            if (vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
                data.increaseBuffer("Fly", 1.2);
                data.increaseBuffer("VanillaFly", 1.5);
            }
            if (sentinel10Marboost || sentinelMarBoostfly) {
                data.increaseBuffer("Fly", 0.85);
            }
            // The normal threshold is 3.4, or 2.6 for a boosted fakeFloat. The Sentinel and speed
            // profiles use 1.6. sentinel10Marboost alone adds 1.1 + 1.45 = 2.55, which crosses 1.6
            // on its first move from an empty buffer.
            double flagThreshold = fakeFloat && boosted ? 2.6 : 3.4;
            if (sentinelMarBoostfly || sentinel10Marboost || vulcanFlatSpeedBoost || vulcanHoldSpeedBoost) {
                flagThreshold = 1.6;
            }
            // While levitationSim holds, LiquidFly still grows but never flags, and the else
            // branch takes off 0.5.
            if (data.getBuffer("LiquidFly") > flagThreshold && !levitationSim) {
                // Precedence puts the speed and Sentinel profiles first, so the stronger profile
                // names the flag when several match.
                String preset = vulcanFlatSpeedBoost ? "sentinel-boost-speed"
                        : vulcanHoldSpeedBoost ? "sentinel-boost-hover"
                        : sentinel10Marboost ? "sentinel-10mar"
                        : sentinelMarBoostfly ? "sentinel-discrete-y"
                        : vulcan286Profile ? "vulcan286-113"
                        : levitationSim ? "liquid-surface"
                        : airHover ? "anti-gravity"
                        : vulcanV277GlideBase ? "vulcan277-glide"
                        : lowAltitudeGlide ? "low-altitude-glide"
                        : controlledAirglide ? "controlled-air" : "air-walk";
                // The reported "stable" value is the largest of the four counters, not
                // stableSamples alone.
                plugin.handleFlag(player, "Fly", String.format(
                        "preset-%s (y=%.4f h=%.3f air=%d stable=%d)",
                        preset, yDiff, horizontalDist, data.getAirTicks(), Math.max(stableSamples, Math.max(slowSamples,
                                Math.max(sentinelDiscreteHits, sentinel10ConstantHits)))), event);
                // The buffer is reset to 1.5, not zero, so repeated patterns flag again sooner.
                // Fly is kept at 1.2 or more.
                data.setBuffer("LiquidFly", 1.5);
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.2));
            } else {
                // A qualifying move that does not flag gains bump - 0.5. With airHover alone, that
                // is 1.6 per move: 1.6 leaves 1.1, 2.7 leaves 2.2, and the third move reaches 3.8
                // and flags.
                data.setBuffer("LiquidFly", Math.max(0.0, data.getBuffer("LiquidFly") - 0.5));
            }
            return;
        }

        // Decays less when not airborne: 0.18 against 0.3.
        data.decreaseBuffer("LiquidFly", !airborne ? 0.18 : 0.3);
    }
    /**
     * Scores repeated upward lift while far from any support into the JetpackFly buffer and
     * reports it under "Fly".
     */
    private void checkJetpackFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        if (transitionAllowed) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (data.isExemptFromMovement() || data.isTeleporting() || data.violationLevels()) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.isSwimming()) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (now - data.getLastFlightExemptTime() < 5000L) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (now - data.getLastTeleportTime() < 3000L) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }
        if (isCollidingWithSolid(to) || isCollidingWithSolid(from) || isClimbable(to) || isClimbable(from)
                || isNearClimbable(to) || isNearClimbable(from)) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }

        boolean support = hasSolidBelow(to) || hasSolidBelow(from) || isNearSolid(to.clone().add(0, -0.16, 0));
        // Needs at least 7 air ticks with no solid below, including a probe 0.16 under the target.
        if (support || data.getAirTicks() < 7) {
            data.decreaseBuffer("JetpackFly", 0.25);
            return;
        }

        if (isSprintStuck(player, from, to, to.toVector().subtract(from.toVector()))) {
            data.decreaseBuffer("JetpackFly", 0.35);
            return;
        }

        // Probes 0.9 below both positions. Only when that is clear after 24 air ticks is the
        // sprint allowance below turned off.
        boolean fullyAirborneFar = data.getAirTicks() > 24 && !hasSolidBelow(from.clone().add(0, -0.9, 0))
                && !hasSolidBelow(to.clone().add(0, -0.9, 0))
                && !isNearSolid(from.clone().add(0, -0.9, 0))
                && !isNearSolid(to.clone().add(0, -0.9, 0));
        boolean fastAirSprint = !fullyAirborneFar && horizontalDist < 0.48 && yDiff > -0.34 && yDiff <= data.getFromLocation().getY() + 0.045
                && (player.isSprinting() || data.getTicksSinceSprint() < 4 || isSprintStuck(player, from, to, to.toVector().subtract(from.toVector())));
        boolean hoverHold = yDiff < 0.02 && yDiff <= data.getFromLocation().getY() + 0.02 && yDiff > -0.42 && horizontalDist < 0.56;

        // A player active for fewer than 35 ticks is always exempt here.
        if (fastAirSprint || hoverHold || data.hasRecentTeleport() || data.getActiveTicks() < 35) {
            data.decreaseBuffer("JetpackFly", 0.55);
            return;
        }

        double lastY = Double.NaN;
        int liftSamples = 0;
        int pulses = 0;
        // Walks the history from index 0 and stops once there are at least 5 lift samples and 2
        // pulses. A pulse is a rise of more than 0.012 over the previous sample that ends above
        // -0.04.
        for (Vector v : data.getMotionHistory()) {
            double y = v.getY();
            double planar = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
            if (y > -0.11 && y < 0.42 && planar > 0.03) liftSamples++;
            if (!Double.isNaN(lastY)) {
                if (y > lastY + 0.012 && y > -0.04) pulses++;
            }
            lastY = y;
            if (liftSamples >= 5 && pulses >= 2) break;
        }

        // Require repeated lift pulses rather than a single positive-lift move.
        boolean pulseWindow = yDiff > -0.02 && yDiff < 0.42 && horizontalDist > 0.03 && data.getFromLocation().getY() > -0.08
                && (yDiff > 0.035 || yDiff > data.getFromLocation().getY() + 0.018 || liftSamples >= 5);
        boolean highAirSpeed = data.getAirTicks() > 24 && yDiff > -0.04;
        boolean sustainedLift = pulseWindow && highAirSpeed && (liftSamples >= 4 || pulses > 0);
        boolean hoverBurst = yDiff > 0.02 && yDiff < 0.42 && horizontalDist < 0.05 && data.getAirTicks() > 15 && data.getFromLocation().getY() > 0.01;

        if (!sustainedLift && !hoverBurst) {
            data.decreaseBuffer("JetpackFly", 0.25);
            return;
        }

        // Fly is only fed when neither position is in water or foliage.
        boolean liquidNear = isInWaterFoliage(to) || isInWaterFoliage(from) || isCollidingWithSolid(to) || isCollidingWithSolid(from);
        // A hoverBurst replaces the bump with 1.8 and drops the pulse bonus. Two hover bursts
        // reach 3.6 and flag at the 2.6 threshold. After the reset to 1.0, the next one reaches
        // 2.8 and flags again.
        double bump = yDiff > 0.025 ? 1.45 : 1.05;
        if (pulses >= 2) bump += 0.45;
        if (hoverBurst) bump = 1.8;
        data.increaseBuffer("JetpackFly", bump);
        if (!liquidNear) {
            data.increaseBuffer("Fly", 0.55);
        }

        if (data.getBuffer("JetpackFly") >= 2.6) {
            plugin.handleFlag(player, "Fly", String.format(
                    "jetpack-pulse (y=%.4f h=%.3f air=%d samples=%d pulses=%d)",
                    yDiff, horizontalDist, data.getAirTicks(), liftSamples, pulses), event);
            data.setBuffer("JetpackFly", 1.0);
            if (!liquidNear) {
                data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.4));
            }
        }
    }

    /**
     * Detects Y velocity that repeatedly snaps back upward without gravity decay, and large single
     * upward jumps. Any recent damage, knockback, combat or early session suppresses it.
     */
    private void checkTeleportCycleFly(Player player, PlayerData data, double yDiff, double horizontalDist, Location to, Location from, PlayerMoveEvent event, boolean transitionAllowed) {
        long now = System.currentTimeMillis();
        // Hurt context decays the buffer faster, 1.2 instead of 0.5, so combat knockback clears
        // stale points quickly.
        boolean hurtContextTcf = now - data.getLastDamageTime() < 2000L || now - data.getLastVelocityTime() < 1800L
                || now - Math.max(data.getLastAttackTime(), data.getLastHitTime()) < 1200L || data.getActiveTicks() < 40
                || player.getNoDamageTicks() > 0;
        if (transitionAllowed || data.isExemptFromMovement() || data.isTeleporting() || data.hasRecentTeleport() || hurtContextTcf || data.violationLevels()) {
            data.decreaseBuffer("TeleportCycleFly", hurtContextTcf ? 1.2 : 0.5);
            return;
        }
        if (player.isInsideVehicle() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (now - data.getLastFlightExemptTime() < 5000L || data.getTickCount() - data.getGraceStartTick() < 60) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }
        if (isCollidingWithSolid(to) || isCollidingWithSolid(from) || isClimbable(to) || isClimbable(from)
                || isNearClimbable(to) || isNearClimbable(from)) {
            data.decreaseBuffer("TeleportCycleFly", 0.5);
            return;
        }

        boolean contact = isCollidingWithBox(data, to) || isCollidingWithBox(data, from)
                || hasSolidBelow(to) || hasSolidBelow(from)
                || isNearSolid(to.clone().add(0, -0.16, 0));
        // Needs at least 7 air ticks and no contact, including a probe 0.16 below the target.
        if (contact || data.getAirTicks() < 7) {
            data.decreaseBuffer("TeleportCycleFly", 0.2);
            return;
        }

        // Teleport cycle: Y drops, then jumps back with no gravity decay.
        double prevY = data.getFromLocation().getY();
        // One gravity step applied to the stored previous Y. For prevY = -0.10 this gives (-0.18)
        // * 0.98 ≈ -0.176, so the yDiff > -0.025 bound is the one that decides.
        double predictedGravity = (prevY - 0.08) * AIR_DRAG;
        boolean gravityReset = yDiff > -0.025 && prevY < -0.055 && yDiff > predictedGravity + 0.11;
        boolean displacement = yDiff > 1.25;

        int cycleResetSamples = 0;
        int stableUpSamples = 0;
        java.util.List<Vector> samples = data.getVelocityHistory();
        // Each sample is paired with its neighbour at i + 1; the bounds check keeps the last index
        // from reading past the window.
        for (int i = 0; i < Math.min(20, samples.size()); i++) {
            double y = samples.get(i).getY();
            if (y > -0.055 && y < 0.46) stableUpSamples++;
            if (i + 1 < Math.min(20, samples.size())) {
                double nextY = samples.get(i + 1).getY();
                if (nextY < -0.055 && y > -0.025 && y - nextY > 0.10) cycleResetSamples++;
            }
        }
        // Needs at least 14 history samples before it can be true, and polarSpikeCycle needs 16.
        boolean repeatedCycle = cycleResetSamples >= 4 && stableUpSamples >= 14;
        boolean polarSpikeCycle = gravityReset && stableUpSamples >= 16 && data.getAirTicks() > 20;

        if (!displacement && !repeatedCycle && !polarSpikeCycle) {
            data.decreaseBuffer("TeleportCycleFly", 0.25);
            return;
        }

        // A displacement wins over the other modes. From an empty buffer, two displacement moves
        // (4.4) flag. After the reset to 1.0, one more displacement (3.2) flags again.
        data.increaseBuffer("TeleportCycleFly", displacement ? 2.2 : repeatedCycle ? 1.6 : 1.1);
        data.increaseBuffer("Fly", displacement ? 0.9 : 0.5);

        if (data.getBuffer("TeleportCycleFly") >= 3.0) {
            String mode = displacement ? "displacement" : repeatedCycle ? "cyclic-reset" : "gravity-reset";
            plugin.handleFlag(player, "Fly", String.format(
                    "teleport-cycle-%s (y=%.3f prev=%.3f h=%.3f air=%d resets=%d)",
                    mode, yDiff, prevY, horizontalDist, data.getAirTicks(), cycleResetSamples), event);
            data.setBuffer("TeleportCycleFly", 1.0);
            data.setBuffer("Fly", Math.max(data.getBuffer("Fly"), 1.5));
        }
    }

    // ---- explosion-flight and speed checks ----
    /*
     * Movement checks keep named violation counters in PlayerData. Suspicious moves raise a counter,
     * clean or exempt moves decay it, and after handleFlag a counter is lowered rather than cleared.
     */
    // ==========================================
    // MINECRAFT PHYSICS CONSTANTS
    // ==========================================

    private void checkExplosionFlight(Player player, PlayerData data, double dY, double dH, Location from, Location to, PlayerMoveEvent event, boolean isOnGround) {
        long now = System.currentTimeMillis();
        long lastExplosion = data.getLastExplosionTime();
        long sinceExplosion = now - lastExplosion;

        // Only moves in the air 1600 to 9000 ms after an explosion are judged. A last explosion
        // time of 0 gives an age far above 9000, so the check exits.
        if (isOnGround || sinceExplosion < 1600 || sinceExplosion > 9000) {
            data.decayViolation("ExplosionFly", 0.4);
            return;
        }

        if (data.isTeleporting()
            || data.hasViolations()
            || player.isInsideVehicle()
            || player.isGliding()
            || player.isFlying()
            || player.hasPotionEffect(PotionEffectType.LEVITATION)
            || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
            || player.isSwimming()
            || isInWaterFoliage(from)
            || isInWaterFoliage(to)
            || isCollidingWithSolid(from)
            || isCollidingWithSolid(to)
            || isClimbable(from)
            || isClimbable(to)
            || isNearSpecialBlock(from)
            || isNearSpecialBlock(to)) {
            data.decayViolation("ExplosionFly", 0.4);
            return;
        }

        boolean nearGroundEdge = hasSolidBelow(from)
            || hasSolidBelow(to)
            || isNearSolid(from.clone().add(0, -0.18, 0));

        // Short airtime exits with a smaller decay than the exemptions above.
        if (nearGroundEdge || data.getAirTicks() < 28) {
            data.decayViolation("ExplosionFly", 0.3);
            return;
        }

        int suspiciousHangSamples = 0;
        int softAscentSamples = 0;
        for (Vector vector : data.getRecentVectors()) {
            double horizontalSample = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vector.getY() > -0.095 && vector.getY() < 0.120) {
                suspiciousHangSamples++;
            }
            if (horizontalSample > 0.140 && horizontalSample < 0.700) {
                softAscentSamples++;
            }
            if (suspiciousHangSamples >= 6 && softAscentSamples >= 5) {
                break;
            }
        }

        // Besides the sample counts, the current move must itself hang: it may not fall by 0.06 or
        // more, and dH must lie between 0.160 and 0.750.
        boolean suspiciousHang = data.getAirTicks() > 40
            && dY > -0.06
            && dH > 0.160
            && dH < 0.750
            && suspiciousHangSamples >= 8
            && softAscentSamples >= 6;

        boolean veryLongSuspension = sinceExplosion > 3000
            && data.getAirTicks() > 36
            && dY > 0.040
            && data.getVelocityVector().getY() > -0.020
            && dH > 0.120;

        if (!suspiciousHang && !veryLongSuspension) {
            data.decayViolation("ExplosionFly", 0.25);
            return;
        }

        // gain ranges from 1.25 (age 1600 to 1800 ms, hang only) to 2.05. Ignoring decay, two
        // maximum moves cross 3.8, while minimum moves need four, since three give only 3.75.
        double gain = 1.25;
        if (veryLongSuspension) {
            gain += 0.35;
        }
        if (sinceExplosion > 1800) {
            gain += 0.45;
        }

        data.addViolation("ExplosionFly", gain);
        data.addViolation("Fly", 0.5);
        if (data.getViolation("ExplosionFly") >= 3.8) {
            plugin.handleFlag(player, "Fly",
                String.format("explosion-flight (y=%.4f h=%.3f air=%d age=%d)", dY, dH, data.getAirTicks(), sinceExplosion),
                event);
            // Resetting to 1.6 rather than 0 means one or two more qualifying moves flag again.
            data.setViolation("ExplosionFly", 1.6);
            data.setViolation("Fly", Math.max(data.getViolation("Fly"), 1.4));
        }
    }

    private void checkSpeed(Player player, PlayerData data, Vector motion, double dH,
                            Location from, Location to, boolean onGround, PlayerMoveEvent event) {

        boolean inLiquid = data.isLiquidExempt();
        long now = System.currentTimeMillis();
        // This flag turns off both the pre-gate below and the main check, so damage, teleport,
        // elytra and gliding give up to 5 s of unchecked horizontal movement.
        boolean temporaryMovementAuthority = player.isGliding()
            || now - data.getLastDamageTime() < 2500
            || now - data.getLastTeleportTime() < 4000
            || (data.getLastDamageMillis() > 0 && now - data.getLastDamageMillis() < 5000)
            || now - data.getLastElytraTime() < 5000;

        // BLATANT SPEED PRE-GATE:
        // early cap before the long physics chain.
        if (!inLiquid
            && !player.isInsideVehicle()
            && player.getVehicle() == null
            && !player.isSwimming()
            && !player.isGliding()
            && !player.isRiptiding()
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !data.isTeleporting()
            && now - data.getLastSwingTime() >= 5000
            && !temporaryMovementAuthority) {
            // Head room blocked at 1.8 or 2.0 blocks raises both pulse limits, since jumping
            // against a ceiling produces larger horizontal steps.
            boolean ceiling = isSolidBlock(to.clone().add(0, 2.0, 0))
                || isSolidBlock(to.clone().add(0, 1.8, 0));
            double groundPulse = ceiling ? 0.95 : 0.72;
            double airPulse = ceiling ? 0.85 : 0.58;
            boolean suppressed = data.hasRecentTeleport()
                || now - data.getLastLandTime() < 1800
                || now - data.getLastHitTime() < 1800
                || data.getGroundTicks() < 28
                || data.isBouncing()
                || now - data.getLastExplosionTime() < 2500;
            boolean strictEvidence = data.hasViolations()
                || data.getFallDistance() > 80.0
                || data.getPingEstimate() > 200;

            // The ground branch needs airTicks <= 1 and the air branch needs airTicks > 2, so a
            // move at exactly two air ticks only decays the pulse counter. The effective caps are
            // 0.90 on the ground (0.95 under a ceiling) and 0.75 in the air (0.85 under a
            // ceiling).
            if (!suppressed && !strictEvidence && dH > Math.max(groundPulse, 0.90) && data.getAirTicks() <= 1) {
                data.addViolation("BlatantSpeedPulse", 1.0);
                // Starting from zero with no decay, three pulses are needed (3.0 >= 2.5). The
                // reset to 0.5 means two further pulses flag again.
                if (data.getViolation("BlatantSpeedPulse") >= 2.5) {
                    double limit = Math.max(0.15, getMovementSpeed(player) * 1.3);
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT (h=%.3f max=%.3f ceiling=%b)", dH, limit, ceiling),
                        event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                    data.setViolation("SpeedSustained", Math.max(data.getViolation("SpeedSustained"), 12.0));
                    return;
                }
            } else if (!suppressed && !strictEvidence && dH > Math.max(airPulse, 0.75) && data.getAirTicks() > 2) {
                data.addViolation("BlatantSpeedPulse", 1.0);
                if (data.getViolation("BlatantSpeedPulse") >= 2.5) {
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT-AIR (h=%.3f air=%d ceiling=%b)", dH, data.getAirTicks(), ceiling),
                        event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                    data.setViolation("SpeedSustained", Math.max(data.getViolation("SpeedSustained"), 12.0));
                    return;
                }
            } else {
                data.decayViolation("BlatantSpeedPulse", 0.2);
            }
        }

        // Temporary recovery state: do not punish horizontal movement while it is ending.
        boolean recovering = now - data.getLastHitTime() < 1800
            || now - data.getLastLandTime() < 1600
            || data.getGroundTicks() < 28;
        // Recovery blocks the main check inside 1 to 25 air ticks. Outside that range it only lets
        // through moves with dH of 0.85 or more.
        boolean recoveryWindow = recovering
            && data.getAirTicks() > 0
            && data.getAirTicks() <= 25;

        // Only check if moving normally and legitimate movement conditions are met
        if (!data.isExemptFromMovement()
            && !player.isInsideVehicle()
            && player.getVehicle() == null
            && !player.isSwimming()
            && !player.isGliding()
            && !player.isRiptiding()
            && now - data.getLastFlightTime() >= 3000
            && !data.hasRecentTeleport()
            && !recoveryWindow
            && !(recovering && dH < 0.85)
            && now - data.getLastJumpTime() >= 1200
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !isCollidingWithSolid(to)
            && !isCollidingWithSolid(from)
            && now - data.getLastExplosionTime() >= 9000
            && !data.isBouncing()
            && now - data.getLastAttackTime() >= 1200
            && now - data.getLastPlaceTime() >= 900
            && !temporaryMovementAuthority
            && !(data.getAirTicks() > 5 && data.getViolation("Fly") > 0.1)
            && !(data.getAirTicks() > 4 && data.getViolation("AirJump") > 0.5)
            && !(data.getViolation("Fly") > 1.0)
            && now - data.getLastSwingTime() >= 5000) {
            double w = getMovementSpeed(player);
            boolean sprinting = player.isSprinting();
            // Vanilla-style accel/max calculation against real friction.
            float friction = getGroundFriction(from);
            double groundFacFrom = friction * (double) 0.91f;
            // The constant is 0.546 cubed, so on a block of friction 0.6 (groundFacFrom 0.546)
            // accel comes out equal to w. For a sprinting w of 0.13 that gives 0.13, before the
            // 1.30 sprint factor.
            double accel = w * (0.16277136 / (groundFacFrom * groundFacFrom * groundFacFrom));
            if (sprinting) {
                accel *= 1.30; // sprinting legitimately accelerates the ground path.
            }
            if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
                // Each Slowness level removes 15 percent, so amplifier 0 gives 0.85. Amplifier 6
                // or more would go negative, which the clamp below turns into 0.
                accel *= (1.0 - 0.15 * (amp + 1));
            }
            accel = Math.max(0, accel);

            // maxSpeed is only printed in the in-method BLATANT message and never compared
            // against. With w 0.1 and groundFacFrom 0.546 it is 0.13 / 0.454, about 0.286.
            double maxSpeed = (w * 1.30) / (1.0 - groundFacFrom);
            if (maxSpeed < 0.15) maxSpeed = 0.15; // terminal velocity safety clamp

            Vector v = data.getVelocityVector();
            double horizontalSpeed = Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());

            double baseHorSpeed = sprinting ? 0.2857671997172534 : 0.220;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                // Each Speed level adds 0.060, so Speed II (amplifier 1) adds 0.12.
                baseHorSpeed += (amp + 1) * 0.060;
            }
            // A movement speed above the default raises the base speed
            double defaultMovementSpeed = sprinting ? 0.13 : 0.10;
            if (w > defaultMovementSpeed) {
                // A non-sprinting w of 0.15 adds (0.15 - 0.10) * 3.5 = 0.175.
                baseHorSpeed += (w - defaultMovementSpeed) * 3.5;
            }

            // Cap on the ground and in the first air tick
            double dHThreshold = baseHorSpeed + (sprinting ? 0.22 : 0.12);
            // Cap for later air ticks
            double walkThreshold = baseHorSpeed * 1.22;
            // For a default sprint base of 0.2858 the two caps are 0.5058 (ground or first air
            // tick) and 0.3886 (later air ticks).
            if (sprinting) walkThreshold += 0.04;

            // -------------------------------------------------------
            // PREDICTION-BASED SPEED OVERSHOOT
            // Expected horizontal speed for this move.
            // -------------------------------------------------------
            double predictedNextSpeed;
            if (onGround && data.getAirTicks() <= 0) {
                double carry = Math.min(horizontalSpeed, baseHorSpeed * 1.08);
                double predictedGroundSpeed = carry * groundFacFrom + accel;
                predictedGroundSpeed = Math.min(predictedGroundSpeed, baseHorSpeed * 1.12);
                // A velocity under 150 ms old is passed on to widen the SpeedCalculator bound.
                boolean hasRecentVelocity = System.currentTimeMillis() - data.getLastVelocityTime() < 150;
                float friction2 = getGroundFriction(to);
                double groundFactor2 = friction2 * (double) 0.91f;
                // The prediction takes whichever is larger: the simple friction model, or the
                // SpeedCalculator bound capped at dHThreshold.
                predictedNextSpeed = Math.max(
                    predictedGroundSpeed,
                    Math.min(SpeedCalculator.maxSpeed(new SpeedParams(
                            carry,
                            groundFacFrom,
                            groundFactor2,
                            w,
                            sprinting,
                            hasRecentVelocity,
                            data.getSprintTicks() <= 1)),
                            dHThreshold)
                );
            } else {
                double currentLimit = data.getAirTicks() <= 1 ? dHThreshold : walkThreshold;
                double carry = Math.min(horizontalSpeed, currentLimit);
                // Example: a sprinting carry of 0.30 predicts 0.30 * 0.91 + 0.026, about 0.299,
                // before the limit is applied.
                predictedNextSpeed = carry * (double) 0.91f + (sprinting ? 0.026 : 0.02);
                // A sprint jump on its first air tick may add 0.20, but the result is still capped
                // by currentLimit.
                if (data.getAirTicks() <= 1 && sprinting && motion.getY() > 0) {
                    predictedNextSpeed += 0.20;
                }
                predictedNextSpeed = Math.min(predictedNextSpeed, currentLimit);
            }

            double speedTolerance = getSpeedLimit(data, inLiquid ? 0.14 : 0.045);
            // Potion-aware tolerance
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                speedTolerance += (amp + 1) * 0.040;
            }
            // Airborne bhop tolerance
            if (data.getAirTicks() > 0 && sprinting) {
                speedTolerance += 0.035;
            }
            // Fresh jump chain tolerance
            if (data.getAirTicks() > 2 && data.getAirTicks() <= 10) {
                speedTolerance += 0.025;
            }
            // Ceiling context
            boolean ceiling = isSolidBlock(to.clone().add(0, 2.0, 0))
                || isSolidBlock(to.clone().add(0, 1.8, 0))
                || isSolidBlock(to.clone().add(0, 2.1, 0));
            if (ceiling) {
                speedTolerance += 0.15;
                predictedNextSpeed += 0.08;
            }
            // The ground and the first air tick use dHThreshold, and later air ticks use
            // walkThreshold.
            double baseCapForFrame = data.getAirTicks() <= 1 ? dHThreshold : (data.getAirTicks() > 0 ? walkThreshold : baseHorSpeed * 1.18);
            if (now - data.getLastHitTime() < 2200
                || now - data.getLastLandTime() < 2000
                || data.getGroundTicks() < 32) {
                // During recovery the cap rises to at least walkThreshold + 0.32 and the tolerance
                // grows by 0.15.
                baseCapForFrame = Math.max(baseCapForFrame, walkThreshold + 0.32);
                speedTolerance += 0.15;
            }

            // Absolute cap check.
            if (dH > baseCapForFrame + speedTolerance && !inLiquid) {
                double absoluteExcess = dH - (baseCapForFrame + speedTolerance);
                
                // Minimum excess before it counts.
                if (absoluteExcess >= 0.035) {
                    // Small excess gets less weight than a large one
                    double gain = absoluteExcess < 0.08 ? 0.35 + (absoluteExcess * 2.0) : 0.7 + (absoluteExcess * 5.0);
                    // Example gains: an excess of 0.05 adds 0.45, and an excess of 0.10 adds 1.2.
                    data.addViolation("Speed", gain);
                    data.addViolation("SpeedSustained", absoluteExcess < 0.08 ? 0.6 : 1.3);
                    double alert = absoluteExcess < 0.08 ? 7.0 : 5.0;
                    if (data.getViolation("Speed") >= alert || 
                        data.getViolation("SpeedSustained") >= 8.0) {
                        plugin.handleFlag(player, "Speed",
                            String.format("absolute (h=%.3f cap=%.3f excess=%.3f air=%d)", dH, baseCapForFrame + speedTolerance, absoluteExcess, data.getAirTicks()),
                            event);
                        data.setViolation("Speed", 1.5);
                        data.setViolation("SpeedSustained", 3.0);
                    }
                }
            }

            // ─── BLATANT SPEED — single-frame raw velocity ───
            //
            // Pure velocity check: high dH on the ground or in the first air tick.
            double groundBlatantCeiling = ceiling ? 0.95 : 0.72;
            // The gain of 1.25 already exceeds 1.0, so one frame over the ceiling flags. The
            // method returns either way, so the prediction checks below never see this frame.
            if (dH > groundBlatantCeiling && !inLiquid && data.getAirTicks() <= 1) {
                data.addViolation("BlatantSpeedPulse", 1.25);
                if (data.getViolation("BlatantSpeedPulse") >= 1.0) {
                    plugin.handleFlag(player, "Speed",
                        String.format("BLATANT (h=%.3f max=%.3f ceiling=%b)",
                            dH, maxSpeed, ceiling), event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                }
                return;
            }

            // ─── SLOW FLY — high velocity while airborne ───
            double airBlatantCeiling = ceiling ? 0.85 : 0.58;
            // Reported as Fly when air-jump or elytra-like evidence exists.
            boolean hasAirJumpEvidence = isAirJumpSuspect(data, motion);
            boolean hasElytra = data.getAirTicks() > 10 && dH > 0.66 && motion.getY() > -0.08;
            boolean noRecentAirSource = !data.isBouncing()
                && System.currentTimeMillis() - data.getLastExplosionTime() >= 5_000
                && System.currentTimeMillis() - data.getLastLandTime() >= 3_000;

            // Like the ground case, a single airborne frame over the ceiling flags and the method
            // returns. It is reported as Fly only when air-jump or elytra-like evidence is
            // present.
            if (dH > airBlatantCeiling && data.getAirTicks() > 2 && !inLiquid && noRecentAirSource) {
                data.addViolation("BlatantSpeedPulse", 1.25);
                if (data.getViolation("BlatantSpeedPulse") >= 1.0) {
                    String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                    plugin.handleFlag(player, flaggedCheck,
                        String.format("BLATANT-AIR (h=%.3f air=%d ceiling=%b)",
                            dH, data.getAirTicks(), ceiling), event);
                    data.setViolation("Speed", 0.0);
                    data.setViolation("BlatantSpeedPulse", 0.5);
                }
                return;
            }
            // Slow decay of the pulse counter.
            data.decayViolation("BlatantSpeedPulse", 0.08);

            // ─── PREDICTION-BASED SPEED — overshoot detector ───
            if (dH > predictedNextSpeed + speedTolerance) {
                data.addViolation("SpeedSustained", 1.25);
                // After the first conversion the counter sits at 8.0, so every fourth further
                // overshoot (8 + 4 * 1.25 = 13) adds one more Speed point.
                if (data.getViolation("SpeedSustained") > 12) {
                    data.addViolation("Speed", 1.0);
                    data.setViolation("SpeedSustained", 8.0);
                }
            } else {
                data.decayViolation("SpeedSustained", 0.5);
            }

            // Overshoot gate with extra slack.
            double gate = predictedNextSpeed + (speedTolerance + 0.050);
            // Typical sprint-jump steps fall between 0.20 and 0.42. They get extra slack and a
            // higher alert threshold.
            boolean bhopBand = !inLiquid && dH <= 0.42 && dH >= 0.20;

            if (dH > gate) {
                double dExcess = dH - gate;
                boolean sustainedHit = dExcess < 0.035 && !bhopBand;
                boolean bhopHit = bhopBand && dExcess < 0.06;
                // An overshoot just past the gate returns early. This decays Speed and skips the
                // alert check below.
                if (sustainedHit || bhopHit) {
                    // Overshoot too small to count
                    data.decayViolation("Speed", 0.35);
                    data.decayViolation("SpeedSoft", 0.2);
                    return;
                }
                boolean highSpeedGate = data.getAirTicks() <= 1 && dH > 1.0;
                double blatantSpikeGate = 0.22;
                // Outliers count only for a player with no other violations, and they return
                // before the soft and hard gains are applied.
                boolean outlier = dExcess > blatantSpikeGate && !inLiquid && !data.hasViolations()
                    && (hasAirJumpEvidence || hasElytra || highSpeedGate);

                if (outlier) {
                    data.addViolation("BlatantSpeedPulse", 0.7);
                    if (data.getViolation("BlatantSpeedPulse") > 2.8) {
                        String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                        plugin.handleFlag(player, flaggedCheck,
                            String.format("BLATANT (h=%.3f exp=%.3f)", dH, gate), event);
                        data.setViolation("Speed", 0);
                        data.setViolation("BlatantSpeedPulse", 0.5);
                    }
                    return;
                }

                boolean sustained = data.getViolation("SpeedSustained") > 7.0;
                boolean persistentBurst = data.getSpeedStreak() > 14 && dExcess > 0.05;
                boolean useSoft = !inLiquid && dH < 0.6 && dExcess < 0.12 && !sustained && !persistentBurst;

                boolean safetyShield = !inLiquid && dH < 0.6 && !sustained
                    && (data.getAirTicks() > 0 && data.getAirTicks() <= 14
                        || bhopBand
                        || hasClimbParity(player, from, to, motion)
                        || isNearSpecialBlock(to) || isNearSpecialBlock(from)
                        || data.isStuck()
                        || now - data.getLastHitTime() < 2000
                        || data.getSpeedStreak() >= 2);

                // Reaching this branch with bhopBand set is impossible. A bhop move with an excess
                // of at least 0.06 therefore takes the soft path.
                if (!useSoft && !bhopBand) {
                    data.decayViolation("SpeedSoft", 0.15);
                    double softGain = inLiquid ? 1.0 : 0.45 + dExcess * 3.5;
                    if (persistentBurst && dExcess > 0.04) softGain *= 1.25;
                    if (safetyShield) softGain *= 0.40;
                    if (!inLiquid && data.getAirTicks() > 0 && data.getAirTicks() <= 14 && dH < 0.60) softGain *= 0.55;
                    if (!inLiquid && dExcess > 0.10) softGain += 0.15;
                    // Under the shield each move adds at most 0.4, so reaching the shielded
                    // threshold of 10.0 takes at least 25 moves.
                    if (safetyShield) softGain = Math.min(softGain, 0.4);
                    data.addViolation("Speed", softGain);
                } else {
                    data.addViolation("SpeedSoft", Math.min(0.35, 0.08 + dExcess * 1.2));
                    data.addViolation("Speed", Math.min(0.45, 0.10 + dExcess * 1.5));
                }

                double alertThreshold = safetyShield || bhopBand ? 10.0 : 6.5;
                if (data.getViolation("Speed") >= alertThreshold) {
                    String flaggedCheck = (hasAirJumpEvidence || hasElytra) ? "Fly" : "Speed";
                    plugin.handleFlag(player, flaggedCheck,
                        String.format("%.3f > %.3f", dH, gate), event);
                    // Both thresholds times 0.25 (2.5 and 1.625) exceed 1.2, so Speed always
                    // restarts at 1.2 after an alert.
                    data.setViolation("Speed", Math.min(1.2, alertThreshold * 0.25));
                }
            } else {
                // A high sustained counter slows the Speed decay, so repeated overshoots are not
                // forgotten quickly.
                double decay = data.getViolation("SpeedSustained") > 5.0 ? 0.2 : 0.5;
                data.decayViolation("Speed", decay);
                data.decayViolation("SpeedSoft", 0.4);
            }
        } else {
            // Exempt movement: speed counters decay.
            data.decayViolation("Speed", 0.25);
            data.decayViolation("BlatantSpeedPulse", 0.6);
            data.decayViolation("SpeedSustained", 0.6);
        }
    }

    // ==========================================
    // HELPERS
    // ==========================================

    private boolean isAirJumpSuspect(PlayerData data, Vector motion) {
        // This needs a sharp rise after a flat or falling previous tick late in the air, plus an
        // existing AirJump violation above 0.5.
        return data.getAirTicks() > 6
            && motion.getY() > 0.16
            && data.getLastDeltaY() < 0.08
            && motion.getY() > data.getLastDeltaY() + 0.06
            && data.getViolation("AirJump") > 0.5;
    }

    // ---- ground-spoof, phase, strafe, sprint, step and no-fall checks ----
    /*
     * Bukkit listener that runs the movement checks. Per-player state is kept in concurrent maps keyed
     * by player UUID.
     */
    /**
     * Per player, holds the last view yaw and movement yaw as a two-element array, used by the
     * omni-rotational sprint check.
     */
    private final ConcurrentHashMap<UUID, double[]> blinkStates = new ConcurrentHashMap<UUID, double[]>();
    /**
     * Per player, holds up to 40 turning/locked samples as {turning, locked}, each 1.0 or 0.0. A
     * deque is only touched from the move handling of its own player.
     */
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> lastFlagTimes = new ConcurrentHashMap<UUID, ArrayDeque<double[]>>();

    private static final double SPEED_BASE = 0.31;
    private static final double SPEED_STEP = 0.25;
    private static final double MAX_Y_DELTA = 0.405;
    private static final double JUMP_THRESHOLD = 0.38;
    private static final int BOOST_TICKS = 40;

    // -----------------------------------------------------------------------
    // FLY CHECKS
    // -----------------------------------------------------------------------

    private void checkGroundSpoof(Player player, PlayerData data,
                                         Location from, Location to, Vector delta,
                                         org.bukkit.event.player.PlayerMoveEvent event, boolean ignorePrediction) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || data.hasRecentVelocity()
                || data.hasActiveViolations()
                || player.isGliding()) return;

        boolean inVehicle = hasBoatSupport(player, from)
                || hasBoatSupport(player, to)
                || hasEntitySupport(player, from)
                || hasEntitySupport(player, to);
        // Vehicle support, or fewer than 20 ticks since the last teleport, clears GroundSpoof.
        // Vehicle support also records the tick.
        if (inVehicle || (data.currentTick() - data.lastTeleportTick()) < 20) {
            if (inVehicle) data.setLastVehicleTick(data.currentTick());
            data.reduceViolation("GroundSpoof", 0.0);
            data.decayViolation("AirWalk", 0.8);
            return;
        }

        if (isNearRecentTeleport(player, data, from)) {
            data.decayViolation("GroundSpoof", 1.0);
            data.decayViolation("AirWalk", 0.6);
            return;
        }

        boolean clientOnGround = data.isGrounded();
        boolean nearGround = isCollidingWithBox(data, from)
                || isCollidingWithBox(data, to)
                || hasSolidBelow(from)
                || isNearSolid(from.clone().add(0, -0.1, 0))
                || data.hasPendingBuffer();
        // A client that does not claim ground cannot be spoofing it, so only decay applies.
        if (!clientOnGround) {
            data.decayViolation("GroundSpoof", 0.3);
            return;
        }
        if (nearGround) {
            data.decayViolation("GroundSpoof", 0.5);
            return;
        }
        if (isOnGround(data, from, to)) {
            data.decayViolation("GroundSpoof", 0.8);
            return;
        }

        double currentVY = delta.getY();
        double horizontalSpeed = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());
        boolean nearSpecial = isNearSpecialBlock(from) || isNearSpecialBlock(to);
        // Amplifier 2 or higher, that is Speed III and above, exempts the rise, air-walk and
        // static cases.
        boolean hasSpeedBoost = player.hasPotionEffect(PotionEffectType.SPEED)
                && player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() >= 2;
        int frozenCount = countLowVelocitySamples(data, 0.035, 8);
        // Five or more samples from countLowVelocitySamples(0.035, 8) count as a frozen vertical
        // position.
        boolean likelyFrozen = frozenCount >= 5;
        boolean recentRecovery = (System.currentTimeMillis() - data.lastRecoverTime()) < 1200L;
        boolean belowSolid = isCollidingWithBox(data, from.clone().add(0, -0.45, 0))
                || isCollidingWithBox(data, to.clone().add(0, -0.45, 0));
        boolean stuck = isSprintStuck(player, to, from, delta);
        boolean collidedVertically = isOnGround(data, from, to);
        // This is the vanilla airborne step applied to the last vertical speed. For example, a
        // last speed of 0.42 gives (0.42 - 0.08) * 0.98 = 0.3332.
        double expectedRisingY = (data.verticalVelocity() - GRAVITY) * AIR_DRAG;
        boolean followsJumpCurve = currentVY > 0.0
                && data.verticalVelocity() > currentVY
                && Math.abs(currentVY - expectedRisingY) < 0.035;
        double maxJumpY = 0.42;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int boostLevel = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            maxJumpY = 0.42 + (0.1 * boostLevel);
        }
        // A rise at jump strength while the previous vertical speed was near zero, which looks
        // like a fresh jump. With Jump Boost amplifier 1, maxJumpY is 0.62, so the window is 0.38
        // < y <= 0.65.
        boolean isJumpPulse = currentVY > 0.38
                && currentVY <= maxJumpY + 0.03
                && Math.abs(data.verticalVelocity()) < 0.05;
        // Counts as grounded with any ground tick or at most two air ticks. A jump pulse in that
        // state is not scored as a rise.
        boolean recentlyGrounded = data.groundTicks() > 0 || data.airTickCount() <= 2;
        // A fresh-jump shape is only suspicious while the client claims ground after four or more
        // air ticks and neither grounded counter shows real contact.
        boolean isPersistentPulse = isJumpPulse && clientOnGround
                && data.airTickCount() >= 4 && !recentlyGrounded;
        boolean isAirWalking = Math.abs(currentVY) < 0.035
                && horizontalSpeed > 0.09
                && data.airTickCount() > 7
                && data.stableGroundTicks() > 7
                && likelyFrozen
                && !nearSpecial
                && !hasSpeedBoost
                && !recentRecovery
                && !belowSolid
                && !collidedVertically;

        // The pulse case must run before the rising case below. A pulse also has positive vertical
        // speed, so it would otherwise be scored as a plain rise.
        if (isPersistentPulse) {
            data.addViolation("GroundSpoof", 2.2);
            long now = System.currentTimeMillis();
            data.recordHit("groundspoof-pulse", 1.0, now);
            int pulseHits = data.countHits("groundspoof-pulse", now, 8000L);

            if (pulseHits >= 3 || data.getCheckLevel("GroundSpoof") >= 4.5) {
                plugin.handleFlag(player, "Fly", String.format("ground-spoof-pulse (y=%.3f hits=%d air=%d)",
                        currentVY, pulseHits, data.airTickCount()), event);
                data.reduceViolation("GroundSpoof", 2.0);
            }
            return;
        }

        // Every path through this branch returns. The air-walk and static checks below therefore
        // only ever see moves with zero or falling vertical speed.
        if (currentVY > 0.0 && !data.hasRecentTeleport()) {
            if (!followsJumpCurve && !nearSpecial && !hasSpeedBoost && !recentRecovery && !stuck
                    && !collidedVertically && (!isJumpPulse || !recentlyGrounded)) {
                data.addViolation("GroundSpoof", 2.0);
                long now = System.currentTimeMillis();
                data.recordHit("groundspoof-rise", 1.0, now);
                int recentHits = data.countHits("groundspoof-rise", now, 12000L);

                if (recentHits >= 3) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof-repeat (y=%.3f hits=%d/12s)",
                            delta.getY(), recentHits), event);
                    data.reduceViolation("GroundSpoof", 2.0);
                } else if (data.getCheckLevel("GroundSpoof") >= 4.0) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof+ (y=%.3f)", delta.getY()), event);
                    data.reduceViolation("GroundSpoof", 2.0);
                }
                return;
            }
            data.decayViolation("GroundSpoof", 0.8);
            return;
        }

        if (isAirWalking) {
            data.addViolation("GroundSpoof", 1.8);
            if (data.getCheckLevel("GroundSpoof") >= 3.2) {
                plugin.handleFlag(player, "Fly", String.format("air-walk-ground-spoof (h=%.3f air=%d)",
                        horizontalSpeed, data.airTickCount()), event);
                data.reduceViolation("GroundSpoof", 1.4);
            }
            return;
        }

        // Exactly zero vertical movement while claiming ground, after more than two air ticks,
        // with nothing below or near to explain it.
        if (Math.abs(currentVY) < 0.001 && data.airTickCount() > 2 && data.stableGroundTicks() > 2) {
            if (!collidedVertically && !nearSpecial && !hasSpeedBoost && !recentRecovery && !belowSolid) {
                data.addViolation("GroundSpoof", 2.0);
                if (data.getCheckLevel("GroundSpoof") > 4.0) {
                    plugin.handleFlag(player, "Fly", String.format("ground-spoof-static (air=%d)", data.airTickCount()), event);
                    data.reduceViolation("GroundSpoof", 2.5);
                }
            } else {
                data.decayViolation("GroundSpoof", 0.5);
            }
        } else {
            data.decayViolation("GroundSpoof", 0.2);
        }
    }

    // -----------------------------------------------------------------------
    // PHASE CHECKS
    // -----------------------------------------------------------------------

    private void checkPhase(Player player, PlayerData data,
                                    Location from, Location to, Vector delta,
                                    org.bukkit.event.player.PlayerMoveEvent event, boolean ignorePrediction) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || data.hasActiveViolations()
                || data.hasRecentVelocity()) return;

        double dist = Math.sqrt(delta.getX() * delta.getX() + delta.getY() * delta.getY() + delta.getZ() * delta.getZ());
        if (dist > 3.0) return;
        // The phase check only judges ground moves with a small vertical delta, away from special
        // blocks and solid footing. Everything else only decays.
        if (data.airTickCount() > 0
                || Math.abs(delta.getY()) > GRAVITY
                || isNearSpecialBlock(to)
                || isNearSpecialBlock(from)
                || hasSolidBelow(to)
                || hasSolidBelow(from)) {
            data.decayViolation("Phase", 0.35);
            return;
        }

        // Only one point, halfway along the move, is tested against a 0.18 box. Moves shorter than
        // 0.18 skip this test and are left to the creeping test below.
        if (dist >= 0.18) {
            Location mid = from.clone().add(delta.getX() * 0.5, delta.getY() * 0.5, delta.getZ() * 0.5);
            if (hasSolidInBox(mid, 0.18)) {
                if (!isClimbable(mid) && !isInWaterFoliage(mid)) {
                    boolean fromSafe = !isNearSolid(from);
                    boolean toSolid = isNearSolid(to);

                    if (fromSafe && toSolid) {
                        data.addViolation("Phase", 1.2);
                        if (data.getCheckLevel("Phase") >= 4.0) {
                            plugin.handleFlag(player, "Phase", String.format("through-block (dist=%.2f)", dist), event);
                            data.reduceViolation("Phase", 1.5);
                        }
                        return;
                    }
                }
            }
        }

        // Covers tiny steps, under 0.1 blocks, that end inside a solid block after starting clear
        // of one.
        if (dist > 0.001 && dist < 0.1) {
            boolean destIsSolid = isNearSolid(to);
            boolean destIsClimb = isClimbable(to);
            boolean inWaterFoliage = isInWaterFoliage(to);
            boolean originWasSafe = !isNearSolid(from);

            if (destIsSolid && !destIsClimb && !inWaterFoliage && originWasSafe) {
                data.addViolation("Phase", 1.5);
                if (data.getCheckLevel("Phase") > 4.0) {
                    plugin.handleFlag(player, "Phase", String.format("incremental (dist=%.3f)", dist), event);
                    data.reduceViolation("Phase", 2.0);
                }
                return;
            }
        }

        data.decayViolation("Phase", 0.15);
    }

    // -----------------------------------------------------------------------
    // STRAFE CHECKS
    // -----------------------------------------------------------------------

    private void checkStrafe(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasRecentVelocity() ||
                data.hasActiveViolations() ||
                player.isGliding()) return;

        if (dist < 0.05) return;

        if (data.airTickCount() > 3) return;

        // atan2(-x, z) in degrees follows Bukkit yaw, where 0 faces +Z and 90 faces -X. The
        // movement direction and the view yaw can then be subtracted directly.
        double movementYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        double diff = movementYaw - playerYaw;
        while (diff > 180.0) diff -= 360.0;
        while (diff < -180.0) diff += 360.0;
        double absDiff = Math.abs(diff);
        double speedLimit = getSpeedLimit(data, 0.05);
        // Scores only moves pointed more than 100 degrees away from the view. It also needs speed
        // well over the limit and an existing Speed level above 1.0.
        if (absDiff > 100.0 &&
                absDiff < 260.0 &&
                dist > speedLimit + 0.3613 &&
                data.getCheckLevel("Speed") > 1.0) {
            data.addViolation("Strafe", 2.5);

            if (data.getCheckLevel("Strafe") >= 4.0) {
                plugin.handleFlag(player, "Speed",
                        String.format("strafe (diff=%.1fdeg h=%.3f)", absDiff, dist), event);
                data.reduceViolation("Strafe", 2.0);
            }
        } else {
            data.decayViolation("Strafe", 0.08);
        }
    }

    // -----------------------------------------------------------------------
    // INVALID SPRINT CHECKS
    // -----------------------------------------------------------------------

    private void checkInvalidSprint(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "invalidsprint")) return;

        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasActiveViolations() ||
                data.hasRecentVelocity() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.isSwimming() ||
                data.isExemptFromMovement()) {
            data.setInvalidSprintTicks(0);
            return;
        }

        if (!player.isSprinting() || dist < 0.12) {
            // A clean or slow move removes two ticks, while an off-angle move adds one. Steady
            // off-angle sprinting is needed to reach the count of 6.
            data.setInvalidSprintTicks(Math.max(0, data.invalidSprintTicks() - 2));
            data.decayViolation("InvalidSprint", 0.15);
            return;
        }
        double expectedYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        double diff = expectedYaw - playerYaw;
        while (diff > 180.0) diff -= 360.0;
        while (diff < -180.0) diff += 360.0;
        double absDiff = Math.abs(diff);
        double speedLimit = getSpeedLimit(data, 0.0);
        // The allowed angle grows with speed and with recent turning. A limit of 0.3 gives 88
        // degrees, and a recent yaw delta of 50 adds min(45, 30), giving 118.
        double dynamicThreshold = 58.0 + (speedLimit * 100.0);
        List<Float> recentYaw = data.recentYawDeltas(3);
        double recentYawMax = 0.0;
        for (Float yaw : recentYaw) {
            if (yaw != null) recentYawMax = Math.max(recentYawMax, Math.abs(yaw));
        }
        dynamicThreshold += Math.min(45.0, recentYawMax * 0.6);
        if (absDiff > dynamicThreshold) {
            data.setInvalidSprintTicks(data.invalidSprintTicks() + 1);

            if (data.invalidSprintTicks() >= 6) {
                long groundMs = System.currentTimeMillis() - Math.max(data.sprintStartTime(), data.jumpTime());
                // Shortly after sprint start or a jump, off-angle sprint is weighted 0.3 instead
                // of 1.2.
                boolean justLandedKeepingSprint = groundMs < 1200L;
                double amount = justLandedKeepingSprint ? 0.3 : 1.2;
                data.addViolation("InvalidSprint", amount);

                if (data.getCheckLevel("InvalidSprint") > 5.0) {
                    plugin.handleFlag(player, "InvalidSprint",
                            String.format("diff=%.1fdeg h=%.3f ticks=%d", absDiff, dist, data.invalidSprintTicks()), event);
                    data.reduceViolation("InvalidSprint", 2.0);
                    // The tick count restarts after a flag, so the next flag needs six more
                    // off-angle moves.
                    data.setInvalidSprintTicks(0);
                }
            }
        } else {
            data.setInvalidSprintTicks(Math.max(0, data.invalidSprintTicks() - 2));
            data.decayViolation("InvalidSprint", 0.15);
        }
    }

    // Wraps an angle in degrees into the range [-180, 180].
    private static double normalizeAngle(double angle) {
        while (angle > 180.0) angle -= 360.0;
        while (angle < -180.0) angle += 360.0;
        return angle;
    }

    // Distance between the first and third quartile of the first samples; 999 when too few samples exist.
    private static double quartileSpread(List<Float> deltas, int size) {
        if (deltas == null || deltas.size() < 4) return 999.0;
        int count = Math.min(size, deltas.size());
        List<Float> sorted = new ArrayList<Float>(count);
        for (int i = 0; i < count; i++) sorted.add(deltas.get(i));
        Collections.sort(sorted);
        int q1 = Math.max(0, count / 4);
        int q3 = Math.min(count - 1, 3 * count / 4);
        return Math.abs(sorted.get(q3) - sorted.get(q1));
    }

    // Flags sprinting where the movement direction keeps turning in lockstep with the view.
    private void checkSprintOmniRotational(Player player, PlayerData data,
                                          Vector delta, double dist,
                                          org.bukkit.event.player.PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "invalidsprint")) return;

        UUID uuid = player.getUniqueId();
        if (data.isTeleporting() ||
                data.hasRecentTeleport() ||
                data.hasActiveViolations() ||
                data.hasRecentVelocity() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.isSwimming() ||
                data.isExemptFromMovement() ||
                dist < 0.06) {
            // Both per-player maps are dropped on any exemption. This keeps a yaw baseline from
            // before a teleport or vehicle ride from being compared with the next move.
            blinkStates.remove(uuid);
            lastFlagTimes.remove(uuid);
            return;
        }

        if (data.isClimbing() && !data.isInWater()) {
            blinkStates.remove(uuid);
            lastFlagTimes.remove(uuid);
            data.decayViolation("SprintOmniRotational", 0.35);
            return;
        }

        double movementYaw = Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        double playerYaw = player.getLocation().getYaw();
        // put returns the previous pair of view yaw and movement yaw. The first move after a reset
        // only stores this baseline and scores nothing.
        double[] last = blinkStates.put(uuid, new double[]{playerYaw, movementYaw});
        if (last == null) return;

        double viewDelta = normalizeAngle(playerYaw - last[0]);
        double movementDelta = normalizeAngle(movementYaw - last[1]);
        boolean turning = Math.abs(viewDelta) > 2.0;
        ArrayDeque<double[]> history = lastFlagTimes.computeIfAbsent(uuid, id -> new ArrayDeque<double[]>());
        // Locked means the movement direction turned by the same amount as the view, within 3
        // degrees, on a tick where the view turned more than 2 degrees.
        boolean locked = turning && Math.abs(normalizeAngle(viewDelta - movementDelta)) < 3.0;
        history.addLast(new double[]{turning ? 1.0 : 0.0, locked ? 1.0 : 0.0});
        // Keeps at most the last 40 samples. The ratio below is judged over that sliding window.
        if (history.size() > 40) history.removeFirst();

        int turningTicks = 0;
        int lockedTicks = 0;
        for (double[] sample : history) {
            if (sample[0] > 0.5) {
                turningTicks++;
                if (sample[1] > 0.5) lockedTicks++;
            }
        }

        // At least 12 turning samples are needed before judging. For example, 11 locked of 12
        // gives 0.917 and scores, while 10 of 12 gives 0.833 and decays.
        if (turningTicks < 12) return;
        double ratio = (double) lockedTicks / turningTicks;
        if (ratio > 0.90) {
            data.addViolation("SprintOmniRotational", 1.5);
            if (data.getCheckLevel("SprintOmniRotational") > 6.0) {
                plugin.handleFlag(player, "InvalidSprint",
                        String.format("omni-rotational (lockRatio=%.2f turningTicks=%d)", ratio, turningTicks), event);
                data.reduceViolation("SprintOmniRotational", 2.5);
                // After a flag the window restarts, so another flag needs 12 fresh turning
                // samples.
                history.clear();
            }
        } else {
            data.decayViolation("SprintOmniRotational", 0.2);
        }
    }

    // -----------------------------------------------------------------------
    // STEP CHECK
    // -----------------------------------------------------------------------

    private void checkStep(Player player, PlayerData data,
                                         Vector delta, Location to,
                                         org.bukkit.event.player.PlayerMoveEvent event) {
        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isGliding()
                || player.isFlying()
                || player.isInsideVehicle()) {
            return;
        }

        // Any Fly level above 0.1 or Speed level above 1.5 suppresses the step check completely.
        if (data.getCheckLevel("Fly") > 0.1 || data.getCheckLevel("Speed") > 1.5) {
            return;
        }

        double stepHeight = delta.getY();
        double maxStep = 0.6;
        PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEffect != null) {
            // Each Jump Boost level adds 0.2 to the allowed rise. Amplifier 0 gives 0.8.
            maxStep += 0.2 * (jumpEffect.getAmplifier() + 1);
        }

        boolean nearGround = data.groundTicks() > 1 || data.airTickCount() <= 1;
        boolean inLiquidOrSolid = isInWaterFoliage(to)
                || isInWaterFoliage(event.getFrom())
                || isCollidingWithSolid(to)
                || isCollidingWithSolid(event.getFrom());
        boolean climbing = isNearClimbable(to) || isNearClimbable(event.getFrom());
        boolean hasLiquidBelow = isInWaterFoliage(to.clone().add(0, -0.5, 0))
                || isInWaterFoliage(event.getFrom().clone().add(0, -0.5, 0));
        boolean nextToSolid = hasAdjacentSolid(to) || hasAdjacentSolid(event.getFrom());
        boolean slippery = isOnIce(to)
                || isOnIce(event.getFrom())
                || isOnPackedIce(to)
                || isOnPackedIce(event.getFrom());
        boolean onSlime = isOnSlime(to) || isOnSlime(event.getFrom());
        // A rise above 0.31 within the first three air ticks is treated as a jump, not a step.
        boolean tooSoon = delta.getY() > 0.31 && data.airTickCount() < 4;

        if (inLiquidOrSolid || climbing || hasLiquidBelow || slippery || onSlime || tooSoon) {
            data.decayViolation("Step", 0.3);
            return;
        }

        boolean excused = nextToSolid
                || isNearSpecialBlock(to)
                || isNearSpecialBlock(event.getFrom())
                || data.hasPendingBuffer()
                || isNearLiquid(to)
                || isNearLiquid(event.getFrom())
                || isNearSpecialSurface(to)
                || isNearSpecialSurface(event.getFrom());

        // Only rises between maxStep and 2.5 blocks, shortly after ground contact, are scored.
        if (stepHeight > maxStep && stepHeight < 2.5 && nearGround) {
            if (!excused) {
                // The penalty grows with the excess height. A rise of 1.0 against 0.6 gives 1.5 +
                // 0.4 * 2.5 = 2.5.
                double severity = 1.5 + (Math.max(0, stepHeight - maxStep) * 2.5);
                data.addViolation("Step", severity);

                if (data.getCheckLevel("Step") >= 4.5) {
                    plugin.handleFlag(player, "Step",
                            String.format("%.3f > %.2f (ground=%d)", stepHeight, maxStep, data.groundTicks()), event);
                    data.reduceViolation("Step", 2.8);
                }
            } else {
                data.decayViolation("Step", 0.3);
            }
        } else {
            data.decayViolation("Step", 0.15);
        }
    }

    // -----------------------------------------------------------------------
    // NO FALL CHECK
    // -----------------------------------------------------------------------

    private void checkNoFall(Player player, PlayerData data,
                                         Location to,
                                         org.bukkit.event.player.PlayerMoveEvent event) {

        // Despite the name, this also covers the first 20 ticks after a teleport.
        boolean onVehicle = player.isInsideVehicle() || player.getVehicle() != null
                || (data.currentTick() - data.lastTeleportTick()) < 20;
        if (onVehicle) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 1.0);
            return;
        }

        boolean nudged = isNearClimbable(to)
                || isNearClimbable(event.getFrom())
                || (isTouchingWall(to) || isTouchingWall(event.getFrom())
                    || hasAdjacentSolid(to) || hasAdjacentSolid(event.getFrom()))
                && (hasClimbableNearby(to) || hasClimbableNearby(event.getFrom()));

        if (data.isTeleporting()
                || data.hasRecentTeleport()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming()
                || isCollidingWithSolid(to)
                || isCollidingWithSolid(event.getFrom())
                || isInCobweb(to)
                || isInCobweb(event.getFrom())
                || isOnBouncyBlock(to)
                || isOnBouncyBlock(event.getFrom())
                || nudged) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 0.5);
            return;
        }

        // While Fly is above 3.0, NoFall neither scores nor decays.
        if (data.getCheckLevel("Fly") > 3.0) return;

        Vector delta = to.toVector().subtract(event.getFrom().toVector());
        if (isSprintStuck(player, event.getFrom(), to, delta) && data.fallTicks() <= 12) {
            data.resetFallTracking();
            data.decayViolation("NoFall", 0.8);
            return;
        }

        double currentVY = delta.getY();
        boolean wasOnGround = data.isGrounded();
        boolean wallbreaking = isStandingInBox(to);
        double serverFallDist = data.trackedFallDistance();

        // A fall that ends in a box or with upward movement resets tracking. A long fall ending
        // without client ground and without a recent swing still adds 1.5, but this path never
        // flags.
        if (wallbreaking || currentVY >= 0.0) {

            if (serverFallDist >= 3.5
                    && !wasOnGround
                    && currentVY > -0.12
                    && (System.currentTimeMillis() - data.getLastSwingTime()) >= 5000) {
                data.addViolation("NoFall", 1.5);
            }

            data.resetFallTracking();
            data.decayViolation("NoFall", 0.5);
            return;
        }

        // The client claims ground while still falling fast, with a real tracked fall behind it.
        if (wasOnGround && currentVY < -0.16 && data.fallTicks() >= 2 && serverFallDist > 0.3) {
            data.addViolation("NoFall", 2.0);
            if (data.getCheckLevel("NoFall") >= 3.5) {
                plugin.handleFlag(player, "NoFall",
                        String.format("ground-spoof (fall=%.1f ticks=%d y=%.3f)", serverFallDist, data.fallTicks(), currentVY), event);
                data.reduceViolation("NoFall", 1.5);
            }
            return;
        }

        if (!wasOnGround && serverFallDist > 3.0 && currentVY < -0.3) {
            float clientFallDist = player.getFallDistance();
            // The client fall distance must reach half the tracked distance minus one. With a
            // tracked fall of 8, anything under 3.0 scores.
            if (clientFallDist + 1.0 < serverFallDist * 0.5) {
                data.addViolation("NoFall", 0.75);
                if (data.getCheckLevel("NoFall") >= 6.0) {
                    plugin.handleFlag(player, "NoFall",
                            String.format("fall-mismatch (server=%.1f client=%.1f)", serverFallDist, clientFallDist), event);
                    data.reduceViolation("NoFall", 1.0);
                }
                return;
            }
        }

        data.decayViolation("NoFall", 0.2);
    }

    private boolean isOnBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Checks the block at the feet and the block 0.6 below, so standing on a slab-height
        // surface above the block still counts.
        for (Location l : new Location[] { loc, loc.clone().add(0, -0.6, 0) }) {
            Material m = l.getBlock().getType();
            if (m == Material.SLIME_BLOCK || m == Material.HAY_BLOCK
                    || m == Material.HONEY_BLOCK || m == Material.POWDER_SNOW
                    || m.name().contains("BED")) return true;
        }
        return false;
    }

    // ---- fast-climb and jesus checks ----
    /*
     * Move-event checks that keep per-player scores on PlayerData under string keys. Suspicious ticks
     * add to a score and clean ticks decay it. Crossing a threshold calls handleFlag and resets the
     * score to a nonzero value, so a repeat needs fewer ticks.
     */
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

        BlockMaterialCache.getInstance().getMaterial(to).name().contains("SCAFFOLD");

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
                            Material mat = BlockMaterialCache.getInstance().getMaterial(new Location(to.getWorld(), x, y, z));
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
                            Material mat = BlockMaterialCache.getInstance().getMaterial(new Location(to.getWorld(), x, y, z));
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

    // ---- liquid hop, impulse, bounce and surface checks ----
    /*
     * Movement listener whose liquid checks score suspicious rise, bounce and surface patterns into
     * named counters on PlayerData and flag "Jesus" through the plugin once a counter crosses its
     * threshold.
     */
    /**
     * Returns true when this tick matched a rise pattern and was scored, whether or not a flag was
     * raised; every exemption or non-match returns false.
     */
    private boolean checkLiquidHop(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            return false;
        }
        // Only runs when the server or client reports ground, or the player collides with a solid
        // block at either end of the move.
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            return false;
        }
        // Real support below or a climbable block accounts for the rise, so these moves are not
        // judged as liquid hops.
        if (hasSolidBelow(from) || hasSolidBelow(to) || isClimbable(from) || isClimbable(to)) {
            return false;
        }
        // Fewer than 20 recent air ticks, estimated ping above 220 or a pitch change above 90
        // skips the check.
        if (data.hasRecentTeleport() || data.getRecentAirTicks() < 20 || data.getPingEstimate() > 220 || data.getPitchDelta() > 90) {
            return false;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            return false;
        }

        // Probes sit at 0.65, 1.05 and 0.25 blocks above the position, at both ends of the move; a
        // hit at either end counts.
        boolean inWaterFeet = isInWaterFoliage(from.clone().add(0, 0.65, 0)) || isInWaterFoliage(to.clone().add(0, 0.65, 0));
        boolean inWaterTorso = isInWaterFoliage(from.clone().add(0, 1.05, 0)) || isInWaterFoliage(to.clone().add(0, 1.05, 0));
        boolean inWaterHead = isInWaterFoliage(from.clone().add(0, 0.25, 0)) || isInWaterFoliage(to.clone().add(0, 0.25, 0));
        boolean surfaceContact = inWaterFeet || inWaterTorso || inWaterHead;
        boolean groundedLikeOnLiquid = !inWaterTorso
                && (onGround || clientGround || isInWaterFoliage(from.clone().add(0, -0.08, 0)));
        // Contact with liquid while rising at most 0.18 is scored lightly and ends the check;
        // dropping faster than 0.08 weighs 1.6 instead of 0.9.
        if (surfaceContact && deltaY <= 0.18) {
            double liquidHopBuildup = deltaY < -0.08 ? 1.6 : 0.9;
            data.addViolation("LiquidHop", liquidHopBuildup);
            data.addViolation("Jesus", 0.5);
            return false;
        }

        boolean nearWaterBlock = isNearWaterBlock(from) || isNearWaterBlock(to);
        List<Vector> vectors = data.getRecentVectors();
        double maxRise = Math.max(0.0, deltaY);
        int substantialUpward = 0;
        int sharpUpward = 0;
        int interestingMotion = 0;
        int goodTicks = 0;
        int shapeShifts = 0;
        int lastSign = 0;
        // Next to a water block the per-sample thresholds rise from 0.035 and 0.105 to 0.11 and
        // 0.19, so water-driven motion needs more upward samples.
        double thresholdMostVertical = nearWaterBlock ? 0.11 : 0.035;
        double thresholdHighVertical = nearWaterBlock ? 0.19 : 0.105;
        // At most the 10 most recent vectors are read; with none, every counter stays 0 and
        // maxRise is max(0, deltaY).
        for (int i = 0; i < Math.min(10, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > thresholdMostVertical && horiz > 0.025) {
                substantialUpward++;
            }
            if (vy > thresholdHighVertical && horiz > 0.025) {
                sharpUpward++;
            }
            if (vy > 0.075 && vy < 0.34 && horiz > 0.045) {
                interestingMotion++;
            }
            if (vy > -0.02 && horiz > 0.04) {
                goodTicks++;
            }
            // Samples between -0.02 and 0.05 have no sign and are skipped, so shapeShifts counts
            // only real reversals: +, 0, -, + gives 2.
            int sign = vy > 0.05 ? 1 : vy < -0.02 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign) {
                shapeShifts++;
            }
            if (sign != 0) {
                lastSign = sign;
            }
            maxRise = Math.max(maxRise, vy);
        }

        // Example: feet in water gives 0.17, Jump Boost amplifier 1 adds 0.08, a nearby water
        // block adds 0.22, so baseJump is 0.47 and riseAttempt needs deltaY above 0.485.
        double baseJump = inWaterFeet || inWaterTorso ? 0.17 : surfaceContact ? 0.14 : 0.13;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int amplifier = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier();
            baseJump += 0.04 * (amplifier + 1);
        }
        boolean swimming = false;
        // If isSwimming cannot be linked on this server API, swimming stays false and the check
        // goes on.
        try {
            swimming = player.isSwimming();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Swimming state API unavailable: " + e.getMessage());
        }
        if (swimming && surfaceContact) {
            // Pitch is clamped into 0..1 over 30..90 degrees: pitch 60 adds 0.5 * 0.24 = 0.12, and
            // 30 or less adds nothing.
            double extra = Math.max(0.0, Math.min(1.0, (Math.abs(from.getPitch()) - 30.0) / 60.0));
            baseJump += extra * 0.24;
        }
        if (nearWaterBlock) {
            baseJump += 0.22;
        }

        boolean riseAttempt = onGround
                && deltaY > baseJump + 0.015
                && (horizontal > 0.02 || deltaY > 0.22);
        boolean continuousRise = groundedLikeOnLiquid
                && !surfaceContact
                && deltaY > 0.07
                && interestingMotion >= 5
                && goodTicks >= 7
                && shapeShifts >= 3;
        boolean sustainedSurgeRise = onGround
                && deltaY > 0.035
                && substantialUpward >= (nearWaterBlock ? 8 : 6)
                && sharpUpward >= (nearWaterBlock ? 6 : 4)
                && maxRise > baseJump + (nearWaterBlock ? 0.07 : 0.02);
        // When no pattern matched, a client ground claim or a solid collision adds only 0.08,
        // against 0.4 otherwise.
        if (!riseAttempt && !continuousRise && !sustainedSurgeRise) {
            if (clientGround || isCollidingWithSolid(from) || isCollidingWithSolid(to)) {
                data.addViolation("LiquidHop", 0.08);
            } else {
                data.addViolation("LiquidHop", 0.4);
            }
            return false;
        }

        // The weight follows the strongest pattern: a rise attempt 2.0, a sustained surge 1.7, a
        // continuous rise 1.3.
        double severity = riseAttempt ? 2.0 : sustainedSurgeRise ? 1.7 : 1.3;
        data.raiseViolation("LiquidHop", severity);
        data.raiseViolation("Jesus", 0.75);
        data.raiseViolation("HighJump", riseAttempt ? 0.9 : 0.45);
        if (data.getViolation("LiquidHop") >= 6.0) {
            String reason = riseAttempt ? "liquid-rise" : sustainedSurgeRise ? "liquid-climb" : "surface-hop";
            // The "max" field reports baseJump, and samples is the larger of the two pattern
            // counts.
            plugin.handleFlag(player, "Jesus", String.format("%s (y=%.3f max=%.3f h=%.3f samples=%d)", reason, deltaY, baseJump, horizontal, Math.max(interestingMotion, substantialUpward)), event);
            // After a flag the counter drops back to 2.0, so the next flag has to build up to 6.0
            // again; "Jesus" is kept at no less than 2.0.
            data.setViolation("LiquidHop", 2.0);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 2.0));
        }
        return true;
    }

    /**
     * Returns true only when this tick raised a flag; each exemption still adds its own weight to
     * the impulse counters.
     */
    private boolean checkLiquidImpulse(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        long now = System.currentTimeMillis();
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            data.addViolation("LiquidImpulse", 1.2);
            data.addViolation("LiquidImpulseStable", 1.2);
            return false;
        }
        if (data.isTeleporting() || data.hasRecentTeleport() || data.hasViolations()) {
            data.addViolation("LiquidImpulse", 1.2);
            return false;
        }
        if (player.isRiptiding() || (now - data.getLastRiptideTime()) < 3000L) {
            data.addViolation("LiquidImpulse", 2.0);
            data.addViolation("LiquidImpulseStable", 2.0);
            return false;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            data.addViolation("LiquidImpulse", 1.5);
            data.addViolation("LiquidImpulseStable", 1.5);
            return false;
        }
        boolean swimming = false;
        try {
            swimming = player.isSwimming();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Swimming state API unavailable: " + e.getMessage());
        }
        if (isInLava(from) || isInLava(to)) {
            data.addViolation("LiquidImpulse", 1.5);
            return false;
        }
        if (hasBubbleColumnAbove(from) || hasBubbleColumnAbove(to)) {
            data.addViolation("LiquidImpulse", 1.8);
            data.addViolation("LiquidImpulseStable", 1.8);
            return false;
        }
        boolean inWater = false;
        try {
            inWater = player.isInWater();
        } catch (LinkageError e) {
            plugin.getLogger().fine("Water state API unavailable: " + e.getMessage());
        }
        boolean inLiquid = inWater || onGround || isInWaterFoliage(from) || isInWaterFoliage(to)
                || isInWaterFoliage(from.clone().add(0, 0.4, 0)) || isInWaterFoliage(to.clone().add(0, 0.4, 0));
        // Being in liquid sets the wet counter to 10; otherwise it goes through addViolation with
        // 1.0, and wasInLiquid is whether it is still above 0.
        if (inLiquid) {
            data.setViolation("LiquidImpulseWet", 10.0);
        } else {
            data.addViolation("LiquidImpulseWet", 1.0);
        }
        boolean wasInLiquid = data.getViolation("LiquidImpulseWet") > 0;
        boolean hasNearbyGround = SupportUtil.hasSupportBelow(from) || SupportUtil.hasSupportBelow(to)
                || hasSolidBelow(from) || hasSolidBelow(to)
                || isNearCollidable(from) || isNearCollidable(to)
                || data.isGroundClaimed();
        // Out of liquid but with ground nearby, all impulse tracking counters are reset so the
        // next sequence starts fresh.
        boolean liquidFreePenalty = !inLiquid && hasNearbyGround;
        if (liquidFreePenalty) {
            data.addViolation("LiquidImpulse", 1.5);
            data.setViolation("LiquidImpulseStable", 0.0);
            data.setViolation("LiquidImpulseLastY", 0.0);
            data.setViolation("LiquidImpulseHits", 0.0);
            data.setViolation("LiquidImpulseWet", 0.0);
            return false;
        }

        // Support found by hasSupportBelow with an argument of 6.0 at either end also counts as
        // liquid being close enough to judge.
        boolean liquidNearby = inLiquid || wasInLiquid || clientGround
                || hasSupportBelow(from, 6.0) || hasSupportBelow(to, 6.0);
        if (!liquidNearby) {
            data.addViolation("LiquidImpulse", 0.8);
            data.setViolation("LiquidImpulseStable", 0.0);
            data.setViolation("LiquidImpulseLastY", 0.0);
            data.setViolation("LiquidImpulseHits", 0.0);
            return false;
        }
        
        List<Vector> vectors = data.getRecentVectors();
        int upwardCount = 0;
        int sameSignCount = 0;
        int highOscillationCount = 0;
        // Sized to the 12-sample loop bound, so the guard below cannot overflow; only low-range
        // samples are stored.
        double[] upwardVectors = new double[12];
        for (int i = 0; i < Math.min(12, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            if (MovementStats.isInLowRange(vy)) {
                if (upwardCount < upwardVectors.length) {
                    upwardVectors[upwardCount] = vy;
                    upwardCount++;
                }
                if (MovementStats.isInMidRange(vy)) {
                    sameSignCount++;
                }
                if (MovementStats.isInHighRange(vy)) {
                    highOscillationCount++;
                }
            }
        }

        MovementStats.isStable(upwardVectors, upwardCount);
        boolean stableHigh = MovementStats.isStableHigh(upwardVectors, upwardCount);
        double upwardRange = MovementStats.rangeOf(upwardVectors, upwardCount);
        boolean strongUpwardPitch = (from.getPitch() < -18.0f) || (to.getPitch() < -18.0f);
        double lastImpulseY = data.getViolation("LiquidImpulseLastY");
        // Example: a stored impulse of 0.30 makes any deltaY from 0.21 to 0.39 count as repeated;
        // stored values under 0.22 never do.
        boolean repeatedImpulse = lastImpulseY >= 0.22 && Math.abs(deltaY - lastImpulseY) <= 0.09;
        boolean upwardImpulse = MovementStats.isInLowRange(deltaY) && !hasNearbyGround
                && (inLiquid || (wasInLiquid && deltaY >= 0.24));
        // Swimming rises under 0.30 outside the high range, or under 0.42 while looking up more
        // than 18 degrees unless repeated, are treated as normal strokes.
        if (!upwardImpulse || (swimming && deltaY < 0.30 && !MovementStats.isInHighRange(deltaY))
                || (swimming && strongUpwardPitch && deltaY < 0.42 && !repeatedImpulse)) {
            if (inLiquid) {
                data.addViolation("LiquidImpulse", 0.2);
                data.addViolation("LiquidImpulseStable", 0.25);
            } else {
                data.addViolation("LiquidImpulse", 0.05);
                data.addViolation("LiquidImpulseStable", 0.08);
            }
        } else {
            data.setViolation("LiquidImpulseLastY", deltaY);
            // High-range rises weigh 2.8, others at 0.4 or more 2.3, the rest 2.0, plus 0.6 when
            // repeated.
            double severity = MovementStats.isInHighRange(deltaY) ? 2.8 : deltaY >= 0.4 ? 2.3 : 2.0;
            if (repeatedImpulse) {
                severity += 0.6;
                data.raiseViolation("LiquidImpulseStable", 2.0);
            }
            data.raiseViolation("LiquidImpulse", severity);
            data.raiseViolation("LiquidImpulseHits", 1.0);
        }
        
        // Three separate routes to a flag: one high-range rise once the counter reaches 3.2, a
        // counter of 4.0 with repeated hits or high samples, or a stable-pattern counter of 3.0.
        boolean oscillating = MovementStats.isInHighRange(deltaY)
            && data.getViolation("LiquidImpulse") >= 3.2
            && upwardImpulse;
        boolean periodic = data.getViolation("LiquidImpulse") >= 4.0
            && (data.getViolation("LiquidImpulseHits") >= 2.0
                || highOscillationCount >= 2
                || (stableHigh && sameSignCount >= 3));

        boolean stableImpulse = data.getViolation("LiquidImpulseStable") >= 3.0
            && (stableHigh || repeatedImpulse);
        
        if (oscillating || periodic || stableImpulse) {
            String reason = oscillating ? "impossible-ascent"
                : stableImpulse ? "impossible-ascent-lock"
                : "impossible-ascent-repeat";
            // A spread of infinity from rangeOf is shown as 0.0.
            plugin.handleFlag(player, "Jesus",
                String.format("%s (y=%.3f h=%.3f up=%d spread=%.3f)", reason, deltaY, horizontal, upwardCount, Double.isInfinite(upwardRange) ? 0.0 : upwardRange),
                event);
            // Counters fall to reduced values rather than zero, so a player who keeps rising flags
            // sooner; jump grace and recovery are cleared.
            data.setViolation("LiquidImpulse", 2.2);
            data.setViolation("LiquidImpulseStable", 1.0);
            data.setViolation("LiquidImpulseHits", 1.0);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 2.4));
            data.setViolation("LiquidJumpGrace", 0.0);
            data.setViolation("LiquidRecovery", 0.0);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever a bounce pattern was scored, even below the flag threshold.
     */
    private boolean checkLiquidBounce(Player player, PlayerData data, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        if (hasSpecialState || player.isFlying() || player.isInsideVehicle()) {
            return false;
        }
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            return false;
        }
        // Liquid at 0.35 or 0.85 above the position means the player is in it rather than on it,
        // which this check does not judge.
        boolean nearLiquid = isInWaterFoliage(from.clone().add(0, 0.35, 0)) || isInWaterFoliage(to.clone().add(0, 0.35, 0))
                || isInWaterFoliage(from.clone().add(0, 0.85, 0)) || isInWaterFoliage(to.clone().add(0, 0.85, 0));
        if (nearLiquid) {
            data.addViolation("LiquidBounce", 1.0);
            data.addViolation("Jesus", 0.8);
            return false;
        }
        if (hasSolidBelow(from) || hasSolidBelow(to) || isClimbable(from) || isClimbable(to)) {
            return false;
        }
        // Estimated ping above 180 or a pitch change above 70 skips the check.
        if (data.getPingEstimate() > 180 || data.getPitchDelta() > 70) {
            return false;
        }

        List<Vector> vectors = data.getRecentVectors();
        int risingTicks = 0;
        int fallingTicks = 0;
        int flatTicks = 0;
        int oscillationTicks = 0;
        int lastSign = 0;
        double maxRise = Math.max(0.0, deltaY);
        double minFall = Math.min(0.0, deltaY);
        for (int i = 0; i < Math.min(10, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > 0.035 && vy < 0.28 && horiz > 0.045) {
                risingTicks++;
            }
            if (vy < -0.012 && vy > -0.16 && horiz > 0.045) {
                fallingTicks++;
            }
            if (Math.abs(vy) < 0.018 && horiz > 0.07) {
                flatTicks++;
            }
            int sign = vy > 0.028 ? 1 : vy < -0.010 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign) {
                oscillationTicks++;
            }
            if (sign != 0) {
                lastSign = sign;
            }
            maxRise = Math.max(maxRise, vy);
            minFall = Math.min(minFall, vy);
        }

        boolean softRise = !onGround && horizontal > 0.07 && deltaY > 0.07 && deltaY < 0.20;
        boolean bouncePattern = risingTicks >= 4 && fallingTicks >= 3 && oscillationTicks >= 3 && horizontal > 0.075;
        boolean flatBouncePattern = !onGround && risingTicks >= 4 && flatTicks >= 3 && horizontal > 0.12 && maxRise > 0.065 && minFall > -0.07;
        // Requires that the server does not see ground while the client claims it or liquid lies
        // just below the feet.
        boolean clientOnLiquid = !onGround && (clientGround || isInWaterFoliage(from.clone().add(0, -0.05, 0)) || isInWaterFoliage(to.clone().add(0, -0.05, 0)));
        if (!clientOnLiquid || (!softRise && !bouncePattern && !flatBouncePattern)) {
            data.addViolation("LiquidBounce", 0.35);
            return false;
        }

        boolean severe = bouncePattern || flatBouncePattern;
        data.raiseViolation("LiquidBounce", bouncePattern ? 2.2 : flatBouncePattern ? 1.7 : 0.85);
        data.raiseViolation("Jesus", bouncePattern ? 0.55 : 0.15);
        // Only the bounce and flat-bounce patterns can flag; a soft rise alone only builds the
        // counter.
        if (severe && data.getViolation("LiquidBounce") >= 7.0) {
            plugin.handleFlag(player, "Jesus", String.format("liquid-bounce (y=%.4f h=%.3f up=%d down=%d alt=%d)", deltaY, horizontal, risingTicks, fallingTicks, oscillationTicks), event);
            data.setViolation("LiquidBounce", 3.0);
            data.setViolation("LiquidRecovery", 0.0);
        }
        return true;
    }

    private void checkLiquidSurface(Player player, PlayerData data, Vector totalVector, double deltaY, double horizontal, boolean onGround, boolean clientGround, Location from, Location to, PlayerMoveEvent event, boolean hasSpecialState) {
        // Any teleport state or existing violations skips the check without touching the pattern
        // counter.
        if (hasSpecialState || data.hasRecentTeleport() || data.isTeleporting() || data.hasViolations()) {
            return;
        }
        if (!onGround && !clientGround && !isCollidingWithSolid(from) && !isCollidingWithSolid(to)) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }
        boolean hasNearbySurface = SupportUtil.hasSupportBelow(from) || SupportUtil.hasSupportBelow(to)
                || isNearSolid(from.clone().add(0, -0.16, 0));
        if (hasNearbySurface || isClimbable(from) || isClimbable(to)) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }
        // A grounded player moving down more than 0.045 resets the pattern.
        if (onGround && deltaY < -0.045) {
            data.setViolation("LiquidSurfacePattern", 0.0);
            return;
        }

        List<Vector> vectors = data.getRecentVectors();
        int nearSurface = 0;
        int flatSurface = 0;
        for (int i = 0; i < Math.min(8, vectors.size()); i++) {
            Vector vector = vectors.get(i);
            double vy = vector.getY();
            double horiz = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
            if (vy > -0.09 && vy < 0.09 && horiz > 0.05) {
                nearSurface++;
            }
            if (Math.abs(vy) < 0.018 && horiz > 0.08) {
                flatSurface++;
            }
        }
        // Every pattern below needs the client to claim ground the server does not see.
        boolean clientSupportedAir = clientGround && !onGround;
        boolean flatPattern = clientSupportedAir && horizontal > 0.08 && Math.abs(deltaY) < 0.03 && flatSurface >= 3;
        boolean shiftPattern = clientSupportedAir && horizontal > 0.10 && deltaY > -0.04 && deltaY < 0.04 && nearSurface >= 4 && flatSurface >= 2;
        boolean surfacePattern = clientSupportedAir && flatSurface >= 4 && horizontal > 0.09 && Math.abs(deltaY) < 0.04;
        boolean midSurfacePattern = clientSupportedAir && horizontal > 0.08 && deltaY > 0.03 && deltaY <= 0.12;
        boolean surfaceMotion = clientSupportedAir && horizontal > 0.06 && deltaY > 0.12 && deltaY < 0.25 && nearSurface >= 2;

        boolean liquidSurfaceRise = clientSupportedAir && horizontal > 0.04 && deltaY > 0.13 && deltaY < 0.24;
        boolean ncpMicroShift = clientSupportedAir && horizontal > 0.05 && Math.abs(deltaY) > 0.0004 && Math.abs(deltaY) < 0.003 && flatSurface >= 2;

        // The streak resets to 0 on any tick without a ground claim, so streakSpoof needs claims
        // on consecutive ticks.
        boolean spoofedOnGround = data.isGroundClaimed() && clientSupportedAir && deltaY > -0.10;
        if (spoofedOnGround) {
            data.raiseViolation("GroundSpoofStreak2", 1.0);
        } else {
            data.setViolation("GroundSpoofStreak2", 0.0);
        }
        boolean streakSpoof = spoofedOnGround && data.getViolation("GroundSpoofStreak2") >= 1.0;

        if (!flatPattern && !shiftPattern && !surfacePattern && !surfaceMotion && !midSurfacePattern && !liquidSurfaceRise && !streakSpoof && !ncpMicroShift) {
            data.addViolation("LiquidSurfacePattern", 0.35);
            return;
        }

        // The first matching pattern sets the weight; the last branch covers flatPattern and
        // shiftPattern at 0.9.
        double severity;
        if (streakSpoof) {
            severity = 2.2;
        } else if (ncpMicroShift) {
            severity = 2.0;
        } else if (liquidSurfaceRise) {
            severity = 1.8;
        } else if (surfaceMotion) {
            severity = 1.45;
        } else if (midSurfacePattern) {
            severity = 1.0;
        } else if (surfacePattern) {
            severity = 1.2;
        } else {
            severity = 0.9;
        }
        data.raiseViolation("LiquidSurfacePattern", severity);
        data.raiseViolation("Jesus", (streakSpoof || ncpMicroShift || liquidSurfaceRise) ? 1.0 : 0.4);
        // Spoof, micro-shift and surface-rise flag at 3.5; the weaker patterns need 5.5.
        double flagThreshold = (streakSpoof || ncpMicroShift || liquidSurfaceRise) ? 3.5 : 5.5;
        if (data.getViolation("LiquidSurfacePattern") >= flagThreshold) {
            // "stable-surface" can only mean shiftPattern, since every other pattern is named
            // above it.
            String reason = streakSpoof ? "ground-spoof"
                : ncpMicroShift ? "ncp-micro-shift"
                : liquidSurfaceRise ? "surface-rise"
                : surfaceMotion ? "surface-motion"
                : midSurfacePattern ? "mid-surface"
                : surfacePattern ? "flat-surface"
                : flatPattern ? "surface" : "stable-surface";
            plugin.handleFlag(player, "Jesus", String.format("%s (y=%.4f h=%.3f samples=%d flat=%d)", reason, deltaY, horizontal, nearSurface, flatSurface), event);
            data.setViolation("LiquidSurfacePattern", 1.5);
            data.setViolation("Jesus", Math.max(data.getViolation("Jesus"), 1.5));
        }
    }

    // ---- blatant-move, elytra-flight and air-jump checks ----
    /*
     * Handles movement-based checks such as Speed, Fly, Elytra, AirJump and BlatantMove.
     */
    // Time windows (ms)

    // =====================================================================
    //  BLATANT MOVEMENT - STRICT (for cheating clients)
    // =====================================================================

    private void checkBlatantMove(Player player, PlayerData data,
                                   Vector velocity, PlayerMoveEvent event) {
        if (player.isInsideVehicle() || player.getVehicle() != null) return;

        long now = System.currentTimeMillis();
        // While teleporting and for 2.5 s after, no speed comparison runs. Speed and Fly end this
        // branch at no more than 1.0, but BlatantMove is not capped.
        if (data.isTeleporting() || now - data.getLastTeleportTime() < 2500) {
            data.addBuffer("Speed", 1.0);
            data.addBuffer("Fly", 1.0);
            data.addBuffer("BlatantMove", 1.0);
            // Freeze buffers to prevent false flags during teleport transitions
            data.setBuffer("Speed", Math.min(data.getBuffer("Speed"), 1.0));
            data.setBuffer("Fly", Math.min(data.getBuffer("Fly"), 1.0));
            return;
        }

        // Hard exemption: 5 seconds after swinging
        if (now - data.getLastSwingTime() < 5000) {
            data.addBuffer("Speed", 0.8);
            data.addBuffer("Fly", 0.8);
            data.addBuffer("BlatantMove", 0.8);
            return;
        }

        // Elytra gliding is checked separately, skip here
        if (player.isGliding()) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            data.addBuffer("BlatantMove", 0.6);
            return;
        }

        // Freeze shortly after being hit
        if (now - data.getLastHitTime() < 2500) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            data.addBuffer("BlatantMove", 0.6);
            return;
        }

        // Unlike the exits above, this one leaves the BlatantMove buffer untouched.
        if (AttackWindowListener.wasHit(player)) {
            data.addBuffer("Speed", 0.6);
            data.addBuffer("Fly", 0.6);
            return;
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());

        double baseSpeed = getMovementSpeed(player);
        // The floor of 0.75 applies whenever baseSpeed is below 0.1. For example, 0.13 gives
        // 0.975.
        double speedCap = Math.max(baseSpeed * 7.5, 0.75);
        double effectiveLimit = speedCap;

        if (data.isJumping()) {
            effectiveLimit += 0.2;
        }
        if (player.isSprinting()) {
            effectiveLimit += 0.08;
        }
        if (data.getGroundTicks() > 0 && data.getGroundTicks() <= 10) {
            effectiveLimit += 0.12;
        }

        // Any one of these counts as airborne. Examples are landing or placing a block within 0.9
        // s, or fewer than 24 air ticks.
        boolean inAir = now - data.getLastGlideTime() < 1800
                || now - data.getLastFlightTime() < 1800
                || now - Math.max(data.getLastLandTime(), data.getLastBlockTime()) < 900
                || data.getAirTicks() < 24;
        if (inAir) {
            effectiveLimit += data.getGroundTicks() > 0 ? 0.55 : 0.35;
            data.addBuffer("Fly", 0.35);
            data.addBuffer("Speed", 0.25);
            // In-air moves under 1.35 blocks return here and never reach the limit comparison,
            // whatever the limit is.
            if (horizontal < 1.35) {
                data.addBuffer("BlatantMove", 0.7);
                return;
            }
        }

        if (isSprintStuck(player, event.getFrom(), event.getTo(), velocity)
                || isNearSpecialBlock(event.getTo())
                || isNearSpecialBlock(event.getFrom())
                || data.isOnSlime()) {
            effectiveLimit += 0.10;
        }

        // This replaces every bonus added above, including the in-air one. A speedCap of 0.75
        // gives 1.65 once the player has more than 10 ground ticks.
        if (data.getGroundTicks() > 10) {
            effectiveLimit = speedCap * 2.2;
        }

        if (horizontal > effectiveLimit
                && !data.hasRecentTeleport()
                && !data.isTeleporting()
                && !player.isGliding()) {
            // The same move is charged to Speed only on the first ground tick near the ground.
            // Otherwise it is charged to Fly.
            String check = (data.getGroundTicks() <= 1 && data.isNearGround()) ? "Speed" : "Fly";
            // For example, a horizontal of 1.5 against a limit of 1.0 gives a ratio of 1.5. That
            // selects an increment of 2.5 on ground or 1.2 in air.
            double ratio = horizontal / Math.max(0.01, effectiveLimit);
            double increment = inAir ? 0.55 : 1.5;
            if (ratio >= 1.8) increment = inAir ? 2.5 : 4.0;
            else if (ratio >= 1.4) increment = inAir ? 1.2 : 2.5;

            data.raiseBuffer(check, increment);

            // Larger ratios lower the threshold. A ground move at twice the limit needs a buffer
            // of only 1.5, while a mild in-air excess needs 8.0.
            double threshold = inAir ? 8.0 : 4.5;
            if (ratio >= 2.0) threshold = inAir ? 3.0 : 1.5;
            else if (ratio >= 1.6) threshold = inAir ? 5.0 : 2.5;

            if (data.getBuffer(check) >= threshold) {
                plugin.handleFlag(player, check, String.format("blatant-move (%.3f)", horizontal), event);
                // After a flag the buffer is set to 3.0 in air or 2.0 on ground, not 0. A
                // continued violation therefore reaches the threshold with fewer moves.
                data.setBuffer(check, inAir ? 3.0 : 2.0);
            }
        } else {
            data.addBuffer("Speed", 0.2);
            data.addBuffer("Fly", 0.1);
        }
    }

    // =====================================================================
    //  ELYTRA-FLIGHT
    // =====================================================================

    /**
     * Tracks glide state and checks gliding without a recent boost.
     *
     * Modes:
     *   climb / level-flight / no-gravity — sustained no-boost glide that ignores gravity
     *   speed (no-boost) — horizontal speed above the glide cap
     *   altitude-gain — upward movement while pitched up
     */
    private void checkElytraFlight(Player player, PlayerData data,
                                   Vector velocity, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();

        // ---- Glide state tracking ----
        if (!player.isGliding()) {
            // Not gliding
            if (data.getGlideStart() > 0) {
                data.setGlideStart(now);
                data.setGlideEnd(0);
            }
            data.addBuffer("Elytra", 0.10);
            return;
        }

        // Gliding — check boost dependency
        long timeSinceBoost = now - data.getLastGlideEnd();
        long timeSinceFlight = now - data.getLastFlightTime();
        // With no recorded glide start, the duration is treated as unbounded, so the glide-start
        // exemption never applies.
        long glideDuration = data.getGlideStart() > 0 ? now - data.getGlideStart() : Long.MAX_VALUE;

        // Exempt shortly after a boost, flight or glide start
        if (timeSinceFlight < 2000 || timeSinceBoost < 5000 || glideDuration < 2500) {
            data.addBuffer("Elytra", 0.15);
            // Every exempt tick clears strict evidence, so it cannot carry across a boost or a
            // fresh glide.
            data.setBuffer("ElytraFlyStrict", 0.0);
            return;
        }

        double horizontal = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
        double vy = velocity.getY();
        data.resetGlideState();
        data.recordHorizontalSpeed(horizontal);

        List<PlayerData.ElytraSample> samples = data.getRecentSamples(40);
        long layoutChangeCount = samples.stream()
                .filter(s -> s.pitch > 25.0f || s.vertical < -0.15)
                .count();
        // Eight or more of up to 40 samples pitched down past 25° or dropping faster than 0.15
        // suppress the climb and altitude-gain modes.
        boolean recentSettingChange = layoutChangeCount >= 8;

        double maxSpeed = data.getPeakSpeed();
        // For example, a peak speed of 0.6 gives 0.3, so climb evidence needs a vertical speed
        // above 0.335.
        double cruisingLimit = maxSpeed * 0.5;

        // Vertical displacement — large drop over the glide
        double peakYDiff = data.getPeakY() - player.getLocation().getY();
        // The elapsed time is floored at 1 s. A 6-block drop over 10 s is 0.6 per second, which
        // counts as a gap once fall height exceeds 15.
        boolean massiveGap = peakYDiff / Math.max(1.0, (now - data.getGlideStart()) / 1000.0) > 0.15
                && data.getFallHeight() > 15;

        // The ping allowance caps at 1.4, reached from 560 ms. At 200 ms ping the cap is 4.7, then
        // 5.2 after the +0.5 below. A steep dive adds 2.0 more.
        double speedMax = 4.2 + Math.min(1.4, data.getPingEstimate() / 400.0);
        if (player.getLocation().getPitch() > 28 && vy < -0.08) {
            speedMax += 2.0;
        }
        if (data.getPingEstimate() > 150) {
            speedMax += 0.5;
        }

        // Strict modes only run for stable players on a healthy server
        boolean stableConditions = data.getPingEstimate() < 180
                && data.getFallDistance() < 70.0
                && (plugin.getTpsMonitor() == null || plugin.getTpsMonitor().getTPS() >= 18.5);
        boolean clearLowWindow = timeSinceBoost > 5200L
                && data.getNoBoostTicks() > 24
                && glideDuration > 2200L
                && stableConditions;

        boolean climbEvidence = clearLowWindow
                && vy > cruisingLimit + 0.035
                && horizontal > 0.32
                && !recentSettingChange;
        boolean levelEvidence = clearLowWindow
                && Math.abs(vy) < 0.016
                && horizontal > 0.68
                && Math.abs(player.getLocation().getPitch()) < 18.0f
                && !massiveGap;
        boolean noGravityEvidence = clearLowWindow
                && vy > -0.012
                && vy < 0.055
                && horizontal > 0.38
                && data.getPreviousVelocity().getY() <= vy + 0.004
                && !massiveGap;

        // The speed and altitude-gain modes are tried only when none of the strict evidence holds.
        if (!climbEvidence && !levelEvidence && !noGravityEvidence) {
            if (horizontal > speedMax && timeSinceBoost > 8000L) {
                data.raiseBuffer("Elytra", 1.3);
                if (data.getBuffer("Elytra") >= 4.5) {
                    plugin.handleFlag(player, "Elytra", String.format("speed=%.3f (no-boost)", horizontal), event);
                    data.setBuffer("Elytra", 3.5);
                }
            } else if (vy >= cruisingLimit + 0.12
                    && horizontal > 0.8
                    && timeSinceBoost > 10000L
                    && player.getLocation().getPitch() < -10.0f
                    && !recentSettingChange) {
                data.raiseBuffer("Elytra", 0.9);
                if (data.getBuffer("Elytra") >= 6.5) {
                    plugin.handleFlag(player, "Elytra",
                            String.format("altitude-gain (y=%.3f spd=%.2f)", vy, horizontal), event);
                    data.setBuffer("Elytra", 4.0);
                }
            } else {
                data.addBuffer("Elytra", 0.08);
                data.addBuffer("ElytraFlyStrict", 0.2);
            }
            return;
        }

        // The increment is 1.6 for climb, 1.7 for level flight alone, 2.1 for both, and 1.2 for
        // no-gravity only.
        double increment = climbEvidence ? 1.6 : 1.2;
        if (levelEvidence) {
            increment += 0.5;
        }
        data.raiseBuffer("ElytraFlyStrict", increment);
        data.raiseBuffer("Elytra", 0.8);
        if (data.getBuffer("ElytraFlyStrict") >= 3.0) {
            String mode = climbEvidence ? "climb" : levelEvidence ? "level-flight" : "no-gravity";
            plugin.handleFlag(player, "Elytra",
                    String.format("%s (y=%.4f spd=%.2f noBoostTicks=%d)", mode, vy, horizontal,
                            data.getNoBoostTicks()),
                    event);
            data.setBuffer("ElytraFlyStrict", 1.5);
            // A strict flag leaves the Elytra buffer at 3.0 or more.
            data.setBuffer("Elytra", Math.max(data.getBuffer("Elytra"), 3.0));
        }
    }

    // =====================================================================
    //  AIR-JUMP DETECTION
    // =====================================================================

    /**
     * Detects jumping again while airborne (double-jump, jumping on ghost blocks).
     *
     * Exemptions are checked first, then evidence from the vertical velocity,
     * air time, blocks below and recent velocity spikes raises the buffers
     * until the AirJump buffer reaches its threshold.
     */
    private void checkAirJump(Player player, PlayerData data,
                               Vector velocity, PlayerMoveEvent event) {
        if (data.isTeleporting()) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.isInsideVehicle()) return;
        if (player.isGliding()) return;
        // The teleport grace lasts only while air ticks stay below 30.
        if (data.hasRecentTeleport() && data.getAirTicks() < 30) return;

        long now = System.currentTimeMillis();
        if (now - data.getLastGlideEnd() < 3000) return;

        double v = velocity.getY();
        double prevV = data.getPrevY();

        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || from == null) return;

        boolean jumpFlag = AttackWindowListener.wasHit(player);
        if (jumpFlag) {
            data.addBuffer("AirJump", 0.8);
            data.addBuffer("AirJumpStreak", 0.5);
            return;
        }

        // A rising speed above 0.10 that is not growing is treated as the same jump arc and
        // exempted.
        if (v > 0.10 && v <= prevV + 0.025 && prevV > 0.10) {
            data.addBuffer("AirJump", 0.5);
            data.addBuffer("AirJumpStreak", 0.35);
            return;
        }

        // Any upward speed above 0.06 within the first 45 air ticks is exempt.
        if (data.getAirTicks() < 45 && v > 0.06) {
            data.addBuffer("AirJump", 0.8);
            data.addBuffer("AirJumpStreak", 0.5);
            return;
        }

        // The larger of ground ticks and the FlightCoyote buffer. Below 1 there is nothing to
        // check.
        double maxAirTicks = Math.max(data.getGroundTicks(), data.getBuffer("FlightCoyote"));
        if (maxAirTicks < 1.0) return;

        // ---- Standing on solid? ----
        boolean standingOnSolid = false;
        // This probes a 3×3 grid at offsets of -0.3, 0 and 0.3, at depths of -0.9, -0.65, -0.4 and
        // -0.15. That is up to 36 lookups, stopping at the first solid block.
        for (double dx = -0.3; dx <= 0.3 && !standingOnSolid; dx += 0.3) {
            for (double dz = -0.3; dz <= 0.3 && !standingOnSolid; dz += 0.3) {
                for (double dy = -0.9; dy <= -0.05 && !standingOnSolid; dy += 0.25) {
                    Material m = BlockMaterialCache.getInstance().getMaterial(to.clone().add(dx, dy, dz));
                    // Barriers and structure voids never count as support. The structure void is
                    // matched by name, so no Material constant is needed for it.
                    if (m.isSolid() && m != Material.BARRIER && !m.name().equals("STRUCTURE_VOID")) {
                        standingOnSolid = true;
                    }
                }
            }
        }

        // Check nearSolid
        boolean nearSolid = hasSolidBelow(to) || isNearSolid(to.clone().add(0, -0.12, 0));

        // ---- EVIDENCE ----
        boolean isJump = Math.abs(v - (JUMP_VELOCITY + getJumpBoostMultiplier(player))) <= 0.09;
        boolean evidenceAnomalous = isJump
                || (v > 0.28 && v < 0.56)
                || (v > 0.18 && v < 0.48 && data.getPrevY() < 0.10);

        boolean evidenceRising = v > 0.12
                && v > prevV + 0.06
                && (prevV < 0.18 || evidenceAnomalous);

        boolean evidenceReach = maxAirTicks >= 2.0;

        boolean evidenceStrongReach = evidenceReach
                && evidenceAnomalous
                && evidenceRising
                && maxAirTicks >= 2.5;

        boolean hadSolidBelow = evidenceReach && evidenceRising && v > 0.14;

        boolean iceEdgeEvidence = data.isOnIceEdge() && !nearSolid;

        boolean evidenceFollow = evidenceAnomalous
                && evidenceRising
                && (iceEdgeEvidence || (nearSolid && maxAirTicks >= 4.0 && data.getStepCount() <= 0));

        // Rising while standing on solid
        boolean evidenceStandingSolid = evidenceRising
                && standingOnSolid
                && !nearSolid
                && evidenceReach
                && maxAirTicks >= 4.0;

        boolean evidenceHeight = maxAirTicks > 6.0
                && v > 0.16
                && data.getPrevY() < 0.12;

        // Count upward velocity spikes among the recent velocities
        int boostCount = 0;
        int boostScannedVel = 0;
        for (Vector histVelocities : data.getRecentVelocities()) {
            // Only the first 8 entries of the recent velocities are counted.
            if (boostScannedVel >= 8) break;
            if (histVelocities.getY() > 0.30) boostCount++;
            boostScannedVel++;
        }
        boolean evidenceSlimeBounce = boostCount >= 3
                && evidenceReach
                && v > 0.02;

        // ---- FALSE POSITIVE FILTERS ----
        boolean fpHeightDrop = evidenceStandingSolid
                && (isInFluid(to) || isInFluid(from)
                || isInCobweb(to) || isInCobweb(from)
                || isClimbable(to) || isClimbable(from));
        boolean fpAlertDelay = System.currentTimeMillis() - data.getLastAlertTime() < 800;
        boolean fpStackedFast = (isNearBouncyBlock(to) || isNearBouncyBlock(from))
                && prevV < -0.18
                && v < 0.30
                && v > 0.08;
        // Any falling tick below -0.05 ends in the filter branch, so descent never raises the
        // AirJump buffer past its freeze value.
        boolean fpSameHeight = v < -0.05;
        // This uses the full velocity length, so fast horizontal motion with a small rise also
        // filters.
        boolean fpVerticalFast = velocity.length() > 0.55 && v > 0.08;

        if (fpHeightDrop || fpStackedFast
                || (fpAlertDelay && !evidenceFollow)
                || data.isFlagged()
                || data.getFallDistance() > 150.0
                || fpSameHeight
                || fpVerticalFast) {
            // The freeze value is 0.3 when falling, 0.4 for fluid, cobweb or climbable cases, and
            // 0.2 otherwise.
            double freezeValue = fpSameHeight ? 0.3 : fpHeightDrop ? 0.4 : 0.2;
            data.addBuffer("AirJump", freezeValue);
            return;
        }

        if (!evidenceFollow && !evidenceStandingSolid && !evidenceStrongReach
                && !hadSolidBelow && !evidenceHeight && !evidenceSlimeBounce) {
            data.addBuffer("AirJump", 0.2);
            data.addBuffer("AirJumpStreak", 0.15);
            return;
        }

        // ---- Escalate streak ----
        if (evidenceRising || evidenceAnomalous) {
            data.raiseBuffer("AirJumpStreak", 0.7);
        }

        // ---- ACT ----
        double increment = evidenceFollow ? 0.9
                : evidenceStandingSolid ? 0.7
                : evidenceSlimeBounce ? 0.8 : 0.6;
        // The height override is applied after the streak override, so it wins when both apply.
        if (data.getBuffer("AirJumpStreak") >= 3.0) increment = 0.90;
        if (evidenceHeight && !evidenceFollow && !evidenceStandingSolid) increment = 0.80;
        data.raiseBuffer("AirJump", increment);

        // The threshold is 3.6 with a streak of 3 or more, 4.0 with follow, standing-solid or
        // bounce evidence, and 4.5 otherwise.
        double threshold = data.getBuffer("AirJumpStreak") >= 3.0 ? 3.6
                : (!evidenceFollow && !evidenceStandingSolid && !evidenceSlimeBounce ? 4.5 : 4.0);
        if (data.getBuffer("AirJump") >= threshold) {
            String type = evidenceFollow ? "ghost-block"
                    : evidenceStandingSolid ? "ghost-block"
                    : data.getBuffer("AirJumpStreak") >= 3.0 ? "jump-freely" : "double-jump";
            plugin.handleFlag(player, "AirJump",
                    String.format("%s (y=%.3f prev=%.3f air=%.0f coyote=%.0f streak=%.0f spikes=%d)",
                            type, v, data.getPrevY(), maxAirTicks,
                            data.getBuffer("FlightCoyote"), data.getBuffer("AirJumpStreak"),
                            boostCount),
                    event);

            data.setBuffer("AirJump", 1.0);
            // For example, a streak of 5 becomes 2.5 and a coyote of 10 becomes 6. The floors are
            // 1.0 and 2.0.
            data.setBuffer("AirJumpStreak", Math.max(1.0, data.getBuffer("AirJumpStreak") * 0.5));
            data.setBuffer("FlightCoyote", Math.max(2.0, data.getBuffer("FlightCoyote") * 0.6));
        }
    }

    // ---- no-slow/no-web and void-fall checks, explosion-damage handler ----
    /*
     * Movement checks.
     */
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
        boolean inWeb = latestInFoliage || BlockClassifier.intersectsCobweb(event.getTo());
        boolean fromInFoliage = isInFluid(event.getFrom()) || BlockClassifier.intersectsCobweb(event.getFrom());
        boolean playerInFoliage = isInFluid(player.getLocation()) || BlockClassifier.intersectsCobweb(player.getLocation());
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

    // ---- gui-move and scaffold checks ----
    // The GUI-movement, scaffold and timing checks.
    private final ConcurrentHashMap playerStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap lastCheckTimes = new ConcurrentHashMap<>();

    private static final long CHECK_INTERVAL_MS = 250L;
    private static final int SAMPLE_SIZE = 8;

    private void checkGuiMove(Player player, PlayerData data, Vector displacement, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "guimove")) {
            return;
        }
        // An active WebContext level clears GuiMove completely for this move.
        if (data.getCheckLevel("WebContext") > 0.0) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (isInFluid(event.getFrom()) || isInFluid(event.getTo())) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (!hasNonPlayerInventoryOpen(player)) {
            data.setInGui(false);
            data.addViolation("GuiMove", 1.2);
            return;
        }
        if (!data.isGuiTracked()) {
            data.addViolation("GuiMove", 1.0);
            return;
        }
        // A recent teleport near either end of the move clears the check, because position jumps
        // there are not player movement.
        if (isNearRecentTeleport(player, data, event.getTo()) || isNearRecentTeleport(player, data, event.getFrom())) {
            data.setViolation("GuiMove", 0.0);
            data.setInGui(false);
            return;
        }
        if (data.isInBlockedState() || data.hasRecentTeleport() || data.isTeleporting() || data.hasViolationRecords() ||
                player.isInsideVehicle() || player.getVehicle() != null || player.isGliding() ||
                player.getGameMode() == GameMode.SPECTATOR || isInWaterFoliage(event.getTo()) ||
                isCollidingWithSolid(event.getTo()) || isClimbable(event.getTo())) {
            data.addViolation("GuiMove", 0.7);
            return;
        }
        long now = System.currentTimeMillis();
        // Movement is judged only when the inventory closed at least 1800 ms ago, opened at least
        // 1600 ms ago, there are 45 or more consecutive ticks, and no damage invulnerability is
        // active.
        boolean guiDwellMet = now - data.getLastInventoryCloseTime() >= 1800L
                && now - data.getLastInventoryOpenTime() >= 1600L
                && data.getConsecutiveTicks() >= 45
                && player.getNoDamageTicks() <= 0;
        if (!guiDwellMet) {
            data.setViolation("GuiMove", 0.0);
            return;
        }

        long ticksSinceGui = now - data.getLastGuiMoveTime();
        int guiTicks = data.getGuiTicks();
        // ticksSinceGui is milliseconds taken from currentTimeMillis. Under 450 ms or fewer than 8
        // GUI ticks is too early to judge.
        if (ticksSinceGui < 450L || guiTicks < 8) {
            data.addViolation("GuiMove", 0.45);
            return;
        }

        double horizontalSpeed = Math.sqrt(displacement.getX() * displacement.getX()
                + displacement.getZ() * displacement.getZ());
        double verticalSpeed = Math.abs(displacement.getY());

        double ping = 0.0;
        // Adds 0.00025 per ms of ping above 80, capped at 0.045 (reached at 260 ms). A ping of 200
        // adds 0.03.
        if (data.getPingEstimate() > 80) ping += Math.min(0.045, (data.getPingEstimate() - 80) * 0.00025);

        double baseThreshold = data.getSprintTicks() > 0 ? 0.135 : 0.115;
        double horizontalThreshold = baseThreshold + ping;
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            // Amplifier 0 (Speed I) adds 0.018 and Speed II adds 0.036. hasPotionEffect guards the
            // getPotionEffect call.
            horizontalThreshold += 0.018 * (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1);
        }
        long timeSincePlaceMs = System.currentTimeMillis() - data.getLastPlacementTime();
        boolean recentPlacement = data.getLastPlacementTime() > 0L && timeSincePlaceMs <= 800L;
        boolean movingFast = horizontalSpeed > horizontalThreshold
                && (recentPlacement || guiTicks > 14 || ticksSinceGui > 750L || horizontalSpeed > 0.18);

        boolean jumpOpen = displacement.getY() > 0.2 && guiTicks > 8
                && (recentPlacement || guiTicks > 18);
        boolean airOpen = data.getSprintTicks() > 5 && horizontalSpeed > Math.max(horizontalThreshold, 0.14)
                && verticalSpeed < 0.35 && (recentPlacement || guiTicks > 18);

        if (movingFast || jumpOpen || airOpen) {
            // Weight ranges from 0.55 up to 0.85 + 0.4 + 0.65 + 0.3 = 2.2.
            double weight = recentPlacement ? 0.8500000000000001 : 0.55;
            if (horizontalSpeed > 0.16) weight += 0.4;
            if (horizontalSpeed > 0.24 || jumpOpen) weight += 0.65;
            if (ticksSinceGui > 900L) weight += 0.3;
            data.raiseViolation("GuiMove", weight);

            // The level drops to 3.0 after flagging rather than to zero.
            if (data.getCheckLevel("GuiMove") >= 7.0) {
                String type = jumpOpen ? "jump-open" : airOpen ? "air-open" : "move-open";
                String detail = String.format("%s (spd=%.3f y=%.3f ticks=%d)", type, horizontalSpeed, displacement.getY(), guiTicks);
                plugin.handleFlag(player, "GuiMove", detail, event);
                data.setViolation("GuiMove", 3.0);
            }
            return;
        }

        data.addViolation("GuiMove", 0.75);
    }

    private boolean hasNonPlayerInventoryOpen(Player player) {
        if (player == null || player.getOpenInventory() == null) return false;
        InventoryType type = player.getOpenInventory().getTopInventory().getType();
        // CRAFTING is the player's own inventory view and CREATIVE the creative one. Only other
        // container views count as a GUI being open.
        return type != InventoryType.CRAFTING && type != InventoryType.CREATIVE;
    }

    private void checkScaffold(Player player, PlayerData data, Vector displacement, Location to, PlayerMoveEvent event, boolean rotating) {
        // Pings over 300, levitation or pending violation records skip every scaffold test.
        if (data.getPingEstimate() > 300 || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || data.hasViolationRecords()) {
            data.addViolation("Scaffold", 0.05);
            return;
        }

        if (hasEntitySupport(player, to) || hasEntitySupport(player, event.getFrom())) {
            data.setScaffoldStreak(data.getScaffoldStreak());
            data.resetScaffoldStreak();
            data.addViolation("Scaffold", 1.5);
            return;
        }

        if (isNearSpecialBlock(to) || isNearSpecialBlock(player.getLocation())) {
            data.addViolation("Scaffold", 0.35);
        }

        long now = System.currentTimeMillis();
        long tickMs      = now - data.getLastInventoryCloseTime();
        long invOpenMs  = now - data.getLastInventoryOpenTime();
        // True when any quiet period is unmet: the inventory closed within 1000 ms (1600 in slow
        // mode), opened within 900 ms (1400), a jump or sneak within 700 ms, or fewer than 12
        // consecutive ticks.
        boolean nearLandingPad =
            !(tickMs >= (data.isSlowMode() ? 1600L : 1000L) &&
              invOpenMs >= (data.isSlowMode() ? 1400L : 900L) &&
              now - Math.max(data.getLastJumpTime(), data.getLastSneakTime()) >= 700L &&
              data.getConsecutiveTicks() >= 12);

        if (nearLandingPad) {
            data.addViolation("Scaffold", 0.6);
        }

        long lastPlacement = data.getLastPlacedTime();
        // A stored time of 0 means no placement yet. Either that or a gap over 900 ms returns
        // before any pattern check.
        if (lastPlacement == 0L || now - lastPlacement > 900L) {
            data.addViolation("Scaffold", 0.35);
            return;
        }

        long elapsedPlacement       = now - lastPlacement;
        float pitch                 = player.getLocation().getPitch();
        float yaw                   = player.getLocation().getYaw();
        double horizontalSpeed      = Math.sqrt(displacement.getX() * displacement.getX() + displacement.getZ() * displacement.getZ());
        int placements              = data.getScaffoldCount();
        boolean sprinting           = player.isSprinting();

        // Looking down past 58 degrees while slow, with low speed variance and short sprints,
        // marks a player waiting to land rather than bridging.
        boolean awaitingLandingPad =
            pitch > 58.0F && horizontalSpeed < 0.72 &&
                data.getSpeedVariance() < 90.0 &&
                data.getSprintTicks() < 18;

        // Support counts if recorded, directly below, or near a point half a block under the feet.
        boolean hasGroundSupport =
            data.isStandingOnSupport()
                || hasSolidBelow(player.getLocation())
                || isNearSolid(player.getLocation().clone().add(0.0, -0.5, 0.0));

        Location lastBlockTarget = data.getLastPlacedLocation();
        boolean suspectedScaffolding = false;
        if (lastBlockTarget != null) {
            Location belowTarget = lastBlockTarget.clone().subtract(0.0, 1.0, 0.0);
            boolean hasAnchor = BlockMaterialCache.getInstance().getMaterial(belowTarget).isSolid();
            double playerFootY = player.getLocation().getY();
            double targetY = lastBlockTarget.getBlockY();
            // The target must be at the foot block level or one below. With feet at y 64.3, blocks
            // at y 64 or 63 qualify.
            boolean levelScaffoldTarget = targetY <= Math.floor(playerFootY) &&
                    targetY >= Math.floor(playerFootY) - 1.0D;
            if (hasAnchor && levelScaffoldTarget && placements < 5 &&
                    horizontalSpeed < 0.35) {
                suspectedScaffolding = true;
            }
        }

        // Passed on to the sub-checks as steepLookingDown.
        boolean steepPitch = pitch > 48.0F;
        if (data.getSprintTicks() <= 0 && placements < 2) {
            data.addViolation("Scaffold", 0.4);
        }

        if (suspectedScaffolding && placements < 3 && horizontalSpeed < 0.12) {
            data.addViolation("Scaffold", 0.8);
        }

        if (awaitingLandingPad && placements < 6 && horizontalSpeed < 0.35) {
            data.addViolation("Scaffold", 0.5);
            data.setSneaking(player.isSneaking());
        }

        // Twice the excess over 1.0 is raised: a multiplier of 1.5 adds 1.0.
        double variance = FlagCorrelator.computeCorrelationMultiplier(data, now);
        if (variance > 1.0) {
            data.raiseViolation("Scaffold", (variance - 1.0) * 2.0);
        }

        checkScaffoldPatterns(player, data, displacement, pitch, yaw, horizontalSpeed,
                elapsedPlacement, placements, steepPitch, hasGroundSupport,
                rotating, sprinting, data.getPitchHistory(), data.getYawHistory(), event);

        checkScaffoldTiming(player, data, displacement, horizontalSpeed, placements,
                hasGroundSupport, steepPitch, event);

        checkScaffoldRotation(player, data, yaw, event);

        checkScaffoldSignals(player, data, placements, horizontalSpeed, elapsedPlacement, event);

        // This store runs after checkScaffoldPatterns, whose flip-flop test compares the current
        // sneak state with the stored one.
        data.setSneaking(player.isSneaking());
        data.addViolation("Scaffold", 0.1);
        data.addViolation("Scaffold-RotSnap", 0.08);
        data.addViolation("ScaffoldBridge", 0.08);
        data.addViolation("ScaffoldReach", 0.08);
    }

    private void checkScaffoldSignals(Player player, PlayerData data, int placements,
                                      double speed, long timeSincePlacement, PlayerMoveEvent event) {
        // Combined signals are read only when a placement was within 700 ms, there are at least 2
        // placements, and speed is at least 0.05.
        if (timeSincePlacement > 700L || placements < 2 || speed < 0.05) {
            return;
        }
        double sc  = data.getCheckLevel("Scaffold");
        double rot = data.getCheckLevel("Scaffold-RotSnap");
        double br  = data.getCheckLevel("ScaffoldBridge");
        double rch = data.getCheckLevel("ScaffoldReach");

        int elevated = 0;
        if (sc  >= 2.0) elevated++;
        if (rot >= 1.5) elevated++;
        if (br  >= 1.5) elevated++;
        if (rch >= 1.5) elevated++;

        if (elevated >= 2) {
            // Raises 0.75 for two elevated levels, 1.25 for three and 1.75 for four.
            data.raiseViolation("Scaffold", 0.75 + (elevated - 2) * 0.5);
            if (data.getCheckLevel("Scaffold") >= 5.5 && elevated >= 2) {
                plugin.handleFlag(player, "Scaffold",
                        String.format("multi-signal (n=%d main=%.1f rot=%.1f)", elevated, sc, rot), event);
                data.setViolation("Scaffold", 3.5);
            }
        }
    }

    private void checkScaffoldPatterns(Player player, PlayerData data, Vector displacement,
                                       float pitch, float yaw, double horizontalSpeed,
                                       long elapsedPlacement, int placements, boolean steepLookingDown,
                                       boolean hasGroundSupport, boolean rotating, boolean sprinting,
                                       List<Float> pitchHistory, List<Float> yawHistory,
                                       PlayerMoveEvent event) {

        Location lastTargeted = data.getLastPlacedLocation();

        boolean flipFlopMove = player.isSneaking() != data.isSneakingState();
        // Passes when the sneak state changed since the stored value, a block was placed under 150
        // ms ago, and speed is over 0.15.
        if (!(!flipFlopMove || elapsedPlacement >= 150L || horizontalSpeed <= 0.15)) {
            data.addViolation("Scaffold", 0.5);
        }

        // Passes when looking down steeply (pitch over 48) while slower than 0.28, not sprinting,
        // and with fewer than 5 placements.
        if (!(!steepLookingDown || horizontalSpeed >= 0.28 || sprinting || placements >= 5)) {
            data.addViolation("Scaffold", 0.35);
        }

        if (lastTargeted != null && !rotating && !steepLookingDown) {
            double distToLast = lastTargeted.distance(player.getEyeLocation());
            double targetY = lastTargeted.getY();
            double playerY = player.getLocation().getY();
            boolean plausibleTarget = targetY <= playerY + 0.5 && targetY >= playerY - 2.2;

            // Passes only when every condition holds: the target is more than 5.35 from the eye,
            // speed is over 0.28, placement was under 160 ms ago, there are at least 3 placements,
            // and the target lies outside the band from 2.2 below to 0.5 above the feet.
            if (!(distToLast <= 5.35 || horizontalSpeed <= 0.28 || elapsedPlacement >= 160L || placements < 3 || plausibleTarget)) {
                data.raiseViolation("Scaffold", 1.1);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("expand (dist=%.2f spd=%.2f)", distToLast, horizontalSpeed), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
        }

        // Passes when pitch is below -55 (looking steeply up) while placing, moving over 0.15,
        // with more than 3 placements, and placement under 150 ms ago.
        if (!(pitch >= -55.0F || placements <= 3 || horizontalSpeed <= 0.15 || lastTargeted == null || elapsedPlacement >= 150L)) {
            data.raiseViolation("Scaffold", 2.0);
            if (data.getCheckLevel("Scaffold") >= 5.0) {
                plugin.handleFlag(player, "Scaffold", String.format("downward-pitch (p=%.1f spd=%.3f)", pitch, horizontalSpeed), event);
                data.setViolation("Scaffold", 5.0);
            }
        }

        if (pitchHistory.size() >= 8) {
            float first = pitchHistory.get(0);
            int dup8 = 0;
            // The size guard makes this run over 8 samples, comparing 7 of them with the first.
            // dup8 >= 7 means all eight lie within 0.12 of it.
            for (int i = 1; i < Math.min(8, pitchHistory.size()); i++) {
                if (Math.abs(first - pitchHistory.get(i)) < 0.12F) dup8++;
            }
            if (dup8 >= 7 && elapsedPlacement < 220L && horizontalSpeed > 0.28 && !steepLookingDown && !hasGroundSupport
                    && Math.abs(first) < 35.0F && placements > 6) {
                data.raiseViolation("Scaffold", 1.6);
                if (data.getCheckLevel("Scaffold") >= 7.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("equal-pitch (p=%.2f count=%d)", first, dup8), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }

            double iqrPitch = quartileSpread(pitchHistory, 8);
            if (iqrPitch < 0.18 && placements > 4 && elapsedPlacement < 280L && horizontalSpeed > 0.2 && !steepLookingDown && !hasGroundSupport) {
                data.raiseViolation("Scaffold", 1.6);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("pitch-iqr-lock (iqr=%.3f)", iqrPitch), event);
                    data.setViolation("Scaffold", 3.0);
                }
            }
        }

        if (pitchHistory.size() >= 6 && elapsedPlacement < 150L && horizontalSpeed > 0.2) {
            boolean constant6 = true;
            float first = pitchHistory.get(0);
            // All six samples must lie within 0.15 of the first. The first larger gap ends the
            // scan.
            for (int i = 1; i < 6; i++) {
                if (Math.abs(first - pitchHistory.get(i)) > 0.15F) { constant6 = false; break; }
            }
            if (constant6 && !steepLookingDown && !hasGroundSupport && placements > 5 && Math.abs(first) < 40.0F) {
                data.raiseViolation("Scaffold", 1.4);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", "static-aim (pitch)", event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (pitchHistory.size() >= 3 && placements > 5 && elapsedPlacement < 120L) {
            // Compares only the first two samples. A gap over 62 degrees counts as a snap.
            float pDiff = Math.abs(pitchHistory.get(0) - pitchHistory.get(1));
            if (pDiff > 62.0F && horizontalSpeed > 0.22 && !steepLookingDown) {
                data.raiseViolation("Scaffold", 2.0);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("pitch-snap (%.1f->%.1f)", pitchHistory.get(1), pitchHistory.get(0)), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (yawHistory.size() >= 10) {
            float yFirst = yawHistory.get(0);
            int dup10 = 0;
            for (int i = 1; i < Math.min(10, yawHistory.size()); i++) {
                if (Math.abs(normalizeAngle(yFirst - yawHistory.get(i))) < 0.18) dup10++;
            }
            if (dup10 >= 9 && horizontalSpeed > 0.28 && !steepLookingDown && !hasGroundSupport && placements > 6 && elapsedPlacement < 220L) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("equal-yaw (y=%.2f count=%d)", yFirst, dup10), event);
                    data.setViolation("Scaffold", 4.0);
                }
            }
            double yIqr = quartileSpread(yawHistory, 10);
            if (yIqr < 0.25 && placements > 5 && elapsedPlacement < 280L && horizontalSpeed > 0.2 && !steepLookingDown && !hasGroundSupport) {
                data.raiseViolation("Scaffold", 1.4);
                if (data.getCheckLevel("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("yaw-iqr-lock (iqr=%.3f)", yIqr), event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        if (lastTargeted != null && placements > 2 && elapsedPlacement < 200L) {
            Location eyeLoc = player.getEyeLocation();
            // Adds 0.5 on each axis to aim at the block's centre instead of its corner.
            Location targetCenter = lastTargeted.clone().add(0.5, 0.5, 0.5);
            double dx = targetCenter.getX() - eyeLoc.getX();
            double dy = targetCenter.getY() - eyeLoc.getY();
            double dz = targetCenter.getZ() - eyeLoc.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);

            // Skips near-vertical targets, where the horizontal distance is about zero and the
            // required yaw is undefined.
            if (dist > 0.05) {
                float reqYaw   = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Pitch is positive when looking down, so a target below the eye (dy < 0) gives a
                // positive reqPitch. A target 1.62 below the eye at 1.62 horizontal distance needs
                // 45 degrees.
                float reqPitch = (float) Math.toDegrees(-Math.atan2(dy, dist));
                float yawErr   = Math.abs((float) normalizeAngle(yaw - reqYaw));
                float pitErr   = Math.abs(pitch - reqPitch);
                // Only placements at least 0.4 below the feet that need a pitch of 40 degrees or
                // more count. For these, a large pitch or yaw error means the block was placed
                // without looking at it.
                boolean lookingTooSteep = lastTargeted.getY() <= player.getLocation().getY() - 0.4
                        && reqPitch >= 40.0F;

                if (lookingTooSteep && (pitErr > 32.0F || yawErr > 65.0F) && placements > 3 && horizontalSpeed > 0.12 && !steepLookingDown) {
                    data.raiseViolation("Scaffold", 2.0);
                    if (data.getCheckLevel("Scaffold") >= 5.0) {
                        plugin.handleFlag(player, "Scaffold",
                                String.format("look-mismatch (pErr=%.1f yErr=%.1f reqP=%.1f)", pitErr, yawErr, reqPitch), event);
                        data.setViolation("Scaffold", 3.0);
                    }
                }
            }
        }

        if (sprinting && horizontalSpeed > 0.18 && placements > 4 && !rotating) {
            // Heading uses Minecraft's yaw convention (0 faces +Z, 90 faces -X). A move of (0, 0,
            // 1) gives 0 and a move of (-1, 0, 0) gives 90.
            float movementYaw = (float) Math.toDegrees(Math.atan2(-displacement.getX(), displacement.getZ()));
            // Folds the yaw gap into 0..180 degrees. With yaw 10 and movementYaw -170 the sum is
            // 720, 720 % 360 is 0, minus 180 gives -180, and the absolute value is 180: facing
            // straight against the direction of travel.
            float diff = Math.abs((yaw - movementYaw + 180.0F + 360.0F) % 360.0F - 180.0F);
            if (diff > 165.0F && pitch < 75.0F) {
                data.raiseViolation("Scaffold", 3.0);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("sprinting-backward (diff=%.1f)", diff), event);
                    data.setViolation("Scaffold", 2.5);
                }
            }
        }
    }

    private void checkScaffoldTiming(Player player, PlayerData data, Vector displacement,
                                     double horizontalSpeed, int placements, boolean hasGroundSupport,
                                     boolean steepLookingDown, PlayerMoveEvent event) {
        long timeSinceStateChange = System.currentTimeMillis()
                - Math.max(data.getLastJumpTime(), data.getLastSneakTime());
        // A jump or sneak within the last 1400 ms returns before the velocity, click and motion
        // checks run.
        if (timeSinceStateChange < 1400L) {
            data.addViolation("Scaffold", 0.8);
            data.addViolation("ScaffoldBridge", 0.5);
            return;
        }

        // Speed must stay within 0.012 of the previous move's speed to count as constant.
        double speedDiff = Math.abs(horizontalSpeed - data.getPreviousSpeed());
        if (placements > 4 && horizontalSpeed > 0.1 && !hasGroundSupport && speedDiff < 0.012) {
            if (horizontalSpeed > 0.2 && !steepLookingDown) {
                data.raiseViolation("Scaffold", 0.5);
                if (data.getCheckLevel("Scaffold") >= 5.0) {
                    plugin.handleFlag(player, "Scaffold", "constant-velocity", event);
                    data.setViolation("Scaffold", 3.5);
                }
            }
        }

        List<Long> intervals = data.getClickIntervals();
        // dupCount includes the first interval itself. With 8 intervals 100, 100, 101, 99, 100,
        // 102, 100, 140, dupCount is 7, which equals size - 1, so one outlier is allowed.
        if (intervals.size() >= 7) {
            long sum = 0;
            long first = intervals.get(0);
            int dupCount = 0;
            for (long interval : intervals) {
                sum += interval;
                if (Math.abs(interval - first) <= 2L) dupCount++;
            }
            double avg = (double) sum / intervals.size();

            if (avg < 90.0 && placements > 5) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold", String.format("frequency (%.0fms avg)", avg), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }

            // Automation requires near-identical intervals, an average under 180 ms and more than
            // 8 placements.
            if (dupCount >= intervals.size() - 1 && avg < 180.0 && placements > 8) {
                data.raiseViolation("Scaffold", 1.2);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("click-automation (avg=%.0fms ident=%d)", avg, dupCount), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }

            long maxInterval = 0;
            long minInterval = Long.MAX_VALUE;
            for (long interval : intervals) {
                if (interval > maxInterval) maxInterval = interval;
                if (interval < minInterval) minInterval = interval;
            }
            if (minInterval == Long.MAX_VALUE) minInterval = 0;
            double intervalRangeMs = maxInterval - minInterval;
            // The range check needs at least 8 intervals, one more than the outer guard.
            if (intervalRangeMs < 5.0 && avg < 160.0 && intervals.size() >= 8 && placements > 9) {
                data.raiseViolation("Scaffold", 1.0);
                if (data.getCheckLevel("Scaffold") >= 8.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("interval-lock (range=%.0f avg=%.0fms)", intervalRangeMs, avg), event);
                    data.setViolation("Scaffold", 5.0);
                }
            }
        }

        List<Double> speedHistory = data.getSpeedHistory();
        if (speedHistory.size() >= 5) {
            double first = speedHistory.get(0);
            double min = first;
            double max = first;
            double sum = 0.0;
            int same = 0;
            // same also counts index 0, so same >= sample - 1 allows one differing value. max -
            // min < 0.004 still bounds that value, so no sample may stray far.
            int sample = Math.min(8, speedHistory.size());
            for (int i = 0; i < sample; i++) {
                double vel = speedHistory.get(i);
                min = Math.min(min, vel);
                max = Math.max(max, vel);
                sum += vel;
                if (Math.abs(vel - first) < 0.002) same++;
            }

            // Uniform motion needs both the first and the mean speed above 0.12, a total spread
            // under 0.004, and more than 9 placements.
            boolean suspiciouslyUniform = same >= sample - 1
                    && first > 0.12
                    && sum / sample > 0.12
                    && max - min < 0.004
                    && horizontalSpeed > 0.16
                    && placements > 9;

            if (suspiciouslyUniform) {
                data.raiseViolation("Scaffold", 0.85);
                if (data.getCheckLevel("Scaffold") >= 10.0) {
                    plugin.handleFlag(player, "Scaffold",
                            String.format("locked-motion (v=%.4f)", first), event);
                    data.setViolation("Scaffold", 4.0);
                }
            } else {
                data.addViolation("Scaffold", 0.25);
            }
        }
    }

    // ---- scaffold (10-arg), spider, long-jump and bounce checks ----
    private final ConcurrentHashMap trackedPositions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedVelocities = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedTicks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedFlags = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap trackedCounters = new ConcurrentHashMap<>();

    private void checkScaffold(Player player, PlayerData data, Vector motion, float pitch, 
                              double hSpeed, int airborneTicks, boolean onGroundMove, boolean onGround,
                              List<Float> yawHistory, PlayerMoveEvent e) {
        // Tower pattern: a strong upward motion that barely changes from the previous move for
        // more than 3 airborne ticks.
        if (motion.getY() > 0.35 && Math.abs(motion.getY() - data.getPreviousVector().getY()) < 0.015 && airborneTicks > 3) {
            data.addViolation("Scaffold", 2.5);
            if (data.getViolation("Scaffold") >= 5) {
                plugin.handleFlag(player, "Scaffold", String.format("tower (y=%.3f)", motion.getY()), e);
                data.reduceViolation("Scaffold", 4.0);
            }
        }

        // Population standard deviation over at least 10 samples; a low spread with a mean above
        // 0.8 counts as automated yaw.
        if (yawHistory.size() >= 10 && airborneTicks > 4) {
            double avgYaw = 0;
            for (float y : yawHistory) avgYaw += y;
            avgYaw /= yawHistory.size();
            double variance = 0;
            for (float y : yawHistory) {
                double diff = y - avgYaw;
                variance += diff * diff;
            }
            variance /= yawHistory.size();
            double stdDev = Math.sqrt(variance);
            if (stdDev < 0.25 && avgYaw > 0.8) {  
                data.addViolation("Scaffold", 1.5);
                if (data.getViolation("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("yaw-automation (var=%.3f mean=%.3f)", stdDev, avgYaw), e);
                    data.reduceViolation("Scaffold", 6.0);
                }
            }
        }

        if (hSpeed > 0.1) {
            double baseSpeed = getMovementSpeed(player);
            float friction = getGroundFriction(e.getFrom());
            // With a friction of 0.6, slippery is about 0.546 and its cube about 0.1628, so the
            // factor below is about 1.0 and the jump speed passes almost unscaled.
            double slippery = friction * 0.9100000262260437;
            
            // Expected horizontal speed from the player's movement speed, sneaking and sprinting
            double trueJumpSpeed = baseSpeed * (player.isSneaking() ? 0.3 : 1.0);
            if (player.isSprinting()) trueJumpSpeed *= 1.3;
            
            // Limit: if current speed is above the predicted maximum
            double maxExpectedSpeed = data.getFrictionFactor() * slippery + trueJumpSpeed * (0.16277136 / (slippery * slippery * slippery)) + 0.04;

            if (hSpeed > maxExpectedSpeed && airborneTicks > 3) {
                data.addViolation("Scaffold", 1.0);
                if (data.getViolation("Scaffold") >= 5.5) {
                    plugin.handleFlag(player, "Scaffold", String.format("motion-prediction (h=%.3f max=%.3f)", hSpeed, maxExpectedSpeed), e);
                    data.reduceViolation("Scaffold", 5.0);
                }
            }
        }

        // Both the stored airborne count and the passed one must be high, so a single long air
        // phase alone is not enough.
        if (data.getAirborneTicks() > 20 && airborneTicks > 4 && hSpeed > 0.12 && pitch > 68 && !onGround) {
            data.addViolation("Scaffold", 2.0);
            if (data.getViolation("Scaffold") >= 5) {
                plugin.handleFlag(player, "Scaffold", String.format("air-place (air=%d pitch=%.1f)", data.getAirborneTicks(), pitch), e);
                data.reduceViolation("Scaffold", 4.0);
            }
        }

        if (!onGround && airborneTicks > 6 && hSpeed > 0.15) {
            // Only a change from the stored sneak state counts as a toggle; the count is reset
            // only after a flag.
            if (data.getLastSneakState() != player.isSneaking()) {
                data.updateSneakToggles();
                if (data.getSneakToggleCount() > 6) {
                    data.addViolation("Scaffold", 2.5);
                    if (data.getViolation("Scaffold") >= 5) {
                        plugin.handleFlag(player, "Scaffold", String.format("sneak-toggle (n=%d spd=%.3f)", data.getSneakToggleCount(), hSpeed), e);
                        data.reduceViolation("Scaffold", 4.0);
                        data.resetSneakToggles();
                    }
                }
            }
        }
    }

    private void checkSpider(Player player, PlayerData data, Location currentTo, Location currentFrom,
                             Vector motion, PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled("movement", "spider")) return;
        if (data.isExemptFromMovement() || data.isTeleporting()) return;
        // These paths add a small violation and reset the streak, so a later flag starts without
        // streak weight.
        if (data.hasRecentTeleport() || data.getGroundTicks() < 32 || data.getMoveTicks() < 32 || System.currentTimeMillis() - data.getLastGroundTime() < 1400L) {
            data.addSmallViolation("Spider", 0.55);
            data.setSpiderStreak(0);
            return;
        }
        if (data.isPhysicsExempt()) return;

        if (data.isBypassed()) return;
        
        if (player.isGliding() || player.isSwimming() || player.isInsideVehicle()) return;
        if (isInWaterFoliage(currentTo) || isCollidingWithSolid(currentTo)) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                && player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() >= 2) return;
        if (System.currentTimeMillis() - data.getLastClimbTime() < 400L) return;

        int tick = data.getCurrentTick();
        // Fewer than 15 ticks since the last block tick ends the check with no violation and no
        // streak change.
        if (tick - data.getLastBlockTick() < 15) {
            return;
        }

        boolean supported = hasSolidBlockBelow(currentTo) || hasSolidBlockBelow(currentFrom);
        boolean wallNearby = isSurroundedByBlocks(currentTo)
                || isSurroundedByBlocks(currentFrom)
                || isTouchingWall(currentTo)
                || isTouchingWall(currentFrom)
                || hasAdjacentSolid(currentTo)
                || hasAdjacentSolid(currentFrom);
        if (supported && !wallNearby) {
            data.addSmallViolation("Spider", 0.35);
            data.setSpiderStreak(0);
            return;
        }

        double deltaY = currentTo.getY() - currentFrom.getY();
        double verticalMotion = motion.getY();
        // Level or falling moves lower the streak by one, never below zero.
        if (deltaY <= 0.008 && verticalMotion <= 0.008) {
            data.addSmallViolation("Spider", 0.15);
            data.setSpiderStreak(Math.max(0, data.getSpiderStreak() - 1));
            return;
        }

        boolean nativeClimb = player.isClimbing()
                || isClimbable(currentTo)
                || isClimbable(currentFrom);
        boolean nearVine = isNearClimbable(currentTo) || isNearClimbable(currentFrom);
        if (nativeClimb) {
            data.addSmallViolation("Spider", 0.6);
            data.setSpiderStreak(0);
            return;
        }
        if (verticalMotion < -0.15 || deltaY < -0.15) {
            data.addSmallViolation("Spider", 0.4);
            data.setSpiderStreak(0);
            return;
        }

        if (!wallNearby && !nearVine) {
            data.addSmallViolation("Spider", 0.2);
            data.setSpiderStreak(0);
            return;
        }

        double horizontalDelta = Math.sqrt(
                (currentTo.getX() - currentFrom.getX()) * (currentTo.getX() - currentFrom.getX())
                + (currentTo.getZ() - currentFrom.getZ()) * (currentTo.getZ() - currentFrom.getZ()));

        // A sample qualifies when it rises between 0.01 and 0.45 with less than 0.42 horizontal
        // offset. Two qualifying rises in a row that differ by under 0.025 add 0.55 to
        // stairSwingSamples; non-qualifying samples do not move prevForStair.
        int climbSamples = 0;
        double stairSwingSamples = 0.0;
        double cumulativeClimb = Math.max(0.0, deltaY);
        double maxDeltaY = deltaY;
        double minDeltaY = deltaY;
        double prevForStair = 0;
        for (Vector off : data.getRecentOffsets()) {
            double offY = off.getY();
            double horizontalOffset = Math.sqrt(off.getX() * off.getX() + off.getZ() * off.getZ());
            if (offY > 0.01 && offY < 0.45 && horizontalOffset < 0.42) {
                if (Math.abs(offY - prevForStair) < 0.025 && prevForStair > 0.01) {
                    stairSwingSamples += 0.55;
                }
                climbSamples++;
                cumulativeClimb += offY;
                prevForStair = offY;
            }
            maxDeltaY = Math.max(maxDeltaY, offY);
            minDeltaY = Math.min(minDeltaY, offY);
        }
        // The current move is counted here as well as in cumulativeClimb above.
        if (deltaY > 0.01 && deltaY < 0.45) climbSamples++;

        int airborneTicks = data.getAirborneTicks();

        // Needs at least 40 ticks since the last block tick. Since line 133 returns only below 15,
        // moves 15 to 39 ticks after it always reach the else branch.
        boolean farFromGround = !isInWaterFoliage(currentTo)
                && !isInWaterFoliage(currentFrom)
                && !isCollidingWithSolid(currentTo)
                && !isCollidingWithSolid(currentFrom)
                && data.getCurrentTick() - data.getLastBlockTick() >= 40;

        boolean repeatedClimbUp = farFromGround
                && airborneTicks >= 3
                && climbSamples >= 2
                && cumulativeClimb > 0.1
                && maxDeltaY < 0.42
                && minDeltaY > -0.08
                && deltaY > 0.015;

        boolean steadyClimb = farFromGround
                && airborneTicks >= 2
                && deltaY > 0.03
                && deltaY < 0.42
                && horizontalDelta < 0.45
                && cumulativeClimb > 0.08
                && climbSamples >= 2
                && stairSwingSamples > 0;

        boolean repeatedWallClimb = farFromGround
                && airborneTicks >= 3
                && climbSamples >= 2
                && cumulativeClimb > 0.12
                && horizontalDelta < 0.38
                && deltaY > 0.012;

        boolean stepClimb = farFromGround
                && deltaY > 0.02
                && deltaY < 0.42
                && airborneTicks >= 2
                && wallNearby
                && climbSamples >= 2
                && stairSwingSamples > 0;

        boolean climbFallCycle = farFromGround
                && wallNearby
                && airborneTicks >= 3
                && deltaY > 0.015
                && deltaY < 0.4
                && horizontalDelta < 0.48
                && climbSamples >= 2
                && stairSwingSamples > 0;

        // 2.0 needs four matching pairs (4 × 0.55 = 2.2); three give only 1.65.
        boolean verticalStepPattern = farFromGround
                && stairSwingSamples >= 2.0
                && climbSamples >= 2
                && deltaY > 0.015;

        boolean fakeVointDecoy = farFromGround
                && nearVine
                && !nativeClimb
                && airborneTicks >= 3
                && deltaY > 0.025
                && cumulativeClimb > 0.1
                && horizontalDelta < 0.48;

        if (repeatedClimbUp || steadyClimb || repeatedWallClimb || stepClimb || climbFallCycle || verticalStepPattern || fakeVointDecoy) {
            data.markSpiderClimb();
            double weight = 1.0;
            // Weight takes the first match in this order, and the reason text below uses a
            // different order, so the reason may name another pattern. With a streak of 4, a slow
            // crawl weighs 1.5 + 0.7 + 0.5 = 2.7, just under the 2.8 flag level.
            if (fakeVointDecoy)       weight = 1.4;
            else if (repeatedWallClimb) weight = 1.5;
            else if (repeatedClimbUp)   weight = 1.4;
            else if (verticalStepPattern) weight = 1.3;
            else if (climbFallCycle)    weight = 1.25;
            else if (stepClimb)         weight = 1.15;
            if (data.getSpiderStreak() >= 2) weight += 0.7;
            if (data.getSpiderStreak() >= 4) weight += 0.5;
            data.addViolation("Spider", weight);
            if (data.getViolation("Spider") >= 2.8) {
                String reason = verticalStepPattern ? "unnatural-climb"
                        : fakeVointDecoy ? "vine-decoy-climb"
                        : climbFallCycle ? "sustained-ascent"
                        : repeatedWallClimb ? "slow-crawl"
                        : repeatedClimbUp ? "repeated-climb"
                        : "wall-climb";
                plugin.handleFlag(player, "Spider", String.format(
                        "blatant %s y=%.3f air=%d h=%.3f samples=%d gain=%.3f streak=%d",
                        reason, deltaY, airborneTicks, horizontalDelta, climbSamples, cumulativeClimb, data.getSpiderStreak()), e);
                data.reduceViolation("Spider", 1.2);
            }
        } else {
            data.addSmallViolation("Spider", 0.2);
            data.setSpiderStreak(Math.max(0, data.getSpiderStreak() - 1));
        }
    }

    /**
     * Probes the block 0.05 below the feet and the one under it. Non-solid blocks, barriers,
     * structure void, liquids and climbables are skipped, so they never count as support.
     */
    private boolean hasSolidBlockBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        double footY = loc.getY();
        int blockX = loc.getBlockX();
        int blockZ = loc.getBlockZ();

        for (int offset = 0; offset <= 1; offset++) {
            int candidateY = (int) Math.floor(footY - 0.05) - offset;
            Material mat = BlockMaterialCache.getInstance().getMaterialAt(world, blockX, candidateY, blockZ);
            if (mat == null || !mat.isSolid() || mat == Material.BARRIER
                    || mat.name().equals("STRUCTURE_VOID")) continue;
            if (BlockClassifier.isLiquid(mat)) continue;
            if (mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING
                    || mat.name().contains("CLIMBABLE")) continue;

            Location blockLoc = new Location(world, blockX, candidateY, blockZ);
            try {
                BoundingBox bb = blockLoc.getBlock().getBoundingBox();
                double top = bb.getMaxY();
                // Feet must sit from 0.05 below the top of the box to under 0.12 above it. For a
                // full block at y=63, feet from 63.95 up to 64.12 count.
                if (footY >= top - 0.05 && footY - top < 0.12) return true;
            } catch (Exception ex) {
                // If the bounding box cannot be read, anything from 0.05 below the block's base to
                // under 1.12 above it is accepted.
                if (footY - candidateY < 1.12 && footY >= candidateY - 0.05) return true;
            }
        }
        return false;
    }

    private boolean isTouchingWall(Location loc) {
        if (loc == null) return false;
        // Probes 0.36 out on each axis, just beyond the 0.3 half-width of a player hitbox, at
        // foot, waist and head height.
        double[] fractions = {0.05, 0.75, 1.35};
        for (double h : fractions) {
            if (isSolidBlock(loc.clone().add(0.36, h, 0)) ||
                isSolidBlock(loc.clone().add(-0.36, h, 0)) ||
                isSolidBlock(loc.clone().add(0, h, 0.36)) ||
                isSolidBlock(loc.clone().add(0, h, -0.36))) {
                return true;
            }
        }
        return false;
    }

    private boolean isSurroundedByBlocks(Location to) {
        if (to == null || to.getWorld() == null) return false;

        // These values are used as horizontal probe distances, not heights. Diagonals scaled by
        // 0.7 reach about 0.99 of the distance. The worst case is 3 × 8 × 5 = 120 probes.
        double[] yOffsets = {0.35, 0.45, 0.55};
        double[] heightProbes = {0.05, 0.5, 0.9, 1.35, 1.75};
        double[][] directions = {
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1},
            {0.7, 0.7},
            {0.7, -0.7},
            {-0.7, 0.7},
            {-0.7, -0.7}
        };

        for (double wallDist : yOffsets) {
            for (double[] dir : directions) {
                double px = dir[0] * wallDist;
                double pz = dir[1] * wallDist;
                for (double h : heightProbes) {
                    Location check = to.clone().add(px, h, pz);
                    if (isSolidBlock(check)) return true;
                }
            }
        }
        return false;
    }

    private void checkLongJump(Player player, PlayerData data, Vector motion, PlayerMoveEvent e) {
        if (data.isTeleporting() || data.hasRecentTeleport() || data.getGroundTicks() < 20 || player.isGliding()) return;
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 3000L) return;
        if (System.currentTimeMillis() - data.getLastHitTime() < 5000L) return;
        if (System.currentTimeMillis() - data.getLastLandTime() < 9000L) return;
        if (data.isHovering()) return;
        if (System.currentTimeMillis() - data.getLastRiptideTime() < 1200L) return;
        if (System.currentTimeMillis() - data.getLastFireworkTime() < 900L) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;

        // Only the first two jumps of an airborne phase are checked.
        if (data.getJumpCount() > 2 || data.getAirborneTicks() <= 0) return;

        double hSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        double baseSpeed = getMovementSpeed(player);
        // With a base speed of 0.1 the cap is 0.42 + 0.2 = 0.62, and a flag needs hSpeed above
        // 0.70. Each unit of the jump boost multiplier raises the cap by 0.3.
        double baseJumpCap = 0.42 + (baseSpeed / 0.1 * 0.2);
        double cap = baseJumpCap + getJumpBoostMultiplier(player) * 0.3;
        if (hSpeed > cap + 0.08 && motion.getY() > 0) {
            // The increment grows with the excess over the cap itself, not over cap + 0.08. For
            // example, hSpeed 0.8 against 0.62 adds 1.1 + 0.36 = 1.46.
            data.addViolation("LongJump", 1.1 + Math.max(0, hSpeed - cap) * 2.0);
            if (data.getViolation("LongJump") >= 8.0) {
                plugin.handleFlag(player, "LongJump", String.format("%.3f > %.3f", hSpeed, cap), e);
                data.reduceViolation("LongJump", 3.0);
            }
        } else {
            data.addSmallViolation("LongJump", 0.2);
        }
    }

    private void checkBounce(Player player, PlayerData data, Vector motion, Location from, PlayerMoveEvent e) {
        if (data.isTeleporting() || data.hasRecentTeleport() || player.isGliding() || player.isInsideVehicle()) return;
        if (data.isPhysicsExempt()) return;
        double yMotion = motion.getY();
        if (yMotion > 0.0 && isOnBouncyBlock2(from)) {
            // The bounce tick is recorded before the previous speed is checked, so a first bounce
            // with no stored speed still updates it.
            data.setLastBounceTick(data.getCurrentTick());
            double previousBounce = data.getLastBounceSpeed();
            if (previousBounce == 0.0) {
                data.addSmallViolation("Bounce", 0.1);
                return;
            }
            // Each bounce may reach 80% of the previous one plus 0.2; a previous 0.5 allows 0.6.
            // Motions of 0.42 or less are never flagged.
            double expectedBounce = Math.abs(previousBounce) * 0.8 + 0.2;
            if (yMotion > expectedBounce && yMotion > 0.42) {
                data.addViolation("Bounce", 1.0);
                if (data.getViolation("Bounce") >= 2.0) {
                    plugin.handleFlag(player, "Bounce", String.format("motion %.2f > expected %.2f", yMotion, expectedBounce), e);
                    data.reduceViolation("Bounce", 1.0);
                }
            } else {
                data.addSmallViolation("Bounce", 0.1);
            }
        }
    }

    // True when the player has been airborne for at least as many ticks as have passed since the last ground tick (up to 400)
    private boolean hasAirTimeBudget(PlayerData data) {
        // A negative gap or one above 400 ticks never passes.
        int airSinceGround = data.getCurrentTick() - data.getLastGroundTick();
        if (airSinceGround < 0 || airSinceGround > 400) return false;
        return data.getAirborneTicks() >= airSinceGround;
    }

    // ---- high-jump, vulcan-jump, sneak and click-teleport checks, block-place and quit handlers ----
    /*
     * Runs the jump, hover, sneak, block-placement and click-teleport checks and keeps one JumpTracker
     * per player UUID for the jump checks.
     */
    /**
     * An entry is removed on quit and whenever checkHighJump skips a move, so the next jump always
     * starts from a fresh tracker.
     */
    private final ConcurrentHashMap<UUID, JumpTracker> jumpTrackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap recentSamples = new ConcurrentHashMap<>();

    private void checkHighJump(Player player, PlayerData data, Vector velocity, PlayerMoveEvent event) {
        // No jump checks run in the first 60 ticks after joining.
        if (data.getCurrentTick() - data.getJoinTick() < 60) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.decayViolation("HighJump", 0.8);
            jumpTrackers.remove(player.getUniqueId());
            return;
        }

        // Within 3.5 s of the spawn time, or while spawn protected, Fly and HighJump decay and the
        // tracker is dropped.
        long sinceAttack = System.currentTimeMillis() - data.getSpawnTime();
        if (sinceAttack < 3500 || data.isSpawnProtected()) {
            data.decayViolation("HighJump", 0.8);
            data.decayViolation("Fly", 0.5);
            jumpTrackers.remove(player.getUniqueId());
            return;
        }
        long sinceBlock = System.currentTimeMillis() - data.getLastBlockBreakTime();
        boolean protectedAction = sinceBlock < 2800;
        // Riptide within the last 3 s or an air-time budget allows upward speed beyond a jump, so
        // the checks below are skipped.
        boolean fastElytra = player.isRiptiding()
            || System.currentTimeMillis() - data.getLastRiptideTime() < 3000
            || hasAirTimeBudget(data);
        boolean glidingRecently = player.isGliding();
        if (!data.isTeleporting() && !data.hasRecentTeleport()
            && !protectedAction && !glidingRecently && !player.isInsideVehicle() && !data.isInWater()
            && !fastElytra
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !hasMovementBlockNearby(player, from, to)
            && data.getGroundTicks() >= 55
            && System.currentTimeMillis() - Math.max(data.getLastHitTime(), data.getLastBlockTime()) >= 1200) {

            // A boat underneath gives support that hasSolidBelow does not see, so the move is
            // treated as grounded.
            if (hasBoatSupport(player, to) || hasBoatSupport(player, from)) {
                data.recordTick(data.getCurrentTick());
                data.decayViolation("HighJump", 1.0);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }

            if (data.hasRecentTeleport() && Math.abs(data.getCurrentTick() - data.getLastTeleportTick()) < 10) {
                data.decayViolation("HighJump", 0.5);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }
            // Knockback from a hit in the last 30 ticks can exceed jump speed.
            if (data.getLastHitTick() > 0 && Math.abs(data.getCurrentTick() - data.getLastHitTick()) < 30) {
                data.decayViolation("HighJump", 0.5);
                jumpTrackers.remove(player.getUniqueId());
                return;
            }

            double yVel = velocity.getY();
            double baseJump = JUMP_VELOCITY + getJumpBoostMultiplier(player);
            double buffer = plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getTps() < 19.0 ? 0.02 : 0.0;
            // Example with no jump boost, TPS at or above 19 and ping 180: 0.42 + 0.06 + (180 -
            // 80) * 0.0003 = 0.51. The ping part stops growing at 0.05, which is reached at ping
            // 247.
            double limit = baseJump + (0.06 + Math.min(0.05, Math.max(0, data.getPingEstimate() - 80) * 0.0003) + buffer);

            JumpTracker tracker = jumpTrackers.computeIfAbsent(player.getUniqueId(), k -> new JumpTracker());

            // Landing resets the tracker's start and peak to the current height and returns before
            // any velocity test.
            if (hasSolidBelow(to)) {
                tracker.startY = to.getY();
                tracker.peakY = to.getY();
                tracker.airborne = false;
                data.decayViolation("HighJump", 0.08);
                return;
            }

            boolean justLeftGround = data.isInAir() || data.getAirTicks() <= 2 || hasSolidBelow(from);
            // The start height is taken from the last position before lift-off, so the peak -
            // start rise covers the whole jump.
            if (!tracker.airborne && (justLeftGround || yVel > 0.2)) {
                tracker.startY = from.getY();
                tracker.peakY = Math.max(from.getY(), to.getY());
                tracker.airborne = true;
            } else if (tracker.airborne) {
                tracker.peakY = Math.max(tracker.peakY, to.getY());
            }

            // Any excess goes to either Fly or HighJump and zeroes the other, so only one of the
            // two builds up on a given move.
            if (yVel > limit) {
                double excess = yVel - limit;
                boolean elytraLag = data.getAirTicks() > 5
                    || data.getPreviousVerticalSpeed() > limit * 0.85
                    || data.getViolationLevel("Fly") > 0.5;
                // Only strong launches set jumpTick. checkVulcanJump measures ticksAirborne from
                // it, and its 160-tick windows depend on that.
                if (yVel >= 0.55) {
                    tracker.jumpTick = data.getCurrentTick();
                    tracker.jumpVelocity = yVel;
                    tracker.hoverTicks = 0;
                }
                if (elytraLag) {
                    data.setViolation("HighJump", 0.0);
                    data.addViolation("Fly", 1.8 + excess * 8.0);
                    if (data.getViolationLevel("Fly") >= 2.4) {
                        plugin.handleFlag(player, "Fly", String.format("vertical-up (%.3f > %.3f)", yVel, limit), event);
                        data.setViolation("Fly", 1.0);
                    }
                } else {
                    data.addViolation("HighJump", 1.6 + excess * 10.0);
                    data.setViolation("Fly", 0.0);
                    if (data.getViolationLevel("HighJump") >= 3.2) {
                        plugin.handleFlag(player, "HighJump", String.format("%.3f > %.3f", yVel, limit), event);
                        data.setViolation("HighJump", 1.0);
                    }
                }
            } else if (tracker.airborne) {
                double baseHeight = Math.max(0.0, getSupportHeight(from, to) - tracker.startY);
                boolean movingFast = isSprintStuck(player, from, to, velocity);
                // Example on flat ground with no boost and ping 200: 1.45 + min(0.15, 0.08) = 1.53
                // blocks of rise. isSprintStuck adds 0.4 to that.
                double baseHorizontal = baseHeight + 1.45 + getJumpBoostMultiplier(player) * 5.8
                    + Math.min(0.15, data.getPingEstimate() * 0.0004);
                double maxHorizontal = (movingFast ? baseHorizontal + 0.4 : baseHorizontal);
                double actualHorizontal = tracker.peakY - tracker.startY;

                // The height test only applies during the first 24 air ticks.
                if (actualHorizontal > maxHorizontal && data.getAirTicks() <= 24) {
                    double overshoot = actualHorizontal - maxHorizontal;
                    boolean elytraLag = data.getAirTicks() > 5 || data.getPreviousVerticalSpeed() > limit * 0.85 || data.getViolationLevel("Fly") > 0.5;
                    if (elytraLag) {
                        data.setViolation("HighJump", 0.0);
                        data.addViolation("Fly", 1.8 + overshoot * 8.0);
                        if (data.getViolationLevel("Fly") >= 2.4) {
                            plugin.handleFlag(player, "Fly", String.format("vertical-up height (%.3f > %.3f)", actualHorizontal, maxHorizontal), event);
                            data.setViolation("Fly", 1.0);
                        }
                    } else {
                        data.addViolation("HighJump", 2.2 + overshoot * 4.0);
                        data.setViolation("Fly", 0.0);
                        if (data.getViolationLevel("HighJump") >= 3.0) {
                            plugin.handleFlag(player, "HighJump", String.format("height %.3f > %.3f", actualHorizontal, maxHorizontal), event);
                            data.setViolation("HighJump", 1.2);
                        }
                    }
                } else {
                    // Decay is faster while falling or level than while still rising.
                    data.decayViolation("HighJump", yVel <= 0.0 ? 0.18 : 0.04);
                }
            } else {
                // A vanilla jump loses about 0.087 per tick (0.42 to 0.333). Staying above 0.38
                // while dropping 0.015 or less per tick is not a normal arc.
                boolean sustainedRise = data.getAirTicks() <= 4 && yVel > 0.38 && data.getPreviousVerticalSpeed() > 0.3
                    && yVel >= data.getPreviousVerticalSpeed() - 0.015;
                if (sustainedRise) {
                    data.addViolation("HighJump", 1.6);
                    if (data.getViolationLevel("HighJump") >= 2.5) {
                        plugin.handleFlag(player, "HighJump", String.format("sustained-up (y=%.3f prev=%.3f)", yVel, data.getPreviousVerticalSpeed()), event);
                        data.setViolation("HighJump", 1.0);
                    }
                } else {
                    data.decayViolation("HighJump", 0.25);
                }
            }
            return;
        }

        // Reached when any guard above fails. Fly is cleared and the tracker is dropped so stale
        // start or peak heights are not reused.
        data.setViolation("Fly", 0.0);
        data.decayViolation("HighJump", 0.8);
        jumpTrackers.remove(player.getUniqueId());
    }

    // Looks for frozen, constant or sustained vertical motion in the ticks after a tracked jump.
    private void checkVulcanJump(Player player, PlayerData data, Vector velocity,
            Location from, Location to, PlayerMoveEvent event) {
        if (data.getCurrentTick() - data.getJoinTick() < 60) return;
        if (from == null || to == null) return;
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) return;
        boolean riptiding = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;
        if (data.isTeleporting() || data.hasRecentTeleport() || data.isInWater() || player.isGliding()
                || player.isInsideVehicle() || riptiding
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming()
                || isInWaterFoliage(from) || isInWaterFoliage(to)
                || isCollidingWithSolid(from) || isCollidingWithSolid(to)
                || isClimbable(from) || isClimbable(to)
                || isInFluid(from) || isInFluid(to)) return;
        if (System.currentTimeMillis() - data.getLastAttackTime() < 2500) return;
        if (System.currentTimeMillis() - data.getLastBlockBreakTime() < 1500) return;
        if (System.currentTimeMillis() - data.getLastSprintTime() < 5000) return;
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 3000) return;
        if (data.getCurrentTick() - data.getLastHitTick() < 30) return;
        if (hasMovementBlockNearby(player, to, from)) return;

        // Runs only while checkHighJump keeps a tracker for this player.
        JumpTracker tracker = jumpTrackers.get(player.getUniqueId());
        if (tracker == null) return;

        int airTicks = data.getAirTicks();
        double yVel = velocity.getY();
        // Holds the value stored at the end of the last call that got this far. Early returns
        // leave it unchanged.
        double lastYVel = tracker.lastYVelocity;
        int ticksAirborne = data.getCurrentTick() - tracker.jumpTick;

        // Consecutive air ticks with (almost) no vertical movement
        boolean yForward = Math.abs(yVel) <= 0.04 && Math.abs(lastYVel) <= 0.04;
        // Two near-zero ticks in a row cannot come from gravity. At an apex of 0.003 the next tick
        // is (0.003 - 0.08) * 0.98 = -0.075.
        if (yForward && airTicks > 4) {
            tracker.zeroTicks++;
        } else {
            tracker.zeroTicks = 0;
        }

        // A slow descent holding a nearly constant speed, which gravity would not produce
        boolean constantDyTick = yVel >= -0.2 && yVel <= -0.03 && airTicks > 6;
        if (constantDyTick) {
            double yDelta = Math.abs(yVel - lastYVel);
            // Real falling speeds change much faster than 0.012 per tick. For example, -0.1
            // becomes (-0.1 - 0.08) * 0.98 = -0.176.
            if (yDelta <= 0.012) {
                tracker.stableRun++;
            } else {
                tracker.stableRun = 0;
            }
        } else {
            tracker.stableRun = 0;
        }
        // glideTicks grows only after 8 stable ticks and then drains by one per tick, never going
        // below zero.
        if (tracker.stableRun >= 8) {
            tracker.glideTicks++;
        } else {
            tracker.glideTicks = Math.max(0, tracker.glideTicks - 1);
        }

        // Rising faster than a jump allows over several air ticks
        if (velocity.getY() > 0.4 && airTicks > 0 && airTicks < 40
                && data.getPreviousVerticalSpeed() >= -0.05) {
            tracker.ascentTicks++;
        } else if (velocity.getY() <= 0.0 || hasSolidBelow(from) || hasSolidBelow(to)
                || isNearSolid(from.clone().add(0, -0.12, 0))) {
            tracker.ascentTicks = 0;
        } else {
            tracker.ascentTicks = Math.max(0, tracker.ascentTicks - 1);
        }

        if (ticksAirborne <= 160
            && airTicks > 6
            && (yForward || constantDyTick)) {
            tracker.hoverTicks++;
        } else if (hasSolidBelow(from) || hasSolidBelow(to) || isNearSolid(from.clone().add(0, -0.12, 0))) {
            tracker.hoverTicks = 0;
        } else {
            tracker.hoverTicks = Math.max(0, tracker.hoverTicks - 1);
        }

        // Three frozen ticks within 160 ticks of the last strong launch add 1.5 and cancel
        // HighJump, so the same move is not counted twice.
        if (ticksAirborne <= 160
            && tracker.zeroTicks >= 3) {
            data.addViolation("VulcanJump", 1.5);
            data.setViolation("HighJump", 0.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "post-jump frozen-zero (jumped=%.2f, zeroTicks=%d, since=%d)",
                    tracker.jumpVelocity, tracker.zeroTicks, ticksAirborne), event);
                data.setViolation("VulcanJump", 1.2);
            }
        } else {
            // This decay and the one at the end can both apply, taking up to 0.4 off in one call.
            data.decayViolation("VulcanJump", 0.25);
        }

        if (ticksAirborne <= 160
            && tracker.glideTicks >= 8) {
            data.addViolation("VulcanJump", 1.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "synthetic-glide (jumped=%.2f, glideTicks=%d, stableRun=%d, y=%.3f)",
                    tracker.jumpVelocity, tracker.glideTicks, tracker.stableRun, velocity.getY()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        }

        // Hover needs 35 hover ticks, at least one frozen tick and more than 35 air ticks, which
        // keeps long legitimate falls out.
        if (ticksAirborne <= 160
            && tracker.hoverTicks >= 35
            && tracker.zeroTicks > 0
            && data.getAirTicks() > 35) {
            data.addViolation("VulcanJump", 0.8);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "post-jump hover (jumped=%.2f, hoverTicks=%d, airTicks=%d, y=%.3f)",
                    tracker.jumpVelocity, tracker.hoverTicks, data.getAirTicks(), velocity.getY()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        }

        if (tracker.ascentTicks >= 6 && airTicks <= 30
            && !hasAirTimeBudget(data)) {
            data.addViolation("VulcanJump", 1.2);
            data.setViolation("HighJump", 0.0);
            if (data.getViolationLevel("VulcanJump") >= 2.5) {
                plugin.handleFlag(player, "VulcanJump", String.format(
                    "sustained-ascent (ascentTicks=%d, airTicks=%d, y=%.3f, prevY=%.3f)",
                    tracker.ascentTicks, airTicks, velocity.getY(), data.getPreviousVerticalSpeed()), event);
                data.setViolation("VulcanJump", 1.2);
            }
        } else {
            data.decayViolation("VulcanJump", 0.15);
        }

        // Stored last so the next call compares against this move's velocity.
        tracker.lastYVelocity = velocity.getY();
    }

    private boolean hasMovementBlockNearby(Player player, Location from, Location to) {
        return isInWaterFoliage(to) || isInWaterFoliage(from)
            || isCollidingWithSolid(to) || isCollidingWithSolid(from)
            || isClimbable(to) || isClimbable(from)
            || isInFluid(to) || isInFluid(from)
            || isNearSpecialBlock(to) || isNearSpecialBlock(from)
            || isOnBouncyBlock2(to) || isOnBouncyBlock2(from)
            || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private boolean isOnBouncyBlock2(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Checks the block at the feet and the two below it.
        for (int i = -2; i <= 0; i++) {
            Material type = BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0, i, 0));
            String name = type.name();
            if (type == Material.SLIME_BLOCK || name.contains("BED") || name.contains("POWDER_SNOW")) {
                return true;
            }
        }
        return false;
    }

    private double getSupportHeight(Location from, Location to) {
        // With no usable destination, the starting height is returned, or 0.0 if that is also
        // missing.
        if (to == null || to.getWorld() == null) return from != null ? from.getY() : 0.0;
        double floorY = from != null ? from.getY() : to.getY();
        double bottomY = Math.min(from != null ? from.getY() : to.getY(), to.getY());
        // Samples a grid around the destination from 1 block below to about 2 above and keeps the
        // highest solid top as the floor.
        for (double xOff = -0.7; xOff <= 0.7; xOff += 0.35) {
            for (double zOff = -0.7; zOff <= 0.7; zOff += 0.35) {
                for (double yOff = -1.0; yOff <= 2.2; yOff += 0.5) {
                    Location topCheck = to.clone().add(xOff, yOff, zOff);
                    Material type = BlockMaterialCache.getInstance().getMaterial(topCheck);
                    if (!type.isSolid() || type == Material.BARRIER || type.name().equals("STRUCTURE_VOID")) continue;
                    // Block bounding boxes are read only on the primary thread. Elsewhere, the top
                    // of a full block is assumed.
                    if (Bukkit.isPrimaryThread()) {
                        BoundingBox box = topCheck.getBlock().getBoundingBox();
                        // Boxes thinner than 0.01, or ending more than 0.15 below the lower of the
                        // two heights, are not counted as floor.
                        if (box.getHeight() >= 0.01 && box.getMaxY() >= bottomY - 0.15) {
                            floorY = Math.max(floorY, box.getMaxY());
                        }
                    } else {
                        floorY = Math.max(floorY, Math.floor(topCheck.getY()) + 1.0);
                    }
                }
            }
        }
        return floorY;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        jumpTrackers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!plugin.isCheckingActive()) return;
        Player player = e.getPlayer();
        // Creative and spectator placements are not checked.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        Location bLoc = e.getBlockPlaced().getLocation();
        // A placement already recorded as recent is not recorded again.
        if (!data.isRecentPlace(e)) {
            data.recordPlacement(bLoc, e);
        }
        List<Long> placeTimes = data.getPlaceTimes();
        // With no recorded delay, Long.MAX_VALUE makes every delay test below fail.
        long lastDelay = !placeTimes.isEmpty() ? placeTimes.get(0) : Long.MAX_VALUE;

        if (plugin.isCheckEnabled("movement", "scaffold") || plugin.isCheckEnabled("block", "scaffold")) {
            int n = data.getPlaceStreak();

            // Bridge speed check: rapid placement streaks while airborne
            double hSpeed = data.getHorizontalSpeed();
            boolean bridgingHint = isNearClimbableBlock(player, data, bLoc);
            boolean hasInput = player.isOnGround() || data.isRotating() || data.isClimbing() || data.getLowAirTicks() > 0;
            boolean legitLowSpeedArc = hasInput && hSpeed < 0.08;

            // Rapid placement (under 150 ms, streak of 3 or more) without ground, rotation,
            // climbing or low-air input. Shorter delays add more.
            if (lastDelay < 150 && n >= 3 && !hasInput && bridgingHint) {
                float pitch = player.getLocation().getPitch();
                double vl = 1.6;
                if (lastDelay < 80) vl += 1.2;
                if (lastDelay < 50) vl += 1.0;
                if (hSpeed > 0.12 || pitch > 50f || n >= 6) vl += 1.0;
                data.addViolation("Scaffold", vl);
                // A flag also needs horizontal speed above 0.10.
                if (data.getViolationLevel("Scaffold") >= 4.5 && hSpeed > 0.10) {
                    plugin.handleFlag(player, "Scaffold", String.format("blatant rapid-bridge (dt=%dms n=%d h=%.2f)", lastDelay, n, hSpeed), null);
                    data.setViolation("Scaffold", 1.5);
                }
            } else if (legitLowSpeedArc) {
                data.decayViolation("Scaffold", 0.4);
            }

            // Horizontal-speed bridge check
            double playerH = data.getHorizontalSpeed();
            // Example: ping 140 gives 0.10. The cap of 0.20 is reached at ping 280.
            double pingBuf = Math.min(0.20, data.getPingEstimate() / 1400.0);
            double maxH;
            if (bridgingHint) {
                maxH = 0.88D + pingBuf;
            } else {
                Location pl = player.getLocation();
                double dx = bLoc.getBlockX() + 0.5D - pl.getX();
                double dz = bLoc.getBlockZ() + 0.5D - pl.getZ();
                double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
                double eyeY = Math.floor(pl.getY());
                double dyFromEye = bLoc.getY() - eyeY;
                boolean ladderSnapEligible = horizontalDistance <= 2.0D && dyFromEye >= -1.5D && dyFromEye <= 0.6D;
                boolean groundBelowHint = data.isRotating() || data.getAirTicks() <= 14;

                if (ladderSnapEligible && groundBelowHint) {
                    maxH = 0.62D + pingBuf;
                } else if (ladderSnapEligible) {
                    maxH = 0.48D + pingBuf * 0.5D;
                } else {
                    maxH = 0.40D + pingBuf * 0.35D;
                }
            }
            // Counted only while data.hasViolations() is false and no teleport is recent.
            if (playerH > maxH && !data.hasRecentTeleport() && !data.hasViolations()) {
                data.addViolation("Scaffold", bridgingHint ? 0.6 : (playerH - maxH > 0.25 ? 1.6 : 1.0));
                double vlThreshold = bridgingHint ? 7.0 : 5.5;
                if (data.getViolationLevel("Scaffold") >= vlThreshold) {
                    plugin.handleFlag(player, "Scaffold", String.format("fast-bridge (h=%.2f)", playerH), null);
                    // The level is reset to 1.5 below the threshold, so continued fast bridging
                    // flags again after a few placements.
                    data.setViolation("Scaffold", vlThreshold - 1.5);
                }
            } else {
                // Bridging always decays. The other path decays only when the speed is within the
                // limit.
                if (bridgingHint) {
                    data.decayViolation("Scaffold", 1.5);
                    data.decayViolation("ScaffoldBridge", 1.0);
                } else if (playerH <= maxH) {
                    data.decayViolation("Scaffold", 0.45);
                }
            }

            // Block reach check
            double maxReach = 5.2;
            // Distance is measured from the eye to the block centre.
            double dist = player.getEyeLocation().distance(bLoc.clone().add(0.5, 0.5, 0.5));
            if (dist > maxReach && !data.hasViolations()) {
                data.addViolation("BlockReach", 1.5);
                if (data.getViolationLevel("BlockReach") >= 4.0) {
                    plugin.handleFlag(player, "BlockReach", String.format("%.2f > %.1f", dist, maxReach), null);
                    if (plugin.isRollbackEnabled()) {
                        // The placement is cancelled only when rollback is enabled.
                        e.setCancelled(true);
                    }
                    data.setViolation("BlockReach", 0.5);
                }
            } else {
                data.decayViolation("BlockReach", 0.1);
            }

            // Scaffold rotation check - impossible placement angle
            Vector faceVec = bLoc.toVector().add(new Vector(0.5, 0.5, 0.5))
                .subtract(player.getEyeLocation().toVector()).normalize();
            Vector viewVec = player.getLocation().getDirection();
            double dot = viewVec.dot(faceVec);
            // A dot product below 0.15 means the block centre is more than about 81 degrees from
            // the view direction.
            if (dot < 0.15 && !data.hasViolations()) {
                data.addViolation("Scaffold", 1.8);
                if (data.getViolationLevel("Scaffold") >= 6.0) {
                    plugin.handleFlag(player, "Scaffold", "invalid-rotation (" + String.format("%.2f", dot) + ")", null);
                    // Reset to 5.0, so one more 1.8 hit flags again.
                    data.setViolation("Scaffold", 5.0);
                }
            }
        }
    }

    private void checkSneak(Player player, PlayerData data, double dist2D, PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        // Airborne, laggy (ping above 180), recently hit or recently sneaking players are only
        // decayed.
        if (!player.isSneaking() || data.hasRecentTeleport() || data.getAirTicks() > 0
            || data.hasViolations() || data.getPingEstimate() > 180
            || data.getRecentDistance() > 70 || now - Math.max(data.getLastHitTime(), data.getLastBlockTime()) < 1200
            || now - data.getLastSneakTime() < 5000) {
            data.decayViolation("Sneak", 0.35);
            return;
        }

        double modifier = getMovementSpeed(player) * 0.3;
        float friction = getGroundFriction(event.getFrom());
        double slipperiness = friction * 0.9100000262260437;
        // For a friction of 0.6, slipperiness is 0.546 and its cube is 0.16277, so the factor is
        // about 1.0. Slipperier ground raises it.
        double scaledSpeed = modifier * (0.16277136 / (slipperiness * slipperiness * slipperiness));
        double base = data.getHorizontalSpeed() * slipperiness + scaledSpeed;
        // The ping allowance is capped at 0.06. Ping 100 gives 0.025.
        double maxAllowed = base + 0.095 + Math.min(0.06, data.getPingEstimate() * 0.00025);

        if (dist2D > maxAllowed) {
            double over = dist2D - maxAllowed;
            // Moves under 0.42 only feed SneakSoft and still decay Sneak.
            if (dist2D < 0.42) {
                data.addViolation("SneakSoft", Math.min(0.40, 0.08 + over * 0.8));
                data.decayViolation("Sneak", 0.2);
            } else {
                data.addViolation("Sneak", 0.9 + over * 2.5);
                // Only levels above 12 flag, and the reset to 4.0 keeps repeat offenders close to
                // the threshold.
                if (data.getViolationLevel("Sneak") > 12.0) {
                    plugin.handleFlag(player, "Sneak", String.format("%.3f > %.3f", dist2D, maxAllowed), event);
                    data.setViolation("Sneak", 4.0);
                }
            }
        } else {
            data.decayViolation("Sneak", 0.35);
            data.decayViolation("SneakSoft", 0.25);
        }
    }

    private void checkClickTeleport(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (data.isTeleporting() || data.hasRecentTeleport() || player.isGliding() || player.isInsideVehicle() || player.isSleeping()) return;

        // Comparing squared distance against 16 avoids a square root.
        double distSq = from.distanceSquared(to);
        // More than four blocks in a single move packet
        if (distSq > 16.0) {
            // Example: a 5-block move gives distSq 25, so vl = 2 + 25 / 20 = 3.25, which flags at
            // once. The added part stops growing at distSq 6000.
            double vl = 2.0 + Math.min(distSq / 20.0, 300.0);
            data.addViolation("ClickTP", vl);
            if (data.getViolationLevel("ClickTP") > 2.5) {
                plugin.handleFlag(player, "ClickTP", String.format("%.2f blocks/packet", Math.sqrt(distSq)), event);
                data.setViolation("ClickTP", 1.5);
            }
        } else {
            data.decayViolation("ClickTP", 0.05);
        }
    }

    // ---- vehicle, boat, horse, parkour, ice-speed, anchor, safe-walk and bad-packets checks ----
    /*
     * Each check keeps a named violation level in PlayerData. It adds weight on a suspicious move,
     * decays otherwise, and calls plugin.handleFlag once a threshold is passed. After a flag the level
     * is set to a lower value, so a repeat flag needs fresh hits.
     */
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
             if (uName.contains("BLUE_ICE") || uName.contains("PACKED_ICE")
                     || uName.equals("ICE") || uName.equals("FROSTED_ICE")) {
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

    // ---- blink and anti-disabler checks, block and fluid helpers ----
    // Physics Constants (Minecraft Standard)

    private static final int BLOCK_KEY_SALT = 5;

    private void checkBlink(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "blink")) return;

        MovementContext context = plugin.getMovementContextProvider() != null
                ? plugin.getMovementContextProvider().resolve(player, data) : null;

        if (data.isTeleporting() || data.hasRecentTeleport()) return;
        // With no context provider, this falls back to the player's own exemption flag.
        if (context != null ? context.exempt : data.isMovementExempt()) return;
        // With an API exemption the buffers decay instead of staying frozen, so an exempt stretch
        // wears off earlier suspicion.
        if (NovaACAPI.hasExemption(player, ExemptionType.MOVEMENT)) {
            data.decreaseBuffer("Blink", 0.8);
            data.decreaseBuffer("BlinkPulse", 0.6);
            return;
        }

        List<Long> batch = new ArrayList<>(data.getMoveIntervals());
        batch.removeIf(Objects::isNull);
        if (batch.size() < 5) return;

        long lastDelta = batch.get(batch.size() - 1);
        long now = System.currentTimeMillis();

        long slowSteps = 0, rapidSteps = 0, extremeGaps = 0, totalDelay = 0;
        for (long delta : batch) {
            if (delta > 150) slowSteps++;
            if (delta > 0 && delta < 10) rapidSteps++;
            if (delta > 800) extremeGaps++;
            totalDelay += delta;
        }

        double historicalDistance = 0.0;
        // The sample is at most five steps back, or one less than the history size when the
        // history is shorter. A null result leaves the distance at 0, and then no branch that
        // needs distance can match.
        Location historicalLoc = data.getPastLocation(Math.min(5, data.getLocationHistory().size() - 1));
        if (historicalLoc != null) {
            historicalDistance = historicalLoc.distance(to);
        }

        boolean isSuspicious = false;
        double suspicionValue = 0.0;
        String sig = "unknown";

        boolean stable = data.getPingVariance() < 70.0 && data.getPing() < 320;

        // Branches run from highest to lowest base score and the first match wins. Every branch
        // needs a stable connection, and a gap over 800 ms also counts as a slow step.
        if (extremeGaps >= 1 && rapidSteps > 6 && historicalDistance > 3.5 && stable) {
            isSuspicious = true;
            suspicionValue = 4.5;
            sig = "choke-burst";
        } else if (slowSteps >= 2 && rapidSteps >= 5 && historicalDistance > 2.0 && stable) {
            isSuspicious = true;
            suspicionValue = 3.5;
            sig = "step-burst";
        } else if (slowSteps >= 2 && rapidSteps >= 7 && totalDelay > 600 && historicalDistance > 1.5 && stable) {
            isSuspicious = true;
            suspicionValue = 3.0;
            sig = "ping-spoof-burst";
        } else if (lastDelta > 1200 && from.distance(to) > 1.8 && stable) {
            isSuspicious = true;
            suspicionValue = 2.5;
            sig = "delay-spike";
        }

        if (isSuspicious) {
            double distance = from.distance(to);
            double consistency = Math.max(distance, historicalDistance);
            // The larger of this move's distance and the five-sample distance adds 15 percent. For
            // example, choke-burst with 4.0 blocks gives 4.5 + 0.6 = 5.1, and the Blink step is
            // min(3.0, 5.1 * 0.7 = 3.57) = 3.0.
            suspicionValue += consistency * 0.15;

            // Scoring is skipped within 1500 ms of a setback or while lagging, yet a suspicious
            // move never decays the buffers either, so they hold their level. BlinkPulse goes from
            // 0 to 1.0 on the first suspicious move and to 2.0 on the second, so Blink only starts
            // to grow from the second move in a row.
            if (suspicionValue > 2.5 && now - data.getLastSetbackTime() > 1500 && !data.isLagging()) {
                data.increaseBuffer("BlinkPulse", 1.0);
                if (data.getBuffer("BlinkPulse") > 1.5) {
                    data.increaseBuffer("Blink", Math.min(3.0, suspicionValue * 0.7));
                }

                if (data.getBuffer("Blink") > 7.0) {
                    plugin.handleFlag(player, "Blink",
                            String.format("sig=%s gaps=%d bursts=%d dist=%.1f", sig, slowSteps, rapidSteps, distance), event);
                    // After a flag the buffers drop to 4.0 and 1.0, not to zero. The next
                    // suspicious move passes the pulse gate at once (1.0 + 1.0 > 1.5), and a 3.0
                    // step takes Blink to 7.0, so it flags again on the move after that.
                    data.setBuffer("Blink", 4.0);
                    data.setBuffer("BlinkPulse", 1.0);
                }
            }
        } else {
            data.decreaseBuffer("Blink", 0.6);
            data.decreaseBuffer("BlinkPulse", 0.4);
        }
    }

    private void checkAntiDisabler(Player player, PlayerData data, long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("movement", "antidisabler")) return;
        if (data.isMovementExempt() || data.isLagging()) return;

        List<Long> packets = new ArrayList<>(data.getPacketTimestamps());
        long cutoff = now - 1000;
        long recent = 0;
        for (Long timestamp : packets) {
            if (timestamp != null && timestamp > cutoff) {
                recent++;
            }
        }

        // More than 45 packets in the last second adds 3.0 per move, so three such moves in a row
        // from 0 pass 8.0. The reset to 4.0 lets two more moves flag again.
        if (recent > 45) {
            data.increaseBuffer("AntiDisabler", 3.0);
            if (data.getBuffer("AntiDisabler") > 8.0) {
                plugin.handleFlag(player, "AntiDisabler", String.format("rate=%d/s", recent), event);
                data.setBuffer("AntiDisabler", 4.0);
            }
        } else {
            data.decreaseBuffer("AntiDisabler", 0.5);
        }
    }

    private double getMovementSpeed(Player player) {
        Attribute speedAttribute = getMovementSpeedAttribute();
        if (speedAttribute != null) {
            AttributeInstance attribute = player.getAttribute(speedAttribute);
            if (attribute != null) {
                return attribute.getValue();
            }
        }
        // When no speed attribute is available, 0.1 is used as the speed.
        return 0.1;
    }

    private Attribute getMovementSpeedAttribute() {
        try {
            // Which of the two names exists depends on the server API version. Any failure, not
            // just a missing constant, falls through to the next name and finally to null.
            return Attribute.valueOf("MOVEMENT_SPEED");
        } catch (Throwable ignored) {
            try {
                return Attribute.valueOf("GENERIC_MOVEMENT_SPEED");
            } catch (Throwable ignoredAlso) {
                return null;
            }
        }
    }

    private double getJumpBoostMultiplier(Player player) {
        PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (effect != null) {
            // Amplifier 0 (level I) gives 0.1, and amplifier 1 gives 0.2.
            return (effect.getAmplifier() + 1) * 0.1;
        }
        return 0.0;
    }

    private boolean isElytraExempt(Player player, PlayerData data) {
        if (player.isGliding()) return true;
        long now = System.currentTimeMillis();
        if (now - data.getLastGlideTime() < ELYTRA_GRACE_MS) return true;
        if (GlideTracker.getInstance().hasGlideGrace(player, data)) return true;
        // A recent boost or equip only exempts while the chestplate slot still holds an item whose
        // type name contains ELYTRA.
        if (now - data.getLastElytraBoostTime() < 6000 || now - data.getLastElytraEquipTime() < 6000) {
            ItemStack chest = player.getInventory().getChestplate();
            if (chest != null && chest.getType().name().contains("ELYTRA")) {
                return true;
            }
        }
        return false;
    }

    private double calculateUncertainty(Player player, PlayerData data, Location from, Location to, boolean onGround, boolean isInFluid) {
        double uncertainty = 0.0;
        // Ping above 80 ms adds 0.00018 per ms, reaching the 0.045 cap at 330 ms. For example,
        // ping 180 adds (180 - 80) * 0.00018 = 0.018.
        uncertainty += Math.min(0.045, Math.max(0, data.getPing() - 80) * 0.00018);
        // Variance adds 0.00045 per unit, capped at 0.055 once variance is about 122.
        uncertainty += Math.min(0.055, data.getPingVariance() * 0.00045);

        if (data.isLagging()) uncertainty += 0.055;
        if (data.isMovementExempt()) uncertainty += 0.08;
        if (data.hasRecentTeleport()) uncertainty += 0.06;
        if (data.isTeleporting()) uncertainty += 0.08;
        if (player.isInsideVehicle() || player.getVehicle() != null) uncertainty += 0.09;
        if (player.isGliding()) uncertainty += 0.12;
        if (onGround || isInFluid) uncertainty += 0.04;
        if (isNearBouncyBlock(to) || isNearBouncyBlock(from)) uncertainty += 0.035;
        if (isNearClimbable(to) || isNearClimbable(from)) uncertainty += 0.08;
        if (isInCobweb(to) || isInCobweb(from)) uncertainty += 0.05;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            uncertainty += 0.04;
        }

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 18.8) {
            // For example, at 18.5 TPS this adds (20 - 18.5) * 0.02 = 0.03. The 0.08 cap is
            // reached at 16 TPS.
            uncertainty += Math.min(0.08, (20.0 - plugin.getTpsMonitor().getTPS()) * 0.02);
        }

        // The buffer keeps the uncapped sum, while callers get a value capped at 0.22.
        data.setBuffer("MovementUncertainty", uncertainty);
        return Math.min(0.22, uncertainty);
    }

    public boolean isSolidBlock(Location loc) {
        if (loc == null) return false;
        return BlockMaterialCache.getInstance().getMaterial(loc).isSolid();
    }

    public boolean isInWaterFoliage(Location loc) {
        if (loc == null) return false;
        Material m = BlockMaterialCache.getInstance().getMaterial(loc);
        return BlockClassifier.isLiquid(m) || 
               m == Material.SEAGRASS || m == Material.TALL_SEAGRASS || 
               m == Material.KELP || m == Material.BUBBLE_COLUMN;
    }

    private boolean isInWaterColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();

        // Check the block at the location and the one below it
        Material headBlock = access.getMaterialAt(world, bx, by, bz);
        if (BlockClassifier.isLiquid(headBlock) || headBlock == Material.BUBBLE_COLUMN) return true;

        Material feetBlock = access.getMaterialAt(world, bx, by - 1, bz);
        return BlockClassifier.isLiquid(feetBlock) || feetBlock == Material.BUBBLE_COLUMN;
    }

    private double getFluidSurfaceOffset(Location loc) {
        if (loc == null || loc.getWorld() == null) return 0.0;
        double maxLift = 0.0;
        double py = loc.getY();
        
        // Offsets -0.3, 0.0 and 0.3 give a 3x3 sample; the next step of 0.6 ends the loop.
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location check = loc.clone().add(ox, 0, oz);
                Material m = BlockMaterialCache.getInstance().getMaterial(check);
                if (isInWaterFoliage(check) || m == Material.WATER || m == Material.LAVA || m.name().contains("WATER") || m.name().contains("LAVA")) {
                    double headY = Math.floor(check.getY()) + 1.0;
                    // Lift is the distance from the feet up to the top of the fluid block. For
                    // example, feet at 63.4 in block 63 give 0.6.
                    double lift = headY - py;
                    if (lift > 0 && lift > maxLift) maxLift = lift;
                }
            }
        }
        
        if (maxLift <= 0) {
            Location bottomCheck = loc.clone().add(0, -0.05, 0);
            if (isInWaterFoliage(bottomCheck)) {
                double headY = Math.floor(bottomCheck.getY()) + 1.0;
                // The fallback covers feet sitting exactly on a block boundary, where the lift
                // works out to 0. It then reports at least 0.01 so callers still see a nonzero
                // lift.
                maxLift = (headY - py) > 0 ? (headY - py) : 0.01;
            }
        }
        return maxLift;
    }

    private boolean isNearCollidable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (SupportUtil.hasSupportBelow(loc)) return true;
        if (hasSolidBelow(loc)) return true;
        if (SupportUtil.isSoftBlockAt(loc) || SupportUtil.isSoftBlockAt(loc.clone().add(0, -0.05, 0))) return true;

        // Together with the centre checked above, this probes 24 points around the feet. The ±0.55
        // offsets reach past the player's half-width.
        double[] offsets = { -0.55, -0.3, 0.0, 0.3, 0.55 };
        for (double x : offsets) {
            for (double z : offsets) {
                if (x == 0 && z == 0) continue;
                Location check = loc.clone().add(x, 0, z);
                if (SupportUtil.hasSupportBelow(check)) return true;
                if (hasSolidBelow(check)) return true;
            }
        }

        return false;
    }

    private boolean isInLava(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material m = BlockMaterialCache.getInstance().getMaterial(loc);
        if (m == Material.LAVA) return true;
        // Lava 0.2 below the feet also counts, so a player standing on the lava surface is caught.
        Material under = BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0, -0.2, 0));
        return under == Material.LAVA;
    }

    private boolean hasBubbleColumnAbove(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // This scans from one block below to two above in a 3x3 column, 36 probes in all.
        for (int by = -1; by <= 2; by++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Location check = loc.clone().add(x, by, z);
                    if (BlockMaterialCache.getInstance().getMaterial(check) == Material.BUBBLE_COLUMN) return true;
                }
            }
        }
        return false;
    }

    private boolean isNearWaterBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location check = loc.clone().add(ox, 0, oz);
                if (isWaterOrBubble(check)) return true;
                if (isWaterOrBubble(check.clone().add(0, 0.5, 0))) return true;
            }
        }
        return false;
    }

    private boolean isWaterOrBubble(Location loc) {
        Material m = BlockMaterialCache.getInstance().getMaterial(loc);
        if (m == Material.BUBBLE_COLUMN) return true;
        // Source water (level 0) is not counted. Only flowing water and bubble columns count, and
        // a failed block-data read counts as neither.
        if (m != Material.WATER) return false;
        try {
            BlockData bd = loc.getBlock().getBlockData();
            if (bd instanceof Levelled lvl) return lvl.getLevel() > 0;
        } catch (RuntimeException ignored) {}
        return false;
    }

    public boolean isInWaterSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material m = BlockMaterialCache.getInstance().getMaterial(loc);
        if (m != Material.WATER) return false;
        boolean flowingWater = false;
        try {
            BlockData bd = loc.getBlock().getBlockData();
            if (bd instanceof Levelled lvl) flowingWater = lvl.getLevel() > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
        Material below = BlockMaterialCache.getInstance().getMaterial(loc.clone().add(0, -1, 0));
        boolean solidBelow = below.isSolid() && below != Material.WATER && !below.name().contains("WATER");
        // The result is true only for flowing water standing on a solid block that is not water. A
        // failed block-data read gives false.
        return flowingWater && solidBelow;
    }

    public boolean hasSupportBelow(Location loc, double depth) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int startY = loc.getBlockY();
        // For example, y = 64.3 with depth 2.5 gives minY = floor(61.8) = 61, so blocks 64 down to
        // 61 are scanned.
        int minY = (int) Math.floor(loc.getY() - depth);
        for (int y = startY; y >= minY; y--) {
            Material type = access.getMaterialAt(world, x, y, z);
            // The first liquid or bubble column reached returns true. A solid block other than a
            // barrier ends the scan with false, and barriers are passed through.
            if (BlockClassifier.isLiquid(type) || type == Material.BUBBLE_COLUMN) return true;
            if (type.isSolid() && type != Material.BARRIER) return false;
        }
        return false;
    }

    public boolean isOnGround(PlayerData data, Location loc, Location from) {
        if (loc == null) return false;
        Location source = from != null ? from : loc;
        if (isInWaterFoliage(loc)) return true;
        if (isInWaterFoliage(source)) return true;
        if (isCollidingWithSolid(loc)) return true;
        if (isCollidingWithSolid(source)) return true;

        World world = loc.getWorld();
        if (world == null) return false;
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int y = loc.getBlockY();

        Material headType = access.getMaterialAt(world, x, y, z);
        if (BlockClassifier.isLiquid(headType)) return true;
        Material footType = access.getMaterialAt(world, x, y - 1, z);
        if (BlockClassifier.isLiquid(footType)) return true;

        // The block under the starting location is also tested, so a move that leaves a liquid
        // still counts.
        Material underType = access.getMaterialAt(world, source.getBlockX(), source.getBlockY() - 1, source.getBlockZ());
        if (BlockClassifier.isLiquid(underType)) return true;

        return hasSupportBelow(loc, 2.5) || hasSupportBelow(source, 2.5);
    }

    public boolean isCollidingWithSolid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry entry = solidCache.get(key);
        if (entry != null && now - entry.timestamp() <= CACHE_TTL_MS) {
            return entry.value();
        }

        World world = loc.getWorld();
        double px = loc.getX();
        // The box is centred 0.5 above the feet with half-height 1.2, so it spans from 0.7 below
        // to 1.7 above the feet. The half-width of 0.45 means x = 10.1 probes block columns 9 and
        // 10.
        double py = loc.getY() + 0.5;
        double pz = loc.getZ();
        double w = 0.45;
        double h = 1.2;

        int minX = (int) Math.floor(px - w);
        int maxX = (int) Math.floor(px + w);
        int minY = (int) Math.floor(py - h);
        int maxY = (int) Math.floor(py + h);
        int minZ = (int) Math.floor(pz - w);
        int maxZ = (int) Math.floor(pz + w);

        BlockMaterialCache access = BlockMaterialCache.getInstance();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material m = access.getMaterialAt(world, x, y, z);
                    // Only liquids and bubble columns count as hits here, and both outcomes are
                    // cached for 250 ms under the location key.
                    if (BlockClassifier.isLiquid(m) || m == Material.BUBBLE_COLUMN) {
                        cacheResult(solidCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(solidCache, key, false, now);
        return false;
    }

    private boolean hasBoatSupport(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            // BoundingBox.of takes half-extents, so this box runs from the feet to 1.8 above, and
            // 0.76 wide.
            BoundingBox playerBox = BoundingBox.of(loc.toVector().add(new Vector(0.0, 0.9, 0.0)), 0.38, 0.9, 0.38);
            BoundingBox searchBox = playerBox.clone().expand(0.18, 0.95, 0.18);
            for (Entity entity : player.getNearbyEntities(1.4, 1.2, 1.4)) {
                if (!isBoat(entity)) continue;
                BoundingBox boatBox = entity.getBoundingBox();
                boolean intersects = searchBox.overlaps(boatBox);
                // The boat's top has to sit around the player's feet
                boolean topNearFeet = boatBox.getMaxY() <= loc.getY() + 0.35 && boatBox.getMaxY() >= loc.getY() - 1.15;
                if (intersects && topNearFeet) return true;
            }
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect boat support: " + e.getMessage());
        }
        return false;
    }

    private boolean hasEntitySupport(Player player, Location loc) {
        if (player == null || loc == null || loc.getWorld() == null) return false;
        try {
            // The support box spans from 0.3 below the feet to 1.2 above them.
            BoundingBox playerSupport = BoundingBox.of(loc.toVector().add(new Vector(0.0, 0.45, 0.0)), 0.62, 0.75, 0.62);
            for (Entity entity : player.getNearbyEntities(1.8, 1.4, 1.8)) {
                // Only boats are accepted as supporting entities.
                if (!isBoat(entity)) continue;
                BoundingBox entityBox = entity.getBoundingBox().expand(0.24, 0.08, 0.24);
                boolean intersects = playerSupport.overlaps(entityBox);
                boolean verticalSupport = entityBox.getMaxY() >= loc.getY() - 1.25 && entityBox.getMinY() <= loc.getY() + 0.65;
                if (intersects && verticalSupport) return true;
            }
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect entity support: " + e.getMessage());
        }
        return false;
    }

    private boolean isBoat(Entity entity) {
        if (entity == null) return false;
        // This matches by type name, so every entity type whose name contains BOAT counts.
        return entity.getType().name().contains("BOAT");
    }

    private boolean hasGroundContact(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            if (isInWaterFoliage(loc) || isInWaterFoliage(loc.clone().add(0, -0.35, 0)) || isInWaterFoliage(loc.clone().add(0, -0.55, 0))) return false;
            if (hasSolidBelow(loc) || isNearSolid(loc.clone().add(0, -0.18, 0)) || isNearSolid(loc.clone().add(0, -0.45, 0))) return false;
        } catch (RuntimeException e) {
            plugin.getLogger().fine("Unable to inspect ground support: " + e.getMessage());
        }
        return true;
    }

    private boolean isOnIce2(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            for (int i = 0; i <= 1; i++) {
                // This samples the feet and half a block below.
                Location sub = loc.clone().subtract(0, i * 0.5, 0);
                Material type = sub.getBlock().getType();
                String typeName = type.name();
                if (typeName.contains("BLUE_ICE") || typeName.contains("PACKED_ICE") || typeName.contains("ICE")) return true;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    private boolean isNearBouncyBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        try {
            for (int i = 0; i <= 2; i++) {
                // This samples the feet, 0.5 below and 1.0 below.
                Location sub = loc.clone().subtract(0, i * 0.5, 0);
                Material type = sub.getBlock().getType();
                String typeName = type.name();
                if (typeName.contains("SLIME")
                        || typeName.contains("HONEY")
                        || typeName.contains("COBWEB")
                        || typeName.contains("POWDER_SNOW")
                        || typeName.contains("SCAFFOLD")) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    // ---- cached block lookups and ground-support helpers ----
    /*
     * Listener for movement checks, with cached block lookups and ground-support helpers.
     */
    // ── Physics ────────────────────────────────────────────────

    // ── Adaptive windows ───────────────────────────────────────

    // ── Elytra grace ───────────────────────────────────────────

    /**
     * Each map caches one boolean per block key from locationKey. An entry counts only for
     * CACHE_TTL_MS after it was stored.
     */
    private final ConcurrentHashMap<Long, CacheEntry> climbableCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CacheEntry> cobwebCache = new ConcurrentHashMap<>();
    /**
     * Holds isNearSpecialBlock results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> specialBlockCache = new ConcurrentHashMap<>();
    /**
     * Holds hasAdjacentSolid results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> adjacentSolidCache = new ConcurrentHashMap<>();
    /**
     * Holds isNearLiquid results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> nearLiquidCache = new ConcurrentHashMap<>();
    /**
     * Holds isNearSpecialSurface results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> specialSurfaceCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CacheEntry> iceCache = new ConcurrentHashMap<>();
    /**
     * Holds isOnPackedIce results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> packedIceCache = new ConcurrentHashMap<>();
    /**
     * Holds isOnSlime results.
     */
    private final ConcurrentHashMap<Long, CacheEntry> slimeCache = new ConcurrentHashMap<>();

    /**
     * The check is inclusive, so an entry 250 ms old (five ticks at 20 ticks per second) is still
     * used.
     */
    private static final long CACHE_TTL_MS = 250;
    private static final int PATTERN_MIN_SAMPLES = 8;
    private static final double BASE_SPEED_LIMIT = 0.31;
    private static final double LOW_SPEED_LIMIT = 0.25;
    private static final double JUMP_SPEED_LIMIT = 0.405;
    private static final int MIN_VIOLATION_TICKS = 5;

    // A descending sprint that is blocked while ground is still close below either end of the move.
    private boolean isSprintStuck(Player player, Location from, Location to, Vector vec) {
        if (player == null || from == null || to == null || vec == null) return false;
        if (!player.isSprinting() || player.isSneaking() || player.isInsideVehicle()
                || player.isGliding() || player.isSwimming()) return false;

        double horiz = Math.sqrt(vec.getX() * vec.getX() + vec.getZ() * vec.getZ());
        // Requires a horizontal speed of at least 0.16 and a drop faster than 0.025 per move. The
        // vec (0.2, -0.1, 0.1) gives about 0.224 and passes.
        if (horiz < 0.16 || vec.getY() >= -0.025) return false;
        if (isInWaterFoliage(to) || isCollidingWithSolid(to)) return false;
        if (isClimbable(to)) return false;

        // Ground may be up to 1.25 below either end, or a solid surface may be within 0.6 of a
        // point 0.45 below either end.
        return hasGroundBelow(to, 1.25) || hasGroundBelow(from, 1.25)
                || hasSolidBelow(to.clone().add(0, -0.45, 0))
                || hasSolidBelow(from.clone().add(0, -0.45, 0));
    }

    // Motion that matches climbing next to a ladder or vine: rising up to about 0.12 a tick, or
    // sliding down no faster than 0.15.
    private boolean hasClimbParity(Player player, Location from, Location to, Vector vec) {
        if (player == null || from == null || to == null || vec == null) return false;
        if (player.isGliding() || player.isInsideVehicle()) return false;
        if (!isNearClimbable(from) && !isNearClimbable(to)) return false;
        return vec.getY() <= 0.1176 + 0.01 && vec.getY() >= -0.15 - 0.01;
    }

    private boolean isNearGroundStable(Player player, PlayerData data, double dx, double dz) {
        long now = System.currentTimeMillis();
        long recentAttack = Math.max(data.getLastAttackTime(), data.getLastDamageTime());
        long lastGlide = data.getLastGlideTime();
        boolean recentGlide = lastGlide > 0 && (now - lastGlide) < 1600L;
        boolean recentCombat = recentAttack > 0 && (now - recentAttack) < 1200L;

        // Settled for 30+ ground ticks, with no glide within 1600 ms, no combat within 1200 ms and
        // no recent teleport, means no allowance. Because of this return, the settled branch below
        // is reached only with recent combat: its other conditions already lead here.
        if (!recentGlide && !recentCombat && !data.hasRecentTeleport() && data.getGroundTicks() >= 30) {
            return false;
        }

        if (player.isInsideVehicle() || player.isGliding() || player.isFlying() || player.isSwimming()) {
            return false;
        }

        boolean stableSettledGround = !recentGlide && !data.hasRecentTeleport() && data.getGroundTicks() >= 40;
        int maxSamples = stableSettledGround ? 24 : 36;
        // Needs between 2 and maxSamples horizontal samples inclusive, which is 24 when settled
        // and 36 otherwise.
        if (data.getHorizontalSampleCount() < 2 || data.getHorizontalSampleCount() > maxSamples) return false;

        if (stableSettledGround) {
            // Settled ground allows dx only from -0.32 to 0.08 and dz below 0.82. The return below
            // widens this to -0.55..0.85 and 1.15.
            return !(dx > 0.08) && !(dx < -0.32) && dz < 0.82;
        }

        return !(dx > 0.85) && !(dx < -0.55) && dz < 1.15;
    }

    private boolean hasGroundBelow(Location loc, double maxDistance) {
        // For maxDistance 1.25 this probes 0.12, 0.37, 0.62, 0.87 and 1.12 below. Each probe also
        // accepts any blocking solid in a box around it.
        for (double dist = 0.12; dist <= maxDistance; dist += 0.25) {
            Location check = loc.clone().add(0, -dist, 0);
            if (hasSolidBelow(check) || isNearSolid(check)) return true;
        }
        return false;
    }

    private boolean hasSupportBelow(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Eight probes from 0.25 to 1.30 below, each allowing only a 0.08 gap above the surface.
        for (double dist = 0.25; dist <= 1.35; dist += 0.15) {
            if (isOnSolidSurface(loc.clone().subtract(0, dist, 0), 0.08)) return true;
        }
        return false;
    }

    public boolean isClimbable(Location loc) {
        if (loc == null) return false;
        Material mat = BlockMaterialCache.getInstance().getMaterial(loc);
        String name = mat.name();
        // This is a substring match, so every material whose name contains one of these words
        // counts.
        return name.contains("LADDER") || name.contains("VINE") || name.contains("SCAFFOLD")
                || name.contains("WEEPING") || name.contains("TWISTING");
    }

    private boolean isNearClimbable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = climbableCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        // Scans 3 by 3 columns 0.45 apart, from 0.2 below the feet upward in 0.4 steps. Both a hit
        // and a miss are cached for the location's block.
        for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
            for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.4) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) {
                        cacheResult(climbableCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(climbableCache, key, false, now);
        return false;
    }

    private boolean hasClimbableNearby(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Wider and uncached: five offsets per horizontal axis from -1.1 to 1.1, and heights from
        // -0.2 in 0.5 steps.
        for (double dx = -1.1; dx <= 1.1; dx += 0.55) {
            for (double dz = -1.1; dz <= 1.1; dz += 0.55) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.5) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isOnSolidGround(Player player) {
        // Needs the client-reported on-ground flag and also either support found below or a soft
        // block at the feet.
        if (!player.isOnGround()) return false;
        Location loc = player.getLocation();
        return SupportUtil.hasSupportBelow(loc) || SupportUtil.isSoftBlockAt(loc);
    }

    private boolean isInFluid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        return BlockClassifier.intersectsCobweb(loc);
    }

    private boolean isInCobweb(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = cobwebCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        for (double dx = -0.7; dx <= 1.05; dx += 0.35) {
            for (double dz = -0.7; dz <= 1.05; dz += 0.35) {
                for (double dy = -0.35; dy <= 1.8; dy += 0.35) {
                    // Offsets are floored and then added to the block coordinates, so -0.7 and
                    // -0.35 both read the block at offset -1. Several blocks are read more than
                    // once.
                    int bx = loc.getBlockX() + (int) Math.floor(dx);
                    int by = loc.getBlockY() + (int) Math.floor(dy);
                    int bz = loc.getBlockZ() + (int) Math.floor(dz);
                    Material material = BlockMaterialCache.getInstance().getMaterialAt(
                            loc.getWorld(), bx, by, bz);
                    if (material == Material.COBWEB) {
                        cacheResult(cobwebCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(cobwebCache, key, false, now);
        return false;
    }

    public boolean isNearSolid(Location loc) {
        return hasSolidInBox(loc, 0.3);
    }

    public boolean isStandingInBox(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Being within 0.12 of a surface is checked first. Failing that, any blocking solid in a
        // thin box 0.08 below the feet counts.
        if (isOnSolidSurface(loc, 0.12)) return true;

        Location probe = loc.clone().add(0, -0.08, 0);
        // Because of the half-extents, the box is 0.56 wide and 0.2 tall. A probe at (10.5, 63.92,
        // 10.5) spans X 10.22 to 10.78 and Y 63.82 to 64.02, so it reads the blocks at y 63 and 64
        // in column 10, 10.
        BoundingBox box = BoundingBox.of(probe.toVector(), 0.28, 0.1, 0.28);

        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = (int) Math.floor(box.getMinY());
        int maxY = (int) Math.floor(box.getMaxY());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        return containsSolidInBounds(probe, minX, maxX, minY, maxY, minZ, maxZ);
    }

    public boolean hasAdjacentSolid(Location loc) {
        // loc must not be null; only its world is checked.
        World world = loc.getWorld();
        if (world == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = adjacentSolidCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        BlockMaterialCache access = BlockMaterialCache.getInstance();
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        for (int yy = by - 1; yy <= by + 1; yy++) {
            // The layer below counts only gate-like blocks, while the feet and head layers need a
            // solid block. The centre column is skipped on every layer.
            boolean requireSolid = yy >= by;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Material material = access.getMaterialAt(world, bx + dx, yy, bz + dz);
                    boolean accepted = requireSolid
                            ? BlockClassifier.isSolidBlock(material)
                            : BlockClassifier.isGateLike(material);
                    if (accepted) {
                        cacheResult(adjacentSolidCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(adjacentSolidCache, key, false, now);
        return false;
    }

    private boolean isNearSpecialBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = specialBlockCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        World world = loc.getWorld();
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        boolean result = false;
        // Scans the ring of eight neighbours at the feet layer and the two layers above, skipping
        // the centre column and stopping at the first match.
        for (int dx = -1; dx <= 1 && !result; dx++) {
            for (int dy = 0; dy <= 2 && !result; dy++) {
                for (int dz = -1; dz <= 1 && !result; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Material mat = access.getMaterialAt(world, bx + dx, by + dy, bz + dz);
                    if (BlockClassifier.isSpecialMovement(mat) || BedrockDetector.isSpecialBlock(mat)) {
                        result = true;
                    }
                }
            }
        }
        cacheResult(specialBlockCache, key, result, now);
        return result;
    }

    private boolean isOnIce(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = iceCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        boolean result = hasAnyMaterialNearby(loc, Material.ICE, Material.FROSTED_ICE, Material.BLUE_ICE);
        cacheResult(iceCache, key, result, now);
        return result;
    }

    private boolean isOnPackedIce(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = packedIceCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        boolean result = hasAnyMaterialNearby(loc, Material.PACKED_ICE);
        cacheResult(packedIceCache, key, result, now);
        return result;
    }

    private boolean isOnSlime(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = slimeCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) {
            return cached.getResult();
        }

        boolean result = hasAnyMaterialNearby(loc, Material.SLIME_BLOCK);
        cacheResult(slimeCache, key, result, now);
        return result;
    }

    private boolean isNearLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = nearLiquidCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        BlockMaterialCache access = BlockMaterialCache.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (BlockClassifier.isSlab(material)) {
                        cacheResult(nearLiquidCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(nearLiquidCache, key, false, now);
        return false;
    }

    private boolean isNearSpecialSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        long now = System.currentTimeMillis();
        long key = locationKey(loc);
        CacheEntry cached = specialSurfaceCache.get(key);
        if (cached != null && now - cached.getTimestamp() <= CACHE_TTL_MS) return cached.getResult();

        BlockMaterialCache access = BlockMaterialCache.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    if (BlockClassifier.isStair(material)) {
                        cacheResult(specialSurfaceCache, key, true, now);
                        return true;
                    }
                }
            }
        }
        cacheResult(specialSurfaceCache, key, false, now);
        return false;
    }

    private boolean hasAnyMaterialNearby(Location loc, Material... matsToFind) {
        if (loc == null || loc.getWorld() == null) return false;
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            // Covers the 3 by 3 area at the feet block and the layer above it, not the layer
            // below. An empty matsToFind gives false.
            for (int dy = 0; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material material = access.getMaterialAt(world,
                            loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz);
                    for (Material materialToFind : matsToFind) {
                        if (material == materialToFind) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private long locationKey(Location loc) {
        World world = loc.getWorld();
        if (world == null) return 0L;
        UUID uid = world.getUID();
        long uidHash = uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
        // Packs the world and block coordinates into one long, and long arithmetic wraps on
        // overflow. Block (1, 2, 3) adds 73856093 + 38699326 + 250478373 = 363033792 to the world
        // term. Every position inside one block shares a key, so cached results apply per block. A
        // location without a world maps to 0.
        return (uidHash * 31L)
                + loc.getBlockX() * 73856093L
                + loc.getBlockY() * 19349663L
                + loc.getBlockZ() * 83492791L;
    }

    private void cacheResult(ConcurrentHashMap<Long, CacheEntry> cache, long key,
                             boolean result, long timestamp) {
        // Once a map holds MAX_HISTORY (2048) keys, nothing more is added and nothing is removed.
        // After that, lookups for uncached or expired blocks are recomputed on every call.
        if (cache.size() >= MAX_HISTORY) return;
        cache.put(key, new CacheEntry(result, timestamp));
    }

    private boolean hasSolidInBox(Location loc, double radius) {
        // BoundingBox.of takes half-extents, so this spans radius each way horizontally and from
        // 0.9 below to 0.9 above loc.
        BoundingBox box = BoundingBox.of(loc.toVector(), radius, 0.9, radius);
        return containsSolidInBounds(loc,
                (int) Math.floor(box.getMinX()), (int) Math.floor(box.getMaxX()),
                (int) Math.floor(box.getMinY()), (int) Math.floor(box.getMaxY()),
                (int) Math.floor(box.getMinZ()), (int) Math.floor(box.getMaxZ()));
    }

    private boolean containsSolidInBounds(Location loc, int minX, int maxX,
                                          int minY, int maxY, int minZ, int maxZ) {
        BlockMaterialCache access = BlockMaterialCache.getInstance();
        World world = loc.getWorld();
        if (world == null) return false;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material material = access.getMaterialAt(world, x, y, z);
                    if (BlockClassifier.isBlockingSolid(material)) return true;
                }
            }
        }
        return false;
    }

    public float getGroundFriction(Location loc) {
        World world = loc.getWorld();
        // Reads only the block directly under loc's block. A missing world or any other block
        // gives the default 0.6.
        if (world == null) return 0.6F;

        Material below = BlockMaterialCache.getInstance().getMaterialAt(
                world, loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());

        if (below == Material.BLUE_ICE) return 0.989F;
        if (below == Material.PACKED_ICE || below == Material.ICE || below == Material.FROSTED_ICE) return 0.98F;
        if (below == Material.SLIME_BLOCK || below == Material.HONEY_BLOCK) return 0.8F;
        return 0.6F;
    }

    public Location findGroundLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        Location checkLoc = loc.clone();
        int minY = loc.getWorld().getMinHeight();

        // Scans at most 64 blocks down, starting one below loc's block, so loc's own block is
        // never taken as the floor.
        for (int i = 0; i < 64; i++) {
            checkLoc = checkLoc.clone().subtract(0, 1, 0);
            if (checkLoc.getBlockY() < minY) return null;

            Material mat = BlockMaterialCache.getInstance().getMaterial(checkLoc);
            Material matAbove = BlockMaterialCache.getInstance().getMaterial(checkLoc.clone().add(0, 1, 0));
            Material matAbove2 = BlockMaterialCache.getInstance().getMaterial(checkLoc.clone().add(0, 2, 0));

            // Needs a solid block with two non-solid blocks over it, which gives room for a player
            // two blocks tall.
            if (mat.isSolid() && !matAbove.isSolid() && !matAbove2.isSolid()) {
                // The result keeps loc's X, Z and fractional Y, plus its yaw and pitch. From Y
                // 70.4 with a floor block at 64 it returns Y 65.4.
                Location safeLoc = checkLoc.clone().add(0, 1, 0);
                safeLoc.setYaw(loc.getYaw());
                safeLoc.setPitch(loc.getPitch());
                return safeLoc;
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════
    //  HITBOX AND MOVEMENT HELPERS
    // ═══════════════════════════════════════════════════════════

    private boolean isCollidingWithBox(PlayerData data, Location to) {
        if (to == null || data == null) return false;
        WorldBlockAccess snap = data.getWorldSnapshot();
        if (snap == null) return false;

        double x = to.getX();
        double y = to.getY();
        double z = to.getZ();

        // Support at the feet or 0.28 lower, each with 0.15 tolerance, counts as touching. No
        // snapshot gives false.
        if (SupportUtil.hasSupportAtHeight(snap, x, y, z, 0.15)) return true;
        return SupportUtil.hasSupportAtHeight(snap, x, y - 0.28, z, 0.15);
    }

    private int countLowVelocitySamples(PlayerData data, double threshold, int windowSize) {
        int count = 0;
        List<Vector> vel = data.getVelocityRecords();
        // Reads only the first min(windowSize, size) records, so a window of zero or less counts
        // nothing.
        for (int i = 0; i < Math.min(windowSize, vel.size()); i++) {
            if (Math.abs(vel.get(i).getY()) <= threshold) count++;
        }
        return count;
    }

    public boolean hasSolidBelow(Location loc) {
        return isOnSolidSurface(loc, 0.6);
    }

    public boolean isOnSolidSurface(Location loc, double maxDistance) {
        if (loc == null) return false;

        // Probes the centre and the points 0.3 out on X and Z, 0.10 below the feet. Barriers and
        // structure voids are skipped even though they report solid.
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location below = loc.clone().add(ox, -0.10, oz);
                Material mat = BlockMaterialCache.getInstance().getMaterial(below);

                if (!mat.isSolid() || mat == Material.BARRIER
                        || mat.name().equals("STRUCTURE_VOID")) continue;

                // Block#getBoundingBox reads live world state, which Bukkit allows only on the
                // main thread. Other threads treat the block as a full cube whose top is floor(y)
                // + 1.
                if (Bukkit.isPrimaryThread()) {
                    Block block = below.getBlock();
                    if (isAboveBlockSurface(block, loc.getY(), maxDistance)) {
                        return true;
                    }
                } else {
                    double surfaceY = Math.floor(below.getY()) + 1.0;
                    // Accepts feet from 0.10 below the top up to just under maxDistance above it.
                    // With a block at y 63 and maxDistance 0.6, Y from 63.9 up to below 64.6
                    // passes.
                    if ((loc.getY() - surfaceY) < maxDistance && loc.getY() >= surfaceY - 0.10) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isAboveBlockSurface(Block block, double entityY, double maxDistance) {
        BoundingBox box = block.getBoundingBox();
        // A box under 0.01 tall is treated as no surface, so blocks reporting an empty box never
        // count.
        if (box.getHeight() < 0.01) return false;
        double surfaceY = box.getMaxY();
        return (entityY - surfaceY) < maxDistance && entityY >= surfaceY - 0.10;
    }

    // ---- velocity and rolling-speed checks, player cleanup ----
    /*
     * Movement data tracking listener.
     */
    // ===== Physics constants =====

    // Time windows

    // Per-player state maps
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> lastMoveTimes = new ConcurrentHashMap<>();

    private void checkVelocity(Player player, PlayerData data, Vector recentKb, PlayerMoveEvent event) {
        // Prefer the client-reported velocity while it is fresh and sane
        long kbAge = data.getLastVelocityTime();
        // The velocity timestamp must be set (above zero) and no older than 150 ms. Otherwise the
        // knockback vector passed in is kept.
        if (kbAge > 0 && System.currentTimeMillis() - kbAge <= 150L) {
            Vector cv = data.getClientVelocity();
            // Only finite vectors shorter than 10 blocks per tick (squared length under 100) may
            // replace the passed-in knockback.
            if (Double.isFinite(cv.getX()) && Double.isFinite(cv.getY()) && Double.isFinite(cv.getZ())
                    && cv.lengthSquared() < 100.0) {
                // Every later hDist, vDist and direction test reads this vector, so this swap
                // decides what "actual movement" means for the whole check.
                recentKb = cv;
            }
        }

        // ===== NO-OP SAFETY GUARDS =====
        MovementContext ctx = plugin.getMovementContextProvider() != null
                ? plugin.getMovementContextProvider().resolve(player, data) : null;
        // Blocking is tested before the exemption manager runs. A blocking player only decays the
        // violation level and is never evaluated further.
        if (player.isBlocking() || data.isBlockPending()) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }

        ExemptionResult exemption = exemptionManager.evaluateExemption(player, data, event.getFrom(), event.getTo());
        if (exemption.isExempt()) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }
        // Players more than 10 ticks off the ground are not judged. The violation level only
        // decays.
        if (data.getTicksSinceGround() > 10) {
            data.reduceViolation("Velocity", 0.05);
            return;
        }

        boolean recentlyHit = data.isInCombat() || System.currentTimeMillis() - data.getLastCombatTime() < 5000L
                || data.getTickCount() - data.getLastTickSample() < 25;
        if (recentlyHit) {
            data.reduceViolation("Velocity", 0.15);
            return;
        }
        int velocityTicks = data.getVelocityTicks();
        // Only velocity ticks 1 to 6 are judged. Outside that window the tracking is reset, so the
        // next knockback starts fresh.
        if (velocityTicks <= 0 || velocityTicks > 6) {
            data.reduceViolation("Velocity", 0.08);
            data.resetVelocityTracking();
            return;
        }

        // The (double) cast of 0.91f carries float rounding, about 0.9100000262. With ground
        // friction 0.6 the result is about 0.546.
        double moveFriction = getGroundFriction(event.getFrom()) * (double) 0.91f;

        // Find best matching movement record for lookahead comparison
        MovementTrack bestRecord = findBestVelocityRecord(data);
        // With no matching record, the pending movement stands in as the expected vector.
        Vector expected = bestRecord != null ? bestRecord.start : data.getPendingMovement();
        if (expected == null)
            return;
        // Without a matching record, the first two velocity ticks are not judged.
        if (bestRecord == null && velocityTicks <= 2) {
            data.reduceViolation("Velocity", 0.08);
            return;
        }

        // Multi-sample analysis for lag spike immunity
        int validCount = countValidVelocityRecords(data);
        // Two or more valid records widen the tolerance. They also switch off the fast-fail,
        // vertical and directional checks below, which all require !useAveraging.
        boolean useAveraging = validCount >= 2;

        PredictedMove estimatedRef = VelocityEstimator.predictMovement(
                bestRecord, expected, velocityTicks, moveFriction,
                data.isOnSpecialBlock() || isNearSpecialBlock(event.getTo()),
                isNearSolid(event.getTo().clone().add(0.0, 1.9, 0.0)));
        if (estimatedRef == null)
            return;
        double expectedHorizRef = estimatedRef.getHorizontal();
        double expectedVertRef = estimatedRef.getVertical();

        double hDist = Math.sqrt(recentKb.getX() * recentKb.getX() + recentKb.getZ() * recentKb.getZ());
        double vDist = recentKb.getY();
        int ping = data.getPingEstimate();

        // === EXEMPTION-AWARE THRESHOLDS ===
        double baseTolerance = ctx != null && ctx.fastMode ? 0.12 : 0.30;
        double speedTolerance = baseTolerance + getSpeedTolerance(ping);
        if (isNearSpecialBlock(event.getTo())) {
            speedTolerance *= 0.80;
        }

        // Lag spike immunity: multi-sample tolerance adjustment
        if (useAveraging) {
            // The bonus grows with the record count: 2 records add 0.25, 3 add 0.35, 4 add 0.45,
            // and 5 or more add the 0.50 maximum.
            speedTolerance += 0.25 + Math.min(0.25, (validCount - 2) * 0.10);
        }
        // Expected horizontal speeds of 0.05 or less give a neutral ratio of 1.0, so a tiny
        // denominator cannot inflate the ratio.
        double moveRatio = expectedHorizRef > 0.05 ? hDist / expectedHorizRef : 1.0;
        if (Double.isNaN(moveRatio) || Double.isInfinite(moveRatio)) {
            moveRatio = 1.0;
        }
        long now = System.currentTimeMillis();
        boolean elytraOrSprintRecent = now - data.getLastElytraTime() < 2000L
                || now - Math.max(data.getLastSprintTime(), data.getLastMoveTime()) < 1200L;
        boolean wasHit = now - data.getLastHitTime() < 1500L;
        // This catches a player standing on the ground who rose at least 35% of the expected
        // vertical but covered under 45% of the expected horizontal.
        boolean groundMismatch = player.isOnGround() && expectedVertRef > 0.12 && vDist >= expectedVertRef * 0.35
                && moveRatio < 0.45;
        if (wasHit || groundMismatch) {
            data.reduceViolation("Velocity", 0.40);
        }

        // Track velocity ratio for EWMA smoothing
        data.recordVelocityRatio(moveRatio, velocityTicks);

        double ewmaRatio = data.getAvgSpeed();
        double varianceRatio = data.getSpeedRatio();
        double stdDev = data.getVarianceValue();
        boolean hasWall = isNearSolid(event.getTo().clone().add(0.0, 2.0, 0.0)) || isNearSolid(event.getFrom().clone().add(0.0, 2.0, 0.0));
        boolean hVioKb = false, yVioKb = false, dirVio = false;
        // The order matters. The leniency branch wins over every violation branch, and fast-fail
        // only applies without averaging.
        if (groundMismatch || (elytraOrSprintRecent && moveRatio >= 0.18)) {
            data.reduceViolation("Velocity", 0.60);
        } else if (!useAveraging && moveRatio < 0.12 && expectedHorizRef > 0.12 && velocityTicks <= 3 && ping < 150) {
            // Fast-fail horizontal: only at <150ms to avoid jitter false positives
            data.addViolation("Velocity", 2.5);
            hVioKb = true;
        } else if (expectedHorizRef > 0.2 && hDist < expectedHorizRef * speedTolerance) {
            double kbDiff = expectedHorizRef * speedTolerance - hDist;
            data.addViolation("Velocity", 1.0 + kbDiff * 1.5);
            hVioKb = true;
        } else {
            data.reduceViolation("Velocity", 0.50);
        }
        // This runs regardless of the branch above, so a good ratio can partly cancel a violation
        // added in the same call.
        if (moveRatio >= 0.55) {
            data.reduceViolation("Velocity", 0.80);
        }

        // Vertical anti-knockback: ping-gated, lag-spike immune
        if (!useAveraging && expectedVertRef > 0.3 && velocityTicks <= 5 && vDist < expectedVertRef * 0.22
                && !hasWall && ping < 180 && data.getAccumulatedDistance() < 50.0) {
            // Example: expected vertical 0.4 gives a floor of 0.088. A vDist of 0 adds 1.1 +
            // 0.264. The added amount is capped at 2.5.
            double vDiff = expectedVertRef * 0.22 - vDist;
            data.addViolation("Velocity", 1.1 + Math.min(1.4, vDiff * 3.0));
            yVioKb = true;
        }

        // Directional Anti-KB: ping-gated, multi-sample aware
        if (!useAveraging && expectedHorizRef > 0.18 && hDist > 0.045 && velocityTicks <= 4 && ping < 180) {
            Vector expHoriz = expected.clone().setY(0.0);
            Vector movHoriz = recentKb.clone().setY(0.0);
            // Both horizontal parts must be non-negligible before normalizing, so zero-length
            // vectors are never normalized.
            if (expHoriz.lengthSquared() > 1e-5 && movHoriz.lengthSquared() > 1e-5) {
                double dot = expHoriz.normalize().dot(movHoriz.normalize());
                // A dot below -0.15 means the movement points more than roughly 99 degrees away
                // from the expected direction.
                if (dot < -0.15 && !isNearSpecialBlock(event.getTo())) {
                    data.addViolation("Velocity", 1.2 + Math.min(1.0, Math.abs(dot) * 0.7));
                    dirVio = true;
                }
            }
        }

        if (hVioKb || yVioKb || dirVio)
            data.markVelocityViolation();

        // Despite its name, this flag means low variance (std dev under 0.008) over at least 5
        // samples.
        boolean lowSpeed = stdDev < 0.008 && data.getVelocitySampleCount() >= 5;
        boolean rollingCancel = varianceRatio < 0.85 && varianceRatio > 0.2 && lowSpeed;
        if (rollingCancel && data.getVelocitySampleCount() >= 5 && !data.isExemptFromVelocity())
            data.addViolation("Velocity", 0.80);

        // This adds only when the current ratio, the smoothed ratio and a streak of at least 3 all
        // agree.
        if (moveRatio < 0.45 && ewmaRatio < 0.55 + getSpeedTolerance(ping) && data.getVelocityStreak() >= 3) {
            double farDiff = (0.55 + getSpeedTolerance(ping) - ewmaRatio);
            data.addViolation("Velocity", 0.60 + Math.max(0.0, farDiff) * 0.80);
        }

        // The stored "to" location serves as the previous position. It is only used if the last
        // move was under 600 ms ago.
        Location from = data.getToLocation();
        if (from != null && System.currentTimeMillis() - data.getLastMoveTime() < 600L) {
            Vector spread = player.getLocation().toVector().subtract(from.toVector()).setY(0);
            if (spread.lengthSquared() > 0.01) {
                spread.normalize();
                Vector vel = recentKb.clone().setY(0);
                if (vel.lengthSquared() > 0.01) {
                    vel.normalize();
                    double align = spread.dot(vel);
                    // An alignment below -0.85 means the player moves roughly 148 degrees or more
                    // against the knockback.
                    if (align < -0.85 && hDist > 0.08 && !data.isExemptFromVelocity())
                        data.addViolation("Velocity", 2.0);
                }
            }
        }

        // SURVIVAL THRESHOLD: sustained suspicion triggers an alert
        if (data.getViolationLevel("Velocity") > 18.0) {
            plugin.flag(player, "Velocity", String.format("Anti-KB (H:%.2f/%.2f ratio:%.1f%% Y:%.2f/%.2f ewma:%.2f)",
                    hDist, expectedHorizRef, moveRatio*100, vDist, expectedVertRef, ewmaRatio), event);
            data.resetViolation("Velocity", 8.0);
            data.recordFlag("velocity-antikb");
        }

        // Friction is only applied when a real record was matched, not for the pending-movement
        // fallback.
        if (bestRecord != null) {
            data.applyFriction(moveFriction, 0.98f);
        }
    }

    private MovementTrack findBestVelocityRecord(PlayerData data) {
        MovementTrack best = null;
        // The cast is unchecked. Any element that is not a MovementTrack throws ClassCastException
        // here.
        for (MovementTrack record : (Deque<MovementTrack>) data.getVelocityRecords()) {
            if (!record.isComplete() || record.processed || record.age < 0 || record.age > 6)
                continue;
            // The newest record, by highest sequence, wins. Arrival order in the deque does not
            // matter.
            if (best == null || record.sequence > best.sequence)
                best = record;
        }
        return best;
    }

    /**
     * Count valid (unprocessed, complete, recent) velocity records for multi-sample analysis.
     */
    private int countValidVelocityRecords(PlayerData data) {
        int count = 0;
        for (MovementTrack record : (Deque<MovementTrack>) data.getVelocityRecords()) {
            if (record.isComplete() && !record.processed &&
                record.age >= 0 && record.age <= 6 &&
                !(record.start.lengthSquared() < 1e-4)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adaptive speed tolerance based on ping.
     */
    private double getSpeedTolerance(int ping) {
        // Each bound is inclusive. For example, ping 100 gets 0.10 and ping 101 gets 0.18.
        if (ping <= 50)   return 0.05;
        if (ping <= 100)  return 0.10;
        if (ping <= 150)  return 0.18;
        if (ping <= 200)  return 0.25;
        if (ping <= 300)  return 0.35;
        return 0.42;
    }

    // ===== RollingSpeedCheck =====

    /**
     * Every early return drops the sample window. After any exemption, the 8-move average starts
     * over.
     */
    private void checkRollingSpeed(Player player, PlayerData data, double distance, boolean onGround, PlayerMoveEvent event) {
        if (data.isExemptFromMovement()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.hasRecentTeleport()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        // The check only runs once 40 or more ticks have passed since the ground counter was
        // reset.
        if (data.getTicksSinceGround() < 40) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isTeleporting()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isExemptFromVelocity()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.hasFlagLock()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isGliding()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isSwimming()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (isNearSpecialSurface(player.getLocation())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (isCollidingWithSolid(event.getTo())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (isCollidingWithSolid(event.getFrom())) { lastMoveTimes.remove(player.getUniqueId()); data.reduceViolation("SpeedDrift", 0.1); return; }
        if (data.getTickCount() - data.getLastTeleportTick() < 20) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastHitTime() < 1200L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastSneakTime() < 1200L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastCombatTime() < 9000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (data.isInCombat()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastGlideTime() < 5000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastDamageMillis() < 5000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastTeleportTime() < 4000L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (System.currentTimeMillis() - data.getLastPacketTime() < 2500L) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (player.isInsideVehicle()) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }
        if (getGroundFriction(event.getFrom()) > 0.65f) {
            lastMoveTimes.remove(player.getUniqueId());
            data.reduceViolation("SpeedDrift", 0.1);
            return;
        }

        ArrayDeque<double[]> samples = lastMoveTimes.computeIfAbsent(
                player.getUniqueId(), k -> new ArrayDeque<>());

        // Distance is divided by the timer multiplier, so a faster client clock does not change
        // the per-move figure.
        double scaledDistance = distance / PacketIntervalTracker.getTimerMultiplier(data);

        boolean sprinting = player.isSprinting();
        boolean jumpedRecently = onGround && data.getCooldownTicks() > 0 && data.getCooldownTicks() <= 5;
        boolean sprintJumpBoost = !onGround && sprinting && data.getLastJumpTime() > 0L
                && System.currentTimeMillis() - data.getLastJumpTime() <= 650L;
        boolean sustainedSprintAir = !onGround && sprinting && data.getSprintTicks() > 0
                && data.getSprintTicks() <= 12 && data.getLastJumpTime() > 0L
                && System.currentTimeMillis() - data.getLastJumpTime() <= 650L;

        // Strafe-aware buffer: reduce tolerance when player strafes too much
        double buffer = 0.405;
        int strafeCount = data.getStrafeCount();
        if (strafeCount > 14) {
            double strafeFactor = Math.min(1.0, (strafeCount - 14) / 18.0);
            // The reduction is at most 0.00875, reached at a strafe count of 32 or more. That
            // takes the buffer from 0.405 to 0.39625.
            buffer -= strafeFactor * 0.025000000000000022 * 0.35;
        }

        double limit;
        if (!sprinting) {
            limit = 0.25D;
        } else if (jumpedRecently || sprintJumpBoost) {
            limit = buffer;
        } else if (sustainedSprintAir) {
            limit = Math.max(0.38D, buffer * 0.92D);
        } else {
            limit = 0.31D;
        }

        // Variance tolerance
        double varianceTolerance = 0.025;
        int ping = data.getPingEstimate();
        // The ping allowance reaches its 0.04 cap at ping 220.
        if (ping > 100) varianceTolerance += Math.min((ping - 100) / 3000.0, 0.04);
        if (data.getAccumulatedDistance() > 35.0) {
            // Above 35 blocks, the allowance is capped at 0.04 from 100 blocks on. At or below 35,
            // it is capped at 0.02, which is already reached at 24 blocks.
            varianceTolerance += Math.min(data.getAccumulatedDistance() / 2500.0, 0.04);
        } else {
            varianceTolerance += Math.min(data.getAccumulatedDistance() / 1200.0, 0.02);
        }
        if (plugin.getTpsUpdater() != null && plugin.getTpsUpdater().getTps() < 19.0)
            varianceTolerance += 0.04;

        // Speed and slowness potions
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            // Amplifier 0 is level I. Speed II (amplifier 1) adds 0.13.
            limit += (amp + 1) * 0.065;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            limit -= (amp + 1) * 0.04;
        }

        // Dynamic buffer tied to movement input speed (fast mode detection)
        double inputSpeed = getMovementSpeed(player);
        double fastThreshold = player.isSprinting() ? 0.13 : 0.10;
        if (inputSpeed > fastThreshold) {
            // Example: sprinting with an input speed of 0.15 adds (0.15 - 0.13) * 4 = 0.08.
            limit += (inputSpeed - fastThreshold) * 4.0;
        }

        // The floor keeps strong slowness from pushing the limit to zero or below.
        limit = Math.max(0.07, limit);
        double capped = limit + varianceTolerance;

        // Each sample stores its own cap. The window compares the average distance against the
        // largest cap in it.
        samples.addLast(new double[]{scaledDistance, capped});
        if (samples.size() > MAX_SAMPLES) {
            samples.pollFirst();
        }

        // There is no verdict until the window holds 8 moves.
        if (samples.size() < MAX_SAMPLES) {
            return;
        }

        double totalDist = 0;
        double maxCap = 0;
        for (double[] s : samples) {
            totalDist += s[0];
            if (s[1] > maxCap) {
                maxCap = s[1];
            }
        }
        double avgDist = totalDist / samples.size();
        double effectiveCap = maxCap + 0.025;

        // In effect, the average must exceed the largest sample cap by more than 0.065.
        if (avgDist > effectiveCap && (avgDist - effectiveCap) > 0.04) {
            double overspeed = avgDist - effectiveCap;
            // Example: an overspeed of 0.05 adds 0.55 + 0.40 = 0.95.
            data.addViolation("RollingSpeed", 0.55 + overspeed * 8.0);

            if (data.getViolationLevel("RollingSpeed") >= 9.0) {
                plugin.flag(player, "Speed",
                        String.format("sustained (avg=%.4f cap=%.4f excess=%.4f)", avgDist, effectiveCap, overspeed),
                        event);
                data.resetViolation("RollingSpeed", 4.0);
                // Clearing the samples makes the next verdict wait for 8 fresh moves.
                samples.clear();
            }
        } else {
            data.reduceViolation("RollingSpeed", 0.20);
        }

        // ===== SUSTAINED SPRINT SPEED ENVELOPE (EWMA) =====
        if (sprinting) {
            double perTickBase = 0.2857671997172534D;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                perTickBase += (amp + 1) * 0.008003278196411223D;
            }
            if (inputSpeed > fastThreshold) {
                perTickBase += (inputSpeed - fastThreshold) * 4.0;
            }

            int samplesSoFar = data.getStepCount();
            // The first step seeds the average directly. Afterwards each move has a weight of
            // 0.035.
            double ewma = samplesSoFar == 0 ? scaledDistance
                    : data.getLastSpeed() * 0.965 + scaledDistance * 0.035;
            data.setSmoothedSpeed(ewma);
            // The counter is capped at 100000 so it cannot overflow.
            data.setStepCount(Math.min(samplesSoFar + 1, 100000));

            double sustainedLimit = perTickBase * 1.09 + varianceTolerance;
            // No drift verdict is given until more than 70 sprint steps have been counted.
            if (data.getStepCount() > 70 && ewma - sustainedLimit > 0.025) {
                double over = ewma - sustainedLimit;
                data.addViolation("SpeedDrift", 0.25 + over * 6.0);

                if (data.getViolationLevel("SpeedDrift") >= 22.0) {
                    plugin.flag(player, "Speed",
                                String.format("sustained-drift (ewma=%.4f cap=%.4f excess=%.4f)", ewma, sustainedLimit, over),
                                event);
                    data.resetViolation("SpeedDrift", 10.0);
                    // After a flag, the smoothed speed is set back to the base, so old excess does
                    // not re-trigger at once.
                    data.setSmoothedSpeed(perTickBase);
                }
            } else {
                data.reduceViolation("SpeedDrift", 0.10);
            }
        } else {
            data.reduceViolation("SpeedDrift", 0.05);
        }
    }

    @EventHandler
    public void onPlayerQuit2(PlayerQuitEvent e) {
        // Quitting drops per-player state so the maps do not keep entries for absent players.
        clearPlayer(e.getPlayer().getUniqueId());
    }

    public void clearPlayer(UUID uuid) {
        lastMoveTimes.remove(uuid);
        jumpTrackers.remove(uuid);
        bounceTrackers.remove(uuid);
        driftStates.remove(uuid);
        blinkStates.remove(uuid);
        lastFlagTimes.remove(uuid);
    }

}
