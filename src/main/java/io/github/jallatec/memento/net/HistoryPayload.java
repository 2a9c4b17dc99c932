/*
 * Carries a subject's history to the client as two lists: operation entries and checkpoint marks.
 * The compact constructor stores unmodifiable copies of both lists. write encodes the subject,
 * then each list as a VarInt count followed by its elements field by field, and read rebuilds them
 * in the same way. The stream has no field tags, so read must consume fields in exactly the order
 * write produces them.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * History entries and checkpoints of a subject.
 */
public record HistoryPayload(UUID subject, List<Entry> entries, List<Mark> marks) implements CustomPacketPayload {

    /**
     * @param endedAt       closing time
     * @param dimension     dimension of the operation
     */
    public record Entry(UUID operationId, long sequence, String label, String type, String status,
                        int changes, int conflicts, long endedAt, String dimension) {
        /**
         * Only references are checked for null; sequence, counts and endedAt are accepted as
         * given.
         */
        public Entry {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    /**
     * A checkpoint summary that keeps its availability as a raw string and its creation time as a
     * long.
     */
    public record Mark(UUID checkpointId, String label, boolean protectedFromDeletion, String availability, long createdAt) {
        public Mark {
            Objects.requireNonNull(checkpointId, "checkpointId");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(availability, "availability");
        }
    }

    public static final Type<HistoryPayload> TYPE = new Type<>(Memento.id("history"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryPayload> CODEC = StreamCodec.of(HistoryPayload::write, HistoryPayload::read);

    public HistoryPayload {
        Objects.requireNonNull(subject, "subject");
        // List.copyOf gives immutable lists and throws on a null list or a null element, so a
        // payload never holds null entries.
        entries = List.copyOf(entries);
        marks = List.copyOf(marks);
    }

    private static void write(RegistryFriendlyByteBuf buf, HistoryPayload value) {
        buf.writeUUID(value.subject());
        // The count prefix tells read how many entries to decode before the marks begin.
        buf.writeVarInt(value.entries().size());
        for (Entry entry : value.entries()) {
            buf.writeUUID(entry.operationId());
            // Sequence and time values are VarLongs, so small values take fewer bytes than a fixed
            // eight.
            buf.writeVarLong(entry.sequence());
            buf.writeUtf(entry.label());
            buf.writeUtf(entry.type());
            buf.writeUtf(entry.status());
            buf.writeVarInt(entry.changes());
            buf.writeVarInt(entry.conflicts());
            buf.writeVarLong(entry.endedAt());
            buf.writeUtf(entry.dimension());
        }
        buf.writeVarInt(value.marks().size());
        for (Mark mark : value.marks()) {
            buf.writeUUID(mark.checkpointId());
            buf.writeUtf(mark.label());
            buf.writeBoolean(mark.protectedFromDeletion());
            buf.writeUtf(mark.availability());
            buf.writeVarLong(mark.createdAt());
        }
    }

    private static HistoryPayload read(RegistryFriendlyByteBuf buf) {
        UUID subject = buf.readUUID();
        int entryCount = buf.readVarInt();
        List<Entry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            // Java evaluates arguments left to right, so these reads follow the Entry component
            // order, which matches the write order.
            entries.add(new Entry(buf.readUUID(), buf.readVarLong(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarLong(), buf.readUtf()));
        }
        int markCount = buf.readVarInt();
        List<Mark> marks = new ArrayList<>(markCount);
        for (int i = 0; i < markCount; i++) {
            // The same left-to-right order reads the Mark fields as write emitted them: UUID,
            // label, flag, availability, time.
            marks.add(new Mark(buf.readUUID(), buf.readUtf(), buf.readBoolean(), buf.readUtf(), buf.readVarLong()));
        }
        // Going through the constructor copies the lists again and repeats the null checks on
        // decoded data.
        return new HistoryPayload(subject, entries, marks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
