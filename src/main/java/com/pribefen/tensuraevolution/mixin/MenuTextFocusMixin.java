/*
 * Forwards each focus change of any text box to MenuMovement.focus, passing the box and its new
 * value, once the vanilla setter has finished so the box's own state already matches.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.MenuMovement;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditBox.class)
public abstract class MenuTextFocusMixin {
    @Inject(method = "setFocused", at = @At("TAIL"))
    private void tensuraevolution$focus(boolean value, CallbackInfo ci) { MenuMovement.focus((EditBox) (Object) this, value); }
}
