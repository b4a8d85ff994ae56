/*
 * Replaces the Usurper skill's robbing with a copy-system usurp when the victim is controlled by
 * the copy system.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.CopySystem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value=UsurperSkill.class,remap=false)
public abstract class UsurperInvestmentMixin{
 /**
  * For such victims the random rob never happens; instead CopySystem.usurp is called with the
  * attacker, the parent skill and 0. Other victims are robbed normally.
  */
 @Inject(method="robRandomSkill",at=@At("HEAD"),cancellable=true)private void copy$temporaryOnly(ManasSkillInstance parent,LivingEntity attacker,LivingEntity victim,CallbackInfo c){if(CopySystem.controlled(victim)){c.cancel();CopySystem.usurp(attacker,parent,0);}}
}
