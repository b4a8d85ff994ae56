/*
 * Diverts sub-skill learning into the copy system when the parent skill instance counts as a copy
 * source.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value=ISubAbilityModeHolder.class,remap=false)
public interface SubAbilityBalancedCopyMixin{
 /**
  * For such parents the original learning logic is skipped and its result becomes
  * CopySystem.capture's answer, so the chance argument goes unused on that path. Other parents
  * learn as before.
  */
 @Inject(method="learnSubSkill",at=@At("HEAD"),cancellable=true)private void copy$subMode(ManasSkillInstance parent,LivingEntity owner,ManasSkill skill,int mode,double chance,CallbackInfoReturnable<Boolean>r){if(CopySystem.source(parent))r.setReturnValue(CopySystem.capture(owner,parent,skill,mode));}
}
