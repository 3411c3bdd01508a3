// Stand-in for a Bukkit block: one position of the stand-in world, its material and, for a sign,
// its four lines.
package org.bukkit.block;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Is a class here, where Bukkit's Block is an interface, and it ignores every applyPhysics
 * argument, so no neighbouring block is updated.
 */
public class Block {
    final String[] lines = {"", "", "", ""};
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.x * distance, y + face.y * distance, z + face.z * distance);
    }

    public boolean isEmpty() {
        return type == Material.AIR;
    }

    public Material getType() {
        return type;
    }

    public BlockData getBlockData() {
        return new BlockData(type);
    }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        Arrays.fill(lines, "");
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial(), applyPhysics);
    }

    public BlockState getState() {
        return type == Material.OAK_SIGN ? new Sign(this) : new BlockState(this);
    }
}
