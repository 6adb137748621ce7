package com.alpha.novaac;

/**
 * Pushes freshly reloaded config values into the services that copy them at start-up. Runs after
 * config.yml and checks.yml have been read again.
 */
public final class PluginReloader {

    private PluginReloader() {
    }

    public static void reload(Main plugin) {
        if (plugin == null) {
            return;
        }
        plugin.anticheatEnabled = plugin.getConfig().getBoolean("enabled", true);
        CollisionUtil.loadConfig(plugin);
        if (plugin.getSimulationEngine() != null) {
            plugin.getSimulationEngine().reloadConfig();
        }
        if (plugin.getDiscordNotifier() != null) {
            plugin.getDiscordNotifier().reload();
        }
    }
}
