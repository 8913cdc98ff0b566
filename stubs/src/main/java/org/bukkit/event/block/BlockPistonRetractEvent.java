/* Stand-in for the Paper server API: event for a sticky piston pulling blocks. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

import java.util.List;

public class BlockPistonRetractEvent extends Event implements Cancellable {
    private final Block block;
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockPistonRetractEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() {
        return block;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
