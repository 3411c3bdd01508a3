// Stand-in for Bukkit's InventoryDragEvent: a player dragged items across an open screen.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {
    public InventoryDragEvent(InventoryView view, Player player) {
        super(view, player);
    }
}
