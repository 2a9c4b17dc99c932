// Stand-in for Minecraft's net.minecraft.client.renderer.state.LevelRenderState: only what the mod reads.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
