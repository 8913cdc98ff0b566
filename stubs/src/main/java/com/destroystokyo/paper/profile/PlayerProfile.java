/* Stand-in for the Paper server API: the profile type a player hands out. */
package com.destroystokyo.paper.profile;

import java.util.UUID;

public class PlayerProfile extends org.bukkit.profile.PlayerProfile {
    public PlayerProfile(UUID uniqueId) {
        super(uniqueId);
    }
}
