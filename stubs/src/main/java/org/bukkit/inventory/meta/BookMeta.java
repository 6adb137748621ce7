// Stand-in for the Bukkit API (org.bukkit.inventory.meta.BookMeta): only the members the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {

    List<String> getPages();
}
