/*
 * Keeps per-player anticheat state in step with Bukkit lifecycle events. Join and quit notify the
 * session tracker. Join also detects Bedrock clients. Quit logs violation counts, stores an
 * offline snapshot and clears every per-UUID registry. Death records a timestamp. World change and
 * respawn reset movement data, buffers and counters, and set 20 grace ticks.
 */
package com.alpha.novaac;

import com.alpha.novaac.simulation.SimPhysVehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerListener implements Listener {
   private final Main plugin;
   /**
    * Shared formatter for the timestamp that begins each logout log line.
    */
   private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   public PlayerListener(Main plugin) {
      this.plugin = plugin;
   }

   @EventHandler
   public void onPlayerQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      if (this.plugin.getSessionTracker() != null) {
         this.plugin.getSessionTracker().onQuit(player);
      }

      PlayerData data;
      if ((data = this.plugin.getPlayerData(player)) != null) {
         data.resetBuffers();
         Map<String, Integer> violations;
         // Writes a line only when violations were counted, e.g. "<date> | name (LOGOUT) | Fly=3
         // Speed=1".
         if (!(violations = data.getViolationCounts()).isEmpty()) {
            StringBuilder builder;
            (builder = new StringBuilder()).append(logDateFormat.format(new Date())).append(" | ").append(player.getName()).append(" (LOGOUT) | ");
            violations.forEach((checkName, count) -> {
               builder.append(checkName).append("=").append(count).append(" ");
            });
            this.plugin.appendLog(builder.toString().trim());
         }
      }

      // Snapshot of the player's state so it can still be inspected while offline
      OfflineInspectRecord record;
      (record = new OfflineInspectRecord()).contents = player.getInventory().getContents();
      record.armor = player.getInventory().getArmorContents();
      record.enderChest = player.getEnderChest().getContents();
      record.effects = new ArrayList(player.getActivePotionEffects());
      record.playTime = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
      record.health = player.getHealth();
      record.foodLevel = player.getFoodLevel();
      record.gameMode = player.getGameMode();
      record.world = player.getWorld();
      // Keyed by lower-cased name; a later logout of the same name replaces the snapshot. It is
      // stored before clearPlayerData.
      this.plugin.offlineRecords.put(player.getName().toLowerCase(), record);
      this.plugin.clearPlayerData(player);
      // Removes per-UUID state from each static registry so it does not carry into the next
      // session.
      CheckStateRegistry.removeState(player.getUniqueId());
      MovementStateRegistry.removeState(player.getUniqueId());
      LiquidMovementCheck.removeState(player.getUniqueId());
      SimPhysVehicle.forget(player.getUniqueId());
   }

   @EventHandler
   public void onPlayerJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      if (this.plugin.getSessionTracker() != null) {
         this.plugin.getSessionTracker().onJoin(player);
      }

      PlayerData data;
      if ((data = this.plugin.getPlayerData(player)) != null) {
         boolean bedrock = BedrockDetector.isBedrockPlayerWithData(player, data);
         data.setBedrock(bedrock);
         // Platform is set only for Bedrock; other players keep PlayerData's default.
         if (bedrock) {
            data.setPlatform("Bedrock");
         }
      }

   }

   @EventHandler
   public void onPlayerDeath(PlayerDeathEvent event) {
      Player player = event.getEntity();
      PlayerData data;
      if ((data = this.plugin.getPlayerData(player)) != null) {
         data.setLastDeathTime(System.currentTimeMillis());
      }

   }

   @EventHandler
   public void onWorldChange(PlayerChangedWorldEvent event) {
      PlayerData data;
      if ((data = this.plugin.getPlayerData(event.getPlayer())) != null) {
         data.resetLocation();
         data.resetMovementState();
         data.resetBuffers();
         data.resetCounters();
         data.setGraceTicks(20);
      }

   }

   @EventHandler
   public void onPlayerRespawn(PlayerRespawnEvent event) {
      PlayerData data;
      if ((data = this.plugin.getPlayerData(event.getPlayer())) != null) {
         data.resetBuffers();
         data.resetCounters();
         data.resetMovementState();
         data.setGraceTicks(20);
         // Deferred two ticks so the reset runs after the player has been moved to the respawn
         // point.
         Bukkit.getScheduler().runTaskLater(this.plugin, data::resetLocation, 2L);
      }

   }
}
