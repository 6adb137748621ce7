/*
 * Keeps a per-player double score in a concurrent map; add raises it, subtract lowers it, and
 * decay shrinks it by a fixed fraction. Increases are capped at maxValue when that is positive.
 * Unless negatives are allowed, subtract floors the score at zero. Players with no entry read as
 * 0.0.
 */
package com.alpha.novaac;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DecayingCounter {

    private final Map<UUID, Double> values = new ConcurrentHashMap<>();

    private final double maxValue;
    private final double decayRate;
    private final boolean allowNegative;

    public DecayingCounter(double maxValue) {
        this(maxValue, 0.0, false);
    }

    public DecayingCounter(double maxValue, double decayRate) {
        this(maxValue, decayRate, false);
    }

    public DecayingCounter(double maxValue, double decayRate, boolean allowNegative) {
        this.maxValue = maxValue;
        this.decayRate = decayRate;
        this.allowNegative = allowNegative;
    }

    public final double getValue(UUID uuid) {
        return values.getOrDefault(uuid, 0.0);
    }

    /**
     * compute makes the read-modify-write atomic per key, and a non-positive maxValue disables the
     * cap; with a maximum of 10, adding 5 to 8 stores 10.
     */
    public final void add(UUID uuid, double amount) {
        values.compute(uuid, (k, old) -> {
            double current = old == null ? 0.0 : old;
            double next = current + amount;

            if (maxValue > 0 && next > maxValue) {
                next = maxValue;
            }
            return next;
        });
    }

    /**
     * Clamps only at the top, so a negative value is stored even when allowNegative is false.
     */
    public final void set(UUID uuid, double value) {
        double clamped = value;

        if (maxValue > 0 && clamped > maxValue) {
            clamped = maxValue;
        }
        values.put(uuid, clamped);
    }

    public final void subtract(UUID uuid, double amount) {
        values.compute(uuid, (k, old) -> {
            double current = old == null ? 0.0 : old;
            // Without allowNegative, subtracting 5 from 3 stores 0 rather than -2.
            double next = allowNegative ? current - amount : Math.max(0.0, current - amount);
            return next;
        });
    }

    /**
     * Does nothing when decayRate is not positive or the key is absent, and leaves non-positive
     * values alone; at rate 0.1, 5.0 becomes 4.5, and results below 0.01 snap to 0 unless
     * negatives are allowed.
     */
    public final void decay(UUID uuid) {
        if (decayRate <= 0) return;

        values.computeIfPresent(uuid, (k, old) -> {
            if (old <= 0) return old;
            double next = old * (1.0 - decayRate);

            if (!allowNegative && next < 0.01) {
                next = 0.0;
            }
            return next;
        });
    }

    public final boolean hasDecay() {
        return decayRate > 0;
    }

    public final double getDecayRate() {
        return decayRate;
    }

    public final void remove(UUID uuid) {
        values.remove(uuid);
    }

    public final boolean exceeds(UUID uuid, double threshold) {
        return getValue(uuid) > threshold;
    }

    public final void clearAll() {
        values.clear();
    }

    public final int size() {
        return values.size();
    }

    /**
     * Returns the live backing map, so changes made through it alter the counter.
     */
    public final Map<UUID, Double> getValues() {
        return values;
    }
}
