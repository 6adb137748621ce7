/*
 * Keeps each attacker's most recent hit targets, as entity ids with timestamps, and later passes
 * those recorded within 500 ms of a given time to the hit handler again. recordEvent appends under
 * the per-player deque's lock and drops the oldest entries; replayEvents copies and clears the
 * deque under the same lock, then replays outside it. Entities are resolved through
 * Main.entitiesById only at replay time, and forgetPlayer discards a player's queue.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class ReplayBuffer {
   private static final int PER_PLAYER_LIMIT = 5;
   private static final long REPLAY_WINDOW_MS = 500L;
   private final Main plugin;
   /**
    * ArrayDeque is not thread-safe, so additions, the copy and the clear each run while holding
    * that deque's own lock.
    */
   private final ConcurrentHashMap<UUID, Deque<TimedEntityRef>> eventsByPlayer = new ConcurrentHashMap();

   public ReplayBuffer(Main plugin) {
      this.plugin = plugin;
   }

   public final void recordEvent(Player attacker, PlayerData attackerData, int targetEntityId, long timestamp) {
      if (attacker != null) {
         if (attackerData != null) {
            Deque<TimedEntityRef> deque = this.eventsByPlayer.computeIfAbsent(attacker.getUniqueId(), (k) -> {
               return new ArrayDeque();
            });
            synchronized(deque) {
               // For example, a sixth event evicts the oldest of five.
               while(deque.size() >= PER_PLAYER_LIMIT) {
                  deque.pollFirst();
               }

               deque.addLast(new TimedEntityRef(targetEntityId, timestamp));
            }
         }
      }
   }

   /**
    * The queue is drained even when no logger is available or the events are stale, so those
    * events are discarded and not kept for later. With currentTime 10000, an event at 9400 falls
    * below the 9500 threshold and is dropped.
    */
   public final void replayEvents(Player player, PlayerData data, long currentTime) {
      if (player != null) {
         if (data != null) {
            Deque<TimedEntityRef> deque = this.eventsByPlayer.get(player.getUniqueId());
            if (deque != null) {
               if (!deque.isEmpty()) {
                  ArrayDeque<TimedEntityRef> events;
                  synchronized(deque) {
                     // Re-checked under the lock because another thread may have drained the deque
                     // after the unlocked check.
                     if (deque.isEmpty()) {
                        return;
                     }

                     events = new ArrayDeque<>(deque);
                     deque.clear();
                  }

                  HitHandler logger = this.plugin.getEventLogger();
                  if (logger == null) {
                     return;
                  } else {
                     long threshold = currentTime - REPLAY_WINDOW_MS;
                     Iterator<TimedEntityRef> it = events.iterator();

                     while(it.hasNext()) {
                        TimedEntityRef ref = it.next();
                        if (ref.timestamp >= threshold) {
                           Entity target = Main.entitiesById.get(ref.entityId);
                           if (target != null && target.isValid()) {
                              try {
                                 logger.handleReplay(player, target, target.getLocation(), player.getLocation().clone());
                              } catch (Throwable e) {
                                 Bukkit.getLogger().log(Level.WARNING, "Failed to replay hit event for " + player.getName(), e);
                              }
                           }
                        }
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Null is ignored; the next recordEvent for this player starts a new queue.
    */
   public final void forgetPlayer(UUID playerUUID) {
      if (playerUUID != null) {
         this.eventsByPlayer.remove(playerUUID);
      }
   }
}
