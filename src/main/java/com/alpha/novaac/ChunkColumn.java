/*
 * Holds block ids for one chunk column in 64 sections of 4096 ints, each allocated on its first
 * write; reads of a missing or out-of-range section give 0.
 */
package com.alpha.novaac;

/**
 * Represents a column of 16x16x16 sections.
 * The section index is (y >> 4) + 32, covering sections -32 to 31.
 */
public final class ChunkColumn {
    private final int[][] sections = new int[64][];
    
    private static final int BLOCKS_PER_SECTION = 4096;
    private static final int SECTION_OFFSET = 32;

    private volatile long timestamp;

    public final synchronized void setBlockId(int x, int y, int z, int id) {
        int sectionIndex = (y >> 4) + SECTION_OFFSET;
        // Heights outside -512..511 fall outside the 64 sections, and the write is dropped without
        // error.
        if (sectionIndex < 0 || sectionIndex >= sections.length) return;

        int[] section = sections[sectionIndex];
        if (section == null) {
            section = new int[BLOCKS_PER_SECTION];
            sections[sectionIndex] = section;
        }
        
        int localX = x & 15;
        int localY = y & 15;
        int localZ = z & 15;
        
        // Bits 8-11 hold local x, bits 4-7 local z and bits 0-3 local y: x=3, y=70, z=5 gives
        // section 4 + 32 = 36 and index 768 + 80 + 6 = 854.
        int index = (localX << 8) | (localZ << 4) | localY;
        section[index] = id;
    }

    public final synchronized int getBlockId(int x, int y, int z) {
        int sectionIndex = (y >> 4) + SECTION_OFFSET;
        if (sectionIndex < 0 || sectionIndex >= sections.length) return 0; // Air/Void

        int[] section = sections[sectionIndex];
        if (section == null) return 0;

        int localX = x & 15;
        int localY = y & 15;
        int localZ = z & 15;

        int index = (localX << 8) | (localZ << 4) | localY;
        return section[index];
    }

    /**
     * Returns the live array without taking the lock, so callers share the same sections that the
     * synchronized methods guard.
     */
    public final int[][] getSections() {
        return sections;
    }

    public final synchronized void clearSections() {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = null;
        }
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
