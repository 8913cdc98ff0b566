/*
 * Builds and runs a chest-menu admin panel for browsing reinforcement groups and changing them,
 * and prints a text summary of a group to any command sender. Each open method fills an inventory
 * and attaches a MenuHolder that records the screen type, search text, list page, member page,
 * group id and selected member, along with the ids shown in each slot. On every click,
 * handleInventoryClick reads that holder back, checks permission again and fetches the group again
 * by id. It then calls AdminService to make the change or opens the next screen with the same
 * navigation state, so Back and Cancel return the admin to the screen they came from. Every click
 * and drag on these menus is cancelled, so items can never be taken.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.utils.AdminService;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Has no static fields, so all per-screen state lives in the MenuHolder of each open inventory and
 * several admins can use the panel at once without sharing state.
 */
public final class AdminGUI {

    /**
     * Decides which branch of handleInventoryClick reads a click; the clear and delete
     * confirmations share the last branch there, which tells them apart only by checking for
     * CLEAR_CONFIRMATION.
     */
    private enum View {
        GROUP_LIST,
        GROUP_DETAIL,
        MEMBER_EDITOR,
        OWNER_TRANSFER_CONFIRMATION,
        MEMBER_REMOVE_CONFIRMATION,
        CLEAR_CONFIRMATION,
        DELETE_CONFIRMATION
    }

    /**
     * Marks an inventory as belonging to this panel and carries everything a click needs to act on
     * the screen and to rebuild the screen before it. A new holder is made for every screen, so
     * this state is never changed after the screen opens.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final View view;
        private final String query;
        private final int page;
        private final int memberPage;
        /**
         * Holds only the id, not the Group, so each click looks the group up again and notices a
         * group that was deleted after the menu opened.
         */
        private final long groupId;
        private final UUID memberId;
        /**
         * Index equals slot in the group list: slot 0 holds the group at listedGroupIds.get(0). A
         * click on a slot past the end of this list is ignored.
         */
        private final List<Long> listedGroupIds = new ArrayList<>();
        /**
         * Index equals slot minus 9 in the detail view, so slot 9 maps to index 0 and slot 43 maps
         * to index 34.
         */
        private final List<UUID> listedMemberIds = new ArrayList<>();
        /**
         * Not final because Bukkit.createInventory needs the holder before the inventory exists;
         * createInventory fills it in straight after.
         */
        private Inventory inventory;

        /**
         * Sets memberPage to 0 and memberId to null. It is used for the list, delete and clear
         * screens, so Cancel on those confirmations goes back to the first member page.
         */
        private MenuHolder(View view, String query, int page, long groupId) {
            this(view, query, page, 0, groupId, null);
        }

