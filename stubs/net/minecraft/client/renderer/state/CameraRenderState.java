// Stand-in for Minecraft's net.minecraft.client.renderer.state.CameraRenderState: only what the mod reads.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos;
}
