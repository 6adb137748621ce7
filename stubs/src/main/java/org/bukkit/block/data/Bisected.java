// Stand-in for the Bukkit API (org.bukkit.block.data.Bisected): supertype of Stairs; no member is called.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
}
