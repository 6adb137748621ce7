// Stand-in server (host side): the base of every entity of the stand-in world.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

abstract class SEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    final StandInServer server;
    private final int id = IDS.getAndIncrement();
    private final UUID uuid;
    private final EntityType type;
    private volatile SWorld world;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yaw;
    private volatile float pitch;
    private volatile Vector velocity = new Vector(0, 0, 0);
    volatile Boolean onGroundOverride;
    volatile float fallDistance;
    private volatile boolean gravity = true;
    private volatile boolean removed;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile boolean invulnerable;
    /** What this entity rides, and who rides it (mount/dismount in the console). */
    volatile SEntity vehicle;
    final List<Entity> passengers = new java.util.concurrent.CopyOnWriteArrayList<>();

    SEntity(StandInServer server, SWorld world, EntityType type, UUID uuid, Location at) {
        this.server = server;
        this.world = world;
        this.type = type;
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
        setPosition(at);
    }

    /** Makes the entity of the given type (the host's entity classes). */
    static SEntity create(StandInServer server, SWorld world, EntityType type, Location at) {
        if (type == null) {
            throw new IllegalArgumentException("Entity type cannot be null");
        }
        switch (type.name()) {
            case "PLAYER":
                throw new IllegalArgumentException("Cannot spawn a player");
            case "ARMOR_STAND":
                return new SArmorStand(server, world, at);
            case "SLIME":
            case "MAGMA_CUBE":
                return new SSlime(server, world, type, at);
            case "LIGHTNING_BOLT":
                return new SLightning(server, world, at);
            case "END_CRYSTAL":
                return new SPlainEntity(server, world, type, at);
            case "BOAT":
                return new SBoat(server, world, at);
            case "HORSE":
                return new SHorse(server, world, at);
            // Every other type, living or not, becomes an SMob here, whereas Bukkit spawns the
            // entity class that matches the type.
            default:
                return new SMob(server, world, type, at);
        }
    }

    final void setPosition(Location l) {
        if (l.getWorld() instanceof SWorld w) {
            world = w;
        }
        x = l.getX();
        y = l.getY();
        z = l.getZ();
        yaw = l.getYaw();
        pitch = l.getPitch();
    }

    void markRemoved() {
        removed = true;
    }

    String customName() {
        return customName;
    }

    /** The name shown for this entity in host lines. */
    String displayName() {
        return customName != null ? Out.strip(customName) : type == null ? "entity" : type.name().toLowerCase(java.util.Locale.ROOT);
    }

    // ---- Entity ----

    public int getEntityId() {
        return id;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return world;
    }

    SWorld sworld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector v) {
        velocity = v == null ? new Vector(0, 0, 0) : v.clone();
    }

    public double getWidth() {
        return Dimensions.width(type);
    }

    public double getHeight() {
        return Dimensions.height(type);
    }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(x - w, y, z - w, x + w, y + getHeight(), z + w);
    }

    public float getFallDistance() {
        return fallDistance;
    }

    /** True when a collision box of the world lies within 0.001 below the entity's feet. */
    boolean computeOnGround() {
        double w = getWidth() / 2;
        double[] feet = {x - w + 1e-4, y - 0.001, z - w + 1e-4, x + w - 1e-4, y, z + w - 1e-4};
        for (int bx = (int) Math.floor(feet[0]); bx <= (int) Math.floor(feet[3]); bx++) {
            for (int bz = (int) Math.floor(feet[2]); bz <= (int) Math.floor(feet[5]); bz++) {
                for (int by = (int) Math.floor(y - 0.6); by <= (int) Math.floor(y); by++) {
                    SWorld.Cell c = world.cell(bx, by, bz);
                    for (double[] b : Shapes.collision(c.type(), c.props())) {
                        if (b[0] + bx < feet[3] && b[3] + bx > feet[0] && b[2] + bz < feet[5] && b[5] + bz > feet[2]
                                && b[4] + by > feet[1] && b[4] + by <= feet[4] + 1e-9) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result is recomputed from the blocks under the feet on every call unless
     * onGroundOverride is set, whereas Bukkit reports the flag its last movement tick stored.
     */
    public boolean isOnGround() {
        Boolean o = onGroundOverride;
        return o != null ? o : computeOnGround();
    }

    public boolean isInWater() {
        // Only the one block holding the entity's position is checked, and waterlogged blocks do
        // not count, whereas in Bukkit any water touching the entity's box counts.
        Material m = world.cell((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).type();
        return m.name().equals("WATER") || m.name().equals("BUBBLE_COLUMN");
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean g) {
        gravity = g;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * The cause is ignored and no event fires, and an entity carrying passengers still moves and a
     * rider keeps its vehicle, whereas Bukkit refuses to teleport an entity with passengers and
     * dismounts a riding one.
     */
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (removed || location == null) {
            return false;
        }
        moveTo(location);
        return true;
    }

    /** Moves without events, changing worlds when needed. */
    void moveTo(Location l) {
        SWorld old = world;
        setPosition(l);
        if (old != world) {
            old.removeEntity(this);
            world.addEntity(this);
        }
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        BoundingBox area = getBoundingBox().expand(dx, dy, dz);
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e != this && e.getBoundingBox().overlaps(area)) {
                out.add(e);
            }
        }
        return out;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public void setInvulnerable(boolean inv) {
        invulnerable = inv;
    }

    boolean isInvulnerable() {
        return invulnerable;
    }

    /** Called once per tick by the server. */
    void tick() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + displayName() + " #" + id + "}";
    }

    /** Entity sizes of the stand-in world (width, height in blocks). */
    static final class Dimensions {
        private Dimensions() {
        }

        static double width(EntityType t) {
            if (t == null) {
                return 0.25;
            }
            return switch (t.name()) {
                case "PLAYER", "ZOMBIE", "SKELETON", "CREEPER", "ENDERMAN" -> 0.6;
                case "ARMOR_STAND" -> 0.5;
                case "SPIDER", "IRON_GOLEM" -> 1.4;
                case "CAVE_SPIDER", "BEE" -> 0.7;
                case "GHAST" -> 4.0;
                case "WARDEN", "WITHER", "PHANTOM" -> 0.9;
                case "ENDER_DRAGON" -> 16.0;
                case "SILVERFISH", "VEX" -> 0.4;
                case "SHULKER" -> 1.0;
                case "ELDER_GUARDIAN" -> 1.9975;
                case "END_CRYSTAL" -> 2.0;
                case "SLIME", "MAGMA_CUBE" -> 1.04;
                case "LIGHTNING_BOLT" -> 0.0;
                case "BOAT" -> 1.375;
                case "HORSE" -> 1.3965;
                default -> 0.6;
            };
        }

        static double height(EntityType t) {
            if (t == null) {
                return 0.25;
            }
            return switch (t.name()) {
                case "PLAYER" -> 1.8;
                case "ZOMBIE", "SKELETON" -> 1.95;
                case "CREEPER" -> 1.7;
                case "ENDERMAN", "WARDEN" -> 2.9;
                case "ARMOR_STAND" -> 1.975;
                case "SPIDER" -> 0.9;
                case "CAVE_SPIDER" -> 0.5;
                case "IRON_GOLEM" -> 2.7;
                case "BEE" -> 0.6;
                case "GHAST" -> 4.0;
                case "WITHER" -> 3.5;
                case "PHANTOM" -> 0.5;
                case "ENDER_DRAGON" -> 8.0;
                case "SILVERFISH" -> 0.3;
                case "VEX" -> 0.8;
                case "SHULKER" -> 1.0;
                case "ELDER_GUARDIAN" -> 1.9975;
                case "END_CRYSTAL" -> 2.0;
                case "SLIME", "MAGMA_CUBE" -> 1.04;
                case "LIGHTNING_BOLT" -> 0.0;
                case "BOAT" -> 0.5625;
                case "HORSE" -> 1.6;
                default -> 1.8;
            };
        }
    }
}
