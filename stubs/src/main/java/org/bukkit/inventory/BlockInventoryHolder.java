/* Stand-in for the Paper server API: an inventory owner that is a block. */
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
