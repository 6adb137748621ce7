// Stand-in server (host side): an online player driven by the console lines.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player whose chat, kicks, teleports, inventory views and visibility changes are
 * printed as console lines instead of being sent to a client. Off the main thread, kickPlayer and
 * teleport re-run themselves through runOnMain, and teleport returns true before its teleport
 * event has run, so a later cancelled teleport has already reported success.
 */
final class SPlayer extends SLiving implements Player {
    private final String name;
    private final boolean bedrock;
    volatile boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private final SPlayerInventory inventory = new SPlayerInventory(this);
    private final SInventory enderChest = new SInventory(this, 27, "Ender Chest", "ENDER_CHEST");
    private final SInventoryView defaultView = new SInventoryView(new SInventory(this, 5, "Crafting", "CRAFTING"), this, "Crafting");
    private volatile SInventoryView openView;
    volatile boolean online = true;
    volatile boolean flying;
    volatile boolean allowFlight;
    volatile boolean sneaking;
    volatile boolean sprinting;
    volatile boolean blocking;
    volatile boolean sleeping;
    volatile boolean handRaised;
    volatile int foodLevel = 20;
    volatile float walkSpeed = 0.2f;
    volatile long ticksPlayed;
    // The tick of the last attack: the attack strength recharges from there.
    volatile long lastAttackTick = -1000;
    /** Counts successful teleports, so a move interrupted by a plug-in's teleport is not applied. */
    volatile int teleports;

    SPlayer(StandInServer server, SWorld world, String name, UUID uuid, boolean bedrock, Location at) {
        super(server, world, EntityType.PLAYER, uuid, at, 20.0);
        this.name = name;
        this.bedrock = bedrock;
    }

    boolean isBedrock() {
        return bedrock;
    }

    // ---- sizes ----

    @Override
    public double getHeight() {
        if (isGliding() || isSwimming()) {
            return 0.6;
        }
        return sneaking ? 1.5 : 1.8;
    }

    @Override
    double eyeHeight() {
        if (isGliding() || isSwimming()) {
            return 0.4;
        }
        return sneaking ? 1.27 : 1.62;
    }

