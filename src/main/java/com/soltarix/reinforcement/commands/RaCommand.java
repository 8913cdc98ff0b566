/*
 * Runs an auto-reinforce mode in which each block a player places is reinforced for a chosen
 * group, using the material in the player's main hand. execute toggles the mode: a call while it
 * is active turns it off. Otherwise execute checks the group, the held material and the per-block
 * cap, and stores an ActiveMode in a map keyed by player id. reinforcePlacedBlock uses that stored
 * mode for each placed block; it checks permissions, block state, forcefield spacing and inventory
 * again before creating the reinforcement and charging the material. The mode is removed when the
 * player goes offline, loses permission or runs short of material.
 */
package com.soltarix.reinforcement.commands;

import com.soltarix.reinforcement.Events;
import com.soltarix.reinforcement.ReinforceMaterial;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.ReinforcedBlock;
import com.soltarix.reinforcement.utils.ForcefieldConfig;
import com.soltarix.reinforcement.utils.GroupManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@CommandInfo(
        command = "ra",
        description = "Automatically reinforce newly placed blocks."
)
public class RaCommand implements PluginCommand {

    /**
     * Settings fixed when /ra is turned on: the group name as stored, the material tier, and how
     * many units each placed block uses.
     */
    public record ActiveMode(String groupName, ReinforceMaterial material, int cap) {
    }

    /**
     * Shared per-player state read by reinforcePlacedBlock; a player has an entry only while /ra
     * is on.
     */
    private static final Map<UUID, ActiveMode> activePlayers = new HashMap<>();

    public static ActiveMode getActiveMode(UUID playerId) {
        return activePlayers.get(playerId);
    }

    public static void disable(UUID playerId) {
        activePlayers.remove(playerId);
    }

    @Override
    public boolean execute(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players in-game.");
            return true;
        }

        UUID playerId = player.getUniqueId();
        // Running /ra while it is active always turns it off, whatever arguments were given.
        if (activePlayers.remove(playerId) != null) {
            player.sendMessage("§cActive reinforcement mode disabled.");
            return true;
        }
        if (args.length > 2) {
            sendUsage(player);
            return true;
        }

        String groupName = null;
        String capArgument = null;
        // A single argument counts as a cap when it is 'max' or all digits, so a group whose name
        // is all digits can only be chosen with the two-argument form.
        if (args.length == 1) {
            if (isCapArgument(args[0])) {
                capArgument = args[0];
            } else {
                groupName = args[0];
            }
        } else if (args.length == 2) {
            groupName = args[0];
            capArgument = args[1];
        }

        if (groupName == null) {
            // With no group given, the player's personal group is used.
            Group group = ReCommand.getOrCreatePersonalGroup(player);
            if (group == null) {
                player.sendMessage("§cYour personal reinforcement group could not be loaded.");
                return true;
            }
            groupName = group.getName();
        } else {
            Group group = GroupManager.getGroup(groupName);
            if (group == null) {
                player.sendMessage("§cThat group does not exist.");
                return true;
            }
            if (group.getRoleWeight(playerId) == 0) {
                player.sendMessage("§cYou must be a member of that group to reinforce for it.");
                return true;
            }
            if (!group.hasPermission(playerId, Group.Permission.REPAIR)) {
                player.sendMessage("§cYou do not have permission to add reinforcements to that group.");
                return true;
            }
            // Stores the name as the group reports it, not as the player typed it.
            groupName = group.getName();
        }

        ReinforceMaterial material = Events.canReinforceWithMaterial(player.getInventory().getItemInMainHand().getType());
        if (material == null) {
            player.sendMessage("§cHold a configured reinforcement material in your main hand to enable /ra.");
            return true;
        }
        if (material.getBreaksPerReinforce() <= 0 || material.getMaxAllowedBreaks() <= 0) {
            player.sendMessage("§cThe held reinforcement material has invalid HP settings in config.yml.");
            return true;
        }

        // Number of material units needed to reach the maximum HP (rounded up).
        long maxUnits = ((long) material.getMaxAllowedBreaks() + material.getBreaksPerReinforce() - 1)
                / material.getBreaksPerReinforce();
        // Example: a maximum of 10 HP at 3 HP per unit gives maxUnits (10 + 2) / 3 = 4, so 'max'
        // means 4 and a cap of 5 is rejected. With no cap argument, one unit per block is used.
        int cap = 1;
        if (capArgument != null) {
            if (capArgument.equalsIgnoreCase("max")) {
                cap = (int) maxUnits;
            } else {
                try {
                    // A digit string too large for an int throws here and gets the same error
                    // message.
                    cap = Integer.parseInt(capArgument);
                } catch (NumberFormatException e) {
                    player.sendMessage("§cThe cap must be a positive number or 'max'.");
                    return true;
                }
            }
        }
        if (cap < 1 || cap > maxUnits) {
            player.sendMessage("§cThe cap must be between 1 and " + maxUnits + " for "
                    + material.getMaterial().name() + ".");
            return true;
        }

