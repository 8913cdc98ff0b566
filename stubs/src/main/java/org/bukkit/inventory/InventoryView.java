/* Stand-in for the Paper server API: an open menu (top inventory) above the player's own inventory. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    /** The top inventory's title without § colour codes. */
    public Component title() {
        return Component.text(top.title == null ? "" : top.title.replaceAll("§.", ""));
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Player getPlayer() {
        return player;
    }
}
