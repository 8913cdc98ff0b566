/*
 * Toggles a per-player reinforcement mode that records which group a player's new reinforcements
 * are credited to, and prints the command help. The static map is the shared state: a key present
 * means the mode is on, and other code reads it through getToggledPlayers. When the mode is
 * enabled, the group comes either from the first argument, which must name a group the player
 * belongs to, or from the player's personal "@name" group, which is created and saved on first
 * use. Before the map entry is written, RaCommand.disable is called for the player.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@CommandInfo(command = "re", permission = "")
public class ReCommand implements PluginCommand {

    /**
     * Maps a player UUID to the group name as the Group object reports it, not the raw typed
     * argument. It is static, so every command instance shares it, and it lives only in memory.
     */
    private static final Map<UUID, String> toggledPlayers = new HashMap<>();

    public static Map<UUID, String> getToggledPlayers() {
        return toggledPlayers;
    }

    @Override
    public boolean execute(CommandSender sender, Command cmd, String label, String[] args) {
        // Help and wiki information
        if (label.equalsIgnoreCase("reinforcement") || (args.length > 0 && args[0].equalsIgnoreCase("help"))) {
            sender.sendMessage("§8=== §bReinforcement Commands §8===");
            sender.sendMessage("§e/re [group] §7- Toggle reinforcement mode (defaults to Personal)");
            sender.sendMessage("§e/ra [group] [cap|max] §7- Reinforce blocks as you build");
            sender.sendMessage("§e/rlink <group> §7- Transfer a block you own to a group");
            sender.sendMessage("§e/rv [on|off|showgroup <name|id|off>] §7- Toggle proximity viewing and filter its group");
            sender.sendMessage("§e/rsettings §7- Customize your hologram display");
            sender.sendMessage("§e/rgroup gui §7- Open group manager");
            sender.sendMessage("§e/rgroup create <name> §7- Create a new group");
            sender.sendMessage("§e/radmin §7- Open server admin reinforcement tools");
            sender.sendMessage("§8Wiki: §7(Link coming soon)");
            return true;
        }

        // Non-player senders who got past the help branch receive nothing, and the command still
        // reports success.
        if (!(sender instanceof Player player)) return true;
        UUID uuid = player.getUniqueId();

        // Any /re while the mode is on turns it off, whatever the arguments. For example, "/re
        // Town" while enabled for the personal group disables the mode instead of switching
        // groups.
        if (toggledPlayers.containsKey(uuid)) {
            toggledPlayers.remove(uuid);
            player.sendMessage("§cReinforcement mode disabled.");
        } else {
            String targetGroup;

            if (args.length > 0) {
                targetGroup = args[0];
                Group group = GroupManager.getGroup(targetGroup);
                if (group == null) {
                    player.sendMessage("§cThat group does not exist.");
                    return true;
                }
                // A role weight of 0 is treated as not being a member.
                if (group.getRoleWeight(uuid) == 0) {
                    player.sendMessage("§cYou must be a member of that group to reinforce for it.");
                    return true;
                }
                targetGroup = group.getName();
            } else {
                Group personalGroup = getOrCreatePersonalGroup(player);
                if (personalGroup == null) {
                    player.sendMessage("§cYour personal reinforcement group could not be loaded.");
                    return true;
                }
                targetGroup = personalGroup.getName();
            }

            // RaCommand.disable always runs before the new entry is stored, whichever branch chose
            // the group.
            RaCommand.disable(uuid);
            toggledPlayers.put(uuid, targetGroup);
            player.sendMessage("§aReinforcement mode enabled for group: §b" + targetGroup);
        }
        return true;
    }

    /**
     * Builds the name "@" plus the current player name, looks it up, and if it is absent creates
     * it with this player as owner and saves it through the SQL bridge. It returns null when
     * creation gives null, or when a group with that name is owned by a different UUID, so callers
     * must handle null.
     */
    public static Group getOrCreatePersonalGroup(Player player) {
        String personalName = "@" + player.getName();
        Group group = GroupManager.getGroup(personalName);
        if (group == null) {
            group = GroupManager.createGroup(personalName, player.getUniqueId());
            if (group != null) {
                ReinforcementPlugin plugin = JavaPlugin.getPlugin(ReinforcementPlugin.class);
                plugin.getSqlBridge().saveGroup(group);
            }
        }

        if (group != null && !group.getOwner().equals(player.getUniqueId())) {
            return null;
        }

        return group;
    }
}
