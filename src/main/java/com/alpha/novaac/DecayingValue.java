/*
 * Holds one double that can be set, added to, lowered to a floor, or shrunk by a fixed fraction on
 * each decay() call. Writes go through the object's lock and reads go through a volatile field. A
 * max of zero or less turns off the upper cap.
 */
package com.alpha.novaac;

final class DecayingValue
{
    private volatile double value;
    final double max;
    final double decayRate;
    final boolean allowNegative;
    
    DecayingValue(final double max, final double decayRate, final boolean allowNegative) {
        this.max = max;
        this.decayRate = decayRate;
        this.allowNegative = allowNegative;
    }
    
    final double get() {
        return this.value;
    }
    
    final synchronized void set(double value) {
        if (this.max > 0.0 && value > this.max) {
            value = this.max;
        }
        this.value = value;
    }
    
    final synchronized void add(double value) {
        value += this.value;
        if (this.max > 0.0 && value > this.max) {
            value = this.max;
        }
        this.value = value;
    }
    
    final synchronized void subtract(final double delta, final double min) {
        // When negatives are not allowed, the result is clamped at zero first and then raised to
        // min if it falls below it; for example, value 2, delta 5 and min 1 give max(0, -3) = 0,
        // which is then raised to 1.
        double nv = this.allowNegative ? (this.value - delta) : Math.max(0.0, this.value - delta);
        if (nv < min) {
            nv = min;
        }
        this.value = nv;
    }
    
    final synchronized void decay() {
        if (this.decayRate <= 0.0 || this.value <= 0.0) {
            return;
        }
        // Multiplies by 1 - decayRate, so with a rate of 0.1, 5.0 becomes 4.5; unless negatives
        // are allowed, results under 0.01 snap to zero.
        double nv = this.value * (1.0 - this.decayRate);
        if (!this.allowNegative && nv < 0.01) {
            nv = 0.0;
        }
        this.value = nv;
    }
    
    final boolean hasDecay() {
        return this.decayRate > 0.0;
    }
}
