/*
 * Holds the single latest charge preview sent for the local player and draws a progress panel for
 * it on the HUD. receive ignores packets for other dimensions, triggers casting motion or storm
 * effects, then stores or clears the preview. current expires the preview when the level changes,
 * the player dies, or no update arrived within 12 game ticks. hud reads current on every frame.
 * All state is static and shared by these methods.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ChargePreview;
import com.pribefen.tensuraevolution.network.ChargeStormNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Owns the one current targeting preview and draws its charge progress on the HUD. */
public final class ChargePreviewDisplay {
   /**
    * Level the preview was received in; current compares it to the live level to drop previews
    * across level changes.
    */
   private static ClientLevel world;
   private static ChargePreview preview;
   /**
    * Game time of the last stored preview, used by current for the 12-tick freshness check.
    */
   private static long received;

   public static void clear() {
      world = null;
      preview = null;
   }

   public static void receive(ResourceLocation dimension, int element, ChargePreview state) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.level == null || !minecraft.level.dimension().location().equals(dimension))
         return;

      // Effects run when a new state arrives, or when a null stop matches the element of the
      // stored preview.
      if (minecraft.player != null && (state != null || preview != null && preview.element() == element)) {
         // Air (2) and lightning (4) charges are drawn as storm effects around the caster.
         if (element != 2 && element != 4) {
            CastingMotion.cue(minecraft.level, minecraft.player.getUUID(), element, 1, state != null);
         } else {
            LocalPlayer player = minecraft.player;
            ChargeStormNetwork.State event = new ChargeStormNetwork.State(player.getUUID(), player.getId(), element,
                  state == null ? 0 : state.ticks(), player.position());
            ChargeStormEffects.receive(dimension, event, state != null);
         }
      }

      if (state == null) {
         // A null for a different element leaves the current preview untouched.
         if (preview != null && preview.element() == element)
            clear();
         return;
      }

      world = minecraft.level;
      preview = state;
      received = world.getGameTime();
   }

   public static ChargePreview current() {
      Minecraft minecraft = Minecraft.getInstance();
      // Example: received at game time 100 stays visible through 112 and is cleared at 113.
      if (world == minecraft.level && world != null && minecraft.player != null && minecraft.player.isAlive()
            && world.getGameTime() - received <= 12L)
         return preview;
      clear();
      return null;
   }

   public static void hud(RenderGuiEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      ChargePreview state = current();
      if (state == null || minecraft.screen != null || minecraft.options.hideGui)
         return;

      GuiGraphics graphics = event.getGuiGraphics();
      // The panel is at most 300 wide, with an 8-pixel margin on each side on narrow screens. It
      // sits 126 above the bottom edge but never closer than 6 to the top.
      int width = Math.min(300, graphics.guiWidth() - 16);
      int x = (graphics.guiWidth() - width) / 2;
      int y = Math.max(6, graphics.guiHeight() - 126);
      graphics.fill(x, y, x + width, y + 39, 0xAD101B27);
      // Indices 0 to 3 pick their skill names; any other value falls to the lightning name.
      String mode = switch (state.element()) {
         case 0 -> "fire.supernova";
         case 1 -> "water.ice_age";
         case 2 -> "air.hurricane";
         case 3 -> "earth.moon";
         default -> "lightning.ragnarok";
      };
      var name = Component.translatable("skill.tensuraevolution." + mode);
      // Ticks are shown as seconds, e.g. 250 ticks gives "12.5"; 480 is passed as a fixed third
      // argument.
      MutableComponent title = Component.translatable("tensuraevolution.charge.progress",
            name, String.format(Locale.ROOT, "%.1f", state.ticks() / 20.0), 480);
      graphics.drawString(minecraft.font, title, x + 8, y + 5, 0xF0F8FF, false);
      // The duration key is used only when duration is positive.
      MutableComponent detail = Component.translatable(state.duration() > 0
         ? "tensuraevolution.charge.area_duration" : "tensuraevolution.charge.area",
         String.format(Locale.ROOT, "%.1f", state.radius()),
         String.format(Locale.ROOT, "%.1f", state.duration() / 20.0));
      graphics.drawString(minecraft.font, detail, x + 8, y + 17, 0xA2DCE7, false);
      graphics.fill(x + 8, y + 31, x + width - 8, y + 33, 0xFF304357);
      // Fill length is ticks over MAX_TICKS; with width 300 the track is 284, so half of MAX_TICKS
      // fills 142. The color call throws for elements outside 0 to 4.
      graphics.fill(x + 8, y + 31, x + 8 + (int) ((width - 16) * state.ticks() / (double) ChargePreview.MAX_TICKS),
            y + 33, 0xFF000000 | ChargeTerrainMesh.color(state.element()));
   }

   private ChargePreviewDisplay() {}
}
