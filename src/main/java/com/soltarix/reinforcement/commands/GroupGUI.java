/*
 * Builds the chest menus players use to browse and manage reinforcement groups: their group list,
 * a per-group dashboard, a member list, a per-member role editor and a role-by-permission grid.
 * Each open method creates a new Inventory whose title names the group or player, fills fixed
 * slots with items from createItem or with player heads, and opens it for the player. No state is
 * kept between calls, and no clicks are handled here, so the items carry only names and lore.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class GroupGUI {
    /**
     * Row order of the permission grid. Index 0 is drawn on inventory row 1, so EVERYONE is row 1
     * and OWNER is row 5. The strings are passed unchanged to hasRolePermission.
     */
    private static final List<String> EDITABLE_PERMISSION_ROLES = List.of("EVERYONE", "MEMBER", "MOD", "ADMIN", "OWNER");
    
/**
 * Lore is set only when at least one line is given. List.of throws on a null lore line.
 */
public static ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore.length > 0) meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }
    
public static void openMasterList(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, "My Reinforcement Groups");

        // Keeps only the groups the viewer owns or appears in as a key of the members map.
        List<Group> myGroups = new ArrayList<>();
        for (Group g : GroupManager.getAllGroups()) {
            if (g.getOwner().equals(player.getUniqueId()) || g.getMembers().containsKey(player.getUniqueId())) 
                myGroups.add(g);
        }

        String pName = "@" + player.getName();

        // The personal group is named "@" plus the player name, compared ignoring case. If none
        // exists, it is created here and saved through the SQL bridge, so it exists on later
        // opens. When createGroup returns null, nothing is added or saved.
        boolean hasPersonal = myGroups.stream().anyMatch(g -> g.getName().equalsIgnoreCase(pName));
        if (!hasPersonal) {
            Group pGroup = GroupManager.createGroup(pName, player.getUniqueId());
            if (pGroup != null) {
                myGroups.add(pGroup);
                // Use the static access from JavaPlugin!
                JavaPlugin.getPlugin(ReinforcementPlugin.class).getSqlBridge().saveGroup(pGroup);
            }
        }

        // Puts the personal group first, then sorts by the viewer's role weight from high to low,
        // then by name ignoring case. For example, weights 4 "Zeta", 3 "beta" and 3 "Alpha" come
        // out as Zeta, Alpha, beta.
        myGroups.sort((a, b) -> {
            if (a.getName().equalsIgnoreCase(pName)) return -1;
            if (b.getName().equalsIgnoreCase(pName)) return 1;
            int roleA = a.getRoleWeight(player.getUniqueId());
            int roleB = b.getRoleWeight(player.getUniqueId());
            if (roleA != roleB) return Integer.compare(roleB, roleA);
            return a.getName().compareToIgnoreCase(b.getName());
        });

        int slot = 0;
        for (Group g : myGroups) {
            // The inventory has 54 slots, so groups past the 54th are not shown.
            if (slot >= 54) break;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();

            // The head shows the group's owner, not the viewing player.
            UUID targetUUID = g.getOwner();
            Player onlinePlayer = Bukkit.getPlayer(targetUUID);

            // The skin source is chosen in this order: the online player, then the cached texture,
            // then the offline player record.
            if (onlinePlayer != null) {
                meta.setOwningPlayer(onlinePlayer);
            } else if (Events.headTextureCache.containsKey(targetUUID)) {
                try {
                    PlayerProfile profile = Bukkit.createPlayerProfile(targetUUID);
                    PlayerTextures textures = profile.getTextures();
                    // The cached string is used as a skin URL. If it is malformed, or any step
                    // throws, the code falls back to the offline player's head.
                    textures.setSkin(new java.net.URL(Events.headTextureCache.get(targetUUID)));
                    profile.setTextures(textures);
                    meta.setOwnerProfile(profile);
                } catch (Exception e) {
                    meta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUUID));
                }
            } else {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(targetUUID));
            }
            meta.setDisplayName("§b" + g.getName());
            List<String> lore = new ArrayList<>();
            int weight = g.getRoleWeight(player.getUniqueId());
            // Maps role weight to a label. 5 shows PRIMARY OWNER, and any weight below 2,
            // including 0, shows MEMBER.
            String roleName = weight == 5 ? "PRIMARY OWNER" : weight == 4 ? "OWNER" : weight == 3 ? "ADMIN" : weight == 2 ? "MOD" : "MEMBER";
            lore.add("§7Role: §e" + roleName);
            lore.add("§7Total Members: §f" + g.getMembers().size());
            // The tag depends only on a leading "@", so any group named that way is labeled
            // personal.
            if (g.getName().startsWith("@")) lore.add("§8Personal Group");
            meta.setLore(lore);

            head.setItemMeta(meta);
            inv.setItem(slot++, head);
        }
        player.openInventory(inv);
    }
    
