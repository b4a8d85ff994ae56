/*
 * Renders the elemental effect entity according to its mode. Anchor effects skip culling and hand
 * all drawing to ElementalWorldEffects with the frustum saved in shouldRender. Mode 2 draws a
 * short fading stream; mode 1 an impact and mode 5 an ice wave through a set-piece scene; mode 4
 * drifting embers; mode 3 a conduction aura moved onto its owner. The static helpers give the
 * interpolated position and the stream frame, which follows the camera for the local player in
 * first person.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ElementalStream;
import com.pribefen.tensuraevolution.entity.ElementalEffect;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ElementalEffectRenderer extends EntityRenderer<ElementalEffect> {
    private static final ResourceLocation WHITE = ResourceLocation.parse(
                    "minecraft:textures/block/white_concrete.png");
    private static final ResourceLocation FIRE_0 = ResourceLocation.parse("minecraft:block/fire_0");
    private static final ResourceLocation FIRE_1 = ResourceLocation.parse("minecraft:block/fire_1");
    private static final ResourceLocation WATER_FLOW = ResourceLocation.parse("minecraft:block/water_flow");
    /**
     * Frustum from the latest shouldRender call for an anchor, read by render for the same frame;
     * it stays null until such a call.
     */
    private Frustum anchorFrustum;

    public ElementalEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(ElementalEffect entity) { return WHITE; }

    /**
     * Linear interpolation between last tick's and this tick's position.
     */
    public static Vec3 renderedPosition(ElementalEffect entity, float deltaTicks) {
        return new Vec3(
                Mth.lerp(deltaTicks, entity.xOld, entity.getX()),
                Mth.lerp(deltaTicks, entity.yOld, entity.getY()),
                Mth.lerp(deltaTicks, entity.zOld, entity.getZ()));
    }

    /**
     * An ownerless effect uses its own interpolated position and stored delta. The local player in
     * first person traces from the camera along the look vector, so the stream lines up with the
     * view. Any other owner is sampled at the partial tick.
     */
    public static ElementalStream.Frame frame(ElementalEffect entity, float deltaTicks) {
        LivingEntity owner = entity.owner();
        if (owner == null) return new ElementalStream.Frame(
                renderedPosition(entity, deltaTicks), entity.delta());
        Minecraft client = Minecraft.getInstance();
        Camera camera = client.gameRenderer.getMainCamera();
        if (owner == client.player && camera.getEntity() == owner
                && client.options.getCameraType().isFirstPerson()) {
            Vector3f look = camera.getLookVector();
            return ElementalStream.trace(owner.level(), owner,
                    camera.getPosition(), new Vec3(look.x, look.y, look.z));
        }
        return ElementalStream.sample(owner, deltaTicks);
    }

    @Override
    public boolean shouldRender(ElementalEffect entity, Frustum camera,
            double x, double y, double z) {
        // Anchors are always rendered whatever the culling test says.
        if (ElementalWorldEffects.isAnchor(entity)) {
            anchorFrustum = camera;
            return true;
        }
        return super.shouldRender(entity, camera, x, y, z);
    }

    @Override
    public void render(ElementalEffect entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (ElementalWorldEffects.isAnchor(entity)) {
            ElementalWorldEffects.render(entity, partialTick, pose, buffers, anchorFrustum);
            return;
        }
        // The stream fades from 1 at spawn toward a floor of 0.06, reached after about 6.6 ticks;
        // at 3.5 ticks the value is 0.5.
        if (entity.mode() == 2) {
            ElementalScene scene = ElementalSetPieces.scene(
                    pose,
                    buffers,
                    entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick,
                    entity.getId());
            scene.stream(
                    4,
                    entity.delta(),
                    0,
                    1,
                    Math.max(0.06, 1 - (entity.tickCount + partialTick) / 7.0));
            return;
        }
        if (entity.mode() == 1
                || entity.mode() == 5) {
            ElementalScene scene = ElementalSetPieces.scene(
                    pose,
                    buffers,
                    entityRenderDispatcher.cameraOrientation(),
                    entity.tickCount + partialTick,
                    entity.getId());
            // Impact progress runs from 0 to 1 over 24 ticks.
            if (entity.mode() == 1) {
                scene.impact(
                        entity.element(),
                        entity.size(),
                        (entity.tickCount + partialTick) / 24.0);
            } else {
                ElementalSetPieces.iceWave(
                        scene,
                        entity.size(),
                        entity.tickCount + partialTick);
            }
        }
        if (entity.mode() == 4) {
            VertexConsumer surface = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE, false));
            ElementalAuraMesh.embers(
                    surface,
                    pose,
                    entity.size(),
                    entity.tickCount + partialTick);
        }
        // Only mode 3 carries an owner here, so the conduction aura is skipped for every other
        // mode.
        LivingEntity owner = entity.mode() == 3 ? entity.owner() : null;
        Minecraft client = Minecraft.getInstance();
        // The conduction field is drawn at the owner's interpolated feet, and not around the
        // camera's own body in first person.
        if (owner != null && !(owner == client.getCameraEntity()
                && client.options.getCameraType().isFirstPerson())) {
            // The pose sits at the effect's rendered position, so this offset moves drawing onto
            // the owner's interpolated feet.
            Vec3 offset = owner.getPosition(partialTick).subtract(renderedPosition(entity, partialTick));
            pose.pushPose();
            pose.translate(offset.x, offset.y, offset.z);
            // The delta's x component is passed as the aura radius and the effect size as its
            // height.
            ElementalAuraMesh.conduction(
                    buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE, false)),
                    pose,
                    entity.delta().x,
                    entity.size(),
                    entity.tickCount + partialTick);
            pose.popPose();
        }
    }
}
