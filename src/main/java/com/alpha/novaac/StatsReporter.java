/*
 * Registers bStats charts and keeps counters that other code raises through the record methods.
 * Each chart is given a lambda that bStats calls when it collects data, so values reflect the
 * counters, config, plugins and online players at that moment rather than at registration. The
 * counters are atomics and flagCounts is a concurrent map, so record calls from any thread can run
 * while collection reads them. The counts only grow; nothing here resets them.
 */
package com.alpha.novaac;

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

public class StatsReporter implements Listener {
   private final Main plugin;
   private final Metrics metrics;
   /**
    * Flags per check name. Each counter is created on that name's first flag.
    */
   private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();
   private final AtomicInteger totalFlags = new AtomicInteger(0);
   private final AtomicInteger punishmentCount = new AtomicInteger(0);
   private final AtomicInteger kickCount = new AtomicInteger(0);
   private final AtomicInteger banCount = new AtomicInteger(0);

   public StatsReporter(Main plugin) {
      this.plugin = plugin;
      metrics = new Metrics(plugin, 31002); // Register on BStats with plugin

      // Plugin & Version
      metrics.addCustomChart(new SimplePie("plugin_version", () -> Main.version));
      // Keeps the text before the first '-' of the game version ("1.21.4-R0.1-SNAPSHOT" gives "1.21.4").
      metrics.addCustomChart(new SimplePie("mc_version", () -> Bukkit.getBukkitVersion().split("-")[0]));

      // Server
      metrics.addCustomChart(new SimplePie("server_type", () -> {
         String version = Bukkit.getVersion();
         // The first match wins, so a version string containing both "Paper" and "Spigot" reports
         // Paper.
         if (version.contains("Paper")) return "Paper";
         if (version.contains("Spigot")) return "Spigot";
         if (version.contains("Bukkit")) return "Bukkit";
         return "Other";
      }));
      // Keeps the text before the first underscore, so a value like 1.8.0_N gives 1.8.0. Strings
      // without an underscore pass through whole.
      metrics.addCustomChart(new SimplePie("java_version", () -> System.getProperty("java.version").split("_")[0]));
      metrics.addCustomChart(new SimplePie("os_type", () -> {
         // Lower-casing makes the matches case-insensitive. The checks run in order and the first
         // hit decides.
         String os = System.getProperty("os.name").toLowerCase();
         if (os.contains("win")) return "Windows";
         if (os.contains("linux")) return "Linux";
         if (os.contains("mac")) return "MacOS";
         return "Other";
      }));
      metrics.addCustomChart(new SimplePie("bedrock_support", () -> {
         // Reflects whether the floodgate plugin is enabled when data is collected.
         boolean floodgate = Bukkit.getPluginManager().isPluginEnabled("floodgate");
         return floodgate ? "Enabled" : "Disabled";
      }));
      metrics.addCustomChart(new SimplePie("packet_library", () -> {
         boolean packetEvents = plugin.isPacketEventsActive();
         boolean protocolLib = Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
         if (packetEvents && protocolLib) return "Both";
         if (packetEvents) return "PacketEvents Only";
         if (protocolLib) return "ProtocolLib Only";
         return "None (Legacy Bukkit)";
      }));

      // Flags & Punishments
      metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
         // Copies each counter's current int into a plain map, which is the shape AdvancedPie
         // expects.
         Map<String, Integer> map = new HashMap<>();
         for (Map.Entry<String, AtomicInteger> e : flagCounts.entrySet())
            map.put(e.getKey(), e.getValue().get());
         return map;
      }));
      // Each line chart reports the running total since startup, not a per-interval count.
      metrics.addCustomChart(new SingleLineChart("total_flags", totalFlags::get));
      metrics.addCustomChart(new SingleLineChart("punishments", punishmentCount::get));
      metrics.addCustomChart(new SingleLineChart("kicks", kickCount::get));
      metrics.addCustomChart(new SingleLineChart("bans", banCount::get));

      // Players
      metrics.addCustomChart(new DrilldownPie("online_players", () -> {
         // Outer key is the size bucket and inner key the exact count with value 1. For example,
         // 17 players gives {"11-25": {"17": 1}}.
         Map<String, Map<String, Integer>> map = new HashMap<>();
         int size = Bukkit.getOnlinePlayers().size();
         String bucket;
         // Upper bounds are inclusive: 100 players falls in "51-100" and 101 in "100+".
         if (size == 0) bucket = "0";
         else if (size <= 10) bucket = "1-10";
         else if (size <= 25) bucket = "11-25";
         else if (size <= 50) bucket = "26-50";
         else if (size <= 100) bucket = "51-100";
         else bucket = "100+";
         Map<String, Integer> value = new HashMap<>();
         value.put(String.valueOf(size), 1);
         map.put(bucket, value);
         return map;
      }));
      metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
         // Check names are sorted into categories by substring, and the first matching group wins,
         // so a name containing both "speed" and "reach" counts as Movement. Names matching no
         // group are left out of this chart.
         int movement = 0, combat = 0, block = 0;
         for (Map.Entry<String, AtomicInteger> e : flagCounts.entrySet()) {
            String name = e.getKey().toLowerCase();
            int flags = e.getValue().get();
            if (name.contains("fly") || name.contains("speed") || name.contains("step") || name.contains("jump"))
               movement += flags;
            else if (name.contains("aura") || name.contains("reach") || name.contains("click"))
               combat += flags;
            else if (name.contains("scaffold") || name.contains("place"))
               block += flags;
         }
         // Strict comparisons mean any tie for the top, including all zero, reports "Other". For
         // example, movement 5, combat 5 and block 1 give "Other".
         if (movement > combat && movement > block) return "Movement";
         if (combat > movement && combat > block) return "Combat";
         if (block > movement && block > combat) return "Block";
         return "Other";
      }));
      metrics.addCustomChart(new AdvancedPie("flags_by_category", () -> {
         Map<String, Integer> map = new HashMap<>();
         // Uses the same substring rules as most_flagged_category, but unmatched names go to
         // Other. The two lists must be edited together.
         int movement = 0, combat = 0, block = 0, other = 0;
         for (Map.Entry<String, AtomicInteger> e : flagCounts.entrySet()) {
            String name = e.getKey().toLowerCase();
            int flags = e.getValue().get();
            if (name.contains("fly") || name.contains("speed") || name.contains("step") || name.contains("jump"))
               movement += flags;
            else if (name.contains("aura") || name.contains("reach") || name.contains("click"))
               combat += flags;
            else if (name.contains("scaffold") || name.contains("place"))
               block += flags;
            else
               other += flags;
         }
         map.put("Movement", movement);
         map.put("Combat", combat);
         map.put("Block", block);
         map.put("Other", other);
         return map;
      }));
      metrics.addCustomChart(new SingleLineChart("online_players_count", () -> Bukkit.getOnlinePlayers().size()));

      // Settings & Misc
      metrics.addCustomChart(new SimplePie("rollback_enabled", () -> {
         // Reports Disabled when the key is missing.
         return plugin.getConfig().getBoolean("rollback.enabled", false) ? "Enabled" : "Disabled";
      }));
      metrics.addCustomChart(new SimplePie("preset_active", () -> {
         // A missing key defaults to 1, "Alerts Only". Any value outside 0 to 3 reports "Custom".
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

   public void recordFlag(String checkName) {
      totalFlags.incrementAndGet();
      // computeIfAbsent creates the counter atomically, so concurrent first flags for one name
      // share a single counter.
      flagCounts.computeIfAbsent(checkName, k -> new AtomicInteger(0)).incrementAndGet();
   }

   /**
    * Each of these bumps one independent counter, so whether a kick also counts as a punishment
    * depends on which methods the caller invokes.
    */
   public void recordPunishment() {
      punishmentCount.incrementAndGet();
   }

   public void recordKick() {
      kickCount.incrementAndGet();
   }

   public void recordBan() {
      banCount.incrementAndGet();
   }
}
