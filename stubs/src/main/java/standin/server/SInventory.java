// Stand-in server (host side): a plain inventory (chest-like GUI, ender chest, a mob's equipment).
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class SInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final String typeName;
    private final Location block;

    SInventory(InventoryHolder holder, int size, String title, String typeName) {
        this(holder, size, title, typeName, null);
    }

    /** A block's inventory (a chest, a hopper) at the block's location. */
    SInventory(InventoryHolder holder, int size, String title, String typeName, Location block) {
        if (size < 0) {
            throw new IllegalArgumentException("Inventory size must not be negative");
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.typeName = typeName;
        this.block = block;
    }

    String title() {
        return title;
    }

    String typeName() {
        return typeName;
    }

    static boolean empty(ItemStack it) {
        return it == null || it.getType().isAir() || it.getAmount() <= 0;
    }

    /** A copy of the stack with another amount (ItemStack has no setAmount here); null for 0. */
    static ItemStack withAmount(ItemStack it, int amount) {
        if (amount <= 0) {
            return null;
        }
        ItemStack n = new ItemStack(it.getType(), amount);
        if (it.hasItemMeta()) {
            n.setItemMeta(it.getItemMeta());
        }
        for (var e : it.getEnchantments().entrySet()) {
            n.addUnsafeEnchantment(e.getKey(), e.getValue());
        }
        return n;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryType getType() {
        InventoryType found = null;
        for (InventoryType t : InventoryType.values()) {
            if (t.name().equals(typeName)) {
                return t;
            }
            if (t.name().equals("CHEST")) {
                found = t;
            }
        }
        return found;
    }

    @Override
    public Location getLocation() {
        if (holder instanceof SEntity e) {
            return e.getLocation();
        }
        return block;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack it = items[index];
        return empty(it) ? null : it;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = empty(items[i]) ? null : items[i];
        }
        return out;
    }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Too many items: " + contents.length + " > " + items.length);
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = i < contents.length && !empty(contents[i]) ? contents[i] : null;
        }
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** Adds the stack into matching stacks then empty slots in [from, to); returns what did not fit. */
    synchronized int add(ItemStack stack, int from, int to) {
        int left = stack.getAmount();
        int max = maxStack(stack.getType());
        for (int i = from; i < to && left > 0; i++) {
            ItemStack it = items[i];
            if (!empty(it) && it.isSimilar(stack) && it.getAmount() < max) {
                int put = Math.min(left, max - it.getAmount());
                items[i] = withAmount(it, it.getAmount() + put);
                left -= put;
            }
        }
        for (int i = from; i < to && left > 0; i++) {
            if (empty(items[i])) {
                int put = Math.min(left, max);
                items[i] = withAmount(stack, put);
                left -= put;
            }
        }
        return left;
    }

    static int maxStack(Material m) {
        String n = m.name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
                || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                || n.endsWith("_BUCKET") || n.endsWith("_BOAT") || n.endsWith("_STEW") || n.endsWith("_SOUP")
                || n.equals("BOW") || n.equals("SHIELD") || n.equals("ELYTRA") || n.equals("TOTEM_OF_UNDYING")
                || n.equals("MACE") || n.equals("POTION") || n.equals("SADDLE") || n.equals("MINECART")
                || n.equals("WRITABLE_BOOK") || n.equals("SPYGLASS") || n.equals("LEATHER_HORSE_ARMOR")) {
            return 1;
        }
        if (n.equals("ENDER_PEARL") || n.equals("SNOW") || n.equals("EGG") || n.equals("HONEY_BOTTLE")) {
            return 16;
        }
        return 64;
    }

    @Override
    public java.util.HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        java.util.HashMap<Integer, ItemStack> left = new java.util.HashMap<>();
        // Each stack goes whole into the first empty slot, without filling similar stacks or
        // splitting at the max stack size, whereas Bukkit's addItem fills matching stacks first
        // and returns only what did not fit.
        for (int a = 0; a < add.length; a++) {
            int free = -1;
            for (int i = 0; i < items.length && free < 0; i++) {
                if (empty(items[i])) free = i;
            }
            if (free < 0) left.put(a, add[a]);
            else setItem(free, add[a]);
        }
        return left;
    }
}
