/* Stand-in for the Paper server API: a thrown egg. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Egg extends Entity {
    public Egg(Location location) {
        super(location);
    }
}
