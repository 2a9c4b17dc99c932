package io.github.jallatec.memento.client.hud;

import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.net.RestoreResultPayload;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * The line the HUD shows for a restore outcome. Separate from drawing so the
 * wording and the fade are decided without Minecraft.
 *
 * A new notice replaces whatever was showing rather than queueing up behind it.
 */
public record HudNotice(Component message, Component detail, Tone tone, long from, long until) {
    /**
     * MementoHud maps each tone to a text colour: white, WARNING or DANGER.
     */
    public enum Tone {
        GOOD,
        /** Worth a glance but not alarming: a partial result. */
        MIXED,
        BAD
    }

    private static final String UNDONE = "↶";

    private static final String REDONE = "↷";

    private static final String WARNING = "⚠";

    private static final float FADE_IN_TICKS = 3f;
    private static final float FADE_OUT_TICKS = 8f;

    /**
     * detail may be null, meaning no second line; message and tone may not.
     */
    public HudNotice {
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(tone, "tone");
    }

    /** A second line for when one does not finish the thought. */
    public Optional<Component> secondLine() {
        return Optional.ofNullable(detail);
    }

    /**
     * until is exclusive: at tick == until the notice has already expired.
     */
    public boolean hasExpired(final long tick) {
        return tick >= until;
    }

    /** Opacity in {@code [0, 1]} at a tick: fades in, holds, fades out. */
    public float opacity(final float tick) {
        // With from 10 and until 110, tick 11.5 gives 0.5 and tick 106 gives 0.5, with full
        // opacity between. A lifetime under 11 ticks never reaches 1.
        final float sinceStart = tick - from;
        final float untilEnd = until - tick;
        if (sinceStart < 0 || untilEnd < 0) {
            return 0f;
        }
        final float in = Math.min(1f, sinceStart / FADE_IN_TICKS);
        final float out = Math.min(1f, untilEnd / FADE_OUT_TICKS);
        return Math.max(0f, Math.min(in, out));
    }

    /** The notice for a server reply. */
    public static HudNotice of(
            final RestoreResultPayload result, final long tick, final long lifetimeTicks) {
        final long until = tick + lifetimeTicks;
        // Any direction other than exactly "REDO", null included, gets the undo arrow.
        final String arrow = "REDO".equals(result.direction()) ? REDONE : UNDONE;

        // A note shows its detail as is, with a warning sign if it did not go through.
        if (result.isNote()) {
            // A note needs a non-blank detail. warn() returns null for a blank one, and the
            // constructor rejects a null message.
            return new HudNotice(
                    result.wentThrough() ? result.detail() : warn(result.detail()),
                    null,
                    result.wentThrough() ? Tone.GOOD : Tone.BAD,
                    tick,
                    until);
        }

        // The order of checks matters: notes first, then failures, so isPartial is only consulted
        // for applied results.
        if (!result.isApplied()) {
            // The count of blocks left untouched when there is one, otherwise the detail.
            final Component why = result.blocksSkipped() > 0
                    ? warn(MementoMessages.plural(
                            "memento.hud.left_untouched", result.blocksSkipped()))
                    : warn(result.detail());
            return new HudNotice(
                    Component.translatable("memento.hud.failed"), why, Tone.BAD, tick, until);
        }

        if (!result.isPartial()) {
            return new HudNotice(
                    Component.translatable(
                            "memento.hud.restored",
                            arrow, result.label(), MementoMessages.count("block", result.blocksRestored())),
                    null,
                    Tone.GOOD,
                    tick,
                    until);
        }

        // The count of blocks changed since when there is one, otherwise the detail.
        final Component why = result.blocksSkipped() > 0
                ? MementoMessages.plural("memento.hud.changed_since", result.blocksSkipped())
                : result.detail();
        return new HudNotice(
                Component.translatable(
                        "memento.hud.partial",
                        arrow, result.label(), result.blocksRestored(), result.blocksSkipped()),
                warn(why),
                Tone.MIXED,
                tick,
                until);
    }

    /**
     * Null or blank input gives null rather than a lone warning sign, so callers end up with no
     * second line.
     */
    private static Component warn(final Component line) {
        if (line == null || line.getString().isBlank()) {
            return null;
        }
        return Component.literal(WARNING + " ").append(line);
    }
}
