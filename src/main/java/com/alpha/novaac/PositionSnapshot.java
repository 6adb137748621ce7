/*
 * Holds one entity's position, rotation, capture time and box height in volatile fields, so other
 * threads read the latest written value. setPosition, setPositionAndRotation and copy share the
 * instance lock, so a copy never holds only part of one of those multi-field updates; the
 * single-field setters do not take the lock. The position-changing helpers restamp the time from
 * the current clock, while copy keeps the source's timestamp and height.
 */
package com.alpha.novaac;

import org.bukkit.Location;
import org.bukkit.World;

public class PositionSnapshot {
    private final int entityId;
    private volatile double posX;
    private volatile double posY;
    private volatile double posZ;
    private volatile float yaw;
    private volatile float pitch;
    private volatile long timestamp;
    // Box height, set only by PositionHistory (0 when unknown).
    private volatile double height;

    /**
     * The timestamp starts at construction time and height starts at 0.
     */
    public PositionSnapshot(int entityId, double x, double y, double z, float yaw, float pitch) {
        this.entityId = entityId;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    public int getEntityId() {
        return entityId;
    }

    public double getPosX() {
        return posX;
    }

    public void setPosX(double posX) {
        this.posX = posX;
    }

    public double getPosY() {
        return posY;
    }

    public void setPosY(double posY) {
        this.posY = posY;
    }

    public double getPosZ() {
        return posZ;
    }

    public void setPosZ(double posZ) {
        this.posZ = posZ;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * The caller supplies the world because the snapshot stores none.
     */
    public Location toLocation(World world) {
        return new Location(world, posX, posY, posZ, yaw, pitch);
    }

    public synchronized void setPosition(double x, double y, double z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.timestamp = System.currentTimeMillis();
    }

    public synchronized void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The constructor stamps the current time, so the source timestamp is copied over afterwards
     * to keep the original capture time.
     */
    public synchronized PositionSnapshot copy() {
        PositionSnapshot copy = new PositionSnapshot(entityId, posX, posY, posZ, yaw, pitch);
        copy.timestamp = this.timestamp;
        copy.height = this.height;
        return copy;
    }
}
