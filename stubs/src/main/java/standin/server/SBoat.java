// Stand-in server (host side): a boat, a vehicle a player rides with mount/dismount.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;

final class SBoat extends SEntity implements Boat {
    SBoat(StandInServer server, SWorld world, Location at) {
        super(server, world, EntityType.BOAT, null, at);
    }
}
