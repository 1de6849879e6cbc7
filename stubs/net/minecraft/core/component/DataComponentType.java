// Stand-in for Minecraft's DataComponentType: a named, encodable part of an item stack.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(String name, Codec<T> codec) {
}
