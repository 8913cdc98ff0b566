/* Stand-in for the Paper server API: a player's 36 storage slots (slot 0 is the main hand) plus the off hand. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 36;
    private static final int MAX_STACK = 64;

    public PlayerInventory(Player player) {
        super(player, STORAGE + 1, "Inventory");
    }

    /** Never null: AIR when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(slot == EquipmentSlot.HAND ? 0 : OFF_HAND);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), STORAGE);
    }

    public void setStorageContents(ItemStack[] items) {
        for (int slot = 0; slot < STORAGE; slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    /**
     * Puts the items into storage, topping up stacks of the same plain type (up to 64) before empty slots.
     * Returns what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int slot = 0; slot < STORAGE && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(items[i]) && present.getAmount() < MAX_STACK) {
                    int moved = Math.min(remaining, MAX_STACK - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < STORAGE && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = items[i].clone();
                    placed.setAmount(Math.min(remaining, MAX_STACK));
                    setItem(slot, placed);
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
