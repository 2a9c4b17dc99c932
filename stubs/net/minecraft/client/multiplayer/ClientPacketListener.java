// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of the connection.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The player the integrated server keeps for this client. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(serverPlayer, payload);
    }
}
