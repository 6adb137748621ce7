package com.alpha.novaac;

import java.util.UUID;

/**
 * One cached chunk column: the viewing player (null for the world-wide store), the world and the
 * chunk coordinates.
 */
public record BlockDataKey(UUID player, UUID world, int chunkX, int chunkZ) {
}
