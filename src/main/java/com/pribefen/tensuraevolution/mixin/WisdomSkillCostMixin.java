/*
 * Scales the energy check inside TensuraSkill.isOutOfEnergy by the caster's
 * StatusSystem.costMultiplier.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.StatusSystem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the aura and magicule costs checked by native skills with the
 * caster's status cost multiplier.
 */
@Mixin(value = TensuraSkill.class, remap = false)
public abstract class WisdomSkillCostMixin {
    @WrapOperation(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z"))
    private boolean trpg$skillPayment(LivingEntity living, double auraCost, double magiculeCost,
                                      Operation<Boolean> original) {
        // The multiplier is read for the entity being checked.
        double multiplier = StatusSystem.costMultiplier(living);
        // Example: a multiplier of 0.5 with aura cost 100 and magicule cost 40 checks against 50
        // and 20. Only this one EnergyHelper call is scaled; other energy calls are not touched by
        // this mixin.
        return original.call(living, auraCost * multiplier, magiculeCost * multiplier);
    }
}
