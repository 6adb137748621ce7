/*
 * Throttles sources of server load: redstone changes per world, plus explosions, hopper transfers
 * and entity spawns per chunk. It also offers a manual sweep of dropped items, primed TNT and
 * falling blocks. The constructor starts two repeating 20-tick tasks. One estimates TPS from the
 * wall-clock gap and, while dynamicLimiter is on, tightens or relaxes the redstone and explosion
 * limits. The other empties every counter map, so each handler's count covers one interval. Each
 * handler reads its own toggle on every event, so the setters take effect at once.
 */
package com.alpha.novaac;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;

public class AntiLagProcessor implements Listener {

    private final Main plugin;
    /**
     * Estimate written by the monitor task; it starts at the 20 TPS ceiling until the first run.
     */
    double currentTPS = 20.0;
    
    // Configurable settings
    private boolean redstoneLimiter = true;
    private boolean entityLimiter = true;
    private boolean explosionLimiter = true;
    boolean dynamicLimiter = true;
    private boolean autoChunkClear = true;
    private boolean hopperThrottling = true;
    
    // Thresholds (redstone and explosion limits are adjusted by the dynamic limiter)
    private int maxRedstoneUpdates = 120;
    /**
     * The entity cap is fixed; adjustThresholds never changes it.
     */
    private int maxEntitiesPerChunk = 50;
    private int maxItemsPerChunk = 30;
    private int maxExplosionsPerChunk = 10;
    
    private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
    private final Map<Chunk, Integer> explosionCounts = new HashMap<>();
    private final Map<Chunk, Integer> hopperCounts = new HashMap<>();

    public AntiLagProcessor(Main plugin) {
        this.plugin = plugin;
        startTpsMonitor();
        startCleanupTask();
    }

