/*
 * Lets MenuMovement override a key binding's pressed state: for bindings that
 * MenuMovement.controls claims, isDown returns MenuMovement.physical instead of the binding's own
 * state, while other bindings keep vanilla behaviour.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.MenuMovement;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class MenuMovementKeyMixin {
    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$move(CallbackInfoReturnable<Boolean> ci) {
        if (MenuMovement.controls((KeyMapping) (Object) this)) ci.setReturnValue(MenuMovement.physical((KeyMapping) (Object) this));
    }
}
