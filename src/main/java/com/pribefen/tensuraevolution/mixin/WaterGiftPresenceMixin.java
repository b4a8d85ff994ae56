/*
 * Adds two vetoes to ManasSkillInstance.canInteractSkill; it can only force false, never true, and
 * in every other case the native check runs.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalGifts;
import com.pribefen.tensuraevolution.core.WaterPassive;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class WaterGiftPresenceMixin {
    @Inject(method = "canInteractSkill", at = @At("HEAD"), cancellable = true, remap = false)
    private void elemental$gift(LivingEntity owner, CallbackInfoReturnable<Boolean> result) {
        ManasSkillInstance self = (ManasSkillInstance) (Object) this;
        // ElementalGifts.active is checked first, and a refusal returns false without looking at
        // the tag.
        if (!ElementalGifts.active(owner, self)) {
            result.setReturnValue(false);
            return;
        }
        // A skill tagged TEA_WaterGift is usable only by an owner that WaterPassive.holder
        // accepts; the null check avoids reading from an instance with no tag.
        if (self.getTag() != null && self.getTag().getBoolean("TEA_WaterGift")
                && !WaterPassive.holder(owner))
            result.setReturnValue(false);
    }
}
