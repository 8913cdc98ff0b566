/*
 * /rv holograms around the looked-at block, the /rsettings menu, and what joining
 * and quitting do, through the stand-in server's console.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewTest {
    @TempDir
    File folder;

    /**
     * A wall at z = 3 in front of alice's eye (x 0.5, y 66.62), with a reinforced block hidden
     * behind it at z = 4; the left block belongs to group Base. The view test looks through water.
     */
    private static void buildWall(StandIn server) {
        server.run("join alice", "cmd alice rgroup create Base", "hold alice IRON_INGOT 10");
        for (String block : new String[]{"-1 66 3", "0 66 3", "0 67 3", "0 66 4"}) {
            server.run("setblock " + block + " STONE");
        }
        // Each re toggles reinforcement mode, so the left block is reinforced for Base and the
        // other three blocks outside it, with mode off at the end.
        server.run("cmd alice re Base", "click alice left -1 66 3", "cmd alice re", "cmd alice re",
                "click alice left 0 66 3", "click alice left 0 67 3", "click alice left 0 66 4", "cmd alice re", "tick 60");
    }

    @Test
    void rvShowsVisibleNeighboursFollowsTheLookAndFiltersByGroup() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            buildWall(server);
            // /rv is still off, so nothing is shown.
            assertEquals("[holograms alice] none", server.run("holograms alice"));
            server.run("setblock 0 66 2 WATER", "cmd alice rv on");
            String shown = server.run("holograms alice");
            // Three labels for the three wall blocks in view; the hidden block at z 4 would be at
            // 3.70 and must be missing.
            assertEquals(3, shown.lines().count(), shown);
            assertTrue(shown.contains("-0.50 66.50 2.70: 2 | IRON INGOT") && !shown.contains("3.70"), shown);
            server.run("tick 80");
            assertEquals(3, server.run("holograms alice").lines().count(), "/rv keeps them up");

            // Yaw 180 faces away from the wall, so the next update clears every label.
            server.run("look alice 180 0", "tick 60");
            assertEquals("[holograms alice] none", server.run("holograms alice"));

            server.run("look alice 0 0");
            assertTrue(server.run("cmd alice rv showgroup Base").contains("Nearby group filter set to Base."));
            // With the Base filter only the left block's label remains.
            assertEquals("[holograms alice] -0.50 66.50 2.70: 2 | IRON INGOT", server.run("tick 60", "holograms alice"));
            // Group names complete regardless of case: b suggests Base.
            assertEquals("[tab] Base", server.run("tab alice rv showgroup b"));
            assertTrue(server.run("cmd alice rv off", "tick 60").contains("Proximity block viewing disabled."));
            assertEquals("[holograms alice] none", server.run("holograms alice"));
        }
    }

    @Test
    void settingsMenuTogglesAreSavedAndChangeHologramsAtOnce() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            buildWall(server);
            server.run("cmd alice rv showgroup Base", "cmd alice rv on", "cmd alice rsettings");
            assertTrue(server.run("menu alice").contains("16: IRON_INGOT x 1 \"Reinforcement material: On\""));
            // Slot 10 shows the group name and slots 12 and 14 add HP as current over maximum with
            // percentage, 2 / 4 giving 50%; slot 16 below drops the material name.
            server.run("slot alice 10", "slot alice 12", "slot alice 14");
            assertEquals("[holograms alice] -0.50 66.50 2.70: Base | 2 / 4 (50%) | IRON INGOT", server.run("holograms alice"));
            assertTrue(server.run("slot alice 16").contains("Reinforcement settings updated."));
            assertEquals("[holograms alice] -0.50 66.50 2.70: Base | 2 / 4 (50%)", server.run("holograms alice"));

            server.restart();
            // The stored toggles are 1 and 0, and after rejoining, a stick right-click shows the
            // label built from those saved settings.
            assertEquals(1, server.query("SELECT ShowGroup FROM player_settings"));
            assertEquals(0, server.query("SELECT ShowReinforcementMaterial FROM player_settings"));
            server.run("join alice", "hold alice STICK");
            server.run("click alice right -1 66 3");
            assertEquals("[holograms alice] -0.50 66.50 2.70: Base | 2 / 4 (50%)", server.run("holograms alice"));
        }
    }

    @Test
    void joinRecordsActivityAndQuitEndsModes() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            buildWall(server);
            // bob gets no labels from alice's /rv, and the join writes a LastLogin row.
            server.run("cmd alice rv on", "join bob");
            assertEquals("[holograms bob] none", server.run("holograms bob"));
            assertNotNull(server.query("SELECT LastLogin FROM player_activity"));

            // buildWall left reinforcement mode off, so this re turns it on before alice quits
            // with both modes active.
            server.run("cmd alice re", "quit alice");
            // Forced below any real time, so the rejoin after the restart must raise Base's
            // LastActive.
            server.update("UPDATE groups SET LastActive = 5");
            server.restart();
            server.run("join alice");
            assertTrue((Long) server.query("SELECT LastActive FROM groups WHERE GroupName = 'Base'") > 5);
            assertEquals("[holograms alice] none", server.run("holograms alice"));
            // A left click holding iron on a new block would reinforce it only if the mode had
            // survived.
            server.run("setblock 2 66 3 STONE", "hold alice IRON_INGOT", "click alice left 2 66 3");
            assertEquals(null, server.query("SELECT X FROM reinforced_blocks WHERE X = 2"), "reinforcement mode ended with the quit");
        }
    }
}
