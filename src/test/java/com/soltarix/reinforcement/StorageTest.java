/*
 * Persistence: groups (ids, members, roles, permissions, public flags), reinforced blocks and
 * player settings survive a restart, and renames reach every table; legacy rows are migrated as
 * SQLBridge.loadAllBlocks describes (door upper halves, lodestone flag, invested materials, upkeep
 * timestamp). Then SQLBridge's rules: a rename or deletion that fails part-way is rolled back whole,
 * and a deletion clears blocks stored under any spelling of the name.
 */
package com.soltarix.reinforcement;

import static com.soltarix.reinforcement.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    @TempDir
    File folder;

    /**
     * Reads the single value a query returns as a long, so a column read back as Integer or Long
     * compares the same; a null result fails with NullPointerException.
     */
    private static long number(StandIn s, String sql, Object... params) throws Exception {
        return ((Number) s.query(sql, params)).longValue();
    }

    @Test
    void groupsBlocksAndSettingsSurviveRestartAndRenamesReachTheStore() throws Exception {
        // Gold takes ten minutes to mature here, so its pending HP is still pending after the restart.
        try (StandIn s = new StandIn(folder, StandIn.CONFIG.replace("maturation_seconds: 1}", "maturation_seconds: 600}"))) {
            // Before the rename, the group gets a second member, a role change through the admin
            // menu and a permission change through the owner's menu, so rows exist in each group
            // table under the old name; slot 15 of the group menu asks for a new name, which the
            // next chat line gives.
            s.run("join alice", "join bob", "join admin admin", "cmd alice rgroup create base",
                    "cmd alice rgroup add base bob", "cmd bob rgroup join base",
                    "cmd admin radmin group base", "slot admin 10", "slot admin 14",
                    "cmd alice rgroup gui base", "slot alice 17", "slot alice 10", "slot alice 53", "slot alice 15");
            has(s.run("chat alice keep"), "Group successfully renamed to 'keep'!");
            // Adds a reinforced block, a settings toggle and a nearby group filter, each of which
            // must read back the same after the restart.
            s.run("setblock 0 64 3 STONE", "hold alice GOLD_INGOT 2", "cmd alice re keep", "click alice left 0 64 3",
                    "cmd alice rsettings", "slot alice 10", "cmd alice rv showgroup keep");
            for (String table : new String[] {"groups", "group_members", "group_permissions", "group_admin_ids", "reinforced_blocks"}) {
                assertEquals(0, s.count("SELECT COUNT(*) FROM " + table + " WHERE GroupName = ?", "base"), table);
            }
            // The group keeps ID 1 under its new name, which the console lookup by ID:1 depends on
            // after the restart.
            assertEquals(1L, number(s, "SELECT GroupID FROM group_admin_ids WHERE GroupName = ?", "keep"));
            // Set directly in the database, so the load must read it and the permission menu must
            // show container access open to EVERYONE.
            s.update("UPDATE groups SET PublicContainer = ? WHERE GroupName = ?", true, "keep");

            s.restart();
            s.run("join alice", "join bob", "join admin admin");
            has(s.run("console radmin group ID:1"), "Name: keep", "Owner: alice", "Member: bob Role: MOD", "Reinforcements: 1");
            has(s.run("hold alice STICK", "click alice right 0 64 3"), "Group: keep", "State: Maturing", "(+2 pending)");
            has(s.run("cmd alice rv showgroup"), "Nearby group filter: keep (#1).");
            has(s.run("cmd alice rsettings", "menu alice"), "Reinforcement group: On", "Reinforcement material: On");
            has(s.run("cmd alice rgroup gui keep", "slot alice 17", "menu alice"),
                    "10: LIME_DYE x 1 \"Allowed: Break / bypass reinforcement\" [Role: EVERYONE",
                    "13: LIME_DYE x 1 \"Allowed: Access containers\" [Role: EVERYONE");
            // A save after the load writes back the public flag it read.
            s.run("cmd admin radmin group keep", "slot admin 10", "slot admin 16");
            // MEMBER shows the admin menu change was saved, so the flag check below really follows
            // a save.
            assertEquals("MEMBER", s.query("SELECT Role FROM group_members WHERE GroupName = ? AND Role <> 'OWNER'", "keep"));
            assertEquals(1, s.count("SELECT PublicContainer FROM groups WHERE GroupName = ?", "keep"));
        }
    }

    @Test
    void legacyRowsAreMigratedWhenLoaded() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            s.run("join alice", "cmd alice rgroup create base", "setblock 5 64 5 OAK_DOOR", "setblock 5 65 5 OAK_DOOR",
                    "setblock 7 64 5 OAK_DOOR", "setblock 7 65 5 OAK_DOOR", "setblock 9 64 9 LODESTONE",
                    "setblock 30 64 30 LODESTONE", "setblock 0 64 3 STONE", "setblock 1 64 3 STONE");
            // The only group row is base's, so the inserted rows share its owner.
            String owner = (String) s.query("SELECT OwnerUUID FROM groups");
            // One hour ahead: lodestone 30 64 30 must keep this as its upkeep timestamp, while
            // lodestone 9 64 9, with timestamp 0, gets the load time.
            long later = System.currentTimeMillis() + 3_600_000L;
            // Each row is world, x, y, z, material, current HP and maturity timestamp; none sets
            // IsLodestone, InvestedMaterials or ForcefieldUpkeepTimestamp, which the load must
            // fill in.
            Object[][] rows = {
                    {"world", 5, 65, 5, "IRON_INGOT", 4, 0L},   // upper half only: moves down
                    {"world", 7, 64, 5, "IRON_INGOT", 2, 0L},   // both halves: the upper one goes
                    {"world", 7, 65, 5, "IRON_INGOT", 4, 0L},
                    {"world", 9, 64, 9, "DIAMOND", 10, 0L},     // unflagged lodestone
                    {"world", 30, 64, 30, "DIAMOND", 10, later}, // lodestone maturing later
                    {"world", 1, 64, 3, "DIAMOND", 10, 0L},     // not a lodestone
                    {"world", 0, 64, 3, "IRON_INGOT", 3, 0L},   // investment unknown
                    {"world", 2, 64, 3, "OLD_THING", 3, 0L},    // material unknown: skipped, left alone
                    {"nether", 0, 64, 3, "IRON_INGOT", 3, 0L},  // world not loaded: left alone
            };
            for (Object[] row : rows) {
                s.update("INSERT INTO reinforced_blocks (World, X, Y, Z, GroupName, MaterialType, OwnerUUID, CurrentHP, MaturityTimestamp) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", row[0], row[1], row[2], row[3], "base", row[4], owner, row[5], row[6]);
            }
            // Any upkeep timestamp the load sets must be at least this.
            long before = System.currentTimeMillis();
            s.restart();
            String at = "SELECT %s FROM reinforced_blocks WHERE World = 'world' AND X = ? AND Y = ? AND Z = ?";
            // The lone upper-half row at y 65 moves to y 64 and keeps its 4 HP.
            assertEquals(4, s.count(at.formatted("CurrentHP"), 5, 64, 5));
            assertNull(s.query(at.formatted("CurrentHP"), 5, 65, 5));
            // With both halves stored, the lower row keeps its own 2 HP and the upper row, with 4,
            // is removed.
            assertEquals(2, s.count(at.formatted("CurrentHP"), 7, 64, 5));
            assertNull(s.query(at.formatted("CurrentHP"), 7, 65, 5));
            // Only rows on a real lodestone block are flagged: both lodestone rows get 1, the
            // diamond row on stone gets 0.
            assertEquals(1, s.count(at.formatted("IsLodestone"), 9, 64, 9));
            assertTrue(number(s, at.formatted("ForcefieldUpkeepTimestamp"), 9, 64, 9) >= before);
            assertEquals(1, s.count(at.formatted("IsLodestone"), 30, 64, 30));
            assertEquals(later, number(s, at.formatted("ForcefieldUpkeepTimestamp"), 30, 64, 30));
            assertEquals(0, s.count(at.formatted("IsLodestone"), 1, 64, 3));
            // Where the investment is unknown, the load fills one in: 1 for the iron row with 3
            // HP, 2 for the diamond lodestone with 10 HP.
            assertEquals(1, s.count(at.formatted("InvestedMaterials"), 0, 64, 3));
            assertEquals(2, s.count(at.formatted("InvestedMaterials"), 9, 64, 9));
            // Rows in an unloaded world or with an unknown material are left alone, so they get no
            // InvestedMaterials and count gives -1.
            assertEquals(-1, s.count("SELECT InvestedMaterials FROM reinforced_blocks WHERE World = ?", "nether"));
            assertEquals(-1, s.count(at.formatted("InvestedMaterials"), 2, 64, 3));
            has(s.run("console radmin forcefields"), "ID:1 base at world 9 64 9 HP: 10/10", "ID:1 base at world 30 64 30");
        }
    }

    @Test
    void failedRenameAndDeletionRollBackWhole() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            // Two members and one iron-reinforced block give both the rename and the deletion rows
            // in several tables.
            s.run("join alice", "join bob", "cmd alice rgroup create base", "cmd alice rgroup add base bob",
                    "cmd bob rgroup join base", "setblock 0 64 3 STONE", "hold alice IRON_INGOT 2",
                    "cmd alice re base", "click alice left 0 64 3", "cmd alice re");
            // The ID row is renamed last, so the earlier four updates must be undone.
            s.update("INSERT INTO group_admin_ids (GroupName) VALUES (?)", "keep");
            // Renaming base to keep clashes with the ID row already named keep.
            has(s.run("cmd alice rgroup gui base", "slot alice 15", "chat alice keep"), "Could not rename the group.");
            // No table may hold keep, and both memberships stay under base.
            for (String table : new String[] {"groups", "group_members", "reinforced_blocks"}) {
                assertEquals(0, s.count("SELECT COUNT(*) FROM " + table + " WHERE GroupName = ?", "keep"), table);
            }
            assertEquals(2, s.count("SELECT COUNT(*) FROM group_members WHERE GroupName = ?", "base"));
            // Reinforcement mode still accepts base, so the group kept its old name in memory as
            // well.
            has(s.run("cmd alice re base"), "Reinforcement mode enabled for group: base");

            // The blocks are deleted first, so the failing group row must bring them back.
            s.update("CREATE TRIGGER keep_group BEFORE DELETE ON groups BEGIN SELECT RAISE(ABORT, 'fault'); END");
            // The trigger makes the delete on groups abort after the block rows were already
            // deleted.
            has(s.run("console radmin deletegroup base confirm"), "Group deletion failed");
            // The block, both members and the reinforcement count survive, in the database and in
            // the console listing.
            assertEquals(1, s.count("SELECT COUNT(*) FROM reinforced_blocks WHERE GroupName = ?", "base"));
            assertEquals(2, s.count("SELECT COUNT(*) FROM group_members WHERE GroupName = ?", "base"));
            has(s.run("console radmin groups base"), "ID:1 base Owner: alice Members: 2 Reinforcements: 1");

            s.update("DROP TRIGGER keep_group");
            // A block stored under BASE, in upper case, checks that deletion matches the name
            // regardless of case.
            s.update("INSERT INTO reinforced_blocks (World, X, Y, Z, GroupName, MaterialType, OwnerUUID, CurrentHP) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    "world", 4, 64, 4, "BASE", "IRON_INGOT", s.query("SELECT OwnerUUID FROM groups"), 2);
            has(s.run("console radmin deletegroup base confirm"), "Deleted group base");
            for (String table : new String[] {"groups", "group_members", "group_admin_ids", "reinforced_blocks"}) {
                // lower() makes the check catch any spelling still left.
                assertEquals(0, s.count("SELECT COUNT(*) FROM " + table + " WHERE lower(GroupName) = ?", "base"), table);
            }
        }
    }
}
