/* Stand-in for the Paper server API: a command declared in a plug-in's plugin.yml. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/**
 * The executor is null until set, unlike Paper, where it defaults to the owning plugin.
 */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, Plugin plugin) {
        super(name, aliases, usage, permission);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
