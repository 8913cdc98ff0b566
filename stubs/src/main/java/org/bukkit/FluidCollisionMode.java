/* Stand-in for the Paper server API: how a ray trace treats water and lava. */
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
