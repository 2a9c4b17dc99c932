package io.github.jallatec.memento.client.sound;

import io.github.jallatec.memento.net.RestoreResultPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The outcome cues. All of them are vanilla sounds.
 */
public final class MementoSounds {
    private static final float VOLUME = 0.25F;
    private static final float UNDO_PITCH = 0.9F;
    private static final float REDO_PITCH = 1.1F;
    private static final float MEMORY_PITCH = 1.2F;
    private static final int CONFLICT_DELAY_TICKS = 3;

    // The cue of the last sound requested, so it can be queried afterwards.
    private static Cue last;

    private MementoSounds() {}

    /** A sound and the pitch it was played at. */
    public record Cue(String sound, float pitch) {}

    /** The last cue played, if any. */
    public static Optional<Cue> lastCue() {
        return Optional.ofNullable(last);
    }

    /** Forget the last cue. */
    public static void forget() {
        last = null;
    }

    /**
     * Play the distinct cue for the given result: undo, redo, memory chime, or conflict.
     */
    public static void forOutcome(final RestoreResultPayload result) {
        // Notes are handled before the applied check, so a note never gets the undo or redo cue.
        if (result.isNote()) {
            // Notes get the chime when they went through, the conflict cue otherwise.
            if (result.wentThrough()) {
                memory();
            } else {
                conflict();
            }
            return;
        }
        if (!result.isApplied()) {
            conflict();
            return;
        }
        // Any other direction, including null, plays the undo cue.
        if ("REDO".equals(result.direction())) {
            redo();
        } else {
            undo();
        }
        // A partial result follows its success cue with a delayed conflict cue.
        if (result.isPartial()) {
            // Same sound as the conflict cue, but delayed 3 ticks.
            play(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, CONFLICT_DELAY_TICKS);
        }
    }

    public static void undo() {
        play(SoundEvents.BOOK_PAGE_TURN, UNDO_PITCH, 0);
    }

    public static void redo() {
        play(SoundEvents.BOOK_PAGE_TURN, REDO_PITCH, 0);
    }

    /** The chime, for a note that went through. */
    public static void memory() {
        play(SoundEvents.AMETHYST_BLOCK_CHIME, MEMORY_PITCH, 0);
    }

    public static void conflict() {
        play(SoundEvents.BUNDLE_INSERT_FAIL, 1.0F, 0);
    }

    private static void play(final SoundEvent sound, final float pitch, final int delayTicks) {
        // Recorded before the sound manager check and at request time. A partial result therefore
        // leaves the delayed conflict cue as the last one, not its success cue.
        last = new Cue(sound.location().toString(), pitch);
        final Minecraft client = Minecraft.getInstance();
        if (client.getSoundManager() == null) {
            return;
        }
        final SoundInstance instance = SimpleSoundInstance.forUI(sound, pitch, VOLUME);
        if (delayTicks > 0) {
            // Delayed so it is heard after a cue played in the same tick.
            client.getSoundManager().playDelayed(instance, delayTicks);
        } else {
            client.getSoundManager().play(instance);
        }
    }
}
