/*
 * Small inventory helpers shared by the listeners and commands.
 */
package com.soltarix.reinforcement.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class Utils {

    private Utils() {
    }

    /**
     * Takes amount items from the main hand when it holds the given material; a stack of that size
     * or smaller empties the hand.
     */
    public static void removeFromHand(PlayerInventory inventory, Material material, int amount) {
        ItemStack hand = inventory.getItemInMainHand();
        if (hand == null || hand.getType() != material) return;

        int left = hand.getAmount() - amount;
        if (left > 0) {
            hand.setAmount(left);
            inventory.setItemInMainHand(hand);
        } else {
            inventory.setItemInMainHand(null);
        }
    }
}
