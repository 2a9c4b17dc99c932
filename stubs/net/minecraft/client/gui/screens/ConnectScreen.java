// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: the stand-in client cannot join another process.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    private ConnectScreen() {
    }

    /** Says it cannot connect and leaves the client where it was. */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, Object transferState) {
        System.out.println("[connect] the stand-in client cannot connect to " + address.host() + ":" + address.port()
                + " (" + data.name + "); it plays only its own integrated server");
    }
}
