/*
 * Builds a suspicion score from the timing of a player's move, location, block and entity events,
 * and exposes timing statistics over them. recordMove scores gaps between moves, counts elapsed
 * intervals and keeps the last 40 move timestamps. recordLocation, recordBlock and
 * recordEntityVelocity all go through addSuspicion, which raises the score for events under 75 ms
 * apart and lowers it otherwise. decaySuspicion runs after every update and before isSuspicious
 * and getPenalty. It removes suspicion after quiet periods and charges each long pause since the
 * last move once, in steps up to 3.0. updateJitter keeps a smoothed deviation that, once above
 * zero, replaces the window-based value in getIntervalDeviation.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;

public class InteractionTracker {

    private final Deque<Long> clickTimes = new ArrayDeque<>();
    private final Map<Integer, Deque<EntityMotionSample>> entityHistories = new ConcurrentHashMap<>();

    private long lastTime;
    private long lastLocationTime;
    private Location lastLocation;
    private long lastBlockTime;
    private Material lastMaterial = Material.AIR;
    private long lastEntityTime;
    private long lastEventTime;
    private double suspicion;
    private double gapCharged;
    private int streak;
    private long lastPacketTime;
    private double averageJitter;

    long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    void updateJitter(long now) {
        if (lastPacketTime > 0) {
            long interval = now - lastPacketTime;
            // Exponential average of how far each interval strays from 50 ms: an average of 10
            // followed by an 80 ms interval gives 8 + 6 = 14.
            averageJitter = (averageJitter * 0.8) + (Math.abs(interval - 50.0) * 0.2);
        }
        lastPacketTime = now;
    }

    boolean flagged;
    long lastHitTime; 
    long lastSwingTime;

    void recordMove(long now, Location from, Location to) {
        if (lastTime > 0) {
            long delay = now - lastTime;
            // Each move counts as its gap divided by 50, rounded and clamped to between 1 and 4,
            // so a 130 ms gap adds 3.
            eventCount += Math.max(1, Math.min(4, Math.round(delay / 50.0)));
            
            // Long gaps raise suspicion, regular intervals let it decay
            if (delay > 95) {
                // A 200 ms gap adds 150 / 55, about 2.73, with a cap of 4.0 per move; gaps of 95
                // ms or less take off 0.45.
                suspicion += Math.min(4.0, (delay - 50) / 55.0);
            } else {
                suspicion = Math.max(0.0, suspicion - 0.45);
            }
        } else {
            eventCount = 1;
        }

        lastTime = now;
        // Resetting lets the pause after this move be charged again from zero in decaySuspicion.
        gapCharged = 0.0;
        clickTimes.addLast(now);
        while (clickTimes.size() > 40) clickTimes.removeFirst();

        decaySuspicion(now);
    }

    void recordLocation(long now, Location location) {
        lastLocationTime = now;
        this.lastLocation = location == null ? null : location.clone();
        addSuspicion(now, 2.0);
    }

    void recordBlock(long now, Material material) {
        lastBlockTime = now;
        this.lastMaterial = material == null ? Material.AIR : material;
        addSuspicion(now, 1.0);
    }

    void recordEntityVelocity(long now, Entity entity) {
        lastEntityTime = now;
        addSuspicion(now, 1.8);
        if (entity == null) return;
        
        // Samples are kept per entity id, eight at most. A null entity still updates the time and
        // suspicion but stores no sample.
        Deque<EntityMotionSample> history = entityHistories.computeIfAbsent(entity.getEntityId(), k -> new ArrayDeque<>());
        history.addLast(new EntityMotionSample(now, entity.getLocation(), entity.getVelocity().length()));
        while (history.size() > 8) history.removeFirst();
    }

    void addSuspicion(long now, double amount) {
        // Example: the third rapid event in a row with amount 2.0 adds min(2.5, 1.0 + 0.45) =
        // 1.45. A slower event resets the streak and subtracts the full amount.
        if (lastEventTime > 0 && now - lastEventTime < 75) {
            streak++;
            suspicion += Math.min(2.5, amount * 0.5 + (streak * 0.15));
        } else {
            streak = 0;
            suspicion = Math.max(0.0, suspicion - amount);
        }
        lastEventTime = now;
        decaySuspicion(now);
    }

    private void decaySuspicion(long now) {
        if (lastEventTime > 0 && now - lastEventTime > 250) {
            suspicion = Math.max(0.0, suspicion - Math.min(2.5, (now - lastEventTime) / 350.0));
        }
        if (lastTime > 0 && now - lastTime > 250) {
            // After 1000 ms without a move the gap is 2.0; if 1.2 was already charged, only 0.8
            // more is added. The charge stops growing at 3.0, which is reached after 1500 ms.
            double gap = Math.min(3.0, (now - lastTime) / 500.0);
            if (gap > gapCharged) {
                suspicion += gap - gapCharged;
                gapCharged = gap;
            }
        }
    }

    public boolean hasRecentLocation(long now) { return now - lastLocationTime < 1200; }
    public boolean hasRecentBlock(long now) { return now - lastBlockTime < 1600; }
    public boolean hasRecentEntity(long now) { return now - lastEntityTime < 250; }
    public boolean isFlagged() { return flagged; }
    private long eventCount;

    public Material getMaterial() { return lastMaterial; }
    public long getEventCount() { return eventCount; }
    public double getSuspicion() { return suspicion; }

    public boolean isSuspicious(long now) {
        decaySuspicion(now);
        // Besides the score, at least 8 stored move timestamps are needed, so a new tracker cannot
        // report suspicious at once.
        return suspicion > 7.0 && clickTimes.size() >= 8;
    }

    public double getPenalty(long now) {
        decaySuspicion(now);
        // 0.012 per suspicion point, reaching the 0.16 cap at about 13.3 points.
        return Math.min(0.16, suspicion * 0.012);
    }

    public double getIntervalDeviation() {
        // Mean absolute distance of consecutive move gaps from 50 ms across the stored window. It
        // needs at least six timestamps, and any positive averageJitter is returned in its place.
        if (clickTimes.size() < 6) return 0.0;
        double total = 0.0;
        double count = 0.0;
        Long previous = null;
        for (Long current : clickTimes) {
            if (previous != null) {
                total += Math.abs((current - previous) - 50.0);
                count++;
            }
            previous = current;
        }
        double localDev = count == 0.0 ? 0.0 : total / count;
        return averageJitter > 0 ? averageJitter : localDev;
    }

    public boolean isJittery() {
        return getIntervalDeviation() > 38.0 && clickTimes.size() >= 12;
    }

    public double getVelocityBonus(Entity entity, long now) {
        if (entity == null) return 0.0;
        Deque<EntityMotionSample> history = entityHistories.get(entity.getEntityId());
        if (history == null || history.isEmpty()) return 0.0;
        EntityMotionSample sample = history.peekLast();
        // Only the newest sample counts, and only within 1.5 s: a speed of 0.5 gives 0.04 + 0.04 =
        // 0.08, and the largest possible bonus is 0.14.
        if (sample == null || now - sample.timestamp > 1500) return 0.0;
        return Math.min(0.10, sample.speed * 0.08) + 0.04;
    }
}
