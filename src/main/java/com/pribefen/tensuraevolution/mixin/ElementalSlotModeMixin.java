/*
 * Passes every mode read from an ability slot through ElementalTechniques.normalize, so callers
 * see the normalized mode.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalTechniques;

import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilitySlot.class, remap = false)
public abstract class ElementalSlotModeMixin {
    @Inject(method = "getMode", at = @At("RETURN"), cancellable = true, remap = false)
    private void rpg$compactMode(CallbackInfoReturnable<Integer> cir) {
        // The raw mode and the slot's skill go to normalize, and its result replaces the value
        // getMode returns.
        cir.setReturnValue(ElementalTechniques.normalize(((AbilitySlot)(Object)this).getSkill(), cir.getReturnValue()));
    }
}
