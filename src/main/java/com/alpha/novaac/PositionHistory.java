package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class PositionHistory {

    /**
     * One deque per entity UUID, oldest snapshot at the front; entries are appended in time order,
     * so pruning from the front drops the oldest first.
     */
    private final Map<UUID, Deque<PositionSnapshot>> positionHistory = new ConcurrentHashMap<UUID, Deque<PositionSnapshot>>();
    private static final int MAX_HISTORY = 40;
    private static final long MAX_AGE_MS = 2500L;

    /**
     * Records the current position of the entity into the history buffer.
     */
    public final void recordPosition(Entity entity) {
        if (entity == null || !entity.isValid()) return;
        Location loc = entity.getLocation();
        Deque<PositionSnapshot> history = positionHistory.computeIfAbsent(
                entity.getUniqueId(),
                id -> new ArrayDeque<PositionSnapshot>()
        );
        long now = System.currentTimeMillis();
        PositionSnapshot snapshot = new PositionSnapshot(entity.getEntityId(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        snapshot.setTimestamp(now);
        snapshot.setHeight(entity.getHeight());
        history.addLast(snapshot);
        // The size cap runs before the age cap, so at most 40 snapshots stay even when all are
        // recent.
        while (history.size() > MAX_HISTORY) {
            history.pollFirst();
        }
        // Также удаляем старые записи (> MAX_AGE_MS)
        while (!history.isEmpty() && now - history.peekFirst().getTimestamp() > MAX_AGE_MS) {
            history.pollFirst();
        }
    }

    /**
     * Returns the historical position whose timestamp is closest to targetMs.
     *
     * @param uuid     UUID сущности
     * @param targetMs timestamp to look for in milliseconds
     * @return PositionSnapshot or null if no suitable record
     */
    public final PositionSnapshot getEntryNear(UUID uuid, long targetMs) {
        Deque<PositionSnapshot> history = positionHistory.get(uuid);
        if (history == null || history.isEmpty()) return null;

        PositionSnapshot best = null;
        long bestDiff = Long.MAX_VALUE;
        for (PositionSnapshot entry : history) {
            // Only a strictly smaller difference replaces best, so ties keep the older entry; a
            // target outside the stored span returns the nearest end.
            long diff = Math.abs(entry.getTimestamp() - targetMs);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = entry;
            }
        }
        return best;
    }

    /**
     * Returns the historical position of the goal, taking lag compensation into account.
     *
     * @param uuid  UUID of the entity
     * @param lagMs estimated ping to the player in milliseconds
     * @return PositionSnapshot or null
     */
    public final PositionSnapshot getEntryBefore(UUID uuid, int lagMs) {
        long now = System.currentTimeMillis();
        // Example: -50 becomes 0 (present position), 3500 becomes 2000. A 2000 ms target stays
        // inside the 2500 ms retention window.
        long clampedLag = Math.max(0, Math.min(lagMs, 2000)); // Ограничиваем 0-2000ms
        long targetTime = now - clampedLag;
        return getEntryNear(uuid, targetTime);
    }

    /**
     * Returns the 3D distance between the location and the historical position of the entity.
     * Uses the central point of the hitbox with compensation for the height.
     *
     * @param playerLoc location to measure from
     * @param targetUuid UUID цели
     * @param lagMs estimated ping in milliseconds
     * @return distance in blocks or Double.MAX_VALUE if no story
     */
    public final double distanceTo(Location playerLoc, UUID targetUuid, int lagMs) {
        PositionSnapshot entry = getEntryBefore(targetUuid, lagMs);
        // Double.MAX_VALUE stands for "unknown", so any "distance > limit" comparison is true when
        // there is no history or world.
        if (entry == null || playerLoc == null || playerLoc.getWorld() == null) {
            return Double.MAX_VALUE;
        }

        // Расстояние до центра хитбокса (Y + height/2)
        double centerY = entry.getPosY() + entry.getHeight() * 0.5;
        double dx = playerLoc.getX() - entry.getPosX();
        double dy = playerLoc.getY() - centerY;
        double dz = playerLoc.getZ() - entry.getPosZ();

        // Only the target's Y is centred; playerLoc is used as given. Example: target y=64, height
        // 1.8 gives a reference y of 64.9.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Removes the entity history.
     */
    public final void remove(UUID uuid) {
        positionHistory.remove(uuid);
    }

    /**
     * Clears the entire history.
     */
    public final void clear() {
        positionHistory.clear();
    }
}
