/* Stand-in for the Paper server API: event for a block exploding; blockList() is the mutable list of blocks it destroys. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

import java.util.List;

public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
