// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named way of drawing geometry.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
