/* Stand-in for the Paper server API: player game modes. */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
