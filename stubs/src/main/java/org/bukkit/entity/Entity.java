// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit, where Entity is also a CommandSender and Metadatable, this stub extends only
 * Nameable.
 */
public interface Entity extends Nameable {

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    default org.bukkit.Server getServer() {
        return org.bukkit.Bukkit.getServer();
    }

    Location getLocation();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    BoundingBox getBoundingBox();

    double getHeight();

    double getWidth();

    float getFallDistance();

    boolean isOnGround();

    boolean isInWater();

    boolean hasGravity();

    void setGravity(boolean gravity);

    boolean isDead();

    boolean isValid();

    void remove();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    List<Entity> getNearbyEntities(double x, double y, double z);

    Entity getVehicle();

    boolean isInsideVehicle();

    List<Entity> getPassengers();

    void setCustomNameVisible(boolean visible);

    void setInvulnerable(boolean invulnerable);
}
