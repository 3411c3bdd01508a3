import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in by its plugin.yml on a stand-in server in a fresh server folder, and drives it
 * as players and the console do.
 */
abstract class MarketTestBase {
    static final int FIRST_OFFER = 10;
    static final int CONFIRM = 11;
    static final int CANCEL = 15;

    @TempDir
    File folder;
    Server server;
    Economy economy = new Economy();

    @BeforeEach
    void createServer() {
        server = new Server(folder);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void start() throws Exception {
        if (economy != null) {
            server.useEconomy(economy);
        }
        server.load(new File("target/classes"));
    }

    Player holding(String name, Material material, int amount) {
        Player player = server.join(name);
        player.getInventory().setItemInMainHand(new ItemStack(material, amount));
        return player;
    }

    Player seller(String name, Material material, int amount, String price) {
        Player player = holding(name, material, amount);
        type(player, "/market sell " + price + " " + amount);
        assertTrue(last(player).startsWith("Listed"), last(player));
        return player;
    }

    /** A player with that much money who opened the purchase screen of the first listing. */
    Player buyer(String name, double money) {
        Player player = server.join(name);
        if (economy != null) {
            economy.depositPlayer(player, money);
        }
        type(player, "/market");
        server.click(player, FIRST_OFFER);
        return player;
    }

    /** Opens the auctions and clicks the first one. */
    void clickFirstAuction(Player player) {
        type(player, "/market");
        server.click(player, 0);
        server.click(player, FIRST_OFFER);
    }

    /** What the console was told, colours stripped. */
    List<String> consoleMessages() {
        return server.getConsoleSender().messages.stream().map(ChatColor::stripColor).toList();
    }

    void type(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }

    static String last(Player player) {
        return ChatColor.stripColor(player.messages.get(player.messages.size() - 1));
    }

    static String title(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    static ItemStack hand(Player player) {
        return player.getInventory().getItemInMainHand();
    }

    /** The materials in the offer slots of the open market screen, in order. */
    static List<Material> offers(Player player) {
        List<Material> offers = new ArrayList<>();
        Inventory screen = player.getOpenInventory();
        for (int slot = FIRST_OFFER; slot < 44; slot++) {
            Material type = screen.getItem(slot).getType();
            if (slot % 9 != 0 && slot % 9 != 8 && !type.name().endsWith("_GLASS_PANE") && type != Material.BARRIER) {
                offers.add(type);
            }
        }
        return offers;
    }

    File data(String name) {
        return new File(folder, "plugins/PlayerMarket/" + name);
    }

    /** The ids under the top section of listings.yml, auctions.yml or returns.yml. */
    Set<String> ids(String section) {
        ConfigurationSection ids = YamlConfiguration.loadConfiguration(data(section + ".yml"))
            .getConfigurationSection(section);
        return ids == null ? Set.of() : ids.getKeys(false);
    }

    /** The first id in listings.yml or auctions.yml. */
    String firstId(String section) {
        return ids(section).iterator().next();
    }

    String listing(YamlConfiguration data, String owner, double price, Material material, long createdAt) {
        String path = "listings." + UUID.randomUUID();
        data.set(path + ".owner", server.player(owner).getUniqueId().toString());
        data.set(path + ".owner-name", owner);
        data.set(path + ".price", price);
        data.set(path + ".created-at", createdAt);
        data.set(path + ".item", new ItemStack(material));
        return path.substring("listings.".length());
    }

    /** Adds an auction of the owner's that ended a second ago, with that bid when a bidder is given. */
    void endedAuction(YamlConfiguration data, Player owner, ItemStack item, Player bidder, double bid) {
        String path = "auctions." + UUID.randomUUID();
        data.set(path + ".owner", owner.getUniqueId().toString());
        data.set(path + ".start-price", 5.0);
        data.set(path + ".end-at", System.currentTimeMillis() - 1000L);
        data.set(path + ".item", item);
        if (bidder != null) {
            data.set(path + ".bidder", bidder.getUniqueId().toString());
            data.set(path + ".current-bid", bid);
        }
    }
}
