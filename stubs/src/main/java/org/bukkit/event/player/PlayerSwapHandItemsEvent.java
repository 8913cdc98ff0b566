/* Stand-in for the Paper server API: event for a player swapping main and off hand items. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerSwapHandItemsEvent extends Event {
    private final Player player;

    public PlayerSwapHandItemsEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
