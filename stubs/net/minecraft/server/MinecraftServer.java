// Stand-in for Minecraft's dedicated server: the overworld, the command dispatcher, ticks and saving.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> console;

    // fires command registration, as a server does when it builds its commands
    public MinecraftServer(Path worldFolder, Consumer<String> console) {
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldFolder.resolve("data")));
        this.console = console;
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    public ServerLevel getLevel(Identifier dimension) {
        return ServerLevel.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public void print(String line) {
        console.accept(line);
    }

    // runs a command typed without its slash; player is null for the console; errors go to whoever typed it
    public void runCommand(ServerPlayer player, String command) {
        try {
            dispatcher.execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException exception) {
            if (player != null) {
                player.sendSystemMessage(Component.literal(exception.getMessage()));
            } else {
                print("[Server] " + exception.getMessage());
            }
        }
    }

    public void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void save() {
        overworld.getDataStorage().save();
    }
}