        private MenuHolder(View view, String query, int page, int memberPage, long groupId, UUID memberId) {
            this.view = view;
            this.query = query;
            this.page = page;
            this.memberPage = memberPage;
            this.groupId = groupId;
            this.memberId = memberId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private AdminGUI() {
    }

    /**
     * The query is both the search filter and the state kept in the holder, so page buttons and
     * Back from a group keep the same search.
     */
    public static void openGroupList(Player player, String query, int requestedPage) {
        // A null query means "all groups"; trimming lets " bob " match the same groups as "bob".
        String normalizedQuery = query == null ? "" : query.trim();
        List<Group> groups = matchingGroups(normalizedQuery);
        int pageSize = 45;
        // Slots 0 to 44 show groups and the bottom row holds controls. With 100 groups, (100 - 1)
        // / 45 = 2, so pages 0 to 2 exist. With no groups, (0 - 1) / 45 is 0 in integer division,
        // so the result is still page 0.
        int maxPage = Math.max(0, (groups.size() - 1) / pageSize);
        // Clamps any requested page into range, for example -1 becomes 0 and 5 becomes 2 when
        // maxPage is 2. This is why the Next button handler can pass page + 1 without checking.
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        MenuHolder holder = new MenuHolder(View.GROUP_LIST, normalizedQuery, page, 0L);
        Inventory inventory = createInventory(holder, 54, "Admin: Manage Groups - " + (page + 1));

        int start = page * pageSize;
        // On page 2 of 100 groups, start is 90 and the loop fills slots 0 to 9 with groups 90 to
        // 99.
        for (int slot = 0; slot < pageSize && start + slot < groups.size(); slot++) {
            Group group = groups.get(start + slot);
            // Added in the same order as the slots, which keeps the index-equals-slot rule that
            // the click handler depends on.
            holder.listedGroupIds.add(group.getId());
            String ownerName = AdminService.getPlayerName(group.getOwner());
            inventory.setItem(slot, item(Material.WRITABLE_BOOK,
                    "§bID:" + group.getId() + " §f" + group.getName(),
                    "§7Owner: §f" + ownerName,
                    "§7Members: §f" + group.getMembers().size(),
                    "§7Reinforcements: §f" + AdminService.countGroupReinforcements(group),
                    "§7Forcefields: §f" + AdminService.countGroupForcefields(group),
                    "§eClick to inspect"));
        }

        // Shown only when an earlier page exists; the click handler checks page > 0 as well, so a
        // click on the empty slot 45 on page 0 does nothing.
        if (page > 0) {
            inventory.setItem(45, item(Material.ARROW, "§ePrevious page"));
        }
        
        // Slot 49 is an information item only; the click handler has no case for it.
        inventory.setItem(49, item(Material.PAPER,
                "§f" + groups.size() + " group(s)",
                "§7Search: " + (normalizedQuery.isEmpty() ? "all groups" : normalizedQuery),
                "§7Use /radmin groups <text> to search"));
        inventory.setItem(50, item(Material.BARRIER, "§cClose"));

        // Direct-action buttons (handled by handleInventoryClick)
        inventory.setItem(47, item(Material.DIAMOND_PICKAXE, "§eRemove targeted reinforcement",
                "§7Look at a reinforced block",
                "§7The physical block will remain."));
        // The radius of 50 in the lore matches the value the click handler passes for slot 51.
        inventory.setItem(51, item(Material.SPONGE, "§ePurge orphaned records",
                "§7Check air blocks within 50 blocks",
                "§7Useful after WorldEdit removals."));
        
        // Hidden on the last page, but a click on the empty slot 53 still asks for page + 1, and
        // the clamp in openGroupList keeps the admin on the same page.
        if (page < maxPage) {
            inventory.setItem(53, item(Material.ARROW, "§eNext page"));
        }
        player.openInventory(inventory);
    }

    public static void openGroupDetail(Player player, Group group, String query, int page) {
        openGroupDetail(player, group, query, page, 0);
    }

    public static void openGroupDetail(Player player, Group group, String query,
                                       int page, int requestedMemberPage) {
        List<Map.Entry<UUID, String>> members = new ArrayList<>(group.getMembers().entrySet());
        // Re-sorted by display name, ignoring case, each time the screen opens, so a member keeps
        // the same page and slot as long as the group and the names stay the same.
        members.sort(Comparator.comparing(entry -> AdminService.getPlayerName(entry.getKey()),
                String.CASE_INSENSITIVE_ORDER));
        int memberPageSize = 35;
        // With 40 members, (40 - 1) / 35 = 1, so there are two member pages; page 1 shows sorted
        // indexes 35 to 39 in slots 9 to 13.
        int maxMemberPage = Math.max(0, (members.size() - 1) / memberPageSize);
        int memberPage = Math.max(0, Math.min(requestedMemberPage, maxMemberPage));
        MenuHolder holder = new MenuHolder(View.GROUP_DETAIL, query, page, memberPage, group.getId(), null);
        Inventory inventory = createInventory(holder, 54, "Admin: Manage Group " + group.getId());

        long ownerLastLogin = AdminService.getLastLogin(group.getOwner());
        // Starts at 0 and keeps the largest last login of any member, so a group with no members
        // shows formatLastLogin(0).
        long latestMemberLogin = 0L;
        for (UUID memberId : group.getMembers().keySet()) {
            long lastLogin = AdminService.getLastLogin(memberId);
            latestMemberLogin = Math.max(latestMemberLogin, lastLogin);
        }
        int reinforcements = AdminService.countGroupReinforcements(group);
        int forcefields = AdminService.countGroupForcefields(group);
        // --- GROUP SUMMARY ---
        inventory.setItem(4, item(Material.BOOK, "§b" + group.getName(),
                "§7Group ID: §f" + group.getId(),
                "§7Primary owner: §f" + AdminService.getPlayerName(group.getOwner()),
                "§7Owner last login: §f" + AdminService.formatLastLogin(ownerLastLogin),
                "§7Most recent member login: §f" + AdminService.formatLastLogin(latestMemberLogin),
                "§7Group activity: §f" + AdminService.formatLastLogin(group.getLastActive()),
                "§7Members: §f" + group.getMembers().size(),
                "§7Reinforcements: §f" + reinforcements,
                "§7Forcefields: §f" + forcefields));

        int memberStart = memberPage * memberPageSize;
        int memberEnd = Math.min(memberStart + memberPageSize, members.size());
        for (int index = memberStart; index < memberEnd; index++) {
            Map.Entry<UUID, String> member = members.get(index);
            holder.listedMemberIds.add(member.getKey());
            long lastLogin = AdminService.getLastLogin(member.getKey());
            // Members go in slots 9 to 43, which is 35 slots matching memberPageSize; slot 44 is
            // kept free for the page summary.
            inventory.setItem(9 + (index - memberStart), item(Material.PLAYER_HEAD,
                    "§e" + AdminService.getPlayerName(member.getKey()),
                    "§7Role: §f" + member.getValue(),
                    "§7Last login: §f" + AdminService.formatLastLogin(lastLogin),
                    "§eClick to manage member"));
        }
        inventory.setItem(44, item(Material.PAPER, "§fMember page " + (memberPage + 1)
                + "/" + (maxMemberPage + 1), "§7" + members.size() + " group member(s)"));

        // --- MANAGEMENT ACTIONS (Bottom Row) ---
        inventory.setItem(45, item(Material.ARROW, "§eBack to group search"));
        if (memberPage > 0) {
            inventory.setItem(46, item(Material.ARROW, "§ePrevious member page"));
        }
        
        inventory.setItem(47, item(Material.EMERALD, "§aInvite online player", 
                "§7The player must accept the invitation."));
        
        inventory.setItem(48, item(Material.IRON_PICKAXE, "§eClear group reinforcements",
                "§7Removes all reinforcement and forcefield records",
                "§7Keeps the group and physical blocks."));
                
        // The personal-group check is repeated in the click handler and in openDeleteConfirmation,
        // so this barrier is not the only guard.
        inventory.setItem(49, AdminService.isPersonalGroup(group)
                ? item(Material.BARRIER, "§cPersonal group protected",
                "§7Personal groups cannot be deleted.")
                : item(Material.BARRIER, "§cDelete group",
                "§7Also removes all group reinforcements",
                "§7Physical blocks will remain."));
        // Like the group list, the Next click handler does not check for a next page and depends
        // on the clamp in this method instead.
        if (memberPage < maxMemberPage) {
            inventory.setItem(50, item(Material.ARROW, "§eNext member page"));
        }
        inventory.setItem(53, item(Material.BARRIER, "§cClose"));
        player.openInventory(inventory);
    }

    /**
     * Always opened from the detail view, and passes the list page and member page through
     * unchanged so Back returns to the same member page.
     */
    private static void openMemberEditor(Player player, Group group, UUID memberId,
                                         String query, int groupPage, int memberPage) {
        String memberName = AdminService.getPlayerName(memberId);
        String role = group.getMembers().get(memberId);
        // The member may have been removed since the detail view was built; in that case nothing
        // opens and the current screen stays.
        if (role == null) {
            return;
        }
        // The primary owner gets barrier items instead of role, transfer and remove buttons,
        // because their role can only change through an ownership transfer.
        boolean primaryOwner = group.getOwner().equals(memberId);
        Player onlineMember = Bukkit.getPlayer(memberId);
        MenuHolder holder = new MenuHolder(View.MEMBER_EDITOR, query, groupPage,
                memberPage, group.getId(), memberId);
        Inventory inventory = createInventory(holder, 27, "Admin: Edit Group Member");
        inventory.setItem(4, item(Material.PLAYER_HEAD, "§e" + memberName,
                "§7Role: §f" + (primaryOwner ? "PRIMARY OWNER" : role),
                "§7Status: §f" + (onlineMember == null ? "Offline" : "Online"),
                "§7Last login: §f" + AdminService.formatLastLogin(AdminService.getLastLogin(memberId))));

        // The order of roles and slots must match the slot-to-role switch in handleInventoryClick
        // (10 OWNER, 12 ADMIN, 14 MOD, 16 MEMBER).
        String[] roles = new String[]{"OWNER", "ADMIN", "MOD", "MEMBER"};
        int[] slots = new int[]{10, 12, 14, 16};
        for (int index = 0; index < roles.length; index++) {
            String candidateRole = roles[index];
            // Compared ignoring case, so a stored role of "admin" still marks the ADMIN button as
            // current.
            boolean selected = candidateRole.equalsIgnoreCase(role);
            inventory.setItem(slots[index], item(primaryOwner ? Material.BARRIER
                            : selected ? Material.LIME_DYE : Material.RED_DYE,
                    primaryOwner ? "§cPrimary owner" : "§eSet role: " + candidateRole,
                    primaryOwner ? "§7Transfer primary ownership first."
                            : selected ? "§aCurrent role" : "§7Click to assign this role."));
        }

        inventory.setItem(20, primaryOwner
                ? item(Material.BARRIER, "§cAlready primary owner")
                : item(Material.GOLD_INGOT, "§eTransfer primary ownership",
                "§7The current primary owner becomes an Admin."));
        inventory.setItem(22, primaryOwner
                ? item(Material.BARRIER, "§cCannot remove primary owner",
                "§7Transfer ownership before removing them.")
                : item(Material.RED_DYE, "§cRemove from group",
                "§7Works for online and offline members."));
        inventory.setItem(26, item(Material.ARROW, "§eBack to group"));
        player.openInventory(inventory);
    }

    private static void openOwnerTransferConfirmation(Player player, Group group,
                                                      UUID memberId, String query,
                                                      int groupPage, int memberPage) {
        // Keeps memberId in the holder so Confirm knows who becomes owner and Cancel can reopen
        // that member's editor.
        MenuHolder holder = new MenuHolder(View.OWNER_TRANSFER_CONFIRMATION, query,
                groupPage, memberPage, group.getId(), memberId);
        Inventory inventory = createInventory(holder, 27, "Confirm Primary Owner Change");
        inventory.setItem(4, item(Material.BOOK, "§eTransfer primary ownership?",
                "§7New owner: §f" + AdminService.getPlayerName(memberId),
                "§7The current primary owner will become an Admin."));
        inventory.setItem(11, item(Material.LIME_DYE, "§aConfirm transfer"));
        inventory.setItem(15, item(Material.RED_DYE, "§cCancel"));
        player.openInventory(inventory);
    }

    /**
     * Uses the same layout as the other confirmations: slot 11 confirms and slot 15 cancels.
     */
    private static void openMemberRemovalConfirmation(Player player, Group group,
                                                      UUID memberId, String query,
                                                      int groupPage, int memberPage) {
        MenuHolder holder = new MenuHolder(View.MEMBER_REMOVE_CONFIRMATION, query,
                groupPage, memberPage, group.getId(), memberId);
        Inventory inventory = createInventory(holder, 27, "Confirm Member Removal");
        inventory.setItem(4, item(Material.BOOK,
                "§cRemove " + AdminService.getPlayerName(memberId) + "?",
                "§7This also works if the member is offline."));
        inventory.setItem(11, item(Material.LIME_DYE, "§aConfirm removal"));
        inventory.setItem(15, item(Material.RED_DYE, "§cCancel"));
        player.openInventory(inventory);
    }

    /**
     * Refuses personal groups by returning early, so the screen the admin is on stays open.
     */
    public static void openDeleteConfirmation(Player player, Group group, String query, int page) {
        if (AdminService.isPersonalGroup(group)) {
            return;
        }
        MenuHolder holder = new MenuHolder(View.DELETE_CONFIRMATION, query, page, group.getId());
        Inventory inventory = createInventory(holder, 27, "Confirm Group Deletion");
        inventory.setItem(4, item(Material.BOOK, "§cDelete " + group.getName() + "?",
                "§7ID: " + group.getId(),
                "§7All associated reinforcement data is removed.",
                "§7The physical blocks will not be changed."));
        inventory.setItem(11, item(Material.LIME_DYE, "§aConfirm deletion"));
        inventory.setItem(15, item(Material.RED_DYE, "§cCancel"));
        player.openInventory(inventory);
    }

    /**
     * Has no personal-group check, so personal groups can have their reinforcements cleared even
     * though they cannot be deleted.
     */
    public static void openClearConfirmation(Player player, Group group, String query, int page) {
        MenuHolder holder = new MenuHolder(View.CLEAR_CONFIRMATION, query, page, group.getId());
        Inventory inventory = createInventory(holder, 27, "Confirm Reinforcement Clear");
        inventory.setItem(4, item(Material.BOOK, "§eClear " + group.getName() + "?",
                "§7ID: " + group.getId(),
                "§7All group reinforcements and forcefields will be removed.",
                "§7The group and physical blocks will remain."));
        inventory.setItem(11, item(Material.LIME_DYE, "§aConfirm clear"));
        inventory.setItem(15, item(Material.RED_DYE, "§cCancel"));
        player.openInventory(inventory);
    }

    /**
     * Text version of the detail summary; members are listed in the map's own iteration order,
     * unlike the sorted GUI list.
     */
    public static void sendGroupDetails(CommandSender sender, Group group) {
        long ownerLastLogin = AdminService.getLastLogin(group.getOwner());
        long latestMemberLogin = 0L;
        sender.sendMessage("§8--- §bReinforcement group §8---");
        sender.sendMessage("§7ID: §f" + group.getId() + " §7Name: §f" + group.getName());
        sender.sendMessage("§7Owner: §f" + AdminService.getPlayerName(group.getOwner())
                + " §7Last login: §f" + AdminService.formatLastLogin(ownerLastLogin));
        for (Map.Entry<UUID, String> member : group.getMembers().entrySet()) {
            long lastLogin = AdminService.getLastLogin(member.getKey());
            latestMemberLogin = Math.max(latestMemberLogin, lastLogin);
            sender.sendMessage("§7Member: §f" + AdminService.getPlayerName(member.getKey())
                    + " §7Role: §f" + member.getValue()
                    + " §7Last login: §f" + AdminService.formatLastLogin(lastLogin));
        }
        sender.sendMessage("§7Most recent member login: §f"
                + AdminService.formatLastLogin(latestMemberLogin));
        sender.sendMessage("§7Group activity: §f"
                + AdminService.formatLastLogin(group.getLastActive()));
        sender.sendMessage("§7Reinforcements: §f" + AdminService.countGroupReinforcements(group)
                + " §7Forcefields: §f" + AdminService.countGroupForcefields(group));
    }

    /**
     * Returns false for inventories that do not belong to this panel, so the caller can pass those
     * events on; returns true once the event belongs to this panel, whatever the outcome.
     */
    public static boolean handleInventoryClick(InventoryClickEvent event) {
        // The holder of the top inventory identifies the menu, so a click in the player's own
        // inventory under the menu is still caught here.
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) {
            return false;
        }
        // Cancelled before any other check, so no path below can let an item be moved out of or
        // into the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        // Permission is checked again on every click because it can be removed while the menu is
        // still open.
        if (!player.hasPermission("reinforcement.admin")) {
            player.closeInventory();
            player.sendMessage("§cYou no longer have permission to use the admin panel.");
            return true;
        }
        int slot = event.getRawSlot();
        // Raw slots at or past the top size belong to the player's inventory, and a click outside
        // the window gives a negative raw slot; both are ignored.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) {
            return true;
        }

