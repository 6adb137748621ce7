/*
 * Immutable snapshot of a player's location and ground state at a tick, with a duration, plus a
 * helper that linearly interpolates between two samples.
 */
package com.alpha.novaac;

import org.bukkit.Location;

public class PositionSample
{
    public final long tick;
    public final Location location;
    public final boolean onGround;
    public final int duration;
    
    PositionSample(final long tick, final Location location, final boolean onGround, final int duration) {
        this.tick = tick;
        this.location = location;
        this.onGround = onGround;
        this.duration = duration;
    }
    
    public static Location interpolate(final PositionSample a, final PositionSample b, final double fraction) {
        // A fraction of 0 yields a and 1 yields b; for example, x from 10 to 20 at 0.25 gives
        // 12.5. Values outside 0..1 extrapolate, pitch and yaw are not carried over, and the world
        // is taken from a.
        final double x = a.location.getX() + (b.location.getX() - a.location.getX()) * fraction;
        final double y = a.location.getY() + (b.location.getY() - a.location.getY()) * fraction;
        final double z = a.location.getZ() + (b.location.getZ() - a.location.getZ()) * fraction;
        return new Location(a.location.getWorld(), x, y, z);
    }
}
