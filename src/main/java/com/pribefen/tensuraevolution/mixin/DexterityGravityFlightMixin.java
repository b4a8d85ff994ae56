/*
 * Scales the lift that the gravity flight skill applies while it is held, using the user's flight
 * multiplier.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.common.GravityFlightSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = GravityFlightSkill.class, remap = false)
public abstract class DexterityGravityFlightMixin {
    /**
     * require = 2 demands that both uses of 0.12F in onHeld be found. The handler's extra
     * parameters capture onHeld's arguments, so the holding entity is at hand.
     */
    @ModifyConstant(
            method = "onHeld",
            constant = @Constant(floatValue = 0.12F),
            require = 2)
    private float tensuraevolution$gravityLift(float lift, ManasSkillInstance skill, LivingEntity entity,
                                               int ticks, int mode) {
        return (float) (lift * DexterityMovement.flightMultiplier(entity));
    }
}
