// Stand-in for Minecraft's ServerPlayer: opens and closes menus, receives messages, drops items.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int containerCounter;
    private Component containerTitle;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }

    public ServerLevel level() {
        return server.getLevel(ServerLevel.OVERWORLD);
    }

    public Component getContainerTitle() {
        return containerTitle;
    }

    // closes the menu that is open, then opens the provider's
    public void openMenu(SimpleMenuProvider provider) {
        closeContainer();
        // The id keeps rising here; Minecraft wraps it back to 1 after 100.
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        containerTitle = provider.getDisplayName();
    }

    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }

    public void sendSystemMessage(Component message) {
        server.print("[" + getName().getString() + "] " + message.getString());
    }

    @Override
    public void drop(ItemStack stack, boolean throwRandomly) {
        // Only prints; Minecraft spawns the stack as an item entity.
        server.print(getName().getString() + " dropped " + stack.getCount() + " x " + stack.getHoverName().getString());
    }
}
