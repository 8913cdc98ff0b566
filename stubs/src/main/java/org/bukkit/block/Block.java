/* Stand-in for the Paper server API: a view of one block position in a world. */
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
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

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    /** The full cube for any non-air block, an empty box at the corner for air. */
    public BoundingBox getBoundingBox() {
        int size = getType().isAir() ? 0 : 1;
        return new BoundingBox(x, y, z, x + size, y + size, z + size);
    }

    /** A snapshot; container blocks give a Container holding the block's inventory. */
    public BlockState getState() {
        return switch (getType()) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, FURNACE, DISPENSER, DROPPER -> new Container(this);
            default -> new BlockState(this);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block other && Objects.equals(world, other.world) && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
