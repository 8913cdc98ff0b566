/* Stand-in for the Paper server API: the stand-in server's main class, reading test lines (join, click, break...) from standard input. */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each line fires its events on the reading thread, one after another, and then ticks once; on a
 * Paper server events come from clients and ticks run by themselves.
 */
public class Console {
    private static final String USAGE = String.join("\n",
            "lines: join <name> [admin] | quit <name> | cmd <player> <command line> | console <command line>",
            "  tab <player> <partial command line> | chat <player> <message>",
            "  setblock <x> <y> <z> <MATERIAL> | block <x> <y> <z>",
            "  give <player> <MATERIAL> [amount] | hold <player> <MATERIAL> [amount] | inv <player>",
            "  gamemode <player> <survival|creative> | tp <player> <x> <y> <z> [yaw pitch] | look <player> <yaw> <pitch>",
            "  click <player> <left|right> <x> <y> <z> [FACE] | break <player> <x> <y> <z> | place <player> <x> <y> <z> [MATERIAL]",
            "  menu <player> | slot <player> <raw slot> | close <player> | holograms <player> | particles <player>",
            "  explode <x> <y> <z> [radius] | tick [n] | stop | help");

    private final StandInServer server;
    private boolean stopped;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar stand-in-server.jar <serverFolder> <plugin jar or classes dir>...");
            System.exit(2);
        }
        File[] plugins = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            plugins[i - 1] = new File(args[i]);
        }
        StandInServer server = StandInServer.start(new File(args[0]), System.out::println, plugins);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) {
            server.print("> " + line);
            console.handle(line);
        }
        if (!console.stopped) {
            server.stop();
        }
        System.exit(0);
    }

    /** Runs one line, then one tick (`tick n` runs n ticks; blank, unknown, failing and `stop` lines run none). */
    public void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String verb = trimmed.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // The rest keeps its trailing spaces: "tab Alice re " completes an empty last argument.
        String rest = afterWord(line);
        String[] a = trimmed.split(" +");
        try {
            switch (verb) {
                case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("admin"));
                case "quit" -> server.quit(a[1]);
                case "cmd" -> cmd(player(a[1]), afterWord(rest));
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.strip());
                case "tab" -> server.print("[tab] " + String.join(", ", server.tabComplete(player(a[1]), afterWord(rest))));
                case "chat" -> chat(player(a[1]), afterWord(rest).strip());
                case "setblock" -> block(a, 1).setType(material(a[4]));
                case "block" -> server.print("[world] " + coords(block(a, 1)) + ": " + block(a, 1).getType());
                case "give" -> player(a[1]).getInventory().addItem(item(a));
                case "hold" -> player(a[1]).getInventory().setItemInMainHand(item(a));
                case "inv" -> inv(player(a[1]));
                case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "tp" -> tp(player(a[1]), a);
                case "look" -> look(player(a[1]), a);
                case "click" -> click(player(a[1]), a);
                case "break" -> breakBlock(player(a[1]), block(a, 2));
                case "place" -> place(player(a[1]), block(a, 2), a.length > 5 ? material(a[5]) : null);
                case "menu" -> menu(player(a[1]));
                case "slot" -> slot(player(a[1]), Integer.parseInt(a[2]));
                case "close" -> close(player(a[1]));
                case "holograms" -> holograms(player(a[1]));
                case "particles" -> particles(player(a[1]));
                case "explode" -> explode(block(a, 1), a.length > 4 ? Integer.parseInt(a[4]) : 3);
                case "tick" -> {
                    server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                    return;
                }
                case "stop" -> {
                    stopped = true;
                    server.stop();
                    return;
                }
                case "help" -> server.print(USAGE);
                default -> {
                    server.print("unknown line: " + trimmed + "\n" + USAGE);
                    return;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            server.print("[error] missing arguments: " + trimmed);
            return;
        } catch (IllegalArgumentException | IllegalStateException e) {
            server.print("[error] " + e.getMessage());
            return;
        } catch (RuntimeException | LinkageError e) {
            server.printError("[error] " + trimmed, e);
            return;
        }
        server.tick(1);
    }

    /** The text after the first word, with its spacing kept. */
    private static String afterWord(String text) {
        String s = text.stripLeading();
        int space = s.indexOf(' ');
        return space < 0 ? "" : s.substring(space + 1);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("player not online: " + name);
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null) {
            throw new IllegalArgumentException("unknown material: " + name);
        }
        return material;
    }

    /** The block at the three int arguments starting at a[from]. */
    private Block block(String[] a, int from) {
        return server.getWorld().getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** give/hold: <player> <MATERIAL> [amount]. */
    private static ItemStack item(String[] a) {
        return new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
    }

    private static String coords(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void cmd(Player player, String commandLine) {
        if (!call(new PlayerCommandPreprocessEvent(player, "/" + commandLine)).isCancelled()) {
            // The line as typed is dispatched even if a handler changed the event's message; Paper
            // runs the changed message instead.
            server.dispatchCommand(player, commandLine);
        }
    }

    private void chat(Player player, String message) {
        if (!call(new AsyncChatEvent(player, Component.text(message))).isCancelled()) {
            // The event fires on the console thread, and the printed text ignores any change a
            // handler made to the event's message; Paper usually fires AsyncChatEvent off the main
            // thread and shows the changed message.
            server.print("<" + player.getName() + "> " + message);
        }
    }

    private void inv(Player player) {
        PlayerInventory inventory = player.getInventory();
        boolean any = false;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                server.print("[inv " + player.getName() + "] " + describe(slot, item));
                any = true;
            }
        }
        if (!any) {
            server.print("[inv " + player.getName() + "] empty");
        }
    }

    private void tp(Player player, String[] a) {
        Location to = new Location(player.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                a.length > 6 ? Float.parseFloat(a[5]) : player.getLocation().getYaw(),
                a.length > 6 ? Float.parseFloat(a[6]) : player.getLocation().getPitch());
        move(player, to);
    }

    private void look(Player player, String[] a) {
        Location from = player.getLocation();
        move(player, new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(), Float.parseFloat(a[2]), Float.parseFloat(a[3])));
    }

    /** The player stands at the new place while the event runs, and goes back if it is cancelled. */
    private void move(Player player, Location to) {
        Location from = player.getLocation().clone();
        // The player is moved before the event runs, so getLocation gives the target during it; on
        // Paper it still gives the old place until the handlers are done.
        player.teleport(to);
        PlayerMoveEvent event = call(new PlayerMoveEvent(player, to));
        if (event.isCancelled()) {
            player.teleport(from);
            server.print("[" + player.getName() + "] move cancelled");
        } else {
            player.teleport(event.getTo());
        }
    }

    /** A click on air is an air click, with no clicked block and no face. */
    private void click(Player player, String[] a) {
        Block block = block(a, 3);
        boolean air = block.getType().isAir();
        Action action = switch (a[2].toLowerCase(Locale.ROOT)) {
            case "left" -> air ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK;
            case "right" -> air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
            default -> throw new IllegalArgumentException("left or right, not " + a[2]);
        };
        BlockFace face = air ? null : a.length > 6 ? BlockFace.valueOf(a[6].toUpperCase(Locale.ROOT)) : faceToward(block, player.getEyeLocation());
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (call(new PlayerInteractEvent(player, action, hand.getType().isAir() ? null : hand, air ? null : block, face)).isCancelled()) {
            server.print("[world] click cancelled at " + coords(block));
        }
    }

    /** The face of the block whose axis dominates the offset from the block's centre to the eye. */
    private static BlockFace faceToward(Block block, Location eye) {
        double dx = eye.getX() - (block.getX() + 0.5);
        double dy = eye.getY() - (block.getY() + 0.5);
        double dz = eye.getZ() - (block.getZ() + 0.5);
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) {
            return dy >= 0 ? BlockFace.UP : BlockFace.DOWN;
        }
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return dz >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private void breakBlock(Player player, Block block) {
        Material type = block.getType();
        if (type.isAir()) {
            throw new IllegalArgumentException("nothing to break at " + coords(block));
        }
        if (call(new BlockBreakEvent(block, player)).isCancelled()) {
            server.print("[world] break cancelled at " + coords(block));
        } else {
            block.setType(Material.AIR);
            server.print("[world] broke " + type + " at " + coords(block));
        }
    }

    /** Places the given material, or one of the main-hand item (given back if the placement is cancelled). */
    private void place(Player player, Block block, Material given) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        Material type = given != null ? given : hand.getType();
        if (type.isAir() || !type.isBlock()) {
            throw new IllegalArgumentException(given != null ? type + " is not a block" : player.getName() + " holds no block");
        }
        if (given == null) {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        Material old = block.getType();
        block.setType(type);
        if (call(new BlockPlaceEvent(block, player)).isCancelled()) {
            block.setType(old);
            if (given == null) {
                hand.setAmount(hand.getAmount() + 1);
                inventory.setItemInMainHand(hand);
            }
            server.print("[world] place cancelled at " + coords(block));
        } else {
            server.print("[world] placed " + type + " at " + coords(block));
        }
    }

    private void menu(Player player) {
        String prefix = "[menu " + player.getName() + "] ";
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print(prefix + "none");
            return;
        }
        server.print(prefix + PlainTextComponentSerializer.plainText().serialize(view.title()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                server.print(prefix + describe(slot, item));
            }
        }
    }

    /** `slot: MATERIAL x amount "display name" [lore | lore]`. */
    private static String describe(int slot, ItemStack item) {
        StringBuilder text = new StringBuilder(slot + ": " + item.getType() + " x " + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.getLore() != null && !meta.getLore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : meta.getLore()) {
                lore.add(strip(line));
            }
            text.append(" [").append(String.join(" | ", lore)).append(']');
        }
        return text.toString();
    }

    private void slot(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no open menu");
        }
        // Only the event fires; nothing moves in the inventory whether or not it is cancelled,
        // whereas a real click moves the item unless a handler cancels it.
        call(new InventoryClickEvent(view, rawSlot));
    }

    private void close(Player player) {
        call(new InventoryCloseEvent(player));
        player.closeInventory();
    }

    private void holograms(Player player) {
        String prefix = "[holograms " + player.getName() + "] ";
        boolean any = false;
        for (Entity entity : server.getWorld().getEntities()) {
            if (entity instanceof TextDisplay display && entity.isValid() && player.canSee(entity)) {
                Location at = entity.getLocation();
                server.print(prefix + number(at.getX()) + " " + number(at.getY()) + " " + number(at.getZ()) + ": "
                        + strip(display.getText()).replace("\n", " | "));
                any = true;
            }
        }
        if (!any) {
            server.print(prefix + "none");
        }
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private void particles(Player player) {
        String prefix = "[particles " + player.getName() + "] ";
        Map<Particle, Integer> counts = player.getParticleCounts();
        if (counts.isEmpty()) {
            server.print(prefix + "none");
            return;
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((particle, count) -> parts.add(particle + " x " + count));
        server.print(prefix + String.join(", ", parts));
        counts.clear();
    }

    /** Every non-air block within the radius goes into the event's list; those still listed afterwards become air. */
    private void explode(Block center, int radius) {
        World world = server.getWorld();
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        call(new EntityExplodeEvent(center.getLocation(), blocks));
        // Cancelling the event is not checked; on Paper a cancelled EntityExplodeEvent breaks no
        // blocks.
        for (Block block : blocks) {
            block.setType(Material.AIR);
        }
        server.print("[world] explosion at " + coords(center) + " destroyed " + blocks.size() + " blocks");
    }
}
