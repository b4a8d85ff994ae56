/*
 * Wraps a copy of a model-view matrix in a fresh pose stack, so pose changes never touch the
 * original.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public final class ChargeWorldPose {
    public static PoseStack camera(Matrix4f modelView) {
        PoseStack pose = new PoseStack();
        pose.mulPose(new Matrix4f(modelView));
        return pose;
    }

    private ChargeWorldPose() {}
}
