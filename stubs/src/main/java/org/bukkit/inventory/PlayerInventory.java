// Stand-in for a Bukkit player's inventory: 36 storage slots, the first of which is the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        return contents[0] == null ? new ItemStack(Material.AIR, 0) : contents[0];
    }

    public void setItemInMainHand(ItemStack item) {
        contents[0] = item == null || item.getType() == Material.AIR ? null : item;
    }

    /**
     * Tops up similar stacks first, then fills empty slots, and answers what did not fit by the
     * index of the item it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                    if (pass == 0 ? item.isSimilar(contents[slot]) : contents[slot] == null) {
                        if (contents[slot] == null) {
                            contents[slot] = item.clone();
                            contents[slot].setAmount(0);
                        }
                        int moved = Math.max(0, Math.min(remaining, item.getMaxStackSize() - contents[slot].getAmount()));
                        contents[slot].setAmount(contents[slot].getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }

    public ItemStack[] getStorageContents() {
        return contents.clone();
    }
}
