/*
 * Puts ChannelBalance in charge of the Acceleration skill's held channel. Each onHeld tick may be
 * refused, a release may be blocked, and the channel is closed through ChannelBalance.finish when
 * onHeld ends false or onRelease completes. @Pseudo lets the mixin name its targets only by
 * string, and require = 1 makes each injection fail loudly if its method is not found.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.ChannelBalance;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Targets the Acceleration skill under both of its known package names. */
@Pseudo
@Mixin(targets = {
        "com.github.hvnbael.trnightmare.main.uniques.AccelerationSkill",
        "com.github.hvnbael.trnightmare.ability.skill.unique.AccelerationSkill"}, remap = false)
public abstract class NightmareAccelerationChannelMixin {
    @Inject(method = "onHeld", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tensuraevolution$budget(ManasSkillInstance instance, LivingEntity entity, int held,
                                         int required, CallbackInfoReturnable<Boolean> cir) {
        // Refusing sets onHeld's result to false before the skill's body runs, so that tick's held
        // effect does not fire.
        if (!ChannelBalance.allow(instance, entity, held, required)) cir.setReturnValue(false);
    }

    @Inject(method = "onRelease", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void tensuraevolution$paidRelease(ManasSkillInstance instance, LivingEntity entity,
                                              int held, int unused, int required, CallbackInfo ci) {
        // A blocked release skips the whole onRelease body.
        if (!ChannelBalance.allowRelease(instance, entity)) ci.cancel();
    }

    @Inject(method = "onHeld", at = @At("RETURN"), require = 1, remap = false)
    private void tensuraevolution$nativeStop(ManasSkillInstance instance, LivingEntity entity, int held,
                                             int required, CallbackInfoReturnable<Boolean> cir) {
        // finish runs only when onHeld ends with false. A true result leaves the channel open for
        // the next tick.
        if (!cir.getReturnValueZ()) ChannelBalance.finish(instance, entity);
    }

    @Inject(method = "onRelease", at = @At("TAIL"), require = 1, remap = false)
    private void tensuraevolution$release(ManasSkillInstance instance, LivingEntity entity, int held,
                                          int unused, int required, CallbackInfo ci) {
        // TAIL runs after onRelease's body completes normally, so the channel is closed once per
        // completed release.
        ChannelBalance.finish(instance, entity);
    }
}
