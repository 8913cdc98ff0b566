/*
 * Protection: interactions gated by the block group's permission, explosions (entity and
 * block) that damage by distance and spare forcefields, fire, physics, falling blocks and endermen,
 * a chest placed beside a reinforced chest, pistons, and hopper / hopper-minecart transfers.
 */
package com.soltarix.reinforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionTest {
    /**
     * JUnit gives each test method a new directory. StandIn writes
     * plugins/Reinforcement/config.yml and the database under it, which is why the burn test can
     * rewrite that config file in place.
     */
    @TempDir
    File folder;

    /** The player reinforces each "x y z" once with the material, for the group or (null) their own "@name". */
    static String reinforce(StandIn server, String player, String material, String group, String... blocks) {
        // The script puts 64 of the material in hand, enters reinforce mode and left-clicks each
        // block in the order given. A block listed twice is clicked twice and so reinforced twice:
        // "2 64 0" given twice with iron ends at 4 HP.
        List<String> lines = new ArrayList<>(List.of("hold " + player + " " + material + " 64",
                "cmd " + player + " re" + (group == null ? "" : " " + group)));
        for (String block : blocks) {
            lines.add("click " + player + " left " + block);
        }
        // The second /re toggles the mode back off, so later left-clicks by the same player in a
        // test do not reinforce anything.
        lines.add("cmd " + player + " re");
        return server.run(lines.toArray(String[]::new));
    }

    static Block block(StandIn server, int x, int y, int z) {
        return server.server().getWorld().getBlockAt(x, y, z);
    }

    /**
     * StandIn.query returns null when no row matches, so a null result means the reinforcement row
     * was deleted.
     */
    static Object hp(StandIn server, int x, int y, int z) throws SQLException {
        return server.query("SELECT CurrentHP FROM reinforced_blocks WHERE X = ? AND Y = ? AND Z = ?", x, y, z);
    }

    /**
     * Handing back the same event object lets callers read what the listeners changed on it, such
     * as cancellation or the explosion's block list.
     */
    static <T extends Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Only events that implement Cancellable may be passed, since the cast fails for any other
     * event.
     */
    static boolean cancelled(Event event) {
        return ((Cancellable) fire(event)).isCancelled();
    }

    @Test
    void interactionsOnReinforcedBlocksNeedTheGroupPermission() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Only the door's lower half is reinforced below. The upper half is used to check that
            // a click on the other half is judged by the reinforced one. The chest at 4 64 3 stays
            // plain. Bob is added to base and then joins it.
            server.run("join alice", "join bob", "join carol", "setblock 0 64 3 OAK_DOOR", "setblock 0 65 3 OAK_DOOR", "setblock 1 64 3 CHEST",
                    "setblock 2 64 3 LEVER", "setblock 3 64 3 REPEATER", "setblock 4 64 3 CHEST",
                    "cmd alice rgroup create base", "cmd alice rgroup add base bob", "cmd bob rgroup join base");
            reinforce(server, "alice", "IRON_INGOT", "base", "0 64 3", "1 64 3", "2 64 3", "3 64 3");
            // A MEMBER holds DOORS_INTERACT (door, lever) and CONTAINERS but not REDSTONE.
            assertEquals("[bob] You do not have permission to use this reinforced block.\n[world] click cancelled at 3 64 3",
                    server.run("click bob right 0 64 3", "click bob right 1 64 3", "click bob right 2 64 3", "click bob right 3 64 3"));
            // Carol is not in base, so even the unreinforced upper door half is refused.
            assertEquals("[carol] You do not have permission to use this reinforced block.\n[world] click cancelled at 0 65 3",
                    server.run("click carol right 0 65 3"), "the door's upper half");
            // Carol lacks CONTAINERS on the reinforced chest.
            assertTrue(server.run("click carol right 1 64 3").endsWith("click cancelled at 1 64 3"));
            // An empty string means nothing was printed, which means the click was neither refused
            // nor cancelled.
            assertEquals("", server.run("click carol right 4 64 3"), "an unreinforced chest is open to all");
            // The permission grid grants MEMBER redstone (slot 23) and EVERYONE containers (slot 13).
            server.run("cmd alice rgroup gui base", "slot alice 17", "slot alice 23", "slot alice 13", "close alice");
            // After the grid changes, both clicks print nothing: bob may now use the repeater and
            // carol may open the reinforced chest.
            assertEquals("", server.run("click bob right 3 64 3", "click carol right 1 64 3"));
        }
    }

    @Test
    void explosionsDamageByDistanceAndSpareForcefields() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Distances from the blast at 0 64 0: 2 64 0 is 2 away, 1 64 0 is 1 away, and plain
            // stone sits at 0 64 2. The lodestone at 20 becomes a field covering x 15..25, so
            // stone 13 lies outside it and stone 15 inside.
            server.run("join alice", "setblock 2 64 0 STONE", "setblock 1 64 0 STONE", "setblock 0 64 2 STONE",
                    "setblock 20 64 0 LODESTONE", "setblock 13 64 0 STONE", "setblock 15 64 0 STONE");
            // Iron gives 2 breaks per click: two clicks leave 2 64 0 at 4 HP, and one click leaves
            // 1 64 0 at 2 HP.
            reinforce(server, "alice", "IRON_INGOT", null, "2 64 0", "2 64 0", "1 64 0");
            reinforce(server, "alice", "DIAMOND", null, "20 64 0");
            // Strength 5: 2 away takes 3 of its 4 HP and stays; 1 away takes 4 of 2 HP and goes.
            assertTrue(server.run("explode 0 64 0 3").endsWith("destroyed 2 blocks"));
            assertEquals(Material.STONE, block(server, 2, 64, 0).getType());
            // 4 HP minus 3 damage leaves 1.
            assertEquals(1, hp(server, 2, 64, 0));
            assertEquals(Material.AIR, block(server, 1, 64, 0).getType());
            assertNull(hp(server, 1, 64, 0));
            // A block explosion takes the same path: 3 more damage than the 1 HP left, so it stays listed.
            List<Block> blocks = new ArrayList<>(List.of(block(server, 2, 64, 0)));
            fire(new BlockExplodeEvent(block(server, 0, 64, 0), blocks));
            assertEquals(1, blocks.size());
            assertNull(hp(server, 2, 64, 0));
            // Inside a live field even plain blocks are spared.
            server.run("explode 14 64 0 2");
            assertEquals(Material.AIR, block(server, 13, 64, 0).getType());
            assertEquals(Material.STONE, block(server, 15, 64, 0).getType());
        }
    }

    @Test
    void fireCostsHpOnlyWhenAllowedAndNothingElseChangesReinforcedBlocks() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // Planks are used so that fire applies to both the reinforced and the plain block.
            server.run("join alice", "setblock 0 64 0 OAK_PLANKS", "setblock 1 64 0 OAK_PLANKS", "setblock 20 64 0 LODESTONE");
            // One iron click gives 2 HP; the HP checks below compare against that.
            reinforce(server, "alice", "IRON_INGOT", null, "0 64 0");
            reinforce(server, "alice", "DIAMOND", null, "20 64 0");
            Block reinforced = block(server, 0, 64, 0);
            Block plain = block(server, 1, 64, 0);
            assertTrue(cancelled(new BlockIgniteEvent(reinforced)));
            assertFalse(cancelled(new BlockIgniteEvent(plain)));
            // The burn is cancelled and, with burning off by default, no HP is taken: the block
            // stays at 2.
            assertTrue(cancelled(new BlockBurnEvent(reinforced)));
            assertFalse(cancelled(new BlockBurnEvent(plain)));
            assertEquals(2, hp(server, 0, 64, 0), "no burn damage while burning is off");
            assertTrue(cancelled(new BlockPhysicsEvent(reinforced)));
            assertFalse(cancelled(new BlockPhysicsEvent(plain)));
            assertTrue(cancelled(new EntityChangeBlockEvent(new FallingBlock(reinforced.getLocation()), reinforced, Material.SAND)));
            assertFalse(cancelled(new EntityChangeBlockEvent(new FallingBlock(plain.getLocation()), plain, Material.SAND)));
            Enderman enderman = new Enderman(plain.getLocation());
            assertTrue(cancelled(new EntityChangeBlockEvent(enderman, reinforced, Material.AIR)));
            assertFalse(cancelled(new EntityChangeBlockEvent(enderman, plain, Material.AIR)));
            // 17 64 0 lies inside the field (x 15..25), so an enderman placing dirt there is
            // refused even though that block is not reinforced. 1 64 1 lies outside the field.
            assertTrue(cancelled(new EntityChangeBlockEvent(enderman, block(server, 17, 64, 0), Material.DIRT)), "no placing in a field");
            assertFalse(cancelled(new EntityChangeBlockEvent(enderman, block(server, 1, 64, 1), Material.DIRT)));

            // The burn flag is appended to the test config, and the restart then reads it again.
            // The database in the same folder keeps the block's row.
            Files.writeString(new File(folder, "plugins/Reinforcement/config.yml").toPath(),
                    StandIn.CONFIG + "reinforcement_blocks_can_burn: true\n");
            server.restart();
            // The block is fetched again because the restart starts a new server with its own
            // world.
            reinforced = block(server, 0, 64, 0);
            assertFalse(cancelled(new BlockIgniteEvent(reinforced)));
            // With burning on, ignition is allowed, but the burn event is still cancelled; the
            // block loses HP instead of being consumed, going from 2 to 1.
            assertTrue(cancelled(new BlockBurnEvent(reinforced)));
            assertEquals(1, hp(server, 0, 64, 0), "each burn costs one break");
        }
    }

    @Test
    void aChestBesideAReinforcedChestNeedsContainerAccess() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The chest at 0 64 3 and the stone at 5 64 3 are both reinforced for base. Bob joins
            // as a member; carol stays outside the group.
            server.run("join alice", "join bob", "join carol", "setblock 0 64 3 CHEST", "setblock 5 64 3 STONE",
                    "cmd alice rgroup create base", "cmd alice rgroup add base bob", "cmd bob rgroup join base");
            reinforce(server, "alice", "IRON_INGOT", "base", "0 64 3", "5 64 3");
            // 1 64 3 touches the reinforced chest, so carol, who has no CONTAINERS permission, may
            // not place a chest there.
            assertEquals("[carol] You cannot attach a chest to this reinforced container.\n[world] place cancelled at 1 64 3",
                    server.run("place carol 1 64 3 CHEST"));
            // A non-chest block at the same spot is placed without any check.
            assertEquals("[world] placed STONE at 1 64 3", server.run("place carol 1 64 3 STONE"));
            assertEquals("[world] placed CHEST at 6 64 3", server.run("place carol 6 64 3 CHEST"), "beside a reinforced non-chest");
            assertEquals("[world] placed CHEST at -1 64 3", server.run("place bob -1 64 3 CHEST"), "members have CONTAINERS");
        }
    }

    @Test
    void pistonsCannotMoveReinforcedBlocksOrPushIntoThemOrIntoAField() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            server.run("join alice", "setblock 0 64 5 STONE", "setblock 20 64 0 LODESTONE");
            // Pistons below push south, that is toward +z, so the reinforced block at z 5 is the
            // block pushed, the destination or the spot the head reaches, depending on the case.
            reinforce(server, "alice", "IRON_INGOT", null, "0 64 5");
            reinforce(server, "alice", "DIAMOND", null, "20 64 0");
            Block reinforced = block(server, 0, 64, 5);
            // The piston at z 1 pushes z 2 into z 3; neither is reinforced, so the push is
            // allowed.
            assertFalse(cancelled(new BlockPistonExtendEvent(block(server, 0, 64, 1), List.of(block(server, 0, 64, 2)), BlockFace.SOUTH)));
            assertTrue(cancelled(new BlockPistonExtendEvent(block(server, 0, 64, 3), List.of(reinforced), BlockFace.SOUTH)));
            // The block at z 4 would be pushed into the reinforced block at z 5.
            assertTrue(cancelled(new BlockPistonExtendEvent(block(server, 0, 64, 2), List.of(block(server, 0, 64, 4)), BlockFace.SOUTH)));
            assertTrue(cancelled(new BlockPistonExtendEvent(block(server, 0, 64, 4), List.of(), BlockFace.SOUTH)), "head into it");
            assertTrue(cancelled(new BlockPistonRetractEvent(block(server, 0, 64, 7), List.of(reinforced))));
            // Retracting from z 1 pulls z 3 to z 2, which involves nothing reinforced.
            assertFalse(cancelled(new BlockPistonRetractEvent(block(server, 0, 64, 1), List.of(block(server, 0, 64, 3)))));
            // The field spans x 15..25: pushing or pulling across its edge from outside is refused.
            assertTrue(cancelled(new BlockPistonExtendEvent(block(server, 13, 64, 0), List.of(block(server, 14, 64, 0)), BlockFace.EAST)));
            // Piston and blocks are all within the field, so nothing crosses its edge.
            assertFalse(cancelled(new BlockPistonExtendEvent(block(server, 16, 64, 0), List.of(block(server, 17, 64, 0)), BlockFace.EAST)));
            // The outside piston at 13 would pull block 15 out across the field's edge.
            assertTrue(cancelled(new BlockPistonRetractEvent(block(server, 13, 64, 0), List.of(block(server, 15, 64, 0)))));
        }
    }

    @Test
    void hoppersMoveItemsOnlyWithinOneGroupOrOwner() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            // The layout is kept in a variable because it is placed again after the restart below,
            // before containers are read again.
            String[] world = {"setblock 0 64 8 CHEST", "setblock 0 63 8 HOPPER", "setblock 2 63 8 HOPPER",
                    "setblock 4 63 8 HOPPER", "setblock 4 62 8 CHEST"};
            server.run(world);
            server.run("join alice", "join bob");
            // Alice's chest and the hopper under it share her personal group. Bob's hopper at 2 63
            // 8 is in his own group. The hopper at 4 63 8 and the chest at 4 62 8 stay plain.
            reinforce(server, "alice", "IRON_INGOT", null, "0 64 8", "0 63 8");
            reinforce(server, "bob", "IRON_INGOT", null, "2 63 8");
            assertFalse(cancelled(move(server, 0, 64, 8, 0, 63, 8)), "same group");
            assertTrue(cancelled(move(server, 0, 64, 8, 2, 63, 8)), "other group");
            assertTrue(cancelled(move(server, 0, 64, 8, 4, 63, 8)), "out of a reinforced chest");
            assertFalse(cancelled(move(server, 4, 63, 8, 4, 62, 8)), "between plain containers");
            // The cart at 0 61 8 is two blocks below alice's reinforced hopper at 0 63 8, so even
            // a move between plain inventories into it is refused. After the teleport to 6 61 8,
            // the same move passes.
            HopperMinecart cart = new HopperMinecart(block(server, 0, 61, 8).getLocation());
            assertTrue(cancelled(new InventoryMoveItemEvent(inventory(server, 4, 62, 8), cart.getInventory())), "reinforced hopper 2 away");
            cart.teleport(block(server, 6, 61, 8).getLocation());
            assertFalse(cancelled(new InventoryMoveItemEvent(inventory(server, 4, 62, 8), cart.getInventory())));

            // Rows without a group (saved before groups) pass between blocks of one owner only.
            server.update("UPDATE reinforced_blocks SET GroupName = ''");
            server.restart();
            server.run(world);
            assertFalse(cancelled(move(server, 0, 64, 8, 0, 63, 8)), "same owner");
            assertTrue(cancelled(move(server, 0, 64, 8, 2, 63, 8)), "other owner");
        }
    }

    /**
     * The block's state must be a Container, otherwise the cast fails; callers only pass chest or
     * hopper positions.
     */
    private static Inventory inventory(StandIn server, int x, int y, int z) {
        return ((Container) block(server, x, y, z).getState()).getInventory();
    }

    /**
     * The first coordinates give the source inventory and the second the destination.
     */
    private static InventoryMoveItemEvent move(StandIn server, int x, int y, int z, int toX, int toY, int toZ) {
        return new InventoryMoveItemEvent(inventory(server, x, y, z), inventory(server, toX, toY, toZ));
    }
}
