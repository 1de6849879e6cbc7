// Stand-in for Minecraft's MenuType: the chest screen shapes that the mod uses.
package net.minecraft.world.inventory;

public enum MenuType {
    GENERIC_9x6
}
