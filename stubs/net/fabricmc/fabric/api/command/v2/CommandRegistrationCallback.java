// Stand-in for Fabric API's CommandRegistrationCallback: fired when a server builds its command dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(callbacks -> (dispatcher, buildContext, selection) ->
            callbacks.forEach(callback -> callback.register(dispatcher, buildContext, selection)));

    // the build context and the command selection are not used by this mod and are passed as null
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object buildContext, Object selection);
}
