// Stand-in for the Bukkit API (org.bukkit.event.inventory.ClickType): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit.event.inventory;

/** The mouse/keyboard action of an inventory click. */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    DOUBLE_CLICK,
    DROP;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
