// Stand-in of the host (Minecraft 1.21.1): a stack of pose matrices (org.joml), only what the mod and the stand-in call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.addLast(new Pose(new Matrix4f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poseStack.getLast().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        poseStack.getLast().pose.rotate(rotation);
    }

    public void pushPose() {
        poseStack.addLast(new Pose(new Matrix4f(poseStack.getLast().pose)));
    }

    /** Throws IllegalStateException when only the root pose is left (an unbalanced pop). */
    public void popPose() {
        if (poseStack.size() <= 1) {
            throw new IllegalStateException("PoseStack: popPose without a matching pushPose");
        }
        poseStack.removeLast();
    }

    public Pose last() {
        return poseStack.getLast();
    }

    /** True when only the root pose is left (pushes and pops balanced). */
    public boolean clear() {
        return poseStack.size() == 1;
    }

    /** Stand-in helper: the number of pushes not yet popped (0 when balanced). */
    public int depth() {
        return poseStack.size() - 1;
    }

    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
