/*
 * Swaps the icon in the sub-mode selection screen for one matching the skill and mode of the slot
 * the screen is editing.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalPresentation;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.tensura.client.screen.SubAbilityModeSelectionScreen;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SubAbilityModeSelectionScreen.class, remap = false)
abstract class ElementalSubModeIconMixin {
    @Shadow protected AbilitySlot selectedAbility;

    @ModifyExpressionValue(method = "renderAbility", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation rpg$subModeIcon(ResourceLocation original) {
        // The icon depends on the slot's current skill and mode, so it changes as the selected
        // mode changes, with the skill's own icon as fallback.
        return ElementalPresentation.icon(selectedAbility.getSkill(), selectedAbility.getMode(), original);
    }
}
