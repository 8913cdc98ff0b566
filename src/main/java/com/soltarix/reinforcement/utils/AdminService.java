/*
 * Static helpers for administrative commands that look up groups, count and remove reinforcements,
 * and change group membership and ownership. Group edits change the in-memory Group first, then
 * persist through the plugin's SQL bridge, and undo the in-memory change if the save reports
 * failure. Deletions go the other way: the SQL delete runs first, and loaded ReinforcedBlock
 * entries are destroyed only after it succeeds. Counts scan the in-memory
 * ReinforcedBlock.BlockList, so they cover only loaded reinforcements. Each successful change is
 * logged with the acting admin's name.
 */
package com.soltarix.reinforcement.utils;

import com.soltarix.reinforcement.ReinforcementPlugin;
import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.ReinforcedBlock;

import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Administrative group and reinforcement operations.
 *
 * <p>In-memory changes are rolled back when the corresponding SQL write fails.</p>
 */
public final class AdminService {
    /**
     * Timestamps are rendered in the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private AdminService() {}

    /**
     * Resolution order: a case-insensitive "ID:" prefix forces an id lookup; otherwise the name is
     * tried first and a numeric id second. Example: "id:42" looks up id 42 only, while "42" first
     * looks for a group named "42".
     */
    public static Group resolveGroup(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        String value = identifier.trim();
        if (value.regionMatches(true, 0, "ID:", 0, 3)) {
            return resolveGroupId(value.substring(3));
        }

        Group group = GroupManager.getGroup(value);
        if (group != null) {
            return group;
        }
        return resolveGroupId(value);
    }

