// Stand-in for a Bukkit world: blocks that are AIR until set, and a record of what was dropped
// and which particles were shown.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    public final List<ItemStack> droppedItems = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    private final Map<Location, Block> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Location(this, x, y, z), location -> new Block(this, x, y, z));
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item);
        System.out.println("dropped " + item + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX,
                              double offsetY, double offsetZ, double extra) {
        particles.add(particle);
        System.out.println("particle " + particle + " x" + count + " at " + location);
    }
}
