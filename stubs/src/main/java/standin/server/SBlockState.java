// Stand-in server (host side): a snapshot of one block's type and data.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

final class SBlockState implements BlockState {
    private final SBlock block;
    private final SWorld.Cell cell;

    SBlockState(SBlock block, SWorld.Cell cell) {
        this.block = block;
        this.cell = cell;
    }

    SWorld.Cell cell() {
        return cell;
    }

    public Material getType() {
        return cell.type();
    }

    public BlockData getBlockData() {
        return SBlockData.of(cell);
    }

    public Block getBlock() {
        return block;
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }
}
