// Stand-in server (host side): a generic mob (any living entity type without its own class).
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EntityEquipment;

class SMob extends SLiving {
    private final SEquipment equipment = SEquipment.standalone();

    SMob(StandInServer server, SWorld world, EntityType type, Location at) {
        super(server, world, type, null, at, 20.0);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }
}
