/*
 * Draws WaterProjectile entities with a different path for each kind(). Kind 0 gets a weaker wake,
 * a cloud and the base render with the water texture. Kind 3 gets a wake and the geo visual at
 * full brightness, with no base render. Every other kind gets the projectile set piece and the
 * base render with the ice texture. Only kinds 0 and 3 are shifted by the casting launch offset.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.entity.WaterProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders water and ice magic projectiles. */
public final class WaterProjectileRenderer extends EntityRenderer<WaterProjectile> {
    private static final ResourceLocation WATER =
            ResourceLocation.parse("tensura:textures/entity/projectiles/magic_ball/water.png");
    private static final ResourceLocation ICE = ResourceLocation.parse("minecraft:textures/block/blue_ice.png");
    /**
     * Used only for kind 3.
     */
    private final NativeGeoVisuals<WaterProjectile> nativeVisual;

    public WaterProjectileRenderer(EntityRendererProvider.Context context) {
        // A shadowRadius of 0 turns off the entity's ground shadow.
        super(context); shadowRadius = 0; nativeVisual = new NativeGeoVisuals<>(context, NativeGeoVisuals.ICE);
    }

    @Override public ResourceLocation getTextureLocation(WaterProjectile entity) {
        // Every kind other than 0 maps to the ice texture, including kinds that never reach the
        // base render.
        return entity.kind() == 0 ? WATER : ICE;
    }
    @Override public Vec3 getRenderOffset(WaterProjectile entity, float partialTick) {
        // Kinds 0 and 3 are drawn shifted by CastingMotion.launchOffset; all other kinds keep the
        // default offset from super.
        return entity.kind() == 0 || entity.kind() == 3 ? CastingMotion.launchOffset(entity, partialTick)
                : super.getRenderOffset(entity, partialTick);
    }

    @Override
    public void render(WaterProjectile entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        if (entity.kind() == 3 || entity.kind() == 0) {
            // Water and ice projectiles trail a wake; the water wake is weaker.
            ElementalScene wake = ElementalSetPieces.scene(pose, buffer, entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partial, entity.getId());
            // The wake strength is 0.8 for kind 0 and 1 for kind 3.
            ElementalSetPieces.wake(wake, 1, entity.getDeltaMovement(), entity.kind() == 0 ? .8 : 1);
        }
        if (entity.kind() == 0) {
            // A fresh scene is built for the cloud; its two sizes scale with radius, e.g. radius
            // 0.4 gives 0.62 and 0.56.
            ElementalScene scene = ElementalSetPieces.scene(pose, buffer, entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partial, entity.getId());
            scene.cloud(Vec3.ZERO, entity.radius() * 1.55, entity.radius() * 1.4, 15, 0, 1);
            // The return skips the projectile set piece below.
            super.render(entity, yaw, partial, pose, buffer, light); return;
        }
        // Drawn at full brightness regardless of the light passed in, and without the
        // base render.
        if (entity.kind() == 3) { nativeVisual.render(entity, yaw, partial, pose, buffer, LightTexture.FULL_BRIGHT); return; }
        // Reached only by kinds other than 0 and 3; the last argument is false only for kind 1.
        ElementalSetPieces.projectile(ElementalSetPieces.scene(pose, buffer, entityRenderDispatcher.cameraOrientation(),
                entity.tickCount + partial, entity.getId()), 1, entity.radius(), entity.getDeltaMovement(), entity.kind() != 1);
        super.render(entity, yaw, partial, pose, buffer, light);
    }
}
