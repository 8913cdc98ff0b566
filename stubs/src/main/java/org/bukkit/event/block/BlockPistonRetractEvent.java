/* Stand-in for the Paper server API: event for a sticky piston pulling blocks. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

import java.util.List;

public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
