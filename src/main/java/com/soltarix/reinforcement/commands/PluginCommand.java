/*
 * This is the shared contract that each plugin command class implements to handle its invocation.
 */
package com.soltarix.reinforcement.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface PluginCommand {
    boolean execute(CommandSender sender, Command command, String label, String[] args);
}
