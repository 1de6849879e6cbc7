// Stand-in for Minecraft's Identifier: a namespaced id such as server_ah:auction_house.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Nothing is checked here, unlike Minecraft, which rejects invalid characters.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
