// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of translations.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(0, 0, 0));
    }

    public void pushPose() {
        poses.push(last());
    }

    public void translate(double x, double y, double z) {
        Pose pose = poses.pop();
        poses.push(new Pose(pose.x() + x, pose.y() + y, pose.z() + z));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    /** The offset of everything drawn with this pose. */
    public record Pose(double x, double y, double z) {
    }
}
