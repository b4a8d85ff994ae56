/*
 * Swaps the icons on the ability preset screen for per-mode ones, looking up the slot being drawn
 * in the currently selected preset.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalPresentation;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.tensura.client.screen.AbilityCategoriesScreen;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AbilityCategoriesScreen.class, remap = false)
abstract class ElementalPresetIconsMixin {
    /**
     * Shadowed from the screen; it may be null, and the handler then keeps the original icon.
     */
    @Shadow protected IAbility abilityData;
    @Shadow protected int selectedPreset;

    @ModifyExpressionValue(method = "renderBackground", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation rpg$presetIcon(ResourceLocation original, @Local(index = 6) int slotIndex) {
        if (abilityData == null) return original;
        AbilitySlot slot = abilityData.getAbilitySlot(selectedPreset, slotIndex);
        // An empty slot keeps the original icon; otherwise the icon follows the slot's skill and
        // mode.
        return slot == null ? original : ElementalPresentation.icon(slot.getSkill(), slot.getMode(), original);
    }
}
