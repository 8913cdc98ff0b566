/*
 * Handles the /rgroup subcommands for opening group GUIs, checking invites, creating groups,
 * leaving, linking, inviting and removing members, and supplies tab completion. Subcommands that
 * need no existing group (gui, invites, create, link off) are resolved before the group lookup;
 * everything after that lookup acts on a loaded Group. Membership changes are made on the
 * in-memory Group first, then saved through the plugin's SQL bridge, and undone if the save
 * reports failure. Link mode and invites are handed to Events, through its pendingGroupLink map
 * and sendGroupInvite.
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
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@CommandInfo(command = "rgroup", permission = "")
public class RgroupCommand implements PluginCommand, TabCompleter {

    @Override
    public boolean execute(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players in-game.");
            return true;
        }

        // With no arguments the player gets the master group list, the same as "/rgroup gui".
        if (args.length == 0) {
            GroupGUI.openMasterList(player);
            return true;
        }

        String action = args[0].toLowerCase();

        if (action.equals("gui")) {
            if (args.length >= 2) {
                // A second argument opens that group's dashboard; an unknown name only reports
                // that the group was not found.
                Group group = GroupManager.getGroup(args[1]);
                if (group != null) {
                    GroupGUI.openGroupDashboard(player, group);
                } else {
                    player.sendMessage("§cGroup not found.");
                }
            } else {
                GroupGUI.openMasterList(player);
            }
            return true;
        }

        if (action.equals("invites")) {
            // Extra arguments after "invites" get this specific usage line instead of the general
            // one.
            if (args.length != 1) {
                player.sendMessage("§eUsage: /rgroup invites");
                return true;
            }

            // Events.getActiveInvite gives a single group name or null, so at most one invitation
            // is shown.
            String invitedGroup = Events.getActiveInvite(player.getUniqueId());
            if (invitedGroup == null) {
                player.sendMessage("§eYou have no active reinforcement group invitations.");
            } else {
                player.sendMessage("§aActive invitation: §b" + invitedGroup);
                player.sendMessage("§7Use §e/rgroup join " + invitedGroup + " §7to accept or §e/rgroup deny " + invitedGroup + " §7to decline.");
            }
            return true;
        }

        // Every action below needs a group name in args[1]; shorter input gets the general usage.
        if (args.length < 2) {
            sendUsage(player);
            return true;
        }

        String groupName = args[1];

        if (action.equals("create")) {
            // The name is validated before anything is created, so invalid names never reach
            // GroupManager.
            if (!GroupManager.isValidGroupName(groupName)) {
                player.sendMessage("§cInvalid group name. Names cannot be blank, contain spaces, start with '@', or use a reserved command word.");
                return true;
            }

            // A null result from createGroup is reported as a name that is already taken.
            Group newGroup = GroupManager.createGroup(groupName, player.getUniqueId());
            if (newGroup == null) {
                player.sendMessage("§cGroup name already exists.");
            } else {
                ReinforcementPlugin plugin = JavaPlugin.getPlugin(ReinforcementPlugin.class);
                // If the save fails, the in-memory group is deleted again so that memory and
                // storage do not disagree about its existence.
                if (plugin.getSqlBridge().saveGroup(newGroup)) {
                    player.sendMessage("§aGroup '" + groupName + "' created successfully!");
                } else {
                    GroupManager.deleteGroup(newGroup.getName());
                    player.sendMessage("§cCould not create the group because it could not be saved.");
                }
            }
            return true;
        }

        // Handled before the group lookup so that "off" never has to resolve to a real group.
        if (action.equals("link") && groupName.equalsIgnoreCase("off")) {
            Events.pendingGroupLink.remove(player.getUniqueId());
            player.sendMessage("§cLink mode disabled.");
            return true;
        }

        // Only leave, link, add and remove use this lookup; an unknown action with a valid group
        // falls through to the usage at the end.
        Group group = GroupManager.getGroup(groupName);
        if (group == null) {
            player.sendMessage("§cGroup not found.");
            return true;
        }

        if (action.equals("leave")) {
            if (args.length != 2) {
                player.sendMessage("§eUsage: /rgroup leave <group>");
                return true;
            }

            UUID playerId = player.getUniqueId();
            // Membership is checked against the keys of the members map.
            if (!group.getMembers().containsKey(playerId)) {
                player.sendMessage("§cYou are not a member of that group.");
                return true;
            }
            // The primary owner is kept in a separate owner field, and this rule stops that player
            // from leaving and orphaning the group.
            if (group.getOwner().equals(playerId)) {
                player.sendMessage("§cThe primary owner cannot leave. Transfer primary ownership first.");
                return true;
            }

            // The old role is captured before removal so that a failed save can re-add the member
            // with the same role.
            String oldRole = group.getMembers().get(playerId);
            group.removeMember(playerId);
            ReinforcementPlugin plugin = JavaPlugin.getPlugin(ReinforcementPlugin.class);
            if (!plugin.getSqlBridge().saveGroup(group)) {
                group.addMember(playerId, oldRole);
                player.sendMessage("§cCould not leave the group because the change could not be saved.");
                return true;
            }
            player.sendMessage("§aYou left reinforcement group '" + group.getName() + "'.");
            return true;
        }

        if (action.equals("link")) {
            // Linking needs weight 4 or more, or the reinforcement.admin permission.
            if (group.getRoleWeight(player.getUniqueId()) < 4 && !player.hasPermission("reinforcement.admin")) {
                player.sendMessage("§cYou must be an Owner of the target group to link blocks to it.");
                return true;
            }

            // The stored value is the group's own name, and it stays until "/rgroup link off" or
            // "/rlink off" removes it.
            Events.pendingGroupLink.put(player.getUniqueId(), group.getName());
            player.sendMessage("§aLink mode activated indefinitely.");
            player.sendMessage("§7Punch blocks you own to assign them to §b" + group.getName() + "§7.");
            player.sendMessage("§7Type §e/rgroup link off §7to stop.");
            return true;
        }

        if (action.equals("add")) {
            if (args.length != 3) {
                sendUsage(player);
                return true;
            }

            // The reinforcement.admin permission is treated as weight 5, which passes every rank
            // check in this class.
            int actorWeight = player.hasPermission("reinforcement.admin")
                    ? 5
                    : group.getRoleWeight(player.getUniqueId());
            // Inviting needs weight 3 or more.
            if (actorWeight < 3) {
                player.sendMessage("§cYou must be an Admin or higher to invite members.");
                return true;
            }

            // Only an online player with an exact name match can be invited.
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                player.sendMessage("§cPlayer " + args[2] + " is not online.");
                return true;
            }

            // Delivery and acceptance of the invite belong to Events.sendGroupInvite; no
            // membership changes or saves happen here.
            Events.sendGroupInvite(player, target, group);
            return true;
        }

        if (action.equals("remove")) {
            if (args.length != 3) {
                sendUsage(player);
                return true;
            }

            // The target may be given as a UUID or as a last-known name; see findMember.
            UUID targetId = findMember(group, args[2]);
            if (targetId == null) {
                player.sendMessage("§cNo group member matches '" + args[2] + "'. Use their last-known name or UUID.");
                return true;
            }

            int actorWeight = player.hasPermission("reinforcement.admin")
                    ? 5
                    : group.getRoleWeight(player.getUniqueId());
            // The actor must strictly outrank the target. For example, weight 4 can remove weight
            // 3, but weight 3 cannot remove another 3, and no one can remove themselves, because
            // their own weight is never lower than itself.
            if (actorWeight < 3 || actorWeight <= group.getRoleWeight(targetId)) {
                player.sendMessage("§cYou can only remove members with a lower rank.");
                return true;
            }

            // Same capture-remove-save-restore order as leave, so a failed save leaves membership
            // unchanged.
            String oldRole = group.getMembers().get(targetId);
            group.removeMember(targetId);
            ReinforcementPlugin plugin = JavaPlugin.getPlugin(ReinforcementPlugin.class);
            if (!plugin.getSqlBridge().saveGroup(group)) {
                group.addMember(targetId, oldRole);
                player.sendMessage("§cCould not remove the member because the group could not be saved.");
                return true;
            }

            // The display name comes from the online player, then the cached offline name, then
            // the UUID string when no name is known.
            Player onlineTarget = Bukkit.getPlayer(targetId);
            String cachedName = Bukkit.getOfflinePlayer(targetId).getName();
            String targetName = onlineTarget != null
                    ? onlineTarget.getName()
                    : cachedName == null ? targetId.toString() : cachedName;
            player.sendMessage("§cRemoved " + targetName + " from group " + group.getName() + ".");
            if (onlineTarget != null) {
                onlineTarget.sendMessage("§cYou were removed from reinforcement group '" + group.getName() + "'.");
            }
            return true;
        }

        sendUsage(player);
        return true;
    }

    /**
     * A string that parses as a UUID is matched only by key, so a valid UUID that is not a member
     * returns null without searching names. Anything else is compared case-insensitively against
     * each member's cached name, and the first match in map iteration order wins.
     */
    private static UUID findMember(Group group, String identifier) {
        try {
            UUID uuid = UUID.fromString(identifier);
            return group.getMembers().containsKey(uuid) ? uuid : null;
        } catch (IllegalArgumentException ignored) {
            for (UUID memberId : group.getMembers().keySet()) {
                String memberName = Bukkit.getOfflinePlayer(memberId).getName();
                if (memberName != null && memberName.equalsIgnoreCase(identifier)) return memberId;
            }
            return null;
        }
    }

    private static void sendUsage(Player player) {
        player.sendMessage("§eUsage: /rgroup <gui|invites|create|add|join|deny|remove|leave|link> [group] [playerName|uuid]");
        player.sendMessage("§7Invites require the target to be online; removals support offline members.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first argument is completed from a fixed option list by lowercase prefix.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            String[] options = {"help", "create", "gui", "invites", "add", "join", "deny", "remove", "leave", "link"};
            for (String opt : options) {
                if (opt.startsWith(partial)) completions.add(opt);
            }
        } else if (args.length == 2) {
            // For join and deny, only the player's single active invite is suggested, when it
            // matches the typed prefix.
            if (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("deny")) {
                if (sender instanceof Player player) {
                    String invite = Events.getActiveInvite(player.getUniqueId());
                    if (invite != null && invite.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(invite);
                    }
                }
            } else if (!args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("help") && !args[0].equalsIgnoreCase("invites") && sender instanceof Player player) {
                String partial = args[1].toLowerCase();
                for (Group g : GroupManager.getAllGroups()) {
                    if ((g.getOwner().equals(player.getUniqueId()) || g.getMembers().containsKey(player.getUniqueId())) && g.getName().toLowerCase().startsWith(partial)) {
                        completions.add(g.getName());
                    }
                }
            }
        }
        return completions;
    }
}
