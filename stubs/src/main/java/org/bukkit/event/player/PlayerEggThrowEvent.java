/* Stand-in for the Paper server API: event for a thrown egg landing. */
package org.bukkit.event.player;

import org.bukkit.entity.Egg;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerEggThrowEvent extends Event {
    private final Player player;
    private final Egg egg;
    private boolean hatching = true;

    public PlayerEggThrowEvent(Player player, Egg egg) {
        this.player = player;
        this.egg = egg;
    }

    public Player getPlayer() {
        return player;
    }

    public Egg getEgg() {
        return egg;
    }

    public void setHatching(boolean hatching) {
        this.hatching = hatching;
    }
}
