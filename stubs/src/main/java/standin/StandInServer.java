/* Stand-in for the Paper server API: the server itself (one world, players, plug-ins, commands, ticks). */
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.LoadedPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * It holds a single world, and time passes only through tick(); a Paper server runs its own ticks
 * and may hold several worlds.
 */
public final class StandInServer implements Server {
    private final Consumer<String> out;
    private final World world;
    private final UserCache users;
    /** The world's blocks are kept here between starts, as a server keeps its world folder. */
    private final java.nio.file.Path worldFile;
    private final Scheduler scheduler = new Scheduler(this);
    private final EventBus events = new EventBus(this);
    private final List<LoadedPlugin> plugins = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private StandInServer(File serverFolder, Consumer<String> out) {
        this.out = out;
        this.world = new World("world", this::print);
        this.users = new UserCache(new File(serverFolder, "usercache.yml").toPath());
        this.worldFile = new File(serverFolder, "world.txt").toPath();
        try {
            world.load(worldFile);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Creates the server folder if needed, makes this the current server, then loads and enables the plug-ins. */
    public static StandInServer start(File serverFolder, Consumer<String> out, File... pluginFiles) {
        serverFolder.mkdirs();
        StandInServer server = new StandInServer(serverFolder, out);
        Bukkit.setServer(server);
        File pluginsFolder = new File(serverFolder, "plugins");
        for (File file : pluginFiles) {
            try {
                LoadedPlugin plugin = new LoadedPlugin(file, pluginsFolder, server, server::print);
                server.plugins.add(plugin);
                server.defaultPermissions.addAll(plugin.getDefaultPermissions());
            } catch (Exception | LinkageError e) {
                server.printError("Could not load " + file, e);
            }
        }
        for (LoadedPlugin plugin : server.plugins) {
            try {
                plugin.enable();
            } catch (RuntimeException | LinkageError e) {
                server.printError("Error enabling " + plugin.getPlugin().getName(), e);
            }
        }
        return server;
    }

    /** Disables the plug-ins (last loaded first), drops pending tasks, saves the user cache, leaves Bukkit. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            LoadedPlugin plugin = plugins.get(i);
            try {
                plugin.disable();
            } catch (Exception | LinkageError e) {
                printError("Error disabling " + plugin.getPlugin().getName(), e);
            }
        }
        plugins.clear();
        scheduler.cancelAll();
        long now = System.currentTimeMillis();
        for (Player player : onlinePlayers()) {
            users.remember(player.getName(), player.getUniqueId(), now);
        }
        users.save();
        try {
            world.save(worldFile);
        } catch (java.io.IOException e) {
            printError("Could not save the world", e);
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    public World getWorld() {
        return world;
    }

    /** Logs a player in at (0.5, 65, 0.5) facing south (yaw 0, pitch 0); admin players have every permission. */
    public Player join(String name, boolean admin) {
        if (getPlayerExact(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        Player player = new Player(name, new Location(world, 0.5, 65, 0.5, 0f, 0f),
                admin ? permission -> true : defaultPermissions::contains, this::print);
        world.addEntity(player);
        online.put(name.toLowerCase(), player);
        users.remember(name, player.getUniqueId(), System.currentTimeMillis());
        users.save();
        events.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        events.callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase());
        player.remove();
        users.remember(player.getName(), player.getUniqueId(), System.currentTimeMillis());
        users.save();
    }

    /** Prints `[console] text`, may do everything. */
    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs "label args..." (a leading slash is allowed): finds the command by name or alias ignoring case, checks its
     * permission, calls its executor and prints the usage when it returns false. False when there is no such command.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = stripSlash(commandLine.strip());
        if (line.isEmpty()) {
            return false;
        }
        String[] parts = line.split(" +");
        String label = parts[0].toLowerCase();
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!mayUse(sender, command)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, args)) && !command.getUsage().isEmpty()) {
                for (String usageLine : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usageLine);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            printError("Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Completions for a partly typed line: command labels while the first word is typed, then the command's tab
     * completer with the arguments (the last one may be ""), or online player names when it has none.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = stripSlash(commandLine.stripLeading());
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase();
            return plugins.stream().flatMap(plugin -> plugin.getCommands().stream())
                    .filter(command -> mayUse(sender, command))
                    .flatMap(command -> Stream.concat(Stream.of(command.getName()), command.getAliases().stream()))
                    .filter(label -> label.toLowerCase().startsWith(prefix))
                    .sorted().toList();
        }
        String label = line.substring(0, space).toLowerCase();
        PluginCommand command = findCommand(label);
        if (command == null || !mayUse(sender, command)) {
            return List.of();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        TabCompleter completer = command.getTabCompleter();
        if (completer != null) {
            try {
                List<String> completions = completer.onTabComplete(sender, command, label, args);
                if (completions != null) {
                    return completions;
                }
            } catch (RuntimeException | LinkageError e) {
                printError("Exception completing command '" + label + "' in plugin " + command.getPlugin().getName(), e);
                return List.of();
            }
        }
        String last = args[args.length - 1].toLowerCase();
        return onlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(last)).sorted().toList();
    }

    /** Runs the scheduler tick by tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    void printError(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        print(message + System.lineSeparator() + trace.toString().stripTrailing());
    }

    private static String stripSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private PluginCommand findCommand(String label) {
        for (LoadedPlugin plugin : plugins) {
            for (PluginCommand command : plugin.getCommands()) {
                if (command.getName().equalsIgnoreCase(label)
                        || command.getAliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(label))) {
                    return command;
                }
            }
        }
        return null;
    }

    private static boolean mayUse(CommandSender sender, PluginCommand command) {
        return command.getPermission() == null || command.getPermission().isEmpty() || sender.hasPermission(command.getPermission());
    }

    private List<Player> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    // org.bukkit.Server

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : users.get(id);
    }

    @Override
    public Player getPlayer(UUID id) {
        return onlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Ignores case. */
    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public World getWorld(String name) {
        // Names are compared with case; Paper's getWorld ignores case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id) {
        return new PlayerProfile(id);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }
}
