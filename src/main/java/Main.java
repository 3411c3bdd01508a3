/*
 * Runs a player market on a Bukkit server, where players sell held items either at a fixed price
 * or by timed auction, browse and confirm offers through chest inventories, and pay through a
 * Vault economy. Commands create offers and open the browser. Click handlers read the view, page,
 * search, sort and category carried in each inventory's holder to page, filter, confirm and buy.
 * Temporary sign blocks collect typed search text and bid amounts. Listings, auctions, offline
 * sale notices and items owed to offline players are kept in memory and rewritten in full to four
 * YAML files, with the in-memory change undone when a save fails, while scheduled tasks return
 * expired listings and settle ended auctions.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Number of offers shown on one page; it equals the length of OFFER_SLOTS, so page N covers
     * entries N*28 to N*28+27 of the filtered list.
     */
    private static final int PAGE_SIZE = 28;
    /**
     * Top-row slots for the category tabs, matched by position to ListingCategory.values(), so
     * slot 1 is ALL, 3 is ARMOR, 5 is TOOLS and 7 is BLOCKS; adding a category needs a fifth slot
     * here.
     */
    private static final int[] CATEGORY_SLOTS = {1, 3, 5, 7};
    /**
     * The 28 inner slots of a 54-slot chest (rows 1 to 4, columns 1 to 7), in reading order; an
     * offer's index on the page is its position in this array.
     */
    private static final int[] OFFER_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Which offers the browser shows: ALL is every fixed-price listing, OWN is the viewer's
     * listings followed by the viewer's active auctions, and AUCTIONS is every active auction.
     */
    private enum MarketView {
        ALL,
        OWN,
        AUCTIONS
    }

    /**
     * Filter tabs for fixed-price listings, each with the label and icon drawn in the top row;
     * auctions are not filtered by category.
     */
    private enum ListingCategory {
        ALL("All", Material.NETHER_STAR),
        ARMOR("Armor", Material.IRON_CHESTPLATE),
        TOOLS("Tools", Material.IRON_PICKAXE),
        BLOCKS("Blocks", Material.BRICKS);

        private final String label;
        private final Material icon;

        ListingCategory(String label, Material icon) {
            this.label = label;
            this.icon = icon;
        }

        /**
         * Classifies a material by the suffix or exact text of its enum name, so new materials
         * that follow the same naming fall into a category without code changes; for example,
         * DIAMOND_PICKAXE ends with "_PICKAXE" and counts as a tool.
         */
        private boolean matches(Material material) {
            String name = material.name();
            return switch (this) {
                case ALL -> true;
                case ARMOR -> name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                    || name.equals("ELYTRA") || name.equals("SHIELD")
                    || name.equals("WOLF_ARMOR") || name.endsWith("_HORSE_ARMOR");
                case TOOLS -> name.endsWith("_SWORD") || name.endsWith("_PICKAXE")
                    || name.endsWith("_AXE") || name.endsWith("_SHOVEL")
                    || name.endsWith("_HOE") || name.equals("BOW")
                    || name.equals("CROSSBOW") || name.equals("TRIDENT")
                    || name.equals("FISHING_ROD") || name.equals("SHEARS")
                    || name.equals("FLINT_AND_STEEL") || name.equals("BRUSH")
                    || name.equals("MACE");
                // Any material that can be placed as a block counts here, so one item can match
                // both BLOCKS and another tab.
                case BLOCKS -> material.isBlock();
            };
        }
    }

    /**
     * Ordering of the browser, shown by its label on the comparator button and cycled by clicking
     * it.
     */
    private enum SortOrder {
        NEWEST("Newest"),
        CHEAPEST("Cheapest"),
        MOST_EXPENSIVE("Most expensive");

        private final String label;

        SortOrder(String label) {
            this.label = label;
        }

        /**
         * Wraps to the first constant after the last, so clicks cycle NEWEST, CHEAPEST,
         * MOST_EXPENSIVE and back to NEWEST.
         */
        private SortOrder next() {
            SortOrder[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Active fixed-price listings in creation order; saveListings writes this whole list, and the
     * rollback code reinserts entries at their old index to keep that order.
     */
    private final List<Listing> listings = new ArrayList<>();
    /**
     * Auctions not yet settled, which may include ones already past their end time until
     * finalizeAuctions runs.
     */
    private final List<Auction> auctions = new ArrayList<>();
    /**
     * Sale messages for sellers who were offline, keyed by seller UUID and sent and cleared on
     * their next join.
     */
    private final Map<UUID, List<String>> pendingNotifications = new HashMap<>();
    /**
     * Items owed to players who were offline when a listing expired, was removed or an auction
     * ended, handed over on their next join.
     */
    private final Map<UUID, List<ItemStack>> pendingReturns = new HashMap<>();
    /**
     * Open search-sign prompts, keyed by the location of the temporary sign block so
     * SignChangeEvent can find its session.
     */
    private final Map<Location, SearchSession> searchSessions = new HashMap<>();
    /**
     * Open bid-sign prompts, keyed the same way as searchSessions; the two maps are checked in
     * turn, bids first.
     */
    private final Map<Location, AuctionBidSession> auctionBidSessions = new HashMap<>();
    /**
     * Vault economy provider, or null when Vault or a provider is missing; purchases, bids and
     * seller payouts all check for null first.
     */
    private Economy economy;
    private File listingsFile;
    private File auctionsFile;
    private File notificationsFile;
    private File returnsFile;

    /**
     * Order matters here: the file fields must be set before migration and loading, the economy
     * must be found before finalizeAuctions pays sellers, and everything must be loaded before the
     * first expiry and settlement pass so offers that ended while the server was down are resolved
     * at once.
     */
    @Override
    public void onEnable() {
        // Checks for null because getCommand returns null when the command is not declared for
        // this plugin; the same executor serves both commands.
        if (getCommand("market") != null) {
            getCommand("market").setExecutor(this);
        }
        if (getCommand("marketadmin") != null) {
            getCommand("marketadmin").setExecutor(this);
        }
        getServer().getPluginManager().registerEvents(this, this);

        listingsFile = new File(getDataFolder(), "listings.yml");
        auctionsFile = new File(getDataFolder(), "auctions.yml");
        notificationsFile = new File(getDataFolder(), "notifications.yml");
        returnsFile = new File(getDataFolder(), "returns.yml");
        // Writes the bundled config.yml if absent, then copies in any default keys missing from an
        // older file and saves it.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        migrateLegacyListings();
        setupEconomy();
        loadListings();
        loadAuctions();
        loadPendingNotifications();
        loadPendingReturns();
        expireListings();
        finalizeAuctions();
        // Expiry runs every 72000 ticks, one hour at 20 ticks per second; auction settlement runs
        // every 1200 ticks, one minute.
        Bukkit.getScheduler().runTaskTimer(this, this::expireListings, 72000L, 72000L);
        Bukkit.getScheduler().runTaskTimer(this, this::finalizeAuctions, 1200L, 1200L);
        getLogger().info("PlayerMarket has been enabled.");
    }

    /**
     * One-time copy of a listings file from a sibling plugin folder; it runs only when this plugin
     * has no listings.yml yet and the other file exists, so an existing file here is never
     * overwritten.
     */
    private void migrateLegacyListings() {
        File legacyFile = new File(new File(getDataFolder().getParentFile(), "ZaawansowanyRynek"), "listings.yml");
        if (listingsFile.exists() || !legacyFile.exists()) {
            return;
        }
        // The data folder may not exist on first start, and Files.copy fails if the target's
        // parent directory is missing.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create the data folder to migrate existing listings.");
            return;
        }
        try {
            Files.copy(legacyFile.toPath(), listingsFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            getLogger().info("Migrated existing listings from the previous plugin folder.");
        } catch (IOException exception) {
            getLogger().warning("Could not migrate existing listings: " + exception.getMessage());
        }
    }

    /**
     * Turns temporary sign blocks back into what they replaced before shutdown, then writes all
     * four data files.
     */
    @Override
    public void onDisable() {
        // Iterates a copy of the map's values so the map can be cleared once every sign is
        // restored.
        for (SearchSession session : new ArrayList<>(searchSessions.values())) {
            restoreSearchSign(session);
        }
        searchSessions.clear();
        for (AuctionBidSession session : new ArrayList<>(auctionBidSessions.values())) {
            restoreAuctionBidSign(session);
        }
        auctionBidSessions.clear();
        saveListings();
        saveAuctions();
        savePendingNotifications();
        savePendingReturns();
        getLogger().info("PlayerMarket has been disabled.");
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text; errors are sent as
     * configured messages instead. The reload subcommand is handled before the player check so the
     * console can use it.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("marketadmin")) {
            return handleAdminCommand(sender, args);
        }
        // Reload reruns expiry at once so a shorter expiry time from the new config takes effect
        // without waiting for the hourly task.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("playermarket.admin.reload")) {
                sender.sendMessage(message("admin-no-permission"));
                return true;
            }
            reloadConfig();
            expireListings();
            sender.sendMessage(message("admin-reloaded"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(message("only-players"));
            return true;
        }
        if (args.length == 0) {
            openMarket(player, MarketView.ALL, 0, "", SortOrder.NEWEST);
            return true;
        }
        // Selling accepts three aliases, all leading to createListing with the full argument
        // array.
        if (args[0].equalsIgnoreCase("sell") || args[0].equalsIgnoreCase("list")
            || args[0].equalsIgnoreCase("wystaw")) {
            createListing(player, args);
            return true;
        }
        if (args[0].equalsIgnoreCase("bid")) {
            createAuction(player, args);
            return true;
        }
        if (args[0].equalsIgnoreCase("raise")) {
            raiseAuction(player, args);
            return true;
        }
        // Requires exactly one argument so the alias is not mistaken for a search term.
        if ((args[0].equalsIgnoreCase("mine") || args[0].equalsIgnoreCase("moje")) && args.length == 1) {
            openMarket(player, MarketView.OWN, 0, "", SortOrder.NEWEST);
            return true;
        }
        if (args[0].equalsIgnoreCase("search") || args[0].equalsIgnoreCase("szukaj")) {
            // Joins all words after the subcommand with single spaces, so "search diamond sword"
            // searches for "diamond sword"; no words gives an empty query that shows everything.
            String search = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
            openMarket(player, MarketView.ALL, 0, search, SortOrder.NEWEST);
            return true;
        }
        player.sendMessage(message("usage"));
        return true;
    }

    /**
     * Admin commands: reload, or remove followed by an offer UUID. A remove takes the offer out of
     * the file first and hands back its item only after that save succeeds.
     */
    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playermarket.admin")) {
            sender.sendMessage(message("admin-no-permission"));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            expireListings();
            sender.sendMessage(message("admin-reloaded"));
            return true;
        }
        // Anything other than exactly "remove <id>" gets the usage message.
        if (args.length != 2 || !args[0].equalsIgnoreCase("remove")) {
            sender.sendMessage(message("admin-usage"));
            return true;
        }

        UUID offerId;
        try {
            offerId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(message("admin-invalid-id"));
            return true;
        }
        // The ID is looked up among listings first and then among auctions, since both share one
        // UUID space.
        Listing listing = findListing(offerId);
        if (listing == null) {
            Auction auction = findAuction(offerId);
            if (auction == null) {
                sender.sendMessage(message("admin-not-found"));
                return true;
            }
            // The auction is dropped and saved before any money moves; on save failure it is added
            // back, which appends it at the end of the list.
            auctions.remove(auction);
            if (!saveAuctions()) {
                auctions.add(auction);
                sender.sendMessage(message("admin-remove-failed"));
                return true;
            }
            // The current top bid was withdrawn from the bidder when placed, so it is paid back
            // before the item goes to the seller.
            if (auction.currentBidder != null && economy != null) {
                economy.depositPlayer(Bukkit.getOfflinePlayer(auction.currentBidder), auction.currentBid);
            }
            // returnAuctionItem only queues in memory for offline owners, so the returns file is
            // saved right after.
            returnAuctionItem(auction.ownerId, auction.item);
            savePendingReturns();
            sender.sendMessage(message("admin-removed", "id", auction.id.toString()));
            return true;
        }
        // The index is kept so a failed save can put the listing back in the same place,
        // preserving the creation order.
        int originalIndex = listings.indexOf(listing);
        listings.remove(originalIndex);
        if (!saveListings()) {
            listings.add(originalIndex, listing);
            sender.sendMessage(message("admin-remove-failed"));
            return true;
        }
        // An online owner gets the item at once, into the inventory or dropped at their feet; an
        // offline owner gets it queued and saved for their next join.
        Player owner = Bukkit.getPlayer(listing.ownerId);
        if (owner != null) {
            giveOrDrop(owner, listing.item.clone());
        } else {
            pendingReturns.computeIfAbsent(listing.ownerId, ignored -> new ArrayList<>()).add(listing.item.clone());
            savePendingReturns();
        }
        sender.sendMessage(message("admin-removed", "id", listing.id.toString()));
        return true;
    }

    /**
     * Dispatches clicks by the top inventory's holder type: purchase confirmation, removal
     * confirmation, or the market browser. Every click while one of these is open is cancelled,
     * including clicks in the player's own inventory, so no items can be moved.
     */
    @EventHandler
    public void onMarketInventoryClick(InventoryClickEvent event) {
        InventoryHolder inventoryHolder = event.getView().getTopInventory().getHolder();
        if (inventoryHolder instanceof PurchaseConfirmationHolder confirmation) {
            event.setCancelled(true);
            // Raw slots 0 to 26 are the 27-slot confirmation chest; higher raw slots belong to the
            // player's inventory and are ignored.
            if (!(event.getWhoClicked() instanceof Player) || event.getRawSlot() < 0 || event.getRawSlot() >= 27) {
                return;
            }
            Player player = (Player) event.getWhoClicked();
            playConfiguredSound(player, "click", "UI_BUTTON_CLICK", 1.0F);
            // Slot 11 holds the green confirm wool and slot 15 the red cancel wool, matching
            // openPurchaseConfirmation.
            if (event.getRawSlot() == 11) {
                Listing listing = findListing(confirmation.listingId);
                // The listing is looked up again by ID because it may have been bought, removed or
                // expired since the confirmation opened; buying one's own listing is refused here
                // too.
                if (listing == null || listing.ownerId.equals(player.getUniqueId())) {
                    player.sendMessage(message("listing-unavailable"));
                    openMarket(player, confirmation.returnTo.view, 0, confirmation.returnTo.search,
                        confirmation.returnTo.sort, confirmation.returnTo.category);
                    return;
                }
                purchaseListing(player, listing, confirmation.returnTo);
            } else if (event.getRawSlot() == 15) {
                MarketHolder returnTo = confirmation.returnTo;
                openMarket(player, returnTo.view, returnTo.page, returnTo.search, returnTo.sort, returnTo.category);
            }
            return;
        }
        // Removal confirmation for the viewer's own listing, laid out like the purchase screen.
        if (inventoryHolder instanceof ConfirmationHolder confirmation) {
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player) || event.getRawSlot() < 0 || event.getRawSlot() >= 27) {
                return;
            }
            Player player = (Player) event.getWhoClicked();
            playConfiguredSound(player, "click", "UI_BUTTON_CLICK", 1.0F);
            if (event.getRawSlot() == 11) {
                Listing listing = findListing(confirmation.listingId);
                // Here the owner check is reversed: only the listing's own seller may take it
                // back.
                if (listing == null || !listing.ownerId.equals(player.getUniqueId())) {
                    player.sendMessage(message("listing-unavailable"));
                    openMarket(player, confirmation.returnTo.view, 0, confirmation.returnTo.search,
                        confirmation.returnTo.sort);
                    return;
                }
                removeOwnListing(player, listing, confirmation.returnTo);
            } else if (event.getRawSlot() == 15) {
                MarketHolder returnTo = confirmation.returnTo;
                openMarket(player, returnTo.view, returnTo.page, returnTo.search, returnTo.sort, returnTo.category);
            }
            return;
        }
        // From here on the click is in the 54-slot market browser, whose holder carries the state
        // needed to redraw it.
        if (!(inventoryHolder instanceof MarketHolder holder)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player) || event.getRawSlot() < 0 || event.getRawSlot() >= 54) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        playConfiguredSound(player, "click", "UI_BUTTON_CLICK", 1.0F);
        int slot = event.getRawSlot();

        // Category tabs reset to page 0; choosing ALL also clears the search text, while other
        // tabs keep it.
        int categoryIndex = getCategoryIndex(slot);
        if (categoryIndex >= 0) {
            ListingCategory category = ListingCategory.values()[categoryIndex];
            String search = category == ListingCategory.ALL ? "" : holder.search;
            openMarket(player, holder.view, 0, search, holder.sort, category);
        } else if (slot == 8) {
            player.closeInventory();
        } else if (slot == 0) {
            // Slot 0 toggles between the auction view and the full listing view; from the OWN view
            // it goes to auctions.
            MarketView nextView = holder.view == MarketView.AUCTIONS
                ? MarketView.ALL
                : MarketView.AUCTIONS;
            openMarket(player, nextView, 0, holder.search, holder.sort, holder.category);
        } else if (slot == 45 && holder.page > 0) {
            openMarket(player, holder.view, holder.page - 1, holder.search, holder.sort, holder.category);
        } else if (slot == 53 && holder.page + 1 < getPageCount(holder.view, player, holder.search, holder.sort, holder.category)) {
            openMarket(player, holder.view, holder.page + 1, holder.search, holder.sort, holder.category);
        } else if (slot == 48) {
            MarketView nextView = holder.view == MarketView.OWN
                ? MarketView.ALL
                : MarketView.OWN;
            openMarket(player, nextView, 0, holder.search, holder.sort, holder.category);
        } else if (slot == 47) {
            openSearchInput(player, holder);
        } else if (slot == 51) {
            // A new sort order restarts at page 0 because entries move between pages.
            openMarket(player, holder.view, 0, holder.search, holder.sort.next(), holder.category);
        } else if (slot == 49) {
            player.sendMessage(message("market-help"));
        } else if (isOfferSlot(slot)) {
            handleListingClick(player, holder, getOfferPosition(slot));
        }
    }

    /**
     * Drags are cancelled separately because a drag across slots does not raise a click event for
     * each slot.
     */
    @EventHandler
    public void onMarketInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof MarketHolder || holder instanceof ConfirmationHolder
            || holder instanceof PurchaseConfirmationHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Returned items are delivered before notices. Notices are removed from the map and the file
     * is saved before sending; if saving fails they are put back in the map, and the messages are
     * still sent this time.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        deliverPendingReturns(event.getPlayer());
        List<String> notifications = pendingNotifications.remove(playerId);
        if (notifications == null || notifications.isEmpty()) {
            return;
        }
        if (!savePendingNotifications()) {
            pendingNotifications.put(playerId, notifications);
        }
        for (String notification : notifications) {
            event.getPlayer().sendMessage(color(notification));
        }
    }

    /**
     * Handles text typed on a temporary sign. The edit is cancelled so no text is written to the
     * block, and the block is restored one tick later by a scheduled task rather than inside the
     * event.
     */
    @EventHandler
    public void onInputSignChange(SignChangeEvent event) {
        Location location = event.getBlock().getLocation();
        AuctionBidSession bidSession = auctionBidSessions.get(location);
        // Only the player who opened the prompt can answer it; another player's edit at the same
        // spot falls through to the normal sign change.
        if (bidSession != null && bidSession.playerId.equals(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            // Lines are joined with no separator before parsing, so "1" on the first line and "50"
            // on the second read as a bid of 150.
            String input = String.join("", event.getLines()).trim();
            // The session is removed before the deferred task runs, so the 60-second timeout task
            // finds nothing and does not restore the sign again.
            auctionBidSessions.remove(location);
            Bukkit.getScheduler().runTask(this, () -> {
                restoreAuctionBidSign(bidSession);
                Player player = Bukkit.getPlayer(bidSession.playerId);
                if (player == null || input.isEmpty()) {
                    return;
                }
                try {
                    // The bid goes through the same checks as the raise command, including the
                    // minimum, the balance and owning the auction.
                    raiseAuction(player, bidSession.auctionId, Double.parseDouble(input));
                } catch (NumberFormatException exception) {
                    player.sendMessage(message("auction-invalid-bid"));
                    playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
                }
            });
            return;
        }
        SearchSession session = searchSessions.get(location);
        if (session == null || !session.playerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        // Strips colour codes from each line and joins the non-empty ones with one space, so
        // "diamond" and "sword" on separate lines become "diamond sword".
        StringBuilder query = new StringBuilder();
        for (String line : event.getLines()) {
            String text = ChatColor.stripColor(line).trim();
            if (!text.isEmpty()) {
                if (query.length() > 0) {
                    query.append(' ');
                }
                query.append(text);
            }
        }
        searchSessions.remove(location);
        String search = query.toString();
        // Reopens the browser on page 0 with the new query, keeping the view, sort and category
        // the player came from.
        Bukkit.getScheduler().runTask(this, () -> {
            restoreSearchSign(session);
            Player player = Bukkit.getPlayer(session.playerId);
            if (player != null) {
                openMarket(player, session.returnTo.view, 0, search,
                    session.returnTo.sort, session.returnTo.category);
            }
        });
    }

    /**
     * Restores any temporary signs the quitting player left open so they do not stay in the world;
     * copies of the value lists are iterated because entries are removed during the loop.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        for (SearchSession session : new ArrayList<>(searchSessions.values())) {
            if (session.playerId.equals(playerId)) {
                searchSessions.remove(session.location);
                restoreSearchSign(session);
            }
        }
        for (AuctionBidSession session : new ArrayList<>(auctionBidSessions.values())) {
            if (session.playerId.equals(playerId)) {
                auctionBidSessions.remove(session.location);
                restoreAuctionBidSign(session);
            }
        }
    }

    /**
     * Opens a sign editor in which the player types a bid for one auction. Any earlier prompt of
     * this player is closed first, so each player has at most one bid session.
     */
    private void openAuctionBidInput(Player player, MarketHolder returnTo, UUID auctionId) {
        for (AuctionBidSession oldSession : new ArrayList<>(auctionBidSessions.values())) {
            if (oldSession.playerId.equals(player.getUniqueId())) {
                auctionBidSessions.remove(oldSession.location);
                restoreAuctionBidSign(oldSession);
            }
        }
        // Shares findInputSignBlock and the "search-sign" messages with the search prompt.
        Block signBlock = findInputSignBlock(player);
        if (signBlock == null) {
            player.sendMessage(message("search-sign-missing"));
            return;
        }
        // The replaced block's data is cloned so the sign can later be turned back into exactly
        // what stood there.
        BlockData originalData = signBlock.getBlockData().clone();
        // The block is placed with physics off so neighbouring blocks are not updated by the
        // temporary sign.
        signBlock.setType(Material.OAK_SIGN, false);
        // If the new block state is not a sign, the original block is put back at once and the
        // prompt is abandoned.
        if (!(signBlock.getState() instanceof Sign sign)) {
            signBlock.setBlockData(originalData, false);
            player.sendMessage(message("search-sign-failed"));
            return;
        }
        sign.setLine(0, "");
        sign.setLine(1, "");
        sign.setLine(2, "");
        sign.setLine(3, "");
        // Forces the blank text onto the block without physics, so the editor opens empty.
        sign.update(true, false);
        Location location = signBlock.getLocation();
        AuctionBidSession session = new AuctionBidSession(player.getUniqueId(), location,
            originalData, returnTo, auctionId);
        // The session must be registered before the editor opens so that the SignChangeEvent from
        // the player finds it.
        auctionBidSessions.put(location, session);
        player.sendMessage(message("auction-input-prompt"));
        player.openSign(sign);
        // Restore the temporary sign if the player never submits it
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The two-argument remove clears only this exact session, so a newer prompt at the
            // same location is left alone.
            if (auctionBidSessions.remove(location, session)) {
                restoreAuctionBidSign(session);
            }
        }, 20L * 60L);
    }

    /**
     * Puts the original block back only while the spot still holds an oak sign; if something else
     * has replaced it since, that block is kept.
     */
    private void restoreAuctionBidSign(AuctionBidSession session) {
        Block block = session.location.getBlock();
        if (block.getType() == Material.OAK_SIGN) {
            block.setBlockData(session.originalData, false);
        }
    }

    /**
     * Opens a sign editor for search text, with the same block handling and one-session-per-player
     * rule as the bid prompt; the holder is kept so the browser reopens in the same view, sort and
     * category.
     */
    private void openSearchInput(Player player, MarketHolder returnTo) {
        for (SearchSession oldSession : new ArrayList<>(searchSessions.values())) {
            if (oldSession.playerId.equals(player.getUniqueId())) {
                searchSessions.remove(oldSession.location);
                restoreSearchSign(oldSession);
            }
        }

        Block signBlock = findInputSignBlock(player);
        if (signBlock == null) {
            player.sendMessage(message("search-sign-missing"));
            return;
        }
        BlockData originalData = signBlock.getBlockData().clone();
        signBlock.setType(Material.OAK_SIGN, false);
        if (!(signBlock.getState() instanceof Sign sign)) {
            signBlock.setBlockData(originalData, false);
            player.sendMessage(message("search-sign-failed"));
            return;
        }
        sign.setLine(0, "");
        sign.setLine(1, "");
        sign.setLine(2, "");
        sign.setLine(3, "");
        sign.update(true, false);

        Location location = signBlock.getLocation();
        SearchSession session = new SearchSession(player.getUniqueId(), location, originalData, returnTo);
        searchSessions.put(location, session);
        player.sendMessage(message("search-prompt"));
        player.openSign(sign);
        // Restore the temporary sign if the player never submits it
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (searchSessions.remove(location, session)) {
                restoreSearchSign(session);
            }
        }, 20L * 60L);
    }

    // Finds an empty block above the player (or next to it) to place a temporary input sign
    private Block findInputSignBlock(Player player) {
        Block origin = player.getLocation().getBlock();
        BlockFace[] directions = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
        // Checks heights 2, 3 and 4 above the player's feet block; at each height the block
        // straight above is tried first, then its four horizontal neighbours, so a result is never
        // the player's own feet or head block.
        for (int height = 2; height <= 4; height++) {
            Block above = origin.getRelative(BlockFace.UP, height);
            if (above.isEmpty()) {
                return above;
            }
            for (BlockFace direction : directions) {
                // UP is in the array but skipped, because the block above at this height was
                // already checked.
                if (direction == BlockFace.UP) {
                    continue;
                }
                Block candidate = above.getRelative(direction);
                if (candidate.isEmpty()) {
                    return candidate;
                }
            }
        }
        // Null means no air block was found within the 3-by-5 search, and callers tell the player
        // so.
        return null;
    }

    private void restoreSearchSign(SearchSession session) {
        Block block = session.location.getBlock();
        if (block.getType() == Material.OAK_SIGN) {
            block.setBlockData(session.originalData, false);
        }
    }

    /**
     * Lists part or all of the held stack at a fixed price: "sell <price> <amount>". The item is
     * taken from the hand before saving, and both the hand and the list are restored if the save
     * fails.
     */
    private void createListing(Player player, String[] args) {
        if (args.length != 3) {
            player.sendMessage(message("sell-usage"));
            return;
        }

        final double price;
        final int amount;
        try {
            price = Double.parseDouble(args[1]);
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            player.sendMessage(message("invalid-price-amount"));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        // Rejects NaN and infinite prices as well as zero or negative values, since
        // Double.parseDouble accepts "NaN" and "Infinity".
        if (!Double.isFinite(price) || price <= 0 || amount <= 0) {
            player.sendMessage(message("price-amount-positive"));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        // A configured limit of zero or below still allows one offer; the count here covers the
        // player's fixed-price listings.
        int maxOffers = Math.max(1, getConfig().getInt("max-offers-per-player", 5));
        long playerListingCount = listings.stream()
            .filter(listing -> listing.ownerId.equals(player.getUniqueId()))
            .count();
        if (playerListingCount >= maxOffers) {
            player.sendMessage(message("max-offers", "max", Integer.toString(maxOffers)));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        // The amount cannot exceed the held stack, so "sell 10 65" while holding 64 is refused.
        if (hand.getType() == Material.AIR || amount > hand.getAmount()) {
            player.sendMessage(message("hold-item"));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        // Two copies: originalHand restores the whole stack on save failure, while listedItem is
        // cut to the listed amount.
        ItemStack originalHand = hand.clone();
        ItemStack listedItem = hand.clone();
        listedItem.setAmount(amount);
        Listing listing = new Listing(UUID.randomUUID(), player.getUniqueId(), player.getName(),
            price, listedItem, System.currentTimeMillis());
        // For example, holding 64 and listing 16 leaves 48 in the hand; listing all 64 clears the
        // hand.
        int remaining = hand.getAmount() - amount;
        if (remaining == 0) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(remaining);
            player.getInventory().setItemInMainHand(hand);
        }

        // The listing is added and saved last, so a failed save leaves no listing and gives the
        // full stack back.
        listings.add(listing);
        if (!saveListings()) {
            listings.remove(listing);
            player.getInventory().setItemInMainHand(originalHand);
            player.sendMessage(message("save-listing-failed"));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        player.sendMessage(message("listed", "amount", Integer.toString(amount),
            "item", getItemName(listedItem), "price", formatPrice(price)));
        playConfiguredSound(player, "sell-success", "BLOCK_NOTE_BLOCK_PLING", 1.8F);
    }

    /**
     * Shortcut that opens the browser with the ALL category.
     */
    private void openMarket(Player player, MarketView view, int page, String search, SortOrder sort) {
        openMarket(player, view, page, search, sort, ListingCategory.ALL);
    }

    /**
     * Starts an auction for the whole held stack: "bid <start price> <hours>". The end time is
     * fixed when it is created.
     */
    private void createAuction(Player player, String[] args) {
        if (args.length != 3) {
            player.sendMessage(message("auction-bid-usage"));
            return;
        }

        final double startPrice;
        final long durationHours;
        try {
            startPrice = Double.parseDouble(args[1]);
            durationHours = Long.parseLong(args[2]);
        } catch (NumberFormatException exception) {
            player.sendMessage(message("auction-invalid-values"));
            return;
        }
        if (!Double.isFinite(startPrice) || startPrice <= 0 || durationHours <= 0) {
            player.sendMessage(message("auction-invalid-values"));
            return;
        }

        // Unlike createListing, this limit counts both the player's listings and their auctions
        // together.
        int maxOffers = Math.max(1, getConfig().getInt("max-offers-per-player", 5));
        long activeOffers = listings.stream()
            .filter(listing -> listing.ownerId.equals(player.getUniqueId()))
            .count() + auctions.stream()
            .filter(auction -> auction.ownerId.equals(player.getUniqueId()))
            .count();
        if (activeOffers >= maxOffers) {
            player.sendMessage(message("max-offers", "max", Integer.toString(maxOffers)));
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            player.sendMessage(message("hold-item"));
            return;
        }

        ItemStack originalHand = hand.clone();
        ItemStack auctionItem = hand.clone();
        // Hours to milliseconds; for example, 24 hours gives 86,400,000 ms added to the current
        // time.
        long durationMillis = durationHours * 60L * 60L * 1000L;
        Auction auction = new Auction(UUID.randomUUID(), player.getUniqueId(), player.getName(),
            startPrice, auctionItem, System.currentTimeMillis() + durationMillis);
        // The hand is emptied before saving and given back from originalHand if saving fails.
        player.getInventory().setItemInMainHand(null);
        auctions.add(auction);
        if (!saveAuctions()) {
            auctions.remove(auction);
            player.getInventory().setItemInMainHand(originalHand);
            player.sendMessage(message("auction-save-failed"));
            return;
        }

        player.sendMessage(message("auction-created", "item", getItemName(auctionItem),
            "price", formatPrice(startPrice), "hours", Long.toString(durationHours)));
        playConfiguredSound(player, "sell-success", "BLOCK_NOTE_BLOCK_PLING", 1.8F);
    }

    /**
     * Parses "raise <auction id> <amount>". A single catch handles both parse failures, since
     * NumberFormatException is a subclass of IllegalArgumentException.
     */
    private void raiseAuction(Player player, String[] args) {
        if (args.length != 3) {
            player.sendMessage(message("auction-raise-usage"));
            return;
        }
        final UUID auctionId;
        final double bidAmount;
        try {
            auctionId = UUID.fromString(args[1]);
            bidAmount = Double.parseDouble(args[2]);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(message("auction-invalid-bid"));
            return;
        }
        raiseAuction(player, auctionId, bidAmount);
    }

    /**
     * Places a bid. Money is taken from the new bidder, the previous top bid is paid back, and the
     * auction is saved; each failure undoes the steps already done.
     */
    private void raiseAuction(Player player, UUID auctionId, double bidAmount) {
        // Settles ended auctions first so a bid cannot land on an auction that is already over but
        // not yet settled.
        finalizeAuctions();
        Auction auction = findAuction(auctionId);
        if (auction == null) {
            player.sendMessage(message("auction-unavailable"));
            return;
        }

        // The bid must be strictly above the current bid, or above the start price when there is
        // none; for an auction starting at 100 with no bids, 100 is refused and 100.01 accepted.
        double minimumBid = auction.currentBid > 0 ? auction.currentBid : auction.startPrice;
        // Bidding on one's own auction is answered with the same too-low message.
        if (auction.ownerId.equals(player.getUniqueId())
            || !Double.isFinite(bidAmount) || bidAmount <= minimumBid) {
            player.sendMessage(message("auction-bid-too-low", "price", formatPrice(minimumBid)));
            return;
        }
        if (economy == null || economy.getBalance(player) < bidAmount) {
            player.sendMessage(message("auction-cannot-afford", "price", formatPrice(bidAmount)));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        EconomyResponse withdrawal = economy.withdrawPlayer(player, bidAmount);
        if (!withdrawal.transactionSuccess()) {
            player.sendMessage(message("payment-failed", "error",
                withdrawal.errorMessage));
            return;
        }

        // The previous bid is captured before it is overwritten, so it can be refunded now or
        // restored if the save fails.
        UUID previousBidder = auction.currentBidder;
        String previousBidderName = auction.currentBidderName;
        double previousBid = auction.currentBid;
        // Money held for the previous top bidder is returned when they are outbid; if that deposit
        // fails, the new bidder's money is paid back and the bid is dropped.
        if (previousBidder != null && previousBid > 0) {
            EconomyResponse refund = economy.depositPlayer(Bukkit.getOfflinePlayer(previousBidder), previousBid);
            if (!refund.transactionSuccess()) {
                economy.depositPlayer(player, bidAmount);
                player.sendMessage(message("auction-refund-failed"));
                return;
            }
        }
        auction.currentBid = bidAmount;
        auction.currentBidder = player.getUniqueId();
        auction.currentBidderName = player.getName();
        // On save failure the auction fields are reset, the new bidder is repaid and the previous
        // bidder's refund is taken back, so the balances match the stored auction again.
        if (!saveAuctions()) {
            auction.currentBid = previousBid;
            auction.currentBidder = previousBidder;
            auction.currentBidderName = previousBidderName;
            economy.depositPlayer(player, bidAmount);
            if (previousBidder != null && previousBid > 0) {
                economy.withdrawPlayer(Bukkit.getOfflinePlayer(previousBidder), previousBid);
            }
            player.sendMessage(message("auction-save-failed"));
            return;
        }
        player.sendMessage(message("auction-bid-placed", "price", formatPrice(bidAmount)));
        playConfiguredSound(player, "buy-success", "ENTITY_EXPERIENCE_ORB_PICKUP", 1.2F);
    }

    /**
     * Builds and opens the 54-slot browser for one view, page, search, sort and category. Every
     * click decision later reads back from the MarketHolder created here.
     */
    private void openMarket(Player player, MarketView view, int page, String search, SortOrder sort,
                            ListingCategory category) {
        // In the auction view only auctions are used; in OWN, listings come first and the player's
        // auctions fill the slots after them; in ALL only listings are shown.
        List<Listing> visibleListings = view == MarketView.AUCTIONS
            ? new ArrayList<>()
            : getListings(view, player, search, sort, category);
        List<Auction> visibleAuctions = view == MarketView.AUCTIONS
            ? getAuctions(search, sort)
            : view == MarketView.OWN ? getAuctionsForOwner(player, search, sort) : new ArrayList<>();
        int entryCount = view == MarketView.AUCTIONS
            ? visibleAuctions.size()
            : visibleListings.size() + visibleAuctions.size();
        // Ceiling division with a minimum of one page; for example, 29 entries give (29 + 27) / 28
        // = 2 pages, and 0 entries still give 1 page.
        int pageCount = Math.max(1, (entryCount + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into 0 to pageCount - 1, so a page that no longer exists after
        // offers vanish falls back to the last one.
        int safePage = Math.max(0, Math.min(page, pageCount - 1));
        MarketHolder holder = new MarketHolder(view, safePage, search, sort, category);
        String title = (view == MarketView.ALL ? gui("market-title")
            : view == MarketView.AUCTIONS ? gui("auction-title") : gui("own-title"))
            + " &8| &7" + category.label + " &8| &f" + (safePage + 1) + "/" + pageCount;
        // The holder is passed to createInventory so click handlers can recognise this inventory
        // by holder type; the holder then stores the inventory it was made for.
        Inventory gui = Bukkit.createInventory(holder, 54, color(title));
        holder.inventory = gui;

        ItemStack grayPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack blackPane = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Fills the whole chest first: black panes on the outer ring, gray inside; buttons and
        // offers overwrite slots afterwards.
        for (int slot = 0; slot < gui.getSize(); slot++) {
            gui.setItem(slot, isBorderSlot(slot) ? blackPane : grayPane);
        }

        // Draws the category tabs; the selected tab is green with an extra lore line, and the
        // others are white.
        ListingCategory[] categories = ListingCategory.values();
        for (int index = 0; index < categories.length; index++) {
            ListingCategory tab = categories[index];
            String nameColor = tab == category ? "&a&l" : "&f&l";
            String hint = tab == ListingCategory.ALL ? gui("category-all-hint") : gui("category-hint");
            gui.setItem(CATEGORY_SLOTS[index], createItem(tab.icon,
                nameColor + tab.label,
                Arrays.asList(hint, tab == category ? gui("category-selected") : "")));
        }

        // The control buttons sit in slots read by onMarketInventoryClick: 0 view toggle, 8 close,
        // 45 previous, 47 search, 48 own toggle, 49 help, 50 balance, 51 sort, 53 next.
        gui.setItem(0, createItem(Material.ANVIL,
            view == MarketView.AUCTIONS ? gui("all-listings") : gui("auctions"),
            Arrays.asList(view == MarketView.AUCTIONS ? gui("show-all") : gui("auctions-hint"))));
        gui.setItem(8, createItem(Material.BARRIER, gui("close"), Arrays.asList(gui("close-hint"))));
        gui.setItem(45, createItem(Material.PURPLE_STAINED_GLASS_PANE, gui("previous"),
            Arrays.asList(safePage > 0 ? gui("previous-hint") : gui("first-page"))));
        gui.setItem(47, createItem(Material.OAK_SIGN, gui("search"),
            Arrays.asList(search.isEmpty() ? gui("no-search") : gui("searching", "query", search),
                gui("search-hint"), gui("search-input"))));
        boolean showingOwnListings = view == MarketView.OWN;
        gui.setItem(48, createItem(showingOwnListings ? Material.BOOK : Material.BARREL,
            showingOwnListings ? gui("all-listings") : gui("own-listings"),
            Arrays.asList(showingOwnListings ? gui("show-all") : gui("show-own"))));
        gui.setItem(49, createItem(Material.CHEST, gui("list-item"),
            Arrays.asList(gui("list-item-command"), gui("list-item-hint"))));
        gui.setItem(50, createBalanceItem(player));
        gui.setItem(51, createItem(Material.COMPARATOR, gui("sort", "sort", sort.label),
            Arrays.asList(gui("sort-hint"), gui("sort-types"))));
        gui.setItem(53, createItem(Material.LIME_STAINED_GLASS_PANE, gui("next"),
            Arrays.asList(safePage + 1 < pageCount ? gui("next-hint") : gui("last-page"))));

        // For example, page 1 starts at entry 28; the loop stops either when all 28 slots are
        // filled or when the entries run out.
        int start = safePage * PAGE_SIZE;
        for (int index = 0; index < OFFER_SLOTS.length && start + index < entryCount; index++) {
            // In OWN view, positions past the listings map into the auction list; with 3 listings,
            // entry 5 shows auction 2.
            if (view == MarketView.AUCTIONS || (view == MarketView.OWN && start + index >= visibleListings.size())) {
                int auctionIndex = view == MarketView.AUCTIONS
                    ? start + index
                    : start + index - visibleListings.size();
                gui.setItem(OFFER_SLOTS[index], createAuctionItem(visibleAuctions.get(auctionIndex), player));
            } else {
                Listing listing = visibleListings.get(start + index);
                // The ownership flag picks the "manage" or "buy" click hint on the card.
                boolean ownListing = view == MarketView.OWN || listing.ownerId.equals(player.getUniqueId());
                gui.setItem(OFFER_SLOTS[index], createListingItem(listing, ownListing));
            }
        }
        // With no entries, a barrier in the centre slot explains the empty market.
        if (entryCount == 0) {
            gui.setItem(22, createItem(Material.BARRIER, gui("no-listings"),
                Arrays.asList(gui("no-listings-hint"))));
        }
        player.openInventory(gui);
    }

    /**
     * Maps a clicked page position back to an offer by rebuilding the same filtered, sorted list
     * openMarket used. OWN listings open a removal confirmation, other listings a purchase
     * confirmation, and auctions a bid prompt.
     */
    private void handleListingClick(Player player, MarketHolder holder, int position) {
        if (holder.view == MarketView.AUCTIONS) {
            handleAuctionClick(player, holder, position);
            return;
        }
        List<Listing> visibleListings = getListings(holder.view, player, holder.search,
            holder.sort, holder.category);
        // Works only while the list has not changed since the page was drawn; if it has, the click
        // lands on whatever entry now occupies that index.
        int listingIndex = holder.page * PAGE_SIZE + position;
        if (listingIndex >= visibleListings.size()) {
            // In OWN view the positions past the listings are auctions, which only preview here,
            // so the player is told so.
            if (holder.view == MarketView.OWN) {
                player.sendMessage(message("auction-own-preview"));
            }
            return;
        }

        Listing listing = visibleListings.get(listingIndex);
        if (holder.view == MarketView.OWN) {
            openReturnConfirmation(player, listing, holder);
            return;
        }
        // Buying one's own listing from the ALL view is refused before any confirmation opens.
        if (listing.ownerId.equals(player.getUniqueId())) {
            player.sendMessage(message("own-listing"));
            return;
        }

        openPurchaseConfirmation(player, listing, holder);
    }

    /**
     * Rebuilds the active auction list with the holder's search and sort to find the clicked
     * auction, then opens the bid sign for it.
     */
    private void handleAuctionClick(Player player, MarketHolder holder, int position) {
        List<Auction> visibleAuctions = getAuctions(holder.search, holder.sort);
        int auctionIndex = holder.page * PAGE_SIZE + position;
        if (auctionIndex >= visibleAuctions.size()) {
            return;
        }
        Auction auction = visibleAuctions.get(auctionIndex);
        if (auction.ownerId.equals(player.getUniqueId())) {
            player.sendMessage(message("auction-own"));
            return;
        }
        openAuctionBidInput(player, holder, auction.id);
    }

    /**
     * Takes one of the player's own listings back into their inventory, saving before giving the
     * item so a failed save leaves the listing in place.
     */
    private void removeOwnListing(Player player, Listing listing, MarketHolder holder) {
        // A negative index means the listing was already removed, for example by expiry or a
        // purchase, so nothing is given.
        int originalIndex = listings.indexOf(listing);
        if (originalIndex < 0) {
            return;
        }
        listings.remove(originalIndex);
        if (!saveListings()) {
            listings.add(originalIndex, listing);
            player.sendMessage(message("remove-failed"));
            playConfiguredSound(player, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        giveOrDrop(player, listing.item.clone());
        player.sendMessage(message("listing-removed"));
        openMarket(player, holder.view, holder.page, holder.search, holder.sort, holder.category);
    }

    /**
     * Returns listings older than the configured number of days to their owners. The list is saved
     * before any item is handed out, so an item is never both given back and still listed.
     */
    private void expireListings() {
        // The newer key takes precedence and the older key is its fallback, default 7; values
        // below 1 become 1 day.
        long expirationDays = Math.max(1L, getConfig().getLong("expiration-time-days",
            getConfig().getLong("listing-expiration-days", 7L)));
        // For example, 7 days gives 604,800,000 ms; a listing created at or before now minus that
        // is expired.
        long expirationMillis = expirationDays * 24L * 60L * 60L * 1000L;
        long expirationCutoff = System.currentTimeMillis() - expirationMillis;
        List<Listing> expired = new ArrayList<>();
        for (Listing listing : listings) {
            if (listing.createdAt <= expirationCutoff) {
                expired.add(listing);
            }
        }
        if (expired.isEmpty()) {
            return;
        }
        // On save failure the expired listings are appended back, so they are retried on the next
        // pass.
        listings.removeAll(expired);
        if (!saveListings()) {
            listings.addAll(expired);
            return;
        }
        // Online owners get the item and a message now; offline owners have it queued, and the
        // queue is saved once after the loop.
        for (Listing listing : expired) {
            Player player = Bukkit.getPlayer(listing.ownerId);
            if (player != null) {
                giveOrDrop(player, listing.item.clone());
                player.sendMessage(message("expired", "amount", Integer.toString(listing.item.getAmount()),
                    "item", getItemName(listing.item)));
            } else {
                pendingReturns.computeIfAbsent(listing.ownerId, ignored -> new ArrayList<>())
                    .add(listing.item.clone());
            }
        }
        savePendingReturns();
        getLogger().info("Returned " + expired.size() + " expired listing(s) to their owners.");
    }

    /**
     * Settles every auction whose end time has passed. Auctions without bids return the item to
     * the seller; otherwise the seller is paid the top bid minus tax and the item goes to the
     * winner.
     */
    private void finalizeAuctions() {
        List<Auction> ended = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Auction auction : auctions) {
            if (auction.endAt <= now) {
                ended.add(auction);
            }
        }
        if (ended.isEmpty()) {
            return;
        }
        // Ended auctions are removed and saved before any payout, and put back if the save fails,
        // so a settled auction cannot be paid out twice.
        auctions.removeAll(ended);
        if (!saveAuctions()) {
            auctions.addAll(ended);
            return;
        }
        for (Auction auction : ended) {
            if (auction.currentBidder == null) {
                returnAuctionItem(auction.ownerId, auction.item);
                continue;
            }
            // The tax rate is clamped to 0 to 1; with the default 0.05, a winning bid of 200 pays
            // the seller 190.
            double tax = Math.max(0.0, Math.min(1.0, getConfig().getDouble("market-tax", 0.05)));
            double sellerPayout = auction.currentBid * (1.0 - tax);
            EconomyResponse deposit = economy == null ? null
                : economy.depositPlayer(Bukkit.getOfflinePlayer(auction.ownerId), sellerPayout);
            // When the seller cannot be paid, the top bid is returned to the bidder and the
            // auction is put back into the list and saved. Once the refund succeeds it is put back
            // without that bid, so the next pass returns the item to its owner as for an auction
            // nobody bid on; a failed refund keeps the bid for the next pass.
            if (deposit == null || !deposit.transactionSuccess()) {
                if (economy != null && economy.depositPlayer(Bukkit.getOfflinePlayer(auction.currentBidder),
                    auction.currentBid).transactionSuccess()) {
                    auction.currentBid = 0.0;
                    auction.currentBidder = null;
                    auction.currentBidderName = null;
                }
                auctions.add(auction);
                saveAuctions();
                getLogger().warning("Could not finalize auction " + auction.id + "; it was restored.");
            } else {
                // The winner's item goes through the same path as a returned item: given now if
                // online, queued otherwise.
                returnAuctionItem(auction.currentBidder, auction.item);
                Player winner = Bukkit.getPlayer(auction.currentBidder);
                if (winner != null) {
                    winner.sendMessage(message("auction-won", "price", formatPrice(auction.currentBid)));
                    spawnConfiguredParticle(winner, "buy-effect", "VILLAGER_HAPPY");
                }
                Player seller = Bukkit.getPlayer(auction.ownerId);
                if (seller != null) {
                    seller.sendMessage(message("auction-sold", "price", formatPrice(sellerPayout)));
                }
            }
        }
        // Saved once at the end because returnAuctionItem only changes the in-memory queue.
        savePendingReturns();
    }

    /**
     * Gives a copy of the item to an online player, or queues a copy for an offline one; callers
     * save the return queue themselves.
     */
    private void returnAuctionItem(UUID playerId, ItemStack item) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            giveOrDrop(player, item.clone());
            return;
        }
        pendingReturns.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(item.clone());
    }

    /**
     * Opens a 27-slot screen for taking back one's own listing: preview in the centre, confirm at
     * slot 11 and cancel at slot 15. The holder records the listing ID and the browser state to
     * return to.
     */
    private void openReturnConfirmation(Player player, Listing listing, MarketHolder returnTo) {
        ConfirmationHolder holder = new ConfirmationHolder(listing.id, returnTo);
        Inventory gui = Bukkit.createInventory(holder, 27, gui("remove-title"));
        holder.inventory = gui;

        ItemStack grayPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack blackPane = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Rows 0 and 2 and the outer columns are black, leaving the middle row's inner slots gray.
        for (int slot = 0; slot < gui.getSize(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            gui.setItem(slot, (row == 0 || row == 2 || column == 0 || column == 8)
                ? blackPane : grayPane);
        }

        // The preview is a copy, so the new lore does not alter the stored listing's item.
        ItemStack preview = listing.item.clone();
        ItemMeta previewMeta = preview.getItemMeta();
        if (previewMeta != null) {
            previewMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            previewMeta.setLore(colorLore(Arrays.asList(
                gui("remove-preview"),
                gui("listing-price", "price", formatPrice(listing.price)),
                "",
                gui("remove-question")
            )));
            preview.setItemMeta(previewMeta);
        }
        gui.setItem(13, preview);
        gui.setItem(11, createItem(Material.GREEN_WOOL, gui("remove-yes"), Arrays.asList(gui("remove-yes-hint"))));
        gui.setItem(15, createItem(Material.RED_WOOL, gui("remove-no"), Arrays.asList(gui("remove-no-hint"))));
        player.openInventory(gui);
    }

    /**
     * Same layout as the removal screen, but for buying another player's listing; the click
     * handler checks again that the listing still exists when confirm is pressed.
     */
    private void openPurchaseConfirmation(Player player, Listing listing, MarketHolder returnTo) {
        PurchaseConfirmationHolder holder = new PurchaseConfirmationHolder(listing.id, returnTo);
        Inventory gui = Bukkit.createInventory(holder, 27, gui("purchase-title"));
        holder.inventory = gui;

        ItemStack grayPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack blackPane = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int slot = 0; slot < gui.getSize(); slot++) {
            int row = slot / 9;
            int column = slot % 9;
            gui.setItem(slot, (row == 0 || row == 2 || column == 0 || column == 8)
                ? blackPane : grayPane);
        }

        ItemStack preview = listing.item.clone();
        ItemMeta previewMeta = preview.getItemMeta();
        if (previewMeta != null) {
            previewMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            previewMeta.setLore(colorLore(Arrays.asList(
                gui("purchase-seller", "seller", listing.ownerName),
                gui("purchase-total", "price", formatPrice(listing.price)),
                "",
                gui("purchase-question")
            )));
            preview.setItemMeta(previewMeta);
        }
        gui.setItem(13, preview);
        gui.setItem(11, createItem(Material.GREEN_WOOL, gui("purchase-confirm"),
            Arrays.asList(gui("purchase-confirm-hint", "price", formatPrice(listing.price)))));
        gui.setItem(15, createItem(Material.RED_WOOL, gui("cancel"), Arrays.asList(gui("cancel-hint"))));
        player.openInventory(gui);
    }

    /**
     * Buys a listing for the buyer. The money is taken first, then the listing is removed and
     * saved, then the seller is paid, and each failure pays the buyer back and puts the listing
     * back.
     */
    private void purchaseListing(Player buyer, Listing listing, MarketHolder holder) {
        if (economy == null) {
            buyer.sendMessage(message("no-economy"));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        // Space is checked before any money moves, so a full inventory stops the purchase instead
        // of dropping the item.
        if (!hasInventorySpace(buyer, listing.item)) {
            buyer.sendMessage(message("inventory-space"));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        // The balance check gives a clear message; the withdrawal result below is still checked
        // because the provider can refuse it.
        if (economy.getBalance(buyer) < listing.price) {
            buyer.sendMessage(message("cannot-afford", "price", formatPrice(listing.price)));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        // Same clamped tax as auctions; a price of 100 at 0.05 pays the seller 95, and the buyer
        // pays the full 100.
        double marketTax = Math.max(0.0, Math.min(1.0, getConfig().getDouble("market-tax", 0.05)));
        double sellerPayout = listing.price * (1.0 - marketTax);
        EconomyResponse withdrawal = economy.withdrawPlayer(buyer, listing.price);
        if (!withdrawal.transactionSuccess()) {
            buyer.sendMessage(message("payment-failed", "error",
                withdrawal.errorMessage));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        // The listing may have been removed between the confirmation click and now, in which case
        // the money is paid back at once.
        int originalIndex = listings.indexOf(listing);
        if (originalIndex < 0) {
            economy.depositPlayer(buyer, listing.price);
            buyer.sendMessage(message("listing-unavailable"));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }
        listings.remove(originalIndex);
        if (!saveListings()) {
            listings.add(originalIndex, listing);
            economy.depositPlayer(buyer, listing.price);
            buyer.sendMessage(message("purchase-refunded"));
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        OfflinePlayer seller = Bukkit.getOfflinePlayer(listing.ownerId);
        EconomyResponse deposit = economy.depositPlayer(seller, sellerPayout);
        // If the seller cannot be paid, the buyer is refunded and the listing is reinserted and
        // saved; a failed refund is reported to the buyer and logged.
        if (!deposit.transactionSuccess()) {
            EconomyResponse refund = economy.depositPlayer(buyer, listing.price);
            restoreListing(originalIndex, listing);
            buyer.sendMessage(message("seller-payment-failed"));
            if (!refund.transactionSuccess()) {
                buyer.sendMessage(message("refund-failed"));
                getLogger().severe("Could not refund player " + buyer.getName() + " after a Vault error.");
            }
            playConfiguredSound(buyer, "error", "ENTITY_VILLAGER_NO", 1.0F);
            return;
        }

        // The item is handed over only after both the save and the seller payment succeed.
        giveOrDrop(buyer, listing.item.clone());
        playConfiguredSound(buyer, "buy-success", "ENTITY_EXPERIENCE_ORB_PICKUP", 1.2F);
        spawnConfiguredParticle(buyer, "buy-effect", "VILLAGER_HAPPY");
        Player onlineSeller = Bukkit.getPlayer(listing.ownerId);
        if (onlineSeller != null) {
            onlineSeller.sendMessage(message("seller-sold", "price", formatPrice(sellerPayout)));
        } else {
            // Offline sellers get a queued notice, already formatted and coloured, that is sent on
            // their next join.
            List<String> notifications = pendingNotifications.computeIfAbsent(listing.ownerId,
                ignored -> new ArrayList<>());
            notifications.add(message("seller-sold-notification",
                "amount", Integer.toString(listing.item.getAmount()),
                "item", getItemName(listing.item),
                "buyer", buyer.getName(),
                "price", formatPrice(sellerPayout)));
            if (!savePendingNotifications()) {
                getLogger().severe("Could not save the sale notification for " + listing.ownerName + ".");
            }
        }
        buyer.sendMessage(message("purchased", "seller", listing.ownerName,
            "price", formatPrice(listing.price)));
        // Redraws the browser in the same view and page, so the bought listing disappears and the
        // balance button updates.
        openMarket(buyer, holder.view, holder.page, holder.search, holder.sort, holder.category);
    }

    /**
     * Clamps the index because the list may have shrunk since the listing was removed; the save
     * result is not checked here.
     */
    private void restoreListing(int index, Listing listing) {
        listings.add(Math.min(index, listings.size()), listing);
        saveListings();
    }

    /**
     * addItem returns the stacks that did not fit, keyed by argument index, and these are dropped
     * at the player's feet instead of being lost.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Estimates whether the item's full amount fits in the main storage slots, without the armour
     * or off-hand slots.
     */
    private boolean hasInventorySpace(Player player, ItemStack item) {
        int remaining = item.getAmount();
        for (ItemStack contents : player.getInventory().getStorageContents()) {
            if (contents == null || contents.getType() == Material.AIR) {
                // An empty slot holds one full stack; for a 40-item stack of a 64-max item, one
                // empty slot brings the remainder to -24 and returns true.
                remaining -= item.getMaxStackSize();
            } else if (contents.isSimilar(item)) {
                // A matching partial stack contributes its free room; for example, a slot holding
                // 50 of a 64-max item absorbs 14.
                remaining -= Math.max(0, item.getMaxStackSize() - contents.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the card shown in a browser slot: a copy of the listed item with seller, price,
     * amount and click hint appended below any lore it already has.
     */
    private ItemStack createListingItem(Listing listing, boolean ownListing) {
        ItemStack item = listing.item.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add(gui("listing-seller", "seller", listing.ownerName));
            lore.add(gui("listing-price", "price", formatPrice(listing.price)));
            lore.add(gui("listing-amount", "amount", Integer.toString(listing.item.getAmount())));
            lore.add("");
            lore.add(gui("listing-click", "action",
                gui(ownListing ? "listing-manage" : "listing-buy")));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the auction card with start price, current price, top bidder or the "none" text, time
     * left, and either the own-auction text or a click hint carrying the auction ID.
     */
    private ItemStack createAuctionItem(Auction auction, Player viewer) {
        ItemStack item = auction.item.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add(gui("auction-start", "price", formatPrice(auction.startPrice)));
            lore.add(gui("auction-current", "price", formatPrice(auction.currentBidOrStart())));
            lore.add(gui("auction-bidder", "bidder", auction.currentBidderName == null
                ? gui("auction-none") : auction.currentBidderName));
            // Time left can be negative for an auction that has ended but is not yet settled;
            // formatDuration shows that as zero.
            lore.add(gui("auction-ends", "time", formatDuration(auction.endAt - System.currentTimeMillis())));
            lore.add("");
            lore.add(gui(auction.ownerId.equals(viewer.getUniqueId()) ? "auction-own" : "auction-click",
                "id", auction.id.toString()));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Splits whole minutes into days, hours and minutes; 90,061,000 ms is 1501 minutes, shown as
     * "1d 1h 1m". Negative input is clamped to 0.
     */
    private String formatDuration(long durationMillis) {
        long minutes = Math.max(0L, durationMillis / 60_000L);
        long days = minutes / 1_440L;
        long hours = (minutes / 60L) % 24L;
        long remainingMinutes = minutes % 60L;
        return days + "d " + hours + "h " + remainingMinutes + "m";
    }

    /**
     * Shows the viewer's balance through the provider's own formatting, or N/A with the no-economy
     * hint when no provider is present.
     */
    private ItemStack createBalanceItem(Player player) {
        if (economy == null) {
            return createItem(Material.EMERALD, gui("balance", "balance", "N/A"), Arrays.asList(gui("no-economy")));
        }
        return createItem(Material.EMERALD,
            gui("balance", "balance", economy.format(economy.getBalance(player))),
            Arrays.asList(gui("balance-hint")));
    }

    /**
     * Builds a named button item with coloured lore and attribute lines hidden.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.setDisplayName(color(name));
            meta.setLore(colorLore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createItem(Material material, String name) {
        return createItem(material, name, Collections.emptyList());
    }

    /**
     * Returns a new coloured list and leaves the input list unchanged.
     */
    private List<String> colorLore(List<String> lore) {
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(color(line));
        }
        return coloredLore;
    }

    /**
     * Filters listings by view, category and search, then sorts them. Both openMarket and the
     * click handlers call it with the same holder state so positions on a page line up.
     */
    private List<Listing> getListings(MarketView view, Player player, String search, SortOrder sort,
                                      ListingCategory category) {
        List<Listing> visibleListings = new ArrayList<>();
        for (Listing listing : listings) {
            // In any view other than ALL, only the viewer's own listings pass.
            boolean isVisible = view == MarketView.ALL || listing.ownerId.equals(player.getUniqueId());
            if (isVisible && category.matches(listing.item.getType()) && matchesSearch(listing, search)) {
                visibleListings.add(listing);
            }
        }
        // Price sorts break ties by newest first, so equal prices keep a stable order between
        // redraws.
        switch (sort) {
            case CHEAPEST -> visibleListings.sort((first, second) -> {
                int priceOrder = Double.compare(first.price, second.price);
                return priceOrder != 0 ? priceOrder : Long.compare(second.createdAt, first.createdAt);
            });
            case MOST_EXPENSIVE -> visibleListings.sort((first, second) -> {
                int priceOrder = Double.compare(second.price, first.price);
                return priceOrder != 0 ? priceOrder : Long.compare(second.createdAt, first.createdAt);
            });
            case NEWEST -> visibleListings.sort((first, second) -> Long.compare(second.createdAt, first.createdAt));
        }
        return visibleListings;
    }

    /**
     * Matches the normalised query as a substring of either the display name or the material name,
     * so "diamond sw" finds a DIAMOND_SWORD through "diamond sword".
     */
    private boolean matchesSearch(Listing listing, String search) {
        String normalizedQuery = normalizeSearch(search);
        if (normalizedQuery.isEmpty()) {
            return true;
        }
        String displayName = normalizeSearch(getItemName(listing.item));
        String materialName = normalizeSearch(listing.item.getType().name());
        return displayName.contains(normalizedQuery) || materialName.contains(normalizedQuery);
    }

    /**
     * Lowercases, strips colour codes, turns underscores and any run of characters that are not
     * letters or digits into one space, then trims; "Diamond_Sword!" becomes "diamond sword". Null
     * input gives an empty string.
     */
    private String normalizeSearch(String text) {
        if (text == null) {
            return "";
        }
        String stripped = ChatColor.stripColor(text);
        return stripped == null ? "" : stripped.toLowerCase(Locale.ROOT)
            .replace('_', ' ')
            .replaceAll("[^\\p{L}\\p{N}]+", " ")
            .trim();
    }

    /**
     * Counts entries the same way openMarket does, so the next-page button and the drawn page
     * agree: auctions only, listings only, or own listings plus own auctions.
     */
    private int getPageCount(MarketView view, Player player, String search, SortOrder sort, ListingCategory category) {
        if (view == MarketView.AUCTIONS) {
            return Math.max(1, (getAuctions(search, sort).size() + PAGE_SIZE - 1) / PAGE_SIZE);
        }
        int entryCount = getListings(view, player, search, sort, category).size();
        if (view == MarketView.OWN) {
            entryCount += getAuctionsForOwner(player, search, sort).size();
        }
        return Math.max(1, (entryCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Returns auctions still running, filtered by the search text only.
     */
    private List<Auction> getAuctions(String search, SortOrder sort) {
        String normalizedQuery = normalizeSearch(search);
        List<Auction> visibleAuctions = new ArrayList<>();
        for (Auction auction : auctions) {
            // Auctions past their end time are hidden even before finalizeAuctions removes them.
            if (auction.endAt <= System.currentTimeMillis()) {
                continue;
            }
            if (normalizedQuery.isEmpty()
                || normalizeSearch(getItemName(auction.item)).contains(normalizedQuery)
                || normalizeSearch(auction.item.getType().name()).contains(normalizedQuery)) {
                visibleAuctions.add(auction);
            }
        }
        // Price sorts use the current bid, or the start price when there is none.
        visibleAuctions.sort((first, second) -> {
            if (sort == SortOrder.CHEAPEST) {
                return Double.compare(first.currentBidOrStart(), second.currentBidOrStart());
            }
            if (sort == SortOrder.MOST_EXPENSIVE) {
                return Double.compare(second.currentBidOrStart(), first.currentBidOrStart());
            }
            // The NEWEST option orders auctions by end time, soonest ending first.
            return Long.compare(first.endAt, second.endAt);
        });
        return visibleAuctions;
    }

    /**
     * The viewer's own active auctions, in the same search filter and order as the auction view.
     */
    private List<Auction> getAuctionsForOwner(Player player, String search, SortOrder sort) {
        List<Auction> ownerAuctions = new ArrayList<>();
        for (Auction auction : getAuctions(search, sort)) {
            if (auction.ownerId.equals(player.getUniqueId())) {
                ownerAuctions.add(auction);
            }
        }
        return ownerAuctions;
    }

    /**
     * Linear search by ID; returns null once the listing has been removed, which callers treat as
     * unavailable.
     */
    private Listing findListing(UUID listingId) {
        for (Listing listing : listings) {
            if (listing.id.equals(listingId)) {
                return listing;
            }
        }
        return null;
    }

    private Auction findAuction(UUID auctionId) {
        for (Auction auction : auctions) {
            if (auction.id.equals(auctionId)) {
                return auction;
            }
        }
        return null;
    }

    /**
     * Returns the slot's index in OFFER_SLOTS, or -1 for any slot that holds no offer.
     */
    private int getOfferPosition(int slot) {
        for (int index = 0; index < OFFER_SLOTS.length; index++) {
            if (OFFER_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the matching ListingCategory ordinal, or -1 when the slot is not a tab.
     */
    private int getCategoryIndex(int slot) {
        for (int index = 0; index < CATEGORY_SLOTS.length; index++) {
            if (CATEGORY_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }

    private boolean isOfferSlot(int slot) {
        return getOfferPosition(slot) >= 0;
    }

    /**
     * The outer ring of a 6-row chest: the top and bottom rows plus the first and last columns.
     */
    private boolean isBorderSlot(int slot) {
        int row = slot / 9;
        int column = slot % 9;
        return row == 0 || row == 5 || column == 0 || column == 8;
    }

    /**
     * Uses the custom display name when set; otherwise title-cases the material name, so
     * DIAMOND_SWORD becomes "Diamond sword".
     */
    private String getItemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        String materialName = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return materialName.substring(0, 1).toUpperCase(Locale.ROOT) + materialName.substring(1);
    }

    /**
     * Without a provider it falls back to US formatting, so 1234.5 prints as "$1,234.50".
     */
    private String formatPrice(double price) {
        if (economy != null) {
            return economy.format(price);
        }
        return String.format(Locale.US, "$%,.2f", price);
    }

    /**
     * Leaves economy null when Vault is absent or no provider is registered; the plugin keeps
     * running with buying, bidding and balances disabled.
     */
    private void setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault is not installed. Balances and purchases will be unavailable.");
            return;
        }
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager()
            .getRegistration(Economy.class);
        if (registration != null) {
            economy = registration.getProvider();
        }
        if (economy == null) {
            getLogger().warning("No active Vault economy provider was found. "
                + "Balances and purchases will be unavailable.");
        }
    }

    /**
     * Rebuilds the listing list from listings.yml. An entry with a malformed ID or owner is
     * skipped with a warning, and an entry without an item or with a bad price is skipped
     * silently.
     */
    private void loadListings() {
        listings.clear();
        if (!listingsFile.exists()) {
            return;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(listingsFile);
        ConfigurationSection section = data.getConfigurationSection("listings");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String path = "listings." + id;
            try {
                ItemStack item = data.getItemStack(path + ".item");
                // A missing owner reads as an empty string, which UUID.fromString rejects, so the
                // entry is skipped by the catch below.
                UUID ownerId = UUID.fromString(data.getString(path + ".owner", ""));
                String ownerName = data.getString(path + ".owner-name", "Unknown");
                double price = data.getDouble(path + ".price");
                // A listing without a timestamp is treated as created now and so starts a fresh
                // expiry period.
                long createdAt = data.getLong(path + ".created-at", System.currentTimeMillis());
                if (item == null || item.getType() == Material.AIR || !Double.isFinite(price) || price <= 0) {
                    continue;
                }
                listings.add(new Listing(UUID.fromString(id), ownerId, ownerName, price, item, createdAt));
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Skipped invalid listing with ID " + id + ".");
            }
        }
    }

    /**
     * Rebuilds the auction list from auctions.yml, with the same skip rules as loadListings plus
     * checks on the stored bid and end time.
     */
    private void loadAuctions() {
        auctions.clear();
        if (!auctionsFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(auctionsFile);
        ConfigurationSection section = data.getConfigurationSection("auctions");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String path = "auctions." + id;
            try {
                ItemStack item = data.getItemStack(path + ".item");
                UUID ownerId = UUID.fromString(data.getString(path + ".owner", ""));
                String ownerName = data.getString(path + ".owner-name", "Unknown");
                double startPrice = data.getDouble(path + ".start-price");
                long endAt = data.getLong(path + ".end-at");
                double currentBid = data.getDouble(path + ".current-bid", 0.0);
                String bidder = data.getString(path + ".bidder", "");
                // An empty bidder string means no bid has been placed; saveAuctions writes an
                // empty string in that case.
                UUID bidderId = bidder.isEmpty() ? null : UUID.fromString(bidder);
                String bidderName = data.getString(path + ".bidder-name", null);
                if (item == null || item.getType() == Material.AIR || !Double.isFinite(startPrice)
                    || startPrice <= 0 || !Double.isFinite(currentBid) || currentBid < 0 || endAt <= 0) {
                    continue;
                }
                auctions.add(new Auction(UUID.fromString(id), ownerId, ownerName, startPrice, item,
                    endAt, currentBid, bidderId, bidderName));
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Skipped invalid auction with ID " + id + ".");
            }
        }
    }

    /**
     * Loads queued sale notices, keyed by player UUID; empty lists are not kept.
     */
    private void loadPendingNotifications() {
        pendingNotifications.clear();
        if (!notificationsFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(notificationsFile);
        ConfigurationSection section = data.getConfigurationSection("notifications");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(id);
                List<String> notifications = data.getStringList("notifications." + id);
                if (!notifications.isEmpty()) {
                    pendingNotifications.put(playerId, notifications);
                }
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Skipped invalid pending notification entry with ID " + id + ".");
            }
        }
    }

    /**
     * Loads queued items per player; the keys under each player are just positions written by
     * savePendingReturns, and empty or air entries are dropped.
     */
    private void loadPendingReturns() {
        pendingReturns.clear();
        if (!returnsFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(returnsFile);
        ConfigurationSection section = data.getConfigurationSection("returns");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(id);
                ConfigurationSection playerSection = data.getConfigurationSection("returns." + id);
                if (playerSection == null) {
                    continue;
                }
                List<ItemStack> items = new ArrayList<>();
                for (String itemId : playerSection.getKeys(false)) {
                    ItemStack item = data.getItemStack("returns." + id + "." + itemId);
                    if (item != null && item.getType() != Material.AIR) {
                        items.add(item);
                    }
                }
                if (!items.isEmpty()) {
                    pendingReturns.put(playerId, items);
                }
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Skipped invalid returned-item entry with ID " + id + ".");
            }
        }
    }

    /**
     * Hands over queued items on join. The queue is removed and saved first; if that save fails it
     * is put back and nothing is given, so items are never both handed out and still stored.
     */
    private void deliverPendingReturns(Player player) {
        List<ItemStack> items = pendingReturns.remove(player.getUniqueId());
        if (items == null || items.isEmpty()) {
            return;
        }
        if (!savePendingReturns()) {
            pendingReturns.put(player.getUniqueId(), items);
            return;
        }
        for (ItemStack item : items) {
            giveOrDrop(player, item.clone());
        }
        player.sendMessage(message("returns-delivered", "amount", Integer.toString(items.size())));
    }

    /**
     * Rewrites notifications.yml from the map and returns false on failure so callers can roll
     * back.
     */
    private boolean savePendingNotifications() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().severe("Could not create the plugin data folder.");
            return false;
        }
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, List<String>> entry : pendingNotifications.entrySet()) {
            data.set("notifications." + entry.getKey(), entry.getValue());
        }
        try {
            data.save(notificationsFile);
            return true;
        } catch (IOException exception) {
            getLogger().severe("Could not save notifications.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Rewrites returns.yml, storing each player's items under keys 0, 1, 2 and so on in list
     * order.
     */
    private boolean savePendingReturns() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().severe("Could not create the plugin data folder.");
            return false;
        }
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, List<ItemStack>> entry : pendingReturns.entrySet()) {
            for (int index = 0; index < entry.getValue().size(); index++) {
                data.set("returns." + entry.getKey() + "." + index, entry.getValue().get(index));
            }
        }
        try {
            data.save(returnsFile);
            return true;
        } catch (IOException exception) {
            getLogger().severe("Could not save returns.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Rewrites the whole listings.yml from memory; callers change the list first and undo the
     * change when this returns false.
     */
    private boolean saveListings() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().severe("Could not create the plugin data folder.");
            return false;
        }

        YamlConfiguration data = new YamlConfiguration();
        for (Listing listing : listings) {
            String path = "listings." + listing.id;
            data.set(path + ".owner", listing.ownerId.toString());
            data.set(path + ".owner-name", listing.ownerName);
            data.set(path + ".price", listing.price);
            data.set(path + ".created-at", listing.createdAt);
            data.set(path + ".item", listing.item);
        }

        try {
            data.save(listingsFile);
            return true;
        } catch (IOException exception) {
            getLogger().severe("Could not save listings.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Rewrites auctions.yml including the current bid and bidder, so a restart keeps both the bid
     * and the duty to refund or pay it.
     */
    private boolean saveAuctions() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().severe("Could not create the plugin data folder.");
            return false;
        }
        YamlConfiguration data = new YamlConfiguration();
        for (Auction auction : auctions) {
            String path = "auctions." + auction.id;
            data.set(path + ".owner", auction.ownerId.toString());
            data.set(path + ".owner-name", auction.ownerName);
            data.set(path + ".start-price", auction.startPrice);
            data.set(path + ".current-bid", auction.currentBid);
            data.set(path + ".bidder", auction.currentBidder == null ? "" : auction.currentBidder.toString());
            data.set(path + ".bidder-name", auction.currentBidderName);
            data.set(path + ".end-at", auction.endAt);
            data.set(path + ".item", auction.item);
        }
        try {
            data.save(auctionsFile);
            return true;
        } catch (IOException exception) {
            getLogger().severe("Could not save auctions.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Looks up text under messages.<key>, falling back to the key itself.
     */
    private String message(String key, String... replacements) {
        return configuredText("messages." + key, key, replacements);
    }

    /**
     * Looks up text under gui.<key>; three keys have built-in defaults and any other missing key
     * shows as its own name.
     */
    private String gui(String key, String... replacements) {
        return configuredText("gui." + key, switch (key) {
            case "market-title" -> "&0&lMARKET";
            case "own-title" -> "&0&lYOUR LISTINGS";
            case "sort" -> "&e&lSort: &f{sort}";
            default -> key;
        }, replacements);
    }

    /**
     * Replacements come in name and value pairs; for example ("max", "5") turns "{max}" into "5".
     * A trailing odd argument is ignored.
     */
    private String configuredText(String path, String fallback, String... replacements) {
        String text = getConfig().getString(path, fallback);
        if (text == null) {
            text = fallback;
        }
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            text = text.replace("{" + replacements[index] + "}", replacements[index + 1]);
        }
        return color(text);
    }

    /**
     * Looks up a sound name under sounds.<key>, falling back to the given constant name; an
     * unknown name logs a warning instead of failing.
     */
    private void playConfiguredSound(Player player, String key, String fallback, float pitch) {
        if (!getConfig().getBoolean("sounds.enabled", true)) {
            return;
        }
        String configuredName = getConfig().getString("sounds." + key, fallback);
        try {
            Sound sound = Sound.valueOf(configuredName.toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, 1.0F, pitch);
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown sound in sounds." + key + ": " + configuredName);
        }
    }

    /**
     * Spawns 16 particles of the configured type one block above the player's feet, spread 0.35 by
     * 0.5 by 0.35 blocks; unknown names log a warning.
     */
    private void spawnConfiguredParticle(Player player, String key, String fallback) {
        if (!getConfig().getBoolean("particles.enabled", true)) {
            return;
        }
        String configuredName = getConfig().getString("particles." + key, fallback);
        try {
            Particle particle = Particle.valueOf(configuredName.toUpperCase(Locale.ROOT));
            Location location = player.getLocation().add(0.0, 1.0, 0.0);
            player.getWorld().spawnParticle(particle, location, 16, 0.35, 0.5, 0.35, 0.02);
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Unknown particle in particles." + key + ": " + configuredName);
        }
    }

    /**
     * Turns '&' colour codes into section-sign codes; null becomes an empty string.
     */
    private String color(String text) {
        if (text == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Marks an inventory as the market browser and carries the state needed to redraw it or to
     * reach the offer under a click.
     */
    private static final class MarketHolder implements InventoryHolder {
        private final MarketView view;
        private final int page;
        private final String search;
        private final SortOrder sort;
        private final ListingCategory category;
        /**
         * Set right after createInventory because the holder has to exist before the inventory
         * made for it.
         */
        private Inventory inventory;

        private MarketHolder(MarketView view, int page, String search, SortOrder sort,
                             ListingCategory category) {
            this.view = view;
            this.page = page;
            this.search = search;
            this.sort = sort;
            this.category = category;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Marks the removal confirmation screen and remembers which listing and which browser state it
     * came from.
     */
    private static final class ConfirmationHolder implements InventoryHolder {
        private final UUID listingId;
        private final MarketHolder returnTo;
        private Inventory inventory;

        private ConfirmationHolder(UUID listingId, MarketHolder returnTo) {
            this.listingId = listingId;
            this.returnTo = returnTo;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Marks the purchase confirmation screen; kept as a separate type from ConfirmationHolder so
     * the click handler can tell buying apart from taking back.
     */
    private static final class PurchaseConfirmationHolder implements InventoryHolder {
        private final UUID listingId;
        private final MarketHolder returnTo;
        private Inventory inventory;

        private PurchaseConfirmationHolder(UUID listingId, MarketHolder returnTo) {
            this.listingId = listingId;
            this.returnTo = returnTo;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * State of one open search prompt: the owning player, the temporary sign's location, the block
     * it replaced and the browser state to reopen.
     */
    private static final class SearchSession {
        private final UUID playerId;
        private final Location location;
        private final BlockData originalData;
        private final MarketHolder returnTo;

        private SearchSession(UUID playerId, Location location, BlockData originalData,
                              MarketHolder returnTo) {
            this.playerId = playerId;
            this.location = location;
            this.originalData = originalData;
            this.returnTo = returnTo;
        }
    }

    /**
     * Same as SearchSession, plus the auction the typed amount is a bid on.
     */
    private static final class AuctionBidSession {
        private final UUID playerId;
        private final Location location;
        private final BlockData originalData;
        private final MarketHolder returnTo;
        private final UUID auctionId;

        private AuctionBidSession(UUID playerId, Location location, BlockData originalData,
                                  MarketHolder returnTo, UUID auctionId) {
            this.playerId = playerId;
            this.location = location;
            this.originalData = originalData;
            this.returnTo = returnTo;
            this.auctionId = auctionId;
        }
    }

    /**
     * A fixed-price offer; its ID is also its key in listings.yml.
     */
    private static final class Listing {
        private final UUID id;
        private final UUID ownerId;
        private final String ownerName;
        private final double price;
        private final ItemStack item;
        /**
         * Creation time in epoch milliseconds, used both for newest-first sorting and for expiry.
         */
        private final long createdAt;

        private Listing(UUID id, UUID ownerId, String ownerName, double price, ItemStack item,
                        long createdAt) {
            this.id = id;
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.price = price;
            this.item = item;
            this.createdAt = createdAt;
        }
    }

    /**
     * A timed auction; only the bid fields change after creation.
     */
    private static final class Auction {
        private final UUID id;
        private final UUID ownerId;
        private final String ownerName;
        private final double startPrice;
        private final ItemStack item;
        private final long endAt;
        /**
         * Zero together with a null bidder means no bid yet.
         */
        private double currentBid;
        private UUID currentBidder;
        private String currentBidderName;

        private Auction(UUID id, UUID ownerId, String ownerName, double startPrice,
                        ItemStack item, long endAt) {
            this(id, ownerId, ownerName, startPrice, item, endAt, 0.0, null, null);
        }

        private Auction(UUID id, UUID ownerId, String ownerName, double startPrice,
                        ItemStack item, long endAt, double currentBid, UUID currentBidder,
                        String currentBidderName) {
            this.id = id;
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.startPrice = startPrice;
            this.item = item;
            this.endAt = endAt;
            this.currentBid = currentBid;
            this.currentBidder = currentBidder;
            this.currentBidderName = currentBidderName;
        }

        /**
         * The price an auction is shown and sorted by: the top bid if there is one, otherwise the
         * start price.
         */
        private double currentBidOrStart() {
            return currentBid > 0 ? currentBid : startPrice;
        }
    }
}
