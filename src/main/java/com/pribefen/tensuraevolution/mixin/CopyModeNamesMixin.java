/*
 * Overrides mode names and mode cycling for the base Tensura skill and Pride. Both handlers run
 * before the skill's own code and cancel it only when CopySystem gives an answer.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {TensuraSkill.class, PrideSkill.class}, remap = false)
public abstract class CopyModeNamesMixin {
    @Inject(method = "getModeName", at = @At("HEAD"), cancellable = true)
    private void copy$name(ManasSkillInstance i, int mode, CallbackInfoReturnable<Component> ci) { Component name = CopySystem.modeName(i, mode); if (name != null) ci.setReturnValue(name); }

    // With four modes, stepping back from mode 0 gives floorMod(-1, 4) = 3, and stepping forward
    // from 3 gives 0.
    @Inject(method = "nextMode", at = @At("HEAD"), cancellable = true)
    private void copy$next(LivingEntity e, ManasSkillInstance i, int mode, boolean backwards, CallbackInfoReturnable<Integer> ci) { if (CopySystem.source(i)) ci.setReturnValue(Math.floorMod(mode + (backwards ? -1 : 1), i.getModes())); }
}
