/* Stand-in for the Paper server API: the skin of a profile. */
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;

    /** Null when no skin is set. */
    public URL getSkin() {
        return skin;
    }

    public void setSkin(URL skin) {
        this.skin = skin;
    }
}
