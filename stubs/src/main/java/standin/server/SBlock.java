// Stand-in server (host side): a block position of the flat world; reads and writes the world's block store.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

final class SBlock implements Block {
    private final SWorld world;
    private final int x;
    private final int y;
    private final int z;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    SWorld.Cell cell() {
        return world.cell(x, y, z);
    }

    public Material getType() {
        return cell().type();
    }

    public void setType(Material type) {
        world.set(x, y, z, type, Map.of());
    }

    public BlockData getBlockData() {
        return SBlockData.of(cell());
    }

    public BoundingBox getBoundingBox() {
        SWorld.Cell c = cell();
        double[] b = Shapes.outline(c.type(), c.props());
        // A block with no outline gives a zero-size box at this block's own corner here, whereas a
        // Bukkit server gives an empty box at the world origin.
        if (b == null) {
            return new BoundingBox(x, y, z, x, y, z);
        }
        return new BoundingBox(b[0] + x, b[1] + y, b[2] + z, b[3] + x, b[4] + y, b[5] + z);
    }

    public VoxelShape getCollisionShape() {
        SWorld.Cell c = cell();
        List<double[]> boxes = Shapes.collision(c.type(), c.props());
        return new VoxelShape() {
            @Override
            public Collection<BoundingBox> getBoundingBoxes() {
                List<BoundingBox> out = new ArrayList<>();
                for (double[] b : boxes) {
                    out.add(new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]));
                }
                return out;
            }
        };
    }

    public byte getLightLevel() {
        return world.lightAt(x, y, z);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return new SBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public World getWorld() {
        return world;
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

    public boolean isLiquid() {
        return Shapes.isLiquid(getType());
    }

    public boolean isPassable() {
        SWorld.Cell c = cell();
        return Shapes.collision(c.type(), c.props()).isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{" + getType() + " at " + x + "," + y + "," + z + "}";
    }
}
