// Stand-in server (host side): per-material collision boxes (relative to the block) and a ray/box test.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Collision shapes of the stand-in world, in block-local coordinates (0..1, fences up to 1.5). */
final class Shapes {
    private Shapes() {
    }

    /** A box as {minX, minY, minZ, maxX, maxY, maxZ}. */
    static double[] box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new double[] {x1, y1, z1, x2, y2, z2};
    }

    static boolean isLiquid(Material m) {
        String n = m.name();
        return n.equals("WATER") || n.equals("LAVA") || n.equals("BUBBLE_COLUMN");
    }

    /** The collision boxes of a block of this material with these block-state properties. */
    static List<double[]> collision(Material m, Map<String, String> props) {
        List<double[]> out = new ArrayList<>();
        String n = m.name();
        if (m.isAir() || isLiquid(m)) {
            return out;
        }
        if (n.endsWith("_SLAB")) {
            String type = props.getOrDefault("type", "bottom");
            if (type.equals("top")) {
                out.add(box(0, 0.5, 0, 1, 1, 1));
            } else if (type.equals("double")) {
                out.add(box(0, 0, 0, 1, 1, 1));
            } else {
                out.add(box(0, 0, 0, 1, 0.5, 1));
            }
            return out;
        }
        if (n.endsWith("_STAIRS")) {
            boolean top = "top".equals(props.get("half"));
            out.add(top ? box(0, 0.5, 0, 1, 1, 1) : box(0, 0, 0, 1, 0.5, 1));
            String facing = props.getOrDefault("facing", "north");
            double y1 = top ? 0 : 0.5;
            double y2 = top ? 0.5 : 1;
            switch (facing) {
                case "south" -> out.add(box(0, y1, 0.5, 1, y2, 1));
                case "east" -> out.add(box(0.5, y1, 0, 1, y2, 1));
                case "west" -> out.add(box(0, y1, 0, 0.5, y2, 1));
                default -> out.add(box(0, y1, 0, 1, y2, 0.5));
            }
            return out;
        }
        if (n.endsWith("_FENCE") || n.endsWith("_FENCE_GATE") && !"true".equals(props.get("open"))) {
            out.add(box(0.375, 0, 0.375, 0.625, 1.5, 0.625));
            return out;
        }
        if (n.endsWith("_WALL") && !n.endsWith("_SIGN")) {
            out.add(box(0.25, 0, 0.25, 0.75, 1.5, 0.75));
            return out;
        }
        if (n.endsWith("_PANE") || n.equals("IRON_BARS")) {
            out.add(box(0.4375, 0, 0.4375, 0.5625, 1, 0.5625));
            return out;
        }
        if (n.endsWith("_CARPET")) {
            out.add(box(0, 0, 0, 1, 0.0625, 1));
            return out;
        }
        if (n.endsWith("_BED")) {
            out.add(box(0, 0, 0, 1, 0.5625, 1));
            return out;
        }
        if (n.endsWith("_TRAPDOOR")) {
            if (!"true".equals(props.get("open"))) {
                out.add("top".equals(props.get("half")) ? box(0, 0.8125, 0, 1, 1, 1) : box(0, 0, 0, 1, 0.1875, 1));
            }
            return out;
        }
        if (n.endsWith("_DOOR")) {
            if (!"true".equals(props.get("open"))) {
                out.add(box(0, 0, 0.8125, 1, 1, 1));
            }
            return out;
        }
        switch (n) {
            case "CHEST", "TRAPPED_CHEST", "ENDER_CHEST" -> out.add(box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
            case "SOUL_SAND", "MUD" -> out.add(box(0, 0, 0, 1, 0.875, 1));
            case "HONEY_BLOCK" -> out.add(box(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375));
            case "FARMLAND", "DIRT_PATH" -> out.add(box(0, 0, 0, 1, 0.9375, 1));
            case "CACTUS" -> out.add(box(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375));
            case "CAKE" -> out.add(box(0.0625, 0, 0.0625, 0.9375, 0.5, 0.9375));
            case "END_PORTAL_FRAME" -> out.add(box(0, 0, 0, 1, 0.8125, 1));
            case "ENCHANTING_TABLE" -> out.add(box(0, 0, 0, 1, 0.75, 1));
            case "LILY_PAD" -> out.add(box(0.0625, 0, 0.0625, 0.9375, 0.09375, 0.9375));
            case "LADDER" -> out.add(box(0, 0, 0.8125, 1, 1, 1));
            case "SNOW" -> {
                int layers = parseInt(props.get("layers"), 1);
                if (layers > 1) {
                    out.add(box(0, 0, 0, 1, (layers - 1) * 0.125, 1));
                }
            }
            case "ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL" -> out.add(box(0.125, 0, 0, 0.875, 1, 1));
            case "HOPPER" -> out.add(box(0, 0.625, 0, 1, 1, 1));
            case "SCAFFOLDING", "COBWEB", "POWDER_SNOW", "SWEET_BERRY_BUSH" -> {
                // no collision box
            }
            default -> {
                if (m.isSolid()) {
                    out.add(box(0, 0, 0, 1, 1, 1));
                }
            }
        }
        return out;
    }

    /** The outline box (what Block.getBoundingBox covers) in block-local coordinates; null for air/liquids. */
    static double[] outline(Material m, Map<String, String> props) {
        if (m.isAir() || isLiquid(m)) {
            return null;
        }
        List<double[]> c = collision(m, props);
        if (c.isEmpty()) {
            return box(0, 0, 0, 1, 1, 1);
        }
        double[] u = c.get(0).clone();
        for (double[] b : c) {
            for (int i = 0; i < 3; i++) {
                u[i] = Math.min(u[i], b[i]);
                u[i + 3] = Math.max(u[i + 3], Math.min(1, b[i + 3]));
            }
        }
        return u;
    }

    static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Slab test of a ray against an axis-aligned box in world coordinates. Returns {t, axis, sign} of the
     * entry point (axis 0..2, sign of the face normal), or null when the ray misses within maxT.
     */
    static double[] intersect(double[] o, double[] d, double[] b, double maxT) {
        double tmin = 0;
        double tmax = maxT;
        int axis = -1;
        double sign = 0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < b[i] || o[i] > b[i + 3]) {
                    return null;
                }
                continue;
            }
            double t1 = (b[i] - o[i]) / d[i];
            double t2 = (b[i + 3] - o[i]) / d[i];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > tmin) {
                tmin = near;
                axis = i;
                sign = d[i] > 0 ? -1 : 1;
            }
            tmax = Math.min(tmax, far);
            if (tmin > tmax) {
                return null;
            }
        }
        return new double[] {tmin, axis, sign};
    }
}
