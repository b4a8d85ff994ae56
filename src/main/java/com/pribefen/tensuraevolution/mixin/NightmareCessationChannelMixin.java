/*
 * Gates a Nightmare add-on's Cessation skill on a channel budget kept by ChannelBalance, under
 * either of two class names for that skill. Each held tick first asks ChannelBalance.allow, and
 * each release first asks ChannelBalance.allowRelease; a refusal ends the call before the native
 * body runs. When the native onHeld itself returns false, or onRelease reaches its end,
 * ChannelBalance.finish is called for that skill and entity.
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

/**
 * Pseudo marks both targets as classes that need not be present when this mod is built, and each
 * listed name is matched on its own.
 */
@Pseudo
@Mixin(targets = {
        "com.github.hvnbael.trnightmare.main.uniques.CessationSkill",
        "com.github.hvnbael.trnightmare.ability.skill.unique.CessationSkill"
}, remap = false)
public abstract class NightmareCessationChannelMixin {
    @Inject(method = "onHeld", at = @At("HEAD"), cancellable = true,
            require = 1, remap = false)
    private void tensuraevolution$budget(ManasSkillInstance skill, LivingEntity entity,
                                         int ticks, int slot, CallbackInfoReturnable<Boolean> result) {
        // Setting false cancels at the start, so onHeld reports that holding did not continue and
        // the native tick never runs.
        if (!ChannelBalance.allow(skill, entity, ticks, slot))
            result.setReturnValue(false);
    }

    @Inject(method = "onRelease", at = @At("HEAD"), cancellable = true,
            require = 1, remap = false)
    private void tensuraevolution$paidRelease(ManasSkillInstance skill, LivingEntity entity,
                                              int ticks, int variant, int slot, CallbackInfo callback) {
        // A refused release skips the whole native release body.
        if (!ChannelBalance.allowRelease(skill, entity))
            callback.cancel();
    }

    @Inject(method = "onHeld", at = @At("RETURN"), require = 1, remap = false)
    private void tensuraevolution$nativeStop(ManasSkillInstance skill, LivingEntity entity,
                                             int ticks, int slot, CallbackInfoReturnable<Boolean> result) {
        // Only a native false result leads to finish; a true result means the hold goes on.
        if (!result.getReturnValueZ())
            ChannelBalance.finish(skill, entity);
    }

    @Inject(method = "onRelease", at = @At("TAIL"), require = 1, remap = false)
    private void tensuraevolution$release(ManasSkillInstance skill, LivingEntity entity,
                                          int ticks, int variant, int slot, CallbackInfo callback) {
        ChannelBalance.finish(skill, entity);
    }
}
