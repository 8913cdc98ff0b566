/*
 * /radmin from the console and from an admin player (search, inspection, removals, purge,
 * group clear and deletion, two-step confirmations, tab completion) and the admin menus (group list
 * with search and pages, group detail, member editor, invite, confirmations, removal and purge
 * buttons). Then the rules under them: name vs ID:n resolution, personal groups, one-shot
 * confirmations, and AdminService's rollbacks when a store write fails (faults injected into the
 * SQLite store with triggers).
 */
package com.soltarix.reinforcement;

import static com.soltarix.reinforcement.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    /**
     * JUnit injects a new empty directory for each test method; StandIn keeps its server data and
     * the SQLite store there.
     */
    @TempDir
    File folder;

    /** alice reinforces (0 64 3) into base and (0 64 5) into @alice; admin looks at (0 64 3). */
    private StandIn start() throws Exception {
        // Every string passed to run is one scripted action; the output of all actions in a call
        // comes back as one string.
        StandIn s = new StandIn(folder);
        // The second "admin" in "join admin admin" gives that player server-admin rights. Each
        // "cmd alice re" toggles reinforce mode: "re base" targets base, and a bare "re" ends it.
        // That is why "re" appears twice in a row: the second one starts a new session on the
        // personal group. The last two tp numbers set the view direction that removehere later
        // follows.
        s.run("join alice", "join admin admin", "cmd alice rgroup create base", "setblock 0 64 3 STONE",
                "setblock 0 64 5 STONE", "hold alice IRON_INGOT 9", "cmd alice re base", "click alice left 0 64 3",
                "cmd alice re", "cmd alice re", "click alice left 0 64 5", "cmd alice re", "tp admin 0.5 64 0.5 0 20");
        return s;
    }

    @Test
    void radminRunsEveryActionFromConsoleAndPlayer() throws Exception {
        try (StandIn s = start()) {
            // This adds a second @alice block at 3 64 5 and a diamond-reinforced lodestone in
            // base. Each group then holds 2 records, and base gets the one forcefield listed
            // below.
            s.run("setblock 3 64 5 STONE", "cmd alice re @alice", "click alice left 3 64 5", "cmd alice re",
                    "setblock 9 64 9 LODESTONE", "hold alice DIAMOND", "cmd alice re base", "click alice left 9 64 9", "cmd alice re");
            has(s.run("console radmin help"), "/radmin purgeair [radius]", "/radmin remove <world> <x> <y> <z>");
            // "bas" is only a partial name, yet it matches base and not @alice. So groups is a
            // search, not an exact lookup.
            has(s.run("console radmin groups bas"), "Reinforcement groups (1)", "ID:1 base Owner: alice Members: 1 Reinforcements: 2");
            has(s.run("console radmin group ID:2"), "ID: 2 Name: @alice", "Member: alice Role: OWNER", "Reinforcements: 2 Forcefields: 0");
            // The forcefields output is a header line plus one row per field, so 2 lines means
            // exactly one matching field.
            String fields = s.run("console radmin forcefields base");
            has(fields, "ID:1 base at world 9 64 9 HP: 5/10");
            assertEquals(2, fields.lines().count(), fields);
            // From the console, remove only echoes the full command to repeat with "confirm".
            // Nothing is deleted until the second call.
            has(s.run("console radmin remove world 0 64 5"), "Repeat with confirmation: /radmin remove world 0 64 5 confirm");
            has(s.run("console radmin remove world 0 64 5 confirm"), "Reinforcement removed.");
            assertEquals(0, s.count("SELECT COUNT(*) FROM reinforced_blocks WHERE X = 0 AND Z = 5"));

            // A player gets a pending prompt instead, settled by /radmin confirm or cancel.
            // removehere acts on the block the admin is looking at, which is 0 64 3 after the tp
            // in start().
            has(s.run("cmd admin radmin removehere"), "Remove the reinforcement at world 0 64 3?");
            has(s.run("cmd admin radmin confirm"), "[admin] Reinforcement removed.");
            // Turning 3 64 5 to AIR leaves its record orphaned. Its distance from the admin at 0.5
            // 64 0.5 is about 5.9 blocks, inside the radius of 10.
            s.run("setblock 3 64 5 AIR");
            has(s.run("cmd admin radmin purgeair 10"), "Purge 1 orphaned reinforcement(s) in air within 10 blocks?");
            has(s.run("cmd admin radmin confirm"), "Purged 1 orphaned reinforcement(s).");
            // The one record left is the lodestone at 9 64 9, which is not air, so the purge did
            // not take it.
            assertEquals(1, s.count("SELECT COUNT(*) FROM reinforced_blocks"));

            // The confirmation text names the group as ID:1 even though the first call named it
            // base, so the repeated command points at one fixed group.
            has(s.run("console radmin cleargroup base"), "Repeat with confirmation: /radmin cleargroup ID:1 confirm");
            // Only the lodestone was left in base, hence 1 record removed and no forcefields
            // afterwards.
            has(s.run("console radmin cleargroup ID:1 confirm"), "Removed 1 reinforcement record(s) from base");
            has(s.run("console radmin forcefields"), "No forcefields matched that search.");
            has(s.run("console radmin deletegroup base"), "Repeat with confirmation: /radmin deletegroup ID:1 confirm");
            has(s.run("console radmin deletegroup ID:1 confirm"), "Deleted group base");
            assertEquals(0, s.count("SELECT COUNT(*) FROM groups WHERE GroupName = ?", "base"));
            // After base is deleted, the personal group @alice is the only one listed.
            has(s.run("console radmin groups"), "Reinforcement groups (1)", "ID:2 @alice");

            // The partial subcommand "del" has a single completion.
            assertEquals("[tab] deletegroup", s.run("tab admin radmin del"));
            // Group arguments are offered both by name and in ID:n form.
            has(s.run("tab admin radmin cleargroup "), "@alice", "ID:2");
            // purgeair suggests two preset radii as well as confirm.
            assertEquals("[tab] 50, 100, confirm", s.run("tab admin radmin purgeair "));
        }
    }

    @Test
    void groupTokensResolveByNameFirstAndIdPrefixForcesId() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            // No personal group is created by this script, so here the group literally named "1"
            // gets ID 2.
            s.run("join alice", "cmd alice rgroup create base", "cmd alice rgroup create 1");
            // A bare number is tried as a group name first, so "1" resolves to the group named "1"
            // and not to ID 1.
            has(s.run("console radmin group 1"), "ID: 2 Name: 1");
            // The ID: prefix forces an ID lookup and is accepted in lower case.
            has(s.run("console radmin group id:1"), "ID: 1 Name: base");
            // No group is named "2", so the bare number falls back to an ID lookup.
            has(s.run("console radmin group 2"), "ID: 2 Name: 1");
            // Name lookup ignores case.
            has(s.run("console radmin group BASE"), "ID: 1 Name: base");
            // Each of these fails in its own way: "ID:x" is not a number, "3" is neither a name
            // nor an existing ID, and "ID:0" matches no group.
            for (String token : new String[] {"ID:x", "3", "ID:0"}) {
                // The third argument labels which token failed in the assertion message.
                assertEquals("[console] Group not found.", s.run("console radmin group " + token), token);
            }
            // Only the word "confirm" may follow the group. Any other trailing word gives the
            // usage text.
            has(s.run("console radmin deletegroup base now"), "Usage: /radmin deletegroup");
        }
    }

    @Test
    void personalGroupsAndPendingConfirmationsAreGuarded() throws Exception {
        try (StandIn s = start()) {
            // The personal group is refused even with confirm, and the reply suggests cleargroup
            // with its ID instead.
            has(s.run("console radmin deletegroup @alice confirm"), "Personal groups cannot be deleted. Use /radmin cleargroup ID:2");
            // Slot 49 of the group detail menu is the delete button. For a personal group it gives
            // the same refusal.
            has(s.run("cmd admin radmin group @alice", "slot admin 49"), "Personal groups cannot be deleted. Clear their reinforcements instead.");
            assertEquals(1, s.count("SELECT COUNT(*) FROM groups WHERE GroupName = ?", "@alice"));

            // The console has no pending prompt, because console confirmations are given inline.
            has(s.run("console radmin confirm"), "There is no pending confirmation for this sender.");
            has(s.run("cmd admin radmin removehere"), "Remove the reinforcement at world 0 64 3?");
            has(s.run("cmd admin radmin cancel"), "Pending admin action cancelled.");
            // After cancel, nothing is left to confirm.
            has(s.run("cmd admin radmin confirm"), "No active confirmation.");
            // A newer prompt replaces the older one; a confirmation runs once; quitting drops it.
            s.run("cmd admin radmin removehere", "cmd admin radmin remove world 0 64 5");
            has(s.run("cmd admin radmin confirm"), "Reinforcement removed.");
            has(s.run("cmd admin radmin confirm"), "No active confirmation.");
            // The 0 64 3 record survives, so the first prompt was discarded rather than run.
            assertEquals(1, s.count("SELECT COUNT(*) FROM reinforced_blocks WHERE X = 0 AND Z = 3"));
            assertEquals(0, s.count("SELECT COUNT(*) FROM reinforced_blocks WHERE X = 0 AND Z = 5"));
            // The prompt is created, then the player quits and rejoins before confirming.
            s.run("cmd admin radmin removehere", "quit admin", "join admin admin");
            has(s.run("cmd admin radmin confirm"), "No active confirmation.");

            // 0 and 513 fall just outside the accepted range.
            has(s.run("cmd admin radmin purgeair 0"), "Radius must be between 1 and 512.");
            has(s.run("cmd admin radmin purgeair 513"), "Radius must be between 1 and 512.");
            has(s.run("cmd admin radmin purgeair x"), "Radius must be an integer");
            has(s.run("cmd admin radmin remove world 0 x 3"), "Coordinates must be integers.");
            // An unknown world name is rejected before any lookup of coordinates.
            has(s.run("cmd admin radmin remove nether 0 64 3"), "World not found");
        }
    }

    @Test
    void adminMenusManageGroupsAndMembers() throws Exception {
        try (StandIn s = start()) {
            // bob is needed later as an invitee. Clearing 0 64 5 orphans @alice's record so the
            // purge button has exactly one target.
            s.run("join bob", "setblock 0 64 5 AIR");
            // /radmin with no arguments opens the group list at page 1. base shows 1 reinforcement
            // because start() gives it no lodestone.
            has(s.run("cmd admin radmin", "menu admin"), "Admin: Manage Groups - 1",
                    "0: WRITABLE_BOOK x 1 \"ID:1 base\" [Owner: alice | Members: 1 | Reinforcements: 1 | Forcefields: 0");
            // In the group list, slot 47 is the removehere button and slot 51 is purgeair with a
            // default radius of 50.
            has(s.run("slot admin 47"), "Remove the reinforcement at world 0 64 3?");
            has(s.run("cmd admin radmin", "slot admin 51"), "Purge 1 orphaned reinforcement(s) in air within 50 blocks?");
            has(s.run("cmd admin radmin confirm"), "Purged 1");

            // Clicking a group's book opens its detail menu, where members start at slot 9.
            has(s.run("cmd admin radmin", "slot admin 0", "menu admin"), "Admin: Manage Group 1", "9: PLAYER_HEAD x 1 \"alice\" [Role: OWNER");
            // Slot 47 in the detail menu asks for a name in chat, and the chat line then sends the
            // invite.
            has(s.run("slot admin 47", "chat admin bob"), "[bob] [Reinforcement] You have been invited to join group base!");
            s.run("cmd bob rgroup join base", "cmd admin radmin group base");
            // Slot 10 is bob's head and opens the member editor. bob's current role is marked on
            // slot 16.
            has(s.run("slot admin 10", "menu admin"), "Admin: Edit Group Member", "16: LIME_DYE x 1 \"Set role: MEMBER\" [Current role]");
            // Slot 12 in the editor sets ADMIN, and the database query below confirms the change
            // was stored.
            has(s.run("slot admin 12"), "Updated bob's group role to ADMIN.");
            assertEquals("ADMIN", s.query("SELECT Role FROM group_members WHERE GroupName = ? AND Role <> 'OWNER'", "base"));
            // Slot 20 asks for a primary-owner change, and slot 11 on the confirmation menu
            // accepts it.
            has(s.run("slot admin 20", "menu admin"), "Confirm Primary Owner Change");
            // The transfer swaps roles: bob becomes OWNER and alice drops to ADMIN.
            has(s.run("slot admin 11", "menu admin"), "Primary ownership transferred to bob.", "Primary owner: bob",
                    "9: PLAYER_HEAD x 1 \"alice\" [Role: ADMIN", "10: PLAYER_HEAD x 1 \"bob\" [Role: OWNER");
            // This is alice's head (slot 9), then the remove button (slot 22), then confirm (slot
            // 11). The removed player is told as well as the admin.
            has(s.run("slot admin 9", "slot admin 22", "slot admin 11"), "[alice] You were removed from reinforcement group 'base'.",
                    "[admin] Removed alice from base.");
            assertEquals(1, s.count("SELECT COUNT(*) FROM group_members WHERE GroupName = ?", "base"));
            // Slot 48 is "clear reinforcements". Only 0 64 3 is still in base, so 1 record is
            // removed.
            has(s.run("slot admin 48", "menu admin"), "Confirm Reinforcement Clear");
            has(s.run("slot admin 11"), "Removed 1 reinforcement record(s) from base");

            // deletegroup typed by a player opens a confirmation menu instead of a chat prompt.
            has(s.run("cmd admin radmin deletegroup base", "menu admin"), "Confirm Group Deletion", "Delete base?");
            // Slot 15 backs out of the deletion menu to the group detail menu without deleting.
            has(s.run("slot admin 15", "menu admin"), "Admin: Manage Group 1");
            has(s.run("slot admin 49", "slot admin 11"), "Deleted group base");
            assertEquals(0, s.count("SELECT COUNT(*) FROM group_members WHERE GroupName = ?", "base"));

            // bob creates 46 groups. A page lists 45 groups in slots 0..44, so they fill page 1
            // and spill 1 onto page 2.
            for (int i = 0; i < 46; i++) {
                s.run("cmd bob rgroup create g" + i);
            }
            // "groups g" opens the list with search "g", and slot 53 turns to page 2. There slot 0
            // holds g45, slot 45 is the back arrow, and slot 49 shows the count and the search.
            has(s.run("cmd admin radmin groups g", "slot admin 53", "menu admin"), "Reinforcement groups (46)",
                    "Admin: Manage Groups - 2", "0: WRITABLE_BOOK x 1 \"ID:", " g45\"", "45: ARROW x 1 \"Previous page\"",
                    "49: PAPER x 1 \"46 group(s)\" [Search: g |");
            String first = s.run("slot admin 45", "menu admin");
            has(first, "Admin: Manage Groups - 1", "44: WRITABLE_BOOK", "53: ARROW x 1 \"Next page\"");
            // The search stays in force on page 1, so @alice, whose name has no g, is not listed.
            assertTrue(!first.contains("@alice"), first);
        }
    }

    @Test
    void failedStoreWritesLeaveGroupsAsTheyWere() throws Exception {
        try (StandIn s = start()) {
            // bob becomes a MEMBER of alice's personal group so the tests below have a role to
            // change and an owner to transfer to.
            s.run("join bob", "cmd alice rgroup add @alice bob", "cmd bob rgroup join @alice");
            // The two triggers make any insert of a MOD or ADMIN member row fail, so any role
            // write that stores those roles aborts.
            s.update("CREATE TRIGGER no_mod BEFORE INSERT ON group_members WHEN NEW.Role = 'MOD' BEGIN SELECT RAISE(ABORT, 'fault'); END");
            s.update("CREATE TRIGGER no_admin BEFORE INSERT ON group_members WHEN NEW.Role = 'ADMIN' BEGIN SELECT RAISE(ABORT, 'fault'); END");
            // bob's head is slot 10, and slot 14 of the editor sets MOD. The insert is refused,
            // and the menu reports the failure.
            has(s.run("cmd admin radmin group @alice", "slot admin 10", "slot admin 14"), "Could not change that member's role.");
            // The personal group is renamed to @bob before the save that fails; both are undone.
            has(s.run("slot admin 20", "slot admin 11"), "Could not transfer ownership.");
            has(s.run("console radmin group ID:2"), "Name: @alice", "Owner: alice", "Member: bob Role: MEMBER");
            // Right-clicking with a stick reports the block's group, so the block at 0 64 5 is
            // still tied to @alice.
            has(s.run("hold alice STICK", "click alice right 0 64 5"), "Group: @alice");
            assertEquals(2, s.count("SELECT COUNT(*) FROM group_members WHERE GroupName = ? AND Role IN ('OWNER', 'MEMBER')", "@alice"));
            assertEquals(1, s.count("SELECT COUNT(*) FROM reinforced_blocks WHERE GroupName = ?", "@alice"));
            // The admin ID mapping still gives ID 2 to @alice, so the rename to @bob was undone in
            // the store too.
            assertEquals(2L, ((Number) s.query("SELECT GroupID FROM group_admin_ids WHERE GroupName = ?", "@alice")).longValue());

            // This trigger makes every delete from reinforced_blocks fail.
            s.update("CREATE TRIGGER keep_blocks BEFORE DELETE ON reinforced_blocks BEGIN SELECT RAISE(ABORT, 'fault'); END");
            has(s.run("console radmin cleargroup base confirm"), "Could not clear group reinforcements");
            // The count is unchanged, so a failed clear leaves the group's records in place.
            has(s.run("console radmin groups base"), "ID:1 base Owner: alice Members: 1 Reinforcements: 1");
        }
    }
}
