/* Stand-in for the Paper server API: anything with a position in the world that is not a block. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private Location location;
    private boolean valid = true;
    private boolean visibleByDefault = true;
    private boolean persistent = true;

    public Entity(Location location) {
        this(location, UUID.randomUUID());
    }

    protected Entity(Location location, UUID uniqueId) {
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public void remove() {
        valid = false;
    }

    /** False once removed. */
    public boolean isValid() {
        return valid;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    /** Kept for the API; nothing is saved across restarts here. */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
