// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a joined player's connection; payloads travel in-process.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketSender {
    private final ServerPlayer player;
    /** Every payload delivered to this player's client, in order. */
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    /** The client side of the connection; null on the dedicated server. */
    public Consumer<CustomPacketPayload> clientbound;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
    }

    /** A decoded payload reaches the client. */
    public void deliver(CustomPacketPayload payload) {
        sent.add(payload);
        if (clientbound != null) {
            clientbound.accept(payload);
        }
    }
}
