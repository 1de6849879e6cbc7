/*
 * Keeps the auction house's persistent state in the overworld's saved data: open listings that
 * trade one item stack for another, and mail entries holding stacks for a player to collect. A
 * codec turns the two lists and the id counter to and from saved data, and get loads or creates
 * the single instance through the overworld's data storage. Each mutating method calls setDirty so
 * the change is written on the next save. Listings and mail draw ids from one shared counter, and
 * expireListings moves overdue listings' offered stacks into their sellers' mail.
 */
package de.brimero.auctionhouse;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AuctionData extends SavedData {
    /**
     * Stores UUIDs as their string form; a string that UUID.fromString rejects becomes a
     * DataResult error instead of an exception, so a bad seller or owner entry fails decoding
     * rather than throwing.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Invalid UUID: " + value);
        }
    }, UUID::toString);

    /**
     * One open offer in which the seller gives offered and wants requested in return; expiresAt is
     * compared against whatever clock value the caller passes to expireListings.
     */
    public record Listing(long id, UUID sellerId, String sellerName, ItemStack offered, ItemStack requested, long createdAt, long expiresAt) {
        private static final Codec<Listing> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("id").forGetter(Listing::id),
                UUID_CODEC.fieldOf("seller").forGetter(Listing::sellerId),
                Codec.STRING.fieldOf("seller_name").forGetter(Listing::sellerName),
                ItemStack.CODEC.fieldOf("offered").forGetter(Listing::offered),
                ItemStack.CODEC.fieldOf("requested").forGetter(Listing::requested),
                Codec.LONG.fieldOf("created_at").forGetter(Listing::createdAt),
                Codec.LONG.fieldOf("expires_at").forGetter(Listing::expiresAt)
        ).apply(instance, Listing::new));

        /**
         * Copies both stacks on construction and again in the accessors below, so neither the
         * creator nor any reader can change the stored stacks by mutating an ItemStack they hold.
         */
        public Listing {
            offered = offered.copy();
            requested = requested.copy();
        }

        @Override
        public ItemStack offered() {
            return offered.copy();
        }

        @Override
        public ItemStack requested() {
            return requested.copy();
        }
    }

    public record Mail(long id, UUID ownerId, ItemStack stack, String reason, long createdAt) {
        private static final Codec<Mail> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("id").forGetter(Mail::id),
                UUID_CODEC.fieldOf("owner").forGetter(Mail::ownerId),
                ItemStack.CODEC.fieldOf("stack").forGetter(Mail::stack),
                Codec.STRING.fieldOf("reason").forGetter(Mail::reason),
                Codec.LONG.fieldOf("created_at").forGetter(Mail::createdAt)
        ).apply(instance, Mail::new));

        /**
         * Same copying rule as Listing: the stack is copied in and copied out.
         */
        public Mail {
            stack = stack.copy();
        }

        @Override
        public ItemStack stack() {
            return stack.copy();
        }
    }

    /**
     * Each field is optional with a default, so saved data missing listings, mail or next_id loads
     * as empty lists and a counter of 1.
     */
    private static final Codec<AuctionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Listing.CODEC.listOf().optionalFieldOf("listings", List.of()).forGetter(data -> data.listings),
            Mail.CODEC.listOf().optionalFieldOf("mail", List.of()).forGetter(data -> data.mail),
            Codec.LONG.optionalFieldOf("next_id", 1L).forGetter(data -> data.nextId)
    ).apply(instance, AuctionData::new));

    private static final SavedDataType<AuctionData> TYPE = new SavedDataType<>(
            AuctionHouseMod.id("auction_house"),
            AuctionData::new,
            AuctionData.CODEC,
            null
    );

    private final List<Listing> listings = new ArrayList<>();
    private final List<Mail> mail = new ArrayList<>();
    /**
     * Next id for both listings and mail; for example, at 5, createListing takes 5 and a following
     * addMail takes 6, so ids handed out here are unique across both lists.
     */
    private long nextId = 1L;

    public AuctionData() {
    }

    private AuctionData(List<Listing> listings, List<Mail> mail, long nextId) {
        this.listings.addAll(listings);
        this.mail.addAll(mail);
        // Clamps a stored counter of 0 or less up to 1, so a saved next_id of -3 starts issuing
        // ids at 1.
        this.nextId = Math.max(1L, nextId);
    }

    /**
     * Returns the stored instance for TYPE, creating an empty one through the no-argument
     * constructor if none exists yet; throws if the server has no overworld level.
     */
    public static AuctionData get(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(ServerLevel.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is not available");
        }
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Listing> listings() {
        // Returns an unmodifiable snapshot so callers cannot edit the live list; listingsFor and
        // mailFor also return unmodifiable lists through Stream.toList.
        return List.copyOf(listings);
    }

    public List<Listing> listingsFor(UUID sellerId) {
        return listings.stream().filter(listing -> listing.sellerId().equals(sellerId)).toList();
    }

    public Optional<Listing> listing(long id) {
        return listings.stream().filter(listing -> listing.id() == id).findFirst();
    }

    public Listing createListing(UUID sellerId, String sellerName, ItemStack offered, ItemStack requested, long createdAt, long expiresAt) {
        Listing listing = new Listing(nextId++, sellerId, sellerName, offered, requested, createdAt, expiresAt);
        listings.add(listing);
        setDirty();
        return listing;
    }

    public Optional<Listing> removeListing(long id) {
        Optional<Listing> found = listing(id);
        if (found.isPresent()) {
            // Removes every listing with this id, though the returned Optional holds only the
            // first one found; setDirty runs only when something matched.
            listings.removeIf(listing -> listing.id() == id);
            setDirty();
        }
        return found;
    }

    public List<Mail> mailFor(UUID ownerId) {
        return mail.stream().filter(entry -> entry.ownerId().equals(ownerId)).toList();
    }

    public Mail addMail(UUID ownerId, ItemStack stack, String reason, long createdAt) {
        Mail entry = new Mail(nextId++, ownerId, stack, reason, createdAt);
        mail.add(entry);
        setDirty();
        return entry;
    }

    /**
     * Requires the owner to match as well as the id, so a mail id belonging to another player
     * returns empty and removes nothing.
     */
    public Optional<Mail> removeMail(long id, UUID ownerId) {
        Optional<Mail> found = mail.stream().filter(entry -> entry.id() == id && entry.ownerId().equals(ownerId)).findFirst();
        if (found.isPresent()) {
            mail.removeIf(entry -> entry.id() == id && entry.ownerId().equals(ownerId));
            setDirty();
        }
        return found;
    }

    /**
     * Expires listings whose expiresAt is at or before now, so expiresAt 1000 with now 1000
     * expires. Each one becomes mail for its seller, holding the offered stack, with a reason
     * naming the listing id and a timestamp of now.
     */
    public void expireListings(long now) {
        boolean changed = false;
        Iterator<Listing> iterator = listings.iterator();
        while (iterator.hasNext()) {
            Listing listing = iterator.next();
            if (listing.expiresAt() <= now) {
                addMail(listing.sellerId(), listing.offered(), "Expired offer #" + listing.id(), now);
                // Removal goes through the iterator because removing from listings directly inside
                // this loop would throw ConcurrentModificationException; addMail only touches the
                // mail list.
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }
}
