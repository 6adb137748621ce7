// Stand-in for the Bukkit API (org.bukkit.block.data.type.Stairs): type only, used with instanceof.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;

public interface Stairs extends Bisected {
}
