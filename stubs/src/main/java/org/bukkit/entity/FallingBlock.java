/* Stand-in for the Paper server API: a block falling as an entity (sand, gravel...). */
package org.bukkit.entity;

import org.bukkit.Location;

public class FallingBlock extends Entity {
    public FallingBlock(Location location) {
        super(location);
    }
}
