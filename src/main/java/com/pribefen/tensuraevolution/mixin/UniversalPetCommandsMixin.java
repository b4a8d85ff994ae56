/*
 * Extends Tensura's SubordinateHelper in two ways. isAlly can be widened by
 * SocialCombat.combatAlly once the native answer is known. For mobs that UniversalNaming.generic
 * accepts, the stay query is answered from UniversalNaming.order, and each server-side command
 * setter is replaced by UniversalNaming.command with a fixed command word. All other mobs, and
 * client-side calls, keep the native behaviour.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.SocialCombat;
import com.pribefen.tensuraevolution.core.UniversalNaming;

import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SubordinateHelper.class)
public abstract class UniversalPetCommandsMixin {
    @Inject(method = "isAlly", at = @At("RETURN"), cancellable = true, remap = false)
    private static void trpg$guildAlly(LivingEntity first, LivingEntity second,
                                       CallbackInfoReturnable<Boolean> result) {
        // Only a false native answer can change, and only to true; a true native answer is never
        // overridden.
        if (!result.getReturnValueZ() && SocialCombat.combatAlly(first, second))
            result.setReturnValue(true);
    }

    @Inject(method = "isOrderedToStay", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$staying(LivingEntity entity, CallbackInfoReturnable<Boolean> result) {
        // For generic mobs the native query never runs, and the answer is true only when the
        // stored order equals 2.
        if (entity instanceof Mob mob && UniversalNaming.generic(mob))
            result.setReturnValue(UniversalNaming.order(mob) == 2);
    }

    @Inject(method = "setStay", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$stay(Mob mob, CallbackInfo callback) {
        // Client-side calls and non-generic mobs fall through to the native setter.
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            // The command word is the only thing that differs between the setters in this class.
            UniversalNaming.command(mob, "stay");
            // Cancelling stops the native setter from also changing the mob's state.
            callback.cancel();
        }
    }

    @Inject(method = "setFollow", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$follow(Mob mob, CallbackInfo callback) {
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "follow");
            callback.cancel();
        }
    }

    @Inject(method = "setWander", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$wander(Mob mob, CallbackInfo callback) {
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "wander");
            callback.cancel();
        }
    }

    @Inject(method = "setNeutral", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$neutral(Mob mob, CallbackInfo callback) {
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "neutral");
            callback.cancel();
        }
    }

    @Inject(method = "setPassive", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$passive(Mob mob, CallbackInfo callback) {
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "passive");
            callback.cancel();
        }
    }

    /**
     * setAggressive takes a LivingEntity, so it must first be narrowed to Mob; anything else keeps
     * the native path.
     */
    @Inject(method = "setAggressive", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$aggressive(LivingEntity entity, CallbackInfo callback) {
        if (entity instanceof Mob mob && !mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "aggressive");
            callback.cancel();
        }
    }

    @Inject(method = "setProtect", at = @At("HEAD"), cancellable = true)
    private static void tensuraevolution$protect(Mob mob, CallbackInfo callback) {
        if (!mob.level().isClientSide && UniversalNaming.generic(mob)) {
            UniversalNaming.command(mob, "protect");
            callback.cancel();
        }
    }
}
