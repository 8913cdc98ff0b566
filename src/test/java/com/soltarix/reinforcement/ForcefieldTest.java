/*
 * Forcefields: inside the field of a lodestone a player cannot access, what they try is refused
 * with the action-bar message and the outline; breaks drain the lodestone at most once per 500 ms
 * per player and never for foliage; fluids cannot flow in; upkeep is paid over time until the field
 * collapses; /radmin forcefields lists the fields.
 */
package com.soltarix.reinforcement;

import static com.soltarix.reinforcement.ProtectionTest.block;
import static com.soltarix.reinforcement.ProtectionTest.cancelled;
import static com.soltarix.reinforcement.ProtectionTest.fire;
import static com.soltarix.reinforcement.ProtectionTest.hp;
import static com.soltarix.reinforcement.ProtectionTest.reinforce;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.entity.Egg;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own folder, so the field is rebuilt with a full 5 HP each time.
 */
class ForcefieldTest {
    @TempDir
    File folder;

    /** alice's lodestone at 20 64 0 with 5 HP; its field spans x and z 15..25 (and -5..5). */
    private static StandIn field(File folder) throws IOException {
        StandIn server = new StandIn(folder);
        // Inside the field are STONE at 18 64 0, TALL_GRASS at 17 64 0 for the foliage rule, DIRT
        // at 16 64 0 and a CHEST at 16 64 1. The STONE at 10 64 0 lies outside it.
        server.run("join alice", "join bob", "setblock 20 64 0 LODESTONE", "setblock 18 64 0 STONE", "setblock 17 64 0 TALL_GRASS",
                "setblock 16 64 0 DIRT", "setblock 16 64 1 CHEST", "setblock 10 64 0 STONE");
        // alice reinforces the lodestone with a diamond, which makes it a forcefield. The upkeep
        // test shows its HP as 5/10.
        reinforce(server, "alice", "DIAMOND", null, "20 64 0");
        return server;
    }

    @Test
    void outsidersAreRefusedInsideTheFieldWithTheMessageAndOutline() throws Exception {
        try (StandIn server = field(folder)) {
            // The break is refused twice over: the action-bar text goes to bob, and the block
            // event is cancelled.
            assertEquals("[bob actionbar] A forcefield deflected your attack!\n[world] break cancelled at 18 64 0",
                    server.run("break bob 18 64 0"));
            // The particle log lists END_ROD, which is the outline shown to the refused player.
            assertTrue(server.run("particles bob").contains("END_ROD"), "the outline");
            assertTrue(server.run("place bob 19 64 0 STONE").startsWith("[bob actionbar] A forcefield prevented you from building!"));
            // bob tries to reinforce one block inside the field and one outside. Only the inside
            // click is refused; the output continues with the outside click.
            assertTrue(reinforce(server, "bob", "IRON_INGOT", null, "18 64 0", "10 64 0")
                    .contains("[bob actionbar] A forcefield prevents you from reinforcing here!\n[world] click cancelled at 18 64 0\n[world]"));
            // The HP here already includes the one drain from bob's break above. Later steps are
            // compared against it.
            Object drained = hp(server, 20, 64, 0);
            // Waiting past the 500 ms window means any drain from the item, bucket, teleport or
            // egg steps below would show in the HP check.
            Thread.sleep(600);
            assertTrue(server.run("hold bob BONE_MEAL", "click bob right 16 64 0").startsWith("[bob actionbar] A forcefield blocks that item!"));
            assertTrue(server.run("hold bob COW_SPAWN_EGG", "click bob right 16 64 0")
                    .startsWith("[bob actionbar] A forcefield prevents entities from entering!"));
            // 10 64 0 is outside the field, so the click produces no output at all.
            assertEquals("", server.run("click bob right 10 64 0"), "outside the field");
            assertTrue(server.run("hold bob STICK", "click bob right 16 64 1").startsWith("[bob actionbar] A forcefield prevents that interaction!"));

            Player bob = server.server().getPlayerExact("bob");
            // These Bukkit events are fired straight at the plug-in's listeners, and cancelled
            // reports whether one of them cancelled the event.
            assertTrue(cancelled(new PlayerBucketEmptyEvent(bob, block(server, 16, 65, 0))));
            assertTrue(cancelled(new PlayerBucketFillEvent(bob, block(server, 16, 65, 0))));
            // Ender pearl and chorus fruit teleports into the field are refused. A command
            // teleport to the same spot is allowed.
            assertTrue(cancelled(new PlayerTeleportEvent(bob, block(server, 19, 65, 0).getLocation(), TeleportCause.ENDER_PEARL)));
            assertTrue(cancelled(new PlayerTeleportEvent(bob, block(server, 19, 65, 0).getLocation(), TeleportCause.CHORUS_FRUIT)));
            assertFalse(cancelled(new PlayerTeleportEvent(bob, block(server, 19, 65, 0).getLocation(), TeleportCause.COMMAND)));
            server.run("hold bob COW_SPAWN_EGG");
            // Using a spawn egg on an entity inside the field is cancelled as well.
            assertTrue(cancelled(new PlayerInteractEntityEvent(bob, new Enderman(block(server, 19, 64, 1).getLocation()), EquipmentSlot.HAND)));
            Egg egg = new Egg(block(server, 18, 65, 0).getLocation());
            fire(new PlayerEggThrowEvent(bob, egg));
            // A thrown egg is not cancelled; the egg entity is removed instead.
            assertFalse(egg.isValid(), "the egg is removed");
            assertEquals(drained, hp(server, 20, 64, 0), "items, buckets, teleports and eggs drain nothing");

            // alice owns the lodestone, so her break goes through and nothing is refused.
            assertEquals("[world] broke STONE at 18 64 0", server.run("break alice 18 64 0"), "the owner may");
            assertFalse(cancelled(new PlayerBucketEmptyEvent(server.server().getPlayerExact("alice"), block(server, 16, 65, 0))));
        }
    }

