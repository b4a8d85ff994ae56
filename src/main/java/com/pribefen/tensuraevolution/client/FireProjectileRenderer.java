/*
 * Renders the fire projectile entity as a lit, shadowless effect. Each frame draws the projectile
 * body and a solar glow through ElementalSetPieces, driven by tickCount plus partialTick and the
 * entity id. Kind 0 projectiles get a launch offset from CastingMotion.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.entity.FireProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws the fire projectile as a solar core with its glow. */
public final class FireProjectileRenderer extends EntityRenderer<FireProjectile> {
    private static final ResourceLocation CORE =
            ResourceLocation.parse("tensurarpg:textures/entity/solar_core.png");

    public FireProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn under the projectile.
        this.shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(FireProjectile projectile) {
        return CORE;
    }

    @Override
    protected int getBlockLightLevel(FireProjectile projectile, BlockPos position) {
        // Block light is fixed at the maximum, so the projectile looks fully bright even in
        // darkness.
        return 15;
    }

    @Override
    public Vec3 getRenderOffset(FireProjectile projectile, float partialTick) {
        // Only kind 0 is shifted by the casting launch motion; every other kind uses the default
        // offset.
        return projectile.kind() == 0
                ? CastingMotion.launchOffset(projectile, partialTick)
                : super.getRenderOffset(projectile, partialTick);
    }

    @Override
    public void render(FireProjectile projectile, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        ElementalSetPieces.projectile(ElementalSetPieces.scene(poseStack, buffer,
                this.entityRenderDispatcher.cameraOrientation(),
                projectile.tickCount + partialTick, projectile.getId()),
                0, projectile.radius(), projectile.getDeltaMovement(),
                projectile.kind() != 1);
        ElementalSetPieces.solarGlow(ElementalSetPieces.emission(poseStack, buffer,
                this.entityRenderDispatcher.cameraOrientation(), projectile.tickCount + partialTick,
                projectile.getId()), projectile.radius());
        // The base renderer is still called so its default per-entity rendering, such as the name
        // tag, runs.
        super.render(projectile, yaw, partialTick, poseStack, buffer, packedLight);
    }
}
