// Stand-in server (host side): an armor stand (the plug-in's visual markers).
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EntityEquipment;

/**
 * Visibility, arms and base-plate setters only store flags here, whereas Bukkit's change the armor
 * stand that players see.
 */
final class SArmorStand extends SLiving implements ArmorStand {
    private final SEquipment equipment = SEquipment.standalone();
    private volatile boolean visible = true;
    private volatile boolean arms;
    private volatile boolean basePlate = true;

    SArmorStand(StandInServer server, SWorld world, Location at) {
        super(server, world, EntityType.ARMOR_STAND, null, at, 20.0);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public void setVisible(boolean v) {
        visible = v;
    }

    @Override
    public void setArms(boolean a) {
        arms = a;
    }

    @Override
    public void setBasePlate(boolean b) {
        basePlate = b;
    }
}
