/*
 * Replaces the description of every skill that RegenerationRules maps to a non-zero cost
 * multiplier, because the hook sits on the shared ManasSkill base method; all other skills keep
 * their original text. The replacement is built from the effect's configured HP, SHP and magicule
 * values, run through RegenerationRules.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.RegenerationRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ManasSkill.class)
public abstract class RegenerationDescriptionMixin {
    @Inject(method = "getSkillDescription", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$regenerationDescription(CallbackInfoReturnable<MutableComponent> cir) {
        ResourceLocation skillId = ((ManasSkill) (Object) this).getRegistryName();
        if (skillId == null) return;
        int multiplier = RegenerationRules.costMultiplier(skillId.toString());
        if (multiplier == 0) return;

        // Multiplier 2 gives 4 and 9, multiplier 4 gives 11 and 24, and any other non-zero value
        // falls through to 26 and 54.
        int novice = multiplier == 2 ? 4 : multiplier == 4 ? 11 : 26;
        int mastered = multiplier == 2 ? 9 : multiplier == 4 ? 24 : 54;

        MutableComponent description = Component.translatable("tensuraevolution.regeneration.description",
                RegenerationRules.hpPulse(novice, SelfRegenerationSkill.CONFIG.regenHP),
                RegenerationRules.hpPulse(mastered, SelfRegenerationSkill.CONFIG.regenHP),
                RegenerationRules.fullPulseCost(multiplier, SelfRegenerationSkill.CONFIG.magiculeCost));
        // Only multipliers 4 and 8 get the spiritual line. For example, 8 uses 26 and 54 for both
        // lines, while 2 gets the HP text alone.
        if (multiplier == 4 || multiplier == 8) {
            description.append(Component.literal("\n"))
                    .append(Component.translatable("tensuraevolution.regeneration.spiritual_description",
                            RegenerationRules.shpPulse(novice, SelfRegenerationSkill.CONFIG.regenSHP),
                            RegenerationRules.shpPulse(mastered, SelfRegenerationSkill.CONFIG.regenSHP)));
        }
        cir.setReturnValue(description);
    }
}