        if (holder.view == View.GROUP_LIST) {
            if (slot == 45 && holder.page > 0) {
                openGroupList(player, holder.query, holder.page - 1);
            } else if (slot == 53) {
                openGroupList(player, holder.query, holder.page + 1);
            } else if (slot == 50) {
                player.closeInventory();
            } else if (slot == 47) {
                // Remove targeted reinforcement
                RadminCommand.promptRemoveHere(player);
            } else if (slot == 51) {
                // Purge orphaned records
                RadminCommand.promptPurgeAir(player, 50);
            } else if (slot < holder.listedGroupIds.size()) {
                // The lookup can return null if the group was deleted after the list was drawn; in
                // that case the click does nothing.
                Group group = GroupManager.getGroupById(holder.listedGroupIds.get(slot));
                if (group != null) {
                    openGroupDetail(player, group, holder.query, holder.page);
                }
            }
            return true;
        }

        // Every screen after this point depends on a live group, so a deleted group closes the
        // menu instead of showing stale data.
        Group group = GroupManager.getGroupById(holder.groupId);
        if (group == null) {
            player.closeInventory();
            player.sendMessage("§cThat group no longer exists.");
            return true;
        }

        if (holder.view == View.MEMBER_EDITOR) {
            UUID memberId = holder.memberId;
            // The member may have left or been removed since the editor opened; the admin is sent
            // back to the refreshed detail view.
            if (memberId == null || !group.getMembers().containsKey(memberId)) {
                player.sendMessage("§cThat member is no longer in the group.");
                openGroupDetail(player, group, holder.query, holder.page, holder.memberPage);
                return true;
            }
            if (slot == 26) {
                openGroupDetail(player, group, holder.query, holder.page, holder.memberPage);
                return true;
            }
            // Any slot other than the four role slots gives null, so the branches below handle the
            // transfer and remove buttons.
            String newRole = switch (slot) {
                case 10 -> "OWNER";
                case 12 -> "ADMIN";
                case 14 -> "MOD";
                case 16 -> "MEMBER";
                default -> null;
            };
            if (newRole != null) {
                // On success the editor is rebuilt so the new role shows as current; on failure
                // the screen stays as it is.
                if (AdminService.setMemberRole(group, memberId, newRole, player.getName())) {
                    player.sendMessage("§aUpdated " + AdminService.getPlayerName(memberId)
                            + "'s group role to " + newRole + ".");
                    openMemberEditor(player, group, memberId, holder.query, holder.page, holder.memberPage);
                } else {
                    player.sendMessage("§cCould not change that member's role. "
                            + "The primary owner cannot be edited here.");
                }
            } else if (slot == 20 && !group.getOwner().equals(memberId)) {
                // The owner check matches the barrier drawn in slot 20 for the primary owner, so
                // that barrier cannot open a transfer of ownership to the current owner.
                openOwnerTransferConfirmation(player, group, memberId,
                        holder.query, holder.page, holder.memberPage);
            } else if (slot == 22 && !group.getOwner().equals(memberId)) {
                openMemberRemovalConfirmation(player, group, memberId,
                        holder.query, holder.page, holder.memberPage);
            }
            return true;
        }

