// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMultiBlockChange): only the members the plug-in calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Several blocks changed. Fields: blocks, from the host a semicolon list of x,y,z:block entries
 * (block = global id or name), e.g. blocks=1,64,2:stone;1,65,2:air.
 */
public class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {

    /** One changed block: world coordinates and global state id. */
    public static class EncodedBlock {
        private final int blockId;
        private final int x;
        private final int y;
        private final int z;

        private EncodedBlock(int blockId, int x, int y, int z) {
            this.blockId = blockId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getBlockId() {
            return blockId;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        @Override
        public String toString() {
            return x + "," + y + "," + z + ":" + blockId;
        }
    }

    public WrapperPlayServerMultiBlockChange(PacketSendEvent event) {
        super(event);
    }

    /**
     * PacketEvents decodes the blocks from the packet. This stub instead returns an array already
     * stored, or parses the host's text once and caches the result, so repeated calls return the
     * same array.
     */
    public EncodedBlock[] getBlocks() {
        Object v = readRaw("blocks");
        if (v instanceof EncodedBlock[]) {
            return (EncodedBlock[]) v;
        }
        String text = v == null ? "" : v.toString().trim();
        String[] entries = text.isEmpty() ? new String[0] : text.split(";");
        EncodedBlock[] blocks = new EncodedBlock[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            int colon = entry.indexOf(':');
            if (colon < 0) throw new IllegalArgumentException("block entry is not x,y,z:block: " + entry);
            String[] xyz = entry.substring(0, colon).split(",");
            if (xyz.length != 3) throw new IllegalArgumentException("block entry is not x,y,z:block: " + entry);
            blocks[i] = new EncodedBlock(BlockIds.idOf(entry.substring(colon + 1)),
                    Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim()));
        }
        write("blocks", blocks);
        return blocks;
    }
}
