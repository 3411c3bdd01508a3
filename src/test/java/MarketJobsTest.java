import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One test a job, as players, admins and the server's clock run it. */
class MarketJobsTest extends MarketTestBase {
    /**
     * Milliseconds in a day, 86,400,000. It back-dates created-at so that listings are 8 or 6 days
     * old.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Test
    void enableCopiesTheConfigAndTheLegacyListingsOnce() throws Exception {
        YamlConfiguration legacy = new YamlConfiguration();
        // The legacy listing is written into the other plug-in's folder before start(), so that
        // enabling finds it there.
        String id = listing(legacy, "Alice", 3.0, Material.DIAMOND, System.currentTimeMillis());
        File legacyFile = new File(folder, "plugins/ZaawansowanyRynek/listings.yml");
        legacy.save(legacyFile);
        start();
        assertTrue(data("config.yml").exists());
        // After the first start, listings.yml holds exactly the one legacy id.
        assertEquals(Set.of(id), ids("listings"));

        // A second legacy listing is added and the server restarts on the same folder. The saved
        // set still holds only the first id, so the copy is not repeated.
        listing(legacy, "Bob", 4.0, Material.STONE, System.currentTimeMillis());
        legacy.save(legacyFile);
        server.stop();
        server = new Server(folder);
        start();
        assertEquals(Set.of(id), ids("listings"));
        Player bob = server.join("Bob");
        type(bob, "/market");
        // Only the copied diamond is offered, not Bob's stone from the second legacy write.
        assertEquals(List.of(Material.DIAMOND), offers(bob));
    }

    @Test
    void disablePutsBackAPendingInputSignAndSavesEverything() throws Exception {
        start();
        seller("Alice", Material.DIAMOND, 5, "10");
        Player bob = server.join("Bob");
        type(bob, "/market");
        // Slot 47 of the market screen opens an input sign, which is placed as a real block.
        server.click(bob, 47);
        Block sign = bob.getEditingSign().getBlock();
        assertEquals(Material.OAK_SIGN, sign.getType());
        // Deleting listings.yml before stop() proves that stopping writes it again, since the one
        // listing is found afterwards.
        data("listings.yml").delete();
        server.stop();
        // Stopping the server turns the pending sign back into air.
        assertEquals(Material.AIR, sign.getType());
        assertEquals(1, ids("listings").size());
        assertTrue(data("auctions.yml").exists() && data("returns.yml").exists()
            && data("notifications.yml").exists());
    }

    @Test
    void sellListsFromTheHandAndTheMarketShowsIt() throws Exception {
        start();
        Player alice = holding("Alice", Material.DIAMOND, 64);
        // The arguments are price then amount: 5 of the 64 diamonds are listed at $10, leaving 59.
        type(alice, "/market sell 10 5");
        assertEquals("Listed 5x Diamond for $10.00.", last(alice));
        assertEquals(59, hand(alice).getAmount());
        // The alias lists all 59 remaining diamonds at $2.50, so the hand becomes air.
        type(alice, "/market wystaw 2.5 59");
        assertEquals(Material.AIR, hand(alice).getType());
        assertEquals(2, ids("listings").size());

        Player bob = server.join("Bob");
        type(bob, "/market");
        // The title reads view, filter and page: the market view, the All filter, page 1 of 1.
        assertEquals("MARKET | All | 1/1", title(bob));
        // The amounts are compared as a set because this test does not fix the order of the two
        // offers.
        assertEquals(Set.of(5, 59), Set.of(bob.getOpenInventory().getItem(FIRST_OFFER).getAmount(),
            bob.getOpenInventory().getItem(FIRST_OFFER + 1).getAmount()));
        assertEquals(List.of(Material.DIAMOND, Material.DIAMOND), offers(bob));
    }

    @Test
    void mineShowsOwnOffersAndSearchFiltersByName() throws Exception {
        start();
        Player alice = seller("Alice", Material.DIAMOND, 5, "10");
        Player bob = seller("Bob", Material.STONE, 5, "1");
        type(alice, "/market mine");
        assertEquals("YOUR LISTINGS | All | 1/1", title(alice));
        assertEquals(List.of(Material.DIAMOND), offers(alice));
        type(alice, "/market search stone");
        assertEquals(List.of(Material.STONE), offers(alice));
        // The two-word query finds nothing, not even the diamond.
        type(bob, "/market szukaj dia mond");
        assertEquals(List.of(), offers(bob));
    }

    @Test
    void buyingPaysTheSellerLessTaxAndAnOfflineSellerHearsOnJoin() throws Exception {
        start();
        seller("Alice", Material.DIAMOND, 5, "10");
        // Alice quits before the sale, so her payment notice has to wait until she joins.
        server.quit("Alice");
        Player bob = buyer("Bob", 100);
        assertEquals("CONFIRM PURCHASE", title(bob));
        server.click(bob, CONFIRM);
        assertEquals("You bought the item from Alice for $10.00.", last(bob));
        assertEquals(90.0, economy.getBalance(bob));
        // The seller gets $10 less 5%: 10 − 0.50 = $9.50, while the buyer paid the full $10.
        assertEquals(9.5, economy.getBalance(server.player("Alice")));
        assertEquals(5, hand(bob).getAmount());
        assertEquals(Set.of(), ids("listings"));

        Player alice = server.join("Alice");
        assertEquals("While you were away, Bob bought 5x Diamond. You received $9.50.", last(alice));
    }

    @Test
    void theRemovalScreenGivesOwnListingBack() throws Exception {
        start();
        Player alice = seller("Alice", Material.DIAMOND, 5, "10");
        type(alice, "/market mine");
        // Clicking one's own offer in the listings view opens the removal screen instead of a
        // purchase.
        server.click(alice, FIRST_OFFER);
        assertEquals("REMOVE LISTING", title(alice));
        server.click(alice, CONFIRM);
        assertEquals("Your listing was removed and the item given back.", last(alice));
        assertEquals(5, hand(alice).getAmount());
        assertEquals(Set.of(), ids("listings"));
        // After removal the player is back on their own listings view.
        assertEquals("YOUR LISTINGS | All | 1/1", title(alice));
    }

    @Test
    void auctionsTakeBidsByCommandAndOnTheSignAndRefundTheOutbid() throws Exception {
        start();
        Player alice = holding("Alice", Material.DIAMOND, 3);
        // A start price of 5 and 1 hour; the whole stack of 3 leaves the hand.
        type(alice, "/market bid 5 1");
        assertEquals("Auction started: Diamond from $5.00 for 1 hour(s).", last(alice));
        assertEquals(Material.AIR, hand(alice).getType());
        String id = firstId("auctions");

        Player bob = server.join("Bob");
        economy.depositPlayer(bob, 100);
        // A bid names the auction id and the amount; $6 is withdrawn at once, so 100 − 6 = 94.
        type(bob, "/market raise " + id + " 6");
        assertEquals("Your bid of $6.00 was placed.", last(bob));
        assertEquals(94.0, economy.getBalance(bob));

        Player carol = server.join("Carol");
        economy.depositPlayer(carol, 100);
        // Carol reaches the auction through the screen rather than by command.
        clickFirstAuction(carol);
        assertEquals("Type your bid on the sign.", last(carol));
        Block sign = carol.getEditingSign().getBlock();
        // The sign lines "1" and "0" are read together as a bid of $10.00.
        server.sign(carol, "1", "0");
        // The sign input is only handled after a tick.
        server.tick(1);
        assertEquals("Your bid of $10.00 was placed.", last(carol));
        assertEquals(90.0, economy.getBalance(carol));
        // Bob, outbid, gets his $6 back, which returns his balance to 100.
        assertEquals(100.0, economy.getBalance(bob));
        assertEquals(Material.AIR, sign.getType());
    }

    @Test
    void aSearchTypedOnTheSignFiltersTheMarket() throws Exception {
        start();
        seller("Alice", Material.DIAMOND, 5, "10");
        seller("Bob", Material.STONE, 5, "1");
        Player carol = server.join("Carol");
        type(carol, "/market");
        server.click(carol, 47);
        assertEquals("Type your search on the sign.", last(carol));
        // A blank first line is skipped, and "stone" on the second line becomes the search.
        server.sign(carol, "", "stone");
        server.tick(1);
        assertEquals(List.of(Material.STONE), offers(carol));
        // Two blocks above Carol, where the sign stood, is air again.
        assertEquals(Material.AIR, server.player("Carol").getLocation().add(0, 2, 0).getBlock().getType());
    }

    @Test
    void endedAuctionsPayTheSellerAndGiveTheItemOrReturnIt() throws Exception {
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        YamlConfiguration auctions = new YamlConfiguration();
        // One ended auction has Bob's $200 bid, the other has no bidder.
        endedAuction(auctions, alice, new ItemStack(Material.DIAMOND, 7), bob, 200.0);
        endedAuction(auctions, alice, new ItemStack(Material.STONE, 3), null, 0.0);
        auctions.save(data("auctions.yml"));
        // Ended auctions are settled while starting, before any tick.
        start();
        // $200 less 5% tax is $190 for the seller.
        assertEquals(190.0, economy.getBalance(alice));
        assertEquals(7, hand(bob).getAmount());
        assertEquals("You won an auction for $200.00!", last(bob));
        // The unsold stone goes back to Alice.
        assertEquals(Material.STONE, hand(alice).getType());
        assertEquals(Set.of(), ids("auctions"));
    }

    @Test
    void expiredListingsGoBackToOnlineOwnersAndWaitForOfflineOnes() throws Exception {
        Player alice = server.join("Alice");
        YamlConfiguration listings = new YamlConfiguration();
        // Listings 8 days old expire, while the 6-day-old bricks stay listed.
        listing(listings, "Alice", 1.0, Material.DIAMOND, System.currentTimeMillis() - 8 * DAY);
        listing(listings, "Bob", 1.0, Material.STONE, System.currentTimeMillis() - 8 * DAY);
        listing(listings, "Bob", 1.0, Material.BRICKS, System.currentTimeMillis() - 6 * DAY);
        listings.save(data("listings.yml"));
        start();
        assertEquals("Your listing of 1x Diamond expired and was given back to you.", last(alice));
        assertEquals(Material.DIAMOND, hand(alice).getType());
        assertEquals(1, ids("listings").size());
        // Bob is offline, so his expired stone waits in returns.yml.
        assertEquals(1, ids("returns").size());

        Player bob = server.join("Bob");
        // On join, the waiting stack is handed over and removed from returns.yml.
        assertEquals("1 returned item stack(s) were given to you.", last(bob));
        assertEquals(Material.STONE, hand(bob).getType());
        assertEquals(Set.of(), ids("returns"));
    }

    @Test
    void adminsRemoveListingsAndAuctionsRefundingTheTopBid() throws Exception {
        start();
        Player alice = seller("Alice", Material.DIAMOND, 5, "10");
        String listingId = firstId("listings");
        Player carol = holding("Carol", Material.STONE, 2);
        type(carol, "/market bid 5 1");
        String auctionId = firstId("auctions");
        Player bob = server.join("Bob");
        economy.depositPlayer(bob, 100);
        // Bob's $20 becomes the top bid on Carol's auction.
        type(bob, "/market raise " + auctionId + " 20");

        type(server.getConsoleSender(), "/marketadmin remove " + listingId);
        assertEquals("Removed offer " + listingId + ".", consoleMessages().get(0));
        // The removed listing's 5 diamonds go back to Alice, who is online.
        assertEquals(5, hand(alice).getAmount());
        type(server.getConsoleSender(), "/marketadmin remove " + auctionId);
        // Removing the auction refunds Bob's $20, bringing him back to 100, and returns Carol's 2
        // stones.
        assertEquals(100.0, economy.getBalance(bob));
        assertEquals(2, hand(carol).getAmount());
        assertEquals(Set.of(), ids("listings"));
        assertEquals(Set.of(), ids("auctions"));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        start();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        // The message is changed on disk after start, so only a reload can pick it up.
        config.set("messages.admin-reloaded", "Reloaded!");
        config.save(data("config.yml"));
        type(server.getConsoleSender(), "/marketadmin reload");
        Player admin = server.join("Admin");
        // Op status lets the player use the reload subcommand.
        admin.setOp(true);
        type(admin, "/market reload");
        assertEquals(List.of("Reloaded!"), consoleMessages());
        assertEquals("Reloaded!", last(admin));
    }

    @Test
    void theScreenControlsPageFilterSortAndSwitchViews() throws Exception {
        YamlConfiguration listings = new YamlConfiguration();
        long now = System.currentTimeMillis();
        // There are 26 diamonds priced 10 to 35 with created-at now − index. Three older listings
        // follow, making 29 in all.
        for (int index = 0; index < 26; index++) {
            listing(listings, "Seller", 10 + index, Material.DIAMOND, now - index);
        }
        listing(listings, "Seller", 50, Material.IRON_CHESTPLATE, now - 100);
        listing(listings, "Seller", 60, Material.IRON_PICKAXE, now - 101);
        listing(listings, "Seller", 1, Material.STONE, now - 102);
        listings.save(data("listings.yml"));
        start();
        Player bob = server.join("Bob");
        type(bob, "/market");
        // The offer slots 10 to 43, minus the edge columns, hold 28 offers a page, so 29 offers
        // need 2 pages.
        assertEquals("MARKET | All | 1/2", title(bob));
        server.click(bob, 53);
        assertEquals("MARKET | All | 2/2", title(bob));
        // Page 2 holds only the oldest listing, the stone created at now − 102.
        assertEquals(List.of(Material.STONE), offers(bob));
        // Slot 45 goes back to page 1, which holds the full 28.
        server.click(bob, 45);
        assertEquals(28, offers(bob).size());
        // Slots 3, 5 and 7 are filters that leave only the chestplate, the pickaxe and the stone
        // in turn.
        server.click(bob, 3);
        assertEquals(List.of(Material.IRON_CHESTPLATE), offers(bob));
        server.click(bob, 5);
        assertEquals(List.of(Material.IRON_PICKAXE), offers(bob));
        server.click(bob, 7);
        assertEquals(List.of(Material.STONE), offers(bob));
        // Slot 1 clears the filter before sorting.
        server.click(bob, 1);
        // The first click on slot 51 puts the $1 stone first.
        server.click(bob, 51);
        assertEquals(Material.STONE, offers(bob).get(0));
        // A second click puts the $60 pickaxe ahead of the $50 chestplate.
        server.click(bob, 51);
        assertEquals(List.of(Material.IRON_PICKAXE, Material.IRON_CHESTPLATE), offers(bob).subList(0, 2));
        // Slot 48 switches to Bob's own listings, which are empty, and a second click switches
        // back.
        server.click(bob, 48);
        assertEquals("YOUR LISTINGS | All | 1/1", title(bob));
        server.click(bob, 48);
        // Slot 0 opens the auctions view.
        server.click(bob, 0);
        assertEquals("AUCTIONS | All | 1/1", title(bob));
        assertTrue(server.drag(bob));
        // Slot 8 closes the screen.
        server.click(bob, 8);
        assertNull(bob.getOpenInventory());
    }
}
