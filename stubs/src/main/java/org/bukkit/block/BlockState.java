// Stand-in for Bukkit's BlockState: a snapshot of a block, of which a Sign is one kind.
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
