/*
 * Draws the earth projectile entity, choosing its look from the entity's kind value. Kinds 0 and 3
 * are shifted by the casting launch offset and get a wake trail first. Kind 3 is then drawn by the
 * shared native geo visual at full brightness. Any other nonzero kind gets the generic elemental
 * projectile set piece. Kind 0 gets a hand-built spinning rock with small shards orbiting it. The
 * ground shadow is turned off.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.entity.EarthProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class EarthProjectileRenderer extends EntityRenderer<EarthProjectile> {
    /**
     * Main rock surface and the texture the renderer reports; the orbiting shards use ROCK
     * instead.
     */
    private static final ResourceLocation STONE = ResourceLocation.parse("minecraft:textures/block/stone.png");
    private static final ResourceLocation ROCK = ResourceLocation.parse("minecraft:textures/block/andesite.png");
    /**
     * Geo model drawer built with the stone visual; only the kind 3 path uses it.
     */
    private final NativeGeoVisuals<EarthProjectile> nativeVisual;

    public EarthProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
        nativeVisual = new NativeGeoVisuals<>(context, NativeGeoVisuals.STONE);
    }

    @Override
    public ResourceLocation getTextureLocation(EarthProjectile entity) { return STONE; }

    @Override
    public Vec3 getRenderOffset(EarthProjectile entity, float partialTick) {
        // Only kinds 0 and 3 get the launch offset from CastingMotion at this partial tick; every
        // other kind keeps the default offset.
        return entity.kind() == 0
                || entity.kind() == 3
                ? CastingMotion.launchOffset(entity, partialTick)
                : super.getRenderOffset(entity, partialTick);
    }

    @Override
    public void render(EarthProjectile entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The wake is drawn before the per-kind body for both launched kinds, at strength 0.8 for
        // kind 0 and 1.0 for kind 3.
        if (entity.kind() == 3 || entity.kind() == 0) {
            ElementalScene scene = ElementalSetPieces.scene(
                    pose,
                    buffers,
                    entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick,
                    entity.getId());
            ElementalSetPieces.wake(
                    scene,
                    3,
                    entity.getDeltaMovement(),
                    entity.kind() == 0 ? 0.8 : 1.0);
        }
        // Kind 3 returns here, so the base renderer's extra drawing, such as the name tag, is not
        // done for it.
        if (entity.kind() == 3) {
            nativeVisual.render(entity, yaw, partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
            return;
        }
        // Every kind other than 0 and 3 is drawn as a projectile set piece sized by the entity
        // radius and aimed along its velocity; the last flag is false only for kind 1.
        if (entity.kind() != 0) {
            ElementalScene scene = ElementalSetPieces.scene(
                    pose,
                    buffers,
                    entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick,
                    entity.getId());
            ElementalSetPieces.projectile(
                    scene,
                    3,
                    entity.radius(),
                    entity.getDeltaMovement(),
                    entity.kind() != 1);
            super.render(entity, yaw, partialTick, pose, buffers, packedLight);
            return;
        }
        // Only kind 0 reaches the hand-built rock mesh below.
        pose.pushPose();
        float radius = entity.radius();
        double time = entity.tickCount + partialTick;
        // Block light is raised to at least 10 and sky light to at least 8 so the rock never
        // renders fully dark; for example, block 3 and sky 15 become block 10 and sky 15.
        int rockLight = LightTexture.pack(Math.max(10, LightTexture.block(packedLight)),
                Math.max(8, LightTexture.sky(packedLight)));
        // The meshes are built at unit size, so this scale makes the rock, and the shard orbits
        // below, follow the entity radius.
        pose.scale(radius, radius, radius);
        VertexConsumer surface = buffers.getBuffer(RenderType.entityCutoutNoCull(STONE));
        if (entity.kind() == 3) {
            pose.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
            pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
            pose.mulPose(Axis.ZP.rotationDegrees(entity.getId() * 71));
            ElementalProjectileMesh.stoneSpear(surface, pose, rockLight, entity.getId() % 17);
        } else {
            // For kind 0 the rock turns 9 degrees per tick about Y and 0.8 degrees per tick about
            // X; at time 20 that is 180 and 16 degrees.
            pose.mulPose(Axis.YP.rotationDegrees((float) (time * (entity.kind()
                    == 0 ? 9.0 : 1.4))));
            pose.mulPose(Axis.XP.rotationDegrees((float) (time * 0.8)));
            // The shape variant comes from the entity id modulo 17, so each projectile keeps the
            // same rock shape from frame to frame.
            ElementalProjectileMesh.rock(
                    surface,
                    pose,
                    entity.kind() != 0,
                    false,
                    entity.getId() % 17,
                    rockLight);
            if (entity.kind() != 0) {
                ElementalMotion.charge(
                        buffers.getBuffer(RenderType.entityTranslucent(
                                ResourceLocation.parse("minecraft:textures/block/white_concrete.png"))),
                        pose,
                        3,
                        time);
            }
            // Kind 0 gets four shards.
            int shards = entity.kind() == 0 ? 4 : 12;
            for (int index = 0; index < shards; index++) {
                pose.pushPose();
                // Shards are spaced evenly around the circle, a quarter turn apart for four, and
                // the whole ring advances 0.055 radians per tick.
                double angle = time * 0.055 + index * Math.PI * 2 / shards;
                double orbit = entity.kind() == 0
                        ? 0.9
                        : 1.25 + 0.13 * Math.sin(index * 2.7);
                // Each shard circles horizontally at the orbit distance and bobs up to 0.7 units
                // vertically, with the phase offset by its index.
                pose.translate(Math.cos(angle) * orbit,
                        Math.sin(angle * 1.7 + index) * 0.7,
                        Math.sin(angle) * orbit);
                // For kind 0 every shard is scaled to 0.24 of the rock's radius.
                float shard = entity.kind() == 0
                        ? 0.24F
                        : 0.10F + (index % 4) * 0.035F;
                pose.scale(shard, shard, shard);
                // Each shard tumbles at 3 degrees per tick, starting 31 degrees further round per
                // index.
                pose.mulPose(Axis.XP.rotationDegrees((float) (time * 3 + index * 31)));
                ElementalProjectileMesh.rock(
                        buffers.getBuffer(RenderType.entityCutoutNoCull(ROCK)),
                        pose,
                        false,
                        true,
                        index,
                        rockLight);
                // Pairs with the push at the top of the loop so one shard's translate, scale and
                // rotation do not carry into the next.
                pose.popPose();
            }
        }
        // Popped before the base render call so the name tag is not scaled or rotated with the
        // rock.
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }
}
