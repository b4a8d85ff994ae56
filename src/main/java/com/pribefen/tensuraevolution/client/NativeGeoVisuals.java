/*
 * Renders GeckoLib entities from one of three preset Spec records, each naming a geometry, a
 * texture and an animation file under the tensura namespace. The constructor hands the spec to an
 * inner GeoModel, which resolves those three paths and picks a cutout, no-cull render type.
 * applyRotations and preRender then choose the rotation and scale by comparing the spec to the
 * presets by reference, so a separately built Spec with equal fields gets the default lance
 * handling. Models are drawn without a shadow and at full brightness.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.entity.AirProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** One data-driven GeckoLib renderer for the native projectile models. */
public final class NativeGeoVisuals<T extends Entity & GeoEntity> extends GeoEntityRenderer<T> {
    /**
     * Each field is a path fragment: geometry and animation resolve under misc folders and texture
     * under textures/entity, so ICE's geometry becomes
     * tensura:geo/entity/misc/magic_lance.geo.json.
     */
    public record Spec(String geometry, String texture, String animation) {}
    public static final Spec ICE = new Spec("magic_lance", "projectiles/lance/ice_lance", "spike");
    public static final Spec STONE = new Spec("spike", "spike/earth_spike", "spike");
    public static final Spec STORM = new Spec("magic_tornado", "misc/wind_tornado", "magic_tornado");
    /**
     * Kept so that applyRotations and preRender can branch on which preset this renderer was built
     * with.
     */
    private final Spec spec;

    public NativeGeoVisuals(EntityRendererProvider.Context context, Spec spec) {
        super(context, new Model<>(spec));
        this.spec = spec;
        // A zero radius means no shadow is drawn under the projectile.
        this.shadowRadius = 0.0F;
    }

    public static ResourceLocation geometry(Spec s) {
        return ResourceLocation.parse("tensura:geo/entity/misc/" + s.geometry + ".geo.json");
    }

    public static ResourceLocation animation(Spec s) {
        return ResourceLocation.parse("tensura:animations/entity/misc/" + s.animation + ".animation.json");
    }

    public static ResourceLocation texture(Spec s) {
        return ResourceLocation.parse("tensura:textures/entity/" + s.texture + ".png");
    }

    /**
     * Ignores the entity passed in: every entity drawn through one renderer gets the same three
     * resources.
     */
    private static final class Model<E extends Entity & GeoEntity> extends GeoModel<E> {
        private final Spec spec;
        Model(Spec spec) { this.spec = spec; }
        @Override public ResourceLocation getModelResource(E e) { return geometry(spec); }
        @Override public ResourceLocation getTextureResource(E e) { return texture(spec); }
        @Override public ResourceLocation getAnimationResource(E e) { return animation(spec); }
        /**
         * Cutout drops fully transparent texels, and no-cull keeps back faces visible.
         */
        @Override public RenderType getRenderType(E e, ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }
    }

    /**
     * Replaces the inherited rotation without calling super, so only the turns below are applied.
     */
    @Override
    protected void applyRotations(T entity, PoseStack pose, float age, float yaw, float partial, float nativeScale) {
        // The storm model keeps its own orientation.
        if (spec == STORM) {
            return;
        }
        // Uses the entity's current yaw and pitch rather than the interpolated yaw argument,
        // turning yaw first and then pitch.
        pose.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
        if (spec == STONE) {
            // Stone spikes are tipped a quarter turn and then spun about their own axis by id
            // times 47 degrees, so neighbouring spikes differ; id 3 gives 141 degrees.
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            pose.mulPose(Axis.YP.rotationDegrees(entity.getId() * 47));
        } else {
            // Other presets roll around Z by id times 37 degrees; id 10 gives 370, the same as 10.
            pose.mulPose(Axis.ZP.rotationDegrees(entity.getId() * 37));
        }
    }

    /**
     * Scales the pose before super.preRender so the baked model is drawn at the new size.
     */
    @Override
    public void preRender(PoseStack pose, T entity, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer consumer, boolean reRender, float partial, int light, int overlay, int color) {
        if (spec == STORM) {
            // The storm preset requires an AirProjectile entity; the cast throws for any other
            // type.
            float radius = ((AirProjectile) entity).radius();
            // With radius 4, width and depth scale by 5.4 and height by min(112, 8.4) / 1.5 = 5.6;
            // the height cap takes effect once radius exceeds about 53.3, holding vertical scale
            // at about 74.7.
            pose.scale(radius * 1.35F, Math.min(112.0F, radius * 2.1F) / 1.5F, radius * 1.35F);
        } else if (spec == STONE) {
            pose.scale(0.72F, 0.72F, 0.72F);
            // The translation comes after the scale, so -0.8 model units moves the spike down
            // 0.576 blocks.
            pose.translate(0.0, -0.8, 0.0);
        } else {
            pose.scale(0.65F, 0.65F, 0.65F);
        }
        // Always rendered at full brightness, ignoring world light.
        super.preRender(pose, entity, model, buffers, consumer, reRender, partial, LightTexture.FULL_BRIGHT, overlay, color);
    }
}
