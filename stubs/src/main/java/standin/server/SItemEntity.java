// Stand-in server (host side): a dropped item lying in the world.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class SItemEntity extends SEntity implements Item {
    private final ItemStack stack;

    SItemEntity(StandInServer server, SWorld world, Location at, ItemStack stack) {
        super(server, world, itemType(), null, at);
        this.stack = stack;
    }

    /** The item entity type, when the EntityType stand-in declares one. */
    private static EntityType itemType() {
        for (EntityType t : EntityType.values()) {
            if (t.name().equals("ITEM") || t.name().equals("DROPPED_ITEM")) {
                return t;
            }
        }
        return null;
    }

    @Override
    public double getWidth() {
        return 0.25;
    }

    @Override
    public double getHeight() {
        return 0.25;
    }

    @Override
    String displayName() {
        return "item " + stack.getType().name();
    }
}
