// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: only what the mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
    }

    public enum Type { OTHER }
}
