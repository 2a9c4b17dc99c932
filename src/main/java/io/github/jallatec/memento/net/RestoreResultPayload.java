package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The outcome of a restore operation, such as {@code "APPLIED"}, {@code "APPLIED_PARTIAL"} or {@code "NOTE"}, with
 * its detail text and block counts.
 *
 * @param outcome        the result state name
 * @param direction      the operation's direction text
 * @param label          the label the operation targeted
 * @param detail         the detail text
 * @param blocksRestored blocks restored
 * @param blocksSkipped  blocks skipped
 * @param mergeOffers    number of merge offers
 */
public record RestoreResultPayload(
        String outcome,
        String direction,
        String label,
        Component detail,
        int blocksRestored,
        int blocksSkipped,
        int mergeOffers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RestoreResultPayload> TYPE =
            new CustomPacketPayload.Type<>(Memento.id("restore_result"));

    /**
     * detail is encoded with ComponentSerialization's stream codec, which needs a
     * RegistryFriendlyByteBuf rather than a plain byte buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RestoreResultPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            buffer -> read(buffer));

    /**
     * Only the reference fields are checked; the three counts are primitives and may hold any int,
     * including negative ones.
     */
    public RestoreResultPayload {
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(detail, "detail");
    }

    /** The total blocks (restored + skipped). */
    public int blocksTotal() {
        // mergeOffers is not included: 12 restored and 3 skipped give 15. The int sum wraps past
        // Integer.MAX_VALUE.
        return blocksRestored + blocksSkipped;
    }

    public boolean isPartial() {
        return "APPLIED_PARTIAL".equals(outcome);
    }

    public boolean isApplied() {
        // Prefix match, so "APPLIED_PARTIAL" counts as applied as well as partial.
        return outcome.startsWith("APPLIED");
    }

    /**
     * Any outcome beginning with "NOTE" matches here, while wentThrough accepts only the exact
     * "NOTE".
     */
    public boolean isNote() {
        return outcome.startsWith("NOTE");
    }

    /**
     * True for the unqualified {@code "NOTE"} outcome only.
     */
    public boolean wentThrough() {
        return "NOTE".equals(outcome);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Read order must mirror write: three strings, the component, then three VarInts.
     */
    private static RestoreResultPayload read(final RegistryFriendlyByteBuf buffer) {
        return new RestoreResultPayload(
                buffer.readUtf(),
                buffer.readUtf(),
                buffer.readUtf(),
                ComponentSerialization.STREAM_CODEC.decode(buffer),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    private static void write(final RegistryFriendlyByteBuf buffer, final RestoreResultPayload payload) {
        buffer.writeUtf(payload.outcome());
        buffer.writeUtf(payload.direction());
        buffer.writeUtf(payload.label());
        ComponentSerialization.STREAM_CODEC.encode(buffer, payload.detail());
        buffer.writeVarInt(payload.blocksRestored());
        buffer.writeVarInt(payload.blocksSkipped());
        buffer.writeVarInt(payload.mergeOffers());
    }
}
