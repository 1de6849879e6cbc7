// Stand-in for Minecraft's ItemStack: an item, a count and data components, with its JSON codec.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /**
     * Encodes any count and decodes any integer count; Minecraft's ItemStack.CODEC accepts only
     * counts from 1 to 99 and rejects empty stacks.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>(ItemStack::toJson, ItemStack::fromJson);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.maxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack split(int amount) {
        ItemStack part = copyWithCount(Math.min(amount, count));
        shrink(part.getCount());
        return part;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(isEmpty() ? "Air" : item.name());
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.item == second.item && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    private static JsonElement toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("id", stack.item.id());
        json.addProperty("count", stack.count);
        JsonObject components = new JsonObject();
        stack.components.forEach((type, value) -> components.add(type.name(), encode(type, value)));
        if (components.size() > 0) {
            json.add("components", components);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static <T> JsonElement encode(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    private static ItemStack fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        Item item = Items.BY_ID.get(json.get("id").getAsString());
        if (item == null) {
            throw new IllegalStateException("Unknown item: " + json.get("id"));
        }
        // A missing count fails here; Minecraft's codec treats it as 1.
        ItemStack stack = new ItemStack(item, json.get("count").getAsInt());
        JsonObject components = json.has("components") ? json.getAsJsonObject("components") : new JsonObject();
        // Component keys other than the known types are skipped silently here; Minecraft's codec
        // fails on an unknown component id.
        for (DataComponentType<?> type : DataComponents.ALL) {
            if (components.has(type.name())) {
                stack.components.put(type, type.codec().decode(components.get(type.name())).getOrThrow());
            }
        }
        return stack;
    }
}
