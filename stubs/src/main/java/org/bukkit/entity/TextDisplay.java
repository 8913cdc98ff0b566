/* Stand-in for the Paper server API: floating text in the world. */
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Entity {
    private String text = "";

    public TextDisplay(Location location) {
        super(location);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
