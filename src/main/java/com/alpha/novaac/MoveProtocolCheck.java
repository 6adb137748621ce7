/*
 * Flags survival players whose single move events cover distances the check treats as impossible.
 * Exempt are permitted flight, gliding, swimming, riptide, vehicles, teleporting, and the two
 * seconds after an action. Moves over 30 blocks are recorded as teleports rather than tested.
 * Those moves and PlayerTeleportEvent both set the teleport time, which turns the test off for the
 * next second. Three impossible moves flag "Protocol" and reset the counter.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class MoveProtocolCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, MoveHistory> moveStates = new ConcurrentHashMap<>();

    public MoveProtocolCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isCheckingActive()) return;
        if (!plugin.isCheckEnabled("misc", "protocol")) return;
        Player p = event.getPlayer();

        if (p.getGameMode() != GameMode.SURVIVAL) return;

        PlayerData data = plugin.getPlayerData(p);
        if (data == null) return;

        // Exempt players in special movement states
        if ((p.isFlying() && p.getAllowFlight())) return;
        if (p.isGliding()) return;
        if (p.isSwimming()) return;
        if (p.isRiptiding()) return;
        if (p.getVehicle() != null) return;
        if (data.isTeleporting()) return;
        
        // Exempt shortly after actions
        long timeSinceAction = data.getMillisSinceLastAction();
        // A negative value is not exempt. Only values from 0 to 1999 return here.
        if (timeSinceAction >= 0 && timeSinceAction < 2000) return;

        MoveHistory state = moveStates.computeIfAbsent(p.getUniqueId(), k -> new MoveHistory());
        long now = System.currentTimeMillis();
        // The move is recorded before the teleport test, so moves treated as teleports still enter
        // the history.
        state.recordMove(now);

        Location from = event.getFrom();
        Location to = event.getTo();
        if (from != null && to != null && from.getWorld() == to.getWorld()) {
            // Comparing squared distances avoids a square root, and 900 is 30 squared.
            double distSq = from.distanceSquared(to);
            // Moves over 30 blocks are treated as teleports
            if (distSq > 900.0) {
                state.setTeleportTime(now);
                return;
            }
        }

        // Distance tolerance grows with ping
        double moveTolerance = 15.0 + data.getPingEstimate() / 50.0;

        if (!state.recentlyTeleported() && state.isImpossibleMove(from, to, moveTolerance)) {
            state.incViolations();
            // Violations never decay. They reset only after a flag, so three impossible moves at
            // any spacing outside the teleport window flag.
            if (state.getViolations() >= 3) {
                plugin.handleFlag(p, "Protocol", "impossible-move-sequence", null);
                state.resetViolations();
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // This handler runs without the active, enabled or game-mode checks, so it creates state
        // for any teleporting player.
        MoveHistory state = moveStates.computeIfAbsent(
                event.getPlayer().getUniqueId(), k -> new MoveHistory());
        state.setTeleportTime(System.currentTimeMillis());
    }

    public void forgetPlayer(UUID playerId) {
        moveStates.remove(playerId);
    }
}
