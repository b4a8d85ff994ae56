/*
 * Hooks Mob to expose its raw target field through MobTargetAccess, to run UniversalNaming.move
 * after each server AI step, and to veto setTarget on generic or pet-command-managed mobs when
 * UniversalNaming.allowTarget rejects the new target.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.MobTargetAccess;
import com.pribefen.tensuraevolution.core.NativePetCommands;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class NamedMobTargetMixin implements MobTargetAccess {

    @Shadow private LivingEntity target;

    /**
     * Reads the shadowed field directly, so the result does not pass through any getTarget
     * override in a subclass.
     */
    @Override public LivingEntity tensuraevolution$rawTarget() { return target; }

    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void tensuraevolution$movement(CallbackInfo ci) {
        UniversalNaming.move((Mob) (Object) this);
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void tensuraevolution$target(LivingEntity target, CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // Client-side calls pass through untouched. A cancelled call leaves the previous target in
        // place, and a null target is also put to allowTarget.
        if (!mob.level().isClientSide
                && (UniversalNaming.generic(mob) || NativePetCommands.managed(mob))
                && !UniversalNaming.allowTarget(mob, target)) ci.cancel();
    }
}
