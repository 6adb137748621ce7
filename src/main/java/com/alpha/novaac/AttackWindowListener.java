package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Remembers when each player was last hit by an entity, so movement checks can back off while
 * the knockback plays out.
 */
public class AttackWindowListener implements Listener {
    /** A hit counts as recent for this long: the knockback arc lasts about 15 ticks. */
    private static final long HIT_WINDOW_MS = 750L;

    private static final Map<UUID, Long> lastHitTimes = new ConcurrentHashMap<>();

    // Only hits that went through carry knockback.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player victim) {
            lastHitTimes.put(victim.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastHitTimes.remove(event.getPlayer().getUniqueId());
    }

    public static boolean wasHit(Player player) {
        if (player == null) return false;
        Long last = lastHitTimes.get(player.getUniqueId());
        return last != null && System.currentTimeMillis() - last < HIT_WINDOW_MS;
    }
}
