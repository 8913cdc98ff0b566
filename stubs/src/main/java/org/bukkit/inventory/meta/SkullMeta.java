/* Stand-in for the Paper server API: the meta of a player head (whose head, which skin). */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    /** Makes the profile's player the owning player (the skin itself is not kept). */
    void setOwnerProfile(PlayerProfile profile);
}
