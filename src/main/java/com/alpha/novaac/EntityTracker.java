/*
 * Keeps, per entity id, one live snapshot that is updated in place and a bounded history deque,
 * newest first, of that snapshot's copy() results. recordSnapshot and recordPosition both update
 * the live entry, push to the history and then try pruning. getVelocity and predictSnapshot read
 * the two newest history entries, and predictLocations combines recent history with one
 * extrapolated point. Both maps are concurrent, and getHistory returns a new list so callers can
 * index it while updates continue.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.util.Vector;

/**
 * Cache of recently seen entity positions with a short history per entity,
 * used for velocity estimation and linear position prediction.
 * Entries older than 30 seconds are pruned once the cache grows past maxEntries.
 */
public class EntityTracker {

    private final Map<Integer, PositionSnapshot> snapshots = new ConcurrentHashMap<Integer, PositionSnapshot>();
    private final Map<Integer, Deque<PositionSnapshot>> histories = new ConcurrentHashMap<Integer, Deque<PositionSnapshot>>();
    private final int maxHistory;
    private final int maxEntries;

    public EntityTracker() {
        this(12, 80);
    }

    public EntityTracker(int maxHistory, int maxEntries) {
        // At least two history entries are kept so velocity and prediction always have a pair to
        // use, and the entry limit is at least 8.
        this.maxHistory = Math.max(2, maxHistory);
        this.maxEntries = Math.max(8, maxEntries);
    }

    public void recordSnapshot(int entityId, double x, double y, double z, float yaw, float pitch) {
        PositionSnapshot snap = snapshots.get(entityId);
        if (snap == null) {
            snap = new PositionSnapshot(entityId, x, y, z, yaw, pitch);
            snapshots.put(entityId, snap);
        } else {
            snap.setPositionAndRotation(x, y, z, yaw, pitch);
        }
        addToHistory(entityId, snap);
        prune(System.currentTimeMillis());
    }

    public void recordPosition(int entityId, double x, double y, double z) {
        PositionSnapshot snap = snapshots.get(entityId);
        if (snap == null) {
            snap = new PositionSnapshot(entityId, x, y, z, 0.0F, 0.0F);
            snapshots.put(entityId, snap);
        } else {
            snap.setPosition(x, y, z);
        }
        addToHistory(entityId, snap);
        prune(System.currentTimeMillis());
    }

    public void addToHistory(int entityId, PositionSnapshot pose) {
        // Because putIfAbsent is followed by get, concurrent first writers share one deque instead
        // of replacing each other's.
        histories.putIfAbsent(entityId, new ConcurrentLinkedDeque<PositionSnapshot>());
        final Deque<PositionSnapshot> deque = histories.get(entityId);
        // New entries go to the front, so index 0 is the newest, and the oldest are dropped once
        // the size exceeds maxHistory.
        deque.addFirst(pose.copy());
        while (deque.size() > maxHistory) deque.removeLast();
    }

    public List<PositionSnapshot> getHistory(int entityId) {
        final Deque<PositionSnapshot> deque = histories.get(entityId);
        // Unknown ids yield an empty list rather than null.
        return deque == null ? new ArrayList<PositionSnapshot>() : new ArrayList<PositionSnapshot>(deque);
    }

    public PositionSnapshot getSnapshot(int entityId) {
        return snapshots.get(entityId);
    }

    public boolean hasRecentSnapshot(int entityId, long now, long minAccuracyMs) {
        final PositionSnapshot s = snapshots.get(entityId);
        return s != null && (now - s.getTimestamp()) <= minAccuracyMs;
    }

    public List<org.bukkit.Location> predictLocations(int entityId, org.bukkit.World world, int pingMs, long now) {
        final List<org.bukkit.Location> out = new ArrayList<org.bukkit.Location>();
        // The horizon is 120 ms plus twice the ping, capped at 500; ping 100 gives 320 ms and ping
        // 200 gives 500. History within that age is included, then one prediction half the ping
        // ahead (50 to 160 ms), whose age may exceed the horizon by up to 160 ms.
        final long horizonMs = Math.min(500L, 120L + ((long) Math.max(0, pingMs) << 1));
        for (PositionSnapshot s : getHistory(entityId)) {
            if (now - s.getTimestamp() <= horizonMs) out.add(s.toLocation(world));
        }
        final PositionSnapshot predicted = predictSnapshot(entityId, Math.min(160L, Math.max(50L, pingMs / 2L)));
        if (predicted != null && (now - predicted.getTimestamp()) <= horizonMs + 160L) {
            out.add(predicted.toLocation(world));
        }
        return out;
    }

    public PositionSnapshot predictSnapshot(int entityId, long aheadMs) {
        final List<PositionSnapshot> hist = getHistory(entityId);
        // With one sample the prediction is a copy of it; with none it is null.
        if (hist.size() < 2) return hist.isEmpty() ? null : hist.get(0).copy();
        final PositionSnapshot latest = hist.get(0);
        final PositionSnapshot prev = hist.get(1);
        final double elapsed = Math.max(50.0, latest.getTimestamp() - prev.getTimestamp());
        // The step between the two newest snapshots is scaled by aheadMs over their gap, with the
        // gap floored at 50 ms and the factor kept in [0, 3]. For example, x moving from 9 to 10
        // over 50 ms, predicted 100 ms ahead, gives factor 2 and x = 12.
        final double factor = Math.max(0.0, Math.min(3.0, aheadMs / elapsed));
        final double x = latest.getPosX() + (latest.getPosX() - prev.getPosX()) * factor;
        final double y = latest.getPosY() + (latest.getPosY() - prev.getPosY()) * factor;
        final double z = latest.getPosZ() + (latest.getPosZ() - prev.getPosZ()) * factor;
        final PositionSnapshot predicted = new PositionSnapshot(entityId, x, y, z, latest.getYaw(), latest.getPitch());
        // The prediction is stamped aheadMs after the latest snapshot, which is what
        // predictLocations uses for its age test.
        predicted.setTimestamp(latest.getTimestamp() + Math.max(0L, aheadMs));
        return predicted;
    }

    public Vector getVelocity(int entityId) {
        final List<PositionSnapshot> hist = getHistory(entityId);
        if (hist.size() < 2) return new Vector();
        final PositionSnapshot latest = hist.get(0);
        final PositionSnapshot prev = hist.get(1);
        // Velocity is displacement per 50 ms: moving 0.4 over 100 ms gives 0.4 * 0.5 = 0.2. Fewer
        // than two samples give a zero vector.
        final double elapsed = Math.max(50.0, latest.getTimestamp() - prev.getTimestamp());
        final double scale = Math.min(10.0, 50.0 / elapsed);
        return new Vector(
                (latest.getPosX() - prev.getPosX()) * scale,
                (latest.getPosY() - prev.getPosY()) * scale,
                (latest.getPosZ() - prev.getPosZ()) * scale
        );
    }

    public void prune(long now) {
        // Nothing is pruned until either map exceeds maxEntries. After that, snapshots and history
        // entries older than 30 s are removed, and an id whose history becomes empty is dropped.
        if (snapshots.size() <= maxEntries && histories.size() <= maxEntries) return;
        snapshots.entrySet().removeIf(e -> now - e.getValue().getTimestamp() > 30_000L);
        histories.entrySet().removeIf(e -> {
            Deque<PositionSnapshot> dq = e.getValue();
            dq.removeIf(sn -> now - sn.getTimestamp() > 30_000L);
            return dq.isEmpty();
        });
    }
}
