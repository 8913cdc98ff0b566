/* Stand-in for the Paper server API: particle kinds. */
package org.bukkit;

public enum Particle {
    END_ROD, CLOUD, FLAME
}
