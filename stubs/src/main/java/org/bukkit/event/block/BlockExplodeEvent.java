/* Stand-in for the Paper server API: event for a block exploding; blockList() is the mutable list of blocks it destroys. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

import java.util.List;

public class BlockExplodeEvent extends Event {
    private final Block block;
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() {
        return block;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
