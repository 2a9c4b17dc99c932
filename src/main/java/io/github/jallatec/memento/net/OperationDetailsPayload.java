/*
 * Carries one operation's detail view from server to client: identity, timing, dimension,
 * inclusive bounding box, status, per-state change counts and the server's verdict on each action.
 * The codec writes the fields in declaration order and reads them back in exactly that order, with
 * the action list prefixed by its count. The compact constructor rejects a null id or string and
 * freezes the action list. Small helpers derive the total of skipped changes and the box's size on
 * each axis.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The detail view's data: everything the panel shows about one operation plus every action
 * with whether it is allowed.
 */
public record OperationDetailsPayload(
        UUID operationId,
        String label,
        String operationType,
        int changes,
        long endedAt,
        String dimension,
        int minX, int minY, int minZ,
        int maxX, int maxY, int maxZ,
        String status,
        int present, int undone,
        int conflictsOther, int conflictsSelf, int conflictsElsewise,
        List<OperationDetailsPayload.Action> actions) implements CustomPacketPayload {

    /** One action as decided by the server, with the reason shown when it is not allowed. */
    public record Action(String name, boolean enabled, Component reason) {
        /**
         * reason must be present even for an allowed action, because the codec encodes it for
         * every action.
         */
        public Action {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * The id names this payload type on the wire and must match on client and server.
     */
    public static final CustomPacketPayload.Type<OperationDetailsPayload> TYPE =
            new CustomPacketPayload.Type<>(Memento.id("operation_details"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OperationDetailsPayload> CODEC =
            StreamCodec.of(OperationDetailsPayload::write, OperationDetailsPayload::read);

    public OperationDetailsPayload {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(operationType, "operationType");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(status, "status");
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or null element.
        actions = List.copyOf(actions);
    }

    /** Total of the three kinds of skipped changes. */
    public int conflicts() {
        // Example: 2 other-player, 1 later-self and 0 other conflicts give 3.
        return conflictsOther + conflictsSelf + conflictsElsewise;
    }

    public int sizeX() {
        // Bounds are inclusive: min 0 and max 0 give 1, min -2 and max 3 give 6.
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    private static void write(RegistryFriendlyByteBuf buf, OperationDetailsPayload payload) {
        buf.writeUUID(payload.operationId());
        buf.writeUtf(payload.label());
        buf.writeUtf(payload.operationType());
        // Counts and coordinates are VarInts; negative coordinates are valid but always take the
        // full five bytes.
        buf.writeVarInt(payload.changes());
        buf.writeVarLong(payload.endedAt());
        buf.writeUtf(payload.dimension());
        buf.writeVarInt(payload.minX());
        buf.writeVarInt(payload.minY());
        buf.writeVarInt(payload.minZ());
        buf.writeVarInt(payload.maxX());
        buf.writeVarInt(payload.maxY());
        buf.writeVarInt(payload.maxZ());
        buf.writeUtf(payload.status());
        buf.writeVarInt(payload.present());
        buf.writeVarInt(payload.undone());
        buf.writeVarInt(payload.conflictsOther());
        buf.writeVarInt(payload.conflictsSelf());
        buf.writeVarInt(payload.conflictsElsewise());
        // The count goes first so read knows how many actions follow.
        buf.writeVarInt(payload.actions().size());
        for (final Action action : payload.actions()) {
            buf.writeUtf(action.name());
            buf.writeBoolean(action.enabled());
            ComponentSerialization.STREAM_CODEC.encode(buf, action.reason());
        }
    }

    /**
     * Must read in exactly the order write uses; any mismatch shifts every later field.
     */
    private static OperationDetailsPayload read(RegistryFriendlyByteBuf buf) {
        final var id = buf.readUUID();
        final var label = buf.readUtf();
        final var type = buf.readUtf();
        final var changes = buf.readVarInt();
        final var endedAt = buf.readVarLong();
        final var dimension = buf.readUtf();
        final var minX = buf.readVarInt();
        final var minY = buf.readVarInt();
        final var minZ = buf.readVarInt();
        final var maxX = buf.readVarInt();
        final var maxY = buf.readVarInt();
        final var maxZ = buf.readVarInt();
        final var status = buf.readUtf();
        final var present = buf.readVarInt();
        final var undone = buf.readVarInt();
        final var conflictsOther = buf.readVarInt();
        final var conflictsSelf = buf.readVarInt();
        final var conflictsElsewise = buf.readVarInt();
        final int size = buf.readVarInt();
        // The count from the wire is used as the initial capacity.
        final List<Action> actions = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            actions.add(new Action(buf.readUtf(), buf.readBoolean(),
                    ComponentSerialization.STREAM_CODEC.decode(buf)));
        }
        // Going through the constructor re-applies its null checks and list copy to decoded data.
        return new OperationDetailsPayload(id, label, type, changes, endedAt, dimension,
                minX, minY, minZ, maxX, maxY, maxZ,
                status, present, undone,
                conflictsOther, conflictsSelf, conflictsElsewise,
                actions);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
