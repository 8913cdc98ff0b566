/* Stand-in for the Paper server API: the state of a block that holds an inventory (chest, hopper...). */
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public class Container extends BlockState implements BlockInventoryHolder {
    public Container(Block block) {
        super(block);
    }

    /** The same inventory for the block every time, until the block changes type. */
    @Override
    public Inventory getInventory() {
        return getBlock().getWorld().getBlockInventory(this);
    }
}