    @Test
    void breaksDrainTheLodestoneOncePerHalfSecondButNotForFoliage() throws Exception {
        try (StandIn server = field(folder)) {
            // bob's break at 18 drains 5 to 4. His break at 16 falls in the same 500 ms window and
            // drains nothing. carol has her own window and drains 4 to 3. The stone is still there
            // for her because bob's break was cancelled.
            server.run("break bob 18 64 0", "break bob 16 64 0", "join carol", "break carol 18 64 0");
            assertEquals(3, hp(server, 20, 64, 0), "one drain each for bob and carol");
            Thread.sleep(600);
            // After the window has passed, breaking tall grass still leaves the HP at 3.
            server.run("break bob 17 64 0");
            assertEquals(3, hp(server, 20, 64, 0), "foliage");
            server.run("break bob 18 64 0");
            assertEquals(2, hp(server, 20, 64, 0));
        }
    }

    @Test
    void fluidsCannotFlowIntoAField() throws Exception {
        try (StandIn server = field(folder)) {
            // 14 is outside the field and 15 is its edge, so flow into the field is cancelled.
            assertTrue(cancelled(new BlockFromToEvent(block(server, 14, 64, 0), block(server, 15, 64, 0))));
            // Flow within the field, or out of it from the edge, is not cancelled. Only entry is
            // refused.
            assertFalse(cancelled(new BlockFromToEvent(block(server, 15, 64, 0), block(server, 16, 64, 0))));
            assertFalse(cancelled(new BlockFromToEvent(block(server, 15, 64, 0), block(server, 14, 64, 0))));
        }
    }

    @Test
    void upkeepIsPaidOverTimeUntilTheFieldCollapses() throws Exception {
        try (StandIn server = field(folder)) {
            assertEquals("[console] --- Active reinforcement forcefields ---\n[console] ID:1 @alice at world 20 64 0 HP: 5/10",
                    server.run("console radmin forcefields"));
            long threeHoursAgo = System.currentTimeMillis() - 3 * 3_600_000L;
            // Both timestamps are moved back 3 hours, and restart reloads the store so upkeep is
            // worked out from them. 5 HP minus 3 hours at 1 HP an hour gives 2.
            server.update("UPDATE reinforced_blocks SET MaturityTimestamp = ?, ForcefieldUpkeepTimestamp = ?", threeHoursAgo, threeHoursAgo);
            server.restart();
            assertTrue(server.run("console radmin forcefields").endsWith("HP: 2/10"), "1 HP an hour");

            long sixHoursAgo = System.currentTimeMillis() - 6 * 3_600_000L;
            // 6 hours of upkeep against 2 HP exceeds what is left. After the restart the lodestone
            // has no record at all, which is why hp returns null.
            server.update("UPDATE reinforced_blocks SET ForcefieldUpkeepTimestamp = ?", sixHoursAgo);
            server.restart();
            assertNull(hp(server, 20, 64, 0), "collapsed");
            assertTrue(server.run("console radmin forcefields").endsWith("No forcefields matched that search."));
            // With the field gone, bob, joined again after the restarts, breaks the stone at 18
            // without refusal.
            assertEquals("[world] broke STONE at 18 64 0", server.run("join bob", "setblock 18 64 0 STONE", "break bob 18 64 0"));
        }
    }
}
