/*
 * Handles the plugin's command for players who pass plugin.isAuthorized, choosing by the first
 * argument whether to open GUIs, reload config, reset or show a player's data, enter or leave
 * spectate mode, or hand out a ban hammer, and it offers tab completions for the same subcommands.
 * Spectate state lives in the PlayerData from plugin.getData: the prior game mode, location and
 * inventory are stored on entry and read back on exit, so leaving spectate relies on entry having
 * filled them. Reply texts come from config keys under messages., each with a built-in default,
 * with placeholders such as %prefix% and %player% replaced before colour codes are translated.
 */
package com.alpha.novaac.manager;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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
 * One instance serves as both the executor and the tab completer; it holds only the plugin
 * reference and keeps no state of its own.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final Main plugin;

    public CommandManager(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders such as the console get no reply, and returning true stops Bukkit
        // from printing the usage text.
        if (!(sender instanceof Player)) {
            return true;
        }
        
        Player player = (Player) sender;

        // Authorization is checked once here, so every subcommand below, the help listing
        // included, requires it.
        if (!plugin.isAuthorized(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.no_permission", "&cNo permission.").replace("%prefix%", plugin.getGradientPrefix())));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            plugin.openMainGUI(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", plugin.getGradientPrefix())));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
            plugin.openSoundConfigGUI(player);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("reset") && args.length > 1) {
            // Bukkit.getPlayer only matches online players, so the name of an offline player gets
            // the not-found message.
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                plugin.getData(target).fullReset();
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%").replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", plugin.getGradientPrefix())));
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("info") && args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                PlayerData data = plugin.getData(target);
                // When data is null the header still prints with the client shown as "Vanilla",
                // and the method then returns before the VL, ping and punishment lines that need
                // data.
                String client = data != null ? data.getClientType() : "Vanilla";
                
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_header", "§b§lNovaAC Info §7- §f%player% §8(§b%client%§8)").replace("%player%", target.getName()).replace("%client%", client)));
                if (data == null) return true;
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.getViolationCount()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.getPunishmentCount()))));
            } else {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", plugin.getGradientPrefix())));
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("unspectate") || args[0].equalsIgnoreCase("unspec") || args[0].equalsIgnoreCase("stopspect"))) {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                // Either a live target or a saved location counts as spectating, so a session
                // whose target was cleared but whose location remains can still be exited.
                if (data.getSpectatingTarget() != null || data.getPreSpectateLocation() != null) {
                    // Falls back to SURVIVAL when no prior mode was saved.
                    player.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
                    Location returnLoc = data.getPreSpectateLocation();
                    if (returnLoc != null) {
                        player.teleport(returnLoc);
                    }
                    
                    // The spectate tools are taken out first, and then restoreSpectateInventory
                    // puts back the inventory that saveSpectateInventory stored on entry.
                    plugin.removeAllSpectateItems(player);
                    plugin.restoreSpectateInventory(player);
                    
                    // Clearing both fields is what the checks above read as no longer spectating;
                    // the pre-spectate mode is left as it is and gets overwritten on the next
                    // entry.
                    data.setSpectatingTarget(null);
                    data.setPreSpectateLocation(null);
                    
                    plugin.removeVanish(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", plugin.getGradientPrefix())));
                    
                    // Other online operators and holders of novaac.alerts are told, and the player
                    // running the command is skipped.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.isOp() || p.hasPermission("novaac.alerts")) {
                            if (!p.equals(player)) p.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                        }
                    }
                } else {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", plugin.getGradientPrefix())));
                }
            }
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("spectate") || args[0].equalsIgnoreCase("spec"))) {
            // When data is null, no spectate form sends any reply.
            PlayerData data = plugin.getData(player);
            if (data != null) {
                if (args.length == 1) {
                    // No target given: stop spectating if currently spectating
                    if (data.getSpectatingTarget() != null || data.getPreSpectateLocation() != null) {
                        player.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
                        Location returnLoc = data.getPreSpectateLocation();
                        if (returnLoc != null) {
                            player.teleport(returnLoc);
                        }
                        
                        plugin.removeAllSpectateItems(player);
                        plugin.restoreSpectateInventory(player);
                        
                        data.setSpectatingTarget(null);
                        data.setPreSpectateLocation(null);
                        
                        plugin.removeVanish(player);
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", plugin.getGradientPrefix())));
                        
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (p.isOp() || p.hasPermission("novaac.alerts")) {
                                if (!p.equals(player)) p.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is no longer spectating.");
                            }
                        }
                        return true;
                    } else {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", plugin.getGradientPrefix())));
                        return true;
                    }
                }
                // args[1] exists here because the one-argument case has already returned above.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    // Spectating yourself is refused before any state is saved.
                    if (target.equals(player)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.").replace("%prefix%", plugin.getGradientPrefix())));
                        return true;
                    }
                    
                    // Running the command again on the current target only teleports to them, and
                    // vanish, items and saved state stay unchanged.
                    if (data.getSpectatingTarget() != null && data.getSpectatingTarget().getUniqueId().equals(target.getUniqueId())) {
                        player.teleport(target.getLocation());
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                        return true;
                    }
                    
                    // Mode, location and inventory are captured only on the first entry; switching
                    // straight to another target keeps that first snapshot, so exiting returns the
                    // player to where spectating began. After the snapshot, the inventory, the
                    // armour slots and the off-hand are emptied.
                    if (data.getSpectatingTarget() == null) {
                        data.setPreSpectateMode(player.getGameMode());
                        data.setPreSpectateLocation(player.getLocation());
                        plugin.saveSpectateInventory(player);
                        player.getInventory().clear(); 
                        player.getInventory().setArmorContents(new org.bukkit.inventory.ItemStack[4]);
                        player.getInventory().setItemInOffHand(new org.bukkit.inventory.ItemStack(Material.AIR));
                    } else {
                        // Clean items before teleporting to different target
                        plugin.removeAllSpectateItems(player);
                    }

                    
                    // The new target is stored before the mode change and the teleport, and
                    // creative mode lets the spectator move freely around the target.
                    data.setSpectatingTarget(target);
                    player.setGameMode(GameMode.CREATIVE);
                    player.teleport(target.getLocation());

                    
                    // Vanish and the items tied to this target are applied only when isAuthorized
                    // passes again at this point.
                    if (plugin.isAuthorized(player)) {
                        plugin.applyVanish(player);
                        plugin.giveSpectateItems(player, target);
                    }
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)").replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
                    
                    Collection<PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:").replace("%prefix%", plugin.getGradientPrefix()).replace("%player%", target.getName())));
                        for (PotionEffect effect : effects) {
                            // The amplifier is zero-based, so adding 1 gives the level shown, and
                            // the duration is in ticks, divided by 20 for whole seconds. For
                            // example, amplifier 1 with 610 ticks shows as 2 and 30s, because
                            // integer division drops the half second.
                            int amp = effect.getAmplifier() + 1;
                            int dur = effect.getDuration() / 20;
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)").replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(amp)).replace("%duration%", String.valueOf(dur))));
                        }
                    }

                    // staff notification for starting spectate
                    long now = System.currentTimeMillis();
                    for (Player s : Bukkit.getOnlinePlayers()) {
                        if (s.isOp() || s.hasPermission("novaac.alerts")) {
                            if (!s.equals(player)) {
                                s.sendMessage(plugin.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + player.getName() + " §7is now spectating §e" + target.getName());
                                // soft sound reminder, at most once per minute
                                if (now - plugin.lastSpectateSoundTime.getOrDefault(s.getUniqueId(), 0L) > 60000) {
                                    s.playSound(s.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
                                    plugin.lastSpectateSoundTime.put(s.getUniqueId(), now);
                                }
                            }
                        }
                    }
                } else {
                    // try offline profile
                    Main.OfflineProfile op = plugin.offlineProfiles.get(args[1].toLowerCase());
                    // offlineProfiles is keyed by lower-cased name, so the lookup lower-cases
                    // args[1], while the GUI gets the name as typed.
                    if (op != null) {
                        plugin.openOfflineInspectGUI(player, args[1], op);
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                    } else {
                        player.sendMessage(plugin.getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
                    }
                }
            }
        } else if (args.length > 0 && args[0].equalsIgnoreCase("banhammer")) {
            plugin.giveGenericBanHammer(player);
            player.sendMessage(plugin.getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
        } else {
            // Unknown subcommands land here, as do reset and info without a name; the list leaves
            // out the aliases spec, unspec and stopspect.
            player.sendMessage("§b§l---------------- NovaAC Commands ----------------");
            player.sendMessage("§e/novaac gui §7- Open control panel");
            player.sendMessage("§e/novaac alerts §7- Configure alert sounds");
            player.sendMessage("§e/novaac reload §7- Reload config");
            player.sendMessage("§e/novaac spectate <player> §7- Spectate a suspect");
            player.sendMessage("§e/novaac unspectate §7- Exit spectator mode");
            player.sendMessage("§e/novaac reset <player> §7- Reset player flags");
            player.sendMessage("§e/novaac info <player> §7- View player info");
            player.sendMessage("§e/novaac banhammer §7- Get a generic ban hammer");
            player.sendMessage("§b§l----------------------------------------------------");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Unauthorized and non-player senders get an empty list rather than null, which shows them
        // no suggestions at all.
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player)) return completions;
        Player player = (Player) sender;
        if (!plugin.isAuthorized(player)) return completions;

        if (args.length == 1) {
            String[] base = {"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer"};
            for (String s : base) {
                // This is a prefix match on the lower-cased first argument, so an empty argument
                // matches all eight subcommands.
                if (s.startsWith(args[0].toLowerCase())) {
                    completions.add(s);
                }
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Player names are offered only for these three subcommands; they are matched
            // case-insensitively but returned in their real case, and aliases such as spec get
            // none.
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(p.getName());
                    }
                }
            }
        }
        return completions;
    }
}