        if (holder.view == View.OWNER_TRANSFER_CONFIRMATION) {
            if (slot == 11) {
                UUID memberId = holder.memberId;
                if (memberId != null
                        && AdminService.transferPrimaryOwner(group, memberId, player.getName())) {
                    player.sendMessage("§aPrimary ownership transferred to "
                            + AdminService.getPlayerName(memberId) + ".");
                    // Returns to the detail view, not the editor, because both the old and the new
                    // owner's roles have changed.
                    openGroupDetail(player, group, holder.query, holder.page, holder.memberPage);
                } else {
                    player.sendMessage("§cCould not transfer ownership. Check membership "
                            + "and personal-group naming conflicts.");
                }
            } else if (slot == 15 && holder.memberId != null) {
                openMemberEditor(player, group, holder.memberId,
                        holder.query, holder.page, holder.memberPage);
            }
            return true;
        }

        if (holder.view == View.MEMBER_REMOVE_CONFIRMATION) {
            UUID memberId = holder.memberId;
            if (slot == 11 && memberId != null) {
                // The removed member's name is looked up only after removal succeeds; the message
                // is sent only if they are online at that moment.
                if (AdminService.removeGroupMember(group, memberId, player.getName())) {
                    String memberName = AdminService.getPlayerName(memberId);
                    Player onlineMember = Bukkit.getPlayer(memberId);
                    if (onlineMember != null) {
                        onlineMember.sendMessage("§cYou were removed from reinforcement group '"
                                + group.getName() + "'.");
                    }
                    player.sendMessage("§aRemoved " + memberName + " from " + group.getName() + ".");
                    openGroupDetail(player, group, holder.query, holder.page, holder.memberPage);
                } else {
                    player.sendMessage("§cCould not remove that member. The primary owner "
                            + "must be transferred first.");
                }
            } else if (slot == 15) {
                openMemberEditor(player, group, memberId, holder.query,
                        holder.page, holder.memberPage);
            }
            return true;
        }

