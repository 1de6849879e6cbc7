// Stand-in for Minecraft's DataComponents: the custom name and lore components of an item stack.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /**
     * Stores names and lore as plain strings, losing text styling; Minecraft's codecs keep whole
     * text components.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
            Codec.STRING.comapFlatMap(text -> DataResult.success(Component.literal(text)), Component::getString));
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore",
            Codec.STRING.listOf().comapFlatMap(lines -> DataResult.success(new ItemLore(lines.stream().map(Component::literal).toList())),
                    lore -> lore.lines().stream().map(Component::getString).toList()));
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_NAME, LORE);

    private DataComponents() {
    }
}
