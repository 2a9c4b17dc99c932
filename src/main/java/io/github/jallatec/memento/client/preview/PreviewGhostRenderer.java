package io.github.jallatec.memento.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.preview.PreviewBlock;
import io.github.jallatec.memento.preview.PreviewKind;
import io.github.jallatec.memento.restore.ConflictState;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the preview marks of {@link ClientPreview}: outlines through
 * {@code lines}, a translucent fill through {@code debugFilledBox}. Nothing
 * is ever placed in the world.
 *
 * <ul>
 * <li>A safe block that is added gets a translucent filled box just inside
 *     its cell.</li>
 * <li>A safe block that is removed gets an edge cage just outside its cell.</li>
 * <li>Any other block gets a cage in the conflict colour, or in a separate
 *     colour when the conflict is a later change of the player's own.</li>
 * </ul>
 */
public final class PreviewGhostRenderer {

    /** Inset of an addition's box, in blocks. */
    private static final float INSET = 0.002f;

    /** Outset of a cage, in blocks, so it never shares a surface with the block. */
    private static final float SWELL = 0.02f;

    /**
     * Set on every vertex, including the fill quads.
     */
    private static final float LINE_WIDTH = 2f;

    /**
     * Colours are packed as ARGB ints, as setColor(int) takes them.
     */
    private static final int APPEARING = 0x665FA8FF;

    private static final int DISAPPEARING = 0xCC6FD1FF;

    private static final int CONFLICT = 0xB3FFAA00;

    private static final int LATER_OWN = 0xB355FF55;

    private PreviewGhostRenderer() {
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(PreviewGhostRenderer::collect);
    }

    /**
     * Ticking here advances the session and the fades once per drawn frame. It also runs when
     * nothing is shown, so a fade out can finish.
     */
    private static void collect(LevelRenderContext context) {
        ClientPreview preview = ClientPreview.get();
        preview.tick();
        if (!preview.isActive() && !preview.isFading()) {
            return;
        }

        // Marks are translated relative to the camera, so the pose stays close to the origin.
        Vec3 camera = context.levelState().cameraRenderState.pos;
        PoseStack poseStack = context.poseStack();
        // the fading set first, so the current marks draw on top of it.
        draw(context, poseStack, camera, preview.fading(), preview.fadingOpacity());
        draw(context, poseStack, camera, preview.drawable(), preview.opacity());
    }

    private static void draw(LevelRenderContext context, PoseStack poseStack, Vec3 camera,
                             List<PreviewBlock> blocks, float opacity) {
        // An opacity at or below 0.01 draws nothing.
        if (blocks.isEmpty() || opacity <= 0.01f) {
            return;
        }
        for (PreviewBlock block : blocks) {
            // Each block gets its own push and pop, so the translations never add up across
            // blocks.
            poseStack.pushPose();
            poseStack.translate(
                    block.position().x() - camera.x,
                    block.position().y() - camera.y,
                    block.position().z() - camera.z);
            draw(context, poseStack, block, opacity);
            poseStack.popPose();
        }
    }

    private static void draw(LevelRenderContext context, PoseStack poseStack, PreviewBlock block, float opacity) {
        // Every kind other than SAFE gets a cage, whether or not it removes a block. MODIFIED_SELF
        // gets its own colour and every other conflict state gets the conflict colour.
        if (block.kind() != PreviewKind.SAFE) {
            int colour = block.conflictState() == ConflictState.MODIFIED_SELF ? LATER_OWN : CONFLICT;
            cage(context, poseStack, MementoStyle.fade(colour, opacity));
            return;
        }
        if (block.removesABlock()) {
            // the plan empties this spot: a cage instead of a filled box.
            cage(context, poseStack, MementoStyle.fade(DISAPPEARING, opacity));
            return;
        }
        body(context, poseStack, opacity);
    }

    /** The translucent box of an addition, just inside the block's cell. */
    private static void body(LevelRenderContext context, PoseStack poseStack, float opacity) {
        int colour = MementoStyle.fade(APPEARING, opacity);
        context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.debugFilledBox(),
                (pose, vertices) -> box(pose, vertices, colour, INSET, 1 - INSET));
    }

    /** The edge skeleton of a cell, swollen so it never shares a surface with the block. */
    private static void cage(LevelRenderContext context, PoseStack poseStack, int colour) {
        context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.lines(),
                (pose, vertices) -> edges(pose, vertices, colour, -SWELL, 1 + SWELL));
    }

    private static void box(PoseStack.Pose pose, VertexConsumer vertices, int colour, float min, float max) {
        // Six faces: x at min, x at max, then the same for y and z.
        quad(pose, vertices, colour, min, min, min, min, max, min, min, max, max, min, min, max);
        quad(pose, vertices, colour, max, min, min, max, min, max, max, max, max, max, max, min);
        quad(pose, vertices, colour, min, min, min, max, min, min, max, min, max, min, min, max);
        quad(pose, vertices, colour, min, max, min, min, max, max, max, max, max, max, max, min);
        quad(pose, vertices, colour, min, min, min, min, max, min, max, max, min, max, min, min);
        quad(pose, vertices, colour, min, min, max, max, min, max, max, max, max, min, max, max);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vertices, int colour,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4) {
        vertices.addVertex(pose, x1, y1, z1).setColor(colour).setLineWidth(LINE_WIDTH);
        vertices.addVertex(pose, x2, y2, z2).setColor(colour).setLineWidth(LINE_WIDTH);
        vertices.addVertex(pose, x3, y3, z3).setColor(colour).setLineWidth(LINE_WIDTH);
        vertices.addVertex(pose, x4, y4, z4).setColor(colour).setLineWidth(LINE_WIDTH);
    }

    /** The twelve edges of the box, each as one line segment. */
    private static void edges(PoseStack.Pose pose, VertexConsumer vertices, int colour, float min, float max) {
        // i and j pick the four corner pairs of the two fixed axes. Each pair emits one edge along
        // x, y and z, giving 4 × 3 = 12 edges.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                float a = i == 0 ? min : max;
                float b = j == 0 ? min : max;
                line(pose, vertices, colour, min, a, b, max, a, b);
                line(pose, vertices, colour, a, min, b, a, max, b);
                line(pose, vertices, colour, a, b, min, a, b, max);
            }
        }
    }

    private static void line(PoseStack.Pose pose, VertexConsumer vertices, int colour,
                             float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // Here min never equals max, so length is never zero; the normal is the segment's unit
        // direction.
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        vertices.addVertex(pose, x1, y1, z1).setColor(colour).setNormal(dx / length, dy / length, dz / length).setLineWidth(LINE_WIDTH);
        vertices.addVertex(pose, x2, y2, z2).setColor(colour).setNormal(dx / length, dy / length, dz / length).setLineWidth(LINE_WIDTH);
    }
}
