/*
 * Starts the anti-cheat on a Bukkit server and acts as its hub. onEnable builds the managers and
 * checks in a fixed order, registers the listeners, binds the commands and, when PacketEvents is
 * installed, starts the packet listener last. onDisable undoes spectate and vanish state and shuts
 * the managers down. Checks report through handleFlag, which filters a flag, feeds correlation,
 * replay and statistics, triggers set-backs and alerts, and logs the resulting VL a tick later.
 * Per-player PlayerData lives in a concurrent map, created on demand and dropped on quit. The
 * remaining handlers run the hit, totem and chest checks, log commands, and drive the spectate,
 * vanish, inspect and ban-hammer staff tools.
 */
package com.alpha.novaac;

import com.alpha.novaac.bedrock.BedrockSessionTracker;
import com.alpha.novaac.checks.misc.InventoryCheck;
import com.alpha.novaac.core.GUIManager;
import com.alpha.novaac.core.ProtocolVersionAdapter;
import com.alpha.novaac.ensemble.EnsembleDetectionEngine;
import com.alpha.novaac.listener.InventoryEventListener;
import com.alpha.novaac.listener.PhysicsEventListener;
import com.alpha.novaac.listener.PlayerStatusListener;
import com.alpha.novaac.manager.AdaptiveSamplingSystem;
import com.alpha.novaac.manager.AlertManager;
import com.alpha.novaac.manager.AsyncCheckProcessor;
import com.alpha.novaac.manager.LearningManager;
import com.alpha.novaac.manager.LogManager;
import com.alpha.novaac.manager.PluginHiderManager;
import com.alpha.novaac.manager.PunishmentManager;
import com.alpha.novaac.manager.StaffActivityLogger;
import com.alpha.novaac.manager.TransactionPingManager;
import com.alpha.novaac.manager.TrustManager;
import com.alpha.novaac.manager.VariantManager;
import com.alpha.novaac.monitor.TPSMonitor;
import com.alpha.novaac.movement.MovementProcessor;
import com.alpha.novaac.movement.RollbackManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: builds the managers and checks, registers them, and hands them out to the
 * rest of the code. It also keeps what no other class owns: the player data, the flag pipeline's
 * entry points, the spectate tools and the command log.
 */
