// Stand-in server (host side): the console language - one action a line, fired as the real server would.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The console lines. Each line is one action; "#" starts a comment; anything that is not an action is a command
 * run as the console ({@code nova reload}, {@code /ban Steve}; {@code console <line>} forces that).
 * <pre>
 * as &lt;player&gt; &lt;command line&gt;             join &lt;player&gt; [op] [bedrock]      quit &lt;player&gt;
 * perm &lt;player&gt; [-]&lt;permission&gt;             move &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [&lt;yaw&gt; &lt;pitch&gt;] [ground|air]
 * tp &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [&lt;yaw&gt; &lt;pitch&gt;]    sneak|sprint|fly|glide &lt;player&gt; on|off     jump &lt;player&gt;
 * velocity &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;            attack &lt;player&gt; &lt;target&gt;     interact &lt;player&gt; [left|right] [x y z]
 * eat &lt;player&gt; &lt;material&gt;                 held &lt;player&gt; &lt;slot&gt;           give &lt;player&gt; &lt;material&gt; [amount] [slot|ender]
 * place|break &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [material] setblock &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;material&gt;[props]
 * click &lt;player&gt; &lt;slot&gt; [left|right|shift_left|shift_right|drop]     close &lt;player&gt;
 * sign &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;text&gt; (the player writes text on the sign's first line)
 * tab &lt;player&gt; &lt;partial command line&gt; (the player presses tab; a trailing space counts)
 * explode &lt;x&gt; &lt;y&gt; &lt;z&gt; (an end crystal explodes)   redstone &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;current&gt;   hopper &lt;x&gt; &lt;y&gt; &lt;z&gt; (moves one item down)
 * packet &lt;player&gt; &lt;PACKET_TYPE&gt; key=value ...   spawn &lt;type&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [name]
 * gamemode &lt;player&gt; &lt;mode&gt;   effect &lt;player&gt; &lt;TYPE&gt; &lt;ticks&gt; [amplifier] | effect &lt;player&gt; clear
 * wait &lt;ticks&gt;   stop
 * </pre>
 * Coordinates may be relative to the player: {@code ~} or {@code ~0.3}. A right-click on a chest, barrel or hopper
 * opens its container, as the real server does; a player at no health with a totem of undying in a hand is saved by it.
 */
final class ConsoleLines {
    private final StandInServer s;
    private final Logger log = Logger.getLogger("server");
    // The contents of chests and barrels, by block position.
    private final Map<String, SInventory> containers = new HashMap<>();

    ConsoleLines(StandInServer server) {
        this.s = server;
    }

    private void say(String text) {
        s.out().raw("[server] " + text);
    }

    /** Signals a bad line; the message is printed as a [server] line. */
    private static final class Bad extends RuntimeException {
        Bad(String m) {
            super(m, null, false, false);
        }
    }

    void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] a = line.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "as" -> as(a, line);
                case "console" -> dispatch(s.console(), rest(line, 1));
                case "join" -> join(a);
                case "quit" -> s.quit(player(a, 1), "quit");
                case "perm" -> perm(a);
                case "move" -> move(a);
                case "tp" -> tp(a);
                case "mount" -> mount(a);
                case "dismount" -> dismount(a);
                case "sneak" -> sneak(a);
                case "sprint" -> sprint(a);
                case "fly" -> fly(a);
                case "glide" -> glide(a);
                case "jump" -> jump(a);
                case "velocity" -> velocity(a);
                case "attack" -> attack(a);
                case "interact" -> interact(a);
                case "eat" -> eat(a);
                case "held" -> held(a);
                case "give" -> give(a);
                case "place" -> place(a);
                case "break" -> breakBlock(a);
                case "setblock" -> setblock(a);
                case "click" -> click(a);
                case "sign" -> sign(a, line);
                case "close" -> player(a, 1).closeInventory();
                case "tab" -> tab(a, raw);
                case "explode" -> explode(a);
                case "redstone" -> redstone(a);
                case "hopper" -> hopper(a);
                case "packet" -> packet(a);
                case "spawn" -> spawn(a);
                case "gamemode" -> player(a, 1).setGameMode(gameMode(arg(a, 2, "mode")));
                case "effect" -> effect(a);
                case "wait" -> s.waitTicks(integer(arg(a, 1, "ticks")));
                case "stop" -> s.stop();
                default -> dispatch(s.console(), line);
            }
        } catch (Bad e) {
            say(e.getMessage());
        }
    }

    // ------------------------------------------------------------------ parsing helpers

    private static String rest(String line, int words) {
        String r = line.strip();
        for (int i = 0; i < words; i++) {
            int sp = r.indexOf(' ');
            if (sp < 0) {
                return "";
            }
            r = r.substring(sp + 1).strip();
        }
        return r;
    }

    private static String arg(String[] a, int i, String what) {
        if (i >= a.length) {
            throw new Bad("missing <" + what + "> in: " + String.join(" ", a));
        }
        return a[i];
    }

    private SPlayer player(String[] a, int i) {
        String name = arg(a, i, "player");
        Player p = s.getPlayerExact(name);
        if (p == null) {
            throw new Bad("no player " + name + " online");
        }
        return (SPlayer) p;
    }

    private static int integer(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Bad("not a whole number: " + v);
        }
    }

    private static boolean isNumber(String v) {
        try {
            Double.parseDouble(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double coord(String v, double base) {
        try {
            if (v.startsWith("~")) {
                return base + (v.length() == 1 ? 0 : Double.parseDouble(v.substring(1)));
            }
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Bad("not a coordinate: " + v);
        }
    }

    private static boolean onOff(String v) {
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new Bad("expected on|off: " + v);
        };
    }

    /** A material, optionally with block properties: STONE_SLAB[type=top]. */
    private static Material material(String v) {
        String n = v.contains("[") ? v.substring(0, v.indexOf('[')) : v;
        if (n.startsWith("minecraft:")) {
            n = n.substring(10);
        }
        Material m = Material.getMaterial(n.toUpperCase(Locale.ROOT));
        if (m == null) {
            throw new Bad("unknown material: " + v);
        }
        return m;
    }

    private static Map<String, String> props(String v) {
        Map<String, String> p = new HashMap<>();
        int o = v.indexOf('[');
        if (o >= 0 && v.endsWith("]")) {
            for (String kv : v.substring(o + 1, v.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    p.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), kv.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return p;
    }

    private static GameMode gameMode(String v) {
        for (GameMode g : GameMode.values()) {
            if (g.name().equalsIgnoreCase(v)) {
                return g;
            }
        }
        throw new Bad("unknown game mode: " + v);
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name, E fallback) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return fallback;
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String at(Location l) {
        return fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ());
    }

    // ------------------------------------------------------------------ commands

    private void as(String[] a, String line) {
        SPlayer p = player(a, 1);
        String cl = rest(line, 2);
        if (cl.isEmpty()) {
            throw new Bad("missing <command line> in: " + line);
        }
        if (!cl.startsWith("/")) {
            cl = "/" + cl;
        }
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, cl);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            return;
        }
        dispatch(p, ev.getMessage());
    }

    /** Runs a command line for a sender: plug-in commands first, then the few vanilla ones. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String l = commandLine == null ? "" : commandLine.strip();
        if (l.startsWith("/")) {
            l = l.substring(1);
        }
        if (l.isEmpty()) {
            return false;
        }
        String[] parts = l.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Command c = s.commandMap().get(label);
        if (c == null) {
            if (vanilla(sender, label, args)) {
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            if (!c.execute(sender, label, args)) {
                String usage = s.usages().get(c);
                if (usage != null && !usage.isEmpty()) {
                    for (String u : usage.replace("<command>", label).split("\n")) {
                        sender.sendMessage(u);
                    }
                }
            }
        } catch (Throwable t) {
            String owner = c instanceof org.bukkit.command.PluginCommand pc ? pc.getPlugin().getName() : "?";
            log.log(Level.SEVERE, "Unhandled exception executing command '" + l + "' in plugin " + owner, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** ban, kick, pardon, op, deop as the vanilla server offers them (ban and tempban through AdvancedBan when hosted). */
    private boolean vanilla(CommandSender sender, String label, String[] args) {
        boolean advancedBan = s.hostPluginPresent("AdvancedBan");
        if (advancedBan && (label.equals("ban") || label.equals("tempban"))) {
            return advancedBan(sender, label, args);
        }
        if (!List.of("ban", "kick", "pardon", "op", "deop").contains(label)) {
            return false;
        }
        // Op status alone decides here, unlike a server, which checks each command's
        // minecraft.command permission. A non-op granted, say, minecraft.command.kick could kick
        // there, but gets the no-permission message here.
        if (!sender.isOp()) {
            sender.sendMessage("You do not have permission to use this command");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /" + label + " <player>" + (label.equals("ban") || label.equals("kick") ? " [reason]" : ""));
            return true;
        }
        String target = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        Player online = s.getPlayerExact(target);
        switch (label) {
            case "ban" -> {
                String r = reason == null ? "Banned by an operator." : reason;
                s.banList().addBan(online != null ? online.getName() : target, r, null,
                        sender instanceof Player p ? p.getName() : "Server");
                if (online != null) {
                    online.kickPlayer("You are banned from this server.\nReason: " + r);
                }
                sender.sendMessage("Banned " + (online != null ? online.getName() : target) + ": " + r);
            }
            case "kick" -> {
                if (online == null) {
                    sender.sendMessage("No player was found");
                } else {
                    String r = reason == null ? "Kicked by an operator." : reason;
                    online.kickPlayer(r);
                    sender.sendMessage("Kicked " + online.getName() + ": " + r);
                }
            }
            case "pardon" -> {
                s.banList().pardon(target);
                sender.sendMessage("Unbanned " + target);
            }
            default -> {
                boolean op = label.equals("op");
                // Only an online player's op flag changes, yet the message is sent either way. A
                // server also makes an offline player an operator, or removes one, by name.
                if (online instanceof SPlayer sp) {
                    sp.op = op;
                }
                sender.sendMessage((op ? "Made " : "Made ") + target + (op ? " a server operator" : " no longer a server operator"));
            }
        }
        return true;
    }

    /** AdvancedBan's ban / tempban: records the punishment through its API and kicks the player if online. */
    private boolean advancedBan(CommandSender sender, String label, String[] args) {
        boolean temp = label.equals("tempban");
        if (!sender.isOp()) {
            sender.sendMessage("You do not have permission to use this command");
            return true;
        }
        if (args.length < (temp ? 2 : 1)) {
            sender.sendMessage("Usage: /" + label + " <player>" + (temp ? " <duration>" : "") + " [reason]");
            return true;
        }
        String target = args[0];
        Long end = -1L;
        int from = 1;
        if (temp) {
            long ms = duration(args[1]);
            if (ms <= 0) {
                sender.sendMessage("Invalid duration: " + args[1]);
                return true;
            }
            end = System.currentTimeMillis() + ms;
            from = 2;
        }
        String reason = args.length > from ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : "none";
        Player online = s.getPlayerExact(target);
        String name = online != null ? online.getName() : target;
        String uuid = (online != null ? online.getUniqueId() : StandInServer.offlineUuid(name)).toString();
        String operator = sender instanceof Player p ? p.getName() : "CONSOLE";
        me.leoko.advancedban.utils.Punishment.create(name, uuid, reason, operator,
                temp ? me.leoko.advancedban.utils.PunishmentType.TEMP_BAN : me.leoko.advancedban.utils.PunishmentType.BAN, end, null,
                false);
        if (online != null) {
            online.kickPlayer("You are banned" + (temp ? " for " + args[1] : "") + ".\nReason: " + reason);
        }
        return true;
    }

    /** "30s", "10m", "12h", "3d", "2w", "1mo" in milliseconds; 0 when unreadable. */
    static long duration(String v) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(mo|s|m|h|d|w)", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(v);
        if (!m.matches()) {
            return 0;
        }
        long n = Long.parseLong(m.group(1));
        return n * switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "s" -> 1000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            case "w" -> 604_800_000L;
            default -> 2_592_000_000L;
        };
    }

    private void join(String[] a) {
        String name = arg(a, 1, "player");
        boolean op = false;
        boolean bedrock = false;
        for (int i = 2; i < a.length; i++) {
            switch (a[i].toLowerCase(Locale.ROOT)) {
                case "op" -> op = true;
                case "bedrock" -> bedrock = true;
                default -> throw new Bad("join: unknown option " + a[i]);
            }
        }
        s.join(name, op, bedrock);
    }

    private void perm(String[] a) {
        SPlayer p = player(a, 1);
        String perm = arg(a, 2, "permission").toLowerCase(Locale.ROOT);
        if (perm.startsWith("-")) {
            p.permissions.put(perm.substring(1), Boolean.FALSE);
        } else {
            p.permissions.put(perm, Boolean.TRUE);
        }
    }

    private void move(String[] a) {
        SPlayer p = player(a, 1);
        Location cur = p.getLocation();
        double x = coord(arg(a, 2, "x"), cur.getX());
        double y = coord(arg(a, 3, "y"), cur.getY());
        double z = coord(arg(a, 4, "z"), cur.getZ());
        float yaw = cur.getYaw();
        float pitch = cur.getPitch();
        int i = 5;
        if (a.length >= i + 2 && isNumber(a[i]) && isNumber(a[i + 1])) {
            yaw = Float.parseFloat(a[i]);
            pitch = Float.parseFloat(a[i + 1]);
            i += 2;
        }
        Boolean ground = null;
        if (a.length > i) {
            ground = switch (a[i].toLowerCase(Locale.ROOT)) {
                case "ground" -> Boolean.TRUE;
                case "air" -> Boolean.FALSE;
                default -> throw new Bad("move: expected ground|air, got " + a[i]);
            };
        }
        moveTo(p, new Location(s.world(), x, y, z, yaw, pitch), ground);
    }

    /** Fires PlayerMoveEvent from the current location; applies getTo() unless cancelled. */
    private void moveTo(SPlayer p, Location to, Boolean ground) {
        Location from = p.getLocation();
        int teleports = p.teleports;
        // As the host does, the client's ground claim is set before the move event is fired.
        p.onGroundOverride = ground;
        PlayerMoveEvent ev = new PlayerMoveEvent(p, from, to.clone());
        s.getPluginManager().callEvent(ev);
        if (!p.isOnline() || p.teleports != teleports) {
            return; // gone, or a handler teleported the player: the move is not applied
        }
        if (ev.isCancelled() || ev.getTo() == null) {
            p.moveTo(from);
            s.out().raw("[setback " + p.getName() + "] " + at(from) + " (move cancelled)");
            return;
        }
        Location dest = ev.getTo();
        double dy = dest.getY() - from.getY();
        p.moveTo(dest);
        if (p.vehicle != null) { // the ridden vehicle carries its rider: it moves along
            Location vFrom = p.vehicle.getLocation();
            p.vehicle.moveTo(dest);
            s.getPluginManager().callEvent(new VehicleMoveEvent((Vehicle) p.vehicle, vFrom, p.vehicle.getLocation()));
        }
        if (dest.getX() != to.getX() || dest.getY() != to.getY() || dest.getZ() != to.getZ()) {
            s.out().raw("[setback " + p.getName() + "] " + at(dest) + " (move changed by a plug-in)");
        }
        // Landing only clears fallDistance and deals no fall damage, unlike a server, which hurts
        // a player who lands after falling more than three blocks.
        if (p.isOnGround() || p.isFlying() || p.isInWater()) {
            p.fallDistance = 0;
        } else if (dy < 0) {
            p.fallDistance += (float) -dy;
        }
    }

    private void tp(String[] a) {
        SPlayer p = player(a, 1);
        Location cur = p.getLocation();
        Location to = new Location(s.world(), coord(arg(a, 2, "x"), cur.getX()), coord(arg(a, 3, "y"), cur.getY()),
                coord(arg(a, 4, "z"), cur.getZ()), cur.getYaw(), cur.getPitch());
        if (a.length >= 7) {
            to.setYaw(Float.parseFloat(a[5]));
            to.setPitch(Float.parseFloat(a[6]));
        }
        if (!p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND)) {
            say("teleport of " + p.getName() + " cancelled");
        }
    }

    /** Seats the player in a vehicle (a boat or horse spawned before): the rider sits where it is. */
    private void mount(String[] a) {
        SPlayer p = player(a, 1);
        if (!(target(arg(a, 2, "vehicle")) instanceof Vehicle v) || v instanceof Player || p.vehicle != null) {
            throw new Bad("mount: " + a[2] + " is no free vehicle, or " + p.getName() + " already rides one");
        }
        // No VehicleEnterEvent or EntityMountEvent is fired before the player is seated, unlike a
        // server, where a handler of either can keep the player out.
        p.vehicle = (SEntity) v;
        p.vehicle.passengers.add(p);
        p.moveTo(v.getLocation());
    }

    /** Takes the player out of the vehicle: VehicleExitEvent, then EntityDismountEvent; either may keep them in. */
    private void dismount(String[] a) {
        SPlayer p = player(a, 1);
        SEntity v = p.vehicle;
        if (v == null) {
            throw new Bad("dismount: " + p.getName() + " rides nothing");
        }
        VehicleExitEvent exit = new VehicleExitEvent((Vehicle) v, p);
        s.getPluginManager().callEvent(exit);
        EntityDismountEvent dis = new EntityDismountEvent(p, v);
        if (!exit.isCancelled()) {
            s.getPluginManager().callEvent(dis);
        }
        if (exit.isCancelled() || dis.isCancelled()) {
            say("dismount of " + p.getName() + " cancelled");
            return;
        }
        v.passengers.remove(p);
        p.vehicle = null;
    }

    private void sneak(String[] a) {
        SPlayer p = player(a, 1);
        boolean on = onOff(arg(a, 2, "on|off"));
        PlayerToggleSneakEvent ev = new PlayerToggleSneakEvent(p, on);
        s.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            p.sneaking = on;
        }
    }

    private void sprint(String[] a) {
        SPlayer p = player(a, 1);
        boolean on = onOff(arg(a, 2, "on|off"));
        PlayerToggleSprintEvent ev = new PlayerToggleSprintEvent(p);
        s.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            p.sprinting = on;
        }
    }

    private void fly(String[] a) {
        SPlayer p = player(a, 1);
        boolean on = onOff(arg(a, 2, "on|off"));
        // No PlayerToggleFlightEvent is fired and the flags are set outright, unlike a server,
        // which fires that event when a client starts or stops flying and lets a handler cancel
        // it.
        p.allowFlight = on || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR;
        p.flying = on;
    }

    private void glide(String[] a) {
        SPlayer p = player(a, 1);
        boolean on = onOff(arg(a, 2, "on|off"));
        EntityToggleGlideEvent ev = new EntityToggleGlideEvent(p, on);
        s.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            p.gliding = on;
        }
    }

    private void jump(String[] a) {
        SPlayer p = player(a, 1);
        Vector v = p.getVelocity();
        v.setY(0.42);
        p.setVelocity(v);
        moveTo(p, p.getLocation().add(0, 0.42, 0), Boolean.FALSE);
    }

    private void velocity(String[] a) {
        SPlayer p = player(a, 1);
        Vector v = new Vector(coord(arg(a, 2, "x"), 0), coord(arg(a, 3, "y"), 0), coord(arg(a, 4, "z"), 0));
        PlayerVelocityEvent ev = new PlayerVelocityEvent(p, v);
        s.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            p.setVelocity(ev.getVelocity());
        }
    }

    private Entity target(String name) {
        Player p = s.getPlayerExact(name);
        if (p != null) {
            return p;
        }
        String n = name.startsWith("#") ? name.substring(1) : null;
        for (Entity e : s.world().getEntities()) {
            if (e instanceof SEntity se && !(e instanceof Player)) {
                if (n != null && String.valueOf(e.getEntityId()).equals(n)
                        || se.customName() != null && Out.strip(se.customName()).equalsIgnoreCase(name)) {
                    return e;
                }
            }
        }
        for (Entity e : s.world().getEntities()) {
            if (!(e instanceof Player) && e.getType() != null && e.getType().name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        throw new Bad("no target " + name);
    }

    static double attackDamage(ItemStack held) {
        if (held == null) {
            return 1.0;
        }
        String n = held.getType().name();
        String tier = n.contains("_") ? n.substring(0, n.indexOf('_')) : n;
        int base = switch (tier) {
            case "WOODEN", "GOLDEN" -> 0;
            case "STONE" -> 1;
            case "IRON" -> 2;
            case "DIAMOND" -> 3;
            case "NETHERITE" -> 4;
            default -> -1;
        };
        if (n.endsWith("_SWORD") && base >= 0) {
            return 4 + base;
        }
        if (n.endsWith("_AXE") && base >= 0) {
            return new double[] {7, 9, 9, 9, 10}[base];
        }
        if (n.endsWith("_PICKAXE") && base >= 0) {
            return 2 + base;
        }
        if (n.equals("MACE")) {
            return 6.0;
        }
        // Shovels, hoes, tridents and all other items deal 1 here, unlike the game, where for
        // example an iron shovel deals 4.5 and a trident 9. Critical hits and enchantments are not
        // counted either.
        return 1.0;
    }

    private void attack(String[] a) {
        SPlayer p = player(a, 1);
        Entity target = target(arg(a, 2, "target"));
        if (target == p) {
            throw new Bad("a player cannot attack itself");
        }
        // The server resets the attack strength before it hurts the target, so the damage event sees it recharging.
        p.lastAttackTick = s.getCurrentTick();
        // Strength adds 3 damage a level to a melee hit, as on a server.
        PotionEffect strength = p.getPotionEffect(PotionEffectType.STRENGTH);
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                attackDamage(p.getInventory().getItemInMainHand()) + (strength == null ? 0 : 3 * (strength.getAmplifier() + 1)));
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("attack by " + p.getName() + " on " + ((SEntity) target).displayName() + " cancelled");
            return;
        }
        if (target instanceof SLiving l) {
            hurt(l, ev.getFinalDamage());
        }
    }

    /** Takes damage off a living entity; at no health a totem of undying in a hand saves it (EntityResurrectEvent), else it dies. */
    private void hurt(SLiving l, double damage) {
        if (l.isInvulnerable() || l instanceof SPlayer tp && (tp.getGameMode() == GameMode.CREATIVE || tp.getGameMode() == GameMode.SPECTATOR)) {
            return;
        }
        // Damage lands even while noDamageTicks from the previous hit is still running, unlike a
        // server, where a hit in those ticks counts only by how much it exceeds the last one.
        l.setHealth(l.getHealth() - damage);
        l.noDamageTicks = 20;
        if (l.getHealth() > 0) {
            return;
        }
        SPlayerInventory inv = l instanceof SPlayer p ? p.inv() : null;
        int slot = inv == null ? -1 : inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING ? inv.getHeldItemSlot()
                : inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING ? SPlayerInventory.OFF_HAND : -1;
        org.bukkit.event.entity.EntityResurrectEvent ev = new org.bukkit.event.entity.EntityResurrectEvent(l);
        ev.setCancelled(slot < 0);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            die(l);
            return;
        }
        if (slot >= 0) {
            inv.setItem(slot, SInventory.withAmount(inv.getItem(slot), inv.getItem(slot).getAmount() - 1));
        }
        // The totem's regeneration, absorption and fire resistance are left out: the plug-in reads none of them.
        l.setHealth(1);
        l.effects.clear();
        say(l.displayName() + " was saved by a totem of undying");
    }

    /** An end crystal at x y z explodes (power 6): living things near it take blast damage, then EntityExplodeEvent; unless cancelled the blocks go. */
    private void explode(String[] a) {
        Location at = new Location(s.world(), coord(arg(a, 1, "x"), 0), coord(arg(a, 2, "y"), 0), coord(arg(a, 3, "z"), 0));
        double power = 6;
        for (Entity e : s.world().getEntities()) {
            double d = e.getLocation().distance(at);
            if (e instanceof SLiving l && d < 2 * power) {
                double impact = 1 - d / (2 * power); // full exposure: the stand-in casts no rays
                EntityDamageEvent ev = new EntityDamageEvent(l, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION,
                        (impact * impact + impact) / 2 * 7 * 2 * power + 1);
                s.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) {
                    hurt(l, ev.getFinalDamage());
                }
            }
        }
        // The breakable blocks within half the power of the centre (a sphere; the stand-in has no blast resistance).
        List<Block> blocks = new java.util.ArrayList<>();
        int r = (int) (power / 2);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    Block b = s.world().getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                    float hardness = b.getType().isBlock() ? b.getType().getHardness() : -1;
                    if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir() && hardness >= 0 && hardness < 50) {
                        blocks.add(b);
                    }
                }
            }
        }
        org.bukkit.event.entity.EntityExplodeEvent ev = new org.bukkit.event.entity.EntityExplodeEvent(
                new SPlainEntity(s, s.world(), EntityType.END_CRYSTAL, at), at, blocks);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("explosion at " + at(at) + " cancelled");
            return;
        }
        for (Block b : ev.blockList()) {
            b.setType(Material.AIR);
        }
        say("explosion at " + at(at) + " destroyed " + ev.blockList().size() + " blocks");
    }

    /** A redstone signal of the given current reaches the block (BlockRedstoneEvent); it takes the current the event ends with. */
    private void redstone(String[] a) {
        SBlock b = (SBlock) blockArg(null, a, 1);
        int current = integer(arg(a, 4, "current"));
        org.bukkit.event.block.BlockRedstoneEvent ev = new org.bukkit.event.block.BlockRedstoneEvent(b, current);
        s.getPluginManager().callEvent(ev);
        Map<String, String> props = new HashMap<>(b.cell().props());
        props.put("power", String.valueOf(ev.getNewCurrent()));
        s.world().set(b.getX(), b.getY(), b.getZ(), b.getType(), props);
        if (ev.getNewCurrent() != current) {
            say("redstone at " + b.getX() + " " + b.getY() + " " + b.getZ() + " held at " + ev.getNewCurrent());
        }
    }

    /** The hopper at x y z passes one item into the container below, as it does every 8 ticks (InventoryMoveItemEvent). */
    private void hopper(String[] a) {
        Block b = blockArg(null, a, 1);
        SInventory from = b.getType() == Material.HOPPER ? container(b) : null;
        // The target is always the block below, unlike a real hopper, which feeds the container
        // its spout points at, sideways for a hopper facing a side.
        SInventory to = container(b.getRelative(BlockFace.DOWN));
        if (from == null || to == null) {
            throw new Bad("hopper: no hopper at " + b.getX() + " " + b.getY() + " " + b.getZ() + " over a container");
        }
        int slot = 0;
        while (slot < from.getSize() && from.getItem(slot) == null) {
            slot++;
        }
        if (slot == from.getSize()) {
            return; // an empty hopper moves nothing
        }
        ItemStack item = from.getItem(slot);
        org.bukkit.event.inventory.InventoryMoveItemEvent ev = new org.bukkit.event.inventory.InventoryMoveItemEvent(from);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("hopper move at " + b.getX() + " " + b.getY() + " " + b.getZ() + " cancelled");
        } else if (to.add(SInventory.withAmount(item, 1), 0, to.getSize()) == 0) {
            from.setItem(slot, SInventory.withAmount(item, item.getAmount() - 1));
        }
    }

    /** The inventory of a chest, barrel or hopper block, kept by position; null for other blocks. */
    private SInventory container(Block b) {
        String kind = b.getType().name().equals("TRAPPED_CHEST") ? "CHEST" : b.getType().name();
        if (!List.of("CHEST", "BARREL", "HOPPER").contains(kind)) {
            return null;
        }
        // Each chest block keeps its own 27 slots, so two chests side by side stay separate,
        // unlike a server, where they form one double chest of 54.
        return containers.computeIfAbsent(b.getX() + " " + b.getY() + " " + b.getZ(), k -> new SInventory(null,
                kind.equals("HOPPER") ? 5 : 27, kind.charAt(0) + kind.substring(1).toLowerCase(Locale.ROOT), kind, b.getLocation()));
    }

    private void die(SLiving l) {
        if (l instanceof SPlayer p) {
            PlayerDeathEvent death = new PlayerDeathEvent(p);
            s.getPluginManager().callEvent(death);
            say(p.getName() + " died");
            p.effects.clear();
            p.setHealth(p.maxHealth());
            p.fallDistance = 0;
            Location spawn = s.spawn();
            s.getPluginManager().callEvent(new PlayerRespawnEvent(p));
            // The player goes to the spawn read before PlayerRespawnEvent, so a respawn location a
            // handler sets there is not used, unlike a server, which respawns the player where the
            // event ends. The inventory is not dropped either.
            p.moveTo(spawn);
        } else {
            s.getPluginManager().callEvent(new EntityDeathEvent(l));
            l.remove();
            say(l.displayName() + " died");
        }
    }

    private void interact(String[] a) {
        SPlayer p = player(a, 1);
        int i = 2;
        boolean left = false;
        if (a.length > i && (a[i].equalsIgnoreCase("left") || a[i].equalsIgnoreCase("right"))) {
            left = a[i].equalsIgnoreCase("left");
            i++;
        }
        Block block = null;
        BlockFace face = null;
        if (a.length >= i + 3) {
            Location cur = p.getLocation();
            int x = (int) Math.floor(coord(a[i], cur.getX()));
            int y = (int) Math.floor(coord(a[i + 1], cur.getY()));
            int z = (int) Math.floor(coord(a[i + 2], cur.getZ()));
            block = s.world().getBlockAt(x, y, z);
            face = faceTowards(p, x, y, z);
        }
        ItemStack item = p.getInventory().getItemInMainHand();
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        PlayerInteractEvent ev = new PlayerInteractEvent(p, action, item.getType().isAir() ? null : item, block, face,
                EquipmentSlot.HAND);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("interact by " + p.getName() + " cancelled");
            return;
        }
        // Sneaking always keeps the container shut here, unlike a server, where a sneaking player
        // with both hands empty still opens it.
        if (!left && !p.isSneaking() && block != null && container(block) != null) {
            p.openInventory(container(block));
        }
    }

    /** Completes a partly typed command line as a server does: labels, or the command's own completer; then TabCompleteEvent. */
    private void tab(String[] a, String raw) {
        SPlayer p = player(a, 1);
        String typed = raw.replaceFirst("^\\s*\\S+\\s+\\S+\\s?", "");
        String buffer = typed.startsWith("/") ? typed : "/" + typed;
        String cmdLine = buffer.substring(1);
        int sp = cmdLine.indexOf(' ');
        List<String> completions = new java.util.ArrayList<>();
        if (sp < 0) {
            for (String label : s.commandMap().snapshot().keySet()) {
                if (label.startsWith(cmdLine.toLowerCase(Locale.ROOT))) {
                    completions.add("/" + label);
                }
            }
        } else if (s.commandMap().get(cmdLine.substring(0, sp)) != null) {
            completions.addAll(s.commandMap().get(cmdLine.substring(0, sp)).tabComplete(p, cmdLine.substring(0, sp),
                    cmdLine.substring(sp + 1).split(" ", -1)));
        }
        org.bukkit.event.server.TabCompleteEvent ev = new org.bukkit.event.server.TabCompleteEvent(p, buffer, completions);
        s.getPluginManager().callEvent(ev);
        List<String> shown = ev.isCancelled() ? List.of() : ev.getCompletions();
        s.out().raw("[tab " + p.getName() + "] " + (shown.isEmpty() ? "(none)" : String.join(" ", shown)));
    }

    private void sign(String[] a, String line) {
        SPlayer p = player(a, 1);
        Block block = blockArg(p, a, 2);
        if (!block.getType().name().endsWith("_SIGN")) {
            throw new Bad("sign: block at " + block.getX() + " " + block.getY() + " " + block.getZ() + " is " + block.getType());
        }
        String[] lines = {rest(line, 5), "", "", ""};
        org.bukkit.event.block.SignChangeEvent ev = new org.bukkit.event.block.SignChangeEvent(block, p, lines);
        // The lines the event ends with are not written to the block here, unlike a server, which
        // stores them on the sign.
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("sign edit by " + p.getName() + " cancelled");
        }
    }

    /** The face of block (x,y,z) the player's eyes see first, by a ray from the eyes to the block centre. */
    private BlockFace faceTowards(SPlayer p, int x, int y, int z) {
        Location eye = p.getEyeLocation();
        Vector dir = new Vector(x + 0.5 - eye.getX(), y + 0.5 - eye.getY(), z + 0.5 - eye.getZ());
        double[] o = {eye.getX(), eye.getY(), eye.getZ()};
        double len = dir.length();
        if (len == 0) {
            return BlockFace.UP;
        }
        double[] d = {dir.getX() / len, dir.getY() / len, dir.getZ() / len};
        double[] r = Shapes.intersect(o, d, new double[] {x, y, z, x + 1, y + 1, z + 1}, len + 1);
        return r == null ? BlockFace.UP : SWorld.faceOf((int) r[1], r[2]);
    }

    private void eat(String[] a) {
        SPlayer p = player(a, 1);
        Material m = material(arg(a, 2, "material"));
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack item = hand.getType() == m ? hand : new ItemStack(m);
        PlayerItemConsumeEvent ev = new PlayerItemConsumeEvent(p, item);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("eating by " + p.getName() + " cancelled");
            return;
        }
        // Every food restores 4 here and saturation is untouched, unlike a server, where for
        // example cooked beef gives 8 and bread 5.
        p.foodLevel = Math.min(20, p.foodLevel + 4);
        if (hand.getType() == m && p.getGameMode() != GameMode.CREATIVE) {
            int slot = p.getInventory().getHeldItemSlot();
            p.getInventory().setItem(slot, SInventory.withAmount(hand, hand.getAmount() - 1));
        }
    }

    private void held(String[] a) {
        SPlayer p = player(a, 1);
        int slot = integer(arg(a, 2, "slot"));
        if (slot < 0 || slot > 8) {
            throw new Bad("held: slot must be 0..8");
        }
        PlayerItemHeldEvent ev = new PlayerItemHeldEvent(p, slot);
        s.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            p.getInventory().setHeldItemSlot(slot);
        }
    }

    private void give(String[] a) {
        SPlayer p = player(a, 1);
        Material m = material(arg(a, 2, "material"));
        int amount = a.length > 3 ? integer(a[3]) : 1;
        ItemStack stack = new ItemStack(m, amount);
        if (a.length > 4 && a[4].equalsIgnoreCase("ender")) {
            ((SInventory) p.getEnderChest()).add(stack, 0, 27);
        } else if (a.length > 4) {
            p.getInventory().setItem(integer(a[4]), stack);
        } else {
            int left = p.inv().addItem(stack);
            if (left > 0) {
                s.dropItem(p, SInventory.withAmount(stack, left));
            }
        }
    }

    private Block blockArg(SPlayer p, String[] a, int i) {
        Location cur = p == null ? new Location(s.world(), 0, 0, 0) : p.getLocation();
        return s.world().getBlockAt((int) Math.floor(coord(arg(a, i, "x"), cur.getX())),
                (int) Math.floor(coord(arg(a, i + 1, "y"), cur.getY())), (int) Math.floor(coord(arg(a, i + 2, "z"), cur.getZ())));
    }

    private void place(String[] a) {
        SPlayer p = player(a, 1);
        SBlock block = (SBlock) blockArg(p, a, 2);
        ItemStack hand = p.getInventory().getItemInMainHand();
        Material m;
        Map<String, String> props = Map.of();
        if (a.length > 5) {
            m = material(a[5]);
            props = props(a[5]);
        } else if (!hand.getType().isAir()) {
            m = hand.getType();
        } else {
            throw new Bad("place: nothing in hand; name a material");
        }
        if (!m.isBlock()) {
            throw new Bad("place: " + m + " is not a block");
        }
        SWorld.Cell before = block.cell();
        // The block placed against is guessed: the first solid neighbour in the order down, north,
        // south, east, west, up, else the block below. On a server it is the block whose face the
        // player clicked.
        Block against = block.getRelative(BlockFace.DOWN);
        for (BlockFace f : new BlockFace[] {BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP}) {
            Block b = block.getRelative(f);
            if (!b.getType().isAir() && !b.isLiquid()) {
                against = b;
                break;
            }
        }
        s.world().set(block.getX(), block.getY(), block.getZ(), m, props);
        BlockPlaceEvent ev = new BlockPlaceEvent(block, against, p);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            s.world().set(block.getX(), block.getY(), block.getZ(), before.type(), before.props());
            say("place by " + p.getName() + " cancelled");
            return;
        }
        if (hand.getType() == m && p.getGameMode() != GameMode.CREATIVE) {
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), SInventory.withAmount(hand, hand.getAmount() - 1));
        }
    }

    private void breakBlock(String[] a) {
        SPlayer p = player(a, 1);
        Block block = blockArg(p, a, 2);
        if (a.length > 5) {
            // the line may name what the block is expected to be; a mismatch is shown, the break still happens
            Material expected = material(a[5]);
            if (block.getType() != expected) {
                say("break: block at " + block.getX() + " " + block.getY() + " " + block.getZ() + " is " + block.getType());
            }
        }
        BlockBreakEvent ev = new BlockBreakEvent(block, p);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) {
            say("break by " + p.getName() + " cancelled");
            return;
        }
        // The block just turns to air: nothing drops and the held tool takes no wear, unlike a
        // survival break on a server.
        block.setType(Material.AIR);
    }

    private void setblock(String[] a) {
        Block b = blockArg(null, a, 1);
        String spec = arg(a, 4, "material");
        s.world().set(b.getX(), b.getY(), b.getZ(), material(spec), props(spec));
    }

    private void click(String[] a) {
        SPlayer p = player(a, 1);
        SInventoryView view = p.view();
        int raw = integer(arg(a, 2, "slot"));
        String how = a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "left";
        ClickType click = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            case "drop" -> constant(ClickType.class, "DROP", ClickType.LEFT);
            default -> throw new Bad("click: expected left|right|shift_left|shift_right|drop, got " + how);
        };
        Object[] loc = view.locate(raw);
        if (loc == null) {
            throw new Bad("click: slot " + raw + " is outside the open window");
        }
        SInventory inv = (SInventory) loc[0];
        int slot = (Integer) loc[1];
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = view.getCursor();
        InventoryAction action;
        if (how.equals("drop")) {
            action = current == null ? InventoryAction.NOTHING : constant(InventoryAction.class, "DROP_ONE_SLOT", InventoryAction.NOTHING);
        } else if (how.startsWith("shift")) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current != null && cursor == null) {
            action = how.equals("right") ? constant(InventoryAction.class, "PICKUP_HALF", InventoryAction.PICKUP_ALL)
                    : InventoryAction.PICKUP_ALL;
        } else if (current == null && cursor != null) {
            action = how.equals("right") ? constant(InventoryAction.class, "PLACE_ONE", InventoryAction.PLACE_ALL)
                    : InventoryAction.PLACE_ALL;
        } else if (current != null) {
            action = constant(InventoryAction.class, "SWAP_WITH_CURSOR", InventoryAction.NOTHING);
        } else {
            action = InventoryAction.NOTHING;
        }
        InventoryClickEvent ev = new InventoryClickEvent(view, raw, click, action);
        ev.setCursor(cursor);
        s.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || p.view() != view) {
            return; // cancelled, or the handler opened/closed a window
        }
        if (how.equals("drop")) {
            if (current != null) {
                inv.setItem(slot, SInventory.withAmount(current, current.getAmount() - 1));
                s.dropItem(p, SInventory.withAmount(current, 1));
            }
        } else if (how.startsWith("shift")) {
            if (current != null) {
                int left = inv == view.top() ? p.inv().addItem(current) : view.top().add(current, 0, view.top().getSize());
                inv.setItem(slot, SInventory.withAmount(current, left));
            }
        } else if (current != null && cursor == null) {
            int take = how.equals("right") ? (current.getAmount() + 1) / 2 : current.getAmount();
            view.setCursor(SInventory.withAmount(current, take));
            inv.setItem(slot, SInventory.withAmount(current, current.getAmount() - take));
        } else if (current == null && cursor != null) {
            int put = how.equals("right") ? 1 : cursor.getAmount();
            inv.setItem(slot, SInventory.withAmount(cursor, put));
            view.setCursor(SInventory.withAmount(cursor, cursor.getAmount() - put));
        } else if (current != null) {
            // A cursor stack on a slot of the same material is swapped here, unlike a server,
            // where a left click merges the two stacks up to the stack size and a right click adds
            // one item.
            inv.setItem(slot, cursor);
            view.setCursor(current);
        }
    }

    private void packet(String[] a) {
        SPlayer p = player(a, 1);
        String type = arg(a, 2, "PACKET_TYPE");
        Map<String, String> fields = new HashMap<>();
        for (int i = 3; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq <= 0) {
                throw new Bad("packet: expected key=value, got " + a[i]);
            }
            fields.put(a[i].substring(0, eq), a[i].substring(eq + 1));
        }
        if (!s.packetEventsLoaded()) {
            say("packet " + type + " from " + p.getName() + " ignored: PacketEvents is not loaded (use --with=PacketEvents)");
            return;
        }
        boolean passed;
        try {
            passed = com.github.retrooper.packetevents.StandInBridge.receive(p, type, fields);
        } catch (IllegalArgumentException e) {
            throw new Bad("packet: " + e.getMessage()); // an unknown type; the listeners' own failures are caught where they run
        }
        if (!passed) {
            say("packet " + type + " from " + p.getName() + " cancelled");
        }
    }

    private void spawn(String[] a) {
        String typeName = arg(a, 1, "type").toUpperCase(Locale.ROOT);
        EntityType type = constant(EntityType.class, typeName, null);
        if (type == null) {
            throw new Bad("unknown entity type: " + a[1]);
        }
        Location l = new Location(s.world(), coord(arg(a, 2, "x"), 0), coord(arg(a, 3, "y"), 0), coord(arg(a, 4, "z"), 0));
        Entity e;
        try {
            e = s.world().spawnEntity(l, type);
        } catch (IllegalArgumentException ex) {
            throw new Bad(ex.getMessage());
        }
        String name = a.length > 5 ? String.join(" ", Arrays.copyOfRange(a, 5, a.length)) : null;
        if (name != null) {
            e.setCustomName(name);
        }
        if (!e.isValid()) {
            say("spawn of " + type + " cancelled");
            return;
        }
        say("spawned " + type + " #" + e.getEntityId() + (name != null ? " \"" + name + "\"" : "") + " at " + at(l));
    }

    private void effect(String[] a) {
        SPlayer p = player(a, 1);
        String t = arg(a, 2, "TYPE");
        if (t.equalsIgnoreCase("clear")) {
            p.effects.clear();
            return;
        }
        PotionEffectType type = PotionEffectType.getByName(t);
        if (type == null) {
            throw new Bad("unknown effect: " + t);
        }
        int ticks = integer(arg(a, 3, "ticks"));
        int amp = a.length > 4 ? integer(a[4]) : 0;
        p.addEffect(new PotionEffect(type, ticks, amp));
    }
}
