// Stand-in server (host side): a lightning effect (never added to the world, harmless).
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

final class SLightning extends SEntity implements LightningStrike {
    SLightning(StandInServer server, SWorld world, Location at) {
        super(server, world, EntityType.LIGHTNING_BOLT, null, at);
        markRemoved();
    }
}
