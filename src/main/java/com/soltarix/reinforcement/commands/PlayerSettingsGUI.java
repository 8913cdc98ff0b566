/*
 * Builds and runs a 36-slot chest menu where a player turns personal hologram and /rv settings on
 * or off. open reads the player's saved settings through the SQL bridge and draws one item per
 * setting. handleInventoryClick finds the menu by its title, flips the setting under the clicked
 * slot and saves it. It then updates holograms and /rv and redraws the menu by calling open again.
 * Both the click and drag handlers cancel every interaction in the menu so items cannot be taken
 * out, and the slot numbers in open and in the click switch must stay in step.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.Hologram;
import com.soltarix.reinforcement.utils.GroupManager;
import com.soltarix.reinforcement.utils.PlayerSettings;
import com.soltarix.reinforcement.utils.SQLBridge;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerSettingsGUI {

    /**
     * The menu is identified by this title: isSettingsMenu compares view titles against it, so
     * changing it renames the menu and changes how it is detected.
     */
    private static final String TITLE = "Reinforcement Settings";

    private PlayerSettingsGUI() {
    }

    public static void open(Player player) {
        SQLBridge sqlBridge = plugin().getSqlBridge();
        PlayerSettings settings = sqlBridge.getPlayerSettings(player.getUniqueId());
        // No holder is attached, so the title string is the only thing the click handlers use to
        // recognise this inventory.
        Inventory inventory = Bukkit.createInventory(null, 36, TITLE);
        ItemStack filler = GroupGUI.createItem(Material.GRAY_STAINED_GLASS_PANE, "§8 ");
        // Fills the top row (0-8) and bottom row (27-35) with blank panes; the next loop fills the
        // gaps in the middle rows and leaves the header and toggle slots free for the items set
        // below.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, filler);
            inventory.setItem(i + 27, filler);
        }
        for (int i : new int[]{9, 11, 13, 15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 28, 30, 32, 33, 34, 35}) {
            inventory.setItem(i, filler);
        }
        inventory.setItem(4, GroupGUI.createItem(Material.ITEM_FRAME, "§bHologram display",
                "§7Choose what appears above reinforced blocks."));
        inventory.setItem(22, GroupGUI.createItem(Material.COMPASS, "§bProximity view",
                "§7Choose which nearby reinforcements /rv shows."));
        inventory.setItem(10, GroupGUI.createItem(settings.showGroup() ? Material.NAME_TAG : Material.PAPER,
                toggleName("Reinforcement group", settings.showGroup()),
                "§7Show the group or owner above the hologram."));
        inventory.setItem(12, GroupGUI.createItem(settings.showPercentage() ? Material.LIME_DYE : Material.GRAY_DYE,
                toggleName("Percentage HP", settings.showPercentage()),
                "§7Add the percentage of HP remaining."));
        inventory.setItem(14, GroupGUI.createItem(settings.showMaximumHp() ? Material.IRON_INGOT : Material.GRAY_DYE,
                toggleName("Maximum HP", settings.showMaximumHp()),
                "§7Add the maximum HP value."));
        inventory.setItem(16, GroupGUI.createItem(settings.showReinforcementMaterial()
                        ? Material.IRON_INGOT : Material.BARRIER,
                toggleName("Reinforcement material", settings.showReinforcementMaterial()),
                "§7Show the reinforcement material beside", "§7the hologram text."));
        inventory.setItem(29, GroupGUI.createItem(settings.filterByHeldTier() ? Material.EMERALD : Material.GRAY_DYE,
                toggleName("Only held material tier", settings.filterByHeldTier()),
                "§7When /rv is on, only show blocks reinforced",
                "§7with the tier currently in your main hand."));
        // A filter id of 0 means no group filter; any other id is turned into a readable label.
        String filterName = settings.groupFilterId() == 0L ? "None" : groupFilterLabel(settings.groupFilterId());
        inventory.setItem(31, GroupGUI.createItem(Material.BOOK,
                "§eNearby group filter: §f" + filterName,
                "§7Set with §e/rv showgroup <name | id>", "§7Clear with §e/rv showgroup off"));
        player.openInventory(inventory);
    }

    /**
     * Returns false only when the open view is not this menu, so callers can pass the event on to
     * other menus; any click in this menu is consumed and returns true, even when nothing changes.
     */
    public static boolean handleInventoryClick(InventoryClickEvent event) {
        if (!isSettingsMenu(PlainTextComponentSerializer.plainText().serialize(event.getView().title()))) {
            return false;
        }
        // Cancelled before any other check so that clicks in the player's own inventory below,
        // including shift-clicks, cannot move items into or out of the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getClickedInventory() != event.getView().getTopInventory()) {
            return true;
        }

        SQLBridge sqlBridge = plugin().getSqlBridge();
        PlayerSettings settings = sqlBridge.getPlayerSettings(player.getUniqueId());
        PlayerSettings updated;
        // These slots must match the toggle items placed by open; the headers, filler panes and
        // group-filter book fall through to default and change nothing.
        switch (event.getSlot()) {
            case 10 -> updated = settings.withShowGroup(!settings.showGroup());
            case 12 -> updated = settings.withShowPercentage(!settings.showPercentage());
            case 14 -> updated = settings.withShowMaximumHp(!settings.showMaximumHp());
            case 16 -> updated = settings.withShowReinforcementMaterial(!settings.showReinforcementMaterial());
            case 29 -> updated = settings.withFilterByHeldTier(!settings.filterByHeldTier());
            default -> {
                return true;
            }
        }
        // If saving fails, nothing else is applied and the menu is not redrawn.
        if (!sqlBridge.savePlayerSettings(player.getUniqueId(), updated)) {
            player.sendMessage("§cCould not save your reinforcement settings. Check the server log.");
            return true;
        }
        player.sendMessage("§aReinforcement settings updated.");
        // Existing material displays are updated only when that one toggle actually flipped.
        if (settings.showReinforcementMaterial() != updated.showReinforcementMaterial()) {
            Hologram.updateMaterialVisibility(player, updated.showReinforcementMaterial());
        }
        // Players with /rv active get their view rebuilt so the new filters take effect at once.
        if (RvCommand.getToggledPlayers().contains(player.getUniqueId())) {
            Events.refreshRvForPlayer(player);
        }
        // Reopens the menu on the next tick, outside the click, so the items are redrawn from the
        // settings just saved.
        Bukkit.getScheduler().runTask(plugin(), () -> open(player));
        return true;
    }

    public static void handleInventoryDrag(InventoryDragEvent event) {
        if (isSettingsMenu(PlainTextComponentSerializer.plainText().serialize(event.getView().title()))) {
            event.setCancelled(true);
        }
    }

    public static boolean isSettingsMenu(String title) {
        return TITLE.equals(title);
    }

    /**
     * For example, ("Maximum HP", true) gives "§aMaximum HP: On" and false gives "§7Maximum HP:
     * Off".
     */
    private static String toggleName(String label, boolean enabled) {
        return (enabled ? "§a" : "§7") + label + ": " + (enabled ? "On" : "Off");
    }

    /**
     * Falls back to the bare id, such as "Group #42", when no group with that id is found.
     */
    private static String groupFilterLabel(long groupId) {
        Group group = GroupManager.getGroupById(groupId);
        return group == null ? "Group #" + groupId : group.getName() + " (#" + groupId + ")";
    }

    private static ReinforcementPlugin plugin() {
        return JavaPlugin.getPlugin(ReinforcementPlugin.class);
    }
}
