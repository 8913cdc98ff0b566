/* Stand-in for the Paper server API: an item stack lying on the ground. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack = new ItemStack(Material.AIR);

    public Item(Location location) {
        super(location);
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
