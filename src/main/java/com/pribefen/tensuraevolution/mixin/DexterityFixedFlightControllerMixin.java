/*
 * Scales the movement impulse in the ghast and vex move controllers by the mob's flight
 * multiplier. Both inner classes are targeted by their binary names.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.DexterityMovement;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = {"net.minecraft.world.entity.monster.Ghast$GhastMoveControl", "net.minecraft.world.entity.monster.Vex$VexMoveControl"})
public abstract class DexterityFixedFlightControllerMixin extends MoveControl {
    // Exists only so the class compiles as a MoveControl subclass, which gives the handler access
    // to the inherited mob field.
    protected DexterityFixedFlightControllerMixin(Mob mob) { super(mob); }

    @ModifyConstant(
            method = "tick",
            constant = {@Constant(doubleValue = 0.1), @Constant(doubleValue = 0.05)},
            require = 1)
    private double tensuraevolution$fixedFlightImpulse(double impulse) {
        return impulse * DexterityMovement.flightMultiplier(this.mob);
    }
}
