/*
 * Registers bStats charts about the server environment and plugin activity, and holds the
 * in-memory counters those charts read. The constructor creates the Metrics instance and adds
 * every chart. Each chart supplier is a lambda the library evaluates later when it collects data,
 * so values reflect the state at collection time, not at startup. addFlag, addPunishment, addKick
 * and addBan are the only writers of the counters. Flag counts are kept per check name and are
 * also grouped into movement, combat and block categories by substring matches on the name.
 * Counters are atomic and the map is concurrent, so chart collection can read them while game code
 * updates them.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

public class StatsManager implements Listener {

    private final Main plugin;
    private final Metrics metrics;
    
    /**
     * Per-check totals keyed by the exact name passed to addFlag; names that differ in spelling or
     * case count separately.
     */
    private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();
    /**
     * These counters only grow and nothing here resets them, so charts report totals since this
     * object was created.
     */
    private final AtomicInteger totalFlags = new AtomicInteger(0);
    private final AtomicInteger punishments = new AtomicInteger(0);
    private final AtomicInteger kicks = new AtomicInteger(0);
    private final AtomicInteger bans = new AtomicInteger(0);
    
    public StatsManager(Main plugin) {
        this.plugin = plugin;
        this.metrics = new Metrics(plugin, 0);
        
        // Détecter la version du plugin
        metrics.addCustomChart(new SimplePie("plugin_version", () -> {
            return "0.60.00";
        }));
        
        // Détecter la version Minecraft
        metrics.addCustomChart(new SimplePie("mc_version", () -> {
            String version = Bukkit.getBukkitVersion();
            // Extraire la version Minecraft (ex: "1.20.1" depuis "1.20.1-R0.1-SNAPSHOT")
            return version.split("-")[0];
        }));
        
        // Détecter le type de serveur
        metrics.addCustomChart(new SimplePie("server_type", () -> {
            String version = Bukkit.getVersion();
            // Tests run in order and the first match wins, so a version string containing both
            // Paper and Bukkit reports Paper.
            if (version.contains("Paper")) return "Paper";
            if (version.contains("Spigot")) return "Spigot";
            if (version.contains("Bukkit")) return "Bukkit";
            return "Other";
        }));
        
        // Détecter la version Java
        metrics.addCustomChart(new SimplePie("java_version", () -> {
            String javaVersion = System.getProperty("java.version");
            // Retirer la partie après "_" (ex: "1.8.0" depuis "1.8.0_292")
            return javaVersion.split("_")[0];
        }));
        
        // Détecter le système d'exploitation
        metrics.addCustomChart(new SimplePie("os_type", () -> {
            // Lower-casing makes the match case-insensitive; tests run in order and the first
            // match wins.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) return "Windows";
            if (os.contains("linux")) return "Linux";
            if (os.contains("mac")) return "MacOS";
            return "Other";
        }));
        
        // Détecter le support Bedrock
        metrics.addCustomChart(new SimplePie("bedrock_support", () -> {
            // Check if Floodgate is present as the primary bridge for Geyser
            if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
                return "Enabled";
            }
            return "Disabled";
        }));
        
        // Détecter le type de librairie de paquets utilisé
        metrics.addCustomChart(new SimplePie("packet_library", () -> {
            boolean usingPacketEvents = plugin.isUsingPacketEvents();
            boolean hasProtocolLib = Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
            
            // The two booleans map to four labels, with the case of both checked first.
            if (usingPacketEvents && hasProtocolLib) return "Both";
            if (usingPacketEvents) return "PacketEvents Only";
            if (hasProtocolLib) return "ProtocolLib Only";
            return "None (Legacy Bukkit)";
        }));
        
        // Copies the live counts into a new map at each collection, so the library receives plain
        // integers. Each count is read separately, so flags added during the copy may appear in
        // some entries only.
        metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
            Map<String, Integer> data = new HashMap<>();
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                data.put(entry.getKey(), entry.getValue().get());
            }
            return data;
        }));
        
        // Each method reference reads the counter's current value every time the library collects.
        metrics.addCustomChart(new SingleLineChart("total_flags", totalFlags::get));
        
        metrics.addCustomChart(new SingleLineChart("punishments", punishments::get));
        
        metrics.addCustomChart(new SingleLineChart("kicks", kicks::get));
        
        metrics.addCustomChart(new SingleLineChart("bans", bans::get));
        
        metrics.addCustomChart(new DrilldownPie("online_players", () -> {
            Map<String, Map<String, Integer>> map = new HashMap<>();
            int count = Bukkit.getOnlinePlayers().size();
            String range;
            // The outer key is a size range and the inner key the exact count, with value 1. For
            // example, 37 players online gives {"26-50": {"37": 1}}.
            if (count == 0) range = "0";
            else if (count <= 10) range = "1-10";
            else if (count <= 25) range = "11-25";
            else if (count <= 50) range = "26-50";
            else if (count <= 100) range = "51-100";
            else range = "100+";
            
            Map<String, Integer> entry = new HashMap<>();
            entry.put(String.valueOf(count), 1);
            map.put(range, entry);
            return map;
        }));
        
        // Statistiques détaillées par catégorie de violation
        metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
            // A check name joins the first category whose substring it contains, and names
            // matching none are ignored here. A strict winner is needed: movement 5, combat 5,
            // block 0 returns Other, as do all zeros.
            int movement = 0, combat = 0, block = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                String check = entry.getKey().toLowerCase();
                int flags = entry.getValue().get();
                if (check.contains("fly") || check.contains("speed") || check.contains("step") || check.contains("jump")) {
                    movement += flags;
                } else if (check.contains("aura") || check.contains("reach") || check.contains("click")) {
                    combat += flags;
                } else if (check.contains("scaffold") || check.contains("place")) {
                    block += flags;
                }
            }
            if (movement > combat && movement > block) return "Movement";
            if (combat > movement && combat > block) return "Combat";
            if (block > movement && block > combat) return "Block";
            return "Other";
        }));
        
        // Distribution des flags par catégorie
        metrics.addCustomChart(new AdvancedPie("flags_by_category", () -> {
            // Uses the same matching as the previous chart, but names matching no category add to
            // Other. All four keys are always present, even when zero.
            Map<String, Integer> categories = new HashMap<>();
            int movement = 0, combat = 0, block = 0, other = 0;
            for (Map.Entry<String, AtomicInteger> entry : flagCounts.entrySet()) {
                String check = entry.getKey().toLowerCase();
                int flags = entry.getValue().get();
                if (check.contains("fly") || check.contains("speed") || check.contains("step") || check.contains("jump")) {
                    movement += flags;
                } else if (check.contains("aura") || check.contains("reach") || check.contains("click")) {
                    combat += flags;
                } else if (check.contains("scaffold") || check.contains("place")) {
                    block += flags;
                } else {
                    other += flags;
                }
            }
            categories.put("Movement", movement);
            categories.put("Combat", combat);
            categories.put("Block", block);
            categories.put("Other", other);
            return categories;
        }));
        
        // Statistiques de joueurs en ligne
        metrics.addCustomChart(new SingleLineChart("online_players_count", () -> Bukkit.getOnlinePlayers().size()));
        
        // Statut du rollback
        metrics.addCustomChart(new SimplePie("rollback_enabled", () -> {
            // Read from the config at each collection, so a reload is reflected; a missing key
            // counts as disabled.
            return plugin.getConfig().getBoolean("rollback.enabled", false) ? "Enabled" : "Disabled";
        }));
        
        // Statistiques de préréglage actif
        metrics.addCustomChart(new SimplePie("preset_active", () -> {
            // A missing key counts as preset 1, and any value outside 0 to 3 is reported as
            // Custom.
            int preset = plugin.getConfig().getInt("preset.active", 1);
            switch (preset) {
                case 0: return "Disabled";
                case 1: return "Alerts Only";
                case 2: return "Alerts+Kick+TP";
                case 3: return "Alerts+Kick";
                default: return "Custom";
            }
        }));
    }
    
    /**
     * Increments both the overall total and the per-check counter, so once both increments finish
     * the total equals the sum of all per-check counts.
     */
    public void addFlag(String checkName) {
        totalFlags.incrementAndGet();
        // computeIfAbsent creates a name's counter atomically on first use, so concurrent first
        // flags for the same check share one counter.
        flagCounts.computeIfAbsent(checkName, k -> new AtomicInteger(0)).incrementAndGet();
    }
    
    public void addPunishment() {
        punishments.incrementAndGet();
    }
    
    public void addKick() {
        kicks.incrementAndGet();
    }
    
    public void addBan() {
        bans.incrementAndGet();
    }
}
