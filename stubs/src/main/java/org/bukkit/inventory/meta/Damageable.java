/* Stand-in for the Paper server API: meta of an item that wears down (tools). */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