/**
 * Heads fill slots 0 to 44, which leaves the bottom row for the back arrow at slot 49. Members
 * past the 45th are not shown, and their order follows the members map's key iteration.
 */
public static void openMemberList(Player player, Group group) {
        Inventory inv = Bukkit.createInventory(null, 54, "Members: " + group.getName());
        int slot = 0;
        for (UUID memberUUID : group.getMembers().keySet()) {
            if (slot >= 45) break;

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();

            // Same texture fallback order as in the group list.
            Player onlinePlayer = Bukkit.getPlayer(memberUUID);

            if (onlinePlayer != null) {
                meta.setOwningPlayer(onlinePlayer);
            } else if (Events.headTextureCache.containsKey(memberUUID)) {
                try {
                    PlayerProfile profile = Bukkit.createPlayerProfile(memberUUID);
                    PlayerTextures textures = profile.getTextures();
                    textures.setSkin(new java.net.URL(Events.headTextureCache.get(memberUUID)));
                    profile.setTextures(textures);
                    meta.setOwnerProfile(profile);
                } catch (Exception e) {
                    meta.setOwningPlayer(Bukkit.getOfflinePlayer(memberUUID));
                }
            } else {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(memberUUID));
            }

            // getName can be null for a player the server has never seen, and the display then
            // reads "Unknown".
            String pName = Bukkit.getOfflinePlayer(memberUUID).getName();
            meta.setDisplayName("§e" + (pName != null ? pName : "Unknown"));

            // The role string from the members map is shown exactly as stored.
            meta.setLore(List.of("§7Current Role: §a" + group.getMembers().get(memberUUID), "", "§eClick to edit permissions"));
            head.setItemMeta(meta);
            inv.setItem(slot++, head);
        }

        inv.setItem(49, createItem(Material.ARROW, "§cBack to Dashboard"));
        player.openInventory(inv);
    }
    
/**
 * targetUUID must be a key in the group's members map, because currentRole is dereferenced without
 * a null check.
 */
public static void openRoleEditor(Player player, Group group, UUID targetUUID) {
        String targetName = Bukkit.getOfflinePlayer(targetUUID).getName();
        Inventory inv = Bukkit.createInventory(null, 27, "Edit Role: " + targetName);

        String currentRole = group.getMembers().get(targetUUID);

        // The button for the stored role is lime and the others are red. A role outside these four
        // leaves all four red.
        inv.setItem(10, createItem(currentRole.equals("OWNER") ? Material.LIME_DYE : Material.RED_DYE, "§eOwner", "§7Full control (except Primary Owner)"));
        inv.setItem(12, createItem(currentRole.equals("ADMIN") ? Material.LIME_DYE : Material.RED_DYE, "§eAdmin", "§7Manage members & edit permissions"));
        inv.setItem(14, createItem(currentRole.equals("MOD") ? Material.LIME_DYE : Material.RED_DYE, "§eMod", "§7Bypass reinforcements & open doors"));
        inv.setItem(16, createItem(currentRole.equals("MEMBER") ? Material.LIME_DYE : Material.RED_DYE, "§eMember", "§7Repair blocks & open doors"));

        // Slot 26 holds the kick action and slot 22 holds the back arrow. These are the
        // bottom-right and bottom-middle slots of the 27-slot menu.
        inv.setItem(26, createItem(Material.BARRIER, "§cKick Member", "§7Remove player from group entirely"));
        inv.setItem(22, createItem(Material.ARROW, "§cBack to Members"));

        player.openInventory(inv);
    }
    