    private void startTpsMonitor() {
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            // Initialised when the Runnable is created, so the first sample measures from
            // construction to the first run, 20 ticks later.
            long lastRun = System.currentTimeMillis();

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long elapsed = now - lastRun;
                if (elapsed > 0) {
                    // The task is meant to run every 20 ticks, which takes 1000 ms at 20 TPS. A
                    // 2000 ms gap gives 20000 / 2000 = 10 TPS, and a faster-than-expected gap is
                    // capped at 20.
                    currentTPS = Math.min(20.0, 20000.0 / elapsed);
                }
                lastRun = now;
                
                // Dynamic limiter adjustment
                if (dynamicLimiter) {
                    adjustThresholds();
                }
            }
        }, 20L, 20L);
    }
    
    /**
     * Dynamically adjust thresholds based on current TPS
     */
    void adjustThresholds() {
        // A 1500 ms gap yields 13.3 TPS, which lands in the middle band with 80 redstone updates
        // and 6 explosions per chunk per interval. When dynamicLimiter is off, the values last set
        // here stay in force.
        if (currentTPS < 10.0) {
            // Very low TPS - strict limits
            maxRedstoneUpdates = 40;
            maxExplosionsPerChunk = 3;
        } else if (currentTPS < 15.0) {
            // Low TPS - moderate limits
            maxRedstoneUpdates = 80;
            maxExplosionsPerChunk = 6;
        } else {
            // Normal TPS - relaxed limits
            maxRedstoneUpdates = 120;
            maxExplosionsPerChunk = 10;
        }
    }
    
    private void startCleanupTask() {
        // Clear caches every second
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Clearing every 20 ticks turns the counts into per-interval rates. This runs on its
            // own timer, separate from the TPS task.
            redstoneCounts.clear();
            explosionCounts.clear();
            hopperCounts.clear();
        }, 20L, 20L);
    }

    public double getCurrentTPS() {
        return currentTPS;
    }
    
    public boolean isRedstoneLimiter() {
        return redstoneLimiter;
    }

    public void setRedstoneLimiter(boolean enabled) {
        this.redstoneLimiter = enabled;
    }

    public boolean isEntityLimiter() {
        return entityLimiter;
    }

    public void setEntityLimiter(boolean enabled) {
        this.entityLimiter = enabled;
    }

    public boolean isExplosionLimiter() {
        return explosionLimiter;
    }

    public void setExplosionLimiter(boolean enabled) {
        this.explosionLimiter = enabled;
    }
    
    public boolean isDynamicLimiter() {
        return dynamicLimiter;
    }
    
    public void setDynamicLimiter(boolean enabled) {
        this.dynamicLimiter = enabled;
    }
    
    public boolean isAutoChunkClear() {
        return autoChunkClear;
    }
    
    public void setAutoChunkClear(boolean enabled) {
        this.autoChunkClear = enabled;
    }
    
    public boolean isHopperThrottling() {
        return hopperThrottling;
    }
    
    public void setHopperThrottling(boolean enabled) {
        this.hopperThrottling = enabled;
    }
    
    public int getMaxRedstoneUpdates() {
        return maxRedstoneUpdates;
    }
    
    public int getMaxEntitiesPerChunk() {
        return maxEntitiesPerChunk;
    }
    
    public int getMaxItemsPerChunk() {
        return maxItemsPerChunk;
    }
    
    public int getMaxExplosionsPerChunk() {
        return maxExplosionsPerChunk;
    }

    public void clearLag() {
        // Sweeps the entities of every world. The count goes into a message shown only to
        // operators and holders of novaac.alerts.
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item || entity instanceof TNTPrimed
                        || entity instanceof org.bukkit.entity.FallingBlock) {
                    entity.remove();
                    removed++;
                }
            }
        }
        String msg = plugin.getGradientPrefix() + " §8» §7Removed §e" + removed + " §7lag-causing entities.";
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("novaac.alerts"))
                p.sendMessage(msg);
        }
    }

    @EventHandler
    public void onRedstone(BlockRedstoneEvent event) {
        if (!redstoneLimiter)
            return;

        UUID worldUUID = event.getBlock().getWorld().getUID();
        // Counted per world rather than per chunk, so busy circuits anywhere in a world share one
        // budget.
        int count = redstoneCounts.getOrDefault(worldUUID, 0) + 1;
        redstoneCounts.put(worldUUID, count);

        // Past the limit, every further change in that world gets current 0 until the next clear.
        // With the strict limit of 40, the 41st change in an interval is the first one suppressed.
        if (count > maxRedstoneUpdates) {
            event.setNewCurrent(0); // Shut off excessive redstone
        }
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent event) {
        if (!explosionLimiter)
            return;

        Chunk chunk = event.getLocation().getChunk();
        int count = explosionCounts.getOrDefault(chunk, 0) + 1;
        explosionCounts.put(chunk, count);

        // At the relaxed limit of 10, the eleventh explosion in the same chunk within an interval
        // is the first cancelled. Each one after it also triggers the chunk sweep when
        // autoChunkClear is on.
        if (count > maxExplosionsPerChunk) {
            event.setCancelled(true); // Cancel the explosion to save TPS
            
            // Auto chunk clear
            if (autoChunkClear) {
                clearChunkAnomalies(chunk);
            }
        }
    }

    @EventHandler
    public void onSpawn(org.bukkit.event.entity.EntitySpawnEvent event) {
        if (!entityLimiter)
            return;
        if (event.getEntity() instanceof Player)
            return;

        // Count the entities already in the spawn chunk
        Entity[] entities = event.getLocation().getChunk().getEntities();
        int count = entities.length;

        // The count covers every entity already in the chunk, of any type and including players.
        // Only the spawn of a non-player entity is cancelled.
        if (count > maxEntitiesPerChunk) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onHopper(InventoryMoveItemEvent event) {
        if (!hopperThrottling)
            return;
        
        if (event.getSource().getType() != InventoryType.HOPPER)
            return;
        
        Location location = event.getSource().getLocation();
        // Transfers from inventories that report no location are never throttled.
        if (location == null)
            return;
        
        Chunk chunk = location.getChunk();
        // Keyed by the source hopper's chunk, so all hoppers in a chunk share one budget of 20
        // transfers per interval. That cap is fixed and not adjusted by TPS.
        int count = hopperCounts.getOrDefault(chunk, 0) + 1;
        hopperCounts.put(chunk, count);
        
        // This will be reset every second in cleanup task
        if (count > 20) { // More than 20 hopper transfers/sec
            event.setCancelled(true);
        }
    }
    
    private void clearChunkAnomalies(Chunk chunk) {
        // Removes the same three entity kinds as clearLag, but only in the chunk whose explosion
        // limit was exceeded.
        Entity[] entities = chunk.getEntities();
        for (Entity entity : entities) {
            if (entity instanceof TNTPrimed || entity instanceof org.bukkit.entity.FallingBlock
                    || entity instanceof Item) {
                entity.remove();
            }
        }
    }
}
