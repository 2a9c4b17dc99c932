// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final float volume;
    private final float pitch;

    private SimpleSoundInstance(Identifier location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A sound of the interface, heard the same wherever the player stands. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), volume, pitch);
    }

    @Override
    public Identifier getLocation() {
        return location;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
