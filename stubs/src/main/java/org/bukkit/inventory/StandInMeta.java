/* Stand-in for the Paper server API: the item meta objects ItemStack hands out. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

class StandInMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** Skull meta for PLAYER_HEAD, damageable meta for tools, plain meta otherwise; null for AIR. */
    static ItemMeta forType(Material type) {
        if (type.isAir()) {
            return null;
        }
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        String name = type.name();
        // In Paper every item meta implements Damageable, but in this stub only tool-suffixed
        // names, shears and flint and steel get it, so casting the meta of a bow, trident or
        // armour piece to Damageable fails here.
        boolean tool = name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL")
                || name.endsWith("_SWORD") || name.endsWith("_HOE") || type == Material.SHEARS
                || type == Material.FLINT_AND_STEEL;
        return tool ? new Tool() : new StandInMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInMeta clone() {
        try {
            return (StandInMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Tool extends StandInMeta implements Damageable {
        private int damage;

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }
    }

    private static final class Skull extends StandInMeta implements SkullMeta {
        private OfflinePlayer owningPlayer;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owningPlayer;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owningPlayer = owner;
            return true;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.owningPlayer = profile == null ? null : Bukkit.getOfflinePlayer(profile.getUniqueId());
        }
    }
}
