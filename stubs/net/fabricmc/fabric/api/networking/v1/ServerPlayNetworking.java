// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: payloads to and from players, in-process.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False if the type already has a receiver; the type must be registered serverbound first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for unregistered payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes with the clientbound codec, decodes it back and delivers it to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.deliver(PayloadTypeRegistry.clientboundPlay().roundTrip(payload));
    }

    /** Stand-in: a payload from the player's client arrives; decoded as the server would read it, then handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(decoded.type().id());
        if (handler != null) {
            handler.receive(decoded, new Received(player));
        }
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private record Received(ServerPlayer player) implements Context {
        @Override
        public MinecraftServer server() {
            return player.getServer();
        }
    }
}
