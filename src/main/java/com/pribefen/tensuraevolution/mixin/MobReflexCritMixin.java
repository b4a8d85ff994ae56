/*
 * Lets ReflexCombat force critical hits inside manascore's NeoForge damage handling. It wraps the
 * call in applyEntityCrit that fires the critical-attack-chance event, and it may raise the
 * multiplier and chance before that call receives them. The incoming-damage event is captured from
 * applyEntityCrit's own arguments so that its damage source can be checked.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ReflexCombat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.attribute.api.AttributeEvents;
import io.github.manasmods.manascore.attribute.neoforge.NeoForgeCommonEventInvoker;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = NeoForgeCommonEventInvoker.class, remap = false)
public abstract class MobReflexCritMixin {
    @WrapOperation(method = "applyEntityCrit", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/attribute/api/AttributeEvents$CriticalAttackChanceEvent;applyCrit"
                    + "(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;"
                    + "FLio/github/manasmods/manascore/network/api/util/Changeable;"
                    + "Lio/github/manasmods/manascore/network/api/util/Changeable;)Ldev/architectury/event/EventResult;"))
    private static EventResult trpg$mobCritical(AttributeEvents.CriticalAttackChanceEvent hook,
                                                LivingEntity attacker, Entity victim, float oldDamage,
                                                Changeable<Float> multiplier,
                                                Changeable<Double> chance,
                                                Operation<EventResult> original,
                                                @Local(argsOnly = true) LivingIncomingDamageEvent event) {
        // All three must hold: the victim is a living entity, ReflexCombat.eligible accepts the
        // source and attacker, and then rollCritical succeeds. Because of this order, rollCritical
        // is never called for ineligible hits.
        if (victim instanceof LivingEntity target && ReflexCombat.eligible(event.getSource(), attacker)
                && ReflexCombat.rollCritical(attacker, target)) {
            // The multiplier is raised to at least 1.5 but never lowered: a stored 1.2 becomes
            // 1.5, while 2.0 stays 2.0.
            multiplier.set(Math.max(1.5F, multiplier.get()));
            // The chance is set to 1.0 before the event runs. Listeners inside the wrapped call
            // still receive both Changeable values and may change them.
            chance.set(1.0);
        }
        // The original call always runs with the same Changeable objects, so it receives the
        // values set above, and its EventResult is returned unchanged.
        return original.call(hook, attacker, victim, oldDamage, multiplier, chance);
    }
}
