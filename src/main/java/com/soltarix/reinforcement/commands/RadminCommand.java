/*
 * Handles the /radmin admin command: it checks the admin permission, then sends the first argument
 * to group search, inspection, deletion, clearing, forcefield listing, removal by crosshair or by
 * coordinates, and purging of records in air. AdminService does the data work and AdminGUI does
 * the panels. Destructive actions take two steps. Console senders must repeat the command with a
 * trailing "confirm" argument. Players get either a GUI confirmation or a PendingAction stored per
 * UUID in a shared static map, which /radmin confirm removes and runs only if it has not expired
 * and the player still has the permission. The public prompt methods and clearPlayer let other
 * code create or drop those pending entries, and tab completion mirrors the subcommands.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.ReinforcedBlock;
import com.soltarix.reinforcement.utils.AdminService;
import com.soltarix.reinforcement.utils.ForcefieldConfig;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

@CommandInfo(command = "radmin", description = "Server administrator reinforcement management", permission = "reinforcement.admin", usage = "/radmin help")
public class RadminCommand implements PluginCommand, TabCompleter {
    /**
     * Checked at command entry, and again in the public prompt methods and at confirm time,
     * because those paths can be reached without passing through execute's gate.
     */
    private static final String ADMIN_PERMISSION = "reinforcement.admin";
    /**
     * A pending action expires this many milliseconds after it is created: a prompt at t=1,000,000
     * stores expiresAt 1,060,000, and a confirm at 1,060,001 is rejected.
     */
    private static final long CONFIRMATION_LIFETIME_MILLIS = 60_000L;

    /**
     * Decides which perform method confirm calls once the stored action is accepted.
     */
    private enum PendingType {
        REMOVE_REINFORCEMENT,
        PURGE_AIR
    }

    /**
     * The radius field is only read for PURGE_AIR; removal prompts store 0.
     */
    private record PendingAction(PendingType type, Location location, int radius, long expiresAt) {
    }

    /**
     * Holds at most one entry per player UUID, so a new prompt replaces any older one and only the
     * latest can be confirmed. Entries leave only through confirm, cancel or clearPlayer, so
     * expired ones stay until then.
     */
    private static final Map<UUID, PendingAction> pendingActions = new HashMap<>();

    @Override
    public boolean execute(CommandSender sender, Command command, String label, String[] args) {
        // Runs before any argument is looked at, so even help and usage text are withheld from
        // senders without the permission.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage("You don't have permission for that.");
            return true;
        }

        // With no arguments or "gui", players get the group panel with an empty search on page 0,
        // and the console gets the usage text instead.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (sender instanceof Player p) {
                AdminGUI.openGroupList(p, "", 0);
            } else {
                sendUsage(sender);
            }
            return true;
        }

        // Subcommands match case-insensitively, and anything unknown falls back to the usage text.
        switch (args[0].toLowerCase()) {
            case "help" -> sendUsage(sender);
            // joinArgs rejoins the remaining words so a search can contain spaces, e.g. "/radmin
            // groups my base" searches for "my base".
            case "groups" -> listGroups(sender, joinArgs(args, 1));
            case "group" -> inspectGroup(sender, args);
            case "deletegroup" -> deleteGroup(sender, args);
            case "cleargroup" -> clearGroup(sender, args);
            case "forcefields" -> listForcefields(sender, joinArgs(args, 1));
            case "removehere" -> removeHere(sender, args);
            case "remove" -> removeAtLocation(sender, args);
            case "purgeair" -> purgeAir(sender, args);
            case "confirm" -> confirm(sender, args);
            case "cancel" -> cancel(sender, args);
            default -> sendUsage(sender);
        }
        return true;
    }

    private static void listGroups(CommandSender sender, String query) {
        List<Group> results = new ArrayList<>();
        // The query is lowercased so "ID:4" becomes "id:4" and can match the lowercase "id:" token
        // built below.
        String normalizedQuery = query.toLowerCase();
        for (Group group : GroupManager.getAllGroups()) {
            String owner = AdminService.getPlayerName(group.getOwner()).toLowerCase();
            // An empty query matches every group. Otherwise a substring of the name, owner name,
            // "id:"+id or the bare ID is enough, so "4" matches groups 4, 14 and 40.
            if (normalizedQuery.isEmpty() || group.getName().toLowerCase().contains(normalizedQuery)
                    || owner.contains(normalizedQuery) || ("id:" + group.getId()).contains(normalizedQuery)
                    || Long.toString(group.getId()).contains(normalizedQuery)) {
                results.add(group);
            }
        }
        // Sorting by ascending ID gives a stable order before the listing is cut to 50. For
        // example, 73 matches print 50 lines plus a "Showing 50 of 73" footer.
        results.sort(Comparator.comparingLong(Group::getId));

        if (results.isEmpty()) {
            sender.sendMessage("§eNo reinforcement groups matched that search.");
        } else {
            sender.sendMessage("§8--- §bReinforcement groups (" + results.size() + ") §8---");
            int limit = Math.min(results.size(), 50);
            for (int i = 0; i < limit; i++) {
                Group group = results.get(i);
                sender.sendMessage("§7ID:" + group.getId() + " §f" + group.getName()
                        + " §7Owner: §f" + AdminService.getPlayerName(group.getOwner())
                        + " §7Members: §f" + group.getMembers().size()
                        + " §7Reinforcements: §f" + AdminService.countGroupReinforcements(group));
            }
            if (results.size() > limit) {
                sender.sendMessage("§7Showing " + limit + " of " + results.size() + " results.");
            }
        }

        // Players also get the GUI list for the same raw query after the chat output.
        if (sender instanceof Player p) {
            AdminGUI.openGroupList(p, query, 0);
        }
    }

    private static void inspectGroup(CommandSender sender, String[] args) {
        // Exactly one lookup token is accepted, so a name containing spaces cannot be given here
        // and the ID: form is needed instead.
        if (args.length != 2) {
            sender.sendMessage("§eUsage: /radmin group <name|ID:groupId>");
            return;
        }

        Group group = AdminService.resolveGroup(args[1]);
        if (group == null) {
            sender.sendMessage("§cGroup not found.");
            return;
        }

        AdminGUI.sendGroupDetails(sender, group);
        if (sender instanceof Player p) {
            AdminGUI.openGroupDetail(p, group, "", 0);
        }
    }

    private static void deleteGroup(CommandSender sender, String[] args) {
        // Accepts the group token alone or followed by "confirm" in any case; any other third word
        // is a usage error.
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equalsIgnoreCase("confirm"))) {
            sender.sendMessage("§eUsage: /radmin deletegroup <name|ID:groupId> [confirm]");
            return;
        }

        Group group = AdminService.resolveGroup(args[1]);
        if (group == null) {
            sender.sendMessage("§cGroup not found.");
            return;
        }
        // Personal groups are refused before any prompt, pointing the admin to cleargroup, which
        // is allowed for them.
        if (AdminService.isPersonalGroup(group)) {
            sender.sendMessage("§cPersonal groups cannot be deleted. Use /radmin cleargroup ID:"
                    + group.getId() + " to remove their reinforcements while keeping the group.");
            return;
        }
        // An explicit "confirm" deletes at once for both players and console, with no pending
        // entry.
        if (args.length == 3 && args[2].equalsIgnoreCase("confirm")) {
            performGroupDeletion(sender, group);
            return;
        }

        // Without "confirm", players get a GUI confirmation instead of the pending map. The
        // console is told to repeat the command using the ID form.
        if (sender instanceof Player p) {
            AdminGUI.openDeleteConfirmation(p, group, "", 0);
        } else {
            sender.sendMessage("§cThis removes all group reinforcement records but leaves the blocks.");
            sender.sendMessage("§eRepeat with confirmation: /radmin deletegroup ID:" + group.getId() + " confirm");
        }
    }

    private static void clearGroup(CommandSender sender, String[] args) {
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equalsIgnoreCase("confirm"))) {
            sender.sendMessage("§eUsage: /radmin cleargroup <name|ID:groupId> [confirm]");
            return;
        }

        Group group = AdminService.resolveGroup(args[1]);
        if (group == null) {
            sender.sendMessage("§cGroup not found.");
            return;
        }
        // A third argument can only be "confirm" here, since the check above rejects anything
        // else.
        if (args.length == 3) {
            performGroupReinforcementClear(sender, group);
        } else if (sender instanceof Player p) {
            AdminGUI.openClearConfirmation(p, group, "", 0);
        } else {
            sender.sendMessage("§cThis removes all reinforcement/forcefield records but keeps the group and blocks.");
            sender.sendMessage("§eRepeat with confirmation: /radmin cleargroup ID:" + group.getId() + " confirm");
        }
    }

    private static void performGroupDeletion(CommandSender sender, Group group) {
        // Guards the deletion step itself, so it refuses personal groups whatever path led here.
        if (AdminService.isPersonalGroup(group)) {
            sender.sendMessage("§cPersonal groups cannot be deleted. Use /radmin cleargroup ID:"
                    + group.getId() + " to clear only their reinforcements.");
            return;
        }

        // The sender's name is passed along with the group, and a false result is reported as a
        // failure.
        if (AdminService.deleteGroup(group, sender.getName())) {
            sender.sendMessage("§aDeleted group §f" + group.getName()
                    + "§a and its reinforcement data. Physical blocks remain unchanged.");
        } else {
            sender.sendMessage("§cGroup deletion failed; check the server log.");
        }
    }

    private static void performGroupReinforcementClear(CommandSender sender, Group group) {
        int removed = AdminService.clearGroupReinforcements(group, sender.getName());
        // A negative count is treated as failure. Zero is a normal success and means there was
        // nothing to remove.
        if (removed < 0) {
            sender.sendMessage("§cCould not clear group reinforcements; check the server log.");
            return;
        }

        sender.sendMessage("§aRemoved " + removed + " reinforcement record(s) from §f" + group.getName()
                + "§a. The group and physical blocks remain.");
    }

    private static void listForcefields(CommandSender sender, String query) {
        // When forcefields are disabled, nothing is listed and no header is sent.
        if (!ForcefieldConfig.isEnabled()) {
            sender.sendMessage("§eForcefields are disabled by configuration.");
            return;
        }
        String normalizedQuery = query.toLowerCase();
        int shown = 0;
        sender.sendMessage("§8--- §bActive reinforcement forcefields §8---");
        // Walks every reinforcement record and lists only those whose isLodestone is true.
        for (ReinforcedBlock rb : ReinforcedBlock.BlockList.values()) {
            if (!rb.isLodestone()) {
                continue;
            }
            Group group = GroupManager.getGroup(rb.getGroupName());
            // The group is found by name; if none matches, the ID part is blank and a blank name
            // is shown as "(no group)".
            String groupId = group == null ? "" : "ID:" + group.getId();
            String location = AdminService.formatLocation(rb.getLocation());
            String groupName = rb.getGroupName() == null ? "" : rb.getGroupName();
            // The search text combines name, ID token and formatted location, so a query can match
            // a group or a place.
            String searchable = (groupName + " " + groupId + " " + location).toLowerCase();
            if (!normalizedQuery.isEmpty() && !searchable.contains(normalizedQuery)) {
                continue;
            }
            // HP is the record's remaining breaks over its material's maximum. This list has no
            // 50-line cap.
            sender.sendMessage("§7" + groupId + " §f" + (groupName.isBlank() ? "(no group)" : groupName)
                    + " §7at §f" + location
                    + " §7HP: §f" + rb.getBreaksLeft() + "/" + rb.getMaterialUsed().getMaxAllowedBreaks());
            shown++;
        }
        // The "no match" line follows the header whenever zero lines were printed.
        if (shown == 0) {
            sender.sendMessage("§eNo forcefields matched that search.");
        }
    }

    private static void removeHere(CommandSender sender, String[] args) {
        // Crosshair targeting needs a player, so the console is pointed to the coordinate form.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cUse /radmin remove <world> <x> <y> <z> [confirm] from console.");
            return;
        }
        // Only "removehere" or "removehere confirm" are valid.
        if (args.length > 2 || (args.length == 2 && !args[1].equalsIgnoreCase("confirm"))) {
            sender.sendMessage("§eUsage: /radmin removehere [confirm]");
            return;
        }
        // Without "confirm" the prompt path stores a pending removal instead of acting.
        if (args.length == 1) {
            promptRemoveHere(player);
            return;
        }

        // With "confirm" the target is looked up again within 10 blocks and removed at once,
        // without using the pending map.
        Block block = player.getTargetBlockExact(10);
        if (block == null) {
            player.sendMessage("§cLook at a reinforced block within 10 blocks.");
            return;
        }
        ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(block.getLocation());
        if (reinforced == null) {
            player.sendMessage("§cThat block is not reinforced.");
            return;
        }

        performRemoval(player, reinforced.getLocation());
    }

    /**
     * Public and reachable without execute's gate, so it checks the permission itself before
     * touching the pending map.
     */
    public static void promptRemoveHere(Player player) {
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            player.sendMessage("§cYou don't have permission for that.");
            return;
        }
        Block block = player.getTargetBlockExact(10);
        if (block == null) {
            player.sendMessage("§cLook at a reinforced block within 10 blocks.");
            return;
        }
        ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(block.getLocation());
        if (reinforced == null) {
            player.sendMessage("§cThat block is not reinforced.");
            return;
        }

        // A clone is stored so the pending target is a separate Location object from the one the
        // record holds.
        pendingActions.put(player.getUniqueId(), new PendingAction(
                PendingType.REMOVE_REINFORCEMENT, reinforced.getLocation().clone(), 0,
                System.currentTimeMillis() + CONFIRMATION_LIFETIME_MILLIS));
        // Closes any open inventory, such as a panel this was called from, before the chat prompt
        // is sent.
        player.closeInventory();
        player.sendMessage("§eRemove the reinforcement at §f"
                + AdminService.formatLocation(reinforced.getLocation())
                + "§e? The block will remain. Type §a/radmin confirm §eor §c/radmin cancel§e.");
    }

    private static void removeAtLocation(CommandSender sender, String[] args) {
        // Needs world, x, y and z, with an optional sixth word that must be "confirm".
        if (args.length < 5 || args.length > 6
                || (args.length == 6 && !args[5].equalsIgnoreCase("confirm"))) {
            sender.sendMessage("§eUsage: /radmin remove <world> <x> <y> <z> [confirm]");
            return;
        }

        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            sender.sendMessage("§cWorld not found or not loaded.");
            return;
        }
        Location location;
        try {
            // Coordinates must be whole numbers. A non-integer in any of the three aborts before
            // any lookup is made.
            location = new Location(world, Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    Integer.parseInt(args[4]));
        } catch (NumberFormatException e) {
            sender.sendMessage("§cCoordinates must be integers.");
            return;
        }

        ReinforcedBlock reinforced = ReinforcedBlock.getAtLocation(location);
        if (reinforced == null) {
            sender.sendMessage("§cNo reinforcement exists at that location.");
            return;
        }
        // A trailing "confirm" removes at once. A player without it gets a pending removal, and
        // the console gets a repeat hint.
        if (args.length == 6 && args[5].equalsIgnoreCase("confirm")) {
            performRemoval(sender, reinforced.getLocation());
        } else if (sender instanceof Player player) {
            pendingActions.put(player.getUniqueId(), new PendingAction(
                    PendingType.REMOVE_REINFORCEMENT, reinforced.getLocation().clone(), 0,
                    System.currentTimeMillis() + CONFIRMATION_LIFETIME_MILLIS));
            player.sendMessage("§eRemove the reinforcement at §f"
                    + AdminService.formatLocation(reinforced.getLocation())
                    + "§e? Type §a/radmin confirm §eor §c/radmin cancel§e.");
        } else {
            sender.sendMessage("§cThis removes reinforcement data only; the block remains.");
            sender.sendMessage("§eRepeat with confirmation: /radmin remove "
                    + AdminService.formatLocation(reinforced.getLocation()) + " confirm");
        }
    }

    private static void purgeAir(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cRun /radmin purgeair <radius> in-game to choose a center.");
            return;
        }
        if (args.length > 3 || (args.length == 3 && !args[2].equalsIgnoreCase("confirm"))) {
            sender.sendMessage("§eUsage: /radmin purgeair [radius] [confirm]");
            return;
        }

        // The default radius is 50. It is used when no radius is given or when the second word is
        // "confirm", so "/radmin purgeair confirm" purges 50 blocks around the player at once.
        int radius = 50;
        try {
            if (args.length >= 2 && !args[1].equalsIgnoreCase("confirm")) {
                radius = Integer.parseInt(args[1]);
            }
        } catch (NumberFormatException e) {
            player.sendMessage("§cRadius must be an integer from 1 to 512.");
            return;
        }
        // The accepted range is 1 to 512 inclusive; "purgeair 0" or "purgeair 513" is refused.
        if (radius < 1 || radius > 512) {
            player.sendMessage("§cRadius must be between 1 and 512.");
            return;
        }
        // The center is the location of the block the player stands in, not their exact position.
        Location center = player.getLocation().getBlock().getLocation();
        // "confirm" in either argument position purges directly and skips the count shown by the
        // prompt.
        if ((args.length == 2 && args[1].equalsIgnoreCase("confirm"))
                || (args.length == 3 && args[2].equalsIgnoreCase("confirm"))) {
            performAirPurge(player, center, radius);
        } else {
            promptPurgeAir(player, radius);
        }
    }

    /**
     * Public like promptRemoveHere, so it re-checks the permission and the radius range itself.
     */
    public static void promptPurgeAir(Player player, int radius) {
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            player.sendMessage("§cYou don't have permission for that.");
            return;
        }
        if (radius < 1 || radius > 512) {
            player.sendMessage("§cRadius must be between 1 and 512.");
            return;
        }

        Location center = player.getLocation().getBlock().getLocation();
        // The matching records are counted first so the prompt can show how many would go. A
        // negative count aborts without storing a pending action.
        int matching = countAirReinforcements(center, radius);
        if (matching < 0) {
            player.sendMessage("§cCould not scan reinforcement records; check the server log.");
            return;
        }
        pendingActions.put(player.getUniqueId(), new PendingAction(PendingType.PURGE_AIR, center, radius,
                System.currentTimeMillis() + CONFIRMATION_LIFETIME_MILLIS));
        player.closeInventory();
        player.sendMessage("§ePurge " + matching + " orphaned reinforcement(s) in air within "
                + radius + " blocks? Type §a/radmin confirm §eor §c/radmin cancel§e.");
    }

    private static void confirm(CommandSender sender, String[] args) {
        // Only players have pending entries, and extra arguments are rejected with the same
        // message.
        if (!(sender instanceof Player player) || args.length != 1) {
            sender.sendMessage("§cThere is no pending confirmation for this sender.");
            return;
        }
        // The entry is removed before the expiry check, so an expired or already-used prompt is
        // gone either way and one prompt runs at most once.
        PendingAction action = pendingActions.remove(player.getUniqueId());
        if (action == null || action.expiresAt() < System.currentTimeMillis()) {
            player.sendMessage("§cNo active confirmation. Start the admin action again.");
            return;
        }
        // The permission is checked again because it may have been lost between the prompt and the
        // confirm.
        if (!player.hasPermission(ADMIN_PERMISSION)) {
            player.sendMessage("§cYou no longer have permission for that action.");
            return;
        }
        switch (action.type()) {
            case REMOVE_REINFORCEMENT -> performRemoval(player, action.location());
            case PURGE_AIR -> performAirPurge(player, action.location(), action.radius());
        }
    }

    private static void cancel(CommandSender sender, String[] args) {
        // Clears whatever is pending and reports success even when nothing was pending.
        if (sender instanceof Player player && args.length == 1) {
            pendingActions.remove(player.getUniqueId());
            player.sendMessage("§ePending admin action cancelled.");
        } else {
            sender.sendMessage("§cThere is no pending confirmation for this sender.");
        }
    }

    /**
     * Lets other code discard a player's pending action without going through the command.
     */
    public static void clearPlayer(UUID playerId) {
        pendingActions.remove(playerId);
    }

    private static void performRemoval(CommandSender sender, Location location) {
        // A false result is reported as nothing being left at the location, e.g. if the record
        // went away between prompt and confirm.
        if (AdminService.removeReinforcement(location, sender.getName())) {
            sender.sendMessage("§aReinforcement removed. The physical block was not changed.");
        } else {
            sender.sendMessage("§cNo reinforcement remains at that location.");
        }
    }

    private static int countAirReinforcements(Location center, int radius) {
        return AdminService.countAirReinforcements(center, radius);
    }

    private static void performAirPurge(CommandSender sender, Location center, int radius) {
        // A negative count is treated as failure; any other value is the number of records purged.
        int removed = AdminService.purgeAir(center, radius, sender.getName());
        if (removed < 0) {
            sender.sendMessage("§cCould not purge reinforcement records; check the server log.");
        } else {
            sender.sendMessage("§aPurged " + removed + " orphaned reinforcement(s). Blocks were not changed.");
        }
    }

    /**
     * Returns an empty string when there are no words past start. For example, ["groups","a","b"]
     * with start 1 gives "a b".
     */
    private static String joinArgs(String[] args, int start) {
        if (args.length <= start) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    private static void sendUsage(CommandSender sender) {
        sender.sendMessage("§8--- §bReinforcement admin §8---");
        sender.sendMessage("§e/radmin §7- Open the admin group panel");
        sender.sendMessage("§e/radmin groups [search] §7- Search groups by name, ID, or owner");
        sender.sendMessage("§e/radmin group <name|ID:id> §7- Inspect group and login telemetry");
        sender.sendMessage("§e/radmin deletegroup <name|ID:id> §7- Delete group and its reinforcements");
        sender.sendMessage("§e/radmin cleargroup <name|ID:id> §7- Remove reinforcements but keep the group");
        sender.sendMessage("§e/radmin forcefields [search] §7- List forcefields");
        sender.sendMessage("§e/radmin removehere §7- Remove reinforcement under your crosshair");
        sender.sendMessage("§e/radmin remove <world> <x> <y> <z> §7- Remove by coordinates");
        sender.sendMessage("§e/radmin purgeair [radius] §7- Remove orphaned records after WorldEdit removal");
        sender.sendMessage("§eConfirm group deletions in the GUI; confirm other prompted actions with /radmin confirm.");
        sender.sendMessage("§eCancel prompted actions with /radmin cancel.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first word completes by case-insensitive prefix against the fixed subcommand list.
        if (args.length == 1) {
            List<String> actions = List.of("help", "groups", "group", "deletegroup", "cleargroup",
                    "forcefields", "removehere", "remove", "purgeair", "confirm", "cancel");
            String partial = args[0].toLowerCase();
            return actions.stream().filter(action -> action.startsWith(partial)).toList();
        }
        // Each group can add both its name and its "ID:n" token. Matching ignores case, but names
        // are returned as stored, so "i" yields every ID token plus names starting with i.
        if (args.length == 2 && (args[0].equalsIgnoreCase("group")
                || args[0].equalsIgnoreCase("deletegroup") || args[0].equalsIgnoreCase("cleargroup"))) {
            String partial = args[1].toLowerCase();
            List<String> results = new ArrayList<>();
            for (Group group : GroupManager.getAllGroups()) {
                String name = group.getName();
                if (name.toLowerCase().startsWith(partial)) {
                    results.add(name);
                }
                String id = "ID:" + group.getId();
                if (id.toLowerCase().startsWith(partial)) {
                    results.add(id);
                }
            }
            return results;
        }
        // These fixed suggestions are returned without filtering by what has been typed.
        if (args.length == 2 && args[0].equalsIgnoreCase("removehere")) {
            return List.of("confirm");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("purgeair")) {
            return List.of("50", "100", "confirm");
        }
        // Any other position has no suggestions.
        return List.of();
    }
}
