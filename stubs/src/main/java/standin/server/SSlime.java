// Stand-in server (host side): a slime or magma cube (size 1..4).
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Slime;

final class SSlime extends SMob implements Slime {
    private volatile int size = 1;

    SSlime(StandInServer server, SWorld world, EntityType type, Location at) {
        super(server, world, type, at);
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public double getWidth() {
        return 0.52 * size;
    }

    @Override
    public double getHeight() {
        return 0.52 * size;
    }
}
