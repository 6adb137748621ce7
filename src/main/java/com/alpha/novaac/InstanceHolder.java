/*
 * Holds a package-wide GlideTracker that is separate from the one GlideTracker.getInstance
 * returns.
 */
package com.alpha.novaac;

final class InstanceHolder {
    static final GlideTracker INSTANCE = new GlideTracker();

    private InstanceHolder() {}
}
