/*
 * Flags players who finish eating or drinking sooner than the item normally takes. Switching the
 * held slot onto a listed consumable stamps a start time in PlayerData. The consume event measures
 * the time since that stamp, or since the last interact time when no stamp exists, against a
 * per-item minimum that Haste shortens. Short consumes add to a buffer that flags past its limit,
 * and each timed consume of a listed item clears the stamp so the next one starts fresh.
 */
package com.alpha.novaac;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class FastEatCheck implements Listener {

    private final Main plugin;
    /**
     * Materials both handlers treat as consumables; anything not listed is never stamped or timed.
     */
    private final Set<Material> foodMaterials;

    // Normal eat duration: 1.4s (28 ticks)
    private static final long NORMAL_EAT_MS = 1400L;
    // Duration for potions, milk and bottles: 1.2s (24 ticks)
    private static final long FAST_EAT_MS = 1200L;
    // Duration for dried kelp: 0.8s (16 ticks)
    private static final long KELP_EAT_MS = 800L;

    public FastEatCheck(Main plugin) {
        this.plugin = plugin;
        this.foodMaterials = new HashSet<Material>();

        registerFoodMaterials();
    }

    /**
     * Filled once from the constructor; a material missing here is simply ignored by the check.
     */
    private void registerFoodMaterials() {
        foodMaterials.add(Material.APPLE);
        foodMaterials.add(Material.BREAD);
        foodMaterials.add(Material.COOKED_PORKCHOP);
        foodMaterials.add(Material.PORKCHOP);
        foodMaterials.add(Material.COOKED_BEEF);
        foodMaterials.add(Material.BEEF);
        foodMaterials.add(Material.COOKED_CHICKEN);
        foodMaterials.add(Material.CHICKEN);
        foodMaterials.add(Material.COOKED_MUTTON);
        foodMaterials.add(Material.MUTTON);
        foodMaterials.add(Material.COOKED_RABBIT);
        foodMaterials.add(Material.RABBIT);
        foodMaterials.add(Material.COOKED_COD);
        foodMaterials.add(Material.COD);
        foodMaterials.add(Material.COOKED_SALMON);
        foodMaterials.add(Material.SALMON);
        foodMaterials.add(Material.TROPICAL_FISH);
        foodMaterials.add(Material.PUFFERFISH);
        foodMaterials.add(Material.MUSHROOM_STEW);
        foodMaterials.add(Material.RABBIT_STEW);
        foodMaterials.add(Material.BEETROOT_SOUP);
        foodMaterials.add(Material.SUSPICIOUS_STEW);
        foodMaterials.add(Material.CAKE);
        foodMaterials.add(Material.PUMPKIN_PIE);
        foodMaterials.add(Material.ROTTEN_FLESH);
        foodMaterials.add(Material.SPIDER_EYE);
        foodMaterials.add(Material.POISONOUS_POTATO);
        foodMaterials.add(Material.CHORUS_FRUIT);
        foodMaterials.add(Material.DRIED_KELP);
        foodMaterials.add(Material.SWEET_BERRIES);
        foodMaterials.add(Material.GLOW_BERRIES);

        foodMaterials.add(Material.HONEY_BOTTLE);
        foodMaterials.add(Material.OMINOUS_BOTTLE);

        // Drinkable items
        foodMaterials.add(Material.POTION);
        foodMaterials.add(Material.MILK_BUCKET);

        // Regular food items
        foodMaterials.add(Material.GOLDEN_APPLE);
        foodMaterials.add(Material.ENCHANTED_GOLDEN_APPLE);
        foodMaterials.add(Material.GOLDEN_CARROT);
        foodMaterials.add(Material.CARROT);
        foodMaterials.add(Material.POTATO);
        foodMaterials.add(Material.BAKED_POTATO);
        foodMaterials.add(Material.BEETROOT);
        foodMaterials.add(Material.MELON_SLICE);
        foodMaterials.add(Material.COOKIE);
    }

    /**
     * Runs with no enabled or permission test, so start times are stamped even while the check is
     * off. The stamp marks when food came into hand, not when eating began, so holding food before
     * eating only lengthens the measured time.
     */
    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        ItemStack held = player.getInventory().getItem(event.getNewSlot());

        if (held != null && isFood(held.getType())) {
            data.setEatStartTime(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!plugin.isCheckEnabled("combat", "fasteat")) return;
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);
        if (data == null) return;

        Material consumed = event.getItem().getType();
        if (!isFood(consumed)) return;

        long now = System.currentTimeMillis();
        long eatStart = data.getEatStartTime();
        // Zero means no slot switch was stamped since the last consume, because onItemConsume
        // resets the stamp at its end; the last interact time stands in.
        if (eatStart == 0) {
            eatStart = data.getLastInteractTime();
        }

        long eatDuration = now - eatStart;
        // Dried kelp uses 800 ms; potions, milk and any material whose name contains "BOTTLE" use
        // 1200 ms; everything else uses 1400 ms.
        long requiredDuration = consumed == Material.DRIED_KELP ? KELP_EAT_MS :
                (consumed == Material.POTION ||
                consumed == Material.MILK_BUCKET ||
                consumed.name().contains("BOTTLE")) ? FAST_EAT_MS : NORMAL_EAT_MS;

        // The divisor grows by 0.2 per Haste level: Haste II has amplifier 1, which gives level 2,
        // so 1400 ms becomes 1400 / 1.4 = 1000 ms.
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int hasteLevel = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            requiredDuration = (long) (requiredDuration / (1.0 + (hasteLevel * 0.2)));
        }

        // A zero or negative duration, such as a start stamp later than now, is not flagged and
        // decays the buffer instead.
        if (eatDuration < requiredDuration && eatDuration > 0) {
            double severity = (double) eatDuration / requiredDuration;
            // Consuming in under half the minimum counts double: 600 ms against 1400 ms is
            // severity 0.43 and adds 2.0, while 1000 ms is 0.71 and adds 1.0.
            double vl = severity < 0.5 ? 2.0 : 1.0;

            data.addBuffer("FastEat", vl);
            data.recordViolation("fast-eat", vl, now);

            // Null is passed as the event, so the flag gets no event to act on. From 6.0 the
            // buffer drops to 4.0, so a single further double-weight consume flags again.
            if (data.getBuffer("FastEat") > 4.0) {
                plugin.handleFlag(player, "FastEat",
                        String.format("consume too fast (%dms < %dms, item=%s)",
                                eatDuration, requiredDuration, consumed.name()), null);
                data.reduceBuffer("FastEat", 2.0);
            }
        } else {
            data.decayBuffer("FastEat", 0.5);
        }

        // Cleared after every timed consume, so the next one needs a new slot switch or falls back
        // to the interact time.
        data.setEatStartTime(0);
    }

    private boolean isFood(Material material) {
        return foodMaterials.contains(material);
    }

}