    private static Group resolveGroupId(String value) {
        try {
            // Any text Long.parseLong rejects yields null; for example "ID: 42" leaves " 42" with
            // a leading space, which does not parse.
            return GroupManager.getGroupById(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static int countGroupReinforcements(Group group) {
        int count = 0;
        for (ReinforcedBlock block : ReinforcedBlock.BlockList.values()) {
            // Group names are matched case-insensitively against each loaded block's group name.
            if (group.getName().equalsIgnoreCase(block.getGroupName())) {
                count++;
            }
        }
        return count;
    }

    public static int countGroupForcefields(Group group) {
        int count = 0;
        for (ReinforcedBlock block : ReinforcedBlock.BlockList.values()) {
            // When forcefields are disabled the count is always 0.
            if (ForcefieldConfig.isEnabled()
                    && block.isLodestone()
                    && group.getName().equalsIgnoreCase(block.getGroupName())) {
                count++;
            }
        }
        return count;
    }

    public static boolean isPersonalGroup(Group group) {
        // Groups whose names start with "@" are treated as personal groups, which cannot be
        // deleted and are renamed when ownership moves.
        return group.getName().startsWith("@");
    }

    public static boolean setMemberRole(Group group, UUID memberId, String role, String actor) {
        String oldRole = group.getMembers().get(memberId);
        String normalizedRole = role.toUpperCase(Locale.ROOT);
        // Only existing non-owner members can be changed, and only to these four roles; "BYPASS"
        // cannot be assigned here, while lowercase input such as "mod" is accepted.
        if (oldRole == null
                || group.getOwner().equals(memberId)
                || !List.of("OWNER", "ADMIN", "MOD", "MEMBER").contains(normalizedRole)) {
            return false;
        }

        group.addMember(memberId, normalizedRole);
        if (!getPlugin().getSqlBridge().saveGroup(group)) {
            // Restores the previous role so memory matches what is still stored.
            group.addMember(memberId, oldRole);
            return false;
        }

        getPlugin().getLogger().info("Admin " + actor + " set " + getPlayerName(memberId)
                + " to " + normalizedRole + " in group ID:" + group.getId() + " (" + group.getName() + ").");
        return true;
    }

    public static boolean removeGroupMember(Group group, UUID memberId, String actor) {
        String oldRole = group.getMembers().get(memberId);
        if (oldRole == null || group.getOwner().equals(memberId)) {
            return false;
        }

        group.removeMember(memberId);
        if (!getPlugin().getSqlBridge().saveGroup(group)) {
            // Re-adds the member with their old role when the save fails.
            group.addMember(memberId, oldRole);
            return false;
        }

        getPlugin().getLogger().info("Admin " + actor + " removed " + getPlayerName(memberId)
                + " from group ID:" + group.getId() + " (" + group.getName() + ").");
        return true;
    }

    public static boolean transferPrimaryOwner(Group group, UUID newOwnerId, String actor) {
        UUID oldOwnerId = group.getOwner();
        // The new owner must already be a member of the group.
        if (oldOwnerId.equals(newOwnerId) || !group.getMembers().containsKey(newOwnerId)) {
            return false;
        }

        String oldOwnerRole = group.getMembers().get(oldOwnerId);
        String newOwnerRole = group.getMembers().get(newOwnerId);
        String oldName = group.getName();
        String newName = oldName;
        // A personal group is renamed to "@" plus the new owner's name, and that rename is written
        // to SQL and memory before the ownership save; e.g. "@Alice" becomes "@Bob".
        if (isPersonalGroup(group)) {
            String newOwnerName = Bukkit.getOfflinePlayer(newOwnerId).getName();
            if (newOwnerName == null) {
                return false;
            }
            newName = "@" + newOwnerName;

            Group nameCollision = GroupManager.getGroup(newName);
            // Compared by identity, so finding this same group under the new name is not treated
            // as a collision.
            if (nameCollision != null && nameCollision != group) {
                return false;
            }
            if (!renameGroupReferences(group, oldName, newName)) {
                return false;
            }
        }

        group.setOwner(newOwnerId);
        // The new primary owner gets "OWNER" and the previous one is demoted to "ADMIN".
        group.addMember(newOwnerId, "OWNER");
        group.addMember(oldOwnerId, "ADMIN");

        if (!getPlugin().getSqlBridge().saveGroup(group)) {
            // Rollback resets the owner, both previous roles and, for personal groups, reverses
            // the rename.
            group.setOwner(oldOwnerId);
            restoreRole(group, oldOwnerId, oldOwnerRole);
            restoreRole(group, newOwnerId, newOwnerRole);
            if (!oldName.equals(newName)) {
                renameGroupReferences(group, newName, oldName);
            }
            return false;
        }

        getPlugin().getLogger().info("Admin " + actor + " transferred primary ownership of group ID:"
                + group.getId() + " (" + group.getName() + ") to " + getPlayerName(newOwnerId) + ".");
        return true;
    }

    private static void restoreRole(Group group, UUID memberId, String role) {
        // A null role means the player was not a member before, so they are removed instead of
        // being given a role.
        if (role == null) {
            group.removeMember(memberId);
        } else {
            group.addMember(memberId, role);
        }
    }

    private static boolean renameGroupReferences(Group group, String oldName, String newName) {
        // SQL is renamed first; if that fails nothing in memory has been touched yet.
        if (!getPlugin().getSqlBridge().renameGroup(oldName, newName)) {
            return false;
        }
        GroupManager.renameGroupInMemory(oldName, newName);
        // Loaded blocks carry the group name, so each one is renamed and its hologram text
        // refreshed.
        for (ReinforcedBlock block : ReinforcedBlock.BlockList.values()) {
            if (oldName.equalsIgnoreCase(block.getGroupName())) {
                block.setGroupName(newName);
                block.formatHologramName();
            }
        }
        return true;
    }

    /**
     * Retrieves the most recent recorded login for a player, falling back to the
     * server's last-played time when none was recorded.
     *
     * @param playerId UUID of the player
     * @return Milliseconds since epoch, or {@code 0} if unknown
     */
    public static long getLastLogin(UUID playerId) {
        long recordedLogin = getPlugin().getSqlBridge().getPlayerLastLogin(playerId);
        if (recordedLogin > 0L) {
            return recordedLogin;
        }
        return Bukkit.getOfflinePlayer(playerId).getLastPlayed();
    }

    /**
     * Formats a stored timestamp for administrative displays.
     *
     * @param timestamp Milliseconds since epoch
     * @return A human-readable date/time, or {@code "Never recorded"}
     */
    public static String formatLastLogin(long timestamp) {
        return timestamp <= 0L ? "Never recorded" : DATE_FORMAT.format(Instant.ofEpochMilli(timestamp));
    }

    public static boolean deleteGroup(Group group, String actor) {
        if (isPersonalGroup(group)) {
            return false;
        }
        // Personal groups are refused, and in-memory state is left alone unless the database
        // deletion succeeds.
        if (!getPlugin().getSqlBridge().deleteGroupAndReinforcements(group.getName())) {
            return false;
        }

        int removed = 0;
        // Iterates over a snapshot of BlockList so the map can change while blocks are destroyed.
        for (ReinforcedBlock block : new ArrayList<>(ReinforcedBlock.BlockList.values())) {
            if (group.getName().equalsIgnoreCase(block.getGroupName())) {
                block.destroyBlock(false);
                removed++;
            }
        }

        // The logged count covers only loaded blocks, not every stored reinforcement.
        GroupManager.deleteGroup(group.getName());
        getPlugin().getLogger().info("Admin " + actor + " deleted group ID:" + group.getId()
                + " (" + group.getName() + ") and " + removed + " loaded reinforcement(s).");
        return true;
    }

    public static int clearGroupReinforcements(Group group, String actor) {
        // A negative result signals a failed delete; otherwise it is the number of stored records
        // removed, which may differ from the number of loaded blocks destroyed.
        int removed = getPlugin().getSqlBridge().deleteReinforcementsForGroup(group.getName());
        if (removed < 0) {
            return -1;
        }

        for (ReinforcedBlock block : new ArrayList<>(ReinforcedBlock.BlockList.values())) {
            if (group.getName().equalsIgnoreCase(block.getGroupName())) {
                block.destroyBlock(false);
            }
        }

        getPlugin().getLogger().info("Admin " + actor + " cleared " + removed + " reinforcement record(s) from group ID:"
                + group.getId() + " (" + group.getName() + ").");
        return removed;
    }

    public static boolean removeReinforcement(Location location, String actor) {
        ReinforcedBlock block = ReinforcedBlock.getAtLocation(location);
        if (block == null) {
            return false;
        }

        // The location is copied before the block is destroyed so it can still be logged
        // afterward.
        Location reinforcementLocation = block.getLocation().clone();
        block.destroyBlock(false);
        getPlugin().getLogger().info("Admin " + actor + " removed reinforcement at " + formatLocation(reinforcementLocation));
        return true;
    }

    public static int purgeAir(Location center, int radius, String actor) {
        int removed = 0;
        List<Location> orphanedLocations;
        try {
            // Returns -1 without removing anything if the scan fails.
            orphanedLocations = getPlugin().getSqlBridge().findAirReinforcements(center, radius);
        } catch (SQLException e) {
            getPlugin().getLogger().log(Level.SEVERE, "Failed to scan for air-block reinforcements.", e);
            return -1;
        }

        for (Location location : orphanedLocations) {
            ReinforcedBlock block = ReinforcedBlock.getAtLocation(location);
            // Loaded reinforcements are destroyed as objects; entries with no loaded block are
            // removed from SQL directly, and both cases count toward the total.
            if (block != null) {
                block.destroyBlock(false);
            } else {
                getPlugin().getSqlBridge().removeBlock(location);
            }
            removed++;
        }

        getPlugin().getLogger().log(Level.INFO, "Admin {0} purged {1} orphaned reinforcement(s) within {2} blocks of {3}.",
                new Object[]{actor, removed, radius, formatLocation(center)});
        return removed;
    }

    public static int countAirReinforcements(Location center, int radius) {
        try {
            // Runs the same scan as purgeAir without removing anything, returning -1 on failure.
            return getPlugin().getSqlBridge().findAirReinforcements(center, radius).size();
        } catch (SQLException e) {
            getPlugin().getLogger().log(Level.SEVERE, "Failed to scan for air-block reinforcements.", e);
            return -1;
        }
    }

    public static String formatLocation(Location location) {
        // Uses block coordinates, e.g. "world 10 64 -3".
        return location.getWorld().getName() + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    public static String getPlayerName(UUID playerId) {
        // Prefers the online player's name, then the cached offline name, and finally falls back
        // to the UUID string.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name == null ? playerId.toString() : name;
    }

    private static ReinforcementPlugin getPlugin() {
        return JavaPlugin.getPlugin(ReinforcementPlugin.class);
    }
}
