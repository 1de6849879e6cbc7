// Stand-in for Minecraft's dedicated server start: a console server that loads the mods as Fabric Loader
// does and plays their players' clients from typed lines (see the README for the lines).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class Main {
    private static boolean modsLoaded;

    private final MinecraftServer server;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();

    public Main(Path worldFolder, Consumer<String> console) throws IOException, ReflectiveOperationException {
        loadMods();
        this.server = new MinecraftServer(worldFolder, console);
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(Path.of(args.length > 0 ? args[0] : "world"), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = input.readLine();
        while (line != null && main.handle(line)) {
            line = input.readLine();
        }
        main.stop();
    }

    // calls each "main" entrypoint of each fabric.mod.json on the class path, once per process as the loader does
    private static synchronized void loadMods() throws IOException, ReflectiveOperationException {
        if (modsLoaded) {
            return;
        }
        modsLoaded = true;
        // Only main entrypoints run; on a dedicated server Fabric Loader also runs the server
        // entrypoints afterwards.
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream stream = url.openStream()) {
                JsonElement entrypoints = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("entrypoints");
                // This loop expects both an entrypoints object and its main list, and each entry
                // to be a plain class name with a no-argument constructor; Fabric Loader lets a
                // mod leave either out and also accepts Class::member references and objects
                // naming a language adapter.
                for (JsonElement entrypoint : entrypoints.getAsJsonObject().getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    // runs one console line; false when the server should stop
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    players.putIfAbsent(words[1], new ServerPlayer(server, words[1]));
                    server.print(words[1] + " joined the game");
                }
                case "give" -> {
                    Item item = Items.BY_ID.get(words[2].contains(":") ? words[2] : "minecraft:" + words[2]);
                    if (item == null) {
                        throw new IllegalArgumentException("Unknown item " + words[2]);
                    }
                    ItemStack stack = new ItemStack(item, words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    player(words[1]).getInventory().add(stack);
                    if (!stack.isEmpty()) {
                        server.print("No room for " + describe(stack));
                    }
                    show(player(words[1]));
                }
                case "click" -> {
                    ServerPlayer player = player(words[1]);
                    if (player.containerMenu == null) {
                        throw new IllegalArgumentException(words[1] + " has no menu open");
                    }
                    player.containerMenu.clicked(Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0, ContainerInput.PICKUP, player);
                    show(player);
                }
                case "close" -> {
                    player(words[1]).closeContainer();
                    show(player(words[1]));
                }
                case "inv" -> showInventory(player(words[1]));
                case "tick" -> {
                    for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
                        server.tick();
                    }
                }
                default -> {
                    // Only slash-prefixed lines reach the command dispatcher here; Minecraft's
                    // server console runs a line as a command with or without the leading slash.
                    if (words[0].startsWith("/")) {
                        server.runCommand(null, line.trim().substring(1));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        server.runCommand(player(words[0]), line.trim().substring(words[0].length()).trim().substring(1));
                        show(player(words[0]));
                    } else {
                        throw new IllegalArgumentException("Unknown line: " + line);
                    }
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
            server.print("Error: " + exception.getMessage());
        }
        return true;
    }

    public void stop() {
        players.values().forEach(ServerPlayer::closeContainer);
        server.save();
        server.print("Saved the world");
    }

    // what the player sees: the menu's title, each chest slot with a non-blank name, and the carried stack
    private void show(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        String name = player.getName().getString();
        if (menu == null) {
            server.print("== " + name + ": no menu open ==");
            return;
        }
        server.print("== " + name + ": " + player.getContainerTitle().getString() + " ==");
        for (int slot = 0; slot < menu.slots.size() - 36; slot++) {
            ItemStack stack = menu.slots.get(slot).getItem();
            if (!stack.isEmpty() && !stack.getHoverName().getString().isBlank()) {
                server.print(slot + ": " + describe(stack));
            }
        }
        showCarried(player);
    }

    private void showInventory(ServerPlayer player) {
        server.print("== " + player.getName().getString() + "'s inventory ==");
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                server.print("inv " + slot + " (menu " + (slot < 9 ? 81 + slot : 45 + slot) + "): " + describe(stack));
            }
        }
        showCarried(player);
    }

    private void showCarried(ServerPlayer player) {
        if (player.containerMenu != null && !player.containerMenu.getCarried().isEmpty()) {
            server.print("carried: " + describe(player.containerMenu.getCarried()));
        }
    }

    private static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getCount() + " x " + stack.getHoverName().getString());
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            lore.lines().forEach(line -> text.append(" | ").append(line.getString()));
        }
        return text.toString();
    }
}
