/*
 * Makes the creative inventory screen treat a click inside one of the mod's panels as inside the
 * inventory, so it is not handled as a click outside.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.CreativeInventoryPanels;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativePanelBoundsMixin {
    /**
     * This shadowed field has the same name as the method being hooked, and the screen keeps it as
     * separate state.
     */
    @Shadow private boolean hasClickedOutside;

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void trpg$inside(double mx, double my, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        // Both the field and the return value are set, so the inside result holds wherever the
        // screen reads either one.
        if (CreativeInventoryPanels.contains((Screen)(Object)this, mx, my)) { hasClickedOutside = false; cir.setReturnValue(false); }
    }
}
