// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items. getItemMeta hands out a copy (SkullMeta for heads, BookMeta for writable
 * books, plain ItemMeta otherwise); changes apply once given back through setItemMeta.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !(meta instanceof BaseItemMeta b && b.isEmpty());
    }

    /** A copy of this stack's meta, or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? BaseItemMeta.forMaterial(type) : copyOf(meta);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : copyOf(itemMeta);
        // The stub always returns true and never checks that the meta suits this material, unlike
        // Bukkit, which refuses meta that cannot apply and returns false.
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.containsKey(enchantment);
    }

    /** Host hook: enchant without any level or applicability check. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    /** Same type, meta and enchantments; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(metaForCompare(), other.metaForCompare())
                && enchantments.equals(other.enchantments);
    }

    private ItemMeta metaForCompare() {
        return hasItemMeta() ? meta : null;
    }

    private static ItemMeta copyOf(ItemMeta m) {
        return m instanceof BaseItemMeta b ? b.copy() : m;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : copyOf(meta);
            c.enchantments = new LinkedHashMap<>(enchantments);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaForCompare(), enchantments);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ItemStack{").append(type).append(" x ").append(amount);
        if (hasItemMeta()) {
            b.append(", ").append(meta);
        }
        return b.append('}').toString();
    }
}
