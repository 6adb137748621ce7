package com.alpha.novaac.combat;

import com.alpha.novaac.Main;
import com.alpha.novaac.PlayerData;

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

/**
 * FastEat Check - Detects players eating food too quickly.
 * 
 * Features:
 * - Tracks time from switching to a consumable until consuming it
 * - Detects instant eating (consuming < 1.4 seconds for normal food)
 * - Accounts for Haste effect (+20% speed per level)
 * 
 * Default minimum times:
 * - Normal food: 1.4 seconds (1400ms)
 * - Drinks (potions, milk, bottles): 1.2 seconds (1200ms)
 * - Dried kelp: 0.8 seconds (800ms)
 */
public class FastEatCheck implements Listener {

    private final Main plugin;

    // Consumable items set for quick lookup
    private final Set<Material> consumables;

    // Minimum eating times in milliseconds
    private static final long MIN_EAT_DURATION = 1400; // 1.4 seconds for normal food
    private static final long MIN_DRINK_DURATION = 1200; // 1.2 seconds for drinks
    private static final long MIN_KELP_DURATION = 800; // 0.8 seconds for dried kelp

    public FastEatCheck(Main plugin) {
        this.plugin = plugin;
        this.consumables = new HashSet<>();
        initConsumables();
    }

    /**
     * Lookup set for the listeners below. A material added more than once is stored only once.
     */
    private void initConsumables() {
        // Food items
        consumables.add(Material.APPLE); consumables.add(Material.BREAD); consumables.add(Material.COOKED_PORKCHOP);
        consumables.add(Material.PORKCHOP); consumables.add(Material.COOKED_BEEF); consumables.add(Material.BEEF);
        consumables.add(Material.COOKED_CHICKEN); consumables.add(Material.CHICKEN); consumables.add(Material.COOKED_MUTTON);
        consumables.add(Material.MUTTON); consumables.add(Material.COOKED_RABBIT); consumables.add(Material.RABBIT);
        consumables.add(Material.COOKED_COD); consumables.add(Material.COD); consumables.add(Material.COOKED_SALMON);
        consumables.add(Material.SALMON); consumables.add(Material.TROPICAL_FISH); consumables.add(Material.PUFFERFISH);
        consumables.add(Material.MUSHROOM_STEW); consumables.add(Material.RABBIT_STEW); consumables.add(Material.BEETROOT_SOUP);
        consumables.add(Material.SUSPICIOUS_STEW); consumables.add(Material.CAKE); consumables.add(Material.PUMPKIN_PIE);
        consumables.add(Material.ROTTEN_FLESH); consumables.add(Material.SPIDER_EYE); consumables.add(Material.POISONOUS_POTATO);
        consumables.add(Material.CHORUS_FRUIT); consumables.add(Material.DRIED_KELP); consumables.add(Material.SWEET_BERRIES);
        consumables.add(Material.GLOW_BERRIES); consumables.add(Material.HONEY_BOTTLE); consumables.add(Material.OMINOUS_BOTTLE);
        
        // Drinkables and golden food
        consumables.add(Material.POTION); consumables.add(Material.MILK_BUCKET);
        consumables.add(Material.GOLDEN_APPLE); consumables.add(Material.ENCHANTED_GOLDEN_APPLE);
        consumables.add(Material.GOLDEN_CARROT);
        
        // Vegetables and snacks
        consumables.add(Material.CARROT); consumables.add(Material.POTATO); consumables.add(Material.BAKED_POTATO);
        consumables.add(Material.BEETROOT); consumables.add(Material.MELON_SLICE); consumables.add(Material.COOKIE);
        
        // Raw meats
        consumables.add(Material.PORKCHOP);
    }

    /**
     * Starts the eating timer when the player scrolls to a consumable. Scrolling away does not
     * clear it.
     */
    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Track when player starts holding consumable item
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
        // An empty hotbar slot returns null and is skipped.
        if (newItem != null && isConsumable(newItem.getType())) {
            data.setEatStartTime(System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        if (!plugin.isCheckEnabled("combat", "fasteat")) return;

        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Material consumed = event.getItem().getType();
        
        // Check if item is consumable
        if (!isConsumable(consumed)) return;

        long now = System.currentTimeMillis();
        long eatDuration;
        long eatStartTime = data.getEatStartTime();
        
        // If we don't have a start time, fallback to last item switch
        if (eatStartTime == 0) {
            // A start time of 0 means no switch since the last consume, so the last item switch
            // time is used instead.
            eatStartTime = data.getLastItemSwitch();
        }

        // If both times are 0, the duration equals the current epoch time, far above any minimum,
        // so nothing is flagged.
        eatDuration = now - eatStartTime;

        // Determine minimum eat duration based on item type
        long minDuration;
        // Any material whose name contains BOTTLE, such as HONEY_BOTTLE, uses the 1200 ms drink
        // minimum.
        if (consumed == Material.DRIED_KELP) {
            minDuration = MIN_KELP_DURATION;
        } else if (consumed == Material.POTION || consumed == Material.MILK_BUCKET || consumed.name().contains("BOTTLE")) {
            minDuration = MIN_DRINK_DURATION;
        } else {
            minDuration = MIN_EAT_DURATION; // Normal food
        }

        // Apply Haste effect compensation (+20% per level)
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            var hasteEffect = player.getPotionEffect(PotionEffectType.HASTE);
            // Amplifier 0 is Haste I. Haste II gives 1400 / 1.4 = 1000 ms for food.
            int hasteLevel = hasteEffect.getAmplifier() + 1;
            minDuration = (long)(minDuration / (1.0 + (hasteLevel * 0.2)));
        }

        // Check if eaten too fast
        if (eatDuration < minDuration && eatDuration > 0) {
            // Eating too fast!
            double severity = (double) eatDuration / minDuration;
            // Severity is the fraction of the minimum actually taken. For example, 600 ms of 1400
            // ms is 0.43, which is under half and adds 2.
            double vlIncrement = (severity < 0.5) ? 2.0 : 1.0; // More VL for very fast eating
            
            data.incrementBuffer("FastEat", vlIncrement);

            data.registerSignal("fast-eat", vlIncrement, now);

            // Over 4 means, for example, three very fast eats. The buffer then drops back to 2.
            if (data.getBuffer("FastEat") > 4) {
                plugin.sendAlert(player, "FastEat", 
                    String.format("consume too fast (%dms < %dms, item=%s)", 
                        eatDuration, minDuration, consumed.name()), null);
                data.setBuffer("FastEat", 2.0);
            }
        } else {
            // Normal eating behavior
            data.decrementBuffer("FastEat", 0.5);
        }

        // Reset eat start time
        data.setEatStartTime(0);
    }

    /**
     * Checks if a material is consumable
     */
    private boolean isConsumable(Material material) {
        return consumables.contains(material);
    }

}
