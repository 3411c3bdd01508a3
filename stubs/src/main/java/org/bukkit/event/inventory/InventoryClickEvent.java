// Stand-in for Bukkit's InventoryClickEvent: a player clicked a raw slot of an open screen.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, Player player, int rawSlot) {
        super(view, player);
        this.rawSlot = rawSlot;
    }

    public Player getWhoClicked() {
        return getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
