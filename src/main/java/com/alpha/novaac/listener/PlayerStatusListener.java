/*
 * Keeps per-player plugin state in step with Bukkit join, quit and death events. On quit it
 * releases the player's variant and, if the player has PlayerData, does three more things in
 * order. It logs a one-line violation summary when any check counted violations, snapshots
 * inventory, ender chest, effects and vitals into main.offlineProfiles, and clears the UUID from
 * the inventory check. On join it assigns a variant, records whether the client is Bedrock, and
 * warns operators when PacketEvents is not in use.
 */
package com.alpha.novaac.listener;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;
import com.alpha.novaac.core.BedrockCompatibility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerStatusListener implements Listener {
    private final Main main;
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PlayerStatusListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Remove the player's variant assignment
        if (main.getVariantManager() != null) {
            // Runs before the PlayerData lookup, so the variant is released even for a player with
            // no data.
            main.getVariantManager().removeVariant(player);
        }

        PlayerData data = main.getData(player);
        // Returning here also skips the log line, the offline profile and the inventory-check
        // cleanup below.
        if (data == null) return;

        // Log quit summary
        Map<String, Integer> counts = data.getCheckViolationCounts();
        // A player with no counted violations produces no log line at all.
        if (!counts.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(LOG_DATE_FORMAT.format(new Date())).append(" | ").append(player.getName()).append(" (LOGOUT) | ");
            // Each entry adds "name=count " in the map's iteration order. For example, Speed=3 and
            // Reach=1 end the line as "Speed=3 Reach=1" once trim drops the trailing space.
            counts.forEach((c, v) -> sb.append(c).append("=").append(v).append(" "));
            main.appendViolationLog(sb.toString().trim());
        }

        Main.OfflineProfile profile = new Main.OfflineProfile();
        profile.inventory = player.getInventory().getContents();
        profile.armor = player.getInventory().getArmorContents();
        profile.enderChest = player.getEnderChest().getContents();
        profile.effects = new ArrayList<>(player.getActivePotionEffects());
        // Bukkit's PLAY_ONE_MINUTE statistic counts ticks despite its name, which is why it fills
        // playtimeTicks.
        profile.playtimeTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        profile.health = player.getHealth();
        profile.food = player.getFoodLevel();
        profile.gamemode = player.getGameMode();
        profile.world = player.getWorld();
        
        // Keyed by the lower-cased name, so lookups must lower-case too; a later quit under the
        // same name replaces the earlier snapshot.
        main.offlineProfiles.put(player.getName().toLowerCase(), profile);
        
        if (main.getInventoryCheck() != null) {
            main.getInventoryCheck().cleanup(player.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Assign variant
        if (main.getVariantManager() != null) {
            main.getVariantManager().assignVariant(player);
        }

        // Bedrock Detection
        PlayerData data = main.getData(player);
        if (data != null) {
            // Detection uses both the Player and its PlayerData; with no data, the Bedrock flag
            // and client type stay unset.
            boolean isBedrock = BedrockCompatibility.isBedrockPlayer(player, data);
            data.setBedrockPlayer(isBedrock);
            // The client type is written only for Bedrock; other players keep whatever value
            // PlayerData already holds.
            if (isBedrock) {
                data.setClientType("Bedrock");
            }
        }

        // PacketEvents missing warning
        if ((player.isOp() || player.hasPermission("novaac.admin")) && !main.isUsingPacketEvents()) {
            // Sent only to operators or holders of novaac.admin, and only while main reports that
            // PacketEvents is not in use.
            player.sendMessage("§8» §c§l[NovaAC] WARNING: §7PacketEvents was not detected.");
            player.sendMessage("§7NovaAC is running in §cREDUCED MODE §7(limited precision).");
            player.sendMessage("§7Download the latest version here: §bhttps://github.com/retrooper/packetevents");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerData data = main.getData(player);
        if (data != null) {
            // The moment of death becomes the player's last damage time.
            data.setLastDamageTime(System.currentTimeMillis());
        }
    }
}
