// Stand-in for the Bukkit API: the ItemMeta implementation behind ItemStack (not part of the real API surface).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Display name, lore and persistent data of an item. */
class BaseItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private ItemDataContainer data = new ItemDataContainer();

    /**
     * Only player heads, skeleton skulls and writable books get a special meta in this stub; every
     * other material gets this plain meta, whereas Bukkit gives many more materials their own meta
     * types.
     */
    static BaseItemMeta forMaterial(Material type) {
        return switch (type) {
            case PLAYER_HEAD, SKELETON_SKULL -> new SkullItemMeta();
            case WRITABLE_BOOK -> new BookItemMeta();
            default -> new BaseItemMeta();
        };
    }

    BaseItemMeta copy() {
        BaseItemMeta c = newInstance();
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.data = data.copy();
        return c;
    }

    BaseItemMeta newInstance() {
        return new BaseItemMeta();
    }

    boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((BaseItemMeta) o).displayName, displayName)
                && Objects.equals(((BaseItemMeta) o).lore, lore) && ((BaseItemMeta) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }
}
