/*
 * Sends rate-limited position corrections to players and tracks each one until the client confirms
 * it or a fallback fires. A correction goes out as a server position packet followed by a ping
 * with the same id, and a task scheduled 10 ticks later teleports through the server if no
 * matching confirmation cancels it. Targets come from resolveTarget. Three concurrent maps keyed
 * by player hold the pending teleport, the last correction time and the burst count. forgetPlayer
 * and clearPending remove these entries and cancel scheduled tasks.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

public class TeleportManager {
   private final Main plugin;
   private final MovementCheckListener locator;
   /**
    * Holds at most one entry per player; a new dispatch replaces any existing entry.
    */
   private final Map<Player, PendingTeleport> pendingTeleports = new ConcurrentHashMap<>();
   private final Map<Player, Long> lastTeleportTimes = new ConcurrentHashMap<>();
   private final Map<Player, Integer> teleportCounts = new ConcurrentHashMap<>();
   /**
    * Starts at 1000, so the first id handed out is 1001.
    */
   private final AtomicInteger teleportIds = new AtomicInteger(1000);
   private static final long TELEPORT_COOLDOWN_MS = 500L;

   public TeleportManager(Main plugin, MovementCheckListener locator) {
      this.plugin = plugin;
      this.locator = locator;
   }

   /**
    * Only an exact id match clears the entry; an unknown or older id is ignored. On a match the
    * fallback task is cancelled, so no server-side teleport follows, and the player's teleport
    * state is set to 3.
    */
   public void confirmTeleport(Player player, int id) {
      PendingTeleport teleport = this.pendingTeleports.get(player);
      if (teleport != null && teleport.id == id) {
         if (teleport.task != null) {
            teleport.task.cancel();
         }

         this.pendingTeleports.remove(player);
         PlayerData data = this.plugin.getPlayerData(player);
         if (data != null) {
            data.setTeleportState(3);
         }

      }
   }

   /**
    * Cancels every scheduled fallback before clearing all three maps, so no stale task runs
    * afterwards.
    */
   public void clearPending() {
      Iterator<PendingTeleport> iterator = this.pendingTeleports.values().iterator();

      while(iterator.hasNext()) {
         PendingTeleport teleport = iterator.next();
         if (teleport.task != null) {
            teleport.task.cancel();
         }
      }

      this.pendingTeleports.clear();
      this.lastTeleportTimes.clear();
      this.teleportCounts.clear();
   }

   public void forgetPlayer(Player player) {
      if (player != null) {
         PendingTeleport teleport = this.pendingTeleports.remove(player);
         if (teleport != null && teleport.task != null) {
            teleport.task.cancel();
         }

         this.lastTeleportTimes.remove(player);
         this.teleportCounts.remove(player);
      }
   }

   /**
    * Only a PlayerMoveEvent is changed; its destination becomes the resolved target using the from
    * location as the request. Other Cancellable events pass through untouched.
    */
   public void handleMoveEvent(Player player, PlayerData data, Cancellable event) {
      if (event instanceof PlayerMoveEvent) {
         PlayerMoveEvent moveEvent = (PlayerMoveEvent)event;
         Location prevLocation = moveEvent.getFrom();
         Location actualLocation = this.resolveTarget(player, data, prevLocation);
         moveEvent.setTo(actualLocation);
      }
   }

   public void sendCorrection(Player player, PlayerData data, Location targetLocation) {
      if (player != null && data != null) {
         // While a teleport is pending, corrections are skipped entirely.
         if (!this.isPendingTeleport(player)) {
            long now = System.currentTimeMillis();
            long lastTime = this.lastTeleportTimes.getOrDefault(player, 0L);
            // Corrections closer than 250 ms to the previous one are dropped.
            if (now - lastTime < 250L) {
               return;
            }

            // Corrections per burst are limited; the count resets after 5 seconds
            int count = this.teleportCounts.getOrDefault(player, 0);
            // Example: a correction 300 ms after the last keeps the count, while one 6 s later
            // restarts it at 0. At most three corrections go out while each follows the previous
            // within 5 s.
            if (now - lastTime > 5000L) {
               count = 0;
            }

            if (count >= 3) {
               return;
            }

            Location destination = this.resolveTarget(player, data, targetLocation);
            // The resolved target is then moved onto ground when the locator finds one.
            Location safeLocation = this.locator.findGroundLocation(destination);
            if (safeLocation != null) {
               destination = safeLocation;
            }

            // Copying the player's current yaw and pitch makes the correction change position
            // only, not view direction.
            destination.setYaw(player.getLocation().getYaw());
            destination.setPitch(player.getLocation().getPitch());
            // This return comes before the time and count are recorded, so a skipped correction
            // uses none of the burst budget.
            if (data.hasPendingDamage()) {
               return;
            }

            this.lastTeleportTimes.put(player, now);
            this.teleportCounts.put(player, count + 1);
            this.dispatchTeleport(player, data, destination);
         }
      }
   }

   private void dispatchTeleport(Player player, PlayerData data, Location destination) {
      int id = this.teleportIds.incrementAndGet();
      // Wrap the id back to 1000 before it nears the int limit
      if (id > Integer.MAX_VALUE - 1000) {
         this.teleportIds.set(1000);
         id = this.teleportIds.incrementAndGet();
      }

      // The pending entry keeps a clone, while the fallback task and the packet use the
      // destination object itself.
      PendingTeleport pending = new PendingTeleport(destination.clone(), id);
      this.pendingTeleports.put(player, pending);
      data.recordTeleport(destination, id);
      data.setTeleportId(id);
      // 10 ticks later, unless cancelled by a confirmation, the task drops the entry and teleports
      // the player server-side.
      pending.task = Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
         this.pendingTeleports.remove(player);
         this.finishTeleport(player, destination);
      }, 10L);
      double x = destination.getX();
      double y = destination.getY();
      double z = destination.getZ();
      float yaw = destination.getYaw();
      float pitch = destination.getPitch();
      // Flags byte 0 marks every coordinate and angle as absolute, and the id is carried as the
      // teleport id.
      WrapperPlayServerPlayerPositionAndLook posPacket = new WrapperPlayServerPlayerPositionAndLook(x, y, z, yaw, pitch, (byte)0, id, false);
      PacketEvents.getAPI().getPlayerManager().sendPacket(player, posPacket);
      WrapperPlayServerPing ping = new WrapperPlayServerPing(id);
      PacketEvents.getAPI().getPlayerManager().sendPacket(player, ping);
   }

   private void finishTeleport(Player player, Location destination) {
      // Players who went offline before the fallback fires are skipped.
      if (player.isOnline()) {
         player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
         // Velocity is replaced with a small downward value right after the teleport.
         player.setVelocity(new Vector(0.0D, -0.08D, 0.0D));
      }
   }

   public boolean isPendingTeleport(Player player) {
      PendingTeleport pending = this.pendingTeleports.get(player);
      if (pending == null) {
         return false;
      } else {
         // Entries older than 1500 ms count as expired and are removed here, so a stale entry
         // stops blocking corrections once that time has passed.
         long elapsed = System.currentTimeMillis() - pending.createdAt;
         if (elapsed > 1500L) {
            this.pendingTeleports.remove(player);
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Priority is rollback location, then safe location, then ground near the request, then the
    * request itself. The stored locations and the request are cloned, so callers can edit yaw and
    * pitch without changing player data.
    */
   public Location resolveTarget(Player player, PlayerData data, Location requested) {
      Location rollback = data.getRollbackLocation();
      if (rollback != null) {
         return rollback.clone();
      } else {
         Location safe = data.getSafeLocation();
         if (safe != null) {
            return safe.clone();
         } else {
            Location ground = this.locator.findGroundLocation(requested);
            if (ground != null) {
               return ground;
            } else {
               return requested.clone();
            }
         }
      }
   }
}
