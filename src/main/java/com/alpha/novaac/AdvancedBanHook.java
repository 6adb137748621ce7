/*
 * Routes ban handling to the AdvancedBan plugin when it is loaded, and otherwise to console ban
 * commands. One instance is built when the class loads, and its constructor probes for AdvancedBan
 * once. Every query and ban method checks the resulting flag first. Queries return a neutral value
 * (false, null or 0) when the flag is off, the manager is null or the call throws. Ban methods
 * fall back to dispatching console commands in those cases.
 */
package com.alpha.novaac;

import java.util.UUID;

import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AdvancedBanHook {
   /**
    * Created eagerly at class initialisation, so Main.getInstance() must already return the plugin
    * by then; otherwise every log call in this class is skipped.
    */
   private static final AdvancedBanHook instance = new AdvancedBanHook();
   private final Main plugin = Main.getInstance();
   /**
    * Set only by detectAdvancedBan, which only the constructor calls, so AdvancedBan loading after
    * this class is initialised leaves it false.
    */
   private boolean advancedBanAvailable = false;

   private AdvancedBanHook() {
      this.detectAdvancedBan();
   }

   public static AdvancedBanHook getInstance() {
      return instance;
   }

   /**
    * Availability requires both that the plugin is registered and that PunishmentManager.get()
    * returns without throwing; an Exception from either leaves the flag false and logs a warning.
    */
   private void detectAdvancedBan() {
      try {
         if (Bukkit.getPluginManager().getPlugin("AdvancedBan") != null) {
            PunishmentManager.get();
            this.advancedBanAvailable = true;
            if (this.plugin != null) {
               this.plugin.getLogger().info("[NovaAC] AdvancedBan API disponibile");
            }
         }
      } catch (Exception e) {
         this.advancedBanAvailable = false;
         if (this.plugin != null) {
            this.plugin.getLogger().warning("[NovaAC] AdvancedBan non disponibile: " + e.getMessage());
         }
      }

   }

   public boolean isBanned(String name) {
      if (!this.advancedBanAvailable) {
         return false;
      } else {
         try {
            PunishmentManager manager;
            // A null manager is handled like an unavailable API and reports not banned.
            return (manager = PunishmentManager.get()) == null ? false : manager.isBanned(name);
         } catch (Exception e) {
            this.logError("Errore nel controllo ban", e);
            return false;
         }
      }
   }

   /**
    * Returns whatever the manager gives for the name, or null when the API is unavailable, the
    * manager is null or the lookup throws.
    */
   public Punishment getBan(String name) {
      if (!this.advancedBanAvailable) {
         return null;
      } else {
         try {
            PunishmentManager manager;
            return (manager = PunishmentManager.get()) == null ? null : manager.getBan(name);
         } catch (Exception e) {
            this.logError("Errore nel recupero del ban", e);
            return null;
         }
      }
   }

   /**
    * Failures report 0 warnings, so callers cannot tell a failed lookup from a clean record.
    */
   public int getWarns(String name) {
      if (!this.advancedBanAvailable) {
         return 0;
      } else {
         try {
            PunishmentManager manager;
            return (manager = PunishmentManager.get()) == null ? 0 : manager.getCurrentWarns(name);
         } catch (Exception e) {
            this.logError("Errore nel recupero degli avvisi", e);
            return 0;
         }
      }
   }

   public boolean isMuted(String name) {
      if (!this.advancedBanAvailable) {
         return false;
      } else {
         try {
            PunishmentManager manager;
            return (manager = PunishmentManager.get()) == null ? false : manager.isMuted(name);
         } catch (Exception e) {
            this.logError("Errore nel controllo mute", e);
            return false;
         }
      }
   }

   // A duration of 0 hours means a permanent ban.
   public void ban(Player player, int hours, String reason) {
      if (!this.advancedBanAvailable) {
         this.banViaConsole(player.getName(), hours, reason);
      } else {
         try {
            // The long constant keeps the product in long arithmetic, so 24 hours gives now +
            // 86,400,000 ms. A null end together with the BAN type marks the permanent case.
            Long end = hours == 0 ? null : Long.valueOf(System.currentTimeMillis() + hours * 3600000L);
            PunishmentType type = hours == 0 ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            // Creates the punishment through AdvancedBan's static factory under the fixed issuer
            // label shown; if this throws, the same ban is retried as a console command.
            Punishment.create(player.getName(), player.getUniqueId().toString(), reason, "NovaAC", type, end, (String)null, false);
            if (this.plugin != null) {
               this.plugin.getLogger().info("[NovaAC] Ban nativo AdvancedBan eseguito: " + player.getName());
            }
         } catch (Exception e) {
            this.logError("Errore durante l'esecuzione del ban nativo", e);
            this.banViaConsole(player.getName(), hours, reason);
         }

      }
   }

   /**
    * Same flow as ban, but for players who are not online: name and UUID come from the caller, and
    * the UUID must be non-null whenever AdvancedBan is available.
    */
   public void banOffline(String name, UUID uuid, int hours, String reason) {
      if (!this.advancedBanAvailable) {
         this.banViaConsole(name, hours, reason);
      } else {
         try {
            Long end = hours == 0 ? null : Long.valueOf(System.currentTimeMillis() + hours * 3600000L);
            PunishmentType type = hours == 0 ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            Punishment.create(name, uuid.toString(), reason, "NovaAC", type, end, (String)null, false);
            if (this.plugin != null) {
               this.plugin.getLogger().info("[NovaAC] Ban nativo AdvancedBan eseguito (offline): " + name);
            }
         } catch (Exception e) {
            this.logError("Errore durante l'esecuzione del ban nativo (offline)", e);
            this.banViaConsole(name, hours, reason);
         }

      }
   }

   /**
    * Runs plain "ban" or "tempban" commands as the console. For example, 12 hours and reason "x"
    * yield "tempban <name> 12h x". The server's registered command decides what actually happens.
    */
   private void banViaConsole(String name, int hours, String reason) {
      if (hours == 0) {
         Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ban " + name + " " + reason);
      } else {
         String duration = hours + "h";
         Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tempban " + name + " " + duration + " " + reason);
      }

   }

   public boolean isAvailable() {
      return this.advancedBanAvailable;
   }

   /**
    * Logs only the exception message, without a stack trace.
    */
   private void logError(String message, Exception e) {
      if (this.plugin != null) {
         this.plugin.getLogger().warning("[NovaAC] " + message + ": " + e.getMessage());
      }

   }
}
