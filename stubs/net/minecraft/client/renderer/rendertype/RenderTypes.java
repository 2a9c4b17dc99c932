// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: only what the mod calls.
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    /**
     * Only a name here; Minecraft's render types carry drawing state.
     */
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box");

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }
}
