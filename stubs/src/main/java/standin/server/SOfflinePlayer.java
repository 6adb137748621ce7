// Stand-in server (host side): a player known to the server but not online.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/**
 * Statistics other than PLAY_ONE_MINUTE read 0 here; Bukkit throws for a statistic that needs a
 * material or entity argument.
 */
final class SOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile boolean op;
    volatile long ticksPlayed;

    SOfflinePlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistic == Statistic.PLAY_ONE_MINUTE ? (int) ticksPlayed : 0;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SOfflinePlayer p && p.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
