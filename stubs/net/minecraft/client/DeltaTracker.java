// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what the mod calls.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** How far the frame is between the last tick and the next, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
