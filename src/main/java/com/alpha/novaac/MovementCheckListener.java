package com.alpha.novaac;
import com.alpha.novaac.movement.MovementExemptionManager;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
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

    private static final double GRAVITY = 0.08D;
    private static final double AIR_DRAG = 0.9800000190734863D;
    private static final double JUMP_VELOCITY = 0.41999998688697815D;
    private static final double ELYTRA_DRAG = 0.3613D;
    private static final int HISTORY_SIZE = 10;
    private static final long SHORT_WINDOW_MS = 2500L;
    private static final long LONG_WINDOW_MS = 5000L;
    private static final long MEDIUM_WINDOW_MS = 4000L;
    private static final long ELYTRA_GRACE_MS = 5000L;
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> lastMoveTimes = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap jumpTrackers = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> bounceTrackers = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap driftStates = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int SUSTAINED_TICKS = 20;

    private final java.util.concurrent.ConcurrentHashMap blinkStates = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> lastFlagTimes = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap solidCache = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap climbableCache = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap cobwebCache = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> dismountTimes = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> groundCache = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ConcurrentHashMap airTrackers = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> lastInteractTimes = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap iceCache = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap biasStates = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.ConcurrentHashMap<UUID, Long> consumeTimes = new java.util.concurrent.ConcurrentHashMap<>();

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
            double tps = plugin.getTpsMonitor().getTps();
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

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTps() < 18.0D)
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
                    ElytraTracker.getInstance().onGlideRecover(player, pd);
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
        boolean onGround = ElytraCheck.isStandingOnSolid(player);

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

}
