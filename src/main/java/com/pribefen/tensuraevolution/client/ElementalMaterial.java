/*
 * Holds the elemental effect texture atlas and two render types over it, a cutout without face
 * culling and a translucent one, both without outline.
 */
package com.pribefen.tensuraevolution.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class ElementalMaterial {
    static final ResourceLocation ATLAS = ResourceLocation.parse(
            "tensurarpg:textures/effect/elemental_cels.png");
    static final RenderType TYPE = RenderType.entityCutoutNoCull(ATLAS, false);
    static final RenderType GLOW = RenderType.entityTranslucent(ATLAS, false);

    private ElementalMaterial() {
    }
}
