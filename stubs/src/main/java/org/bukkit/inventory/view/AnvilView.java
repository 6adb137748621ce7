// Stand-in for the Bukkit API (org.bukkit.inventory.view.AnvilView): only the members the plug-in calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {

    String getRenameText();
}
