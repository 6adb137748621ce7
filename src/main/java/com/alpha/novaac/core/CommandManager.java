/*
 * Handles the plugin's command for players who pass the plugin's authorization check, dispatching
 * on the first argument to open GUIs, reload configuration, reset or inspect another player, start
 * or stop spectating, or hand out an item, and otherwise prints a help listing. Spectating works
 * as a paired state change: handleSpectate saves the caller's game mode, location and inventory
 * into their PlayerData before switching them to creative, and handleUnspectate restores from
 * those same fields and then clears them. Both notify other online staff, and the spectate path
 * rate-limits a sound per recipient through a timestamp map held on the plugin. Tab completion
 * offers the same subcommands behind the same authorization gate.
 */
package com.alpha.novaac.core;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Implements both interfaces so command execution and suggestions share one plugin reference and
 * the same authorization rule.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final Main plugin;

    public CommandManager(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console get no output; returning true keeps Bukkit from
        // printing a usage message.
        if (!(sender instanceof Player player)) {
            return true;
        }

        // Authorization is delegated to the plugin, and every branch below, including the help
        // fallback, is reached only after this check passes.
        if (!plugin.isAuthorized(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.no_permission", "&cNo permission.").replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        // No arguments and "gui" both open the main panel; all subcommand comparisons ignore case,
        // so "GUI" or "Reload" also match.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.openMainGUI(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // The main config is reloaded before the reply is built, so the confirmation text is
            // read from the freshly loaded file.
            plugin.reloadConfig();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        if (args[0].equalsIgnoreCase("alerts")) {
            plugin.openSoundConfigGUI(player);
            return true;
        }

        // "reset" without a player name fails this test and falls through to the help listing, as
        // does "info" below.
        if (args[0].equalsIgnoreCase("reset") && args.length > 1) {
            // Bukkit.getPlayer only resolves online players, so an offline name is reported as not
            // found.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                plugin.getData(target).fullReset();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%")
                    .replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", plugin.getGradientPrefix())));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                // When no PlayerData exists the header is still sent with "Vanilla" as the client,
                // and the VL, ping and punishment lines are skipped.
                String client = data != null ? data.getClientType() : "Vanilla";
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_header", "§b§lNovaAC Info §7- §f%player% §8(§b%client%§8)")
                    .replace("%player%", target.getName()).replace("%client%", client)));
                if (data == null) return true;
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.getViolationCount()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.getPunishmentCount()))));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", plugin.getGradientPrefix())));
            }
            return true;
        }

        // Three aliases all end spectating; "spectate" with no name reaches the same handler
        // through handleSpectate.
        if (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect")) {
            handleUnspectate(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec")) {
            handleSpectate(player, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("banhammer")) {
            // The plugin creates the item; this branch only adds the confirmation message.
            plugin.giveGenericBanHammer(player);
            player.sendMessage(plugin.getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
            return true;
        }

        // Reached for any unrecognized subcommand, and for reset or info given without a player
        // name.
        player.sendMessage("§b§l---------------- NovaAC Commands ----------------");
        player.sendMessage("§e/nova gui §7- Open control panel");
        player.sendMessage("§e/nova alerts §7- Configure alert sounds");
        player.sendMessage("§e/nova reload §7- Reload config");
        player.sendMessage("§e/nova spectate <player> §7- Spectate a suspect");
        player.sendMessage("§e/nova unspectate §7- Exit spectator mode");
        player.sendMessage("§e/nova reset <player> §7- Reset player flags");
        player.sendMessage("§e/nova info <player> §7- View player info");
        player.sendMessage("§e/nova banhammer §7- Get a generic ban hammer");
        player.sendMessage("§b§l----------------------------------------------------");

        return true;
    }

    /**
     * The caller counts as spectating if either a target or a saved location is recorded, so a
     * partly cleared state can still be restored. Game mode falls back to SURVIVAL when none was
     * saved. The items handed out for spectating are stripped first, and then the inventory saved
     * on entry is put back.
     */
    private void handleUnspectate(Player player) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        
        if (data.getSpectatingTarget() == null && data.getPreSpectateLocation() == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", plugin.getGradientPrefix())));
            return;
        }

        player.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
        Location loc = data.getPreSpectateLocation();
        if (loc != null) player.teleport(loc);

        plugin.removeAllSpectateItems(player);
        plugin.restoreSpectateInventory(player);
        // Clearing both fields is what makes a second unspectate report "not spectating".
        data.setSpectatingTarget(null);
        data.setPreSpectateLocation(null);
        plugin.removeVanish(player);
        
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", plugin.getGradientPrefix())));

        // Ops and holders of novaac.alerts other than the caller are told; unlike the spectate
        // start notice, no sound is played here.
        for (Player sn : Bukkit.getOnlinePlayers()) {
            if (sn.isOp() || sn.hasPermission("novaac.alerts")) {
                if (!sn.equals(player)) {
                    sn.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                }
            }
        }
    }

    private void handleSpectate(Player player, String[] args) {
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // A bare spectate subcommand acts as a way out, delegating to handleUnspectate.
        if (args.length == 1) {
            handleUnspectate(player);
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            // Offline records are keyed by lowercased name; a match opens the offline inspect GUI
            // instead of spectating.
            Main.OfflineProfile offline = plugin.offlineProfiles.get(args[1].toLowerCase());
            if (offline != null) {
                plugin.openOfflineInspectGUI(player, args[1], offline);
                player.sendMessage(plugin.getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                return;
            }
            player.sendMessage(plugin.getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
            return;
        }
        
        if (target.equals(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.").replace("%prefix%", plugin.getGradientPrefix())));
            return;
        }

        // Asking for the current target again only teleports back to them, leaving the saved mode,
        // location and inventory untouched.
        if (data.getSpectatingTarget() != null && data.getSpectatingTarget().getUniqueId().equals(target.getUniqueId())) {
            player.teleport(target.getLocation());
            player.sendMessage(plugin.getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
            return;
        }

        // State is saved only on the first entry. Switching straight from one target to another
        // keeps the originally saved state and just removes the old target's items, so
        // unspectating returns the player to where they were before the first spectate.
        if (data.getSpectatingTarget() == null) {
            data.setPreSpectateMode(player.getGameMode());
            data.setPreSpectateLocation(player.getLocation());
            plugin.saveSpectateInventory(player);
            player.getInventory().clear();
            // A fresh array of four slots holds nulls, which empties all armor slots.
            player.getInventory().setArmorContents(new ItemStack[4]);
            player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        } else {
            plugin.removeAllSpectateItems(player);
        }

        data.setSpectatingTarget(target);
        player.setGameMode(GameMode.CREATIVE);
        player.teleport(target.getLocation());

        // Vanish and the spectate items are applied only when the plugin authorizes the player;
        // the game mode change and teleport above happen regardless.
        if (plugin.isAuthorized(player)) {
            plugin.applyVanish(player);
            plugin.giveSpectateItems(player, target);
        }

        player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
            plugin.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)").replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));

        Collection<PotionEffect> activeEffects = target.getActivePotionEffects();
        if (!activeEffects.isEmpty()) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:").replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
            
            for (PotionEffect effect : activeEffects) {
                // Amplifier is zero-based, so amplifier 1 shows as level 2; duration is in ticks
                // and is divided by 20 per second with truncation, so 610 ticks shows as 30s.
                int level = effect.getAmplifier() + 1;
                int durationSeconds = effect.getDuration() / 20;
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)")
                    .replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(level)).replace("%duration%", String.valueOf(durationSeconds))));
            }
        }

        // One timestamp is taken for the whole loop so every recipient is compared against the
        // same moment.
        long now = System.currentTimeMillis();
        for (Player sn : Bukkit.getOnlinePlayers()) {
            if (sn.isOp() || sn.hasPermission("novaac.alerts")) {
                if (!sn.equals(player)) {
                    sn.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is now spectating §e" + target.getName());
                    long lastSound = plugin.lastSpectateSoundTime.getOrDefault(sn.getUniqueId(), 0L);
                    // At most one sound per recipient every 60000 ms: a recipient with no entry
                    // defaults to 0 and hears it, while one last played at 100000 with now 150000
                    // gives 50000, which is not above 60000, so only the text is sent.
                    if (now - lastSound > 60000) {
                        sn.playSound(sn.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                        plugin.lastSpectateSoundTime.put(sn.getUniqueId(), now);
                    }
                }
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // An empty list, not null, is returned for non-player or unauthorized senders, so nothing
        // is suggested.
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player player)) return completions;
        if (!plugin.isAuthorized(player)) return completions;

        if (args.length == 1) {
            // Only canonical names are offered, not aliases such as "spec" or "unspec"; an empty
            // typed argument matches every entry.
            for (String sub : new String[]{"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"}) {
                if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
            }
        } else if (args.length == 2) {
            String arg = args[0].toLowerCase();
            // Player names are offered only for subcommands that take a player, matched by
            // case-insensitive prefix but added with their original casing.
            if (arg.equals("spectate") || arg.equals("reset") || arg.equals("info")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(p.getName());
                }
            }
        }
        return completions;
    }
}
