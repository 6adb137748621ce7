// Stand-in for the Bukkit API (org.bukkit.Bukkit): only the members the plug-in calls, plus what the stand-in server needs.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static front door: every call goes to the Server the host installed with {@link #setServer}. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Host hook: installs the running server. */
    public static void setServer(Server server) {
        // A second call silently replaces the server here, unlike Bukkit, which throws once a
        // server is already set.
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static java.util.logging.Logger getLogger() {
        // This logger does not come from the installed server and works before one is set, unlike
        // Bukkit, which returns the server's logger.
        return java.util.logging.Logger.getLogger("server");
    }

    private static Server server() {
        Server s = server;
        if (s == null) {
            // Bukkit has no such check and would fail with a NullPointerException, while this stub
            // throws an IllegalStateException with a message.
            throw new IllegalStateException("No server has been set (Bukkit.setServer was not called)");
        }
        return s;
    }

    public static String getName() {
        return server().getName();
    }

    public static String getVersion() {
        return server().getVersion();
    }

    public static String getBukkitVersion() {
        return server().getBukkitVersion();
    }

    public static boolean getOnlineMode() {
        return server().getOnlineMode();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server().getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static World getWorld(java.util.UUID uid) {
        return server().getWorld(uid);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static <T extends BanList<?>> T getBanList(BanList.Type type) {
        return server().getBanList(type);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server().createInventory(owner, size, title);
    }
}
