/* Stand-in for the Paper server API: a world of blocks (sparse, air by default) and entities. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final Consumer<String> out;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, Inventory> inventories = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    /** Stand-in internal: the server creates its world; out receives the world's printed lines. */
    public World(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public synchronized Material getType(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    /** A changed type drops the block's container inventory. */
    public synchronized void setType(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        Material old = type.isAir() ? blocks.remove(pos) : blocks.put(pos, type);
        if (old != type) {
            inventories.remove(pos);
        }
    }

    /** Stand-in internal: writes the non-air blocks, one "x y z MATERIAL" a line, as a server saves its world. */
    public synchronized void save(java.nio.file.Path file) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        blocks.forEach((pos, type) -> lines.add(pos.x() + " " + pos.y() + " " + pos.z() + " " + type.name()));
        java.nio.file.Files.write(file, lines);
    }

    /** Stand-in internal: reads the blocks save wrote, if the file exists. */
    public synchronized void load(java.nio.file.Path file) throws java.io.IOException {
        if (!java.nio.file.Files.exists(file)) {
            return;
        }
        for (String line : java.nio.file.Files.readAllLines(file)) {
            String[] p = line.split(" ");
            blocks.put(new Pos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])), Material.valueOf(p[3]));
        }
    }

    /** Stand-in internal: the inventory kept for a container block; the first holder asking becomes its holder. */
    public synchronized Inventory getBlockInventory(Container holder) {
        Block block = holder.getBlock();
        Material type = block.getType();
        int size = switch (type) {
            case HOPPER -> 5;
            case FURNACE -> 3;
            case DISPENSER, DROPPER -> 9;
            default -> 27;
        };
        return inventories.computeIfAbsent(new Pos(block.getX(), block.getY(), block.getZ()),
                pos -> new Inventory(holder, size, type.name()));
    }

    /** Every chunk counts as loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    /**
     * Walks the voxels the ray passes through, in order (Amanatides-Woo), up to maxDistance from start, and
     * returns the first block that stops it: not air, not a fluid unless fluids collide, and not passable when
     * ignorePassable. Fluids are all treated as sources.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        double length = direction.length();
        if (length == 0 || maxDistance < 0) {
            return null;
        }
        double[] d = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        double[] s = {start.getX(), start.getY(), start.getZ()};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(s[a]);
            if (d[a] > 0) {
                step[a] = 1;
                tMax[a] = (cell[a] + 1 - s[a]) / d[a];
                tDelta[a] = 1 / d[a];
            } else if (d[a] < 0) {
                step[a] = -1;
                tMax[a] = (s[a] - cell[a]) / -d[a];
                tDelta[a] = -1 / d[a];
            } else {
                tMax[a] = Double.POSITIVE_INFINITY;
                tDelta[a] = Double.POSITIVE_INFINITY;
            }
        }
        double t = 0;
        while (t <= maxDistance) {
            Material type = getType(cell[0], cell[1], cell[2]);
            if (stopsRay(type, fluids, ignorePassable)) {
                return new RayTraceResult(getBlockAt(cell[0], cell[1], cell[2]));
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            tMax[a] += tDelta[a];
            cell[a] += step[a];
        }
        return null;
    }

    private static boolean stopsRay(Material type, FluidCollisionMode fluids, boolean ignorePassable) {
        if (type.isAir()) {
            return false;
        }
        if (type.isFluid()) {
            return fluids != FluidCollisionMode.NEVER;
        }
        return !ignorePassable || type.isSolid();
    }

    /** Creates an entity of the given class (it needs a public constructor taking a Location). */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            return addEntity(type.getConstructor(Location.class).newInstance(location.clone()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
    }

    /** Stand-in internal: adds an entity created elsewhere (players). */
    public synchronized <T extends Entity> T addEntity(T entity) {
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = spawn(location, Item.class);
        item.setItemStack(stack);
        out.accept("[" + name + "] dropped " + stack.getAmount() + " x " + stack.getType() + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return item;
    }

    /** Shown to every player in the world. */
    public void spawnParticle(Particle particle, Location location, int count) {
        for (Entity entity : getEntities()) {
            if (entity instanceof Player player) {
                player.spawnParticle(particle, location, count);
            }
        }
    }

    /** The entities that are still valid. */
    public synchronized List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }
}
