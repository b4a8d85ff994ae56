/*
 * Cancels Screen's background drawing at the start of the relevant methods. Blur is dropped for
 * gameplay screens when the blur setting is off or the screen is immersive. The transparent and
 * menu backgrounds are dropped for any immersive screen.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.AirMenu;
import com.pribefen.tensuraevolution.client.MenuMovement;
import com.pribefen.tensuraevolution.client.UiConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses menu background blur and overlays for gameplay and immersive menus. */
@Mixin(Screen.class)
public abstract class MenuBlurMixin {
    @Inject(method = "renderBlurredBackground", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$blur(float tick, CallbackInfo ci) {
        // Blur is kept for any screen that MenuMovement.gameplay rejects. A gameplay screen with
        // BLUR on that is not immersive still blurs.
        if (MenuMovement.gameplay((Screen) (Object) this)
                && (!UiConfig.value(UiConfig.BLUR) || AirMenu.immersive((Screen) (Object) this))) {
            ci.cancel();
        }
    }
    /**
     * The descriptor selects only the one-argument renderMenuBackground overload, which is the one
     * whose GuiGraphics parameter matches this handler.
     */
    @Inject(method = {"renderTransparentBackground",
            "renderMenuBackground(Lnet/minecraft/client/gui/GuiGraphics;)V"},
            at = @At("HEAD"), cancellable = true)
    private void trpg$clearWorld(GuiGraphics g, CallbackInfo ci) {
        if (AirMenu.immersive((Screen) (Object) this)) ci.cancel();
    }
}