        if (holder.view == View.GROUP_DETAIL) {
            if (slot == 45) {
                openGroupList(player, holder.query, holder.page);
            } else if (slot == 46 && holder.memberPage > 0) {
                openGroupDetail(player, group, holder.query, holder.page, holder.memberPage - 1);
            } else if (slot == 47) {
                // Invite player
                player.closeInventory();
                // Closes the menu so the admin can type in chat, and records the group's name
                // under the admin's UUID before asking for the player's name.
                Events.pendingGroupAdd.put(player.getUniqueId(), group.getName());
                player.sendMessage("§aType the online player's exact name to invite them to "
                        + group.getName() + ":");
            } else if (slot == 48) {
                // Clear reinforcements
                openClearConfirmation(player, group, holder.query, holder.page);
            } else if (slot == 49 && AdminService.isPersonalGroup(group)) {
                player.sendMessage("§cPersonal groups cannot be deleted. Clear their reinforcements instead.");
            } else if (slot == 49) {
                openDeleteConfirmation(player, group, holder.query, holder.page);
            } else if (slot == 50) {
                // Asks for memberPage + 1 without checking; openGroupDetail clamps it to the last
                // member page.
                openGroupDetail(player, group, holder.query, holder.page, holder.memberPage + 1);
            } else if (slot == 53) {
                player.closeInventory();
            } else if (slot >= 9 && slot <= 43) {
                // Slot 9 maps to index 0. A click on an empty member slot is past the end of
                // listedMemberIds and is ignored.
                int memberIndex = slot - 9;
                if (memberIndex < holder.listedMemberIds.size()) {
                    openMemberEditor(player, group, holder.listedMemberIds.get(memberIndex),
                            holder.query, holder.page, holder.memberPage);
                }
            }
            return true;
        }

