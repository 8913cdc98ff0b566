/*
 * Static access to the plugin's config.yml. load writes the default file into the data folder when
 * it is missing and keeps the plugin's configuration, whose missing keys fall back to the defaults
 * shipped in the jar. Every getter reads one top-level key.
 */
package com.soltarix.reinforcement.utils;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigurationYaml {
    private static FileConfiguration config;

    private ConfigurationYaml() {
    }

    public static void load(JavaPlugin plugin) {
        plugin.saveDefaultConfig();
        config = plugin.getConfig();
    }

    public static String getString(String key) {
        return config.getString(key);
    }

    public static int getInt(String key) {
        return config.getInt(key);
    }

    public static int getInt(String key, int defaultValue) {
        return config.getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return config.getBoolean(key);
    }

    public static List<?> getList(String key) {
        return config.getList(key);
    }
}