    // ---- identity, permissions ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String perm) {
        if (perm == null) {
            return false;
        }
        Boolean b = permissions.get(perm.toLowerCase(java.util.Locale.ROOT));
        if (b != null) {
            return b;
        }
        // A permission a plug-in declares keeps its plugin.yml default; an undeclared one is op's.
        String def = server.permissionDefaults.getOrDefault(perm.toLowerCase(java.util.Locale.ROOT), "op");
        return def.equals("true") || (def.equals("op") && op) || (def.equals("not op") && !op);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Every other statistic reads 0 here; Bukkit throws IllegalArgumentException for a
        // statistic that needs a material or entity type.
        return statistic == Statistic.PLAY_ONE_MINUTE ? (int) ticksPlayed : 0;
    }

    // ---- messages ----

    @Override
    public void sendMessage(String message) {
        if (online && message != null) {
            server.out().lines("[to " + name + "] ", message);
        }
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            show(ChatMessageType.CHAT, new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            show(position, components);
        }
    };

    @Override
    public Spigot spigot() {
        return spigot;
    }

    void show(ChatMessageType type, BaseComponent[] components) {
        if (!online || components == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        List<String> extras = new ArrayList<>();
        for (BaseComponent c : components) {
            if (c != null) {
                text.append(c.toPlainText());
                collect(c, extras);
            }
        }
        if (type == ChatMessageType.ACTION_BAR) {
            server.out().lines("[actionbar " + name + "] ", text.toString());
            return;
        }
        StringBuilder line = new StringBuilder(Out.strip(text.toString()));
        for (String e : extras) {
            line.append(' ').append(e);
        }
        server.out().lines("[to " + name + "] ", line.toString());
    }

    private static void collect(BaseComponent c, List<String> extras) {
        ClickEvent click = c.getClickEvent();
        if (click != null && !extras.contains("{click: " + click.getValue() + "}")) {
            extras.add("{click: " + click.getValue() + "}");
        }
        HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            StringBuilder h = new StringBuilder();
            for (Content content : hover.getContents()) {
                if (content instanceof Text t) {
                    Object v = t.getValue();
                    if (v instanceof BaseComponent[] arr) {
                        for (BaseComponent b : arr) {
                            h.append(b.toPlainText());
                        }
                    } else if (v != null) {
                        h.append(v);
                    }
                }
            }
            String s = "{hover: " + Out.strip(h.toString()).replace("\n", " / ") + "}";
            if (!extras.contains(s)) {
                extras.add(s);
            }
        }
        if (c.getExtra() != null) {
            for (BaseComponent e : c.getExtra()) {
                collect(e, extras);
            }
        }
    }

    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            server.runOnMain(() -> kickPlayer(message));
            return;
        }
        if (!online) {
            return;
        }
        String reason = Out.strip(message == null ? "" : message).replaceAll("\n+", " | ");
        server.out().raw("[kick " + name + "] " + reason);
        server.quit(this, "kicked");
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // sounds are not shown
    }

    // ---- movement state ----

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (!online || location == null) {
            return false;
        }
        if (!server.isPrimaryThread()) {
            Location copy = location.clone();
            server.runOnMain(() -> teleport(copy, cause)); // applied on the main thread, as the real server does
            return true;
        }
        Location from = getLocation();
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, from, location.clone(), cause);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || ev.getTo() == null) {
            return false;
        }
        Location to = ev.getTo();
        moveTo(to);
        teleports++;
        fallDistance = 0;
        onGroundOverride = null;
        server.out().raw(String.format(java.util.Locale.ROOT, "[teleport %s] %.2f %.2f %.2f (%s)", name, to.getX(), to.getY(),
                to.getZ(), cause));
        return true;
    }

    // ---- HumanEntity ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    SPlayerInventory inv() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            return;
        }
        // No PlayerGameModeChangeEvent is fired, so no listener can see or cancel the change as it
        // can on Bukkit.
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
        } else {
            allowFlight = false;
            flying = false;
        }
        if (mode == GameMode.SPECTATOR) {
            flying = true;
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        SInventoryView v = openView;
        return v != null ? v : defaultView;
    }

    SInventoryView view() {
        SInventoryView v = openView;
        return v != null ? v : defaultView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online || !(inventory instanceof SInventory inv)) {
            return null;
        }
        if (openView != null) {
            closeInventory();
        }
        String title = inv == this.inventory ? "Inventory" : inv.title();
        SInventoryView view = new SInventoryView(inv, this, title);
        InventoryOpenEvent ev = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            return null;
        }
        openView = view;
        server.out().raw("[gui " + name + "] " + Out.strip(title));
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) {
                server.out().raw("  " + i + ": " + describe(it));
            }
        }
        return view;
    }

    static String describe(ItemStack it) {
        String s = it.getType().name() + " x" + it.getAmount();
        if (it.hasItemMeta() && it.getItemMeta().hasDisplayName()) {
            s += " \"" + Out.strip(it.getItemMeta().getDisplayName()) + "\"";
        }
        return s;
    }

    /** Closes the open inventory (InventoryCloseEvent), returning the cursor item to the player. */
    public void closeInventory() {
        SInventoryView v = openView;
        if (v == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        openView = null;
        ItemStack cursor = v.getCursor();
        if (cursor != null) {
            v.setCursor(null);
            int left = inventory.addItem(cursor);
            if (left > 0) {
                server.dropItem(this, SInventory.withAmount(cursor, left));
            }
        }
    }

    @Override
    public float getAttackCooldown() {
        // As the server does: (ticks since the last attack + 0.5) over the cooldown period (20 / attack speed), at most 1.
        double period = 20.0 / getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_SPEED).getValue();
        // Attack speed always reads 4.0 here whatever is held, where Bukkit uses the held item's
        // speed, so the period is 5 ticks: in the attack's own tick the cooldown is 0.5 / 5 = 0.1,
        // four ticks later 0.9, and from five ticks on 1.
        return (float) Math.min(1.0, (server.getCurrentTick() - lastAttackTick + 0.5) / period);
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public boolean isHandRaised() {
        return handRaised;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack getBoots() {
                return inventory.getBoots();
            }

            @Override
            public void setHelmet(ItemStack helmet) {
                inventory.setItem(SPlayerInventory.BOOTS + 3, helmet);
            }

            @Override
            public void setArmorContents(ItemStack[] items) {
                inventory.setArmorContents(items);
            }
        };
    }

    @Override
    void tick() {
        super.tick();
        ticksPlayed++;
    }

    @Override
    String displayName() {
        return name;
    }

    // Players this one cannot see; printed so a run shows vanish working.
    private final java.util.Set<UUID> hidden = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public void hidePlayer(org.bukkit.plugin.Plugin plugin, Player player) {
        // The plugin argument is ignored, so one showPlayer call reveals a player any number of
        // plug-ins hid; Bukkit keeps the player hidden until every plug-in that hid them shows
        // them again.
        if (hidden.add(player.getUniqueId())) server.out().raw("[server] " + player.getName() + " is hidden from " + name);
    }

    @Override
    public void showPlayer(org.bukkit.plugin.Plugin plugin, Player player) {
        if (hidden.remove(player.getUniqueId())) server.out().raw("[server] " + player.getName() + " is shown to " + name);
    }
}
