// Stand-in for Minecraft's net.minecraft.world.InteractionResult: how a use went.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
