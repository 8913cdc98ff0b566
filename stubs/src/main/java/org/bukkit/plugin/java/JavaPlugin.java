/* Stand-in for the Paper server API: base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    static final Map<Class<?>, JavaPlugin> INSTANCES = new ConcurrentHashMap<>();
    /** The plug-in being instantiated by LoadedPlugin. */
    static LoadedPlugin loading;

    private final LoadedPlugin loaded;
    private FileConfiguration config;

    protected JavaPlugin() {
        loaded = loading;
        if (loaded == null) {
            throw new IllegalStateException("plug-ins are created by the server");
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The loaded instance of that main class. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        JavaPlugin plugin = INSTANCES.get(type);
        if (plugin == null) {
            throw new IllegalStateException(type.getName() + " is not loaded");
        }
        return type.cast(plugin);
    }

    @Override
    public String getName() {
        return loaded.name;
    }

    public Logger getLogger() {
        return loaded.logger;
    }

    public Server getServer() {
        return loaded.server;
    }

    /** plugins/&lt;name&gt; in the server folder. */
    public File getDataFolder() {
        return loaded.dataFolder;
    }

    /** A file packed with the plug-in (its jar or classes folder), or null. */
    public InputStream getResource(String filename) {
        URL url = loaded.loader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The command declared in plugin.yml under that name, or null. */
    public PluginCommand getCommand(String name) {
        return loaded.commands.get(name.toLowerCase());
    }

    /** config.yml from the data folder, with the packed config.yml answering for missing keys. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        File file = new File(getDataFolder(), "config.yml");
        try (Reader values = file.exists() ? Files.newBufferedReader(file.toPath()) : null;
             InputStream packed = getResource("config.yml");
             Reader defaults = packed == null ? null : new InputStreamReader(packed, StandardCharsets.UTF_8)) {
            config = new FileConfiguration(values, defaults);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the packed config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream packed = getResource("config.yml")) {
            if (packed != null) {
                Files.createDirectories(getDataFolder().toPath());
                Files.copy(packed, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
