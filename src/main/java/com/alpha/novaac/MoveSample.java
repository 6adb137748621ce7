/*
 * Mutable record of one player's last horizontal boat move: the distance in blocks and the
 * wall-clock millisecond time it was stored.
 */
package com.alpha.novaac;

class MoveSample {
    private double speed;
    private long time;

    public MoveSample() {
        this.speed = 0;
        this.time = 0;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