public class Main extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Printed in the startup log line at the end of onEnable.
     */
    public static final String version = "0.60.00";
    // Entity id -> entity, for attack packets and replays; kept current on join, quit and attack.
    public static final Map<Integer, Entity> entitiesById = new ConcurrentHashMap<>();
    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null before enable and after disable.
     */
    private static Main instance;

    /**
     * Volatile because handleFlag may run off the main thread (it tests isPrimaryThread), while
     * /ac or /nova toggle flips this from a command; false stops all flagging and makes
     * isCheckingActive false.
     */
    public volatile boolean anticheatEnabled = true;
    // Per staff member, the last time the spectate sound played (at most once a minute).
    public final Map<UUID, Long> lastSpectateSoundTime = new ConcurrentHashMap<>();
    /**
     * The very same map object as lastSpectateSoundTime, not a copy: an entry written under either
     * name shows up under both.
     */
    public final Map<UUID, Long> playerDataMap = lastSpectateSoundTime;
    // Snapshots of players who left, keyed by lower-case name, for offline inspection.
    public final Map<String, OfflineInspectRecord> offlineRecords = new ConcurrentHashMap<>();
    /**
     * Profiles here are shown by openOfflineInspectGUI, which uses only their inventory, armour,
     * health, food and game mode.
     */
    public final Map<String, OfflineProfile> offlineProfiles = new ConcurrentHashMap<>();

    /**
     * One PlayerData per UUID, created by getPlayerData and removed on quit, by clearPlayerData
     * and wholesale in onDisable; the reset task walks its values every second.
     */
    private final Map<UUID, PlayerData> dataStore = new ConcurrentHashMap<>();
    // Spectating staff: contents, armour and off-hand as they were before.
    private final Map<UUID, ItemStack[][]> savedInventories = new ConcurrentHashMap<>();
    /**
     * Staff currently vanished; onJoin uses it to hide them from newcomers, and onDisable uses it
     * to make them visible again.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /**
     * Filled by recordNotification and emptied per player on quit.
     */
    private final Set<UUID> notified = ConcurrentHashMap.newKeySet();
    /**
     * Becomes true only as the last step of onEnable and false as the first step of onDisable, so
     * isCheckingActive is false while the plug-in is being built or torn down.
     */
    private volatile boolean started;
    /**
     * True only after the packet listener has been started in onEnable; cleared on disable and by
     * disablePacketPipeline.
     */
    private volatile boolean packetPipelineActive;

    private ConfigManager configManager;
    private TPSMonitor tpsMonitor;
    private TpsTracker tpsTracker;
    /**
     * The false-positive filter that handleFlag consults first; both getDataStore and
     * getFalsePositiveFilter hand out this one object.
     */
    private DataStore falsePositiveFilter;
    private EnsembleDetectionEngine ensembleEngine;
    private LogManager logManager;
    private PunishmentManager punishmentManager;
    private AlertManager alertManager;
    private MovementProcessor movementProcessor;
    private ViolationLogger violationLogger;
    private AuditLogger auditLogger;
    private StatsReporter statsReporter;
    private SuspicionTracker suspicionTracker;
    private IntelligentAutoConfig autoConfig;
    private DiscordNotifier discordNotifier;
    private GUIManager guiManager;
    private GuiMenus staffPanel;
    private AntiLagProcessor antiLag;
    private AutoClickerBlocker autoClickerBlocker;
    private CpsMonitor cpsMonitor;
    private UpdateChecker updateChecker;
    private SimulationEngine simulationEngine;
    private RollbackManager rollbackManager;
    private HitHandler eventLogger;
    private BehaviorBaselineManager baselineManager;
    private InteractionTrackerRegistry interactionTracker;
    private BedrockSessionTracker bedrockSessionTracker;
    private ProtocolVersionAdapter protocolVersionAdapter;
    /**
     * Built with the object rather than in onEnable, so getMovementContextProvider returns it even
     * before enable.
     */
    private final ClientVersionResolver contextProvider = new ClientVersionResolver();
    private VariantManager variantManager;
    private AsyncCheckProcessor asyncCheckProcessor;
    private AdaptiveSamplingSystem adaptiveSampling;
    private StatisticalAnomalyCheck statisticalAnomalyCheck;
    private TrustManager trustManager;
    private PacketFingerprint packetFingerprint;
    private SampleTracker latencyTracker;
    private RotationModuloResetCheck killAuraCheck;
    private AttackRateLimiter attackRateLimiter;
    private ClientDetector clientDetector;
    private ReplayBuffer replayBuffer;
    private ReplayManager replayManager;
    private ReplayRecorder replayRecorder;
    private LagCompensator lagCompensator;
    private MovementTracker movementTracker;
    private FlyingSimulator flyingSimulator;
    private CombatTracker combatTracker;
    private ExploitProcessor exploitProcessor;
    /**
     * Stays null when PacketEvents is absent; onQuit tests it before use.
     */
    private PingTracker pingTracker;
    /**
     * Stays null when PacketEvents is absent; onJoin, onQuit, onHit and onDisable test it for null
     * before use.
     */
    private PacketListenerImpl packetListener;
    private TeleportManager teleportManager;
    private StaffActivityLogger staffActivity;
    private NovaCommand novaCommand;
    private PluginHiderManager pluginHiderManager;
    // The checks nobody else runs, handed each event they read (see the handlers below).
    private CombatCheck combatCheck;
    private SoftMitigation softMitigation;
    /**
     * Run on each melee hit by a player, in list order, after the config-gated combat checks.
     */
    private final List<Check> hitChecks = new ArrayList<>();
    /**
     * Run only for attackers BedrockDetector recognises, after the attack click has been recorded.
     */
    private final List<Check> bedrockHitChecks = new ArrayList<>();
    private AutoTotemCheck autoTotemCheck;
    private ChestStealerCheck chestStealerCheck;
    // Whose inventory (or ender chest) each inspecting staff member has open.
    private final Map<UUID, UUID> inspectTargets = new ConcurrentHashMap<>();

    /** A player's state when they left, for /novaac spectate on an offline player. */
    public static class OfflineProfile {
        public ItemStack[] inventory;
        public ItemStack[] armor;
        public ItemStack[] enderChest;
        public List<PotionEffect> effects;
        public int playtimeTicks;
        public double health;
        public int food;
        public GameMode gamemode;
        public World world;
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // Runs before onEnable, so PacketEvents is loaded ahead of the PacketEventsLoader.init
        // call in onEnable.
        if (hasPacketEvents()) PacketEventsLoader.load(this);
    }

    // PacketEvents is an optional plug-in: without it its classes are not there at all.
    private boolean hasPacketEvents() {
        return getServer().getPluginManager().getPlugin("PacketEvents") != null;
    }

    @Override
    public void onEnable() {
        // Set first: two checks read it while they are being built.
        instance = this;
        // Writes the bundled config only if none exists, before anything reads getConfig.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        // Read straight from the config so the /ac toggle starts from the configured state;
        // defaults to on.
        anticheatEnabled = getConfig().getBoolean("enabled", true);

        tpsMonitor = new TPSMonitor(this);
        tpsMonitor.start();
        tpsTracker = new TpsTracker(this);
        tpsTracker.start();

        // The flag pipeline and what it feeds.
        falsePositiveFilter = new DataStore();
        ensembleEngine = new EnsembleDetectionEngine();
        logManager = new LogManager(this);
        logManager.setupFiles();
        // Not registered: MovementCheckListener holds every check it has, and a move is judged once.
        movementProcessor = new MovementProcessor(this);
        punishmentManager = new PunishmentManager(this);
        // Loads the ban list and then runs the advanced ban checks over it; onDisable writes the
        // list back with saveBansConfig.
        punishmentManager.loadAndCleanBans();
        punishmentManager.checkAdvancedBans();
        alertManager = new AlertManager(this);
        violationLogger = new ViolationLogger(this);
        auditLogger = new AuditLogger(this);
        // Staff actions (spectate, inspect, ban hammer) go to staff_activity.log.
        staffActivity = new StaffActivityLogger(this);
        statsReporter = new StatsReporter(this);
        suspicionTracker = new SuspicionTracker();
        autoConfig = new IntelligentAutoConfig(this);
        discordNotifier = new DiscordNotifier(this);
        guiManager = new GUIManager(this);
        staffPanel = new GuiMenus(this);
        // The spy toggles loaded here are saved again in onDisable.
        staffPanel.loadSpyToggles();
        cpsMonitor = new CpsMonitor(this);
        cpsMonitor.startMonitorTask();
        updateChecker = new UpdateChecker(this);
        updateChecker.scheduleChecks();
        CollisionUtil.loadConfig(this);
        simulationEngine = new SimulationEngine(this);
        // Takes the movement processor built above, so it cannot move ahead of it.
        rollbackManager = new RollbackManager(this, movementProcessor);
        eventLogger = new HitHandler(this);
        baselineManager = new BehaviorBaselineManager(this);
        protocolVersionAdapter = new ProtocolVersionAdapter();
        variantManager = new VariantManager();
        asyncCheckProcessor = new AsyncCheckProcessor(this);
        adaptiveSampling = new AdaptiveSamplingSystem(this);
        statisticalAnomalyCheck = new StatisticalAnomalyCheck(this);
        trustManager = new TrustManager(this);
        // Built without a stored reference, so nothing in this class can reach these two later.
        new LearningManager(this);
        new IntegrityGuard(this);
        packetFingerprint = new PacketFingerprint(this);
        latencyTracker = new SampleTracker();
        killAuraCheck = new RotationModuloResetCheck();
        attackRateLimiter = new AttackRateLimiter(this);
        clientDetector = new ClientDetector(this);
        replayBuffer = new ReplayBuffer(this);
        replayManager = new ReplayManager(this);
        replayRecorder = new ReplayRecorder(this);
        // Copies the bundled model out only when the data folder lacks it, so an edited model
        // survives restarts; loadModel then reads it from the data folder.
        if (!new File(getDataFolder(), "ml_model.yml").exists()) saveResource("ml_model.yml", false);
        MlClassifier.loadModel(getDataFolder());
        lagCompensator = new LagCompensator();
        movementTracker = new MovementTracker();
        flyingSimulator = new FlyingSimulator(this);
        combatTracker = new CombatTracker();
        exploitProcessor = new ExploitProcessor(this);
        combatCheck = new CombatCheck(this);
        softMitigation = new SoftMitigation(this);
        hitChecks.add(new KeystateSnapCheck());
        hitChecks.add(new RotationEntropyCheck());
        bedrockHitChecks.add(new BedrockAimAssistCheck());
        bedrockHitChecks.add(new BedrockAutoClickerCheck());
        autoTotemCheck = new AutoTotemCheck(this);
        chestStealerCheck = new ChestStealerCheck(this);
        // Every 20 ticks (one second), after a one-second delay.
        getServer().getScheduler().runTaskTimer(this, () -> PotionSpoofCheck.check(this), 20L, 20L);
        // A player's violation levels reset once punishment.reset_time seconds pass with no new flag.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // With the default 600, a player last flagged 601 seconds ago who still has violations
            // is reset on the next pass; one flagged 599 seconds ago waits another second.
            long idle = getConfig().getLong("punishment.reset_time", 600) * 1000L;
            for (PlayerData d : dataStore.values()) {
                if (d.getViolationCount() > 0 && System.currentTimeMillis() - d.getLastFlagTime() >= idle) d.resetFlags();
            }
        }, 20L, 20L);

        // Registers this class's own handlers: join, quit, hit, resurrect, inventory click,
        // commands, ban hammer and spectate tools.
        register(this);
        register(staffPanel);
        register(punishmentManager);
        register(new PluginCommandHider(this, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        pluginHiderManager = new PluginHiderManager(this);
        // PlayerListener logs the logout line and drops the data before PlayerStatusListener runs.
        register(new PlayerListener(this));
        register(new PlayerStatusListener(this));
        antiLag = new AntiLagProcessor(this);
        // The Anti-Lag Manager screen drives this one; EntityLimitListener, the same limits, is not registered (README).
        register(antiLag);
        // Its onMove, onTeleport, onInteract and onHit handlers feed the per-player trackers once
        // registered on the next line.
        interactionTracker = new InteractionTrackerRegistry();
        register(interactionTracker);
        bedrockSessionTracker = new BedrockSessionTracker(this);
        register(bedrockSessionTracker);
        register(BlockMaterialCache.getInstance());
        register(BlockCache.getInstance());
        // Before MovementCheckListener: it reads the last place time before this placement is recorded.
        register(new BlockInteractionCheck(this));
        // Built ahead of the TeleportManager, which takes it as a constructor argument.
        MovementCheckListener movementChecks = new MovementCheckListener(this);
        register(movementChecks);
        teleportManager = new TeleportManager(this, movementChecks);
        // Registered one by one in array order; the assignment inside the array also stores the
        // AutoClickerBlocker that getAutoClickerBlocker returns.
        for (Listener l : new Listener[] {
                // combat
                new AttackCooldownListener(this), new CrystalAuraCheck(this), new AnchorAuraCheck(this),
                new AutoTrapCheck(this), new BedDefenderCheck(this), new MaceDamageCheck(this),
                new AutoEatCheck(this), new AutoSoupCheck(this), new AutoToolCheck(this), new FastEatCheck(this),
                autoClickerBlocker = new AutoClickerBlocker(this),
                // blocks and inventories
                new BlockInteractCheck(this), new BlockInteractListener(this),
                new GhostHandCheck(this), new NukerCheck(this),
                new HardnessNukerCheck(this), new XrayCheck(this), new RateLimitCheck(this),
                new PayloadIntegrityListener(this), new InventoryClickCheck(this),
                new InventoryEventListener(this), new PhysicsEventListener(this),
                // Bedrock and behaviour
                new BedrockEngineCheck(this), new FalsePositiveListener(this), new MacroListener(this),
                new CinematicListener(this), new ReducedDebugCheck(this), new BehaviorListener(this),
                // movement
                new AttackWindowListener(), new MovementCheck(this), new NoClipCheck(this),
                new GroundSpoofListener(this), new MoveProtocolCheck(this), new BoatSpeedListener(this),
                new BoatLongJumpCheck(this), new AutoJumpCheck(this), new AutoShiftCheck(this),
                new BedLeaveCheck(this), new SneakCheck(this), new SimulationDriftListener(this),
                new BaritoneCheck(this), new BaritonePatternCheck(this), new BaritoneSignalsCheck(this),
                new PathingCheck(this)}) {
            register(l);
        }

        novaCommand = new NovaCommand(this);
        // Only /nova gets a tab completer, NovaCommand itself; the executor is this class so the
        // toggle case can be caught.
        getCommand("nova").setExecutor(this);
        getCommand("nova").setTabCompleter(novaCommand);
        // All six route through onCommand below, which dispatches on the command name.
        for (String name : new String[] {"ac", "banhammer", "startspectating", "stopspectating", "invsee", "ecsee"}) {
            getCommand(name).setExecutor(this);
        }

        // PacketEvents classes are touched only inside this branch, so the server runs without the
        // library; pingTracker and packetListener stay null otherwise.
        if (hasPacketEvents()) {
            PacketEventsLoader.init();
            pingTracker = new PingTracker(this);
            packetListener = new PacketListenerImpl(this);
            packetListener.run();
            // Set only after run() returns, so isUsingPacketEvents reports true once the listener
            // is running.
            packetPipelineActive = true;
        }

        // Last step of startup; from here isCheckingActive can be true.
        started = true;
        getLogger().info("NovaAC v" + version + " enabled.");
    }

    @Override
    public void onDisable() {
        // Cleared before anything is torn down, so isCheckingActive is false for checks still
        // running during shutdown.
        started = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Spectating staff lose their staff tools and get their saved inventory back before
            // the server stops.
            if (savedInventories.containsKey(p.getUniqueId())) {
                removeAllSpectateItems(p);
                restoreSpectateInventory(p);
            }
            // Vanished staff are shown to every online player again.
            if (vanished.contains(p.getUniqueId())) removeVanish(p);
        }
        // packetListener is non-null only when PacketEvents was present, so all three packet steps
        // are skipped otherwise.
        if (packetListener != null) {
            packetListener.stop();
            PacketListenerImpl.shutdownExecutor();
            PacketEventsLoader.stop();
        }
        packetPipelineActive = false;
        // Each manager is null-checked because onDisable can run after an onEnable that threw
        // before creating it.
        if (cpsMonitor != null) cpsMonitor.stopMonitorTask();
        if (asyncCheckProcessor != null) asyncCheckProcessor.shutdown();
        if (trustManager != null) trustManager.save();
        if (staffPanel != null) staffPanel.saveSpyToggles();
        if (punishmentManager != null) punishmentManager.saveBansConfig();
        if (violationLogger != null) violationLogger.close();
        if (auditLogger != null) auditLogger.shutdown();
        if (staffActivity != null) staffActivity.shutdown();
        if (replayManager != null) replayManager.shutdown();
        // Player data and the id map are dropped, then the static instance is cleared last.
        dataStore.clear();
        entitiesById.clear();
        instance = null;
    }

    private void register(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    // ---- the flag pipeline ----

    /**
     * Every check reports here. The false-positive filter sees the flag first; one that passes
     * feeds the correlator, the stats and the logs, and goes on to the alert manager (VL, staff
     * alert, rollback, punishment).
     */
    public void handleFlag(Player p, String checkName, String details, Cancellable event) {
        // Preset 0 (Disabled): no detection, no alerts, no punishments.
        if (!anticheatEnabled || hasBypass(p) || getActivePreset() == 0) return;
        // Creates the player's data if absent, so a flag for a player never seen before still
        // works.
        PlayerData data = getPlayerData(p);
        long now = System.currentTimeMillis();
        // Every flag enters the filter with severity 1.0; the result's confidence is carried into
        // the violation log and the Discord alert.
        FilterResult result = falsePositiveFilter.evaluateWithData(p, data, checkName, 1.0, details);
        // A filtered flag stops here: no correlation, replay, set-back, alert or log.
        if (result.filtered) return;
        FlagCorrelator.correlateFlags(data, checkName, now);
        suspicionTracker.record(p, data);
        autoConfig.recordViolation(checkName);
        // The replay buffers read the player's location and inventory: on the main thread only.
        if (Bukkit.isPrimaryThread()) recordReplay(p, checkName);
        else Bukkit.getScheduler().runTask(this, () -> recordReplay(p, checkName));
        // The set-back happens now, while the move is still being decided.
        if (event instanceof PlayerMoveEvent && isRollbackEnabled()) teleportManager.handleMoveEvent(p, data, event);
        alertManager.sendAlert(p, checkName, details, event);
        // The alert manager raises the VL in a task on the next tick; this task runs after it and logs the VL the flag ends with.
        Bukkit.getScheduler().runTask(this, () -> {
            // 0 when the alert manager has not counted this check for the player yet.
            int vl = data.getCheckViolationCounts().getOrDefault(checkName, 0);
            violationLogger.logViolation(p.getUniqueId(), p.getName(), checkName, vl, result.confidence, details);
            auditLogger.logAlert(p.getName(), checkName, "VL=" + vl + " | " + details);
            discordNotifier.sendAlert(p, checkName, details, vl, result.confidence);
        });
    }

    private void recordReplay(Player p, String checkName) {
        // The scheduled variant may run a tick after the flag; a player who left meanwhile is
        // skipped.
        if (!p.isOnline()) return;
        replayManager.recordEvent(p, checkName, "alert");
        replayManager.recordFlag(p, checkName);
        replayRecorder.startRecording(p, checkName);
    }

    /**
     * Alias of handleFlag, as are flag and processAlert.
     */
    public void sendAlert(Player p, String checkName, String details, Cancellable event) {
        handleFlag(p, checkName, details, event);
    }

    public void flag(Player p, String checkName, String details, Cancellable event) {
        handleFlag(p, checkName, details, event);
    }

    // The alert manager works the category out from the check name.
    public void processAlert(Player p, String checkName, String details, Cancellable event, String category) {
        handleFlag(p, checkName, details, event);
    }

    public EnsembleDetectionEngine getEnsembleDetectionEngine() {
        return ensembleEngine;
    }

    /**
     * Same object as getFalsePositiveFilter.
     */
    public DataStore getDataStore() {
        return falsePositiveFilter;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }

    // The one bStats Metrics (StatsReporter); manager/StatsManager is its older copy.
    public StatsReporter getStatsManager() {
        return statsReporter;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public MovementProcessor getMovementProcessor() {
        return movementProcessor;
    }

    public RollbackManager getRollbackManager() {
        return rollbackManager;
    }

    public SimulationEngine getSimulationEngine() {
        return simulationEngine;
    }

    public HitHandler getEventLogger() {
        return eventLogger;
    }

    public DataStore getFalsePositiveFilter() {
        return falsePositiveFilter;
    }

    public DiscordNotifier getDiscordNotifier() {
        return discordNotifier;
    }

    public SuspicionTracker getSuspectTracker() {
        return suspicionTracker;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public CpsMonitor getCpsMonitor() {
        return cpsMonitor;
    }

    public AntiLagProcessor getAntiLagProcessor() {
        return antiLag;
    }

    public AntiLagProcessor getAntiLagLimiter() {
        return antiLag;
    }

    public AutoClickerBlocker getAutoClickerBlocker() {
        return autoClickerBlocker;
    }

    public BehaviorBaselineManager getBaselineManager() {
        return baselineManager;
    }

    /**
     * getBaselineManager, getBaselineStore and getSessionTracker all return the one
     * BehaviorBaselineManager.
     */
    public BehaviorBaselineManager getBaselineStore() {
        return baselineManager;
    }

    public BehaviorBaselineManager getSessionTracker() {
        return baselineManager;
    }

    public InteractionTrackerRegistry getInteractionTracker() {
        return interactionTracker;
    }

    public BedrockSessionTracker getBedrockSessionTracker() {
        return bedrockSessionTracker;
    }

    public ClientVersionResolver getMovementContextProvider() {
        return contextProvider;
    }

    public ProtocolVersionAdapter getProtocolVersionAdapter() {
        return protocolVersionAdapter;
    }

    public VariantManager getVariantManager() {
        return variantManager;
    }

    public double getPlayerVariantMultiplier(Player p) {
        return variantManager.getFactor(p);
    }

    // Not created: InventoryClickCheck runs the same rules (README); the one caller allows null.
    public InventoryCheck getInventoryCheck() {
        return null;
    }

    public AsyncCheckProcessor getAsyncCheckProcessor() {
        return asyncCheckProcessor;
    }

    public AdaptiveSamplingSystem getAdaptiveSamplingSystem() {
        return adaptiveSampling;
    }

    public StatisticalAnomalyCheck getStatisticalAnomalyCheck() {
        return statisticalAnomalyCheck;
    }

    // No check escalates to another one yet.
    public Check getEscalationCheck() {
        return null;
    }

    public PacketFingerprint getPacketFingerprint() {
        return packetFingerprint;
    }

    /**
     * Same PacketFingerprint as getPacketFingerprint.
     */
    public PacketFingerprint getActionTracker() {
        return packetFingerprint;
    }

    /**
     * Null when PacketEvents is absent, like getTransactionTracker.
     */
    public PingTracker getPongTracker() {
        return pingTracker;
    }

    public PingTracker getTransactionTracker() {
        return pingTracker;
    }

    // Only PacketEventsHandler asks for it, and that listener is not registered (README).
    public TransactionPingManager getTransactionPingManager() {
        return null;
    }

    public SampleTracker getTracker() {
        return latencyTracker;
    }

    public RotationModuloResetCheck getKillAuraCheck() {
        return killAuraCheck;
    }

    public AttackRateLimiter getAttackTracker() {
        return attackRateLimiter;
    }

    public ClientDetector getChannelLogger() {
        return clientDetector;
    }

    public ReplayBuffer getReachQueue() {
        return replayBuffer;
    }

    public LagCompensator getLagCompensator() {
        return lagCompensator;
    }

    public MovementTracker getMovementTracker() {
        return movementTracker;
    }

    public FlyingSimulator getFlyingSimulator() {
        return flyingSimulator;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public ExploitProcessor getExploitProcessor() {
        return exploitProcessor;
    }

    /**
     * Null when PacketEvents is absent.
     */
    public PacketListenerImpl getPacketHandler() {
        return packetListener;
    }

    public FileConfiguration getBansConfig() {
        return punishmentManager.getBansConfig();
    }

    public String getBansTitle() {
        return "§8Punished Players";
    }

    public void appendLog(String line) {
        // appendLog and appendViolationLog both write to the violation log through LogManager.
        logManager.appendViolationLog(line);
    }

    public void appendViolationLog(String line) {
        logManager.appendViolationLog(line);
    }

    public List<String> getCommandLogs() {
        return logManager.getCommandLogs();
    }

    // ---- configuration and switches ----

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ConfigManager getCheckSettings() {
        return configManager;
    }

    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    // Must not go through ConfigManager, which asks this method back.
    public boolean isCheckingActive() {
        return anticheatEnabled && started;
    }

    public boolean isRunning() {
        return isCheckingActive();
    }

    public boolean isAnticheatEnabled() {
        return anticheatEnabled;
    }

    // Must not go through ConfigManager.isLagbackEnabled, which asks this method back.
    // Preset 2 (Alerts + Kick + TP Back) sets back, preset 3 (Alerts + Kick) never; else the switch.
    public boolean isRollbackEnabled() {
        int preset = getActivePreset();
        // Reads as preset == 2 || (preset != 3 && switch): preset 2 gives true, preset 3 false,
        // and presets 0, 1 or above 3 follow rollback.enabled, which defaults to off.
        return preset == 2 || preset != 3 && getConfig().getBoolean("rollback.enabled", false);
    }

    // The check's own setting, which the staff panel's check items show and flip.
    public boolean isCheckRollbackEnabled(String category, String check) {
        return configManager.isLagbackSet(category, check);
    }

    public String getCheckThreshold(String category, String check) {
        return String.valueOf(configManager.getThreshold(category, check));
    }

    // The preset scales the punishment VL: 1 relaxed, 2 balanced, 3 strict.
    public double getThresholdMultiplier(String category, String check) {
        int preset = getActivePreset();
        // Presets 0 and 1 both give 1.5, and any preset from 3 up gives 0.75.
        return preset >= 3 ? 0.75 : preset == 2 ? 1.0 : 1.5;
    }

    public int getActivePreset() {
        // Defaults to 1 when preset.active is missing.
        return getConfig().getInt("preset.active", 1);
    }

    // ---- server load ----

    public TPSMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    public TpsTracker getTpsUpdater() {
        return tpsTracker;
    }

    /**
     * Same TpsTracker as getTpsUpdater.
     */
    public TpsTracker instance() {
        return tpsTracker;
    }

    public boolean isTpsLow() {
        // Below 18 counts as low and below 15 also as heavy load, so 16 TPS is low but not heavy.
        return tpsMonitor.getTPS() < 18.0;
    }

    public boolean isUnderHeavyLoad() {
        return tpsMonitor.getTPS() < 15.0;
    }

    // Speed raises the limit by a fifth a level, slowness lowers it by 15 % a level.
    public double getSpeedMultiplier(Player p) {
        double m = 1.0;
        PotionEffect speed = p.getPotionEffect(PotionEffectType.SPEED);
        // Speed II: 1 + 0.2 * 2 = 1.4.
        if (speed != null) m += 0.2 * (speed.getAmplifier() + 1);
        PotionEffect slow = p.getPotionEffect(PotionEffectType.SLOWNESS);
        if (slow != null) m = Math.max(0.1, m - 0.15 * (slow.getAmplifier() + 1));
        return m;
    }

    // 1.0 at up to 50 ms, growing by a tenth per further 50 ms, capped at 2.
    public double getLatencyFactor(Player p) {
        // Ping 300 gives 1 + 250 / 500 = 1.5, and ping 550 or more hits the cap of 2; creates the
        // player's data if needed.
        return Math.min(2.0, 1.0 + Math.max(0, getPlayerData(p).getPing() - 50) / 500.0);
    }

    public boolean shouldTrackVelocity() {
        return false;
    }

    // ---- player data ----

    public PlayerData getPlayerData(Player p) {
        // computeIfAbsent keeps one PlayerData per UUID even when two threads ask at once; the
        // record is built from the first Player object seen.
        return dataStore.computeIfAbsent(p.getUniqueId(), k -> new PlayerData(p));
    }

    public PlayerData getData(Player p) {
        return getPlayerData(p);
    }

    public void clearPlayerData(Player p) {
        // Also drops the filter's per-player state; the next getPlayerData starts a fresh record.
        dataStore.remove(p.getUniqueId());
        falsePositiveFilter.removePlayer(p.getUniqueId());
    }

    // /nova and /nova gui open the staff panel.
    public void resetPlayerChecks(Player p) {
        staffPanel.openMainPanel(p);
    }

    // ---- permissions and prefixes ----

    public boolean isAuthorized(Player p) {
        // Ops and holders of novaac.admin; isAdminExempt, isPluginAdmin and isStaffExempt all give
        // the same answer.
        return p.isOp() || p.hasPermission("novaac.admin");
    }

    public boolean isAdminExempt(Player p) {
        return isAuthorized(p);
    }

    public boolean isPluginAdmin(Player p) {
        return isAuthorized(p);
    }

    public boolean isStaffExempt(Player p) {
        return isAuthorized(p);
    }

    public boolean hasBypass(Player p) {
        // Only the permission is tested; handleFlag drops every flag for a player who has it.
        return p.hasPermission("novaac.bypass");
    }

    public boolean hasBypassPermission(Player p) {
        return hasBypass(p);
    }

    public String getPrefix() {
        return "§b§lNovaAC§r";
    }

    public String getGradientPrefix() {
        return "§x§0§0§C§C§F§FN§x§2§2§B§B§F§Fo§x§4§4§A§A§F§Fv§x§6§6§9§9§F§Fa§x§8§8§8§8§F§FA§x§A§A§7§7§F§FC";
    }

    // ---- screens ----

    public void openMainGUI(Player p) {
        guiManager.openMainGUI(p);
    }

    public void openSoundConfigGUI(Player p) {
        guiManager.openSoundConfigGUI(p);
    }

    public GUIManager getAlertToggles() {
        return guiManager;
    }

    public GuiMenus getStaffPanel() {
        return staffPanel;
    }

    public void setInspectTarget(Player viewer, OfflinePlayer target, boolean enderChest) {
        // Remembered per viewer until they quit; the access is logged as inventory or ender chest.
        inspectTargets.put(viewer.getUniqueId(), target.getUniqueId());
        staffActivity.logInspect(viewer, target.getName(), enderChest ? "ender chest" : "inventory");
    }

    // Staff with a warn log entry, one head each; GuiMenus shows an entry's details. Back (49) leads to the Staff Manager.
    public void openWarnLogsGUI(Player viewer) {
        Inventory inv = Bukkit.createInventory(null, 54, "§8Warn Logs");
        int slot = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            PlayerData data = getPlayerData(p);
            // Heads stop after slot 44 so the bottom row stays free for Back at 49; players
            // without warn entries are skipped, though getPlayerData still creates data for every
            // online player visited.
            if (data.getWarnLogs().isEmpty() || slot >= 45) continue;
            inv.setItem(slot++, createItem(Material.PLAYER_HEAD, 0, "§e" + p.getName(), "§7" + data.getWarnLogs().size() + " warn entries"));
        }
        inv.setItem(49, createItem(Material.ARROW, 0, "§7Back", ""));
        viewer.openInventory(inv);
    }

    public void openOfflineInspectGUI(Player viewer, String name, OfflineProfile profile) {
        openOfflineInspect(viewer, name, profile.inventory, profile.armor, profile.health, profile.food, profile.gamemode);
    }

    public void openOfflineInspectData(Player viewer, String name, OfflineInspectRecord record) {
        openOfflineInspect(viewer, name, record.contents, record.armor, record.health, record.foodLevel, record.gameMode);
    }

    // The inventory as it was at logout, then armour and a summary item.
    private void openOfflineInspect(Player viewer, String name, ItemStack[] contents, ItemStack[] armor, double health, int food, GameMode mode) {
        Inventory inv = Bukkit.createInventory(null, 54, "§8Offline: " + name);
        // Contents fill slots 0 to 35, armour 45 to 48 and the summary sits at 53; longer arrays
        // are cut off.
        for (int i = 0; i < contents.length && i < 36; i++) inv.setItem(i, contents[i]);
        for (int i = 0; i < armor.length && i < 4; i++) inv.setItem(45 + i, armor[i]);
        // Health is cut to an integer, so 19.5 shows as 19.
        inv.setItem(53, createItem(Material.PAPER, 0, "§e" + name + " §7(offline)",
                "§7Health: §f" + (int) health, "§7Food: §f" + food, "§7Mode: §f" + mode));
        viewer.openInventory(inv);
    }

    public ItemStack createItem(Material material, int data, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Items without meta come back without name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    // ---- spectate and staff tools ----

    public void saveSpectateInventory(Player p) {
        // Stored as three arrays: index 0 the contents, 1 the armour, 2 a one-element array with
        // the off-hand item, matching the indexes restoreSpectateInventory reads.
        savedInventories.put(p.getUniqueId(), new ItemStack[][] {
                p.getInventory().getContents().clone(),
                p.getInventory().getArmorContents().clone(),
                {p.getInventory().getItemInOffHand()}});
    }

    /**
     * saveInventory and restoreInventory are aliases of the spectate versions.
     */
    public void saveInventory(Player p) {
        saveSpectateInventory(p);
    }

    public void restoreSpectateInventory(Player p) {
        // remove() makes restoring one-shot: a second call finds nothing and returns.
        ItemStack[][] saved = savedInventories.remove(p.getUniqueId());
        if (saved == null) return;
        p.getInventory().setContents(saved[0]);
        p.getInventory().setArmorContents(saved[1]);
        p.getInventory().setItemInOffHand(saved[2][0]);
    }

    public void restoreInventory(Player p) {
        restoreSpectateInventory(p);
    }

    // Hidden from everyone who cannot see alerts.
    public void applyVanish(Player p) {
        vanished.add(p.getUniqueId());
        for (Player other : Bukkit.getOnlinePlayers()) {
            // Only players online now are handled here; onJoin hides vanished staff from later
            // joiners, and ops or novaac.alerts holders keep seeing them.
            if (!other.equals(p) && !other.isOp() && !other.hasPermission("novaac.alerts")) other.hidePlayer(this, p);
        }
    }

    public void hideFromNonOps(Player p) {
        applyVanish(p);
    }

    public void removeVanish(Player p) {
        vanished.remove(p.getUniqueId());
        // Shown to every online player, including those who could already see them.
        for (Player other : Bukkit.getOnlinePlayers()) other.showPlayer(this, p);
    }

    public void showToAll(Player p) {
        removeVanish(p);
    }

    private ItemStack tool(Material material, String name, String lore) {
        return createItem(material, 0, name, lore);
    }

    public void giveSpectateItems(Player staff, Player target) {
        // Logged first; slots 0, 1, 4 and 8 are then overwritten with the compass, book, ban
        // hammer and barrier, whose names isStaffTool recognises.
        staffActivity.logSpectate(staff, target.getName());
        staff.getInventory().setItem(0, tool(Material.COMPASS, "§bTeleport to " + target.getName(), "§7Right-click: teleport to the target"));
        staff.getInventory().setItem(1, tool(Material.BOOK, "§eInspect " + target.getName(), "§7Right-click: open the target's inventory"));
        staff.getInventory().setItem(4, tool(Material.GOLDEN_AXE, "§c§lBan Hammer §7(" + target.getName() + ")", "§7Hit a player to ban them"));
        staff.getInventory().setItem(8, tool(Material.BARRIER, "§cStop spectating", "§7Right-click: leave spectate mode"));
    }

    public void removeAllSpectateItems(Player p) {
        ItemStack[] contents = p.getInventory().getContents();
        // Clears only items isStaffTool recognises; everything else in the inventory stays.
        for (int i = 0; i < contents.length; i++) {
            if (isStaffTool(contents[i])) p.getInventory().setItem(i, null);
        }
    }

    public void removeSpectateItems(Player p) {
        removeAllSpectateItems(p);
    }

    public void giveGenericBanHammer(Player p) {
        // addItem puts it into the first free slot; its name starts with the ban hammer prefix, so
        // onBanHammer accepts it.
        p.getInventory().addItem(tool(Material.GOLDEN_AXE, "§c§lBan Hammer", "§7Hit a player to ban them"));
    }

    public void giveBanHammer(Player p) {
        giveGenericBanHammer(p);
    }

    private boolean isStaffTool(ItemStack item) {
        // Staff tools are told apart by display name alone; the four prefixes match the names set
        // in giveSpectateItems and giveGenericBanHammer.
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return false;
        String name = item.getItemMeta().getDisplayName();
        return name.startsWith("§bTeleport to ") || name.startsWith("§eInspect ") || name.startsWith("§c§lBan Hammer") || name.equals("§cStop spectating");
    }

    public void recordNotification(Player p) {
        notified.add(p.getUniqueId());
    }

    // ---- commands ----

    /**
     * /nova goes to NovaCommand, except "toggle", which /ac runs too. The staff panel's short
     * commands run the matching /nova subcommand; /invsee and /ecsee open the staff panel's views.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        // Bare /nova and any /nova call whose first argument is not toggle, in any case, go to
        // NovaCommand.
        if (name.equals("nova") && (args.length == 0 || !args[0].equalsIgnoreCase("toggle"))) {
            return novaCommand.onCommand(sender, command, label, args);
        }
        // Everything else needs a player with admin rights; console senders get the no-permission
        // message too.
        if (!(sender instanceof Player p) || !isAdminExempt(p)) {
            sender.sendMessage(getConfig().getString("messages.no_permission", "No permission."));
            return true;
        }
        switch (name) {
            case "banhammer":
                return novaCommand.onCommand(sender, command, label, new String[] {"banhammer"});
            case "startspectating":
                // Without an argument the spectate subcommand gets no target name.
                return novaCommand.onCommand(sender, command, label, args.length > 0 ? new String[] {"spectate", args[0]} : new String[] {"spectate"});
            case "stopspectating":
                return novaCommand.onCommand(sender, command, label, new String[] {"unspectate"});
            case "invsee":
            case "ecsee":
                Player target = args.length > 0 ? Bukkit.getPlayer(args[0]) : null;
                // Only /ecsee falls back to offline data, looked up by the lower-cased name;
                // /invsee of an offline player reports not found.
                if (target == null && name.equals("ecsee") && args.length > 0 && offlineRecords.containsKey(args[0].toLowerCase())) {
                    staffPanel.openOfflineEnderChest(p, Bukkit.getOfflinePlayer(args[0]));
                } else if (target == null) {
                    p.sendMessage(getPrefix() + " - Player not found.");
                } else if (name.equals("invsee")) {
                    staffPanel.openPlayerInspect(p, target);
                } else {
                    staffPanel.openEnderChest(p, target);
                }
                return true;
            default:
                // Reached by /ac and /nova toggle; flips the global switch that handleFlag and
                // isCheckingActive read.
                anticheatEnabled = !anticheatEnabled;
                p.sendMessage(getPrefix() + " - Anti-cheat " + (anticheatEnabled ? "§aenabled" : "§cdisabled") + "§r.");
                return true;
        }
    }

    // ---- events no other class owns ----

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Players enter the id map on join so attack packets against them resolve; onQuit takes
        // them out.
        entitiesById.put(p.getEntityId(), p);
        // Creates the data now so the later join steps find it.
        getPlayerData(p);
        staffPanel.loadStaffPrefs(p);
        updateChecker.notifyPlayer(p);
        replayManager.track(p);
        // A client sends its brand in the configuration phase, before its player exists.
        String brand = packetListener != null ? PacketListenerImpl.takeBrand(p.getUniqueId()) : null;
        // takeBrand is only reached when the packet listener exists.
        if (brand != null) getPlayerData(p).setClientBrand(brand);
        // Staff already hidden stay hidden from a joining player who may not see them.
        if (!p.isOp() && !p.hasPermission("novaac.alerts")) {
            for (UUID id : vanished) {
                Player staff = Bukkit.getPlayer(id);
                if (staff != null) p.hidePlayer(this, staff);
            }
        }
    }

    // Runs last, so data a later quit handler asked for again is dropped too.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Clears the player from the id map, this class's maps and the per-player state of the
        // managers below.
        entitiesById.remove(p.getEntityId());
        notified.remove(p.getUniqueId());
        inspectTargets.remove(p.getUniqueId());
        dataStore.remove(p.getUniqueId());
        attackRateLimiter.forget(p.getUniqueId());
        softMitigation.clearPlayer(p.getUniqueId());
        replayBuffer.forgetPlayer(p.getUniqueId());
        replayManager.stopRecording(p);
        teleportManager.forgetPlayer(p);
        // Null when PacketEvents is absent, hence the guards.
        if (pingTracker != null) pingTracker.onPlayerQuit(p);
        if (packetListener != null) packetListener.forgetPlayer(p.getUniqueId());
    }

    // The hit checks: each judges the attacker of a melee hit.
    @EventHandler(ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p)) return;
        // Each hit by a player prunes non-player entities that are no longer valid, since players
        // are removed on quit instead; the victim is then put back so its id resolves.
        entitiesById.values().removeIf(e -> !(e instanceof Player) && !e.isValid());
        entitiesById.put(event.getEntity().getEntityId(), event.getEntity());
        PlayerData data = getPlayerData(p);
        long now = System.currentTimeMillis();
        // Each combat check runs only when its config entry is on; the killaura entry gates the
        // sprint-hit check.
        if (isCheckEnabled("combat", "aimassist")) combatCheck.runChecks(p, data, event.getEntity());
        if (isCheckEnabled("combat", "killaura")) combatCheck.checkSprintHit(p, data, event.getEntity());
        if (isCheckEnabled("combat", "criticals")) combatCheck.checkCriticals(p, data, event.getEntity());
        // Run before recordAttackClick, so these checks see the click history without this hit.
        for (Check check : hitChecks) check.runCheck(p, data, event);
        data.recordAttackClick(now);
        // Bedrock checks run after the click is recorded, so their history includes this hit.
        if (BedrockDetector.isBedrockPlayerWithData(p, data)) {
            for (Check check : bedrockHitChecks) check.runCheck(p, data, event);
        }
        // Without the packet listener nothing else counts the attack.
        if (packetListener == null) {
            attackRateLimiter.onAttack(p, data, now);
            data.recordAttack(now, 200L);
        }
        // Damage reduction and soft mitigation come last, after all checks above have run.
        attackRateLimiter.applyReduction(p, event, now);
        softMitigation.mitigate(p, data, event);
    }

    @EventHandler
    public void onResurrect(EntityResurrectEvent event) {
        // Only players are checked; other entities using a totem are ignored.
        if (event.getEntity() instanceof Player p) autoTotemCheck.runCheck(p, getPlayerData(p), event);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryCheck(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        PlayerData data = getPlayerData(p);
        // The totem check sees every inventory click; the chest-stealer check runs only when
        // enabled, with its description string used as the config category.
        autoTotemCheck.runCheck(p, data, event);
        if (isCheckEnabled(chestStealerCheck.getDescription(), "cheststealer")) chestStealerCheck.runCheck(p, data, event);
    }

    // Every command goes to the command log (newest last), the audit log, Discord, and the staff
    // whose command spy is on.
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player p = event.getPlayer();
        // Each line reads date | name: command, with the full message as typed.
        String line = logManager.formatLogDate(new java.util.Date()) + " | " + p.getName() + ": " + event.getMessage();
        logManager.addCommandLog(line);
        auditLogger.logCommand(p.getName(), event.getMessage());
        discordNotifier.sendCommandLog(p, event.getMessage(), isAuthorized(p));
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Spying staff see everyone's commands except their own.
            if (!staff.equals(p) && staffPanel.isSpying(staff)) staff.sendMessage("§8[Spy] §7" + p.getName() + ": §f" + event.getMessage());
        }
    }

    // PluginCommandHider hides the plug-in's commands only while its check is on; this list
    // (/novaac, /banhammer, /revokeac, /unrevokeac) stays hidden from the unauthorized always.
    @EventHandler(ignoreCancelled = true)
    public void onHiddenCommand(PlayerCommandPreprocessEvent event) {
        pluginHiderManager.onNovaCommandHide(event);
    }

    // A hit with the ban hammer freezes the target (PunishmentManager holds it still) and bans it
    // three seconds later; each staff member swings at most once every three seconds.
    @SuppressWarnings("unchecked")
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBanHammer(EntityDamageByEntityEvent event) {
        // LOWEST priority so the hit is cancelled before other handlers of this event see it;
        // needs an authorized staff member hitting a player while holding the hammer.
        if (!(event.getDamager() instanceof Player staff) || !(event.getEntity() instanceof Player target) || !isAuthorized(staff)) return;
        ItemStack hand = staff.getInventory().getItemInMainHand();
        if (!isStaffTool(hand) || !hand.getItemMeta().getDisplayName().startsWith("§c§lBan Hammer")) return;
        // Cancelled even when the cooldown then stops the ban, so a hammer hit never deals damage.
        event.setCancelled(true);
        Map<UUID, Long> cooldowns = punishmentManager.getBanHammerCooldowns();
        long now = System.currentTimeMillis();
        // add returns false when the target is already frozen, so a second hammer on that target
        // during the delay does nothing; the cooldown is stamped only after both tests pass.
        // Swings at 0 s and 2.5 s ban once, and a third at 3.1 s passes the cooldown.
        if (now - cooldowns.getOrDefault(staff.getUniqueId(), 0L) < 3000L || !punishmentManager.getFrozenForBan().add(target.getUniqueId())) return;
        cooldowns.put(staff.getUniqueId(), now);
        target.getWorld().strikeLightningEffect(target.getLocation());
        staff.sendMessage(getPrefix() + " - " + target.getName() + " is frozen and will be banned.");
        logManager.appendBanLog(logManager.formatLogDate(new java.util.Date()) + " | BAN HAMMER | " + target.getName() + " | By=" + staff.getName());
        discordNotifier.sendPunishmentLog(staff, target.getName(), "BAN", "Ban Hammer", 0);
        staffActivity.logBan(staff, target.getName(), "Ban Hammer", 0);
        auditLogger.logBan(target.getName(), "BAN", "Ban Hammer", "permanent");
        // 60 ticks is three seconds; the target is unfrozen just before the ban command runs.
        getServer().getScheduler().runTaskLater(this, () -> {
            punishmentManager.getFrozenForBan().remove(target.getUniqueId());
            punishmentManager.executeBanCommand(target.getName(), 0, "cheats", false);
        }, 60L);
    }

    // The spectate tools act on a right-click: teleport, inspect, leave.
    @EventHandler
    public void onSpectateTool(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        // Looked up before the tests, so any interaction creates the player's data if missing.
        Player target = getPlayerData(p).getSpectatedTarget();
        // RIGHT covers both right-click actions; without a spectated target the tools do nothing.
        if (!event.getAction().name().startsWith("RIGHT") || !isStaffTool(item) || target == null) return;
        if (item.getType() == Material.COMPASS) p.teleport(target.getLocation());
        else if (item.getType() == Material.BOOK) staffPanel.openPlayerInspect(p, target);
        else if (item.getType() == Material.BARRIER) novaCommand.onCommand(p, getCommand("nova"), "nova", new String[] {"unspectate"});
        else return;
        event.setCancelled(true);
    }

    // ---- packet helpers ----

    // True while the PacketEvents API is present and the packet listener is registered.
    public boolean isUsingPacketEvents() {
        return packetPipelineActive;
    }

    public boolean isPacketEventsActive() {
        return packetPipelineActive;
    }

    public boolean isPacketEngineActive() {
        return packetPipelineActive;
    }

    public boolean isPacketReplaySupported() {
        return packetPipelineActive;
    }

    /** Reads a VarInt length and that many UTF-8 bytes (a Minecraft string); "" when malformed. */
    public String decodeVarintString(byte[] raw) {
        if (raw == null) return "";
        int len = 0;
        int pos = 0;
        // Seven bits per byte, low group first, until a byte without the high bit; a shift above
        // 28 would mean a sixth byte, which a VarInt cannot have. A first byte of 3 followed by
        // three bytes gives a length of 3 starting at pos 1.
        for (int shift = 0; ; shift += 7) {
            if (pos >= raw.length || shift > 28) return "";
            byte b = raw[pos++];
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        // A fifth byte can set the sign bit and make the length negative; that, and a length
        // running past the array's end, both yield the empty string.
        if (len < 0 || len > raw.length - pos) return "";
        return new String(raw, pos, len, StandardCharsets.UTF_8);
    }

    /** Drops colour codes and control characters, trims, and caps the length at 64. */
    public String sanitizeClientString(String s) {
        if (s == null) return "";
        // Each section sign is removed together with the character after it, then control
        // characters go; a 70-character result keeps its first 64.
        String clean = s.replaceAll("§.", "").replaceAll("\\p{Cntrl}", "").trim();
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    // Stops the packet listener, e.g. when the plug-in's jar went away under a hot reload.
    public void disablePacketPipeline(String reason) {
        // Cleared before stopping, so isUsingPacketEvents is false even when stop throws.
        packetPipelineActive = false;
        try {
            if (packetListener != null) packetListener.stop();
        } catch (RuntimeException e) {
            getLogger().warning("Could not stop the packet listener: " + e);
        }
    }

    public void reportError(Throwable t, String context) {
        // Logs only the throwable's toString, not its stack trace; reportCriticalError differs
        // only in using severe.
        getLogger().warning("Error in " + context + ": " + t);
    }

    public void reportCriticalError(Throwable t, String context) {
        getLogger().severe("Error in " + context + ": " + t);
    }
}
