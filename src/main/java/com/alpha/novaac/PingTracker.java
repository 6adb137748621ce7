/*
 * Measures round-trip latency by sending ping packets with random ids, recording each send time
 * per player, and turning the matching pong into a smoothed latency that is handed to PlayerData
 * and the plugin's tracker. Two repeating tasks started in the constructor call sendPing. One
 * pings every online player each second. The other runs every 3 ticks and pings players whose
 * PlayerData shows raised violation levels or movement values, at most once per 100 ms each.
 * pendingPings and pingQueues hold the same ids per player, and the queue's order decides which id
 * is evicted first. Per-player entries stay until onPlayerQuit removes them.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PingTracker {
   private final Main plugin;
   /**
    * Per player, maps a ping id to its send time in ms. An entry leaves when its pong arrives or
    * when the id is evicted from the player's queue.
    */
   private final ConcurrentHashMap<Player, Map<Integer, Long>> pendingPings = new ConcurrentHashMap<>();
   /**
    * Ids in the order they were sent, so the oldest ones can be dropped once more than
    * MAX_PENDING_PINGS are outstanding.
    */
   private final ConcurrentHashMap<Player, ConcurrentLinkedDeque<Integer>> pingQueues = new ConcurrentHashMap<>();
   /**
    * Last smoothed latency in ms, used as the base for the next moving average in handlePong.
    */
   private final ConcurrentHashMap<Player, Integer> lastLatency = new ConcurrentHashMap<>();
   private static final int PING_PERIOD_TICKS = 3;
   private static final int MAX_PENDING_PINGS = 20;
   /**
    * Send time of the last ping from the high-priority task only; the once-per-second task does
    * not update it.
    */
   private final ConcurrentHashMap<Player, Long> lastPingSent = new ConcurrentHashMap<>();

   public PingTracker(Main plugin) {
      this.plugin = plugin;

      Bukkit.getScheduler().runTaskTimer(plugin, () -> {
         long now = System.currentTimeMillis();
         for (Player p : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerData(p);
            if (data == null) continue;

            // Any one of these conditions makes the player high priority. Players without
            // PlayerData were skipped above.
            boolean highPriority = data.getViolationLevel("Speed") > 0.5
                    || data.getViolationLevel("Fly") > 0.5
                    || data.getPingValue() > 5
                    || data.getDeltaSquared() > 30.0;

            if (!highPriority) continue;

            Long last = lastPingSent.get(p);
            // Skips when the last priority ping was 100 ms ago or less. For example, last at 1000
            // skips at 1100 and sends at 1101.
            if (last != null && now - last <= 100) continue;

            sendPing(p);
            lastPingSent.put(p, now);
         }
      }, 5L, PING_PERIOD_TICKS);

      // Baseline ping for everyone every 20 ticks. Players without PlayerData are filtered inside
      // sendPing.
      Bukkit.getScheduler().runTaskTimer(plugin, () -> {
         for (Player p : Bukkit.getOnlinePlayers()) {
            sendPing(p);
         }
      }, 20L, 20L);
   }

   public void sendPing(Player player) {
      PlayerData data = plugin.getPlayerData(player);
      if (data == null) return;

      // Math.random()*30000 lies in [0, 30000), the cast truncates it to 0..29999, and adding 1000
      // gives ids from 1000 to 30999.
      int id = (int)(Math.random() * 30000.0) + 1000;

      // The time is stored before the packet goes out, so the measured round trip includes the
      // send.
      pendingPings
              .computeIfAbsent(player, k -> new ConcurrentHashMap<>())
              .put(id, System.currentTimeMillis());

      data.toLocation(id);

      ConcurrentLinkedDeque<Integer> queue = pingQueues.computeIfAbsent(player, k -> new ConcurrentLinkedDeque<>());
      queue.addLast(id);

      // Once a 21st id is queued, the oldest is polled and also removed from pendingPings, so a
      // late pong for it is ignored by handlePong.
      while (queue.size() > MAX_PENDING_PINGS) {
         Integer old = queue.pollFirst();
         if (old != null) {
            Map<Integer, Long> pending = pendingPings.get(player);
            if (pending != null) pending.remove(old);
         }
      }

      PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(id));
   }

   /**
    * Milliseconds since the oldest still-pending ping, or 0 when there is none.
    */
   public int getOldestPingAge(Player player) {
      Map<Integer, Long> pending = pendingPings.get(player);
      if (pending == null || pending.isEmpty()) return 0;

      long oldest = Long.MAX_VALUE;
      for (Long sentAt : pending.values()) {
         if (sentAt != null && sentAt < oldest) {
            oldest = sentAt;
         }
      }

      if (oldest == Long.MAX_VALUE) return 0;
      // Clamped at 0 if the clock moved back. For example, sent at 5000 and now 5350 gives 350.
      return (int)Math.max(0L, System.currentTimeMillis() - oldest);
   }

   public int getPendingCount(Player player) {
      Map<Integer, Long> pending = pendingPings.get(player);
      return pending == null ? 0 : pending.size();
   }

   /**
    * Only PONG packets are handled. Any other packet type passed in does nothing.
    */
   public void handlePong(Player player, PacketReceiveEvent e) {
      if (e.getPacketType() == PacketType.Play.Client.PONG) {
         int pongId = new WrapperPlayClientPong(e).getId();

         Map<Integer, Long> pending = pendingPings.get(player);
         if (pending == null) return;
         Long sentAt = pending.remove(pongId);
         // Ids that are unknown, already answered or evicted leave the latency unchanged.
         if (sentAt == null) return;

         ConcurrentLinkedDeque<Integer> queue = pingQueues.get(player);
         if (queue != null) {
            // Keeps the queue in step with pendingPings so eviction counts only unanswered ids.
            queue.remove(pongId);
         }

         int newLatency = (int)Math.max(0L, System.currentTimeMillis() - sentAt);
         PlayerData data = plugin.getPlayerData(player);

         if (data != null) {
            data.yawDelta(pongId);
         }

         Integer previous = lastLatency.get(player);
         // An exponential moving average weighting the previous value 3/4. For example, previous
         // 100 and new 200 give 75 + 50 = 125. The first sample is used as is.
         int smoothed = previous != null
                 ? (int)Math.round(previous * 0.75 + newLatency * 0.25)
                 : newLatency;
         lastLatency.put(player, smoothed);

         if (data != null) {
            // The smoothed value goes to PlayerData and to the tracker only when PlayerData
            // exists.
            data.keySeedA(smoothed);
            if (plugin.getTracker() != null) {
               plugin.getTracker().addSample(player.getUniqueId(), smoothed);
            }
         }
      }
   }

   /**
    * Drops this player's entries from all four maps, plus the per-UUID state kept by the tracker
    * and the three static trackers.
    */
   public void onPlayerQuit(Player player) {
      pendingPings.remove(player);
      pingQueues.remove(player);
      lastLatency.remove(player);
      lastPingSent.remove(player);
      if (plugin.getTracker() != null) {
         plugin.getTracker().clearPlayer(player.getUniqueId());
      }
      MovementStateTracker.clearPlayer(player.getUniqueId());
      PacketIntervalTracker.clearPlayer(player.getUniqueId());
      VelocityPredictor.clearPlayer(player.getUniqueId());
   }
}
