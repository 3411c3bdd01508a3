// The stand-in server's console: starts a server with a plug-in jar and reads lines from standard
// input, as players and the console would act. Everything a player or the console is told is
// printed with its name in front.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String USAGE = "Usage: java -jar stubs.jar PLUGIN_JAR SERVER_FOLDER [--no-economy]";

    private final Server server;
    private final Economy economy;

    private Console(Server server, Economy economy) {
        this.server = server;
        this.economy = economy;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println(USAGE);
            return;
        }
        Server server = new Server(new File(args[1]));
        Economy economy = Arrays.asList(args).contains("--no-economy") ? null : new Economy();
        if (economy != null) {
            server.useEconomy(economy);
        }
        server.load(new File(args[0]));
        Console console = new Console(server, economy);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                console.run(line.trim());
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception);
            }
        }
        server.stop();
    }

    private void run(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), line);
            return;
        }
        int colon = line.indexOf(": /");
        if (colon > 0) {
            server.dispatch(server.player(line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        String[] words = line.split(" ", 3);
        if (words[0].equals("tick")) {
            server.tick(Long.parseLong(words[1]));
            return;
        }
        Player player = words.length > 1 ? server.player(words[1]) : null;
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> player.setOp(true);
            case "give" -> give(player, words[2]);
            case "money" -> economy.depositPlayer(player, Double.parseDouble(words[2]));
            case "click" -> server.click(player, Integer.parseInt(words[2]));
            case "drag" -> System.out.println(server.drag(player) ? "drag cancelled" : "drag allowed");
            case "sign" -> server.sign(player, (words.length > 2 ? words[2] : "").split("\\|", -1));
            case "show" -> show(player);
            default -> System.out.println("Unknown line. join NAME, quit NAME, op NAME, "
                + "give NAME MATERIAL AMOUNT [display name], money NAME AMOUNT, NAME: /command, "
                + "/command, click NAME SLOT, drag NAME, sign NAME LINE|LINE|LINE|LINE, tick N, show NAME, stop");
        }
    }

    /** Puts a stack into the player's main hand: MATERIAL AMOUNT [display name]. */
    private void give(Player player, String text) {
        String[] words = text.split(" ", 3);
        ItemStack item = new ItemStack(Material.valueOf(words[0].toUpperCase()), Integer.parseInt(words[1]));
        if (words.length > 2) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', words[2]));
            item.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(item);
    }

    private void show(Player player) {
        Inventory screen = player.getOpenInventory();
        if (screen == null) {
            System.out.println(player.getName() + " has no screen open");
        } else {
            System.out.println(player.getName() + " sees " + ChatColor.stripColor(screen.getTitle()));
            for (int slot = 0; slot < screen.getSize(); slot++) {
                ItemStack item = screen.getItem(slot);
                if (item != null && !item.getType().name().endsWith("_GLASS_PANE")) {
                    System.out.println("  slot " + slot + ": " + describe(item));
                }
            }
        }
        System.out.println("  hand: " + describe(player.getInventory().getItemInMainHand()));
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int slot = 1; slot < storage.length; slot++) {
            if (storage[slot] != null) {
                System.out.println("  storage " + slot + ": " + describe(storage[slot]));
            }
        }
        if (economy != null) {
            System.out.println("  balance: " + economy.format(economy.getBalance(player)));
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return ChatColor.stripColor(item + (meta != null && meta.hasLore()
            ? " | " + String.join(" | ", meta.getLore()) : ""));
    }
}
