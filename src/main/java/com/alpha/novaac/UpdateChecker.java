/*
 * Fetches the published version off the main thread, takes the first dotted number in the reply
 * and compares it part by part with Main.version. The results live in volatile fields read by the
 * getters and by notifyPlayer from other threads. checkCompleted becomes true after every attempt,
 * successful or not, while updateAvailable is true only when the remote version is newer. When it
 * is newer, a chat notice to online ops and holders of the alerts permission is scheduled back on
 * the main thread. scheduleChecks runs one check immediately and then repeats it.
 */
package com.alpha.novaac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpdateChecker {
   private static final int SPIGOT_RESOURCE_ID = 134592;
   private static final String UPDATE_CHECK_URL = "https://api.spigotmc.org/legacy/update.php?resource=134592";
   private static final String HISTORY_URL = "https://www.spigotmc.org/resources/nova-sub-anticheat.134592/history";
   /**
    * Matches two to four dot-separated digit groups, so "v1.4.2-beta" yields "1.4.2" and a lone
    * "7" does not match.
    */
   private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:[.]\\d+){1,3})");
   private final Main plugin;
   private volatile boolean updateAvailable;
   private volatile boolean checkCompleted;
   /**
    * Starts at the local version, so getLatestVersion has a value before any check finishes.
    */
   private volatile String latestVersion = Main.version;

   public UpdateChecker(Main plugin) {
      this.plugin = plugin;
   }

   public boolean isUpdateAvailable() {
      return updateAvailable;
   }

   public boolean isCheckCompleted() {
      return checkCompleted;
   }

   public String getLatestVersion() {
      return latestVersion;
   }

   public String getDownloadUrl() {
      return HISTORY_URL;
   }

   public void scheduleChecks() {
      checkNowAsync();
      // 432000 ticks between checks, which is six hours at 20 ticks per second. The first repeat
      // waits the full period because checkNowAsync covers startup.
      Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runCheck, 432000L, 432000L);
   }

   public void checkNowAsync() {
      Bukkit.getScheduler().runTaskAsynchronously(plugin, this::runCheck);
   }

   private void runCheck() {
      try {
         String remoteBody = fetchLatestVersion();
         String remoteVersion = extractVersion(remoteBody);
         // With no version found, the check counts as done but latestVersion and updateAvailable
         // keep their earlier values.
         if (remoteVersion == null || remoteVersion.isEmpty()) {
            checkCompleted = true;
            return;
         }
         latestVersion = remoteVersion;
         // Must be strictly greater. For example, remote "1.2" against local "1.2.0" compares
         // equal, so no update is flagged.
         updateAvailable = compareVersions(remoteVersion, Main.version) > 0;
         checkCompleted = true;
         if (updateAvailable) {
            plugin.getLogger().info("A new NovaAC version is available: " + latestVersion + " (current " + Main.version + ")");
            notifyOnlinePlayers();
         }
      } catch (Exception ex) {
         // Network errors, timeouts or a malformed configured URL still mark the check done and
         // keep the earlier results.
         checkCompleted = true;
         plugin.getLogger().warning("Unable to check for NovaAC updates: " + ex.getMessage());
      }
   }

   public void notifyPlayer(Player player) {
      // Silent for offline players, players without op or the alerts permission, and whenever no
      // completed check has found a newer version.
      if (!player.isOnline()
              || (!player.isOp() && !player.hasPermission("novaac.alerts"))
              || !checkCompleted
              || !updateAvailable) {
         return;
      }
      String separator = "§8§m---------------";
      player.sendMessage("");
      player.sendMessage(separator);
      player.sendMessage(plugin.getPrefix() + " §8» §cNew version available: §f" + latestVersion + " §7(current " + Main.version + ")");
      TextComponent link = new TextComponent(plugin.getPrefix() + " §8» §eClick here to download the latest version");
      link.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
      link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, HISTORY_URL));
      link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text("§fOpen Spigot resource history")}));
      player.spigot().sendMessage(link);
      player.sendMessage(separator);
      player.sendMessage("");
      // Runs only after the whole message has been sent.
      plugin.recordNotification(player);
   }

   private void notifyOnlinePlayers() {
      // runCheck runs on an async thread, so the notices are moved to the main thread, where
      // Bukkit's player API is meant to be used.
      Bukkit.getScheduler().runTask(plugin, () -> {
         Iterator<? extends Player> iterator = Bukkit.getOnlinePlayers().iterator();
         while(iterator.hasNext()) {
            Player player = iterator.next();
            notifyPlayer(player);
         }
      });
   }

   private String fetchLatestVersion() throws IOException {
      // The update-checker.url config key can override the built-in endpoint.
      URL url = new URL(plugin.getConfig().getString("update-checker.url", UPDATE_CHECK_URL));
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      // Eight-second connect and read timeouts limit how long the async task can block.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("User-Agent", "NovaAC/" + Main.version);
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
         try {
            StringBuilder response = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
               // Lines are trimmed and joined with no separator, so a multi-line reply becomes one
               // string before the regex runs.
               response.append(line.trim());
            }
            String body = response.toString();
            reader.close();
            return body;
         } catch (Throwable ex) {
            // Closes the reader before rethrowing. The finally block disconnects on both paths.
            reader.close();
            throw ex;
         }
      } finally {
         connection.disconnect();
      }
   }

   private String extractVersion(String body) {
      Matcher matcher = VERSION_PATTERN.matcher(body);
      return matcher.find() ? matcher.group(1) : null;
   }

   /**
    * Compares numerically, treating missing trailing parts as 0. For example, "1.10" against "1.9"
    * is positive because 10 > 9, and "1.2" against "1.2.0" gives 0.
    */
   private int compareVersions(String remote, String local) {
      int[] remoteParts = parseVersionParts(remote);
      int[] localParts = parseVersionParts(local);
      int length = Math.max(remoteParts.length, localParts.length);
      for (int i = 0; i < length; i++) {
         int remotePart = i < remoteParts.length ? remoteParts[i] : 0;
         int localPart = i < localParts.length ? localParts[i] : 0;
         if (remotePart != localPart) {
            return Integer.compare(remotePart, localPart);
         }
      }
      return 0;
   }

   private int[] parseVersionParts(String value) {
      // Strips everything except digits and dots, so "1.3-SNAPSHOT" becomes "1.3". Empty or
      // overflowing pieces, such as the middle of "1..3", fail to parse and become 0.
      String cleaned = value.replaceAll("[^0-9.]", "");
      String[] pieces = cleaned.split("[.]");
      int[] parts = new int[pieces.length];
      for (int i = 0; i < pieces.length; i++) {
         try {
            parts[i] = Integer.parseInt(pieces[i]);
         } catch (NumberFormatException ex) {
            parts[i] = 0;
         }
      }
      return parts;
   }
}
