// Stand-in for Minecraft's Items: the items that the mod names, and a few to trade, by id.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class Items {
    public static final Map<String, Item> BY_ID = new LinkedHashMap<>();
    public static final Item ANVIL = register("anvil", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BARREL = register("barrel", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ENDER_CHEST = register("ender_chest", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item HOPPER = register("hopper", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item ITEM_FRAME = register("item_frame", 64);

    private Items() {
    }

    private static Item register(String id, int maxStackSize) {
        // Names are built from the id, so ender_pearl gives Ender Pearl; the game reads item names
        // from its language files.
        String name = Arrays.stream(id.split("_")).map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(Collectors.joining(" "));
        Item item = new Item("minecraft:" + id, name, maxStackSize);
        BY_ID.put(item.id(), item);
        return item;
    }
}
