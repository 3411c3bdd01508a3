// Stand-in for a Bukkit player on the stand-in server: what it is told, hears, holds and has open.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements CommandSender {
    public final List<String> messages = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    /** Permissions granted to this player, whatever its op status. */
    public final Set<String> permissions = new HashSet<>();
    private final Server server;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private Inventory openInventory;
    private Sign editingSign;

    public Player(Server server, UUID uniqueId, String name, Location location) {
        super(uniqueId, name);
        this.server = server;
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(getName() + ": " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || server.isDefaultPermission(permission, op);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** The screen this player has open, or null. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return server.getWorld();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        System.out.println(getName() + " hears " + sound);
    }

    /** Opening the sign editor closes the open screen. */
    public void openSign(Sign sign) {
        editingSign = sign;
        if (sign != null) {
            openInventory = null;
        }
    }

    /** The sign whose editor this player has open, or null. */
    public Sign getEditingSign() {
        return editingSign;
    }
}
