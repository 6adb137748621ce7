package com.alpha.novaac;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Main.getEventLogger(): logs melee hits (live and replayed from the reach queue) while debug is
 * on, and gives the combat checks an alert threshold widened for ping and lag plus a per-check
 * alert cooldown.
 */
public final class HitHandler {
    private static final long ALERT_COOLDOWN_MS = 2000L;

    private final Main plugin;
    // Key is "<uuid>:<check>", value the time of the last alert let through.
    private final Map<String, Long> lastAlerts = new ConcurrentHashMap<>();

    public HitHandler(Main plugin) {
        this.plugin = plugin;
    }

    public void logHit(Player attacker, Entity target, Location hitLoc, Location playerLoc) {
        log("Hit", attacker, target, hitLoc, playerLoc);
    }

    /**
     * A hit replayed after the attacker's next move; targetLoc is where the target is now.
     */
    public void handleReplay(Player attacker, Entity target, Location targetLoc, Location attackerLoc) {
        log("Replay", attacker, target, targetLoc, attackerLoc);
    }

    /**
     * Ping above 100 adds up to 50% (reached at 300), lag adds 25%; the result is capped at 1.6
     * times the base. Base 10 at ping 200 gives 12.5.
     */
    public double getAdaptiveThreshold(PlayerData data, double base) {
        if (data == null) return base;
        double factor = 1.0;
        if (data.getPingEstimate() > 100) factor += Math.min(0.5, (data.getPingEstimate() - 100) / 400.0);
        if (data.isLagging()) factor *= 1.25;
        return base * Math.min(1.6, factor);
    }

    // At most one alert per player and check every two seconds.
    public boolean shouldAlert(Player player, PlayerData data, String check) {
        if (player == null) return false;
        final long now = System.currentTimeMillis();
        final String key = player.getUniqueId() + ":" + check;
        final Long last = lastAlerts.get(key);
        if (last != null && now - last < ALERT_COOLDOWN_MS) return false;
        lastAlerts.put(key, now);
        return true;
    }

    private void log(String kind, Player attacker, Entity target, Location targetLoc, Location attackerLoc) {
        if (attacker == null || target == null || !plugin.getConfig().getBoolean("debug", false)) return;
        // Distance is -1 when a location is missing or the two are in different worlds.
        double distance = -1.0;
        if (targetLoc != null && attackerLoc != null && targetLoc.getWorld() == attackerLoc.getWorld()) {
            distance = attackerLoc.distance(targetLoc);
        }
        plugin.getLogger().info(String.format("[%s] %s -> %s #%d distance=%.3f",
                kind, attacker.getName(), target.getType(), target.getEntityId(), distance));
    }
}
