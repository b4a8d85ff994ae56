/*
 * Lets AirPassive grant flight by answering true at the start of the skill flight check whenever
 * flightGranted holds; otherwise the check runs as before.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.core.AirPassive;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkillUtils.class)
public abstract class AirFlightMixin {
    @Inject(method = "canFlyWithSkills", at = @At("HEAD"), cancellable = true, remap = false)
    private static void air$flight(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (AirPassive.flightGranted(player)) {
            // Setting a return value on this cancellable callback ends canFlyWithSkills here, so
            // no later skill check can deny flight.
            cir.setReturnValue(true);
        }
    }
}
