// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: only what the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);
}
