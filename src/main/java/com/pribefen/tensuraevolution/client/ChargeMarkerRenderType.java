/*
 * Defines one translucent position-color quad render type whose depth test always passes, so
 * marker quads show through terrain and blocks. Face culling is off and only color is written, so
 * the markers never hide other geometry.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL11;

public final class ChargeMarkerRenderType extends RenderType {
   /** Keep the targeting affordance readable through walls and blocks. */
   public static final RenderType TYPE = create(
      "tensurarpg_charge_perimeter",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      1536, false, false,
      RenderType.CompositeState.builder()
         .setShaderState(POSITION_COLOR_SHADER)
         .setCullState(NO_CULL)
         .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(new RenderStateShard.DepthTestStateShard("preview_always", GL11.GL_ALWAYS) {
            @Override
            public void setupRenderState() {
               // Depth testing stays enabled with an always-pass comparison, so the compare step
               // runs but never rejects a fragment.
               RenderSystem.enableDepthTest();
               RenderSystem.depthFunc(GL11.GL_ALWAYS);
            }

            @Override
            public void clearRenderState() {
               // Puts back the LEQUAL comparison so later render types test depth normally again.
               RenderSystem.depthFunc(GL11.GL_LEQUAL);
            }
         })
         .setWriteMaskState(COLOR_WRITE)
         .createCompositeState(false));

   /**
    * Private and only satisfies the superclass constructor; callers use TYPE.
    */
   private ChargeMarkerRenderType() {
      super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
         1536, false, false, () -> {}, () -> {});
   }
}
