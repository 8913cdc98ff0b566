/* Stand-in for the Paper server API: loads one plug-in (jar or classes folder) with its own class loader. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in internal, used by the server. Classes and resources found in the plug-in are loaded child-first, so
 * every load gets fresh classes (and static state) even when the same classes are on the caller's class path.
 */
public final class LoadedPlugin {
    final String name;
    final File dataFolder;
    final Server server;
    final Logger logger;
    final ChildFirstLoader loader;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final JavaPlugin plugin;

    /** Reads plugin.yml and creates the main class; does not enable it. */
    public LoadedPlugin(File source, File pluginsFolder, Server server, Consumer<String> out) throws IOException, ReflectiveOperationException {
        this.server = server;
        this.loader = new ChildFirstLoader(source.toURI().toURL(), LoadedPlugin.class.getClassLoader());
        try {
            URL descriptionUrl = loader.findResource("plugin.yml");
            if (descriptionUrl == null) {
                throw new IOException(source + " has no plugin.yml");
            }
            Map<?, ?> description;
            try (InputStream in = descriptionUrl.openStream()) {
                description = new Yaml().load(in);
            }
            // Bukkit rejects a plugin.yml without name, version or main, but this stub never reads
            // version and turns a missing name into the text "null". A missing main only fails
            // later, in Class.forName.
            this.name = String.valueOf(description.get("name"));
            this.dataFolder = new File(pluginsFolder, name);
            this.logger = createLogger(name, out);

            Class<?> mainClass = Class.forName(String.valueOf(description.get("main")), true, loader);
            synchronized (JavaPlugin.class) {
                JavaPlugin.loading = this;
                try {
                    plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
                } finally {
                    JavaPlugin.loading = null;
                }
            }
            JavaPlugin.INSTANCES.put(mainClass, plugin);

            if (description.get("commands") instanceof Map<?, ?> declared) {
                declared.forEach((key, value) -> {
                    Map<?, ?> properties = value instanceof Map<?, ?> map ? map : Map.of();
                    Object aliases = properties.get("aliases");
                    List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                            : aliases == null ? List.of() : List.of(String.valueOf(aliases));
                    Object usage = properties.get("usage");
                    Object permission = properties.get("permission");
                    String commandName = String.valueOf(key).toLowerCase();
                    commands.put(commandName, new PluginCommand(commandName, aliasList, usage == null ? "" : String.valueOf(usage),
                            permission == null ? null : String.valueOf(permission), plugin));
                });
            }
            if (description.get("permissions") instanceof Map<?, ?> declared) {
                declared.forEach((key, value) -> {
                    Object byDefault = value instanceof Map<?, ?> map ? map.get("default") : null;
                    // Unlike Bukkit, this stub gives "not op" permissions to every player,
                    // operators included; in Bukkit, "not op" withholds them from operators, and
                    // "op" (the default when none is given) grants them to operators. The stub
                    // also ignores "op" defaults and permission children.
                    if ("true".equals(String.valueOf(byDefault)) || "not op".equals(String.valueOf(byDefault))) {
                        defaultPermissions.add(String.valueOf(key));
                    }
                });
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            loader.close();
            throw e;
        }
    }

    private static Logger createLogger(String name, Consumer<String> out) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + name + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                out.accept(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public Collection<PluginCommand> getCommands() {
        return commands.values();
    }

    /** Permissions plugin.yml gives to every player (default: true or not op). */
    public Set<String> getDefaultPermissions() {
        return defaultPermissions;
    }

    public void enable() {
        plugin.onEnable();
    }

    /** Calls onDisable, forgets the instance and closes the class loader. */
    public void disable() throws IOException {
        try {
            plugin.onDisable();
        } finally {
            JavaPlugin.INSTANCES.remove(plugin.getClass(), plugin);
            loader.close();
        }
    }

    static final class ChildFirstLoader extends URLClassLoader {
        ChildFirstLoader(URL url, ClassLoader parent) {
            super(new URL[]{url}, parent);
        }

        @Override
        protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(className)) {
                Class<?> type = findLoadedClass(className);
                if (type == null && !className.startsWith("java.")) {
                    try {
                        type = findClass(className);
                    } catch (ClassNotFoundException notInPlugin) {
                        // fall through to the parent
                    }
                }
                if (type == null) {
                    type = super.loadClass(className, false);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }

        @Override
        public URL getResource(String resourceName) {
            URL url = findResource(resourceName);
            return url != null ? url : super.getResource(resourceName);
        }
    }
}
