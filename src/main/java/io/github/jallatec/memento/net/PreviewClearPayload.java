/*
 * Tells the client to drop any preview it is showing. The codec writes nothing and decoding just
 * creates a new instance, so only the packet's type id travels.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: clear the player's preview. Carries no data. */
public record PreviewClearPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PreviewClearPayload> TYPE =
            new CustomPacketPayload.Type<>(Memento.id("preview_clear"));

    /**
     * Both directions are empty because the payload has no fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewClearPayload> CODEC =
            StreamCodec.of((buf, payload) -> {
            }, buf -> new PreviewClearPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
