/* Stand-in for the Paper server API: event for a placement that sets several blocks at once (beds, doors). */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

import java.util.List;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> replacedStates;

    public BlockMultiPlaceEvent(Block placed, Player player, List<BlockState> replacedStates) {
        super(placed, player);
        this.replacedStates = replacedStates;
    }

    public List<BlockState> getReplacedBlockStates() {
        return replacedStates;
    }
}
