// Stand-in for Minecraft's ContainerInput: the kinds of click on a menu; the console sends PICKUP.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP
}
