// Stand-in for the PacketEvents API: host hook (no such class in PacketEvents) that the stand-in server uses to drive it.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import org.bukkit.entity.Player;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * The host's side of PacketEvents. {@link #install()} sets the API (before it PacketEvents.getAPI()
 * is null, as when the PacketEvents plug-in is absent); the API starts loaded and initialised.
 * Every user reports ClientVersion V_1_21_4.
 *
 * <p>A packet is a set of named fields. The host gives them as strings (key=value); wrappers parse
 * them when read: numbers in decimal, booleans true/false (or 1/0), enum constants by name (any
 * case). A value that does not parse makes the wrapper's getter throw. Missing keys read as 0,
 * false or empty unless a default is named below. Byte payloads ({@code data}) are UTF-8 text in
 * which the two characters \0 stand for a NUL byte, or {@code hex:} + hex digits for raw bytes; on
 * the channels minecraft:brand and MC|Brand text is encoded as a protocol string (VarInt length,
 * then UTF-8), as a real client sends its brand.
 *
 * <p>Client packets ({@link #receive}, type named like the PacketType.Play.Client constant; prefix
 * {@code Configuration.} for the configuration phase) and the keys their wrappers read:
 * <pre>
 *   PLAYER_FLYING                 onGround horizontalCollision
 *   PLAYER_POSITION               x y z onGround horizontalCollision
 *   PLAYER_ROTATION               yaw pitch onGround horizontalCollision
 *   PLAYER_POSITION_AND_ROTATION  x y z yaw pitch onGround horizontalCollision
 *       (position/rotation "changed" follows from the type; keys a type does not carry read as 0)
 *   INTERACT_ENTITY               entityId action (INTERACT|ATTACK|INTERACT_AT, default ATTACK)
 *   PLAYER_DIGGING                action (START_DIGGING|CANCELLED_DIGGING|FINISHED_DIGGING|DROP_ITEM_STACK|
 *                                 DROP_ITEM|RELEASE_USE_ITEM, default START_DIGGING) x y z
 *   PLAYER_BLOCK_PLACEMENT        hand (MAIN_HAND|OFF_HAND, default MAIN_HAND) cursorX cursorY cursorZ
 *   USE_ITEM                      sequence
 *   CLICK_WINDOW                  windowId slot button clickType (PICKUP|QUICK_MOVE|SWAP|THROW, default PICKUP)
 *   CLIENT_STATUS                 action (PERFORM_RESPAWN|OPEN_INVENTORY_ACHIEVEMENT, default PERFORM_RESPAWN)
 *   PONG                          id
 *   WINDOW_CONFIRMATION           windowId
 *   CLIENT_SETTINGS               viewDistance (default 10)
 *   TAB_COMPLETE                  text
 *   SELECT_BUNDLE_ITEM            selectedItemIndex
 *   PLUGIN_MESSAGE                channel data
 *   Configuration.PLUGIN_MESSAGE  channel data   (the event's getPlayer() is null in this phase,
 *                                                 as before a Bukkit player exists; getUser() is set)
 *   ANIMATION, CLOSE_WINDOW, HELD_ITEM_CHANGE, CREATIVE_INVENTORY_ACTION: no key is read
 * </pre>
 *
 * <p>Server packets (type named like the PacketType.Play.Server constant) and keys:
 * <pre>
 *   ENTITY_TELEPORT                    entityId x y z yaw pitch onGround
 *   ENTITY_VELOCITY                    entityId x y z          (the velocity, blocks per tick)
 *   ENTITY_RELATIVE_MOVE               entityId deltaX deltaY deltaZ
 *   ENTITY_RELATIVE_MOVE_AND_ROTATION  entityId deltaX deltaY deltaZ yaw pitch
 *   ENTITY_ROTATION                    entityId yaw pitch
 *   SPAWN_ENTITY, SPAWN_LIVING_ENTITY  entityId x y z yaw pitch
 *   ENTITY_METADATA                    entityId metadata (index:TYPE:value,..., TYPE BYTE|FLOAT; e.g. 9:FLOAT:20.0)
 *   WINDOW_CONFIRMATION                windowId
 *   PLUGIN_MESSAGE                     channel data (e.g. channel=minecraft:register data=a:b\0minecraft:c)
 *   BLOCK_CHANGE                       x y z blockId (global id or block name)
 *   MULTI_BLOCK_CHANGE                 blocks (x,y,z:block;... e.g. 1,64,2:stone;1,65,2:air)
 *   CHUNK_DATA                         x z (chunk) minY (default -64) height (default 384)
 *                                      fill (from..to:block,... over absolute y, e.g. -64..63:stone)
 * </pre>
 * Block global ids: 0 is air, n > 0 is org.bukkit.Material constant n-1 (see WrappedBlockState).
 *
 * <p>What reaches the send sink (packets the plug-in sends with PlayerManager.sendPacket, after the
 * listeners ran and unless one cancelled it) is one line
 * {@code TYPE key=value ...} with the packet's fields in order, e.g. {@code PING id=4242} (no client
 * answers it; a run does with {@code packet <player> PONG id=4242}), {@code PLAYER_POSITION_AND_LOOK x=.. y=.. z=..
 * yaw=.. pitch=.. relativeFlags=0 teleportId=.. dismountVehicle=false}, {@code ENTITY_TELEPORT
 * entityId=.. x=.. ...}, {@code SPAWN_PLAYER}, {@code SPAWN_ENTITY}, {@code ENTITY_METADATA},
 * {@code ENTITY_HEAD_LOOK entityId=.. headYaw=..}, {@code DESTROY_ENTITIES entityIds=1,2},
 * {@code PLAYER_INFO_UPDATE actions=.. entries=..}, {@code PLAYER_INFO_REMOVE profileIds=..}.
 * Lists print comma-separated (blocks semicolon-separated), byte payloads as text with NUL as \0 and
 * other control bytes as \xNN.
 */
