/*
 * Encodes a client request that names an action, an optional target UUID, a preview mode, a flag
 * for reverting later own changes and a short text. The codec writes a presence flag before the
 * target, so a null target round-trips as null, and it caps the text at MAX_TEXT on both write and
 * read. The of factories fill in FULL mode and no later-change reversal, and they use empty text
 * unless a text is given.
 */
package io.github.jallatec.memento.net;

import io.github.jallatec.memento.Memento;
import io.github.jallatec.memento.preview.PreviewMode;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A request from the client to perform a {@link MementoAction}.
 *
 * @param target                  the operation or checkpoint to act on; {@code null} when absent
 * @param mode                    preview mode
 * @param text                    request text, at most {@link #MAX_TEXT} characters
 */
public record MementoActionPayload(MementoAction action, UUID target, PreviewMode mode,
                                   boolean revertLaterOwnChanges, String text) implements CustomPacketPayload {

    /** Longest accepted request text. */
    public static final int MAX_TEXT = 64;

    public static final Type<MementoActionPayload> TYPE = new Type<>(Memento.id("action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MementoActionPayload> CODEC = StreamCodec.of((buf, value) -> {
        // writeEnum sends the constant's ordinal, so reordering the MementoAction or PreviewMode
        // constants changes what existing encodings mean.
        buf.writeEnum(value.action());
        // When this flag is true it is followed by the UUID, and when it is false nothing follows;
        // the reader's ternary reads a UUID only when the flag is true.
        buf.writeBoolean(value.target() != null);
        if (value.target() != null) {
            buf.writeUUID(value.target());
        }
        buf.writeEnum(value.mode());
        buf.writeBoolean(value.revertLaterOwnChanges());
        // A text longer than MAX_TEXT makes writeUtf throw rather than truncate, and readUtf
        // enforces the same limit when decoding.
        buf.writeUtf(value.text(), MAX_TEXT);
    }, buf -> new MementoActionPayload(buf.readEnum(MementoAction.class),
            buf.readBoolean() ? buf.readUUID() : null,
            buf.readEnum(PreviewMode.class),
            buf.readBoolean(),
            buf.readUtf(MAX_TEXT)));

    /**
     * target may stay null, but action, mode and text must all be set.
     */
    public MementoActionPayload {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(text, "text");
    }

    public static MementoActionPayload of(MementoAction action) {
        return new MementoActionPayload(action, null, PreviewMode.FULL, false, "");
    }

    public static MementoActionPayload of(MementoAction action, UUID target) {
        return new MementoActionPayload(action, target, PreviewMode.FULL, false, "");
    }

    /**
     * Text length is not checked here; the MAX_TEXT limit applies only when the payload is encoded
     * or decoded.
     */
    public static MementoActionPayload of(MementoAction action, UUID target, String text) {
        return new MementoActionPayload(action, target, PreviewMode.FULL, false, text);
    }

    /** The acted-on identifier, absent when no target was given. */
    public Optional<UUID> targetId() {
        // Wraps the nullable target so callers can test for absence without a null check.
        return Optional.ofNullable(target);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
