/*
 * /re and /ra modes, reinforcing and repairing by left-click, stick inspection, breaking
 * with and without bypass, maturation and decay, through the stand-in server's console.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReinforcingTest {
    /**
     * StandIn.query returns null when no row matches, so a null HP means the block holds no
     * reinforcement.
     */
    private static final String HP = "SELECT CurrentHP FROM reinforced_blocks WHERE X = ? AND Y = ? AND Z = ?";

    @TempDir
    File folder;

    @Test
    void reCommandTogglesModeForPersonalOrMemberGroup() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join alice", "join bob", "cmd bob rgroup create Base");
            // With no group named, /re uses the player's personal "@alice" group and stores it in
            // the groups table.
            assertTrue(server.run("cmd alice re").contains("enabled for group: @alice"));
            assertEquals("@alice", server.query("SELECT GroupName FROM groups WHERE GroupName = '@alice'"));
            assertTrue(server.run("cmd alice re").contains("Reinforcement mode disabled."));
            assertTrue(server.run("cmd alice re Nowhere").contains("That group does not exist."));
            assertTrue(server.run("cmd alice re Base").contains("You must be a member of that group"));
            // "base" finds bob's group "Base", and the reply shows the stored spelling. Bob
            // succeeds where alice failed because he created the group.
            assertTrue(server.run("cmd bob re base").contains("enabled for group: Base"));
        }
    }

    @Test
    void leftClickReinforcesRepairsAndRefuses() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join alice", "join bob", "setblock 0 64 3 STONE", "setblock 1 64 3 SAND",
                    "hold alice IRON_INGOT 5", "cmd alice re");
            // One click costs one ingot and adds iron's 2 breaks. A second click reaches
            // max_breaks 4, so a third is refused.
            server.run("click alice left 0 64 3");
            assertEquals("[inv alice] 0: IRON_INGOT x 4", server.run("inv alice"));
            assertEquals(2, server.query(HP, 0, 64, 3));
            server.run("click alice left 0 64 3");
            assertEquals(4, server.query(HP, 0, 64, 3));
            assertTrue(server.run("click alice left 0 64 3").contains("already fully reinforced"));
            assertTrue(server.run("click alice left 1 64 3").contains("This block type cannot be reinforced."));
            assertTrue(server.run("hold alice GOLD_INGOT", "click alice left 0 64 3").contains("Incorrect material! This is reinforced with IRON INGOT."));
            assertTrue(server.run("hold bob IRON_INGOT", "cmd bob re", "click bob left 0 64 3").contains("You do not have permission to repair this group's blocks."));
            // The refused gold click consumed nothing; the single gold ingot from "hold" is still
            // there.
            assertEquals("[inv alice] 0: GOLD_INGOT x 1", server.run("inv alice"));
        }
    }

    @Test
    void lodestoneWithForcefieldTierBecomesFieldUnlessTooClose() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // With radius 5, the lodestone 8 blocks from the first field is refused while the one
            // 11 away is accepted.
            server.run("join alice", "setblock 0 64 3 LODESTONE", "setblock 8 64 3 LODESTONE", "setblock 11 64 3 LODESTONE",
                    "hold alice DIAMOND 3", "cmd alice re", "click alice left 0 64 3");
            assertEquals(1, server.query("SELECT IsLodestone FROM reinforced_blocks WHERE X = 0"));
            assertTrue(server.run("click alice left 8 64 3").contains("Too close to an existing forcefield."));
            assertNull(server.query("SELECT X FROM reinforced_blocks WHERE X = 8"));
            // The refused lodestone cost nothing: 3 diamonds minus the one used at x 0 leaves 2.
            assertEquals("[inv alice] 0: DIAMOND x 2", server.run("inv alice"));
            server.run("click alice left 11 64 3");
            assertEquals(1, server.query("SELECT IsLodestone FROM reinforced_blocks WHERE X = 11"));
        }
    }

    @Test
    void activeModeReinforcesPlacedBlocksUntilMaterialsRunShort() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join alice", "hold alice IRON_INGOT");
            // Iron's cap is max_breaks 4 divided by breaks_per_reinforce 2, which gives 2, so a
            // cap of 3 is rejected.
            assertTrue(server.run("cmd alice ra 3").contains("The cap must be between 1 and 2 for IRON_INGOT."));
            assertTrue(server.run("cmd alice ra max").contains("using IRON_INGOT (up to 2 per block)"));
            // The first placed stone takes 2 of the 3 ingots and reaches 4 HP. The second needs 2
            // but only 1 is left, so it gets no reinforcement at all and the last ingot stays in
            // the inventory.
            String placed = server.run("hold alice STONE 3", "give alice IRON_INGOT 3", "place alice 0 64 3", "place alice 1 64 3");
            assertTrue(placed.contains("You ran out of IRON_INGOT for the /ra cap."), placed);
            assertEquals(4, server.query(HP, 0, 64, 3));
            assertEquals(2, server.query("SELECT InvestedMaterials FROM reinforced_blocks WHERE X = 0"));
            assertNull(server.query(HP, 1, 64, 3));
            assertEquals("[inv alice] 0: STONE x 1\n[inv alice] 1: IRON_INGOT x 1", server.run("inv alice"));
        }
    }

    @Test
    void stickInspectionShowsStateHealthAndHologram() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The three /re commands toggle the mode on, off and on again, so the click reinforces
            // with gold.
            server.run("join alice", "setblock 0 64 3 STONE", "hold alice GOLD_INGOT 2", "cmd alice re", "cmd alice re",
                    "cmd alice re", "click alice left 0 64 3", "tick 60", "hold alice STICK");
            String info = server.run("click alice right 0 64 3");
            assertTrue(info.contains("Group: @alice") && info.contains("Reinforcement Tier: GOLD INGOT"), info);
            assertTrue(info.contains("State: Maturing") && info.contains("Health: 0 / 4 (0%) (+2 pending)"), info);
            assertTrue(info.contains("Time until mature: ~1 minute(s)"), info);
            // The hologram is centred on the block in x and y and floats at z 2.70, just short of
            // the block's z 3 face.
            assertEquals("[holograms alice] 0.50 64.50 2.70: 0 (+2) | GOLD INGOT", server.run("holograms alice"));
            server.run("tick 60");
            assertEquals("[holograms alice] none", server.run("holograms alice"));

            server.run("setblock 0 64 9 LODESTONE", "hold alice DIAMOND", "click alice left 0 64 9", "hold alice STICK");
            server.run("particles alice", "click alice left 0 64 9");
            // Only what the second "particles alice" call prints is checked, after the stick click
            // on the field's lodestone.
            assertTrue(server.run("particles alice").contains("END_ROD x 48"));
        }
    }

    @Test
    void breaksWearBlockDownWhileBypassAndCreativeRemoveIt() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Blocks 0 and 1 each get two iron clicks and reach 4 HP. Block 2 is reinforced later
            // with gold.
            server.run("join alice", "join bob", "setblock 0 64 3 STONE", "setblock 1 64 3 STONE", "setblock 2 64 3 STONE",
                    "hold alice IRON_INGOT 5", "cmd alice re", "click alice left 0 64 3", "click alice left 0 64 3",
                    "click alice left 1 64 3", "click alice left 1 64 3");
            server.run("hold bob IRON_PICKAXE");
            // Bob's hits are cancelled while they take HP down 3, 2, 1 and 0; a block at 0 HP
            // still stops one hit, and only the fifth break succeeds.
            for (int hit = 3; hit >= 0; hit--) {
                assertTrue(server.run("break bob 0 64 3").contains("break cancelled"));
                assertEquals(hit, server.query(HP, 0, 64, 3));
            }
            assertTrue(server.run("break bob 0 64 3").contains("broke STONE at 0 64 3"));
            assertNull(server.query(HP, 0, 64, 3));

            // Alice's own block breaks at once and drops both ingots invested in it.
            String bypass = server.run("break alice 1 64 3");
            assertTrue(bypass.contains("dropped 2 x IRON_INGOT") && bypass.contains("broke STONE at 1 64 3"), bypass);
            assertNull(server.query(HP, 1, 64, 3));

            // Alice is still in reinforce mode, so her gold click reinforces 2 64 3. /re then
            // turns the mode off, so the creative click below is a plain left-click.
            server.run("hold alice GOLD_INGOT", "click alice left 2 64 3", "cmd alice re", "gamemode alice creative");
            server.run("click alice left 2 64 3");
            assertNull(server.query(HP, 2, 64, 3));
        }
    }

    @Test
    void immatureBlockWithoutHealthBreaksNormally() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Gold takes a second to mature and bob breaks at once, so the block still has 0
            // current HP.
            server.run("join alice", "join bob", "setblock 0 64 3 STONE", "hold alice GOLD_INGOT", "cmd alice re",
                    "click alice left 0 64 3");
            assertTrue(server.run("break bob 0 64 3").contains("broke STONE at 0 64 3"));
            assertNull(server.query(HP, 0, 64, 3));
        }
    }

    @Test
    void pendingHealthMaturesAndInactiveGroupsDecayUntilActiveAgain() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join alice", "join bob", "setblock 0 64 3 STONE", "hold alice GOLD_INGOT", "cmd alice re",
                    "click alice left 0 64 3", "hold bob STICK");
            // This waits past gold's one-second maturation using the real clock, after which the 2
            // pending HP count as health.
            Thread.sleep(1100);
            String info = server.run("click bob right 0 64 3");
            assertTrue(info.contains("State: Reinforced") && info.contains("Health: 2 / 4 (50%)"), info);
            assertFalse(info.contains("pending"), info);

            server.run("quit alice");
            // LastActive is set to just over 31 days ago. Alice quits first so no member of @alice
            // is online when the server restarts.
            long inactive = System.currentTimeMillis() - 31L * 24 * 3_600_000L - 60_000L;
            server.update("UPDATE groups SET LastActive = ? WHERE GroupName = '@alice'", inactive);
            server.restart();
            server.run("join bob", "hold bob STICK");
            info = server.run("click bob right 0 64 3");
            // The decay takes the block from 2 HP to 1.
            assertTrue(info.contains("State: Decaying (Vulnerable)") && info.contains("Health: 1 / 4"), info);
            server.restart();
            server.run("join bob", "hold bob STICK");
            assertTrue(server.run("click bob right 0 64 3").contains("Health: 1 / 4"), "a restart neither repeats nor forgets the loss");
            server.run("join alice");
            info = server.run("click bob right 0 64 3");
            // Once alice rejoins, the state returns to Reinforced, but the lost HP is not
            // restored.
            assertTrue(info.contains("State: Reinforced") && info.contains("Health: 1 / 4"), info);
        }
    }
}
