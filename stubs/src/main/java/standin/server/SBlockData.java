// Stand-in server (host side): block data of a cell - plain, Levelled (liquids), Slab and Stairs.
package standin.server;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

class SBlockData implements BlockData {
    final Material type;
    final Map<String, String> props;

    SBlockData(Material type, Map<String, String> props) {
        this.type = type;
        this.props = props;
    }

    static SBlockData of(SWorld.Cell c) {
        String n = c.type().name();
        if (n.endsWith("_SLAB")) {
            return new SSlab(c.type(), c.props());
        }
        if (n.endsWith("_STAIRS")) {
            return new SStairs(c.type(), c.props());
        }
        if (Shapes.isLiquid(c.type()) && !n.equals("BUBBLE_COLUMN")) {
            return new SLevelled(c.type(), c.props());
        }
        return new SBlockData(c.type(), c.props());
    }

    /**
     * Only slabs, stairs and liquids supply defaults here, so any other block prints just the
     * properties stored in its cell, whereas Bukkit prints every property of the block's state.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(type.name().toLowerCase(java.util.Locale.ROOT));
        Map<String, String> all = new TreeMap<>(defaults());
        all.putAll(props);
        if (!all.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : all.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            sb.append(']');
        }
        return sb.toString();
    }

    Map<String, String> defaults() {
        return Map.of();
    }

    @Override
    public SBlockData clone() {
        return of(new SWorld.Cell(type, props));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlockData d && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static final class SLevelled extends SBlockData implements Levelled {
        SLevelled(Material type, Map<String, String> props) {
            super(type, props);
        }

        @Override
        Map<String, String> defaults() {
            return Map.of("level", "0");
        }

        public int getLevel() {
            return Shapes.parseInt(props.get("level"), 0);
        }
    }

    static final class SSlab extends SBlockData implements Slab {
        SSlab(Material type, Map<String, String> props) {
            super(type, props);
        }

        @Override
        Map<String, String> defaults() {
            return Map.of("type", "bottom", "waterlogged", "false");
        }

        public Slab.Type getType() {
            return Slab.Type.valueOf(props.getOrDefault("type", "bottom").toUpperCase(java.util.Locale.ROOT));
        }
    }

    static final class SStairs extends SBlockData implements Stairs {
        SStairs(Material type, Map<String, String> props) {
            super(type, props);
        }

        @Override
        Map<String, String> defaults() {
            return Map.of("facing", "north", "half", "bottom", "shape", "straight", "waterlogged", "false");
        }
    }
}
