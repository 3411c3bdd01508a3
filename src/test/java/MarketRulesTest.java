/*
 * Covers the refusals and error paths the market jobs depend on: bad arguments, the offer limit,
 * invalid or unaffordable bids, refused purchases, failed payments that must be undone, a missing
 * economy, permissions and input-sign placement. Payment failures come from FrozenSeller, which
 * refuses deposits to chosen names. A replacement economy has to be assigned to the economy field
 * before start(), because start() passes that field to the server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the market's jobs rest on. */
class MarketRulesTest extends MarketTestBase {
    /**
     * Both the player and the admin reload commands reply with this text to a player who is not an
     * op.
     */
    private static final String NO_PERMISSION = "You do not have permission to do that.";

    /** An economy that refuses every deposit to Alice, the seller, and to any other name in frozen. */
    private static class FrozenSeller extends Economy {
        /**
         * A mutable set, so that a test can freeze or unfreeze a name while the server runs.
         */
        final Set<String> frozen = new HashSet<>(Set.of("Alice"));

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            // A refused deposit leaves the balance unchanged.
            return frozen.contains(player.getName()) ? new EconomyResponse(false, "Account frozen")
                : super.depositPlayer(player, amount);
        }
    }

    @Test
    void sellRefusesBadValuesMoreThanTheHandAndPastTheOfferLimit() throws Exception {
        start();
        Player alice = holding("Alice", Material.DIAMOND, 10);
        // The amount argument is missing, so the usage line is shown.
        type(alice, "/market sell 10");
        assertEquals("Usage: /market sell <price> <amount>", last(alice));
        type(alice, "/market sell ten 1");
        assertEquals("The price and the amount must be numbers.", last(alice));
        type(alice, "/market sell 0 1");
        assertEquals("The price and the amount must be greater than zero.", last(alice));
        type(alice, "/market sell 5 11");
        assertEquals("Hold the item in your main hand, at least as many as you list.", last(alice));
        // Five one-diamond listings use 5 of the 10 diamonds and reach the limit.
        for (int count = 0; count < 5; count++) {
            type(alice, "/market sell 1 1");
        }
        type(alice, "/market sell 1 1");
        assertEquals("You have reached the limit of 5 offers.", last(alice));
        // Auctions count toward the same limit of 5 offers.
        type(alice, "/market bid 1 1");
        assertEquals("You have reached the limit of 5 offers.", last(alice));
        // 10 − 5 = 5 diamonds remain, because both refused offers took nothing.
        assertEquals(5, hand(alice).getAmount());
        assertEquals(5, ids("listings").size());
    }

    @Test
    void bidsMustBeValidAboveTheCurrentBidAffordableAndNotOnOwnAuctions() throws Exception {
        start();
        Player alice = holding("Alice", Material.DIAMOND, 1);
        // Zero hours counts as not positive.
        type(alice, "/market bid 5 0");
        assertEquals("The start price and the hours must be positive numbers.", last(alice));
        type(alice, "/market bid 5 1");
        String id = firstId("auctions");
        type(alice, "/market raise " + id + " 10");
        assertEquals("Your bid must be above $5.00, and you cannot bid on your own auction.", last(alice));
        type(alice, "/market mine");
        // Alice's own auction opens only as a preview in her listings view.
        server.click(alice, FIRST_OFFER);
        assertEquals("This is your auction. It is shown here as a preview only.", last(alice));
        clickFirstAuction(alice);
        assertEquals("You cannot bid on your own auction.", last(alice));

        Player bob = server.join("Bob");
        economy.depositPlayer(bob, 10);
        // A bid equal to the $5 start price is not above it.
        type(bob, "/market raise " + id + " 5");
        assertEquals("Your bid must be above $5.00, and you cannot bid on your own auction.", last(bob));
        // $11 is more than Bob's $10.
        type(bob, "/market raise " + id + " 11");
        assertEquals("You cannot afford a bid of $11.00.", last(bob));
        type(bob, "/market raise " + id);
        assertEquals("Usage: /market raise <auction id> <bid>", last(bob));
        // An id that is not a UUID gets the invalid-bid message.
        type(bob, "/market raise nonsense 6");
        assertEquals("That is not a valid bid.", last(bob));
        type(bob, "/market raise " + UUID.randomUUID() + " 6");
        assertEquals("That auction is no longer available.", last(bob));
        // The first $6 bid succeeds; the same amount again is not above the new $6 top bid.
        type(bob, "/market raise " + id + " 6");
        type(bob, "/market raise " + id + " 6");
        assertEquals("Your bid must be above $6.00, and you cannot bid on your own auction.", last(bob));
        clickFirstAuction(bob);
        // A non-numeric sign line is refused after the tick.
        server.sign(bob, "six");
        server.tick(1);
        assertEquals("That is not a valid bid.", last(bob));
        // Only one $6 was withdrawn: 10 − 6 = 4.
        assertEquals(4.0, economy.getBalance(bob));
    }

    @Test
    void purchasesRefuseOwnListingsEmptyPursesFullInventoriesAndVanishedListings() throws Exception {
        start();
        Player alice = seller("Alice", Material.DIAMOND, 5, "10");
        type(alice, "/market");
        server.click(alice, FIRST_OFFER);
        assertEquals("This is your own listing. Manage it from your listings.", last(alice));

        Player bob = buyer("Bob", 5);
        server.click(bob, CONFIRM);
        assertEquals("You cannot afford this. It costs $10.00.", last(bob));
        economy.depositPlayer(bob, 100);
        // Full stacks in all 36 main slots leave no room for the diamonds.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        server.click(bob, CONFIRM);
        assertEquals("You do not have enough room in your inventory.", last(bob));
        // Cancel returns to the market screen.
        server.click(bob, CANCEL);
        assertEquals("MARKET | All | 1/1", title(bob));

        server.click(bob, FIRST_OFFER);
        // The listing is removed while Bob's purchase screen is still open.
        type(server.getConsoleSender(), "/marketadmin remove " + firstId("listings"));
        server.click(bob, CONFIRM);
        assertEquals("That listing is no longer available.", last(bob));
        // The 5 plus 100 is untouched, since no purchase went through.
        assertEquals(105.0, economy.getBalance(bob));
    }

    @Test
    void theRemovalScreenRefusesAVanishedListing() throws Exception {
        start();
        Player alice = seller("Alice", Material.DIAMOND, 5, "10");
        type(alice, "/market mine");
        server.click(alice, FIRST_OFFER);
        // An admin removes the listing while Alice's removal screen is open.
        type(server.getConsoleSender(), "/marketadmin remove " + firstId("listings"));
        int handAmount = hand(alice).getAmount();
        server.click(alice, CONFIRM);
        assertEquals("That listing is no longer available.", last(alice));
        // Confirming gives nothing back, so the item is not handed out twice.
        assertEquals(handAmount, hand(alice).getAmount());
    }

    @Test
    void failedPaymentsUndoThePurchase() throws Exception {
        // Deposits to Alice are refused by FrozenSeller, and withdrawals from Carol fail here.
        economy = new FrozenSeller() {
            @Override
            public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                return "Carol".equals(player.getName()) ? new EconomyResponse(false, "Bank offline")
                    : super.withdrawPlayer(player, amount);
            }
        };
        start();
        seller("Alice", Material.DIAMOND, 5, "10");
        // Bob pays but the seller cannot be paid, so he is refunded. Carol's withdrawal fails at
        // once. Both end at 100 with an empty hand.
        for (String name : new String[] {"Bob", "Carol"}) {
            Player buyer = buyer(name, 100);
            server.click(buyer, CONFIRM);
            assertEquals(100.0, economy.getBalance(buyer));
            assertEquals(Material.AIR, hand(buyer).getType());
        }
        assertEquals("The seller could not be paid, so the purchase was cancelled and you were refunded.",
            last(server.player("Bob")));
        assertEquals("The payment failed: Bank offline", last(server.player("Carol")));
        // The listing stays on sale after both failures.
        assertEquals(1, ids("listings").size());
    }

    @Test
    void anEndedAuctionWhoseSellerCannotBePaidKeepsTheBidUntilItIsRefundedOnceThenGoesBackToTheOwner()
        throws Exception {
        FrozenSeller frozenBank = new FrozenSeller();
        // With Bob frozen too, neither the seller nor the bidder's refund can be paid.
        frozenBank.frozen.add("Bob");
        economy = frozenBank;
        Player alice = server.join("Alice");
        Player bob = server.join("Bob");
        YamlConfiguration auctions = new YamlConfiguration();
        endedAuction(auctions, alice, new ItemStack(Material.DIAMOND, 7), bob, 10.0);
        auctions.save(data("auctions.yml"));
        start();
        // 1200 ticks pass with the item still unreturned and Bob still recorded as bidder.
        server.tick(1200);
        assertEquals(Material.AIR, hand(alice).getType());
        assertEquals(bob.getUniqueId().toString(), YamlConfiguration.loadConfiguration(data("auctions.yml"))
            .getString("auctions." + firstId("auctions") + ".bidder"));
        frozenBank.frozen.remove("Bob");
        // Once Bob is unfrozen, his $10 comes back exactly once, so his balance is 10, not more.
        // Alice then gets her 7 diamonds.
        server.tick(2400);
        assertEquals(10.0, economy.getBalance(bob));
        assertEquals(Material.AIR, hand(bob).getType());
        assertEquals(Material.DIAMOND, hand(alice).getType());
        assertEquals(7, hand(alice).getAmount());
        assertEquals(Set.of(), ids("auctions"));
    }

    @Test
    void withoutAnEconomyNothingCanBeBoughtOrBid() throws Exception {
        // With no economy, start() registers none.
        economy = null;
        start();
        seller("Alice", Material.DIAMOND, 5, "10");
        Player alice = holding("Alice", Material.STONE, 1);
        // An auction can still be started without an economy.
        type(alice, "/market bid 5 1");
        Player bob = buyer("Bob", 0);
        server.click(bob, CONFIRM);
        assertEquals("The market economy is not available right now.", last(bob));
        type(bob, "/market");
        // Slot 50 of the market screen shows the balance, here N/A.
        assertEquals("Balance: N/A", ChatColor.stripColor(bob.getOpenInventory().getItem(50)
            .getItemMeta().getDisplayName()));
        type(bob, "/market raise " + firstId("auctions") + " 6");
        // Without an economy, a bid is refused as unaffordable.
        assertEquals("You cannot afford a bid of $6.00.", last(bob));
        assertEquals(1, ids("listings").size());
    }

    @Test
    void commandsCheckTheSenderPermissionsAndArguments() throws Exception {
        start();
        type(server.getConsoleSender(), "/market");
        type(server.getConsoleSender(), "/marketadmin");
        type(server.getConsoleSender(), "/marketadmin remove nonsense");
        type(server.getConsoleSender(), "/marketadmin remove " + UUID.randomUUID());
        // The console gets these replies in this order.
        assertEquals(List.of("Only players can use the market.",
            "Usage: /marketadmin reload | /marketadmin remove <id>", "That is not a valid offer id.",
            "No listing or auction has that id."), consoleMessages());
        Player bob = server.join("Bob");
        type(bob, "/market reload");
        assertEquals(NO_PERMISSION, last(bob));
        type(bob, "/marketadmin reload");
        assertEquals(NO_PERMISSION, last(bob));
        // An extra argument after mine gets the full usage line.
        type(bob, "/market mine all");
        assertEquals("Usage: /market [sell <price> <amount> | bid <start price> <hours> | raise <auction id> <bid>"
            + " | mine | search <query>]", last(bob));
    }

    @Test
    void inputSignsNeedRoomAndArePutBackWhenLeftOrOnQuit() throws Exception {
        start();
        Player bob = server.join("Bob");
        type(bob, "/market");
        server.click(bob, 47);
        // After 20 × 60 ticks, a minute at the usual 20 ticks a second, an unanswered sign is put
        // back.
        server.tick(20 * 60);
        assertEquals(Material.AIR, bob.getLocation().add(0, 2, 0).getBlock().getType());
        type(bob, "/market");
        server.click(bob, 47);
        // Quitting also removes the pending sign.
        server.quit("Bob");
        assertEquals(Material.AIR, bob.getLocation().add(0, 2, 0).getBlock().getType());

        bob = server.join("Bob");
        // Stone fills heights 2 to 4 above Bob and every neighbour of those blocks, so no spot is
        // free for the sign.
        for (int height = 2; height <= 4; height++) {
            Block above = bob.getLocation().add(0, height, 0).getBlock();
            for (BlockFace face : BlockFace.values()) {
                // UP uses distance 0, so the block itself is filled rather than the one above it.
                above.getRelative(face, face == BlockFace.UP ? 0 : 1).setType(Material.STONE, false);
            }
        }
        type(bob, "/market");
        server.click(bob, 47);
        assertEquals("There is no free space above you for the input sign.", last(bob));
    }
}
