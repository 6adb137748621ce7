/*
 * Runs the plugin's player command and its tab completion. Console senders are ignored. A player
 * passes a first gate if Main authorizes them or they hold any of three permission nodes, and then
 * the first argument picks a subcommand with its own, narrower check. Each subcommand hands its
 * work to Main: the GUIs, config reload, flag reset, info lines, spectating and the ban hammer.
 * Spectating saves the player's game mode, location and inventory in PlayerData and through Main
 * before switching to creative, and stopping restores them and clears that saved state.
 */
package com.alpha.novaac;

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

public class CommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Set by the one-argument constructor or by init. The no-argument constructor leaves it null,
     * so init must run before any command or tab completion arrives, or the first call on main
     * throws a NullPointerException.
     */
    private Main main;

    public CommandHandler() {}

    public CommandHandler(Main main) { this.main = main; }

    public void init(Main main) { this.main = main; }

    @Override
    public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
        // Non-player senders get no reply, and true is returned so Bukkit prints no usage text.
        if (!(s instanceof Player p)) return true;

        // Outer gate: it lets in anyone holding at least one of the plugin's nodes, and each
        // branch below narrows it. For example, a player with only alphaac.banhammer passes here
        // but is refused by gui, reports, alerts and info.
        if (!main.isAuthorized(p) && 
            !p.hasPermission("alphaac.gui") && 
            !p.hasPermission("alphaac.banhammer") && 
            !p.hasPermission("alphaac.spectate")) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                main.getConfig().getString("messages.no_permission", "&cNo permission.").replace("%prefix%", main.getGradientPrefix())));
            return true;
        }

        // With no arguments the main GUI opens, exactly as for "gui".
        if (a.length == 0 || a[0].equalsIgnoreCase("gui")) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.gui")) {
                 // Refusals inside the branches send this fixed text, not the configurable
                 // messages.no_permission.
                 p.sendMessage("§cNo permission.");
                 return true;
            }
            main.openMainGUI(p);
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("reports")) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.gui")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            main.openWarnLogsGUI(p);
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("reload")) {
            // Reload and reset accept only Main's authorization; no permission node stands in for
            // it.
            if (!main.isAuthorized(p)) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            // The config is reloaded before the reload message is read, so the message already
            // comes from the new file.
            main.reloadConfig(); 
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.reload", "%prefix% &8» &aConfiguration reloaded.").replace("%prefix%", main.getGradientPrefix())));
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("alerts")) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.gui")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            main.openSoundConfigGUI(p);
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("reset") && a.length > 1) {
            if (!main.isAuthorized(p)) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            // Bukkit.getPlayer searches only online players, so offline names end in
            // player_not_found.
            Player target = Bukkit.getPlayer(a[1]);
            if (target != null) {
                main.getData(target).fullReset();
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.reset_flags", "%prefix% &8» &aReset flags for %player%").replace("%prefix%", main.getGradientPrefix()).replace("%player%", target.getName())));
            } else {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", main.getGradientPrefix())));
            }
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("info") && a.length > 1) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.gui")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            Player target = Bukkit.getPlayer(a[1]);
            if (target != null) {
                PlayerData data = main.getData(target);
                // Without PlayerData the client falls back to "Vanilla" and only the header line
                // is sent; the VL, ping and punishment lines are skipped.
                String client = data != null ? data.getClientType() : "Vanilla";
                // Only %player% and %client% are replaced in this header; %prefix% is not
                // substituted here.
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.info_header", "§b§lNovaAC Info §7- §f%player% §8(§b%client%§8)").replace("%player%", target.getName()).replace("%client%", client)));
                if (data != null) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.info_vl", "§7VL: §e%violations%").replace("%violations%", String.valueOf(data.getViolationCount()))));
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.info_ping", "§7Ping: §b%ping%ms").replace("%ping%", String.valueOf(data.getPing()))));
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.info_punishments", "§7Punishments: §c%punishments%").replace("%punishments%", String.valueOf(data.getPunishmentCount()))));
                }
            } else {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.player_not_found", "%prefix% &8» &cPlayer not found.").replace("%prefix%", main.getGradientPrefix())));
            }
        }
        else if (a.length > 0 && (a[0].equalsIgnoreCase("unspectate") || a[0].equalsIgnoreCase("unspec") || a[0].equalsIgnoreCase("stopspect"))) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.spectate")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            PlayerData data = main.getData(p);
            if (data != null) {
                // Either a target or a saved location counts as spectating, so a state where only
                // one of them is set can still be undone.
                if (data.getSpectatingTarget() != null || data.getPreSpectateLocation() != null) {
                    // Falls back to SURVIVAL when no game mode was saved.
                    p.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
                    Location l2 = data.getPreSpectateLocation();
                    if (l2 != null) p.teleport(l2);
                    // Spectate items are removed first, then the saved inventory is restored.
                    main.removeAllSpectateItems(p);
                    main.restoreSpectateInventory(p);
                    // Clearing both fields is what makes a later unspectate report "not
                    // spectating".
                    data.setSpectatingTarget(null);
                    data.setPreSpectateLocation(null);
                    main.removeVanish(p);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", main.getGradientPrefix())));
                    
                    // Notifies operators and holders of novaac.alerts, a different node prefix
                    // from the alphaac.* checks above, and skips the player who ran the command.
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (staff.isOp() || staff.hasPermission("novaac.alerts")) {
                            if (!staff.equals(p)) {
                                staff.sendMessage(main.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                            }
                        }
                    }
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", main.getGradientPrefix())));
                }
            }
        }
        else if (a.length > 0 && (a[0].equalsIgnoreCase("spectate") || a[0].equalsIgnoreCase("spec"))) {
            if (!main.isAuthorized(p) && !p.hasPermission("alphaac.spectate")) {
                p.sendMessage("§cNo permission.");
                return true;
            }
            PlayerData data = main.getData(p);
            if (data != null) {
                // "spectate" with no name acts as a stop and runs the same steps as unspectate.
                // The early returns keep the code below, which reads a[1], from running with a
                // single argument.
                if (a.length == 1) {
                    if (data.getSpectatingTarget() != null || data.getPreSpectateLocation() != null) {
                        p.setGameMode(data.getPreSpectateMode() != null ? data.getPreSpectateMode() : GameMode.SURVIVAL);
                        Location l2 = data.getPreSpectateLocation();
                        if (l2 != null) p.teleport(l2);
                        main.removeAllSpectateItems(p);
                        main.restoreSpectateInventory(p);
                        data.setSpectatingTarget(null);
                        data.setPreSpectateLocation(null);
                        main.removeVanish(p);
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_stop", "%prefix% &8» &aStopped spectating and removed from vanish.").replace("%prefix%", main.getGradientPrefix())));
                        
                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if (staff.isOp() || staff.hasPermission("novaac.alerts")) {
                                if (!staff.equals(p)) {
                                    staff.sendMessage(main.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is no longer spectating.");
                                }
                            }
                        }
                        return true;
                    } else {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.not_spectating", "%prefix% &8» &cYou are not spectating anyone.").replace("%prefix%", main.getGradientPrefix())));
                        return true;
                    }
                }
                // a.length is at least 2 here, because the one-argument case returned above.
                Player target = Bukkit.getPlayer(a[1]);
                if (target != null) {
                    if (target.equals(p)) {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_self", "%prefix% &8» &cYou cannot spectate yourself.").replace("%prefix%", main.getGradientPrefix())));
                        return true;
                    }
                    Player current = data.getSpectatingTarget();
                    // Naming the current target again only teleports to them; no state is saved
                    // and nothing is broadcast.
                    if (current != null && current.getUniqueId().equals(target.getUniqueId())) {
                        p.teleport(target.getLocation());
                        p.sendMessage(main.getGradientPrefix() + " §8» §aTeleported to §e" + target.getName() + "§a.");
                        return true;
                    }
                    // Only the first spectate saves mode, location and inventory. When switching
                    // targets the original saved state is kept, so unspectate returns the player
                    // to where they stood before spectating began. Armor is cleared by setting
                    // four empty slots, and the off hand is set to air.
                    if (data.getSpectatingTarget() == null) {
                        data.setPreSpectateMode(p.getGameMode());
                        data.setPreSpectateLocation(p.getLocation());
                        main.saveSpectateInventory(p); 
                        p.getInventory().clear();
                        p.getInventory().setArmorContents(new ItemStack[4]);
                        p.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
                    } else {
                        // When switching targets, the previous target's spectate items are removed
                        // before new ones are given below.
                        main.removeAllSpectateItems(p);
                    }
                    data.setSpectatingTarget(target);
                    p.setGameMode(GameMode.CREATIVE);
                    p.teleport(target.getLocation());
                    // Vanish and spectate items are applied only for players Main authorizes.
                    // Players let in by alphaac.spectate alone are put in creative and teleported
                    // without them.
                    if (main.isAuthorized(p)) {
                        main.applyVanish(p);
                        main.giveSpectateItems(p, target);
                    }
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_start", "%prefix% &8» &aNow spectating &e%player% &7(Vanished & Hammer given)").replace("%prefix%", main.getGradientPrefix()).replace("%player%", target.getName())));
                    
                    Collection<PotionEffect> effects = target.getActivePotionEffects();
                    if (!effects.isEmpty()) {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_effects_header", "%prefix% &8» &d&lActive effects on &e%player%&d&l:").replace("%prefix%", main.getGradientPrefix()).replace("%player%", target.getName())));
                        for (PotionEffect effect : effects) {
                            // Amplifiers start at zero, so amplifier 1 is shown as level 2.
                            // Durations are in ticks and use integer division by 20, so 610 ticks
                            // shows as 30s.
                            int level = effect.getAmplifier() + 1;
                            int seconds = effect.getDuration() / 20;
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("messages.spectate_effect_item", "  &8» &d%effect% &7%amplifier% &8(&e%duration%s&8)").replace("%effect%", effect.getType().getName()).replace("%amplifier%", String.valueOf(level)).replace("%duration%", String.valueOf(seconds))));
                        }
                    }
                    
                    // The sound is throttled per staff UUID to at most once per 60000 ms, while
                    // the chat line is always sent. The default of 0L makes the first sound always
                    // play. For example, a sound at time t, then a spectate at t+30s gives text
                    // only, and one at t+61s plays the sound and stores the new time.
                    long now = System.currentTimeMillis();
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (staff.isOp() || staff.hasPermission("novaac.alerts")) {
                            if (!staff.equals(p)) {
                                staff.sendMessage(main.getGradientPrefix() + " §8» §8[§6Staff§8] §f" + p.getName() + " §7is now spectating §e" + target.getName());
                                if (now - main.lastSpectateSoundTime.getOrDefault(staff.getUniqueId(), 0L) > 60000L) {
                                    staff.playSound(staff.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5F, 1.2F);
                                    main.lastSpectateSoundTime.put(staff.getUniqueId(), now);
                                }
                            }
                        }
                    }
                } else {
                    // The lookup uses the lowercased argument, so a match depends on profiles
                    // being stored under lowercase keys; the GUI itself receives the name as
                    // typed.
                    Main.OfflineProfile offline = main.offlineProfiles.get(a[1].toLowerCase());
                    if (offline != null) {
                        main.openOfflineInspectGUI(p, a[1], offline);
                        p.sendMessage(main.getGradientPrefix() + " §8» §aPlayer is offline. Opened offline inspect GUI.");
                    } else {
                        p.sendMessage(main.getGradientPrefix() + " §8» §cPlayer not found online or in offline records.");
                    }
                }
            }
        }
        else if (a.length > 0 && a[0].equalsIgnoreCase("banhammer")) {
             if (!main.isAuthorized(p) && !p.hasPermission("alphaac.banhammer")) {
                 p.sendMessage("§cNo permission.");
                 return true;
             }
             main.giveGenericBanHammer(p);
             p.sendMessage(main.getGradientPrefix() + " §8» §aYou received a generic Ban Hammer!");
        }
        else {
            // Shown for any unknown subcommand and for reset or info without a player name.
            p.sendMessage("§b§l----------------------------------------------------");
            p.sendMessage("§e/novaac gui §7- Open control panel");
            p.sendMessage("§e/novaac alerts §7- Configure alert sounds");
            p.sendMessage("§e/novaac reload §7- Reload config");
            p.sendMessage("§e/novaac spectate <player> §7- Spectate a suspect");
            p.sendMessage("§e/novaac unspectate §7- Exit spectator mode");
            p.sendMessage("§e/novaac reset <player> §7- Reset player flags");
            p.sendMessage("§e/novaac reports §7- Manage player reports");
            p.sendMessage("§e/novaac info <player> §7- View player info");
            p.sendMessage("§e/novaac banhammer §7- Get a generic ban hammer");
            p.sendMessage("§b§l----------------------------------------------------");
        }
        // Every path returns true, so Bukkit never prints the command's usage string.
        return true;
    }

    @Override
    public List onTabComplete(CommandSender s, Command c, String l, String[] a) {
        List<String> tab = new ArrayList<>();
        // Completion is stricter than the command itself: it requires Main's authorization, so
        // players with only permission nodes get an empty list.
        if (!(s instanceof Player) || !main.isAuthorized((Player) s)) return tab;

        if (a.length == 1) {
            for (String cmd : new String[]{"gui", "alerts", "reload", "spectate", "unspectate", "reset", "info", "banhammer", "reports"}) {
                // Matches by case-insensitive prefix; typing "Sp" offers "spectate". Aliases such
                // as spec and unspec are not offered.
                if (cmd.startsWith(a[0].toLowerCase())) tab.add(cmd);
            }
        } 
        else if (a.length == 2) {
            String sub = a[0].toLowerCase();
            // Only these three subcommands get player names as their second argument.
            if (sub.equals("spectate") || sub.equals("reset") || sub.equals("info")) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Names are compared in lowercase but added with their original case.
                    if (p.getName().toLowerCase().startsWith(a[1].toLowerCase())) tab.add(p.getName());
                }
            }
        }
        
        return tab;
    }
}
