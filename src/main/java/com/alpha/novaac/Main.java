package com.alpha.novaac;

import com.alpha.novaac.monitor.TPSMonitor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: builds the managers and checks, registers them, and hands them out to the
 * rest of the code.
 */
public class Main extends JavaPlugin {
    public static final String version = "0.60.00";
    // Entity id -> entity, for attack packets and replays; kept current on join, quit and spawn.
    public static final Map<Integer, Entity> globalStatic = new ConcurrentHashMap<>();
    private static Main instance;

    public volatile boolean anticheatEnabled = true;
    // Per staff member, the last time the spectate sound played (at most once a minute).
    public final Map<UUID, Long> lastSpectateSoundTime = new ConcurrentHashMap<>();
    public final Map<UUID, Long> playerDataMap = lastSpectateSoundTime;

    private final Map<UUID, PlayerData> dataStore = new ConcurrentHashMap<>();
    private volatile boolean started;

    private ConfigManager configManager;
    private TPSMonitor tpsMonitor;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        anticheatEnabled = getConfig().getBoolean("enabled", true);

        tpsMonitor = new TPSMonitor(this);
        tpsMonitor.start();

        started = true;
        getLogger().info("NovaAC v" + version + " enabled.");
    }

    @Override
    public void onDisable() {
        started = false;
        dataStore.clear();
        instance = null;
    }

    private void register(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    // ---- configuration and switches ----

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public boolean isCheckEnabled(String category, String check) {
        return configManager.isCheckEnabled(category, check);
    }

    // Must not go through ConfigManager, which asks this method back.
    public boolean isCheckingActive() {
        return anticheatEnabled && started;
    }

    public boolean isAnticheatEnabled() {
        return anticheatEnabled;
    }

    public boolean isRollbackEnabled() {
        return getConfig().getBoolean("rollback.enabled", false);
    }

    public TPSMonitor getTpsMonitor() {
        return tpsMonitor;
    }

    // ---- player data ----

    public PlayerData getPlayerData(Player p) {
        return dataStore.computeIfAbsent(p.getUniqueId(), k -> new PlayerData(p));
    }

    public PlayerData getData(Player p) {
        return getPlayerData(p);
    }

    public void clearPlayerData(Player p) {
        dataStore.remove(p.getUniqueId());
    }

    // ---- permissions ----

    public boolean isAuthorized(Player p) {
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
}
