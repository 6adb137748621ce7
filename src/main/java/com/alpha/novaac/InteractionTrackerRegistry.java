package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * One InteractionTracker per online player (Main.getInteractionTracker()), fed from moves,
 * teleports, item use and hits. Lives in this package because the tracker's record methods are
 * package-private.
 */
public class InteractionTrackerRegistry implements Listener {

    private final Map<UUID, InteractionTracker> trackers = new ConcurrentHashMap<>();

    public InteractionTracker getTrackerFor(Player player) {
        if (player == null) return null;
        return trackers.computeIfAbsent(player.getUniqueId(), k -> new InteractionTracker());
    }

    /**
     * Every move updates the packet jitter and the move timing. A tracker whose intervals are
     * jittery is marked flagged, which the NoSlow check reads as "do not score".
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        InteractionTracker tracker = getTrackerFor(event.getPlayer());
        tracker.updateJitter(now);
        tracker.recordMove(now, event.getFrom(), event.getTo());
        tracker.flagged = tracker.isJittery();
        tracker.timestamp = now;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        long now = System.currentTimeMillis();
        InteractionTracker tracker = getTrackerFor(event.getPlayer());
        tracker.recordLocation(now, event.getTo());
        tracker.timestamp = now;
    }

    // A right click records the held item, so item use can be matched against the hand later.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getItem() == null) return;
        long now = System.currentTimeMillis();
        InteractionTracker tracker = getTrackerFor(event.getPlayer());
        tracker.recordBlock(now, event.getItem().getType());
        tracker.timestamp = now;
    }

    // The attacker's tracker keeps the victim's motion, which widens reach on the next hit.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        long now = System.currentTimeMillis();
        Entity victim = event.getEntity();
        InteractionTracker tracker = getTrackerFor(attacker);
        tracker.recordEntityVelocity(now, victim);
        tracker.lastHitTime = now;
        tracker.timestamp = now;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        trackers.remove(event.getPlayer().getUniqueId());
    }
}
