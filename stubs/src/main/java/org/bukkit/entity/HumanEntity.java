/* Stand-in for the Paper server API: a human-shaped living entity (players). */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    protected HumanEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }
}
