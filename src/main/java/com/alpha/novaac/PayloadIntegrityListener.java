/*
 * Guards three player-typed inputs against oversized text: book edits, sign edits and anvil
 * renames. Each handler skips holders of novaac.bypass, cancels or empties the offending action,
 * and adds 4.0 to a shared PayloadIntegrity buffer. That buffer calls handleFlag once it exceeds
 * 4.0 and is then reset to 2.0. The book and sign handlers lower the buffer by 0.5 for each
 * acceptable edit, while acceptable anvil renames leave it untouched.
 */
package com.alpha.novaac;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.view.AnvilView;

/** Rejects oversized book, sign and anvil-rename payloads. */
public class PayloadIntegrityListener implements Listener {

    /**
     * A book is rejected if it breaks any one of these: more than 100 pages, a page over 1024
     * characters, or more than 12800 characters in total.
     */
    private static final int MAX_PAGE_COUNT = 100;
    private static final int MAX_PAGE_CHARS = 1024;
    private static final int MAX_TOTAL_CHARS = 12800;
    private static final int MAX_SIGN_LINE_LENGTH = 384;
    private static final int MAX_ANVIL_RENAME_LENGTH = 256;

    private final Main plugin;

    public PayloadIntegrityListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBookEdit(PlayerEditBookEvent event) {
        if (!plugin.isCheckEnabled("exploit", "payloadintegrity")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;

        BookMeta meta = event.getNewBookMeta();
        if (meta == null) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        List<String> pages = meta.getPages();
        int totalChars = 0;
        boolean oversizedPage = false;
        for (String page : pages) {
            // Null pages count as zero characters, and lengths are Java char counts.
            int len = page == null ? 0 : page.length();
            totalChars += len;
            if (len > MAX_PAGE_CHARS) oversizedPage = true;
        }

        if (pages.size() <= MAX_PAGE_COUNT && !oversizedPage && totalChars <= MAX_TOTAL_CHARS) {
            data.decreaseBuffer("PayloadIntegrity", 0.5);
            return;
        }

        // Cancelling discards the edit, and the buffer still grows so that repeated attempts flag.
        event.setCancelled(true);
        data.increaseBuffer("PayloadIntegrity", 4.0);
        if (data.getBuffer("PayloadIntegrity") > 4.0) {
            plugin.handleFlag(player, "PayloadIntegrity", String.format(
                    "oversized-book pages=%d totalChars=%d", pages.size(), totalChars), null);
            data.resetBuffer("PayloadIntegrity", 2.0);
        }
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!plugin.isCheckEnabled("exploit", "payloadintegrity")) return;
        Player player = event.getPlayer();
        if (player.hasPermission("novaac.bypass")) return;
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        boolean oversized = false;
        for (String line : event.getLines()) {
            // One over-long line is enough to reject the sign; null lines are ignored.
            if (line != null && line.length() > MAX_SIGN_LINE_LENGTH) {
                oversized = true;
                break;
            }
        }

        if (!oversized) {
            data.decreaseBuffer("PayloadIntegrity", 0.5);
            return;
        }

        event.setCancelled(true);
        data.increaseBuffer("PayloadIntegrity", 4.0);
        if (data.getBuffer("PayloadIntegrity") > 4.0) {
            plugin.handleFlag(player, "PayloadIntegrity", "oversized-sign-line", null);
            data.resetBuffer("PayloadIntegrity", 2.0);
        }
    }

    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent event) {
        if (!plugin.isCheckEnabled("exploit", "payloadintegrity")) return;
        // Anvil views can belong to non-player entities, and only players are checked.
        if (!(event.getView().getPlayer() instanceof Player player)) return;
        if (player.hasPermission("novaac.bypass")) return;
        if (!(event.getView() instanceof AnvilView view)) return;

        String rename = view.getRenameText();
        // Short or absent renames return before the player data is fetched or any buffer changes.
        if (rename == null || rename.length() <= MAX_ANVIL_RENAME_LENGTH) return;

        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        // Clearing the result leaves nothing to take from the anvil output slot.
        event.setResult(null);
        data.increaseBuffer("PayloadIntegrity", 4.0);
        if (data.getBuffer("PayloadIntegrity") > 4.0) {
            plugin.handleFlag(player, "PayloadIntegrity", String.format(
                    "oversized-anvil-rename len=%d", rename.length()), null);
            data.resetBuffer("PayloadIntegrity", 2.0);
        }
    }
}
