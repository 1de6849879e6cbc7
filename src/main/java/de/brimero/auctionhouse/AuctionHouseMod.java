/*
 * Fabric entry point that registers the /ah command tree and a server tick hook. The command and
 * its open and claim subcommands pass the calling player to AuctionMenu. The tick hook
 * periodically expires overdue listings in AuctionData, using the wall clock in milliseconds.
 */
package de.brimero.auctionhouse;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AuctionHouseMod implements ModInitializer {
    public static final String MOD_ID = "server_ah";

    /**
     * Ticks since the last expiry pass; because it is static, there is one counter for the whole
     * process rather than one per server.
     */
    private static int ticksSinceCleanup;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> registerCommands(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register(AuctionHouseMod::onServerTick);
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Plain /ah and /ah open both call openHome, and /ah claim calls openMailbox.
        // getPlayerOrException throws a command error for non-player sources such as the console,
        // and each branch returns 1 as its success count.
        dispatcher.register(Commands.literal("ah")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    AuctionMenu.openHome(player);
                    return 1;
                })
                .then(Commands.literal("open").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    AuctionMenu.openHome(player);
                    return 1;
                }))
                .then(Commands.literal("claim").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    AuctionMenu.openMailbox(player);
                    return 1;
                }))
        );
    }

    private static void onServerTick(MinecraftServer server) {
        ticksSinceCleanup++;
        // 20 * 60 = 1200 ticks, about one minute at the normal 20 ticks per second; on the 1200th
        // tick the counter resets and expiry runs.
        if (ticksSinceCleanup < 20 * 60) {
            return;
        }

        ticksSinceCleanup = 0;
        // Passes epoch milliseconds, so listing expiresAt values must be stored in that unit to
        // expire when intended.
        AuctionData.get(server).expireListings(System.currentTimeMillis());
    }
}
