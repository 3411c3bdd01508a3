// Stand-in for Bukkit's Material: the materials PlayerMarket and its tests name, with whether each
// is a block and how many stack.
package org.bukkit;

public enum Material {
    AIR(true, 64),
    STONE(true, 64),
    BRICKS(true, 64),
    OAK_SIGN(true, 16),
    ANVIL(true, 64),
    BARRIER(true, 64),
    BARREL(true, 64),
    CHEST(true, 64),
    COMPARATOR(true, 64),
    GREEN_WOOL(true, 64),
    RED_WOOL(true, 64),
    GRAY_STAINED_GLASS_PANE(true, 64),
    BLACK_STAINED_GLASS_PANE(true, 64),
    PURPLE_STAINED_GLASS_PANE(true, 64),
    LIME_STAINED_GLASS_PANE(true, 64),
    DIAMOND(false, 64),
    EMERALD(false, 64),
    BOOK(false, 64),
    NETHER_STAR(false, 64),
    IRON_CHESTPLATE(false, 1),
    IRON_PICKAXE(false, 1);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
