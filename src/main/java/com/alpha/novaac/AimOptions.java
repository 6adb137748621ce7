package com.alpha.novaac;

/**
 * Optional inputs to AimTracer.traceAim: force sprinting or sneaking on, and widen the hitbox by
 * up to 0.3 blocks.
 */
public final class AimOptions {
    public boolean sprinting;
    public boolean sneaking;
    public double extraMargin;
}
