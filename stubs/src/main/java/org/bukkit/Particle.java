// Stand-in for Bukkit's Particle: the names PlayerMarket's settings use.
package org.bukkit;

public enum Particle {
    VILLAGER_HAPPY
}
