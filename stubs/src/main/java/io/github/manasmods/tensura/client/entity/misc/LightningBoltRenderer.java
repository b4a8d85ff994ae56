// Stand-in for the host: Tensura's lightning bolt renderer; draws nothing.
package io.github.manasmods.tensura.client.entity.misc;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import io.github.manasmods.tensura.entity.magic.lightning.LightningBolt;

public class LightningBoltRenderer extends EntityRenderer<LightningBolt> {
    public LightningBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(LightningBolt entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
