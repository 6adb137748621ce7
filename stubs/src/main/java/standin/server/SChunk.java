// Stand-in server (host side): a 16x16 column of the flat world.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

final class SChunk implements Chunk {
    private final SWorld world;
    private final int x;
    private final int z;

    SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.entitiesRaw()) {
            var l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) {
                out.add(e);
            }
        }
        return out.toArray(new Entity[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
