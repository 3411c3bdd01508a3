// Stand-in for Bukkit's InventoryEvent: something a player did on an open screen.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view, Player player) {
        super(player);
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }
}
