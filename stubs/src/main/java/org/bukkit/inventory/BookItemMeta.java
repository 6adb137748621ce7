// Stand-in for the Bukkit API: the BookMeta implementation behind ItemStack (not part of the real API surface).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.meta.BookMeta;

class BookItemMeta extends BaseItemMeta implements BookMeta {

    private List<String> pages = new ArrayList<>();

    /**
     * Nothing in this class adds pages, so this stub's books always return an empty list, unlike
     * Bukkit, which returns the pages a book holds.
     */
    @Override
    public List<String> getPages() {
        return new ArrayList<>(pages);
    }

    @Override
    BaseItemMeta copy() {
        BookItemMeta c = (BookItemMeta) super.copy();
        c.pages = new ArrayList<>(pages);
        return c;
    }

    @Override
    BaseItemMeta newInstance() {
        return new BookItemMeta();
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && pages.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((BookItemMeta) o).pages.equals(pages);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + pages.hashCode();
    }
}
