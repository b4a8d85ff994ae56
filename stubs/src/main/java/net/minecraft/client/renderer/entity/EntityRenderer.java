// Stand-in for the host: base entity renderer; draws nothing, but runs the name tag event.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum == null || frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(entity, entity.getDisplayName(),
                this, poseStack, buffer, packedLight, partialTick));
        if (event.canRender() == TriState.TRUE || event.canRender() == TriState.DEFAULT && shouldShowName(entity)) {
            renderNameTag(entity, event.getContent(), poseStack, buffer, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName();
    }

    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, float partialTick) {
        font.drawInBatch(name, 0.0F, 0.0F, 0xFFFFFFFF, false, poseStack.last().pose(), buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /**
     * Gives 0 for a burning-free entity here, whereas Minecraft reads the level's block light at
     * pos.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : 0;
    }

    /**
     * Always 15 here, whereas Minecraft reads the level's sky light at pos.
     */
    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    public Font getFont() {
        return font;
    }
}
