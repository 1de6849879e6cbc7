/*
 * Exercises the auction house end to end by feeding console lines to a Main built on a temporary
 * world folder, collecting every printed line into output. Each test starts with alice and bob
 * joined and drives menus with click lines on slot numbers. It checks results through player
 * inventories, the open menu's slots, printed messages and the AuctionData read from the server.
 * Some tests seed listings and mail directly through AuctionData with chosen counts and times.
 * Restarts build a new Main on the same folder.
 */
package de.brimero.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the mod through the console server, as a player would.
class AuctionHouseTest {
    /**
     * One day in milliseconds, 86,400,000, the same unit as System.currentTimeMillis() used for
     * listing times below.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * JUnit gives each test a fresh empty folder, so saved auction data never carries over between
     * tests.
     */
    @TempDir
    Path world;
    /**
     * Every printed console line, in order; said() searches all of it, so a message from any
     * earlier step of the test still matches.
     */
    private final List<String> output = new ArrayList<>();
    private Main main;

    @BeforeEach
    void start() throws Exception {
        main = new Main(world, output::add);
        run("join alice", "join bob");
    }

    /**
     * Lines run one after another, and each click acts on whatever menu the lines before it left
     * open.
     */
    private void run(String... lines) {
        for (String line : lines) {
            main.handle(line);
        }
    }

    /**
     * Looked up again on every call, so after main is replaced this reads the data the new server
     * loaded.
     */
    private AuctionData data() {
        return AuctionData.get(main.server());
    }

    private UUID id(String player) {
        return main.player(player).getUUID();
    }

    /**
     * The slot number indexes the open menu's slot list, not the player's inventory.
     */
    private ItemStack slotItem(String player, int slot) {
        return main.player(player).containerMenu.slots.get(slot).getItem();
    }

    private String slotName(String player, int slot) {
        return slotItem(player, slot).getHoverName().getString();
    }

    private String lore(String player, int slot) {
        ItemLore lore = slotItem(player, slot).get(DataComponents.LORE);
        return String.join(" | ", lore.lines().stream().map(Component::getString).toList());
    }

