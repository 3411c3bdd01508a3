// Stand-in for Bukkit's PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
    /**
     * No join message, unlike Bukkit's.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
