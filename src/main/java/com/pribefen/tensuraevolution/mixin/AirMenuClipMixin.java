/*
 * Every rectangle passed to GuiGraphics.applyScissor is first replaced by whatever AirMenu.clip
 * returns for it.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.AirMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphics.class)
public abstract class AirMenuClipMixin {
    @ModifyVariable(method = "applyScissor", at = @At("HEAD"), argsOnly = true)
    private ScreenRectangle trpg$physicalClip(ScreenRectangle rect) { return AirMenu.clip(rect); }
}
