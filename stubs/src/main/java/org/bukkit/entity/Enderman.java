/* Stand-in for the Paper server API: the mob that picks up blocks. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Enderman extends LivingEntity {
    public Enderman(Location location) {
        super(location);
    }
}
