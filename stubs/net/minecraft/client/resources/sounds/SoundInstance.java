// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: what a played sound is.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getLocation();

    float getVolume();

    float getPitch();
}
