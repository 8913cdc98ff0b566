/*
 * Controls the proximity view of reinforced blocks. A static set records who has viewing on, and
 * Events.refreshRvForPlayer and Events.hideRvForPlayer apply each change. The showgroup subcommand
 * reads or replaces a group filter id kept in the player's PlayerSettings, which are loaded from
 * and saved to the SQL bridge. A filter id of 0 means no filter, so only groups with a positive
 * saved id can be chosen.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.utils.GroupManager;
import com.soltarix.reinforcement.utils.PlayerSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@CommandInfo(command = "rv", permission = "")
public class RvCommand implements PluginCommand, TabCompleter {

    /**
     * A player's presence in the set means viewing is on; the set is held in memory only and
     * shared by all instances.
     */
    private static final Set<UUID> toggledPlayers = new HashSet<>();

    public static Set<UUID> getToggledPlayers() {
        return toggledPlayers;
    }

    /**
     * Lets other code drop a player from the view set without sending a message or calling Events.
     */
    public static void clearPlayer(UUID playerId) {
        toggledPlayers.remove(playerId);
    }

    @Override
    public boolean execute(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        UUID playerId = player.getUniqueId();
        if (args.length > 0 && args[0].equalsIgnoreCase("showgroup")) {
            if (args.length == 1) {
                // A non-zero id whose group is not loaded is shown as "Group #id" instead of a
                // name.
                long groupId = settings(playerId).groupFilterId();
                Group filteredGroup = GroupManager.getGroupById(groupId);
                player.sendMessage(groupId == 0
                        ? "§eNearby group filter: none."
                        : "§eNearby group filter: §b" + (filteredGroup == null ? "Group #" + groupId : filteredGroup.getName()) + " §7(#" + groupId + ").");
                return true;
            }
            if (args.length != 2) {
                sendUsage(player);
                return true;
            }

            PlayerSettings current = settings(playerId);
            PlayerSettings updated;
            // "off" and "none" both clear the filter to 0.
            if (args[1].equalsIgnoreCase("off") || args[1].equalsIgnoreCase("none")) {
                updated = current.withGroupFilterId(0L);
            } else {
                // The name lookup is tried first and the numeric id second, so "/rv showgroup 12"
                // picks a group named "12" before group id 12.
                Group group = GroupManager.getGroup(args[1]);
                if (group == null) {
                    try { group = GroupManager.getGroupById(Long.parseLong(args[1])); } catch (NumberFormatException ignored) { }
                }
                if (group == null) {
                    player.sendMessage("§cNo reinforcement group matches '" + args[1] + "'.");
                    return true;
                }
                // Ids of 0 or below are refused, because 0 already means no filter.
                if (group.getId() <= 0L) {
                    player.sendMessage("§cThat group has no saved ID and cannot be used as a filter yet.");
                    return true;
                }
                updated = current.withGroupFilterId(group.getId());
            }

            // Settings are saved before any confirmation; on failure the player is told and no
            // refresh happens.
            if (!plugin().getSqlBridge().savePlayerSettings(playerId, updated)) {
                player.sendMessage("§cCould not save your reinforcement settings. Check the server log.");
                return true;
            }

            if (updated.groupFilterId() == 0L) {
                player.sendMessage("§aNearby group filter cleared.");
            } else {
                Group group = GroupManager.getGroupById(updated.groupFilterId());
                player.sendMessage("§aNearby group filter set to §b" + (group == null ? "Group #" + updated.groupFilterId() : group.getName()) + "§a.");
            }
            // The view refreshes only when viewing is on; otherwise the new filter applies the
            // next time it is switched on.
            if (toggledPlayers.contains(playerId)) com.soltarix.reinforcement.Events.refreshRvForPlayer(player);
            return true;
        }

        // On/off/toggle command shape.
        if (args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
            sendUsage(player);
            return true;
        }

        // With no argument the state flips; "on" or "off" sets it outright. For example, "/rv on"
        // while already on keeps it on and refreshes again.
        boolean turnOn = !toggledPlayers.contains(playerId);
        if (args.length == 1) turnOn = args[0].equalsIgnoreCase("on");

        if (turnOn) {
            toggledPlayers.add(playerId);
            player.sendMessage("§aProximity block viewing enabled.");
            com.soltarix.reinforcement.Events.refreshRvForPlayer(player);
        } else {
            toggledPlayers.remove(playerId);
            player.sendMessage("§cProximity block viewing disabled.");
            com.soltarix.reinforcement.Events.hideRvForPlayer(player, true);
        }
        return true;
    }

    private static void sendUsage(Player player) {
        player.sendMessage("§eUsage: /rv [on|off|showgroup <name|id|off>]");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            for (String option : List.of("on", "off", "showgroup")) {
                if (option.startsWith(args[0].toLowerCase())) completions.add(option);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("showgroup")) {
            String partial = args[1].toLowerCase();
            if ("off".startsWith(partial)) completions.add("off");
            for (Group group : GroupManager.getAllGroups()) {
                if (group.getName().toLowerCase().startsWith(partial)) completions.add(group.getName());
            }
        }
        return completions;
    }

    /**
     * Settings are fetched from the SQL bridge on every call rather than kept in this class.
     */
    private static PlayerSettings settings(UUID playerId) {
        return plugin().getSqlBridge().getPlayerSettings(playerId);
    }

    private static ReinforcementPlugin plugin() {
        return JavaPlugin.getPlugin(ReinforcementPlugin.class);
    }
}
