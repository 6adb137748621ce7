/*
 * Limits server load from redstone, explosions, entity spawns and hopper transfers by counting
 * events per world or chunk over short windows and cancelling those beyond a limit. Two timers
 * start in the constructor, each running every 20 ticks: one runs a TpsUpdater given this
 * listener, and the other clears all four count maps, so each limit applies per window of about
 * one second. adjustLimits lowers the redstone and explosion limits as the tps field drops.
 * clearLaggyEntities removes dropped items, primed TNT and falling blocks from every world on
 * request, and each flag can turn a limit off.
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

public class EntityLimitListener implements Listener
{
    private final Main plugin;

    /**
     * Package-visible, so other classes in this package can update it; adjustLimits and getTps
     * read it.
     */
    double tps = 20.0;

    private boolean redstoneEnabled = true;
    private boolean spawnEnabled = true;
    private boolean explosionEnabled = true;
    boolean itemsEnabled = true;
    private boolean chunkClearEnabled = true;

    private boolean hopperLimitEnabled = true;

    private int redstoneLimit = 120;
    private int spawnLimit = 50;
    private int itemLimit = 30;
    private int explosionLimit = 10;

    /**
     * Redstone is counted per world UID, while explosions, hopper moves and the spawn cache are
     * kept per chunk.
     */
    private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
    private final Map<Chunk, Integer> explosionCounts = new HashMap<>();
    private final Map<Chunk, Integer> hopperCounts = new HashMap<>();
    /**
     * Each value is {tick taken, entity count}, letting onEntitySpawn skip recounting a busy
     * chunk.
     */
    private final Map<Chunk, long[]> spawnCounts = new HashMap<>();

    /**
     * Read by the spawn cache; package-visible like tps.
     */
    long tickCounter = 0L;


    public EntityLimitListener(Main plugin)
    {
        this.plugin = plugin;
        scheduleCounterReset();
        scheduleResetTask();
    }

    private void scheduleCounterReset()
    {
        Bukkit.getScheduler().runTaskTimer(plugin, new TpsUpdater(this), 20L, 20L);
    }

    // Tighten limits when the server TPS drops
    void adjustLimits()
    {
        // Example: tps 12 gives redstone 80 and explosions 6; spawn, item and hopper limits are
        // left unchanged.
        if (tps < 10.0)
        {
            redstoneLimit = 40;
            explosionLimit = 3;
        }
        else if (tps < 15.0)
        {
            redstoneLimit = 80;
            explosionLimit = 6;
        }
        else
        {
            redstoneLimit = 120;
            explosionLimit = 10;
        }
    }

    private void scheduleResetTask()
    {
        // Clearing every second starts each count at zero and discards cached spawn counts, so no
        // cache entry outlives one window.
        Bukkit.getScheduler().runTaskTimer(plugin, () ->
        {
            redstoneCounts.clear();
            explosionCounts.clear();
            hopperCounts.clear();
            spawnCounts.clear();
        }, 20L, 20L);
    }

    public double getTps()
    {
        return tps;
    }

    /**
     * Each handler reads its flag on every event, so a toggle applies from the next event on.
     */
    public boolean getRedstoneEnabled()
    {
        return redstoneEnabled;
    }

    public void setRedstoneEnabled(boolean enabled)
    {
        this.redstoneEnabled = enabled;
    }

    public boolean getSpawnEnabled()
    {
        return spawnEnabled;
    }

    public void setSpawnEnabled(boolean enabled)
    {
        this.spawnEnabled = enabled;
    }

    public boolean getExplosionEnabled()
    {
        return explosionEnabled;
    }

    public void setExplosionEnabled(boolean enabled)
    {
        this.explosionEnabled = enabled;
    }

    public boolean getItemsEnabled()
    {
        return itemsEnabled;
    }

    public void setItemsEnabled(boolean enabled)
    {
        this.itemsEnabled = enabled;
    }

    public boolean getChunkClearEnabled()
    {
        return chunkClearEnabled;
    }

    public void setChunkClearEnabled(boolean enabled)
    {
        this.chunkClearEnabled = enabled;
    }

    public boolean getHopperLimitEnabled()
    {
        return hopperLimitEnabled;
    }

    public void setHopperLimitEnabled(boolean enabled)
    {
        this.hopperLimitEnabled = enabled;
    }

    public int getRedstoneLimit()
    {
        return redstoneLimit;
    }

    public int getSpawnLimit()
    {
        return spawnLimit;
    }

    public int getItemLimit()
    {
        return itemLimit;
    }

    public int getExplosionLimit()
    {
        return explosionLimit;
    }

    /**
     * Sweeps every loaded entity in every world and then tells online operators and holders of
     * novaac.alerts how many were removed.
     */
    public void clearLaggyEntities()
    {
        int cleared = 0;

        for (World world : Bukkit.getWorlds())
        {
            for (Entity entity : world.getEntities())
            {
                if (entity instanceof Item || entity instanceof TNTPrimed || entity instanceof FallingBlock)
                {
                    entity.remove();
                    cleared++;
                }
            }
        }

        String message = plugin.getPrefix() + " - Removed " + cleared + " lag-causing entities.";
        for (Player player : Bukkit.getOnlinePlayers())
        {
            if (player.isOp() || player.hasPermission("novaac.alerts"))
            {
                player.sendMessage(message);
            }
        }
    }


    @EventHandler
    public void onBlockRedstone(BlockRedstoneEvent event)
    {
        if (!redstoneEnabled) return;

        UUID worldId = event.getBlock().getWorld().getUID();
        int count = redstoneCounts.getOrDefault(worldId, 0) + 1;
        redstoneCounts.put(worldId, count);

        // Example: with the limit at 120, the 121st redstone change in a world within a window and
        // every later one are forced to current 0.
        if (count > redstoneLimit)
        {
            event.setNewCurrent(0);
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event)
    {
        if (!explosionEnabled) return;

        Chunk chunk = event.getLocation().getChunk();
        int count = explosionCounts.getOrDefault(chunk, 0) + 1;
        explosionCounts.put(chunk, count);

        // Past the limit the explosion is cancelled, and the chunk's items, primed TNT and falling
        // blocks may also be removed.
        if (count > explosionLimit)
        {
            event.setCancelled(true);
            if (chunkClearEnabled) clearChunkEntities(chunk);
        }
    }

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent event)
    {
        if (!spawnEnabled) return;

        // Player spawns are never limited.
        if (event.getEntity() instanceof Player) return;

        Chunk chunk = event.getLocation().getChunk();
        int count;
        // Reuse a recent entity count for the chunk while it is well below the limit
        long[] cached = spawnCounts.get(chunk);
        // The cached count does not grow with spawns it allows, so it is reused only within 5
        // ticks and while at least 3 below the limit; example with limit 50: a cached 46 is
        // reused, a cached 47 forces a recount.
        if (cached != null && (tickCounter - cached[0]) < 5 && cached[1] < spawnLimit - 3)
        {
            count = (int) cached[1];
        }
        else
        {
            count = chunk.getEntities().length;
            spawnCounts.put(chunk, new long[]{tickCounter, count});
        }

        // Compares existing entities, so a spawn is refused only once the chunk already holds more
        // than spawnLimit, 51 or more at the default.
        if (count > spawnLimit)
        {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event)
    {
        if (!hopperLimitEnabled)
            return;

        // Only moves out of a hopper count; the chunk is that of the source hopper.
        if (event.getSource().getType() != InventoryType.HOPPER)
            return;

        Location sourceLocation = event.getSource().getLocation();
        if (sourceLocation == null)
            return;

        Chunk chunk = sourceLocation.getChunk();
        int count = hopperCounts.getOrDefault(chunk, 0) + 1;
        hopperCounts.put(chunk, count);

        // A fixed cap of 20 hopper moves per chunk per window, not changed by adjustLimits.
        if (count > 20)
        {
            event.setCancelled(true);
        }
    }

    private void clearChunkEntities(Chunk chunk)
    {
        for (Entity entity : chunk.getEntities())
        {
            if (entity instanceof TNTPrimed || entity instanceof FallingBlock || entity instanceof Item)
            {
                entity.remove();
            }
        }
    }
}
