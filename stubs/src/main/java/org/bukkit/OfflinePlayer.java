/* Stand-in for the Paper server API: a player known by UUID, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server has never seen this player. */
    String getName();

    UUID getUniqueId();

    /** Epoch milliseconds of the last time on the server, 0 if never seen. */
    long getLastPlayed();
}
