/*
 * Rules that the group commands and menus rest on, as plain unit tests: role weights,
 * permission defaults and overrides (entity.Group), and group names (utils.GroupManager).
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.soltarix.reinforcement.entity.Group;
import com.soltarix.reinforcement.entity.Group.Permission;
import com.soltarix.reinforcement.utils.GroupManager;

class GroupRulesTest {
    /**
     * Fresh random UUIDs per test instance keep players from matching across tests.
     */
    private final UUID primary = UUID.randomUUID();
    private final UUID coOwner = UUID.randomUUID();
    private final UUID admin = UUID.randomUUID();
    private final UUID mod = UUID.randomUUID();
    private final UUID member = UUID.randomUUID();
    private final UUID outsider = UUID.randomUUID();

    private Group group() {
        // The constructor's UUID becomes the primary owner, who ranks above every added member.
        Group group = new Group("Rules", primary);
        // Role strings are given in mixed case, and the weights below show they are matched
        // regardless of case.
        group.addMember(coOwner, "owner");
        group.addMember(admin, "Admin");
        group.addMember(mod, "BYPASS");
        // With no role given, the member is added as MEMBER, weight 1.
        group.addMember(member);
        return group;
    }

    @Test
    void roleWeightsRankThePrimaryOwnerAboveCoOwners() {
        Group group = group();
        // The weights run from primary owner 5, co-owner 4, admin 3, BYPASS 2, member 1, down to 0
        // for a non-member.
        assertEquals(5, group.getRoleWeight(primary));
        assertEquals(4, group.getRoleWeight(coOwner));
        assertEquals(3, group.getRoleWeight(admin));
        assertEquals(2, group.getRoleWeight(mod));
        assertEquals(1, group.getRoleWeight(member));
        assertEquals(0, group.getRoleWeight(outsider));
        // The static overload rates a bare role name, and an unknown name gets 0.
        assertEquals(0, Group.getRoleWeight("GUEST"));
        // A BYPASS member passes hasRole for any role, even OWNER.
        assertTrue(group.hasRole(mod, "OWNER"), "BYPASS satisfies any role");
        // hasRole compares roles exactly, so a higher rank does not count as a lower role.
        assertFalse(group.hasRole(admin, "MOD"), "roles match exactly");
    }

    @Test
    void permissionDefaultsPublicTogglesAndOverrides() {
        Group group = group();
        // These are the defaults: MEMBER may repair and use containers, but not bypass breaks or
        // use redstone. BYPASS gets the break bypass.
        assertTrue(group.hasPermission(member, Permission.REPAIR));
        assertTrue(group.hasPermission(member, Permission.CONTAINERS));
        assertFalse(group.hasPermission(member, Permission.BREAK_BYPASS));
        assertFalse(group.hasPermission(member, Permission.REDSTONE));
        assertTrue(group.hasPermission(mod, Permission.BREAK_BYPASS));
        // hasRolePermission takes a role name, and PRIMARY_OWNER is accepted here.
        assertTrue(group.hasRolePermission("PRIMARY_OWNER", Permission.BREAK_BYPASS));
        assertFalse(group.hasRolePermission("GUEST", Permission.REPAIR));

        assertFalse(group.hasPermission(outsider, Permission.CONTAINERS));
        // The public-container toggle gives outsiders container access only and nothing else.
        group.setPublicContainer(true);
        assertTrue(group.hasPermission(outsider, Permission.CONTAINERS));
        assertFalse(group.hasPermission(outsider, Permission.REPAIR));
        // An EVERYONE override covers outsiders, and the role name is case-insensitive.
        group.setRolePermission("everyone", Permission.REPAIR, true);
        assertTrue(group.hasPermission(outsider, Permission.REPAIR));
        group.setRolePermission("EVERYONE", Permission.CONTAINERS, false);
        assertFalse(group.hasPermission(outsider, Permission.CONTAINERS), "an override wins over the public toggle");

        // A deny on OWNER binds co-owners but never the primary owner.
        group.setRolePermission("OWNER", Permission.BREAK_BYPASS, false);
        assertFalse(group.hasPermission(coOwner, Permission.BREAK_BYPASS));
        assertTrue(group.hasPermission(primary, Permission.BREAK_BYPASS));
        group.setRolePermission("Member", Permission.REDSTONE, true);
        assertTrue(group.hasPermission(member, Permission.REDSTONE));
        // Permissions for BYPASS and PRIMARY_OWNER are fixed, so setting an override for either
        // throws.
        assertThrows(IllegalArgumentException.class, () -> group.setRolePermission("BYPASS", Permission.REPAIR, true));
        assertThrows(IllegalArgumentException.class, () -> group.setRolePermission("PRIMARY_OWNER", Permission.REPAIR, true));
    }

    @Test
    void groupNamesAreCaseInsensitiveAndReservedWordsRefused() {
        // Refused names include a reserved word (upper case is still refused), one with a space,
        // and one starting with @, the prefix personal groups use.
        assertFalse(GroupManager.isValidGroupName("INVITES"));
        assertFalse(GroupManager.isValidGroupName("my group"));
        assertFalse(GroupManager.isValidGroupName("@alice"));
        assertTrue(GroupManager.isValidGroupName("Builders"));

        // GroupManager keeps groups in static state shared across tests. The random suffix avoids
        // clashes with groups from other tests.
        String name = "Rules" + UUID.randomUUID().toString().substring(0, 8);
        Group created = GroupManager.createGroup(name, primary);
        assertNotNull(created);
        // A name that differs only in case counts as taken, so createGroup returns null.
        assertNull(GroupManager.createGroup(name.toUpperCase(), coOwner));
        assertSame(created, GroupManager.getGroup(name.toLowerCase()));
        // Rename finds the old group by a different-case key. Afterwards the old name no longer
        // resolves, the new one resolves in any case, and the stored name keeps the case it was
        // given.
        GroupManager.renameGroupInMemory(name.toUpperCase(), name + "X");
        assertNull(GroupManager.getGroup(name));
        assertSame(created, GroupManager.getGroup(name + "x"));
        assertEquals(name + "X", created.getName());
        GroupManager.deleteGroup(name + "X");
        assertNull(GroupManager.getGroup(name + "X"));
    }
}
