/* Stand-in for the Paper server API: a minecart carrying a hopper (5 slots). */
package org.bukkit.entity.minecart;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HopperMinecart extends Entity implements InventoryHolder {
    private final Inventory inventory = new Inventory(this, 5, "Minecart with Hopper");

    public HopperMinecart(Location location) {
        super(location);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
