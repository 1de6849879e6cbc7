/*
 * Runs a server-side 9x6 chest menu for an item-for-item auction house, where one player moves
 * between screens (home, browse, own listings, create, buy, cancel, mailbox) inside a single open
 * container. Each screen is a Mode. A click on a top slot is routed through handleButton to a
 * per-mode handler, which either acts on AuctionData (create, buy, cancel, collect) or calls
 * navigate to switch mode. navigate returns any items in input slots, rebuilds which slots accept
 * input, and redraws through render. inputSlots, listingSlots and mailSlots are shared state that
 * rendering writes and click handling reads, so every redraw must rebuild them before the next
 * click.
 */
package de.brimero.auctionhouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Only the top 54 slots belong to the menu's own SimpleContainer, and most of them are
 * display-only icons. The slots in inputSlots are the exception, because they hold real player
 * items until a trade uses them or the menu returns them.
 */
public final class AuctionMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    private static final int TOP_SLOTS = ROWS * 9;
    private static final int PAGE_SIZE = 45;
    private static final int CREATE_PRODUCT_SLOT = 20;
    private static final int CREATE_PAYMENT_SLOT = 24;
    private static final int BUY_PAYMENT_SLOT = 33;
    /**
     * 7 days * 24 h * 60 min * 60 s * 1000 ms = 604,800,000 ms; the chat text in createListing
     * says "7 days" separately, so the two must stay in step.
     */
    private static final long LISTING_LIFETIME_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    private static final int MAX_LISTINGS_PER_PLAYER = 20;

    /**
     * Selects both how the top slots are drawn (render) and how a top-slot click is read
     * (handleButton); configureInputSlots also uses it to decide which slots are writable.
     */
    private enum Mode {
        HOME,
        BROWSE,
        OWN_LISTINGS,
        CREATE,
        BUY,
        CANCEL,
        MAILBOX
    }

    private final ServerPlayer owner;
    private final UUID ownerId;
    private final AuctionData data;
    private final SimpleContainer inventory;
    /**
     * Top-slot indices that the player may place items into and take items from in the current
     * mode; all other top slots are buttons or decoration.
     */
    private final Set<Integer> inputSlots = new HashSet<>();
    /**
     * Maps a top slot index to the listing id drawn there on the browse or own-listings page, so a
     * click can be turned back into a listing.
     */
    private final Map<Integer, Long> listingSlots = new HashMap<>();
    /**
     * Same idea as listingSlots for mailbox entries; both maps are cleared on every redraw so a
     * click can never hit an id from an earlier page.
     */
    private final Map<Integer, Long> mailSlots = new HashMap<>();

    private Mode mode;
    private int page;
    /**
     * -1 is passed whenever no listing is targeted; only BUY and CANCEL read it.
     */
    private long targetListingId;

    private AuctionMenu(int containerId, Inventory playerInventory, ServerPlayer owner, AuctionData data, Mode mode, int page, long targetListingId) {
        this(containerId, playerInventory, owner, data, mode, page, targetListingId, new SimpleContainer(TOP_SLOTS));
    }

    /**
     * The order matters: input slots are configured before render so clearDisplaySlots leaves them
     * alone. Top slots are added before the player inventory so that slot ids 0..53 are the
     * container and 54 onward are the player, which clicked relies on.
     */
    private AuctionMenu(int containerId, Inventory playerInventory, ServerPlayer owner, AuctionData data, Mode mode, int page, long targetListingId, SimpleContainer inventory) {
        super(MenuType.GENERIC_9x6, containerId);
        this.owner = owner;
        this.ownerId = owner.getUUID();
        this.data = data;
        this.mode = mode;
        this.page = Math.max(0, page);
        this.targetListingId = targetListingId;
        this.inventory = inventory;
        configureInputSlots();
        addTopSlots();
        addStandardInventorySlots(playerInventory, 8, 138);
        render();
    }

    public static void openHome(ServerPlayer player) {
        open(player, Mode.HOME, 0, -1L);
    }

    public static void openMailbox(ServerPlayer player) {
        open(player, Mode.MAILBOX, 0, -1L);
    }

    private static void open(ServerPlayer player, Mode mode, int page, long listingId) {
        // Listings are expired against the current time before the menu is built, so the first
        // screen shown does not list offers that are already past their end time.
        AuctionData data = AuctionData.get(player.level().getServer());
        data.expireListings(System.currentTimeMillis());
        player.openMenu(new SimpleMenuProvider((containerId, playerInventory, ignored) ->
                        new AuctionMenu(containerId, playerInventory, player, data, mode, page, listingId),
                Component.literal("Item Auction House")));
    }

    /**
     * CREATE gets two writable slots (product 20, payment template 24) and BUY gets one (payment
     * 33); every other mode has none.
     */
    private void configureInputSlots() {
        if (mode == Mode.CREATE) {
            inputSlots.add(CREATE_PRODUCT_SLOT);
            inputSlots.add(CREATE_PAYMENT_SLOT);
        } else if (mode == Mode.BUY) {
            inputSlots.add(BUY_PAYMENT_SLOT);
        }
    }

    private void addTopSlots() {
        for (int index = 0; index < TOP_SLOTS; index++) {
            final int slotIndex = index;
            // Lays the slots out on an 18-pixel grid, nine per row; for example, index 20 is
            // column 2, row 2, giving x = 44 and y = 54.
            final int x = 8 + (index % 9) * 18;
            final int y = 18 + (index / 9) * 18;
            addSlot(new Slot(inventory, index, x, y) {
                @Override
                public boolean mayPickup(Player player) {
                    // The check runs at call time, so a slot's behaviour follows the current
                    // inputSlots even after navigate changes the mode without rebuilding the
                    // slots.
                    return inputSlots.contains(slotIndex);
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return inputSlots.contains(slotIndex) && acceptsInput(slotIndex, stack);
                }

                @Override
                public int getMaxStackSize() {
                    ItemStack stack = getItem();
                    return stack.isEmpty() ? 64 : stack.getMaxStackSize();
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return stack.isEmpty() ? 64 : stack.getMaxStackSize();
                }
            });
        }
    }

    /**
     * In CREATE any non-empty stack is accepted in either slot. In BUY, the payment slot accepts
     * only stacks matching the listing's requested item, including its components; if the listing
     * is gone, nothing is accepted.
     */
    private boolean acceptsInput(int slot, ItemStack candidate) {
        if (candidate.isEmpty()) {
            return false;
        }
        if (mode == Mode.CREATE) {
            return slot == CREATE_PRODUCT_SLOT || slot == CREATE_PAYMENT_SLOT;
        }
        if (mode == Mode.BUY && slot == BUY_PAYMENT_SLOT) {
            return data.listing(targetListingId)
                    .map(listing -> ItemStack.isSameItemSameComponents(listing.requested(), candidate))
                    .orElse(false);
        }
        return false;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Any player other than the one who opened the menu is ignored entirely.
        if (!(player instanceof ServerPlayer serverPlayer) || !serverPlayer.getUUID().equals(ownerId)) {
            return;
        }

        // -999 is a click outside the window (dropping the carried stack)
        if (slotId == -999 && input == ContainerInput.PICKUP) {
            super.clicked(slotId, button, input, player);
            return;
        }
        // Other negative slot ids, and the -999 id with other click types, are dropped.
        if (slotId < 0) {
            return;
        }

        if (slotId < TOP_SLOTS) {
            // A plain left or right click on an input slot is a real item move, so it goes to the
            // vanilla handler. The display is then redrawn, which keeps the input slots and
            // repaints the panes around them.
            if (inputSlots.contains(slotId) && input == ContainerInput.PICKUP && (button == 0 || button == 1)) {
                super.clicked(slotId, button, input, player);
                refreshInputState();
                return;
            }
            // Only a left click counts as a button press. Right clicks, shift clicks, number-key
            // swaps and drags on display slots do nothing, so icons cannot be taken out.
            if (input == ContainerInput.PICKUP && button == 0) {
                handleButton(serverPlayer, slotId);
                // The check matters because a handler may have caused the menu to be closed or
                // replaced.
                if (serverPlayer.containerMenu == this) {
                    broadcastChanges();
                }
            }
            return;
        }

        // Player-inventory slots only allow plain pickup and place. Shift-click is disabled by
        // quickMoveStack returning EMPTY, so items reach the input slots only by carrying them.
        if (input == ContainerInput.PICKUP && (button == 0 || button == 1)) {
            super.clicked(slotId, button, input, player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.getUUID().equals(ownerId);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing the menu hands back whatever is still in the input slots, so an unfinished
        // create or buy never keeps the player's items.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.getUUID().equals(ownerId)) {
            returnInputItems(serverPlayer);
        }
    }

    /**
     * Each stack is copied and its slot emptied before it is given to the player. Inventory.add
     * shrinks the copy by the amount it stored, so whatever is left afterwards is dropped at the
     * player's feet.
     */
    private void returnInputItems(ServerPlayer player) {
        for (int slot : inputSlots) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack returning = stack.copy();
            inventory.setItem(slot, ItemStack.EMPTY);
            player.getInventory().add(returning);
            if (!returning.isEmpty()) {
                player.drop(returning, false);
            }
        }
    }

    /**
     * Input items must be returned before the loop wipes every top slot, or they would be deleted.
     * Input slots are then reconfigured for the new mode before render, so clearDisplaySlots knows
     * which slots to leave empty.
     */
    private void navigate(Mode nextMode, int nextPage, long nextListingId) {
        returnInputItems(owner);
        for (int slot = 0; slot < TOP_SLOTS; slot++) {
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        inputSlots.clear();
        mode = nextMode;
        page = Math.max(0, nextPage);
        targetListingId = nextListingId;
        configureInputSlots();
        render();
    }

    private void handleButton(ServerPlayer player, int slot) {
        switch (mode) {
            case HOME -> handleHomeButton(player, slot);
            case BROWSE -> handleBrowseButton(player, slot);
            case OWN_LISTINGS -> handleOwnListingsButton(player, slot);
            case CREATE -> handleCreateButton(player, slot);
            case BUY -> handleBuyButton(player, slot);
            case CANCEL -> handleCancelButton(player, slot);
            case MAILBOX -> handleMailboxButton(player, slot);
        }
    }

    /**
     * These slot numbers must match the icons drawn in renderHome.
     */
    private void handleHomeButton(ServerPlayer player, int slot) {
        if (slot == 20) {
            navigate(Mode.BROWSE, 0, -1L);
        } else if (slot == 22) {
            navigate(Mode.CREATE, 0, -1L);
        } else if (slot == 24) {
            navigate(Mode.OWN_LISTINGS, 0, -1L);
        } else if (slot == 31) {
            navigate(Mode.MAILBOX, 0, -1L);
        }
    }

    private void handleBrowseButton(ServerPlayer player, int slot) {
        // A listing icon takes priority over the fixed buttons; icons only occupy slots 0..44, so
        // they never overlap the bottom-row controls at 45..53.
        Long listingId = listingSlots.get(slot);
        if (listingId != null) {
            navigate(Mode.BUY, 0, listingId);
        } else if (slot == 45) {
            navigate(Mode.HOME, 0, -1L);
        } else if (slot == 48) {
            navigate(Mode.BROWSE, Math.max(0, page - 1), -1L);
        } else if (slot == 50) {
            // No upper bound is checked here; renderBrowse clamps a page past the end to the last
            // page.
            navigate(Mode.BROWSE, page + 1, -1L);
        } else if (slot == 52) {
            navigate(Mode.CREATE, 0, -1L);
        } else if (slot == 53) {
            navigate(Mode.BROWSE, page, -1L);
        }
    }

    private void handleOwnListingsButton(ServerPlayer player, int slot) {
        Long listingId = listingSlots.get(slot);
        if (listingId != null) {
            navigate(Mode.CANCEL, 0, listingId);
        } else if (slot == 45) {
            navigate(Mode.HOME, 0, -1L);
        } else if (slot == 48) {
            navigate(Mode.OWN_LISTINGS, Math.max(0, page - 1), -1L);
        } else if (slot == 50) {
            navigate(Mode.OWN_LISTINGS, page + 1, -1L);
        } else if (slot == 53) {
            navigate(Mode.OWN_LISTINGS, page, -1L);
        }
    }

    /**
     * Slot 49 is the anvil drawn by renderCreate.
     */
    private void handleCreateButton(ServerPlayer player, int slot) {
        if (slot == 45) {
            navigate(Mode.HOME, 0, -1L);
        } else if (slot == 49) {
            createListing(player);
        }
    }

    private void handleBuyButton(ServerPlayer player, int slot) {
        if (slot == 45) {
            navigate(Mode.BROWSE, 0, -1L);
        } else if (slot == 49) {
            completePurchase(player);
        }
    }

    /**
     * The cancel button shares slot 22 with the "Offer unavailable" barrier, so clicking that
     * barrier just goes through cancelListing's own availability check.
     */
    private void handleCancelButton(ServerPlayer player, int slot) {
        if (slot == 45) {
            navigate(Mode.OWN_LISTINGS, 0, -1L);
        } else if (slot == 22) {
            cancelListing(player);
        }
    }

    private void handleMailboxButton(ServerPlayer player, int slot) {
        Long mailId = mailSlots.get(slot);
        if (mailId != null) {
            collectOne(player, mailId);
        } else if (slot == 45) {
            navigate(Mode.HOME, 0, -1L);
        } else if (slot == 49) {
            collectAll(player);
        } else if (slot == 48) {
            navigate(Mode.MAILBOX, Math.max(0, page - 1), -1L);
        } else if (slot == 50) {
            navigate(Mode.MAILBOX, page + 1, -1L);
        } else if (slot == 53) {
            navigate(Mode.MAILBOX, page, -1L);
        }
    }

    /**
     * Checks the per-player cap, then needs both the SELL item (slot 20) and the WANT template
     * (slot 24) before anything is stored.
     */
    private void createListing(ServerPlayer player) {
        if (data.listingsFor(ownerId).size() >= MAX_LISTINGS_PER_PLAYER) {
            message(player, "You already have 20 active listings.");
            return;
        }

        ItemStack offered = inventory.getItem(CREATE_PRODUCT_SLOT);
        ItemStack requested = inventory.getItem(CREATE_PAYMENT_SLOT);
        if (offered.isEmpty() || requested.isEmpty()) {
            message(player, "Place an item in SELL and the requested item in WANT.");
            return;
        }

        long now = System.currentTimeMillis();
        AuctionData.Listing listing = data.createListing(ownerId, player.getName().getString(), offered, requested, now, now + LISTING_LIFETIME_MILLIS);
        // only the sold item is consumed; the requested item is a template and goes back to the player
        inventory.setItem(CREATE_PRODUCT_SLOT, ItemStack.EMPTY);
        message(player, "Offer #" + listing.id() + " is listed for 7 days.");
        // navigate returns the requested-item template from the payment slot to the player through
        // returnInputItems.
        navigate(Mode.HOME, 0, -1L);
    }

    /**
     * Checks run in this order: listing exists and has not expired, the buyer is not the seller,
     * enough matching payment is deposited, and the goods fit in the inventory. Only after all of
     * these is the listing removed, so a failed check leaves both the listing and the deposited
     * payment untouched.
     */
    private void completePurchase(ServerPlayer player) {
        Optional<AuctionData.Listing> optionalListing = data.listing(targetListingId);
        if (optionalListing.isEmpty() || optionalListing.get().expiresAt() <= System.currentTimeMillis()) {
            data.expireListings(System.currentTimeMillis());
            message(player, "This offer is no longer available.");
            navigate(Mode.BROWSE, 0, -1L);
            return;
        }

        AuctionData.Listing listing = optionalListing.get();
        if (listing.sellerId().equals(ownerId)) {
            message(player, "You cannot buy your own offer.");
            return;
        }

        ItemStack requested = listing.requested();
        ItemStack payment = inventory.getItem(BUY_PAYMENT_SLOT);
        // A stack that differs in item or components counts as zero. For example, with 10 diamonds
        // requested and 7 deposited, the message asks for 3 more.
        int deposited = payment.isEmpty() || !ItemStack.isSameItemSameComponents(payment, requested) ? 0 : payment.getCount();
        if (deposited < requested.getCount()) {
            message(player, "Add " + (requested.getCount() - deposited) + " more " + requested.getHoverName().getString() + " to the payment slot.");
            return;
        }

        ItemStack offered = listing.offered();
        if (!canFit(player, offered)) {
            message(player, "Make room in your inventory for " + offered.getCount() + " " + offered.getHoverName().getString() + ".");
            return;
        }

        // The empty case covers a listing that was removed after the lookup above; in that case
        // nothing is charged.
        Optional<AuctionData.Listing> removed = data.removeListing(targetListingId);
        if (removed.isEmpty()) {
            message(player, "This offer was just bought or removed.");
            navigate(Mode.BROWSE, 0, -1L);
            return;
        }

        // Only the requested amount is taken. If 15 were deposited for a price of 10, the
        // remaining 5 stay in the slot and are handed back by navigate.
        payment.shrink(requested.getCount());
        inventory.setItem(BUY_PAYMENT_SLOT, payment.isEmpty() ? ItemStack.EMPTY : payment);
        data.addMail(listing.sellerId(), requested, "Payment for offer #" + listing.id(), System.currentTimeMillis());

        ItemStack delivery = offered.copy();
        // Inventory.add shrinks the copy by what it stored, so any remainder is mailed to the
        // buyer instead of being lost.
        player.getInventory().add(delivery);
        if (!delivery.isEmpty()) {
            data.addMail(ownerId, delivery, "Extra delivery for offer #" + listing.id(), System.currentTimeMillis());
        }

        message(player, "Bought offer #" + listing.id() + ". Payment was sent to the seller's mailbox.");
        navigate(Mode.BROWSE, 0, -1L);
    }

    private void cancelListing(ServerPlayer player) {
        Optional<AuctionData.Listing> optionalListing = data.listing(targetListingId);
        // Re-checks ownership against the stored listing, not only the screen, before removing
        // anything.
        if (optionalListing.isEmpty() || !optionalListing.get().sellerId().equals(ownerId)) {
            message(player, "This listing is no longer available.");
            navigate(Mode.OWN_LISTINGS, 0, -1L);
            return;
        }

        AuctionData.Listing listing = optionalListing.get();
        Optional<AuctionData.Listing> removed = data.removeListing(targetListingId);
        // The item is mailed only if this call actually removed the listing.
        if (removed.isPresent()) {
            data.addMail(ownerId, listing.offered(), "Cancelled offer #" + listing.id(), System.currentTimeMillis());
            message(player, "Cancelled offer #" + listing.id() + ". The item is in your mailbox.");
        }
        navigate(Mode.OWN_LISTINGS, 0, -1L);
    }

    private void collectOne(ServerPlayer player, long mailId) {
        // The mail is looked up again by id in the owner's current mailbox, because the id stored
        // in mailSlots may refer to an entry that was already collected.
        Optional<AuctionData.Mail> optionalMail = data.mailFor(ownerId).stream()
                .filter(entry -> entry.id() == mailId)
                .findFirst();
        if (optionalMail.isEmpty()) {
            // A stale click just redraws the page so the vanished entry disappears.
            render();
            return;
        }

        AuctionData.Mail mail = optionalMail.get();
        ItemStack stack = mail.stack();
        if (!canFit(player, stack)) {
            message(player, "Your inventory does not have enough space.");
            return;
        }

        Optional<AuctionData.Mail> removed = data.removeMail(mailId, ownerId);
        if (removed.isEmpty()) {
            return;
        }

        // Whatever Inventory.add could not store is re-mailed with the original reason, which
        // creates a new mail entry.
        ItemStack delivery = stack.copy();
        player.getInventory().add(delivery);
        if (!delivery.isEmpty()) {
            data.addMail(ownerId, delivery, mail.reason(), System.currentTimeMillis());
        }
        message(player, "Collected " + stack.getCount() + " " + stack.getHoverName().getString() + ".");
        navigate(Mode.MAILBOX, 0, -1L);
    }

    private void collectAll(ServerPlayer player) {
        int collected = 0;
        // Iterates over a copy because removeMail and addMail change the mailbox during the loop.
        // A remainder re-mailed here is therefore not visited again in this pass.
        for (AuctionData.Mail entry : new ArrayList<>(data.mailFor(ownerId))) {
            ItemStack stack = entry.stack();
            if (!canFit(player, stack)) {
                // Entries that do not fit are skipped and left in the mailbox, so smaller entries
                // later in the list can still be collected.
                continue;
            }
            if (data.removeMail(entry.id(), ownerId).isEmpty()) {
                continue;
            }
            ItemStack delivery = stack.copy();
            player.getInventory().add(delivery);
            if (!delivery.isEmpty()) {
                data.addMail(ownerId, delivery, entry.reason(), System.currentTimeMillis());
            }
            collected++;
        }

        message(player, collected == 0 ? "No mailbox items could be collected." : "Collected " + collected + " mailbox stack(s).");
        navigate(Mode.MAILBOX, 0, -1L);
    }

    /**
     * Every redraw ends with broadcastChanges so the client sees the new icons straight away.
     */
    private void render() {
        switch (mode) {
            case HOME -> renderHome();
            case BROWSE -> renderBrowse();
            case OWN_LISTINGS -> renderOwnListings();
            case CREATE -> renderCreate();
            case BUY -> renderBuy();
            case CANCEL -> renderCancel();
            case MAILBOX -> renderMailbox();
        }
        broadcastChanges();
    }

    private void renderHome() {
        clearDisplaySlots();
        put(20, Items.HOPPER, "Browse");
        put(22, Items.CHEST, "Create");
        put(24, Items.BARREL, "My Listings");
        put(31, Items.ENDER_CHEST, "Mailbox");
    }

    private void renderBrowse() {
        clearDisplaySlots();
        listingSlots.clear();
        List<AuctionData.Listing> listings = sortedListings(data.listings());
        // Uses ceiling division with a minimum of one page. For example, 46 listings give (46 +
        // 44) / 45 = 2 pages; a requested page 5 clamps to page index 1, which starts at 45 and
        // draws one icon in slot 0.
        int pages = Math.max(1, (listings.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int safePage = Math.min(page, pages - 1);
        int start = safePage * PAGE_SIZE;

        for (int index = start; index < Math.min(start + PAGE_SIZE, listings.size()); index++) {
            AuctionData.Listing listing = listings.get(index);
            int slot = index - start;
            inventory.setItem(slot, listingIcon(listing));
            listingSlots.put(slot, listing.id());
        }

        put(45, Items.BARRIER, "Back");
        put(48, Items.ARROW, "Previous");
        put(49, Items.COMPASS, "Page " + (safePage + 1) + " / " + pages);
        put(50, Items.ARROW, "Next");
        put(52, Items.CHEST, "Create");
        put(53, Items.CLOCK, "Refresh");
    }

    private void renderOwnListings() {
        clearDisplaySlots();
        listingSlots.clear();
        List<AuctionData.Listing> listings = sortedListings(data.listingsFor(ownerId));
        int pages = Math.max(1, (listings.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int safePage = Math.min(page, pages - 1);
        int start = safePage * PAGE_SIZE;

        for (int index = start; index < Math.min(start + PAGE_SIZE, listings.size()); index++) {
            AuctionData.Listing listing = listings.get(index);
            int slot = index - start;
            inventory.setItem(slot, listingIcon(listing));
            listingSlots.put(slot, listing.id());
        }

        put(45, Items.BARRIER, "Back");
        put(48, Items.ARROW, "Previous");
        put(49, Items.COMPASS, "Page " + (safePage + 1) + " / " + pages);
        put(50, Items.ARROW, "Next");
        put(53, Items.CLOCK, "Refresh");
    }

    private void renderCreate() {
        clearDisplaySlots();
        put(11, Items.ITEM_FRAME, "SELL");
        put(15, Items.HOPPER, "WANT");
        put(22, Items.ARROW, "FOR");
        put(45, Items.BARRIER, "Back");
        put(49, Items.ANVIL, "Create Offer");
    }

    private void renderBuy() {
        clearDisplaySlots();
        Optional<AuctionData.Listing> optionalListing = data.listing(targetListingId);
        if (optionalListing.isEmpty()) {
            put(22, Items.BARRIER, "Offer unavailable");
            put(45, Items.BARRIER, "Back");
            return;
        }

        AuctionData.Listing listing = optionalListing.get();
        // Whole minutes left, floored at zero. For example, 3,600,000 ms left gives 60 minutes,
        // which formatTime shows as "1 hr".
        int remainingMinutes = (int) Math.max(0L, (listing.expiresAt() - System.currentTimeMillis()) / 60000L);
        // Offered goods are shown at 20 and the requested price at 24. The player pays into input
        // slot 33, which clearDisplaySlots leaves empty.
        putStack(20, listing.offered(), null,
                "Seller: " + listing.sellerName(),
                "Expires in " + formatTime(remainingMinutes));
        put(11, Items.ITEM_FRAME, "GET");
        put(15, Items.HOPPER, "PAY");
        put(22, Items.ARROW, "FOR");
        putStack(24, listing.requested(), null);
        put(45, Items.BARRIER, "Back");
        put(49, Items.ANVIL, "Buy");
    }

    private void renderCancel() {
        clearDisplaySlots();
        Optional<AuctionData.Listing> optionalListing = data.listing(targetListingId);
        if (optionalListing.isEmpty() || !optionalListing.get().sellerId().equals(ownerId)) {
            put(22, Items.BARRIER, "Offer unavailable");
        } else {
            AuctionData.Listing listing = optionalListing.get();
            putStack(20, listing.offered(), null,
                    "Wants: " + listing.requested().getCount() + " x " + itemName(listing.requested()));
            put(22, Items.BARRIER, "Cancel Offer");
        }
        put(45, Items.BARRIER, "Back");
    }

    private void renderMailbox() {
        clearDisplaySlots();
        mailSlots.clear();
        List<AuctionData.Mail> entries = data.mailFor(ownerId);
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int safePage = Math.min(page, pages - 1);
        int start = safePage * PAGE_SIZE;

        for (int index = start; index < Math.min(start + PAGE_SIZE, entries.size()); index++) {
            AuctionData.Mail entry = entries.get(index);
            int slot = index - start;
            inventory.setItem(slot, mailIcon(entry));
            mailSlots.put(slot, entry.id());
        }

        put(45, Items.BARRIER, "Back");
        put(48, Items.ARROW, "Previous");
        put(49, Items.CHEST, "Collect All");
        put(50, Items.ARROW, "Next");
        put(53, Items.CLOCK, "Refresh");
    }

    /**
     * Called after an item moves in or out of an input slot; only CREATE and BUY have input slots,
     * so only they need a repaint here.
     */
    private void refreshInputState() {
        if (mode == Mode.CREATE) {
            renderCreate();
        } else if (mode == Mode.BUY) {
            renderBuy();
        }
        broadcastChanges();
    }

    /**
     * Fills every non-input slot with an unnamed gray pane so the container has no empty clickable
     * gaps. It also clears both id maps so that old listing or mail ids cannot be clicked.
     */
    private void clearDisplaySlots() {
        for (int slot = 0; slot < TOP_SLOTS; slot++) {
            if (!inputSlots.contains(slot)) {
                ItemStack filler = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
                inventory.setItem(slot, filler);
            }
        }
        listingSlots.clear();
        mailSlots.clear();
    }

    /**
     * Builds a fresh icon of the given item with a custom name and only the given lore lines.
     */
    private void put(int slot, Item item, String name, String... lore) {
        List<Component> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(Component.literal(line));
        }

        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        stack.set(DataComponents.LORE, makeLore(lines));
        inventory.setItem(slot, stack);
    }

    /**
     * Starts from a copy of a real stack and appends lines to any lore the stack already has. An
     * empty stack is shown as a barrier so the slot is never blank.
     */
    private void putStack(int slot, ItemStack icon, String name, String... lore) {
        List<Component> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(Component.literal(line));
        }

        ItemStack display = icon.copy();
        if (display.isEmpty()) {
            display = new ItemStack(Items.BARRIER);
        }
        if (name != null) {
            display.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        ItemLore existingLore = display.get(DataComponents.LORE);
        ItemLore combined = existingLore == null ? ItemLore.EMPTY : existingLore;
        for (Component line : lines) {
            combined = combined.withLineAdded(line);
        }
        display.set(DataComponents.LORE, combined);
        inventory.setItem(slot, display);
    }

    /**
     * The shown count is clamped to between 1 and the item's max stack size, so a listing of 200
     * cobblestone appears as 64.
     */
    private ItemStack listingIcon(AuctionData.Listing listing) {
        ItemStack offered = listing.offered();
        offered.setCount(Math.max(1, Math.min(offered.getCount(), offered.getMaxStackSize())));
        return decorated(offered, null,
                "Seller: " + listing.sellerName(),
                "Wants: " + listing.requested().getCount() + " x " + itemName(listing.requested()),
                "Expires in " + formatTime((int) Math.max(0L, (listing.expiresAt() - System.currentTimeMillis()) / 60000L)));
    }

    private ItemStack mailIcon(AuctionData.Mail entry) {
        ItemStack stack = entry.stack();
        stack.setCount(Math.max(1, Math.min(stack.getCount(), stack.getMaxStackSize())));
        return decorated(stack, null, englishMailReason(entry.reason()));
    }

    // Maps German mail reasons to their English wording
    private static String englishMailReason(String reason) {
        return reason
                .replace("Bezahlung fuer Angebot #", "Payment for offer #")
                .replace("Nachlieferung fuer Angebot #", "Extra delivery for offer #")
                .replace("Zurueckgenommenes Angebot #", "Cancelled offer #")
                .replace("Abgelaufenes Angebot #", "Expired offer #");
    }

    /**
     * Copies the base stack, optionally renames it, and adds lines to its existing lore.
     */
    private static ItemStack decorated(ItemStack base, String name, String... loreLines) {
        ItemStack stack = base.copy();
        if (name != null) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }

        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) {
            lore = ItemLore.EMPTY;
        }
        for (String line : loreLines) {
            lore = lore.withLineAdded(Component.literal(line));
        }
        stack.set(DataComponents.LORE, lore);
        return stack;
    }

    private static ItemLore makeLore(List<Component> lines) {
        ItemLore lore = ItemLore.EMPTY;
        for (Component line : lines) {
            lore = lore.withLineAdded(line);
        }
        return lore;
    }

    /**
     * Sorts newest first by creation time into a new list, leaving the input list in its order.
     */
    private static List<AuctionData.Listing> sortedListings(List<AuctionData.Listing> listings) {
        return listings.stream()
                .sorted(Comparator.comparingLong(AuctionData.Listing::createdAt).reversed())
                .toList();
    }

    private static String itemName(ItemStack stack) {
        return stack.isEmpty() ? "(nicht ausgewaehlt)" : stack.getHoverName().getString();
    }

    /**
     * Rounds down at each step: 90 minutes gives "1 hr" and 3000 minutes (50 hours) gives "2
     * days".
     */
    private static String formatTime(int minutes) {
        if (minutes <= 0) {
            return "<1 min";
        }
        if (minutes < 60) {
            return minutes + " min";
        }
        int hours = minutes / 60;
        if (hours < 24) {
            return hours + " hr";
        }
        return (hours / 24) + " days";
    }

    // Checks the 36 main inventory slots for enough room for the whole stack
    private static boolean canFit(ServerPlayer player, ItemStack stack) {
        // Each empty slot counts as a full stack of room, and each matching partial stack counts
        // as its free space. For example, 100 items with a max stack of 64 need two empty slots:
        // 100 - 64 = 36, then 36 - 64 < 0, which returns true.
        int remaining = stack.getCount();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing.isEmpty()) {
                remaining -= stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                remaining -= Math.max(0, existing.getMaxStackSize() - existing.getCount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent as a system chat message because the menu has no text area of its own.
     */
    private static void message(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }
}
