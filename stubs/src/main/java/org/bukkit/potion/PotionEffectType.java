// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): only the members the plug-in calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Effect types as constants. getName gives the legacy (pre-1.20.5) name, e.g. JUMP for JUMP_BOOST;
 * getByName accepts the legacy name or the key (e.g. "LEVITATION", "jump_boost").
 */
public abstract class PotionEffectType implements Keyed {

    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = create("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = create("slowness", "SLOW");
    public static final PotionEffectType HASTE = create("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = create("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType JUMP_BOOST = create("jump_boost", "JUMP");
    public static final PotionEffectType BLINDNESS = create("blindness", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = create("night_vision", "NIGHT_VISION");
    public static final PotionEffectType LEVITATION = create("levitation", "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = create("slow_falling", "SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = create("dolphins_grace", "DOLPHINS_GRACE");
    public static final PotionEffectType STRENGTH = create("strength", "INCREASE_DAMAGE");

    private final NamespacedKey key;
    private final String name;

    protected PotionEffectType(NamespacedKey key, String name) {
        this.key = key;
        this.name = name;
    }

    private static PotionEffectType create(String key, String legacyName) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(key), legacyName) { };
        BY_NAME.put(legacyName, t);
        BY_NAME.put(key.toUpperCase(Locale.ROOT), t);
        return t;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Deprecated
    public String getName() {
        return name;
    }

    @Deprecated
    public static PotionEffectType getByName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // Only the eleven types declared above are known, so a name such as REGENERATION gives
        // null here, where Bukkit returns that type.
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + ", " + name + "]";
    }
}
