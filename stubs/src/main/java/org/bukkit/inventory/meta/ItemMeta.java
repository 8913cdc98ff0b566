/* Stand-in for the Paper server API: an item's display name and lore. */
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String displayName);

    /** Null when the item has no lore. */
    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();
}
