// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: records what was played, and when.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Every sound played so far, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new LinkedHashMap<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delayTicks) {
        delayed.put(sound, delayTicks);
    }

    /** One client tick: plays the delayed sounds that are due. */
    public void tick() {
        delayed.replaceAll((sound, ticks) -> ticks - 1);
        delayed.entrySet().removeIf(entry -> {
            if (entry.getValue() > 0) {
                return false;
            }
            play(entry.getKey());
            return true;
        });
    }
}
