// Stand-in for Bukkit's Sign: the state of an OAK_SIGN block, whose lines reach the block on update.
package org.bukkit.block;

import org.bukkit.Material;

public class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block) {
        super(block);
        lines = block.lines.clone();
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != Material.OAK_SIGN) {
            if (!force) {
                return false;
            }
            block.setType(Material.OAK_SIGN, applyPhysics);
        }
        System.arraycopy(lines, 0, block.lines, 0, lines.length);
        return true;
    }
}
