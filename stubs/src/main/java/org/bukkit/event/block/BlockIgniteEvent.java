/* Stand-in for the Paper server API: event for a block catching fire. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    public BlockIgniteEvent(Block block) {
        super(block);
    }
}
