/* Stand-in for the Paper server API: an entity that lives (mobs, players). */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(Location location) {
        super(location);
    }

    protected LivingEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }
}
