/*
 * Measures each player's round-trip time by sending ping packets with random ids and matching the
 * replies. A repeating async task calls sendPing for every online player. sendPing records the id
 * with its send time in pendingPings and appends it to that player's pingOrder queue.
 * handleTransaction matches a PONG id back to its send time, removes it from both structures, and
 * folds the sample into smoothedPings before storing it on the player's data. All three maps are
 * concurrent and keyed by the Player object.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends transaction-id pings and computes a smoothed round-trip time per player.
 */
public class TransactionPingManager {

    private final Main main;
    private final ConcurrentHashMap<Player, Map<Integer, Long>> pendingPings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Player, ArrayDeque<Integer>> pingOrder = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Player, Integer> smoothedPings = new ConcurrentHashMap<>();

    public TransactionPingManager(Main main) {
        this.main = main;
        // Both delay and period are 20 ticks, so the first round starts after about one second and
        // then repeats at that interval.
        Bukkit.getScheduler().runTaskTimerAsynchronously(main, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sendPing(p);
            }
        }, 20L, 20L);
    }

    public void sendPing(Player player) {
        PlayerData data = main.getData(player);
        if (data == null) return;

        // Ids are random in 1000 to 30999, so two outstanding pings for one player can share an
        // id; the later put then overwrites the earlier send time.
        int pingId = (int) (Math.random() * 30000) + 1000;

        pendingPings.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(pingId, System.currentTimeMillis());

        // Keep at most 20 outstanding pings; drop the oldest ones.
        ArrayDeque<Integer> order = pingOrder.computeIfAbsent(player, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so this trim and the removal in handleTransaction lock on
        // the same per-player instance. When a 21st id is added, the oldest id is polled and its
        // send time dropped, so a late reply to it is ignored.
        synchronized (order) {
            order.addLast(pingId);
            while (order.size() > 20) {
                Integer oldest = order.pollFirst();
                if (oldest != null) {
                    Map<Integer, Long> map = pendingPings.get(player);
                    if (map != null) map.remove(oldest);
                }
            }
        }

        WrapperPlayServerPing pingPacket = new WrapperPlayServerPing(pingId);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, pingPacket);
    }

    public void handleTransaction(Player player, PacketReceiveEvent event) {
        if (event.getPacketType() != PacketType.Play.Client.PONG) return;

        WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
        int id = pong.getId();

        Map<Integer, Long> map = pendingPings.get(player);
        if (map == null) return;

        // Removing rather than reading means a duplicate or unknown reply finds null and is
        // dropped without producing a sample.
        Long sendTime = map.remove(id);
        if (sendTime == null) return;

        ArrayDeque<Integer> order = pingOrder.get(player);
        if (order != null) {
            synchronized (order) {
                order.remove(id);
            }
        }

        // Clamped at zero in case the wall clock steps backwards between send and reply.
        int ping = (int) Math.max(0, System.currentTimeMillis() - sendTime);
        int smoothed = ping;
        if (smoothedPings.containsKey(player)) {
            int prev = smoothedPings.get(player);
            // Exponential smoothing that gives the new sample a quarter of the weight: a previous
            // value of 80 and a sample of 120 give round(60 + 30) = 90. The first sample is stored
            // as is.
            smoothed = (int) Math.round(0.75 * prev + 0.25 * ping);
        }
        smoothedPings.put(player, smoothed);

        PlayerData data = main.getData(player);
        if (data != null) {
            data.setTransactionPing(smoothed);
        }
    }
}
