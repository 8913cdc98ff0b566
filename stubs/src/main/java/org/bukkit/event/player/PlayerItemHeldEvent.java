/* Stand-in for the Paper server API: event for a player changing the held hotbar slot. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerItemHeldEvent extends Event {
    private final Player player;

    public PlayerItemHeldEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
