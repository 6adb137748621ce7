package com.alpha.novaac.bedrock;

import com.alpha.novaac.Main;
import com.alpha.novaac.core.BedrockCompatibility;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Per-session state of Bedrock players that BedrockEngineCheck widens its limits with: move
 * interval jitter, grace after teleports and hits, recent item use, an open inventory and the
 * movement of targets between two hits. Other players get no session.
 */
public class BedrockSessionTracker implements Listener {

    private static final long TELEPORT_GRACE_MS = 1000L;
    private static final long COMBAT_GRACE_MS = 600L;
    private static final long USE_WINDOW_MS = 1000L;
    private static final long REACH_HISTORY_MS = 1000L;

    private final Main plugin;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public BedrockSessionTracker(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Null for players that are not Bedrock. The session is created on first use.
     */
    public Session get(Player player) {
        if (player == null) return null;
        Session session = sessions.get(player.getUniqueId());
        if (session != null) return session;
        if (!BedrockCompatibility.isBedrockPlayer(player, plugin.getPlayerData(player))) return null;
        return sessions.computeIfAbsent(player.getUniqueId(), k -> new Session());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Session session = get(event.getPlayer());
        if (session != null) session.recordMove(System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Session session = get(event.getPlayer());
        if (session != null) session.lastTeleport = System.currentTimeMillis();
    }

    // Taking damage (knockback) or dealing it starts the combat grace; a hit also records the target.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        long now = System.currentTimeMillis();
        if (event.getEntity() instanceof Player victim) {
            Session session = get(victim);
            if (session != null) session.lastCombat = now;
        }
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player attacker) {
            Session session = get(attacker);
            if (session != null) {
                session.lastCombat = now;
                session.recordHit(byEntity.getEntity(), now);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!BedrockCompatibility.isSlowingUseItem(event.getItem())) return;
        Session session = get(event.getPlayer());
        if (session != null) session.lastUse = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Session session = get(event.getPlayer());
        if (session != null) session.lastUse = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        HumanEntity who = event.getPlayer();
        if (who instanceof Player player) {
            Session session = get(player);
            if (session != null) session.inventoryOpen = true;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        HumanEntity who = event.getPlayer();
        if (who instanceof Player player) {
            Session session = sessions.get(player.getUniqueId());
            if (session != null) session.inventoryOpen = false;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sessions.remove(event.getPlayer().getUniqueId());
    }

    public static class Session {
        private volatile long lastMove;
        private volatile double moveJitter;
        private volatile long lastTeleport;
        private volatile long lastCombat;
        private volatile long lastUse;
        private volatile boolean inventoryOpen;
        // Target entity id -> the last two hits on it (time and target position), oldest first
        private final Map<Integer, Deque<HitRecord>> hits = new ConcurrentHashMap<>();

        /**
         * Moving average of how far each move interval strays from one 50 ms tick. Gaps over a
         * second (standing still, loading) are not counted.
         */
        void recordMove(long now) {
            if (lastMove > 0) {
                long interval = now - lastMove;
                if (interval < 1000L) {
                    moveJitter = moveJitter * 0.8 + Math.abs(interval - 50.0) * 0.2;
                }
            }
            lastMove = now;
        }

        void recordHit(Entity target, long now) {
            if (target == null || target.getLocation() == null) return;
            Deque<HitRecord> history = hits.computeIfAbsent(target.getEntityId(), k -> new ArrayDeque<>());
            synchronized (history) {
                history.addLast(new HitRecord(now, target.getLocation().clone()));
                while (history.size() > 2) history.removeFirst();
            }
        }

        public double getMoveJitter() {
            return moveJitter;
        }

        public boolean isTeleportGrace(long now) {
            return now - lastTeleport < TELEPORT_GRACE_MS;
        }

        public boolean isCombatGrace(long now) {
            return now - lastCombat < COMBAT_GRACE_MS;
        }

        public boolean isRecentlyUsing(long now) {
            return now - lastUse < USE_WINDOW_MS;
        }

        public boolean isInventoryOpen() {
            return inventoryOpen;
        }

        /**
         * When this player hit the same target within the last second, the Bedrock client may
         * still show it where it stood then: a quarter of the horizontal distance it moved since
         * that hit is allowed, up to 0.30. A hit under 50 ms old is the current one and is skipped.
         */
        public double getReachHistoryBonus(Entity target, long now) {
            if (target == null) return 0.0;
            Deque<HitRecord> history = hits.get(target.getEntityId());
            if (history == null) return 0.0;
            HitRecord previous = null;
            synchronized (history) {
                for (HitRecord record : history) {
                    if (now - record.time >= 50L) previous = record;
                }
            }
            if (previous == null || now - previous.time > REACH_HISTORY_MS) return 0.0;
            Location current = target.getLocation();
            if (current == null || current.getWorld() != previous.location.getWorld()) return 0.0;
            double dx = current.getX() - previous.location.getX();
            double dz = current.getZ() - previous.location.getZ();
            return Math.min(0.30, Math.sqrt(dx * dx + dz * dz) * 0.25);
        }
    }

    private record HitRecord(long time, Location location) {
    }
}
