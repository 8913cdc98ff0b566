/*
 * Sets or clears the player's pending link group in Events.pendingGroupLink, the same map that
 * "/rgroup link" writes. Setting it requires the owner weight or the admin permission, and the
 * value stays until it is cleared.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.utils.GroupManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@CommandInfo(command = "rlink", permission = "")
public class RlinkCommand implements PluginCommand {

    @Override
    public boolean execute(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders are ignored silently.
        if (!(sender instanceof Player player)) return true;
        
        if (args.length == 0) {
            player.sendMessage("§cUsage: /rlink <groupName> (or '/rlink off' to cancel)");
            return true;
        }
        
        String targetGroup = args[0];
        
        // Disable mode if word is "off" or it names the group already being linked
        if (targetGroup.equalsIgnoreCase("off") || targetGroup.equalsIgnoreCase(Events.pendingGroupLink.get(player.getUniqueId()))) {
            Events.pendingGroupLink.remove(player.getUniqueId());
            player.sendMessage("§cLink mode disabled.");
            return true;
        }
        
        Group group = GroupManager.getGroup(targetGroup);
        if (group == null) {
            player.sendMessage("§cGroup '" + targetGroup + "' does not exist.");
            return true;
        }
        
        // The same weight-4-or-admin rule as "/rgroup link".
        if (group.getRoleWeight(player.getUniqueId()) < 4 && !player.hasPermission("reinforcement.admin")) {
            player.sendMessage("§cYou must be an Owner of the target group to link blocks to it.");
            return true;
        }
        
        // The group's own name is stored, not the typed argument.
        Events.pendingGroupLink.put(player.getUniqueId(), group.getName());
        player.sendMessage("§aLink mode activated indefinitely.");
        player.sendMessage("§7Punch blocks you own to assign them to §b" + group.getName() + "§7.");
        player.sendMessage("§7Type §e/rlink off §7to stop.");
        return true;
    }
}
