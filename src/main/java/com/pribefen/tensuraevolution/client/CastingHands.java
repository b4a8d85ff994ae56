/*
 * Takes over first-person hand rendering for the local player while CastingMotion reports a
 * gesture; render returns false to let vanilla draw instead. render corrects the pose so the hands
 * share the world's field of view, using the value worldProjection recorded earlier in the frame.
 * It then calls draw once or twice: draw builds each arm from the player model's arm and sleeve
 * parts, stretched from a fixed shoulder to the gesture's wrist, and places any held item at the
 * wrist. segment restores every part field it changes, so the shared player model is left as it
 * was found.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Draws the first-person arms and held items following the current casting gesture. */
public final class CastingHands {
    /**
     * m11 of the world projection; it stays 0 until worldProjection runs, and while 0 the lens
     * correction is skipped.
     */
    private static float worldLens;

    /** Records the world projection so the hands can be drawn with the same field of view. */
    static void worldProjection() {
        worldLens = RenderSystem.getProjectionMatrix().m11();
    }

    /** Returns false when vanilla should draw the hand instead. */
    public static boolean render(AbstractClientPlayer actor, float partialTick, InteractionHand hand,
                                 ItemStack displayed, PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        // Only the local player seen from their own first-person camera qualifies; scoping hands
        // the drawing back to vanilla.
        if (local == null || actor != local || minecraft.getCameraEntity() != local
                || !minecraft.options.getCameraType().isFirstPerson() || local.isScoping())
            return false;
        CastingMotion.Gesture gesture = CastingMotion.gesture(local, partialTick);
        if (gesture == null)
            return false;
        boolean offhand = hand == InteractionHand.OFF_HAND;
        boolean supporting = CastingMotion.support(gesture);
        // The off hand is taken over only for gestures that use a supporting hand; otherwise it
        // returns false and vanilla draws it.
        if (offhand && !supporting)
            return false;
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(local) instanceof PlayerRenderer renderer))
            return false;
        pose.pushPose();
        try {
            float current = RenderSystem.getProjectionMatrix().m11();
            if (worldLens > 0 && current > 0) {
                // Match the world's projection rather than the hand's.
                float lens = worldLens / current;
                pose.scale(lens, lens, 1);
            }
            // An off-hand call with an empty stack draws nothing here, because the main-hand call
            // below covers the bare supporting arm.
            if (!offhand || !displayed.isEmpty())
                draw(pose, buffers, light, renderer, local, gesture, offhand, displayed);
            // The bare off arm is drawn during the main-hand call whenever the gesture uses it and
            // the off hand holds nothing, so the support arm appears even when vanilla would not
            // draw an empty off hand.
            if (!offhand && supporting && local.getOffhandItem().isEmpty()) {
                draw(pose, buffers, light, renderer, local, gesture, true, ItemStack.EMPTY);
            }
        } finally {
            pose.popPose();
        }
        return true;
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, int light, PlayerRenderer renderer,
                             LocalPlayer player, CastingMotion.Gesture gesture, boolean offhand,
                             ItemStack displayed) {
        // The inequality acts as XOR: a right main arm gives right for the main hand and left for
        // the off hand, and a left main arm gives the reverse.
        boolean right = (player.getMainArm() == HumanoidArm.RIGHT) != offhand;
        Vec3 wrist = CastingMotion.viewWrist(player, gesture, offhand);
        // The shoulder is fixed in view space and mirrored across x for the left side.
        Vec3 shoulder = new Vec3(right ? 0.53 : -0.53, -0.60, 0.045);
        ModelPart upper = right ? renderer.getModel().rightArm : renderer.getModel().leftArm;
        ModelPart sleeve = right ? renderer.getModel().rightSleeve : renderer.getModel().leftSleeve;

        // An invisible player gets no arm, but a held item is still drawn.
        if (!player.isInvisible()) {
            VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(player.getSkin().texture()));
            pose.pushPose();
            try {
                aimSegment(pose, shoulder, wrist, right);
                segment(pose, skin, upper, light);
                if (player.isModelPartShown(right ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE))
                    segment(pose, skin, sleeve, light);
            } finally {
                pose.popPose();
            }
        }
        if (!displayed.isEmpty()) {
            pose.pushPose();
            try {
                // The item hangs slightly below the wrist at 0.58 scale, and the left-hand flag is
                // set for the left side.
                pose.translate(wrist.x, wrist.y - 0.055, wrist.z);
                pose.scale(0.58F, 0.58F, 0.58F);
                Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                        .renderItem(player, displayed, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose, buffers, light);
            } finally {
                pose.popPose();
            }
        }
    }

    /** Places an arm segment at the shoulder and stretches it along the line to the wrist. */
    static void aimSegment(PoseStack pose, Vec3 start, Vec3 end, boolean right) {
        Vec3 delta = end.subtract(start);
        Vec3 direction = delta.normalize();
        pose.translate(start.x, start.y, start.z);
        // Rotates model +Y (the direction the arm part extends) onto the shoulder-to-wrist
        // direction.
        pose.mulPose(new Quaternionf().rotationTo(0, 1, 0, (float) direction.x, (float) direction.y,
                (float) direction.z));
        // The arm is thinned to 0.91, and its length is scaled so the part reaches the wrist; for
        // example, a length of 0.5 gives a y scale of 0.8.
        pose.scale(0.91F, (float) (delta.length() / 0.625), 0.91F);
        pose.translate(right ? 0.0625 : -0.0625, 0, 0);
    }

    static void segment(PoseStack pose, VertexConsumer skin, ModelPart part, int light) {
        // Saves the pose, visibility and per-axis scale, because the part belongs to the shared
        // player model used elsewhere; finally restores all of them even if rendering throws.
        PartPose oldPose = part.storePose();
        boolean visible = part.visible;
        float xScale = part.xScale;
        float yScale = part.yScale;
        float zScale = part.zScale;
        try {
            // Reset the part so only the segment transform places it; everything is restored afterwards.
            part.setPos(0, 0, 0);
            part.setRotation(0, 0, 0);
            part.visible = true;
            part.xScale = part.yScale = part.zScale = 1;
            part.render(pose, skin, light, OverlayTexture.NO_OVERLAY);
        } finally {
            part.loadPose(oldPose);
            part.visible = visible;
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
        }
    }

    private CastingHands() {}
}
