/*
 * Runs at the head of ManasSkill.getSkillDescription. For a skill whose id CopyRules.source
 * accepts and PredationPolicy.nativeSkill rejects, it returns CopyDescription.of(id) before the
 * original runs. Every other skill keeps its original description.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopyDescription;
import com.pribefen.tensuraevolution.core.CopyRules;
import com.pribefen.tensuraevolution.core.PredationPolicy;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkill.class, remap = false)
public abstract class CopyDescriptionsMixin {
    @Inject(method = "getSkillDescription", at = @At("HEAD"), cancellable = true)
    private void copy$description(CallbackInfoReturnable<MutableComponent> cir) {
        var id = ((ManasSkill)(Object)this).getRegistryName();
        // Copy sources that are not native skills get the copy description.
        if (CopyRules.source(id) && !PredationPolicy.nativeSkill(id)) cir.setReturnValue(CopyDescription.of(id));
    }
}
