/*
 * Replaces the description of two trnightmare skills with this mod's translated text. It checks
 * the registry id of every ManasSkill before getSkillDescription runs, and every other skill keeps
 * its own description.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.NightmareContentRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ManasSkill.class)
public abstract class NightmareBalanceDescriptionMixin {
    @Inject(method = "getSkillDescription", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$description(CallbackInfoReturnable<MutableComponent> cir) {
        ResourceLocation id = ((ManasSkill) (Object) this).getRegistryName();
        // Skills without a registry name fall through to their normal description.
        if (id == null) return;
        if (id.toString().equals("trnightmare:acceleration")) {
            var text = Component.translatable("tensuraevolution.balance.acceleration");
            // When NightmareContentRules.modern() is true, the capacity line is added after a
            // newline. Otherwise only the base text is returned.
            if (NightmareContentRules.modern()) text.append("\n")
                    .append(Component.translatable("tensuraevolution.balance.acceleration.capacity"));
            cir.setReturnValue(text);
        }
        // An id cannot equal both strings, so at most one return value is set per call.
        if (id.toString().equals("trnightmare:cessation"))
            cir.setReturnValue(Component.translatable("tensuraevolution.balance.cessation"));
    }
}