    /**
     * Sums inventory slots 0-35 only, so items sitting in a menu's input slots or on the cursor
     * are not counted.
     */
    private int count(String player, Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = main.player(player).getInventory().getItem(slot);
            count += stack.getItem() == item ? stack.getCount() : 0;
        }
        return count;
    }

    /**
     * Matches a whole printed line of the form [name] message.
     */
    private void said(String player, String message) {
        assertTrue(output.contains("[" + player + "] " + message), "not said: " + message);
    }

    /**
     * Writes a listing straight into AuctionData, 3 offered for 5 wanted, without going through
     * the menus; the tests expect the first one in a fresh world to be #1.
     */
    private AuctionData.Listing list(String seller, Item offered, Item wanted, long expiresAt) {
        return data().createListing(id(seller), seller, new ItemStack(offered, 3), new ItemStack(wanted, 5), System.currentTimeMillis(), expiresAt);
    }

    // alice's hotbar slots 0 and 1 go into SELL and WANT, then Create Offer
    private void createOffer() {
        run("alice /ah", "click alice 22", "click alice 81", "click alice 20", "click alice 82", "click alice 24", "click alice 49");
    }

    @Test
    void modLoadsFromFabricModJsonAndRegistersAh() {
        run("alice /ah");
        assertInstanceOf(AuctionMenu.class, main.player("alice").containerMenu);
    }

    @Test
    void ahOpensHomeForPlayersAndRefusesTheConsole() {
        run("alice /ah open");
        assertEquals(List.of("Browse", "Create", "My Listings", "Mailbox"),
                List.of(slotName("alice", 20), slotName("alice", 22), slotName("alice", 24), slotName("alice", 31)));
        // A line with no player name runs as the console, so the refusal is printed with the
        // [Server] prefix.
        run("/ah");
        assertTrue(output.contains("[Server] A player is required to run this command here"));
    }

    @Test
    void createOfferListsForSevenDaysAndReturnsTheWantTemplate() {
        run("give alice diamond 3", "give alice emerald 5");
        createOffer();
        AuctionData.Listing listing = data().listings().get(0);
        assertEquals("3 x Diamond for 5 x Emerald", listing.offered().getCount() + " x " + listing.offered().getHoverName().getString()
                + " for " + listing.requested().getCount() + " x " + listing.requested().getHoverName().getString());
        // Seven days is 604,800,000 ms.
        assertEquals(7 * DAY, listing.expiresAt() - listing.createdAt());
        // The diamonds went into the listing, while the 5 emeralds used as the WANT template came
        // back.
        assertEquals(0, count("alice", Items.DIAMOND));
        assertEquals(5, count("alice", Items.EMERALD));
        said("alice", "Offer #1 is listed for 7 days.");
    }

    @Test
    void createOfferRefusesAnEmptySlotAndATwentyFirstListing() {
        run("give alice diamond 3");
        // WANT is left empty here, so creation is refused.
        run("alice /ah", "click alice 22", "click alice 81", "click alice 20", "click alice 49");
        said("alice", "Place an item in SELL and the requested item in WANT.");
        // Twenty listings seeded directly bring alice to the limit before the next create attempt.
        for (int listing = 0; listing < 20; listing++) {
            list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() + DAY);
        }
        run("give alice emerald 5", "click alice 82", "click alice 24", "click alice 49");
        said("alice", "You already have 20 active listings.");
        assertEquals(20, data().listings().size());
    }

    @Test
    void browseShowsNewestFirstFortyFiveAPage() {
        for (int listing = 0; listing < 46; listing++) {
            // Counts run 1 to 46 and createdAt 0 to 45, so the stack of 46 is the newest; an
            // expiry two days less 30 seconds is expected to read as 1 day, so whole days round
            // down.
            data().createListing(id("alice"), "alice", new ItemStack(Items.DIAMOND, listing + 1), new ItemStack(Items.EMERALD, 5), listing, System.currentTimeMillis() + 2 * DAY - 30_000);
        }
        run("bob /ah", "click bob 20");
        assertEquals(46, slotItem("bob", 0).getCount());
        assertEquals("Seller: alice | Wants: 5 x Emerald | Expires in 1 days", lore("bob", 0));
        // At 45 listings a page, 46 fill two pages, and page 2 holds only the oldest, the stack of
        // 1.
        assertEquals("Page 1 / 2", slotName("bob", 49));
        run("click bob 50");
        assertEquals(1, slotItem("bob", 0).getCount());
        run("click bob 48", "click bob 52");
        assertEquals("Create Offer", slotName("bob", 49));
    }

    @Test
    void buyGivesTheItemMailsThePaymentAndReturnsTheSurplus() {
        list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() + DAY);
        // Paying 8 emeralds for a price of 5 should leave bob 3 emeralds and the 3 diamonds, with
        // 5 mailed to alice.
        run("give bob emerald 8", "bob /ah", "click bob 20", "click bob 0", "click bob 81", "click bob 33", "click bob 49");
        assertEquals(3, count("bob", Items.DIAMOND));
        assertEquals(3, count("bob", Items.EMERALD));
        AuctionData.Mail payment = data().mailFor(id("alice")).get(0);
        assertEquals("5 x Payment for offer #1", payment.stack().getCount() + " x " + payment.reason());
        assertTrue(data().listings().isEmpty());
    }

    @Test
    void buyRefusesOwnOfferTooLittleOrWrongPaymentAndNoRoom() {
        list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() + DAY);
        run("alice /ah", "click alice 20", "click alice 0", "click alice 49");
        said("alice", "You cannot buy your own offer.");
        run("give bob ender_pearl 1", "give bob emerald 4", "bob /ah", "click bob 20", "click bob 0", "click bob 81", "click bob 33");
        // The ender pearl is still on the cursor, so the payment slot did not take it.
        assertEquals(1, main.player("bob").containerMenu.getCarried().getCount());
        run("click bob 81", "click bob 82", "click bob 33", "click bob 49");
        said("bob", "Add 1 more Emerald to the payment slot.");
        // 2304 is 36 stacks of 64 iron ingots, enough to fill every free inventory slot so the 3
        // diamonds cannot fit.
        run("give bob emerald 1", "click bob 82", "click bob 33", "give bob iron_ingot 2304", "click bob 49");
        said("bob", "Make room in your inventory for 3 Diamond.");
        assertEquals(1, data().listings().size());
    }

    @Test
    void buyRefusesAnExpiredOfferAndMailsItToTheSeller() throws InterruptedException {
        // Expires one second from now; the 1.1 s sleep puts the buy click after it.
        list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() + 1000);
        run("give bob emerald 5", "bob /ah", "click bob 20", "click bob 0", "click bob 81", "click bob 33");
        Thread.sleep(1100);
        run("click bob 49");
        said("bob", "This offer is no longer available.");
        // Bob's 5 emeralds are back in his inventory after the refusal.
        assertEquals(5, count("bob", Items.EMERALD));
        assertEquals("Expired offer #1", data().mailFor(id("alice")).get(0).reason());
    }

    @Test
    void cancelMovesTheOwnListingToTheMailbox() {
        list("bob", Items.EMERALD, Items.DIAMOND, System.currentTimeMillis() + DAY);
        AuctionData.Listing listing = list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() + DAY);
        run("alice /ah", "click alice 24", "click alice 1");
        assertEquals("Page 1 / 1", slotName("alice", 49));
        run("click alice 0", "click alice 22");
        assertEquals(List.of(), data().listingsFor(id("alice")));
        AuctionData.Mail mail = data().mailFor(id("alice")).get(0);
        assertEquals("3 x Cancelled offer #" + listing.id(), mail.stack().getCount() + " x " + mail.reason());
    }

    @Test
    void mailboxCollectsOneOrAllAndPages() {
        for (int mail = 0; mail < 46; mail++) {
            data().addMail(id("alice"), new ItemStack(Items.ENDER_PEARL, 16), "Mail " + mail, mail);
        }
        // With 46 mails at 45 a page, page 2 holds one; its showing Mail 45 means the oldest mail
        // is listed first.
        run("alice /ah", "click alice 31", "click alice 50");
        assertEquals("Mail 45", lore("alice", 0));
        run("click alice 48");
        assertEquals("Mail 0", lore("alice", 0));
        // Collecting one full 16-pearl stack uses up one of the 36 inventory slots.
        run("click alice 2");
        said("alice", "Collected 16 Ender Pearl.");
        run("click alice 49");
        // The remaining 35 slots take one 16-pearl stack each, so 35 of the other 45 mails are
        // collected and 10 stay.
        said("alice", "Collected 35 mailbox stack(s).");
        assertEquals(10, data().mailFor(id("alice")).size());
    }

    @Test
    void mailboxReportsNoRoom() {
        data().addMail(id("alice"), new ItemStack(Items.DIAMOND, 3), "Payment for offer #1", 0);
        // The inventory is filled first, so neither a single collect nor collect-all has room for
        // the 3 diamonds.
        run("give alice iron_ingot 2304", "alice /ah claim", "click alice 0");
        said("alice", "Your inventory does not have enough space.");
        run("click alice 49");
        said("alice", "No mailbox items could be collected.");
        assertEquals(1, data().mailFor(id("alice")).size());
    }

    @Test
    void expiredListingsGoToTheMailboxEvery1200Ticks() {
        list("alice", Items.DIAMOND, Items.EMERALD, System.currentTimeMillis() - 1);
        // The listing is already expired before these 1200 ticks run.
        run("tick 1200");
        assertTrue(data().listings().isEmpty());
        assertEquals("Expired offer #1", data().mailFor(id("alice")).get(0).reason());
    }

    @Test
    void listingsAndMailSurviveARestart() throws Exception {
        UUID bob = id("bob");
        run("give alice diamond 3", "give alice emerald 5");
        createOffer();
        data().addMail(bob, new ItemStack(Items.EMERALD, 5), "Payment for offer #1", 7);
        // The next Main reads the same world folder, so the asserts below see only what was kept
        // on disk.
        main.stop();
        main = new Main(world, output::add);
        AuctionData.Listing listing = data().listings().get(0);
        assertEquals("alice 3 Diamond 5 Emerald", listing.sellerName() + " " + listing.offered().getCount() + " " + listing.offered().getHoverName().getString()
                + " " + listing.requested().getCount() + " " + listing.requested().getHoverName().getString());
        assertEquals(5, data().mailFor(bob).get(0).stack().getCount());
        // Listing #1 and bob's mail took ids 1 and 2, so expecting 3 means one id counter shared
        // by listings and mail and kept across the restart.
        assertEquals(3, data().addMail(bob, new ItemStack(Items.DIAMOND), "next id", 0).id());
    }

    @Test
    void savedDataWithoutOptionalFieldsLoadsAndABadUuidIsAnError() throws Exception {
        UUID alice = id("alice");
        Path file = world.resolve("data/server_ah/auction_house.json");
        Files.createDirectories(file.getParent());
        // Saved data holding only a mail entry, with none of the other top-level fields.
        Files.writeString(file, "{\"mail\": [{\"id\": 4, \"owner\": \"" + alice + "\", \"stack\": {\"id\": \"minecraft:diamond\", \"count\": 2},"
                + " \"reason\": \"Cancelled offer #3\", \"created_at\": 0}]}");
        main = new Main(world, output::add);
        assertEquals(List.of(), data().listings());
        assertEquals(2, data().mailFor(alice).get(0).stack().getCount());
        Files.writeString(file, Files.readString(file).replace(alice.toString(), "not-a-uuid"));
        main = new Main(world, output::add);
        // Building Main succeeds, and the bad UUID only surfaces as an IllegalStateException once
        // the data is first read.
        assertTrue(assertThrows(IllegalStateException.class, this::data).getMessage().contains("Invalid UUID: not-a-uuid"));
    }

    @Test
    void inputItemsComeBackOnCloseAndOnScreenChange() {
        // Closing the menu with the diamonds in SELL gives all 3 back.
        run("give alice diamond 3", "alice /ah", "click alice 22", "click alice 81", "click alice 20", "close alice");
        assertEquals(3, count("alice", Items.DIAMOND));
        // Switching to My Listings returns the diamonds, and slot 45 then leads back to the home
        // screen, where slot 20 is Browse.
        run("alice /ah", "click alice 22", "click alice 81", "click alice 24", "click alice 45");
        assertEquals(3, count("alice", Items.DIAMOND));
        assertEquals("Browse", slotName("alice", 20));
    }
}
