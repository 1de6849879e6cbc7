// Stand-in for Minecraft's Item: an item kind with its id, name and stack size.
package net.minecraft.world.item;

public record Item(String id, String name, int maxStackSize) {
}
