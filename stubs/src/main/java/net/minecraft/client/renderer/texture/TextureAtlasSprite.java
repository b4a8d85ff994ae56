// Stand-in for the host: a sprite in an atlas, covering the whole texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation contents() {
        return name;
    }

    /**
     * The four bounds are fixed at 0 and 1 here, whereas Minecraft gives the sprite's own area
     * within the atlas.
     */
    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }

    public float getU(float u) {
        return u;
    }

    public float getV(float v) {
        return v;
    }

    public VertexConsumer wrap(VertexConsumer consumer) {
        return consumer;
    }
}
