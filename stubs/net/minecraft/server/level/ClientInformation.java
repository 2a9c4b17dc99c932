// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: the client's settings, none of which the stand-in reads.
package net.minecraft.server.level;

public record ClientInformation() {
    public static ClientInformation createDefault() {
        return new ClientInformation();
    }
}