        disable(playerId);
        // Turns off the player's ReCommand toggle so that only this mode stays active.
        ReCommand.getToggledPlayers().remove(playerId);
        activePlayers.put(playerId, new ActiveMode(groupName, material, cap));
        player.sendMessage("§aActive reinforcement enabled for §b" + groupName
                + "§a using §e" + material.getMaterial().name() + "§a (up to " + cap + " per block).");
        return true;
    }

    /**
     * Reinforces one freshly placed block using the given mode; nothing is created or charged
     * unless every check passes.
     */
    public static void reinforcePlacedBlock(UUID playerId, Location location, Material placedType, ActiveMode mode) {
        // Compared by identity: if /ra was turned off, or turned on again with a new record, after
        // this mode was captured, the block is left alone.
        if (activePlayers.get(playerId) != mode) return;
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            activePlayers.remove(playerId);
            return;
        }

        Group group = GroupManager.getGroup(mode.groupName());
        if (group == null || group.getRoleWeight(playerId) == 0
                || !group.hasPermission(playerId, Group.Permission.REPAIR)) {
            activePlayers.remove(playerId);
            player.sendMessage("§cYou no longer have permission to reinforce for that group; /ra was disabled.");
            return;
        }

        Block block = location.getBlock();
        // Skips the block if its type changed since placement, if it is not a reinforceable type,
        // or if it is already reinforced; none of these turn the mode off.
        if (block.getType() != placedType
                || !Events.isBlockReinforceable(placedType)
                || ReinforcedBlock.getAtLocation(location) != null) {
            return;
        }

        // A forcefield lodestone may not overlap the range of any existing lodestone
        // reinforcement, and every reinforced block is scanned to check this.
        boolean forcefieldLodestone = ForcefieldConfig.matches(placedType, mode.material());
        if (forcefieldLodestone) {
            for (ReinforcedBlock existing : ReinforcedBlock.BlockList.values()) {
                Location existingLocation = existing.getLocation();
                if (existing.isLodestone() && ForcefieldConfig.overlaps(existingLocation, location)) {
                    player.sendMessage("§cCannot create this forcefield: it is too close to an existing forcefield.");
                    return;
                }
            }
        }

        // Checks for the full cap before creating anything, so a short inventory turns the mode
        // off without leaving a reinforcement that was never paid for.
        if (countMaterial(player, mode.material().getMaterial()) < mode.cap()) {
            activePlayers.remove(playerId);
            player.sendMessage("§cYou ran out of " + mode.material().getMaterial().name()
                    + " for the /ra cap. Active reinforcement was disabled.");
            return;
        }

        ReinforcedBlock reinforced = ReinforcedBlock.create(location, 0, mode.material(), playerId);
        if (reinforced == null) {
            player.sendMessage("§cCould not create reinforcement for the placed block.");
            return;
        }

        // The reinforcement already exists, but the whole requested cap is paid before success is announced.
        if (!takeMaterial(player, mode.material().getMaterial(), mode.cap())) {
            // Removes the reinforcement created above when payment fails.
            reinforced.destroyBlock(false);
            activePlayers.remove(playerId);
            player.sendMessage("§cCould not consume the required materials. Active reinforcement was disabled.");
            return;
        }

        reinforced.setGroupName(mode.groupName());
        if (forcefieldLodestone) {
            reinforced.setLodestone(true);
        }
        // Health is the cap times HP per unit, clamped to the material maximum; for example, cap 4
        // at 3 HP with a maximum of 10 gives 12, which is applied as 10. The product is a long so
        // it cannot overflow before clamping.
        long hpToApply = (long) mode.cap() * mode.material().getBreaksPerReinforce();
        reinforced.reinforceBlock((int) Math.min(hpToApply, mode.material().getMaxAllowedBreaks()), mode.cap());
        reinforced.displayNearestDetailed(player, true);

        // Checks ahead for the next block, so the player learns right away that the mode has
        // ended.
        if (countMaterial(player, mode.material().getMaterial()) < mode.cap()) {
            activePlayers.remove(playerId);
            player.sendMessage("§cYou ran out of " + mode.material().getMaterial().name()
                    + " for the /ra cap. Active reinforcement was disabled.");
        }
    }

    /**
     * Counts units of the material across storage slots only, so armour and offhand slots are not
     * included.
     */
    private static int countMaterial(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Removes amount units slot by slot, starting from the first matching stacks: it empties whole
     * stacks and shrinks the last one, then writes the edited array back. It returns false,
     * changing nothing, when the total is too small.
     */
    private static boolean takeMaterial(Player player, Material material, int amount) {
        if (countMaterial(player, material) < amount) return false;
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() != material) continue;
            int taken = Math.min(remaining, item.getAmount());
            remaining -= taken;
            if (taken == item.getAmount()) {
                contents[slot] = null;
            } else {
                item.setAmount(item.getAmount() - taken);
            }
        }
        player.getInventory().setStorageContents(contents);
        return remaining == 0;
    }

    /**
     * True for 'max' in any letter case or for a non-empty string of digits only; a sign or a
     * space makes it a group name.
     */
    private static boolean isCapArgument(String argument) {
        if (argument.equalsIgnoreCase("max")) return true;
        if (argument.isEmpty()) return false;
        for (int i = 0; i < argument.length(); i++) {
            if (!Character.isDigit(argument.charAt(i))) return false;
        }
        return true;
    }

    private static void sendUsage(Player player) {
        player.sendMessage("§eUsage: /ra [group] [cap|max]");
        player.sendMessage("§7Hold a configured reinforcement material in your main hand.");
    }
}
