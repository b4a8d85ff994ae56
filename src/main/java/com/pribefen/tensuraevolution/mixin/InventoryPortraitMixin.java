/*
 * Hides the player model that inventory screens draw following the mouse, but only while one of
 * this mod's evolution screens is open and the UiConfig CHARACTER option is off. Vanilla inventory
 * screens are unaffected.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.EvolutionInventoryScreen;
import com.pribefen.tensuraevolution.client.EvolutionMainScreen;
import com.pribefen.tensuraevolution.client.UiConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryPortraitMixin {
    @Inject(method = "renderEntityInInventoryFollowsMouse", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$portrait(CallbackInfo ci) {
        Screen screen = Minecraft.getInstance().screen;
        if ((screen instanceof EvolutionInventoryScreen || screen instanceof EvolutionMainScreen) && !UiConfig.value(UiConfig.CHARACTER)) ci.cancel();
    }
}
