// Stand-in server (host side): living entities - health, potion effects, equipment, attributes.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Living-entity state kept as plain fields; tick lowers the no-damage timer and the duration of
 * each finite potion effect by one.
 */
abstract class SLiving extends SEntity implements LivingEntity {
    private volatile double health;
    private final double maxHealth;
    final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    volatile int noDamageTicks;
    volatile boolean gliding;
    volatile boolean swimming;
    volatile boolean riptiding;
    private volatile boolean canPickupItems = true;
    private volatile boolean collidable = true;

    SLiving(StandInServer server, SWorld world, EntityType type, UUID uuid, Location at, double maxHealth) {
        super(server, world, type, uuid, at);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    /** Eye height above the feet. */
    double eyeHeight() {
        return getHeight() * 0.85;
    }

    double maxHealth() {
        return maxHealth;
    }

    void setHealth(double h) {
        // Out-of-range health is clamped here, where Bukkit's setHealth throws
        // IllegalArgumentException for a value outside 0 to the maximum.
        health = Math.max(0, Math.min(maxHealth, h));
    }

    public double getHealth() {
        return health;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    public abstract EntityEquipment getEquipment();

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return type != null && effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return type == null ? null : effects.get(type);
    }

    void addEffect(PotionEffect e) {
        effects.put(e.getType(), e);
    }

    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    public boolean isClimbing() {
        Location l = getLocation();
        Material m = sworld().cell(l.getBlockX(), l.getBlockY(), l.getBlockZ()).type();
        String n = m.name();
        return n.equals("LADDER") || n.equals("VINE") || n.equals("SCAFFOLDING") || n.startsWith("CAVE_VINES")
                || n.startsWith("TWISTING_VINES") || n.startsWith("WEEPING_VINES");
    }

    public boolean isGliding() {
        return gliding;
    }

    public boolean isRiptiding() {
        return riptiding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    public void setCollidable(boolean c) {
        collidable = c;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        // Every attribute reads a fixed value, and an unlisted one reads 0.0 here, where Bukkit
        // gives null for an attribute the entity lacks.
        double v = switch (attribute.name()) {
            case "MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED" -> this instanceof SPlayer ? 0.1 : 0.25;
            case "GENERIC_ATTACK_SPEED", "ATTACK_SPEED" -> 4.0;
            case "ENTITY_INTERACTION_RANGE" -> 3.0;
            default -> 0.0;
        };
        return () -> v;
    }

    @Override
    void tick() {
        if (noDamageTicks > 0) {
            noDamageTicks--;
        }
        for (PotionEffect e : effects.values()) {
            int left = e.getDuration();
            if (left < 0) {
                continue; // infinite
            }
            if (left <= 1) {
                effects.remove(e.getType());
            } else {
                effects.put(e.getType(), new PotionEffect(e.getType(), left - 1, e.getAmplifier()));
            }
        }
    }
}
