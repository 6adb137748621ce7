// Stand-in server (host side): a non-living entity without behaviour (e.g. an end crystal).
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

final class SPlainEntity extends SEntity {
    SPlainEntity(StandInServer server, SWorld world, EntityType type, Location at) {
        super(server, world, type, null, at);
    }
}