/**
 * Members and invite are always shown. Permissions and settings are gated by role weight, and
 * leaving is offered only to non-primary members.
 */
public static void openGroupDashboard(Player player, Group group) {
        Inventory inv = Bukkit.createInventory(null, 27, "Group: " + group.getName());

        inv.setItem(11, createItem(Material.PLAYER_HEAD, "§bManage Members", "§7View, edit, or remove members"));
        inv.setItem(13, createItem(Material.EMERALD, "§aInvite Member", "§7Add a new player to the group"));
        // A weight of 4 or more gets the working permissions button. Lower weights get a barrier
        // in the same slot 17, so the layout stays fixed.
        if (group.getRoleWeight(player.getUniqueId()) >= 4) {
            inv.setItem(17, createItem(Material.WRITABLE_BOOK, "§eGroup Permissions", "§7Customize permissions for each role", "§7and Everyone."));
        } else {
            inv.setItem(17, createItem(Material.BARRIER, "§cGroup Permissions", "§8Requires Owner permissions"));
        }
        if (group.getRoleWeight(player.getUniqueId()) >= 4) {
            inv.setItem(15, createItem(Material.ANVIL, "§eGroup Settings", "§7Rename or transfer ownership"));
        } else {
            inv.setItem(15, createItem(Material.BARRIER, "§cGroup Settings", "§8Requires Owner permissions"));
        }
        
        // Leave appears only for weights 1 to 4. The primary owner (5) and a weight of 0 get no
        // leave button.
        if (group.getRoleWeight(player.getUniqueId()) < 5 && group.getRoleWeight(player.getUniqueId()) > 0) {
            inv.setItem(26, createItem(Material.OAK_DOOR, "§cLeave Group", "§7Revoke your membership"));
        }
        
        inv.setItem(22, createItem(Material.ARROW, "§cBack to Group List"));
        player.openInventory(inv);
    }

    /**
     * Row 0 holds permission names from slot 1 onward. Column 0 of rows 1 to 5 holds the role
     * tags, and each cell is at slot row*9 + column + 1. For example, MOD is list index 2, so it
     * is drawn on inventory row 3, and its first permission lands in slot 28.
     */
    public static void openPermissionEditor(Player player, Group group) {
        Inventory inv = Bukkit.createInventory(null, 54, "Permissions: " + group.getName());
        Group.Permission[] permissions = Group.Permission.values();

        for (int column = 0; column < permissions.length; column++) {
            inv.setItem(column + 1, createItem(Material.PAPER, "§e" + permissions[column].getDisplayName()));
        }

        for (int row = 0; row < EDITABLE_PERMISSION_ROLES.size(); row++) {
            String role = EDITABLE_PERMISSION_ROLES.get(row);
            int inventoryRow = row + 1;
            inv.setItem(inventoryRow * 9, createItem(Material.NAME_TAG, "§b" + role));

            for (int column = 0; column < permissions.length; column++) {
                Group.Permission permission = permissions[column];
                // The cell shows the group's current answer for that role and permission, so
                // reopening the menu reflects any changes.
                boolean allowed = group.hasRolePermission(role, permission);
                inv.setItem(
                    inventoryRow * 9 + column + 1,
                    createItem(
                        allowed ? Material.LIME_DYE : Material.RED_DYE,
                        (allowed ? "§aAllowed: " : "§cDenied: ") + permission.getDisplayName(),
                        "§7Role: " + role,
                        "§eClick to toggle")
                );
            }
        }

        // Slot 53 is the bottom-right slot. It is set after the grid is drawn.
        inv.setItem(53, createItem(Material.ARROW, "§cBack to Group Dashboard"));
        player.openInventory(inv);
    }
}
