// Stand-in server (host side): the one flat world - block store, entities, ray traces.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class SWorld implements World {
    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    /** The ground: the top face of the grass layer at y = 63. */
    static final int SURFACE = 64;

    /** What one block position holds beyond the flat default. */
    record Cell(Material type, Map<String, String> props) {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, Cell> store = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile int highestOverride = SURFACE - 1;

    SWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    static Material defaultType(int y) {
        if (y < MIN_Y || y >= MAX_Y) {
            return Material.VOID_AIR;
        }
        if (y == MIN_Y) {
            return Material.BEDROCK;
        }
        if (y < SURFACE - 4) {
            return Material.STONE;
        }
        if (y < SURFACE - 1) {
            return Material.DIRT;
        }
        if (y == SURFACE - 1) {
            return Material.GRASS_BLOCK;
        }
        return Material.AIR;
    }

    Cell cell(int x, int y, int z) {
        Cell c = store.get(key(x, y, z));
        return c != null ? c : new Cell(defaultType(y), Map.of());
    }

    void set(int x, int y, int z, Material type, Map<String, String> props) {
        if (y < MIN_Y || y >= MAX_Y) {
            return;
        }
        store.put(key(x, y, z), new Cell(type, props == null ? Map.of() : Map.copyOf(props)));
        if (y > highestOverride) {
            highestOverride = y;
        }
    }

    /** Sky light at a block: 15 when nothing occluding stands above it, else 0 (no block light sources). */
    byte lightAt(int x, int y, int z) {
        if (cell(x, y, z).type().isOccluding()) {
            return 0;
        }
        for (int yy = y + 1; yy <= Math.max(highestOverride, SURFACE - 1); yy++) {
            if (cell(x, yy, z).type().isOccluding()) {
                return 0;
            }
        }
        return 15;
    }

    void addEntity(Entity e) {
        entities.add(e);
    }

    void removeEntity(Entity e) {
        entities.remove(e);
    }

    // ---- World ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        return MIN_Y;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new SBlock(this, x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new SChunk(this, x, z);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public WorldBorder getWorldBorder() {
        World w = this;
        return new WorldBorder() {
            @Override
            public Location getCenter() {
                return new Location(w, 0, 0, 0);
            }

            @Override
            public double getSize() {
                return 5.9999968E7;
            }
        };
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // sounds are not shown
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassableBlocks) {
        double len = direction.length();
        if (len == 0 || maxDistance <= 0) {
            return null;
        }
        double[] o = {start.getX(), start.getY(), start.getZ()};
        double[] d = {direction.getX() / len, direction.getY() / len, direction.getZ() / len};
        int[] v = {(int) Math.floor(o[0]), (int) Math.floor(o[1]), (int) Math.floor(o[2])};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            if (d[i] > 0) {
                step[i] = 1;
                tMax[i] = (v[i] + 1 - o[i]) / d[i];
                tDelta[i] = 1 / d[i];
            } else if (d[i] < 0) {
                step[i] = -1;
                tMax[i] = (o[i] - v[i]) / -d[i];
                tDelta[i] = -1 / d[i];
            } else {
                tMax[i] = Double.POSITIVE_INFINITY;
                tDelta[i] = Double.POSITIVE_INFINITY;
            }
        }
        double t = 0;
        while (t <= maxDistance) {
            RayTraceResult hit = hitVoxel(v[0], v[1], v[2], o, d, maxDistance, fluids, ignorePassableBlocks);
            if (hit != null) {
                return hit;
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            v[a] += step[a];
            tMax[a] += tDelta[a];
            if (v[1] < MIN_Y - 1 && step[1] < 0 || v[1] > MAX_Y && step[1] > 0) {
                break;
            }
        }
        return null;
    }

    private RayTraceResult hitVoxel(int x, int y, int z, double[] o, double[] d, double maxT, FluidCollisionMode fluids,
            boolean ignorePassable) {
        Cell c = cell(x, y, z);
        Material m = c.type();
        if (m.isAir()) {
            return null;
        }
        List<double[]> boxes;
        if (Shapes.isLiquid(m)) {
            boolean source = Shapes.parseInt(c.props().get("level"), 0) == 0;
            if (fluids == null || fluids.name().equals("NEVER") || fluids.name().equals("SOURCE_ONLY") && !source) {
                return null;
            }
            boxes = List.of(Shapes.box(0, 0, 0, 1, 1, 1));
        } else {
            boxes = Shapes.collision(m, c.props());
            if (boxes.isEmpty()) {
                if (ignorePassable) {
                    return null;
                }
                boxes = List.of(Shapes.outline(m, c.props()));
            }
        }
        double[] best = null;
        for (double[] b : boxes) {
            double[] w = {b[0] + x, b[1] + y, b[2] + z, b[3] + x, b[4] + y, b[5] + z};
            double[] r = Shapes.intersect(o, d, w, maxT);
            if (r != null && (best == null || r[0] < best[0])) {
                best = r;
            }
        }
        if (best == null) {
            return null;
        }
        Vector pos = new Vector(o[0] + d[0] * best[0], o[1] + d[1] * best[0], o[2] + d[2] * best[0]);
        BlockFace face = faceOf((int) best[1], best[2]);
        return new RayTraceResult(pos, getBlockAt(x, y, z), face);
    }

    static BlockFace faceOf(int axis, double sign) {
        return switch (axis) {
            case 0 -> sign > 0 ? BlockFace.EAST : BlockFace.WEST;
            case 1 -> sign > 0 ? BlockFace.UP : BlockFace.DOWN;
            case 2 -> sign > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
            default -> BlockFace.SELF; // the ray starts inside the box
        };
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        SEntity e = SEntity.create(server, this, type, location);
        EntitySpawnEvent ev = new EntitySpawnEvent(e);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            e.markRemoved();
            return e;
        }
        addEntity(e);
        return e;
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        SLightning l = new SLightning(server, this, location);
        server.out().raw(String.format(java.util.Locale.ROOT, "[world] lightning effect at %.2f %.2f %.2f", location.getX(),
                location.getY(), location.getZ()));
        return l;
    }

    List<Entity> entitiesRaw() {
        return Collections.unmodifiableList(entities);
    }
}
