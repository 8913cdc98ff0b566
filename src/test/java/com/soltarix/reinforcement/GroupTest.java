/*
 * /rgroup commands, invites (taken by the command-preprocess handler) and tab completion, with
 * the invite rules (rank, one live invite per player, 10 per minute; the 10-minute expiry is read
 * from the system clock the plug-in keeps no handle on, so it is not aged here); the group
 * menus driven by slot clicks and chat prompts, with their rank rules; link mode by /rlink and
 * /rgroup link. Results are checked on what players are told and on the SQLite store.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroupTest {
    @TempDir
    File folder;

    /**
     * Each test assigns its StandIn here before calling uuid, role or slotOf, because those
     * helpers read this field.
     */
    private StandIn server;

    /**
     * The player must be online, since the lookup goes through getPlayerExact.
     */
    private String uuid(String name) {
        return server.server().getPlayerExact(name).getUniqueId().toString();
    }

    /**
     * This returns the stored role, or null when the player has no row in the group. The tests use
     * null to show removal.
     */
    private Object role(String group, String player) throws Exception {
        return server.query("SELECT Role FROM group_members WHERE GroupName = ? AND PlayerUUID = ?", group, uuid(player));
    }

    /** The raw slot of the open menu's item whose display name is the given text. */
    private int slotOf(String player, String name) {
        // This matches a dump line such as [menu alice] 12: BOOK x 1 "Alpha" and returns 12.
        // Pattern.quote makes the item name match literally, and the first match found is the one
        // returned.
        Matcher m = Pattern.compile("\\[menu " + player + "] (\\d+): \\S+ x \\d+ \"" + Pattern.quote(name) + "\"").matcher(server.run("menu " + player));
        assertTrue(m.find(), name + " not in " + player + "'s menu");
        return Integer.parseInt(m.group(1));
    }

    @Test
    void rgroupCreateInviteJoinDenyRemoveLeaveAndTab() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            server = s;
            s.run("join alice", "join bob", "join carol");
            // The creator is stored as OwnerUUID, checked just below.
            assertTrue(s.run("cmd alice rgroup create Alpha").contains("[alice] Group 'Alpha' created successfully!"));
            assertEquals(uuid("alice"), s.query("SELECT OwnerUUID FROM groups WHERE GroupName = 'Alpha'"));
            // Names clash regardless of case, and "join", a subcommand name, is refused as a group
            // name.
            assertTrue(s.run("cmd alice rgroup create alpha").contains("Group name already exists."));
            assertTrue(s.run("cmd alice rgroup create join").contains("Invalid group name."));
            // Subcommands are completed from the prefix "l".
            assertEquals("[tab] leave, link", s.run("tab alice rgroup l"));
            assertEquals("[tab] Alpha", s.run("tab alice rgroup add A"));

            String sent = s.run("cmd alice rgroup add Alpha bob");
            assertTrue(sent.contains("[alice] Invite sent to bob.") && sent.contains("[bob] [Reinforcement] You have been invited to join group Alpha!"), sent);
            assertTrue(s.run("cmd bob rgroup invites").contains("[bob] Active invitation: Alpha"));
            // Tab completion for join offers only the groups bob has an invite from.
            assertEquals("[tab] Alpha", s.run("tab bob rgroup join "));
            assertTrue(s.run("cmd bob rgroup join Beta").contains("You do not have a pending invite for that group."));
            // Joining works with a lower-case name, adds the player as MEMBER and uses up the
            // invite.
            assertEquals("[bob] You have successfully joined 'Alpha'!", s.run("cmd bob rgroup join alpha"));
            assertEquals("MEMBER", role("Alpha", "bob"));
            assertTrue(s.run("cmd bob rgroup invites").contains("You have no active reinforcement group invitations."));

            s.run("cmd alice rgroup add Alpha carol");
            // Denying drops the invite, so a later join is refused and no row is made.
            assertEquals("[carol] You declined the invite to 'Alpha'.", s.run("cmd carol rgroup deny Alpha"));
            assertTrue(s.run("cmd carol rgroup join Alpha").contains("You do not have a pending invite"));
            assertNull(role("Alpha", "carol"));

            String removed = s.run("cmd alice rgroup remove Alpha bob");
            assertTrue(removed.contains("[alice] Removed bob from group Alpha.") && removed.contains("[bob] You were removed"), removed);
            assertNull(role("Alpha", "bob"));
            // bob is invited and joins again so that leave can be tested on its own.
            s.run("cmd alice rgroup add Alpha bob", "cmd bob rgroup join Alpha");
            assertEquals("[bob] You left reinforcement group 'Alpha'.", s.run("cmd bob rgroup leave Alpha"));
            assertNull(role("Alpha", "bob"));
            // gui with an unknown group name is refused.
            assertTrue(s.run("cmd alice rgroup gui Nope").contains("Group not found."));
        }
    }

    @Test
    void inviteAndMembershipRules() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            server = s;
            // root is given server-admin rights, and p0..p9 are the ten targets for the rate
            // limit.
            s.run("join alice", "join bob", "join carol", "join root admin");
            for (int i = 0; i <= 9; i++) {
                s.run("join p" + i);
            }
            // alice's invite to bob here is her first send of the minute.
            s.run("cmd alice rgroup create Alpha", "cmd carol rgroup create Gamma", "cmd alice rgroup add Alpha bob", "cmd bob rgroup join Alpha");
            // Rank: a MEMBER may not invite or remove; nobody removes an equal or higher rank.
            assertTrue(s.run("cmd bob rgroup add Alpha carol").contains("You must be an Admin or higher to invite members."));
            assertTrue(s.run("cmd bob rgroup remove Alpha alice").contains("You can only remove members with a lower rank."));
            // The primary owner is refused leave, and re-inviting an existing member is refused.
            assertTrue(s.run("cmd alice rgroup leave Alpha").contains("The primary owner cannot leave."));
            assertTrue(s.run("cmd alice rgroup add Alpha bob").contains("That player is already a member of the group."));

            // One live invite per player, whichever group sends the second.
            s.run("cmd alice rgroup add Alpha p0");
            // carol's refusal is checked against p0's live invite from Alpha, even though carol
            // sends from another group.
            assertTrue(s.run("cmd carol rgroup add Gamma p0").contains("That player already has a pending reinforcement group invite."));
            assertTrue(s.run("cmd alice rgroup add Alpha p0").contains("already has a pending"));
            // Ten sends a minute (bob, p0, p1..p8); the refused ones above did not use up the quota.
            for (int i = 1; i <= 8; i++) {
                // These sends to p1..p8 are alice's third to tenth of the minute.
                assertTrue(s.run("cmd alice rgroup add Alpha p" + i).contains("Invite sent to p" + i), "invite " + i);
            }
            // p9 would be the eleventh send, so it is refused.
            String limited = s.run("cmd alice rgroup add Alpha p9");
            assertTrue(limited.contains("Invite limit reached. You can send up to 10 invites per minute."), limited);
            // The refused send left p9 with no invite.
            assertTrue(s.run("cmd p9 rgroup invites").contains("no active"));
            // A server admin passes the rank check without being a member.
            assertTrue(s.run("cmd root rgroup add Alpha p9").contains("Invite sent to p9."));
        }
    }

    @Test
    void groupMenusDashboardMembersRolesPermissionsSettingsAndLeave() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            server = s;
            // rgroup with no arguments opens the master menu, which lists the personal group first
            // with its role and label.
            s.run("join alice", "join bob", "join carol", "cmd alice rgroup create Alpha", "cmd alice rgroup");
            String master = s.run("menu alice");
            assertTrue(master.contains("\"@alice\" [Role: PRIMARY OWNER | Total Members: 1 | Personal Group]"), master);
            // slotOf is used because the item positions depend on which groups the player has.
            s.run("slot alice " + slotOf("alice", "Alpha"));
            assertTrue(s.run("menu alice").contains("[menu alice] Group: Alpha"));

            // Invite by typing a name in chat.
            assertTrue(s.run("slot alice " + slotOf("alice", "Invite Member")).contains("Type the name of the player to invite in chat:"));
            // The chat line is taken as the invite target and not broadcast.
            assertTrue(s.run("chat alice bob").contains("[bob] [Reinforcement] You have been invited to join group Alpha!"));
            s.run("cmd bob rgroup join Alpha", "cmd alice rgroup add Alpha carol", "cmd carol rgroup join Alpha");

            // Member list and role editor.
            s.run("cmd alice rgroup gui Alpha");
            s.run("slot alice " + slotOf("alice", "Manage Members"));
            s.run("slot alice " + slotOf("alice", "bob"));
            assertTrue(s.run("menu alice").contains("[menu alice] Edit Role: bob"));
            // In the role editor, slot 10 sets OWNER, which makes bob a co-owner for the settings
            // checks below.
            assertTrue(s.run("slot alice 10").contains("Role updated to OWNER!"));
            assertEquals("OWNER", role("Alpha", "bob"));

            // Permission grid: slot 14 is EVERYONE x Use redstone controls.
            s.run("cmd alice rgroup gui Alpha");
            s.run("slot alice " + slotOf("alice", "Group Permissions"));
            // The grid's first row is EVERYONE, and slot 14 there is REDSTONE. Clicking it toggles
            // the item from Denied to Allowed and stores 1.
            assertEquals(14, slotOf("alice", "Denied: Use redstone controls"));
            s.run("slot alice 14");
            assertEquals(14, slotOf("alice", "Allowed: Use redstone controls"));
            assertEquals(1, s.query("SELECT Allowed FROM group_permissions WHERE GroupName = 'Alpha' AND Role = 'EVERYONE' AND Permission = 'REDSTONE'"));

            // Settings by chat: cancel, rename, transfer.
            s.run("cmd alice rgroup gui Alpha");
            assertTrue(s.run("slot alice " + slotOf("alice", "Group Settings")).contains("Or type @PlayerName to transfer Primary Ownership."));
            // Typing "cancel" ends the settings prompt without renaming.
            assertEquals("[alice] Action cancelled.", s.run("chat alice cancel"));
            s.run("cmd alice rgroup gui Alpha");
            s.run("slot alice " + slotOf("alice", "Group Settings"));
            assertTrue(s.run("chat alice Beta").contains("Group successfully renamed to 'Beta'!"));
            // The query skips the personal group by its @ prefix.
            assertEquals("Beta", s.query("SELECT GroupName FROM groups WHERE OwnerUUID = ? AND GroupName NOT LIKE '@%'", uuid("alice")));
            // A co-owner may open the settings but not transfer primary ownership.
            s.run("cmd bob rgroup gui Beta");
            s.run("slot bob " + slotOf("bob", "Group Settings"));
            // An @name reply from a co-owner is refused, so only the primary owner can transfer.
            assertTrue(s.run("chat bob @carol").contains("Only the Primary Owner can transfer ownership."));
            s.run("cmd alice rgroup gui Beta");
            s.run("slot alice " + slotOf("alice", "Group Settings"));
            // On transfer the old primary owner drops to ADMIN.
            assertTrue(s.run("chat alice @carol").contains("Transferred Primary Ownership of 'Beta' to carol"));
            assertEquals(uuid("carol"), s.query("SELECT OwnerUUID FROM groups WHERE GroupName = 'Beta'"));
            assertEquals("ADMIN", role("Beta", "alice"));

            // Leave from the dashboard.
            s.run("cmd alice rgroup gui Beta");
            // alice is no longer primary owner, so leaving is allowed.
            assertTrue(s.run("slot alice " + slotOf("alice", "Leave Group")).contains("You have left the group 'Beta'."));
            assertNull(role("Beta", "alice"));
        }
    }

    @Test
    void menuRankRules() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            server = s;
            s.run("join alice", "join bob", "join carol", "cmd alice rgroup create Alpha");
            s.run("cmd alice rgroup add Alpha bob", "cmd bob rgroup join Alpha", "cmd alice rgroup add Alpha carol", "cmd carol rgroup join Alpha");
            // A MEMBER sees barriers for permissions and settings, and the invite button gives no prompt.
            s.run("cmd carol rgroup gui Alpha");
            String dashboard = s.run("menu carol");
            assertTrue(dashboard.contains("BARRIER x 1 \"Group Permissions\"") && dashboard.contains("BARRIER x 1 \"Group Settings\""), dashboard);
            // A MEMBER clicking invite gets no prompt, so the next chat line is ordinary public
            // chat.
            assertEquals("", s.run("slot carol " + slotOf("carol", "Invite Member")));
            assertEquals("<carol> dave", s.run("chat carol dave"));

            s.run("cmd alice rgroup gui Alpha");
            s.run("slot alice " + slotOf("alice", "Manage Members"));
            s.run("slot alice " + slotOf("alice", "bob"));
            // Slot 12 sets ADMIN, so bob now edits as an ADMIN.
            s.run("slot alice 12");
            assertEquals("ADMIN", role("Alpha", "bob"));
            // An ADMIN edits only lower ranks, and only to roles below ADMIN.
            s.run("cmd bob rgroup gui Alpha");
            s.run("slot bob " + slotOf("bob", "Manage Members"));
            // alice outranks bob, so her editor does not open for him.
            assertTrue(s.run("slot bob " + slotOf("bob", "alice")).contains("You cannot edit permissions for this player."));
            s.run("slot bob " + slotOf("bob", "carol"));
            // Slot 12 would set ADMIN, bob's own rank, so it is refused. Slot 14 sets MOD, which
            // is below his rank.
            assertTrue(s.run("slot bob 12").contains("You can only assign roles strictly below your own rank."));
            assertTrue(s.run("slot bob 14").contains("Role updated to MOD!"));
            assertEquals("MOD", role("Alpha", "carol"));
            // Slot 26 in the editor removes the member.
            assertTrue(s.run("slot bob 26").contains("Player removed from the group."));
            assertNull(role("Alpha", "carol"));
            // Below OWNER the permissions button is a barrier that opens nothing.
            assertFalse(s.run("cmd bob rgroup gui Alpha", "slot bob 17", "menu bob").contains("Permissions: Alpha"));
        }
    }

    @Test
    void linkModeMovesOwnedBlocksToTheGroup() throws Exception {
        try (StandIn s = new StandIn(folder)) {
            server = s;
            // Five iron ingots reinforce both stones into alice's personal group @alice.
            s.run("join alice", "join bob", "setblock 0 64 3 STONE", "setblock 0 64 4 STONE", "hold alice IRON_INGOT 5",
                    "cmd alice re", "click alice left 0 64 3", "click alice left 0 64 4", "cmd alice re",
                    "cmd alice rgroup create Alpha", "cmd bob rgroup create Bobs");
            // The template picks one block by its z coordinate, 3 or 4.
            String group = "SELECT GroupName FROM reinforced_blocks WHERE X = 0 AND Y = 64 AND Z = ?";
            assertEquals("@alice", s.query(group, 3));

            // alice is not an owner of Bobs, so link mode is refused.
            assertTrue(s.run("cmd alice rlink Bobs").contains("You must be an Owner of the target group to link blocks to it."));
            assertTrue(s.run("cmd alice rlink Alpha").contains("[alice] Link mode activated indefinitely."));
            assertTrue(s.run("click alice left 0 64 3").contains("Successfully linked block to group 'Alpha'."));
            assertEquals("Alpha", s.query(group, 3));
            // Linking a block again to its current group is reported rather than repeated.
            assertTrue(s.run("click alice left 0 64 3").contains("This block is already linked to 'Alpha'."));
            s.run("cmd bob rlink Bobs");
            // bob's link mode does not let him take alice's block.
            assertTrue(s.run("click bob left 0 64 4").contains("You can only link blocks that you own."));
            assertEquals("[alice] Link mode disabled.", s.run("cmd alice rlink off"));
            // With link mode off, clicking leaves the block in @alice.
            s.run("click alice left 0 64 4");
            assertEquals("@alice", s.query(group, 4));

            // rgroup link starts the same mode as rlink, and the click moves block 4.
            assertTrue(s.run("cmd alice rgroup link Alpha").contains("Type /rgroup link off to stop."));
            s.run("click alice left 0 64 4");
            assertEquals("Alpha", s.query(group, 4));
            assertEquals("[alice] Link mode disabled.", s.run("cmd alice rgroup link off"));
            // After "link off", clicking with a stick gives no link message.
            assertFalse(s.run("hold alice STICK", "click alice left 0 64 3").contains("linked"));
        }
    }
}
