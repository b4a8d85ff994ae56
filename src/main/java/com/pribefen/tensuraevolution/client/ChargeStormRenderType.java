/*
 * Defines the translucent position-color quad render type for storm vessel meshes. Depth is tested
 * with LEQUAL but not written, and culling is off, so the vessels hide behind terrain without
 * blocking each other.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/** Translucent material for Hurricane and Ragnarok charge vessels. */
public final class ChargeStormRenderType extends RenderType {
   public static final RenderType TYPE = create(
      "tensurarpg_charge_storm",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      16384, false, true,
      CompositeState.builder()
         .setShaderState(POSITION_COLOR_SHADER)
         .setCullState(NO_CULL)
         .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(LEQUAL_DEPTH_TEST)
         .setWriteMaskState(COLOR_WRITE)
         .createCompositeState(false));

   private ChargeStormRenderType() {
      super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
         16384, false, true, () -> {}, () -> {});
   }
}
