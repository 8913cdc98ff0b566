/*
 * Handles /rsettings by opening the settings menu, but only for an in-game player who gives no
 * arguments; consoles and extra arguments get a message instead, and it always returns true so
 * Bukkit shows no usage text.
 */
package com.soltarix.reinforcement.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@CommandInfo(
        command = "rsettings",
        description = "Configure personal reinforcement holograms."
)
public class RSettingsCommand implements PluginCommand {

    @Override
    public boolean execute(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players in-game.");
            return true;
        }
        if (args.length > 0) {
            player.sendMessage("§eUsage: /rsettings");
            return true;
        }
        PlayerSettingsGUI.open(player);
        return true;
    }
}
