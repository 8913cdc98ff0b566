/* Stand-in for the Paper server API: named groups of materials. */
package org.bukkit;

import java.util.Set;

public final class Tag<T> {
    public static final Tag<Material> FLOWERS = new Tag<>(Set.of(Material.POPPY, Material.DANDELION));
    public static final Tag<Material> CROPS = new Tag<>(Set.of(Material.WHEAT, Material.CARROTS, Material.POTATOES));

    private final Set<T> members;

    private Tag(Set<T> members) {
        this.members = members;
    }

    public boolean isTagged(T item) {
        return members.contains(item);
    }
}
