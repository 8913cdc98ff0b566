/* Stand-in for the Paper server API: event for a thrown egg landing. */
package org.bukkit.event.player;

import org.bukkit.entity.Egg;
import org.bukkit.entity.Player;

public class PlayerEggThrowEvent extends PlayerEvent {
    private final Egg egg;
    private boolean hatching = true;

    public PlayerEggThrowEvent(Player player, Egg egg) {
        super(player);
        this.egg = egg;
    }

    public Egg getEgg() {
        return egg;
    }

    public void setHatching(boolean hatching) {
        this.hatching = hatching;
    }
}
