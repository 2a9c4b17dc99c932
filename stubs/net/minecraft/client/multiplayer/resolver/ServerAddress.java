// Stand-in for Minecraft's net.minecraft.client.multiplayer.resolver.ServerAddress: host and port.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    /** "host" or "host:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            return new ServerAddress(text, 25565);
        }
        return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }
}
