// Stand-in for Bukkit's SignChangeEvent: a player submitted the sign editor.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this stub lacks getLine and setLine.
 */
public class SignChangeEvent extends Event {
    private final Block block;
    private final String[] lines;

    public SignChangeEvent(Block block, Player player, String[] lines) {
        super(player);
        this.block = block;
        this.lines = lines;
    }

    public Block getBlock() {
        return block;
    }

    public String[] getLines() {
        return lines;
    }
}
