/*
 * Swaps the ability icon drawn on the Tensura HUD for one chosen by skill and mode, keeping the
 * skill's own icon as a fallback.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ElementalPresentation;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "io.github.manasmods.tensura.handler.client.OverlayHandler", remap = false)
public abstract class ElementalHudIconsMixin {
    /**
     * The value returned by getSkillIcon inside renderAbility is passed through this handler. The
     * parameters after original capture renderAbility's arguments, so the slot's mode is available
     * when choosing the icon.
     */
    @ModifyExpressionValue(method = "renderAbility", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getSkillIcon()Lnet/minecraft/resources/ResourceLocation;"), remap = false)
    private static ResourceLocation rpg$modeIcon(ResourceLocation original, ManasSkill skill,
            int slot, int mode, boolean left, boolean text) {
        // ElementalPresentation.icon receives the original icon and returns whatever is drawn.
        return ElementalPresentation.icon(skill, mode, original);
    }
}
