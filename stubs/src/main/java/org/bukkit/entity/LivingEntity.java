// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Attributable, Damageable {

    Location getEyeLocation();

    EntityEquipment getEquipment();

    Collection<PotionEffect> getActivePotionEffects();

    boolean hasPotionEffect(PotionEffectType type);

    /** The active effect of this type, or null. */
    PotionEffect getPotionEffect(PotionEffectType type);

    int getNoDamageTicks();

    boolean isClimbing();

    boolean isGliding();

    boolean isRiptiding();

    boolean isSwimming();

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);
}