        // Only the clear and delete confirmations get here. Any view other than CLEAR_CONFIRMATION
        // is treated as the delete confirmation.
        if (slot == 11) {
            if (holder.view == View.CLEAR_CONFIRMATION) {
                int removed = AdminService.clearGroupReinforcements(group, player.getName());
                // A negative count means the clear failed, and zero is a success with nothing
                // removed. For example, a group with no reinforcements reports "Removed 0".
                if (removed >= 0) {
                    player.closeInventory();
                    player.sendMessage("§aRemoved " + removed
                            + " reinforcement record(s) from §f" + group.getName()
                            + "§a. The group and blocks remain.");
                } else {
                    player.sendMessage("§cCould not clear group reinforcements; check the server log.");
                }
            } else if (AdminService.isPersonalGroup(group)) {
                // Checked again at confirm time because the delete screen may have been opened
                // before the group counted as personal.
                player.sendMessage("§cPersonal groups cannot be deleted.");
            } else if (AdminService.deleteGroup(group, player.getName())) {
                player.closeInventory();
                player.sendMessage("§aDeleted group §f" + group.getName()
                        + "§a and its reinforcement data. Blocks remain unchanged.");
            } else {
                player.sendMessage("§cGroup deletion failed; check the server log.");
            }
        } else if (slot == 15) {
            // Cancel returns to the detail view; for these confirmations the holder's member page
            // is 0, so the first member page opens.
            openGroupDetail(player, group, holder.query, holder.page, holder.memberPage);
        }
        return true;
    }

    /**
     * Drags can place items across several slots without a click event, so they are cancelled
     * separately to keep the menu items fixed.
     */
    public static boolean handleInventoryDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder)) {
            return false;
        }
        event.setCancelled(true);
        return true;
    }

    /**
     * The query must be non-null; openGroupList makes it so before calling. Matching ignores case
     * because both sides are lowercased.
     */
    private static List<Group> matchingGroups(String query) {
        String normalizedQuery = query.toLowerCase();
        List<Group> matches = new ArrayList<>();
        for (Group group : GroupManager.getAllGroups()) {
            String ownerName = AdminService.getPlayerName(group.getOwner()).toLowerCase();
            // A group matches if the query is a substring of its name, its owner's name, "id:"
            // plus its id, or the id digits. For example, "12" matches ids 12, 120 and 312, while
            // "id:12" matches 12 and 120 but not 312.
            if (normalizedQuery.isEmpty()
                    || group.getName().toLowerCase().contains(normalizedQuery)
                    || ownerName.contains(normalizedQuery)
                    || ("id:" + group.getId()).contains(normalizedQuery)
                    || Long.toString(group.getId()).contains(normalizedQuery)) {
                matches.add(group);
            }
        }
        // Sorted by ascending id so that a page number points to the same groups between clicks,
        // unless groups are added or removed.
        matches.sort(Comparator.comparingLong(Group::getId));
        return matches;
    }

    private static Inventory createInventory(MenuHolder holder, int size, String title) {
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // Links the holder back to its inventory so that getInventory returns the same object
        // Bukkit shows to the player.
        holder.inventory = inventory;
        return inventory;
    }

    private static ItemStack item(Material material, String name, String... lore) {
        return GroupGUI.createItem(material, name, lore);
    }
}
