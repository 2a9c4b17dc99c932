// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new);

    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new HashMap<>();
    private final Supplier<B> buffers;

    private PayloadTypeRegistry(Supplier<B> buffers) {
        this.buffers = buffers;
    }

    /** Client to server. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /** Server to client. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Returns nothing in this stub, while Fabric's register hands back the registered type paired
     * with its codec.
     */
    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id,
            StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
        }
    }

    public synchronized boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id());
    }

    /** Stand-in: what the other side reads; encoded with the type's codec and decoded back, every byte consumed. */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        StreamCodec<B, CustomPacketPayload> codec;
        synchronized (this) {
            codec = (StreamCodec<B, CustomPacketPayload>) codecs.get(payload.type().id());
        }
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for this direction");
        }
        B buffer = buffers.get();
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        if (buffer instanceof RegistryFriendlyByteBuf bytes && bytes.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + bytes.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
