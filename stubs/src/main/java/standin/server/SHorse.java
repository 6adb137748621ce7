// Stand-in server (host side): a horse, a living vehicle a player rides with mount/dismount.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;

final class SHorse extends SMob implements Horse {
    SHorse(StandInServer server, SWorld world, Location at) {
        super(server, world, EntityType.HORSE, at);
    }
}
