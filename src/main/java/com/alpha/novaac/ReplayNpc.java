/*
 * spawn gives each NPC a fresh entity id and a UUID derived from its name, then sends the viewer a
 * player-info add, a spawn packet and metadata. It returns null if any of this throws. Afterwards
 * moveTo sends a teleport and a head-look packet for each frame, and despawn sends destroy and
 * info-remove packets. The spawned flag gates both methods, and every send is skipped once the
 * viewer is offline. Each instance serves one fixed viewer.
 */
package com.alpha.novaac;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Simple per-viewer replay NPC backed by PacketEvents. The NPC is never added
 * to the server world; the viewer just receives spawn/move/despawn packets.
 */
final class ReplayNpc implements ReplayActor {

    /**
     * Shared by all NPCs, so ids start at 2 000 000 001 and grow by one per NPC.
     */
    private static final AtomicInteger nextEntityId = new AtomicInteger(2_000_000_000);

    private final Player viewer;
    private final int entityId;
    private final UUID uuid;
    private final String npcName;
    /**
     * True only between a successful showToViewer and despawn; moveTo and despawn do nothing while
     * it is false.
     */
    private boolean spawned;

    private ReplayNpc(Player viewer, String replayName) {
        this.viewer = viewer;
        this.entityId = nextEntityId.incrementAndGet();
        // A name-based UUID built from both the replay name and the entity id, so two NPCs of the
        // same replay still get distinct UUIDs.
        this.uuid = UUID.nameUUIDFromBytes((
                "novaac-replay:" + replayName + ":" + entityId).getBytes(StandardCharsets.UTF_8));
        // The profile name is reduced to a valid player name.
        this.npcName = sanitizeName(replayName);
    }

    /**
     * Returns null instead of throwing when construction or any packet fails, so callers must
     * check for null.
     */
    static ReplayActor spawn(Player viewer, String replayName, Location location) {
        try {
            ReplayNpc npc = new ReplayNpc(viewer, replayName);
            if (npc.showToViewer(location)) {
                return npc;
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    private boolean showToViewer(Location location) {
        try {
            UserProfile profile = new UserProfile(uuid, npcName);

            // Listed with zero latency in survival mode, with no display name or chat session.
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info =
                    new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                            profile,
                            true,
                            0,
                            GameMode.SURVIVAL,
                            null,
                            null
                    );

            EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions =
                    EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY);

            // The info packet goes first so the client already knows the profile when the spawn
            // packet names its UUID.
            sendPacket(new WrapperPlayServerPlayerInfoUpdate(actions, List.of(info)));

            try {
                // If building or sending this packet throws, the generic entity spawn below is
                // used instead.
                sendPacket(new WrapperPlayServerSpawnPlayer(
                        entityId,
                        uuid,
                        new Vector3d(location.getX(), location.getY(), location.getZ()),
                        location.getYaw(),
                        location.getPitch(),
                        List.of()
                ));
            } catch (Throwable ignored) {
                // Fall back to spawning a generic player-type entity.
                sendPacket(new WrapperPlayServerSpawnEntity(
                        entityId,
                        Optional.of(uuid),
                        EntityTypes.PLAYER,
                        new Vector3d(location.getX(), location.getY(), location.getZ()),
                        location.getPitch(),
                        location.getYaw(),
                        location.getYaw(),
                        0,
                        Optional.empty()
                ));
            }

            // Enable all skin layers.
            List<EntityData<?>> metadata = List.of(
                    new EntityData<>(17, EntityDataTypes.BYTE, (byte) 0x7F)
            );
            // Sent after the spawn so it applies to an entity the client already has.
            sendPacket(new WrapperPlayServerEntityMetadata(entityId, metadata));
            // Set only after every packet was sent without error.
            spawned = true;
            return true;
        } catch (Throwable t) {
            // Any failure leaves the NPC unspawned, so spawn returns null.
            spawned = false;
            return false;
        }
    }

    @Override
    public boolean moveTo(Location location, boolean onGround) {
        if (!spawned || viewer == null || !viewer.isOnline()) {
            return false;
        }
        try {
            // Each frame sends the absolute position, so a dropped frame is corrected by the next
            // one.
            sendPacket(new WrapperPlayServerEntityTeleport(
                    entityId,
                    new Vector3d(location.getX(), location.getY(), location.getZ()),
                    location.getYaw(),
                    location.getPitch(),
                    onGround
            ));
            // A teleport does not turn the head, so head yaw follows in its own packet.
            sendPacket(new WrapperPlayServerEntityHeadLook(entityId, location.getYaw()));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void despawn() {
        // If the viewer is offline, nothing is sent and spawned stays true.
        if (!spawned || viewer == null || !viewer.isOnline()) {
            return;
        }
        try {
            sendPacket(new WrapperPlayServerDestroyEntities(entityId));
            sendPacket(new WrapperPlayServerPlayerInfoRemove(uuid));
        } catch (Throwable ignored) {
        } finally {
            // Cleared even if a packet fails, so despawn never sends twice.
            spawned = false;
        }
    }

    private void sendPacket(PacketWrapper<?> packet) {
        // Sends to an offline viewer are dropped without error.
        if (viewer == null || !viewer.isOnline()) {
            return;
        }

        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
    }

    /**
     * Keeps only ASCII letters, digits and underscores, and falls back to 'ReplayNPC', so 'my
     * replay #2' becomes 'myreplay2' and '###' becomes 'ReplayNPC'.
     */
    private static String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "ReplayNPC";
        String cleaned = name.replaceAll("[^A-Za-z0-9_]", "");
        if (cleaned.isEmpty()) cleaned = "ReplayNPC";
        // Cut to 16 characters, the player-name length limit.
        if (cleaned.length() > 16) {
            cleaned = cleaned.substring(0, 16);
        }
        return cleaned;
    }
}
