// Stand-in for one frame of Minecraft's renderer: the level callbacks, the HUD and the open screen, recorded.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.world.phys.Vec3;

public final class ClientFrame implements LevelRenderContext, SubmitNodeCollector {
    /** Height of the player's eyes above its feet, where the camera sits. */
    private static final double EYE_HEIGHT = 1.62;

    /** One piece of geometry a level callback submitted, by its render type. */
    public record Submit(String renderType) {
    }

    public final List<Submit> submits = new ArrayList<>();
    public final GuiGraphicsExtractor hud = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    public final GuiGraphicsExtractor screen = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    private final LevelRenderState levelState = new LevelRenderState();
    private final PoseStack poseStack = new PoseStack();

    private ClientFrame() {
    }

    /** Draws one frame right after a tick (so the partial tick is 0): the level, then the HUD, then the screen. */
    static ClientFrame draw(Minecraft client, int mouseX, int mouseY) {
        ClientFrame frame = new ClientFrame();
        if (client.player != null) {
            Vec3 feet = client.player.position();
            frame.levelState.cameraRenderState.pos = new Vec3(feet.x, feet.y + EYE_HEIGHT, feet.z);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(frame);
        }
        DeltaTracker deltas = runsNormally -> 0f;
        for (HudElement element : HudElementRegistry.elements()) {
            element.extractRenderState(frame.hud, deltas);
        }
        if (client.gui.screen() != null) {
            client.gui.screen().extractRenderState(frame.screen, mouseX, mouseY, 0f);
        }
        return frame;
    }

    @Override
    public LevelRenderState levelState() {
        return levelState;
    }

    @Override
    public PoseStack poseStack() {
        return poseStack;
    }

    @Override
    public SubmitNodeCollector submitNodeCollector() {
        return this;
    }

    /** Runs the renderer against a consumer that keeps nothing, and notes the submit. */
    @Override
    public void submitCustomGeometry(PoseStack stack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(stack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose at, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                return this;
            }
        });
        submits.add(new Submit(renderType.toString()));
    }
}
