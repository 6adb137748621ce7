// Stand-in for the Bukkit API: the SkullMeta implementation behind ItemStack (not part of the real API surface).
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

class SkullItemMeta extends BaseItemMeta implements SkullMeta {

    private OfflinePlayer owner;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    BaseItemMeta copy() {
        SkullItemMeta c = (SkullItemMeta) super.copy();
        c.owner = owner;
        return c;
    }

    @Override
    BaseItemMeta newInstance() {
        return new SkullItemMeta();
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((SkullItemMeta) o).owner, owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(owner);
    }
}
