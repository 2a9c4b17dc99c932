/*
 * Converts a preview snapshot to and from a network buffer so it can travel as a custom packet.
 * write emits a header (operation id, direction, dimension id, mode, label), then a count-prefixed
 * list of blocks, then six summary counters. read consumes the same fields in the same order and
 * rebuilds the records. The buffer carries no field names, so the two methods must change
 * together.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.preview.PreviewBlock;
import io.github.jallatec.memento.preview.PreviewKind;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.preview.PreviewSnapshot;
import io.github.jallatec.memento.preview.PreviewSummary;
import io.github.jallatec.memento.restore.ConflictState;
import io.github.jallatec.memento.restore.RestoreDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Carries a per-block preview diff: each block's recorded-&gt;preview states plus the {@link PreviewSummary} counts.
 */
public record PreviewSnapshotPayload(PreviewSnapshot snapshot) implements CustomPacketPayload {

    /**
     * Identifies this payload by the mod's "preview_snapshot" id; type() returns it so incoming
     * packets are matched to CODEC.
     */
    public static final CustomPacketPayload.Type<PreviewSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(Memento.id("preview_snapshot"));

    /**
     * Both directions delegate to the static write and read methods below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PreviewSnapshotPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            buffer -> read(buffer));

    /**
     * Rejecting a null snapshot here lets write dereference payload.snapshot() without a check.
     */
    public PreviewSnapshotPayload {
        Objects.requireNonNull(snapshot, "snapshot");
    }

    private static void write(final RegistryFriendlyByteBuf buffer, final PreviewSnapshotPayload payload) {
        final PreviewSnapshot snapshot = payload.snapshot();
        buffer.writeUUID(snapshot.operationId());
        // writeEnum sends the constant's ordinal, so reordering RestoreDirection, PreviewMode,
        // PreviewKind or ConflictState changes what the other side decodes.
        buffer.writeEnum(snapshot.direction());
        // Only the dimension's id string is sent; read wraps it in a new DimensionRef.
        buffer.writeUtf(snapshot.dimension().id());
        buffer.writeEnum(snapshot.mode());
        buffer.writeUtf(snapshot.label());
        // The count prefix tells read how many block records follow; for example, 3 is followed by
        // three groups of eight fields.
        buffer.writeVarInt(snapshot.blocks().size());
        for (final PreviewBlock block : snapshot.blocks()) {
            buffer.writeVarInt(block.position().x());
            buffer.writeVarInt(block.position().y());
            buffer.writeVarInt(block.position().z());
            // Block states travel as descriptor strings and are rebuilt with BlockStateSnapshot.of
            // on the other side.
            buffer.writeUtf(block.recorded().descriptor());
            buffer.writeUtf(block.preview().descriptor());
            buffer.writeEnum(block.kind());
            buffer.writeEnum(block.conflictState());
            buffer.writeUtf(block.reason());
        }
        // read passes these six counters to the PreviewSummary constructor by position, so that
        // constructor's parameter order must match this write order.
        final PreviewSummary summary = snapshot.summary();
        buffer.writeVarInt(summary.safe());
        buffer.writeVarInt(summary.conflicts());
        buffer.writeVarInt(summary.laterOwnChanges());
        buffer.writeVarInt(summary.shown());
        buffer.writeVarInt(summary.total());
        buffer.writeVarInt(summary.omitted());
    }

    private static PreviewSnapshotPayload read(final RegistryFriendlyByteBuf buffer) {
        final UUID operationId = buffer.readUUID();
        final RestoreDirection direction = buffer.readEnum(RestoreDirection.class);
        final DimensionRef dimension = new DimensionRef(buffer.readUtf());
        final PreviewMode mode = buffer.readEnum(PreviewMode.class);
        final String label = buffer.readUtf();
        final int blockCount = buffer.readVarInt();
        // Presized from the received count.
        final List<PreviewBlock> blocks = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            // Java evaluates arguments left to right, so x, y and z are read in the same order
            // they were written.
            final BlockPosition position = new BlockPosition(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
            final BlockStateSnapshot recorded = BlockStateSnapshot.of(buffer.readUtf());
            final BlockStateSnapshot previewState = BlockStateSnapshot.of(buffer.readUtf());
            final PreviewKind kind = buffer.readEnum(PreviewKind.class);
            final ConflictState conflictState = buffer.readEnum(ConflictState.class);
            final String reason = buffer.readUtf();
            blocks.add(new PreviewBlock(position, recorded, previewState, kind, conflictState, reason));
        }
        // Argument order here matches the six writes in write, again relying on left-to-right
        // evaluation.
        final PreviewSummary summary = new PreviewSummary(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
        return new PreviewSnapshotPayload(new PreviewSnapshot(operationId, direction, dimension, mode, label,
                blocks, summary));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
