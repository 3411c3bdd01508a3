// Stand-in for Bukkit's Sound: the names PlayerMarket's settings use.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK,
    ENTITY_VILLAGER_NO,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
