/*
 * Keeps all groups in a static in-memory map keyed by the lower-cased name, so create, lookup,
 * delete and rename ignore case while each Group keeps its own spelling. Every method shares this
 * one public mutable map. Lookup by id has no index and scans all groups.
 */
package com.soltarix.reinforcement.utils;

import com.soltarix.reinforcement.entity.Group;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroupManager {

    /**
     * Compared against the lower-cased candidate, so "Help" and "HELP" are refused too.
     */
    private static final Set<String> RESERVED_GROUP_NAMES = Set.of(
            "accept",
            "add",
            "cancel",
            "create",
            "deny",
            "delete",
            "gui",
            "help",
            "invite",
            "join",
            "leave",
            "link",
            "list",
            "members",
            "off",
            "permissions",
            "remove",
            "rename",
            "settings",
            "invites"
    );

    /**
     * Keys must be lower-cased. An entry put here under a mixed-case key cannot be found through
     * getGroup.
     */
    public static Map<String, Group> groups = new HashMap<>();

    public static boolean isValidGroupName(String groupName) {
        if (groupName == null || groupName.isBlank() || groupName.startsWith("@")) {
            return false;
        }

        // Whitespace anywhere is refused, not just at the ends, so "my group" is invalid.
        if (groupName.chars().anyMatch(Character::isWhitespace)) {
            return false;
        }

        return !RESERVED_GROUP_NAMES.contains(groupName.toLowerCase(Locale.ROOT));
    }

    public static Group createGroup(String groupName, UUID owner) {
        String key = groupName.toLowerCase();
        // Returns null when a name differing only in case exists, for example "Builders" after
        // "builders".
        if (groups.containsKey(key)) return null;

        Group newGroup = new Group(groupName, owner);
        groups.put(key, newGroup);
        return newGroup;
    }

    public static Group getGroup(String groupName) {
        // Only the exact lower-case string "none" means no group; "None" is looked up normally.
        if (groupName == null || groupName.isEmpty() || groupName.equals("none")) return null;
        return groups.get(groupName.toLowerCase());
    }

    public static Group getGroupById(long groupId) {
        // Ids of zero or below never match. Otherwise the first group with that id in the map's
        // iteration order is returned.
        if (groupId <= 0) return null;

        for (Group group : groups.values()) {
            if (group.getId() == groupId) return group;
        }

        return null;
    }

    /**
     * Returns the map's live values view, so later changes show through it.
     */
    public static Collection<Group> getAllGroups() {
        return groups.values();
    }

    public static void deleteGroup(String groupName) {
        // Names starting with "@" are ignored. Unknown names are a no-op.
        if (groupName == null || groupName.startsWith("@")) return;

        groups.remove(groupName.toLowerCase());
    }

    /**
     * newName must be checked beforehand, because put replaces any other group already stored
     * under that lower-cased key.
     */
    public static void renameGroupInMemory(String oldName, String newName) {
        Group group = getGroup(oldName);
        if (group != null) {
            groups.remove(oldName.toLowerCase());
            group.setName(newName);
            groups.put(newName.toLowerCase(), group);
        }
    }
}
