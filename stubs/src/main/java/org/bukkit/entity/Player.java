// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members the plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    boolean getAllowFlight();

    boolean isFlying();

    boolean isSneaking();

    boolean isSprinting();

    float getWalkSpeed();

    void kickPlayer(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's chat-component messaging; does nothing here, the host returns a subclass that shows it. */
    class Spigot {

        public Spigot() {
        }

        public void sendMessage(BaseComponent component) {
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
        }
    }

    void hidePlayer(org.bukkit.plugin.Plugin plugin, Player player);

    void showPlayer(org.bukkit.plugin.Plugin plugin, Player player);
}