public final class StandInBridge {
    private static volatile BiConsumer<Player, String> sendSink;
    private static final Map<UUID, User> USERS = new ConcurrentHashMap<>();

    private StandInBridge() {
    }

    /** Sets the PacketEvents API (loaded and initialised). Calling it again keeps the installed one. */
    public static synchronized void install() {
        if (PacketEvents.getAPI() == null) {
            PacketEvents.setAPI(new Api());
        }
    }

    /** Removes the API again, as when the PacketEvents plug-in is absent (a new host in the same JVM). */
    public static synchronized void uninstall() {
        PacketEvents.setAPI(null);
        sendSink = null;
        USERS.clear();
    }

    /**
     * Hands a client packet to the registered listeners (lowest priority first).
     *
     * @return false when a listener cancelled it (the server must then ignore the packet)
     * @throws IllegalArgumentException for an unknown packet type
     */
    public static boolean receive(Player player, String packetType, Map<String, String> fields) {
        PacketTypeCommon type = clientType(packetType);
        User user = userOf(player);
        Object eventPlayer = type instanceof PacketType.Configuration.Client ? null : player;
        PacketReceiveEvent event = new PacketReceiveEvent(eventPlayer, user, type, copy(fields));
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api != null) {
            api.getEventManager().callEvent(event);
        }
        return !event.isCancelled();
    }

    /** Where sent packets go: the player and a one-line description of the packet. */
    public static void setSendSink(BiConsumer<Player, String> sink) {
        sendSink = sink;
    }

    private static boolean deliver(Object player, PacketTypeCommon type, Map<String, Object> fields) {
        Objects.requireNonNull(player, "player");
        User user = player instanceof Player ? userOf((Player) player) : null;
        PacketSendEvent event = new PacketSendEvent(player, user, type, fields);
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api != null) {
            api.getEventManager().callEvent(event);
        }
        if (event.isCancelled()) {
            return false;
        }
        BiConsumer<Player, String> sink = sendSink;
        if (sink != null && player instanceof Player) {
            sink.accept((Player) player, describe(type, fields));
        }
        return true;
    }

    private static User userOf(Player player) {
        if (player == null) {
            return null;
        }
        return USERS.computeIfAbsent(player.getUniqueId(), uuid -> new User(uuid, ClientVersion.V_1_21_4));
    }

    private static Map<String, Object> copy(Map<String, String> fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (fields != null) {
            map.putAll(fields);
        }
        return map;
    }

    private static PacketTypeCommon clientType(String name) {
        String n = name.trim();
        try {
            if (n.regionMatches(true, 0, "Configuration.", 0, 14)) {
                return PacketType.Configuration.Client.valueOf(n.substring(14).toUpperCase(Locale.ROOT));
            }
            if (n.regionMatches(true, 0, "Play.", 0, 5)) {
                n = n.substring(5);
            }
            return PacketType.Play.Client.valueOf(n.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown client packet type: " + name);
        }
    }

    private static String describe(PacketTypeCommon type, Map<String, Object> fields) {
        StringBuilder line = new StringBuilder(((Enum<?>) type).name());
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            line.append(' ').append(e.getKey()).append('=')
                    .append(format(e.getValue(), "blocks".equals(e.getKey()) ? ";" : ","));
        }
        return line.toString();
    }

    private static String format(Object value, String separator) {
        if (value == null) {
            return "null";
        }
        if (value instanceof byte[]) {
            return escape((byte[]) value);
        }
        if (value instanceof Optional) {
            return ((Optional<?>) value).map(v -> format(v, separator)).orElse("");
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            StringJoiner joiner = new StringJoiner(separator);
            for (int i = 0; i < Array.getLength(value); i++) {
                joiner.add(format(Array.get(value, i), separator));
            }
            return joiner.toString();
        }
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(separator);
            for (Object element : (Collection<?>) value) {
                joiner.add(format(element, separator));
            }
            return joiner.toString();
        }
        return value.toString();
    }

    private static String escape(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0) {
                out.append("\\0");
            } else if (c < 0x20 || c == 0x7F) {
                out.append(String.format("\\x%02X", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The installed API: one event manager, and a player manager that delivers through {@link #deliver}. */
    private static final class Api extends PacketEventsAPI<Object> {
        private final EventManager eventManager = new EventManager();
        private final PlayerManager playerManager = (player, wrapper) ->
                deliver(player, wrapper.standInType(), new LinkedHashMap<>(wrapper.standInFields()));
        private volatile boolean loaded = true;
        private volatile boolean initialized = true;

        @Override
        public EventManager getEventManager() {
            return eventManager;
        }

        @Override
        public PlayerManager getPlayerManager() {
            return playerManager;
        }

        @Override
        public void load() {
            loaded = true;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void init() {
            loaded = true;
            initialized = true;
        }

        @Override
        public boolean isInitialized() {
            return initialized;
        }

        /** Stops the API: every listener is dropped. */
        @Override
        public void terminate() {
            eventManager.unregisterAllListeners();
            initialized = false;
            loaded = false;
        }
    }
}
