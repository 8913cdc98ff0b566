/* Stand-in for the Paper server API: two chests joined, holding one large inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Its 54-slot inventory is its own, unlike Paper, where it combines both chests' inventories.
 */
public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right) {
        this.left = left;
        this.right = right;
        this.inventory = new Inventory(this, 54, "Large Chest");
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
