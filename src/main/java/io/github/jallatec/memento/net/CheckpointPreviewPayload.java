/*
 * Sends a summary of a checkpoint preview from server to client: an identifier, a label, an
 * availability string and three counts. CODEC writes the fields in declaration order and the
 * reader lambda consumes them in that same order, so the two must change together. The compact
 * constructor rejects null identifiers and strings, and decoded packets also pass through it.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server-authored summary of a checkpoint preview.
 */
public record CheckpointPreviewPayload(
        UUID checkpointId,
        String label,
        String availability,
        int operations,
        int blocks,
        int conflicts
) implements CustomPacketPayload {

    /**
     * Payload type under the mod's checkpoint_preview id; type() returns this instance.
     */
    public static final Type<CheckpointPreviewPayload> TYPE = new Type<>(Memento.id("checkpoint_preview"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CheckpointPreviewPayload> CODEC = StreamCodec.of((buf, value) -> {
        buf.writeUUID(value.checkpointId());
        buf.writeUtf(value.label());
        buf.writeUtf(value.availability());
        // The counts are VarInts, so small values take few bytes, while a negative value still
        // round-trips at five bytes.
        buf.writeVarInt(value.operations());
        buf.writeVarInt(value.blocks());
        buf.writeVarInt(value.conflicts());
    }, buf -> new CheckpointPreviewPayload(buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    public CheckpointPreviewPayload {
        Objects.requireNonNull(checkpointId, "checkpointId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(availability, "availability");
    }

    /**
     * Whether the checkpoint is fully available.
     */
    public boolean isWhole() {
        // Compares against the exact literal, so any other availability value, including one in a
        // different case, gives false.
        return "AVAILABLE".equals(availability);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
