/*
 * Renders AirProjectile entities by kind. Kind 2 draws nothing at all. Kinds 0 and 1 draw a wind
 * blade with a wake trail and a launch offset from CastingMotion. Kind 4 draws a tumbling block,
 * kind 5 draws a hurricane set piece, and every other kind draws a charged sphere with four orbit
 * rings scaled by the radius. All kinds except 2 finish with the base EntityRenderer pass.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class AirProjectileRenderer extends EntityRenderer<AirProjectile> {
    private final BlockRenderDispatcher blocks;
    /**
     * White concrete serves as a plain white texture for every buffer this renderer opens.
     */
    private static final ResourceLocation WHITE = ResourceLocation
            .parse("minecraft:textures/block/white_concrete.png");

    public AirProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
        blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public ResourceLocation getTextureLocation(AirProjectile entity) {
        return WHITE;
    }

    @Override
    public Vec3 getRenderOffset(AirProjectile entity, float partialTick) {
        // Kinds below 2 are offset by the casting motion.
        return entity.kind() < 2 ? CastingMotion.launchOffset(entity, partialTick)
                : super.getRenderOffset(entity, partialTick);
    }

    @Override
    public void render(AirProjectile entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Kind 2 also skips the base render, unlike every other kind.
        if (entity.kind() == 2) return;
        if (entity.kind() < 2) {
            ElementalScene scene = ElementalSetPieces.scene(pose, buffers, entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick, entity.getId());
            // The wake strength is 0.8 for kind 0 and 1 for kind 1.
            ElementalSetPieces.wake(scene, 2, entity.getDeltaMovement(), entity.kind() == 0 ? 0.8 : 1);
        }
        if (entity.kind() == 5) {
            ElementalScene scene = ElementalSetPieces.scene(pose, buffers, entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick, entity.getId());
            // The second size argument grows with the radius but is capped at 112; for example,
            // radius 40 gives 84, and radius 60 gives 126, capped to 112.
            ElementalSetPieces.hurricane(scene, entity.radius(), Math.min(112, entity.radius() * 2.1));
            super.render(entity, yaw, partialTick, pose, buffers, light);
            return;
        }
        pose.pushPose();
        double spin = entity.tickCount + partialTick;
        if (entity.kind() == 4) {
            // Different yaw and pitch rates (12 and 8 degrees per tick) make the block tumble
            // instead of spinning on one axis.
            pose.mulPose(Axis.YP.rotationDegrees((float) (spin * 12.0)));
            pose.mulPose(Axis.XP.rotationDegrees((float) (spin * 8.0)));
            pose.scale(0.8F, 0.8F, 0.8F);
            // After scaling, the block's unit cube is moved so its centre sits on the entity.
            pose.translate(-0.5, -0.5, -0.5);
            // Block light is floored at 9 and sky light at 8, so a thrown block never renders
            // fully dark.
            blocks.renderSingleBlock(entity.block(), pose, buffers,
                    LightTexture.pack(Math.max(9, LightTexture.block(light)),
                            Math.max(8, LightTexture.sky(light))), OverlayTexture.NO_OVERLAY);
        } else if (entity.kind() < 2) {
            pose.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
            pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
            // Kind 1 is the same blade rolled 90 degrees.
            if (entity.kind() == 1) pose.mulPose(Axis.ZP.rotationDegrees(90));
            NativeStreamVisuals.windBlade(buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), pose, spin);
        } else {
            // The sphere and ring meshes are unit-sized, so scaling by the radius sets their world
            // size.
            pose.scale(entity.radius(), entity.radius(), entity.radius());
            VertexConsumer shell = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
            ElementalMotion.charge(shell, pose, 2, spin);
            for (int ring = 0; ring < 4; ring++) {
                pose.pushPose();
                // The four rings are tilted 0, 45, 90 and 135 degrees about X, and each is offset
                // in phase by its index.
                pose.mulPose(Axis.XP.rotationDegrees(ring * 45));
                ElementalMesh.orbit(shell, pose, 1, 0.07, spin * 0.08 + ring,
                        0xE2FFF4, 160, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
}
