/*
 * The plugin's entry point. onEnable readies config.yml and the reinforcement tiers, logs the
 * forcefield settings, opens the SQLite store, loads the groups and then the reinforced blocks, and
 * registers the listener and every command class through its @CommandInfo. onDisable closes the
 * store; every change has already been written when it happened.
 */
package com.soltarix.reinforcement;

import com.soltarix.reinforcement.commands.CommandInfo;
import com.soltarix.reinforcement.commands.PluginCommand;
import com.soltarix.reinforcement.commands.RSettingsCommand;
import com.soltarix.reinforcement.commands.RaCommand;
import com.soltarix.reinforcement.commands.RadminCommand;
import com.soltarix.reinforcement.commands.ReCommand;
import com.soltarix.reinforcement.commands.RgroupCommand;
import com.soltarix.reinforcement.commands.RlinkCommand;
import com.soltarix.reinforcement.commands.RvCommand;
import com.soltarix.reinforcement.utils.ConfigurationYaml;
import com.soltarix.reinforcement.utils.ForcefieldConfig;
import com.soltarix.reinforcement.utils.SQLBridge;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class ReinforcementPlugin extends JavaPlugin {
    private SQLBridge sqlBridge;

    public SQLBridge getSqlBridge() {
        return sqlBridge;
    }

    @Override
    public void onEnable() {
        ConfigurationYaml.load(this);
        ReinforceMaterial.load(this);
        ForcefieldConfig.logConfiguration(this);

        sqlBridge = new SQLBridge(this);
        sqlBridge.loadAllGroups();
        sqlBridge.loadAllBlocks();

        getServer().getPluginManager().registerEvents(new Events(), this);
        for (PluginCommand command : List.of(new ReCommand(), new RaCommand(), new RvCommand(), new RSettingsCommand(),
                new RgroupCommand(), new RlinkCommand(), new RadminCommand())) {
            registerCommand(command);
        }
    }

    /**
     * Binds the plugin.yml command named by the class's @CommandInfo to it. A non-empty permission
     * is checked before execute runs, and classes that complete arguments also become the tab
     * completer.
     */
    private void registerCommand(PluginCommand handler) {
        CommandInfo info = handler.getClass().getAnnotation(CommandInfo.class);
        org.bukkit.command.PluginCommand command = getCommand(info.command());
        command.setExecutor((sender, cmd, label, args) -> {
            if (!info.permission().isEmpty() && !sender.hasPermission(info.permission())) {
                sender.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
            return handler.execute(sender, cmd, label, args);
        });
        if (handler instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    @Override
    public void onDisable() {
        if (sqlBridge == null || sqlBridge.getConnection() == null) return;
        try {
            sqlBridge.getConnection().close();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Failed to close the reinforcement database.", e);
        }
    }
}
