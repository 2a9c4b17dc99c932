// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: mirrors the integrated server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        this.mirrored = mirrored;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Reads server blocks directly, where Minecraft's client keeps a copy.
        return mirrored.getBlockState(pos);
    }
}
